package com.evrovan.udp.push;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Stand-in for the push service SDK (its cloud cannot be had here). It keeps the switches the app
 * sets in its own preferences file, so a setting holds across starts; it delivers no messages.
 */
public class PushManager {
    public static final String PREFS = "push_manager";
    public static final String ENABLED = "enabled";
    public static final String ACTIVE = "active";
    public static final String RING = "ring";
    public static final String VIBRATE = "vibrate";
    public static final String DISPLAY = "display";

    private static void put(Context context, String key, boolean value) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(key, value).apply();
    }

    public static void initialize(Context context, String channel) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString("channel", channel).apply();
    }

    public static void active(Context context) {
        put(context, ACTIVE, true);
    }

    public static void inActive(Context context) {
        put(context, ACTIVE, false);
    }

    public static void setPushServiceEnabled(Context context, boolean enabled) {
        put(context, ENABLED, enabled);
    }

    public static void setNotificationRing(Context context, boolean ring) {
        put(context, RING, ring);
    }

    public static void setNotificationVibrate(Context context, boolean vibrate) {
        put(context, VIBRATE, vibrate);
    }

    public static void setNotificationDisplay(Context context, boolean display) {
        put(context, DISPLAY, display);
    }

    public static void clickPayload(Context context, String appId, String messageId) {
        // A message click is acknowledged to the push cloud; there is none here.
    }
}
