/*
 * Holds app-wide helpers: the install id, package version and manifest meta-data, the server base
 * URL, login and profile storage, and small text, image and file helpers. Login state lives in two
 * places that must agree: the Application's preferences, which a fresh process reads, and the
 * static BaseConfigration fields used now; submitEdit and LogOut write both. Profile fields go to
 * a preferences file named after the current UID, so they must be written after the UID is set.
 */
package com.evrovan.zhongyibang.utils;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;

import com.evrovan.zhongyibang.application.ZhongYiBangApplication;
import com.evrovan.zhongyibang.config.BaseConfigration;
import com.evrovan.zhongyibang.models.UserInfo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Calendar;
import java.util.Date;

public class ZhongYiBangUtil {

    /**
     * This install's id: made once, then kept in the default preferences under "mid".
     */
    public static String getMid(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        String mid = preferences.getString("mid", "");
        // An empty value means none is stored yet; once written it is reused, so the id stays the
        // same for this install until its data is cleared.
        if ("".equals(mid)) {
            mid = UUIDUtil.getUUID();
            // commit writes synchronously, so a second call right after sees the stored id.
            preferences.edit().putString("mid", mid).commit();
        }
        return mid;
    }

    /**
     * Null when the package cannot be found; the two version getters then fall back to
     * BaseConfigration.
     */
    private static PackageInfo getPackageInfo(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public static String getVersion(Context context) {
        PackageInfo info = getPackageInfo(context);
        return info == null || info.versionName == null ? BaseConfigration.VERSION : info.versionName;
    }

    public static int getVersionCode(Context context) {
        PackageInfo info = getPackageInfo(context);
        return info == null ? BaseConfigration.VERSIONCODE : info.versionCode;
    }

    private static Bundle getMetaData(Context context) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(
                    context.getPackageName(), PackageManager.GET_META_DATA);
            // Never null: missing meta-data or an unknown package becomes an empty Bundle, so
            // callers get their defaults.
            return info.metaData == null ? new Bundle() : info.metaData;
        } catch (PackageManager.NameNotFoundException e) {
            return new Bundle();
        }
    }

    /**
     * The UMENG_CHANNEL meta-data of the manifest.
     */
    public static String getChannel(Context context) {
        Object channel = getMetaData(context).get("UMENG_CHANNEL");
        // toString turns a numeric meta-data value, which the manifest stores as a number, into
        // text.
        return channel == null ? BaseConfigration.CHANNEL : channel.toString();
    }

    /**
     * The SYMPTOM_DATA_VERSION meta-data of the manifest.
     */
    public static int getSymptomDataVersion(Context context) {
        // getInt also returns the default when the entry holds a value that is not an int.
        return getMetaData(context).getInt("SYMPTOM_DATA_VERSION", BaseConfigration.SYMPTOMDATAVERSION);
    }

    /**
     * Lower-case hex MD5 of the UTF-8 bytes.
     */
    public static String getMD5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                // %02x pads and prints each byte unsigned: 10 gives "0a", -1 gives "ff", so the
                // result is always 32 characters.
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The account server's base URL; callers append "&op=..." and their parameters.
     */
    public static String getZhongYiServer() {
        // MID and VERSION are read at each call, not at class load.
        return BaseConfigration.HOST + "/tcm/?mid=" + BaseConfigration.MID + "&ver="
                + BaseConfigration.VERSION + "&app=zyb&os=android";
    }

    private static SharedPreferences userPreferences() {
        // The file name is the UID at call time, so each user gets a separate profile store.
        return ZhongYiBangApplication.getInstance().getSharedPreferences(BaseConfigration.UID, Context.MODE_PRIVATE);
    }

    /**
     * Stores the login where ZhongYiBangApplication.onCreate reads it, and sets it at once.
     */
    public static void submitEdit(boolean login, String uid, String personId, String euid) {
        ZhongYiBangApplication.Preferences.edit().putBoolean(ZhongYiBangApplication.LOGIN, login)
                .putString(ZhongYiBangApplication.UID, uid).putString(ZhongYiBangApplication.EUID, euid).commit();
        // The static fields take effect for code running now; the stored copy is for the next
        // start.
        BaseConfigration.LOGIN = login;
        BaseConfigration.UID = uid;
        BaseConfigration.PID = personId;
        BaseConfigration.EUID = euid;
        // Runs after UID is set, so personId lands in the new user's file, not the previous one's.
        userPreferences().edit().putString(BaseConfigration.PERSONALID, personId).commit();
    }

    /**
     * Back to the logged-out state of ZhongYiBangApplication.onCreate, then a restart.
     */
    public static void LogOut(Context context) {
        ZhongYiBangApplication.Preferences.edit().putBoolean(ZhongYiBangApplication.LOGIN, false)
                .remove(ZhongYiBangApplication.UID).remove(ZhongYiBangApplication.EUID).commit();
        BaseConfigration.LOGIN = false;
        // Logged out, every id falls back to the install id.
        BaseConfigration.UID = BaseConfigration.MID;
        BaseConfigration.PID = BaseConfigration.MID;
        BaseConfigration.EUID = BaseConfigration.MID;
        ReStart(context);
    }

    /**
     * Starts the launcher in a new task and ends this process, so the ids that URLs take at class
     * load are read afresh.
     */
    public static void ReStart(Context context) {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // The new task is started before the process is killed, so the launch request is already
        // with the system.
        context.startActivity(intent);
        ZhongYiBangApplication.getInstance().exitApp(false);
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    public static void editUserInfo(String headUrl, String nickName, String gender, String birthday, String age) {
        // Writes only these five profile fields; constitution, history and ids keep their stored
        // values.
        userPreferences().edit().putString(BaseConfigration.HEADICONURL, headUrl)
                .putString(BaseConfigration.NICKNAME, nickName).putString(BaseConfigration.GENDER, gender)
                .putString(BaseConfigration.BIRTHDAY, birthday).putString(BaseConfigration.AGE, age).commit();
    }

    /**
     * Stores the server's main-user record under the keys UserInfo.from(SharedPreferences) reads.
     */
    public static void setUserInfo(UserInfo userInfo) {
        // Writes into the file of the current UID, so submitEdit must come first for a new login.
        userPreferences().edit().putString(BaseConfigration.NICKNAME, userInfo.getNickname())
                .putString(BaseConfigration.HEADICONURL, userInfo.getHead_url())
                .putString(BaseConfigration.GENDER, userInfo.getGender())
                .putString(BaseConfigration.BIRTHDAY, userInfo.getBirthday())
                .putString(BaseConfigration.AGE, userInfo.getAge())
                .putString(BaseConfigration.CONSTITUTIONNAME, userInfo.getConstitution_name())
                .putString(BaseConfigration.CONSTITUTIONINFO, userInfo.getConstitution_info())
                .putLong(BaseConfigration.CONSTITUTIONTIME, userInfo.getConstitution_time())
                .putString(BaseConfigration.ALLERGY_HISTORY, userInfo.getAllergy())
                .putString(BaseConfigration.DISEASE, userInfo.getDisease())
                .putString(BaseConfigration.HABIT, userInfo.getHabit())
                .putString(BaseConfigration.DISEASE_HISTORY, userInfo.getAnamnesis())
                .putString(BaseConfigration.PERSONALID, userInfo.getPersonId())
                .putString(BaseConfigration.INVITE_CODE, userInfo.getInviteCode()).commit();
    }

    /**
     * Whole years from the birth date to today.
     */
    public static int getAge(Date birthday) {
        Calendar birth = Calendar.getInstance();
        birth.setTime(birthday);
        Calendar now = Calendar.getInstance();
        int age = now.get(Calendar.YEAR) - birth.get(Calendar.YEAR);
        // Subtracts a year when today's day of the year is before the birth day's: born on day
        // 200, today on day 150, thirty calendar years later gives 29.
        if (now.get(Calendar.DAY_OF_YEAR) < birth.get(Calendar.DAY_OF_YEAR)) {
            age--;
        }
        return age;
    }

    /**
     * Display length: a character outside ASCII counts 2, an ASCII one 1.
     */
    public static int getLengthByCharacter(String text) {
        int length = 0;
        for (int i = 0; i < text.length(); i++) {
            // Two ASCII letters and one Chinese character give 4.
            length += text.charAt(i) < 128 ? 1 : 2;
        }
        return length;
    }

    /**
     * The picture re-encoded as JPEG at quality 80.
     */
    public static byte[] compressImage(byte[] data) {
        Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
        // Bytes that do not decode as a picture come back unchanged.
        if (bitmap == null) {
            return data;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // JPEG has no alpha, so transparent areas do not survive.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
        return out.toByteArray();
    }

    /**
     * A file in the public directory of type, under subDir, with its folders made; null without
     * external storage.
     */
    public static File getExtenalFilePath(String type, String subDir, String fileName) {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            return null;
        }
        File dir = new File(Environment.getExternalStoragePublicDirectory(type), subDir);
        // Only the folders are made; the file itself is not created.
        if (!dir.isDirectory() && !dir.mkdirs()) {
            return null;
        }
        return new File(dir, fileName);
    }
}
