/*
 * Broadcast receiver whose onReceive takes no action on any intent it gets.
 */
package com.evrovan.zhongyibang.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * 	该类为广播接收体，监听搜狗push服务
 */
public class PushMessageReceiver extends BroadcastReceiver{
    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
