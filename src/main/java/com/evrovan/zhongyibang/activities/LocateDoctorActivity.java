package com.evrovan.zhongyibang.activities;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.evrovan.zhongyibang.config.BaseConfigration;

/**
 * The doctor search page for a question, with the device's location handed to the page.
 */
public class LocateDoctorActivity extends WebViewActivity {

    public static String SEARCHURL = BaseConfigration.HTML_HOST + "/zhongyibang/doctor/locate?mid="
            + BaseConfigration.MID + "&ver=" + BaseConfigration.VERSION + "&app=zyb&os=android";

    /**
     * Calls the page's function named params with the last known location, "latitude,longitude",
     * or "" when none is known.
     */
    public void gps(String params) {
        try {
            LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            Location location = manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            if (location != null) {
                BaseConfigration.GPS = location.getLatitude() + "," + location.getLongitude();
            }
        } catch (SecurityException | IllegalArgumentException e) {
            e.printStackTrace();
        }
        mWebView.loadUrl("javascript:" + params + "('" + BaseConfigration.GPS + "');void(0);");
    }
}
