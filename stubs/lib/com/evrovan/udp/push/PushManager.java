package com.evrovan.udp.push;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * Stand-in for the push service SDK (its cloud cannot be had here). On initialize it binds this
 * install: it hands the app's push service a client id (made once, then kept) as the SDK's bind
 * broadcast does. It keeps the switches the app sets in its own preferences file, so a setting
 * holds across starts; it delivers no messages.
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

    public static final String ACTION_BIND = "com.evrovan.pushservice.action.bind.RECEIVE";

    public static void initialize(Context context, String channel) {
        SharedPreferences preferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String clientId = preferences.getString("clientid", null);
        if (clientId == null) {
            clientId = UUID.randomUUID().toString();
        }
        preferences.edit().putString("channel", channel).putString("clientid", clientId).apply();
        context.startService(new Intent(ACTION_BIND).setPackage(context.getPackageName()).putExtra("clientid", clientId));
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
