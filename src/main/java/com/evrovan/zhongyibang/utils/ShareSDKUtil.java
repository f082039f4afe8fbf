/*
 * Initialises ShareSDK unless the build channel equals GONGXINBU. Passing isForce true initialises
 * it on any channel, with the same gating as MobClickAgentUtil.init.
 */
package com.evrovan.zhongyibang.utils;

import android.content.Context;

import cn.sharesdk.framework.ShareSDK;

import com.evrovan.zhongyibang.config.BaseConfigration;

public class ShareSDKUtil {
    public static void init(boolean isForce, Context context){
        boolean isInit = true;
        if (!isForce){
            if (BaseConfigration.GONGXINBU.equals(BaseConfigration.CHANNEL)){
                isInit = false;
            }
        }
        
        if (isInit){
            ShareSDK.initSDK(context);
        }
    }
}
