package cn.sharesdk.framework;

import android.content.Context;

/**
 * Stand-in for ShareSDK (social sharing through vendor apps and cloud that cannot be had here).
 * Platforms are handed out by name, each with its client app installed.
 */
public class ShareSDK {
    public static void initSDK(Context context) {
        // Nothing to set up: no vendor cloud is reached.
    }

    public static Platform getPlatform(String name) {
        return new Platform(name);
    }
}
