package com.umeng.update;

/** Stand-in for Umeng's update settings. */
public class UpdateConfig {
    private static boolean debug;

    public static void setDebug(boolean isDebug) {
        debug = isDebug;
    }

    static boolean isDebug() {
        return debug;
    }
}
