package com.umeng.update;

import android.content.Context;

/**
 * Stand-in for Umeng's update service (a vendor cloud that cannot be had here): every check
 * answers that there is no update, so nothing is shown.
 */
public class UmengUpdateAgent {
    private static boolean onlyWifi = true;

    public static void setUpdateOnlyWifi(boolean wifiOnly) {
        onlyWifi = wifiOnly;
    }

    public static void update(Context context) {
        if (UpdateConfig.isDebug()) {
            android.util.Log.d("UmengUpdateAgent", "no update (wifi only: " + onlyWifi + ")");
        }
    }
}
