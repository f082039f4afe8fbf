package cn.jpush.android.api;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the JPush SDK (a vendor push cloud that cannot be had here): it only records that
 * the app asked for it.
 */
public class JPushInterface {
    private static boolean debug;

    public static void setDebugMode(boolean debugMode) {
        debug = debugMode;
    }

    public static void init(Context context) {
        if (debug) {
            Log.d("JPushInterface", "push stand-in initialised for " + context.getPackageName());
        }
    }
}
