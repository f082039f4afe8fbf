/*
 * Application subclass that sets up process-wide state in onCreate. It creates request queues,
 * push, analytics, fonts, preferences, database and sharing services. It also fills the static
 * BaseConfigration fields with identity, version and channel values from SharedPreferences and
 * ZhongYiBangUtil. The static instance and Preferences are set inside onCreate, so anything
 * reading them needs onCreate to have passed those lines. It keeps a list of live activities that
 * screens register and remove, so exitApp can finish them all.
 */
package com.evrovan.zhongyibang.application;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.widget.ImageView;

import cn.jpush.android.api.JPushInterface;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.bitmap.BitmapDisplayConfig;
import com.evrovan.zhongyibang.alarm.UpdateAlarm;
import com.evrovan.zhongyibang.config.BaseConfigration;
import com.evrovan.zhongyibang.db.DataBaseHelper;
import com.evrovan.zhongyibang.models.DataFactory;
import com.evrovan.zhongyibang.utils.DeviceUtil;
import com.evrovan.zhongyibang.utils.MobClickAgentUtil;
import com.evrovan.zhongyibang.utils.NetWorkStateUtil;
import com.evrovan.zhongyibang.utils.PushUtil;
import com.evrovan.zhongyibang.utils.ShareSDKUtil;
import com.evrovan.zhongyibang.utils.ZhongYiBangUtil;
import com.umeng.analytics.MobclickAgent;
import com.zenmerix.patient.R;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;

public class ZhongYiBangApplication extends Application{

    // 配置项键名
    public static final String SPLASHED = "splash";
    public static final String INTRO = "intro";
    public static final String LOGIN = "login";
    public static final String UID = "uid";
    public static final String EUID = "euid";

    public static final String TAG = ZhongYiBangApplication.class.getSimpleName();
    
    // 单例对象
    private static ZhongYiBangApplication instance;

    // 配置文件
    public static SharedPreferences Preferences;

    // 保存正在存活的Activity
    private LinkedList<Activity> activities = new LinkedList<Activity>();
    /**
     * This queue is built in onCreate, but addToRequestQueue and cancelPendingRequests use the
     * lazily created reqQueue below, not this one.
     */
    public RequestQueue mRequestQueue= null;

