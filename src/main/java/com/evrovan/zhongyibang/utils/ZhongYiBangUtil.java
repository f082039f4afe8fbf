package com.evrovan.zhongyibang.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.evrovan.zhongyibang.config.BaseConfigration;

public class ZhongYiBangUtil {

    /**
     * This install's id: made once, then kept in the default preferences under "mid".
     */
    public static String getMid(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        String mid = preferences.getString("mid", "");
        if ("".equals(mid)) {
            mid = UUIDUtil.getUUID();
            preferences.edit().putString("mid", mid).commit();
        }
        return mid;
    }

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
        return channel == null ? BaseConfigration.CHANNEL : channel.toString();
    }

    /**
     * The SYMPTOM_DATA_VERSION meta-data of the manifest.
     */
    public static int getSymptomDataVersion(Context context) {
        return getMetaData(context).getInt("SYMPTOM_DATA_VERSION", BaseConfigration.SYMPTOMDATAVERSION);
    }
}
