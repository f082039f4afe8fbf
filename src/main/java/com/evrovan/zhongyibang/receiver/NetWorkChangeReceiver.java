/*
 * Broadcast receiver that, on every broadcast, passes only its context to
 * NetWorkStateUtil.networkCheck, ignoring the intent's contents.
 */
package com.evrovan.zhongyibang.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.evrovan.zhongyibang.utils.NetWorkStateUtil;

public class NetWorkChangeReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        NetWorkStateUtil.networkCheck(context);
    }
}