    @Override
    public void onCreate() {
        super.onCreate();
        mRequestQueue = Volley.newRequestQueue(this);
        /**
         * 极光推送
         */
        // 极光推送日志
        JPushInterface.setDebugMode(true);
        // 极光推送初始化
        JPushInterface.init(this);

        // 关闭Activity页面时长统计
        MobclickAgent.openActivityDurationTrack(false);

        // 设置字体
        CalligraphyConfig.initDefault(new CalligraphyConfig.Builder()
                .setDefaultFontPath("fonts/FZLanTingHeiS-EL-GB.ttf")
                .setFontAttrId(R.attr.fontPath)
                .build());

        // getInstance() returns null until this line runs; the call to getInstance() a few lines
        // below depends on this assignment coming first.
        instance = this;
        // 实例SharedPreferences
        Preferences = PreferenceManager.getDefaultSharedPreferences(this);

        BaseConfigration.MID = ZhongYiBangUtil.getMid(this);
        // When logged in, UID falls back to MID and EUID falls back to UID. PID is read from a
        // private preferences file named after UID and also falls back to UID. When logged out,
        // UID, PID and EUID all become MID.
        if (Preferences.getBoolean(LOGIN, false)) {
            BaseConfigration.LOGIN = true;
            BaseConfigration.UID = Preferences.getString(UID,BaseConfigration.MID);
            SharedPreferences preferences =  getInstance().getSharedPreferences(
                    BaseConfigration.UID, Context.MODE_PRIVATE);
            BaseConfigration.PID = preferences.getString("personalid",BaseConfigration.UID);
            BaseConfigration.EUID = Preferences.getString(EUID, BaseConfigration.UID);
        } else {
            BaseConfigration.LOGIN = false;
            BaseConfigration.UID = BaseConfigration.MID;
            BaseConfigration.PID = BaseConfigration.UID;
            BaseConfigration.EUID = BaseConfigration.PID;
        }
        BaseConfigration.CLIENTID = Preferences.getString(BaseConfigration.PUSHSERVICECLIENTID, "");
        BaseConfigration.VERSION = ZhongYiBangUtil.getVersion(this);
        BaseConfigration.VERSIONCODE = ZhongYiBangUtil.getVersionCode(this);
        BaseConfigration.CHANNEL = ZhongYiBangUtil.getChannel(this);
        BaseConfigration.SYMPTOMDATAVERSION = ZhongYiBangUtil.getSymptomDataVersion(this);
        // 推送客户端ID
        PushUtil.notifyClientId(BaseConfigration.CLIENTID);
        // Uses CHANNEL, so it must stay after CHANNEL is read above.
        PushUtil.initPushService(getApplicationContext(), BaseConfigration.CHANNEL);
        DeviceUtil.init(this);
        NetWorkStateUtil.networkCheck(this);

        DataFactory.init();
        // shareSDK初始化，仅在主进程中
        if (shouldInit()) {
            ShareSDKUtil.init(false, this);
        }

        // 统计初始化
        MobClickAgentUtil.init(false, this);
        UpdateAlarm.init(this);
        // 数据库
        DataBaseHelper.init(this);
        // Copied after DeviceUtil.init(this) has run earlier in this method.
        BaseConfigration.SDKINT = DeviceUtil.SDKINT;
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * 退出应用，清空所有的Activity
     */
    public void exitApp(boolean realExit) {
        // Every tracked activity is finished, but the list itself is not cleared here. Entries
        // leave it only through removeActivities.
        Iterator<Activity> it = activities.iterator();
        while (it.hasNext()) {
            Activity activity = it.next();
            activity.finish();
        }
        if (realExit) {
            // Ends the whole process with status 0 only when realExit is true. Otherwise only the
            // activities are finished.
            System.exit(0);
        }
    }

    /**
     * 添加activity到list里
     * @param activity
     */
    public void addActivities(Activity activity) {
        // LinkedList accepts the same activity twice. removeActivities then removes only the first
        // occurrence.
        activities.add(activity);
    }

    /**
     * 从list里移除activity
     * @param activity
     */
    public void removeActivities(Activity activity) {
        activities.remove(activity);
    }

    // 获取单例对象
    public static ZhongYiBangApplication getInstance() {
        return instance;
    }

    /**
     * 判断当前进程是否为主进程
     *
     * @return 是主进程时返回true
     */
    private boolean shouldInit() {
        // Looks for an entry whose pid is this process and whose name equals the package name. If
        // no entry matches, it returns false.
        ActivityManager am = ((ActivityManager) getSystemService(Context.ACTIVITY_SERVICE));
        List<RunningAppProcessInfo> processInfos = am.getRunningAppProcesses();
        String mainProcessName = getPackageName();
        int myPid = android.os.Process.myPid();
        for (RunningAppProcessInfo info : processInfos) {
            if (info.pid == myPid && mainProcessName.equals(info.processName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 加载图片
     * @param context
     * @param uriString 图片地址
     * @param view 显示图片
     */
    public static void showPicture(Context context, String uriString, ImageView view) {
        // A new BitmapUtils is built on every call. default_head_icon is shown both while loading
        // and when loading fails.
        BitmapUtils bitmapUtils = new BitmapUtils(context);
        BitmapDisplayConfig config = new BitmapDisplayConfig();
        config.setLoadingDrawable(context.getResources().getDrawable(R.drawable.default_head_icon));
        config.setLoadFailedDrawable(context.getResources().getDrawable(R.drawable.default_head_icon));
        bitmapUtils.display(view, uriString, config);
    }

    private RequestQueue reqQueue;

    public RequestQueue getRequestQueue() {
        // Created on first use from the application context, so it outlives any single activity.
        if (reqQueue == null) {
            reqQueue = Volley.newRequestQueue(getApplicationContext());
        }
        return reqQueue;
    }

    public <T> void addToRequestQueue(Request<T> req, String tag) {
        // A null or empty tag falls back to TAG, so cancelPendingRequests(TAG) also cancels these
        // requests.
        req.setTag(TextUtils.isEmpty(tag) ? TAG : tag);
        getRequestQueue().add(req);
    }

    public <T> void addToRequestQueue(Request<T> req) {
        req.setTag(TAG);
        getRequestQueue().add(req);
    }

    public void cancelPendingRequests(Object tag) {
        // If reqQueue was never created, nothing can be pending and the call does nothing.
        if (reqQueue != null) {
            reqQueue.cancelAll(tag);
        }
    }
}
