/*
 * Keeps connectivity in the shared BaseConfigration.NETWORKSTATUS, so other code can read the last
 * check without a Context.
 */
package com.evrovan.zhongyibang.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.evrovan.zhongyibang.config.BaseConfigration;

public class NetWorkStateUtil {

    /**
     * Sets BaseConfigration.NETWORKSTATUS from the active network and returns it.
     */
    public static int networkCheck(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no connectivity service or no active network the status becomes DISCONNECTD; a
        // network that exists but is not connected counts as disconnected too.
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        BaseConfigration.NETWORKSTATUS = info != null && info.isConnected()
                ? BaseConfigration.CONNECTED : BaseConfigration.DISCONNECTD;
        return BaseConfigration.NETWORKSTATUS;
    }
}
