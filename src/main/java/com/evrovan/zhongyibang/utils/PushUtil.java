/*
 * Controls the push SDK and keeps the app's own record of push state. It starts the service,
 * toggles activity, ring and vibration, and enables or disables notifications. It also keeps the
 * push client id in ZhongYiBangApplication.Preferences and reports it to the server. All the
 * Context methods do nothing when given a null context.
 */
package com.evrovan.zhongyibang.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.evrovan.udp.push.PushManager;
import com.evrovan.zhongyibang.application.ZhongYiBangApplication;
import com.evrovan.zhongyibang.async.AsyncNetWorkTask;
import com.evrovan.zhongyibang.config.BaseConfigration;

public class PushUtil {  
    /**
     * Built once when the class is initialised from HOST, MID and VERSION. UID and the token are
     * appended per call in notifyClientId.
     */
    private static String NOTIFYLINK = BaseConfigration.HOST
            + "/tcm/?op=mszy_set_push_token&uid_type=0&mid=" + BaseConfigration.MID + "&ver="
            + BaseConfigration.VERSION + "&os=android";

    /**
     * Initialises with the channel first, then activates and enables, so the service is running
     * after a single call.
     */
    public static void initPushService(Context mContext, String channel) {
        if (mContext != null) {
            PushManager.initialize(mContext, channel);
            PushManager.active(mContext);
            PushManager.setPushServiceEnabled(mContext, true);
        }
    }

    public static void active(Context mContext) {
        if (mContext != null) {
            PushManager.active(mContext);
        }
    }

    public static void inActive(Context mContext) {
        if (mContext != null) {
            PushManager.inActive(mContext);
        }
    }

    public static void openNotificationRing(Context mContext) {
        if (mContext != null) {
            PushManager.setNotificationRing(mContext, true);
        }
    }

    public static void closeNotificationRing(Context mContext) {
        if (mContext != null) {
            PushManager.setNotificationRing(mContext, false);
        }
    }

    public static void openNotificationVibrate(Context mContext) {
        if (mContext != null) {
            PushManager.setNotificationVibrate(mContext, true);
        }
    }

    public static void closeNotificationVibrate(Context mContext) {
        if (mContext != null) {
            PushManager.setNotificationVibrate(mContext, false);
        }
    }

    /**
     * Null or empty ids are ignored, so an existing stored id is never overwritten with blank.
     * commit writes synchronously.
     */
    public static void savePushServiceClientId(String clientId) {
        if (clientId != null && !"".equals(clientId)) {
            SharedPreferences.Editor editor = ZhongYiBangApplication.Preferences.edit();
            editor.putString(BaseConfigration.PUSHSERVICECLIENTID, clientId);
            editor.commit();
        }
    }

    /**
     * 处理通知栏消息 (点击通知栏时的动作)
     */
    public static void doClickAction(Context mContext, String payload) {
        if (mContext==null | "".equals(payload))
            return;
    }

    /**
     * 处理透传消息
     */
    public static void handlePayloadMsg(Context mContext, String payload) {
        if (mContext==null | "".equals(payload))
            return;
    }

    public static void openPushService(Context mContext) {
        if (mContext != null) {
            PushManager.setNotificationDisplay(mContext, true);
            PushManager.setPushServiceEnabled(mContext, true);

            // AUTO_NOTIFY keeps the user's choice in preferences next to the SDK setting.
            // closePushService writes false.
            ZhongYiBangApplication.Preferences.edit().putBoolean(BaseConfigration.AUTO_NOTIFY, true).commit();
        }
    }

    /**
     * Mirrors openPushService: it disables display and the service, then records false under
     * AUTO_NOTIFY.
     */
    public static void closePushService(Context mContext) {
        if (mContext != null) {
            PushManager.setNotificationDisplay(mContext, false);
            PushManager.setPushServiceEnabled(mContext, false);

            ZhongYiBangApplication.Preferences.edit().putBoolean(BaseConfigration.AUTO_NOTIFY, false).commit();
        }
    }

    /**
     * Appends uid and push_token to NOTIFYLINK without URL encoding, so a null clientId becomes
     * push_token=null. Passes the URL to AsyncNetWorkTask with a null first argument and starts
     * it.
     */
    public static void notifyClientId(String clientId) {
        AsyncNetWorkTask task = new AsyncNetWorkTask(null, NOTIFYLINK + "&uid=" + BaseConfigration.UID + "&push_token=" + clientId);
        task.execute();
    }
}
