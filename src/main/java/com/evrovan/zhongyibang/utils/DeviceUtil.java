package com.evrovan.zhongyibang.utils;

import android.content.Context;
import android.os.Build;
import android.util.DisplayMetrics;

/**
 * Screen and system facts read once by init(Context), which the Application calls at start.
 */
public class DeviceUtil {
    public static int SDKINT = Build.VERSION.SDK_INT;
    public static int ScreenWidthInPixels;
    private static float density = 1f;

    public static void init(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        density = metrics.density;
        ScreenWidthInPixels = metrics.widthPixels;
        SDKINT = Build.VERSION.SDK_INT;
    }

    public static int dip2px(float dp) {
        return (int) (dp * density + 0.5f);
    }
}
