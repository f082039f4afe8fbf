/*
 * Wraps Umeng MobclickAgent calls and suppresses every one of them when BaseConfigration.CHANNEL
 * equals GONGXINBU. Only init offers a way around that check, through isForce. The lifecycle and
 * event wrappers always apply it, so on that channel nothing reaches the SDK even if init was
 * forced.
 */
package com.evrovan.zhongyibang.utils;

import android.content.Context;

import com.evrovan.zhongyibang.config.BaseConfigration;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;

public class MobClickAgentUtil {
    /**
     * With isForce true, the analytics setup runs whatever the channel.
     */
    public static void init(boolean isForce, Context context){
        boolean isInit = true;
        // With isForce false, the scenario type is set only when the channel differs from
        // GONGXINBU.
        if (!isForce){
            if (BaseConfigration.GONGXINBU.equals(BaseConfigration.CHANNEL)){
                isInit = false;
            }
        }
        
        if (isInit){
            MobclickAgent.setScenarioType(context, MobclickAgent.EScenarioType.E_UM_NORMAL);
        }
    }
    
    /**
     * Meant to be paired with onPause from the same screen's lifecycle, and both use the same
     * channel check.
     */
    public static void onResume(Context context){
        boolean isInit = true;
        if (BaseConfigration.GONGXINBU.equals(BaseConfigration.CHANNEL)){
            isInit = false;
        }
        
        if (isInit){
            MobclickAgent.onResume(context);
        }
    }
    
    public static void onPause(Context context){
        boolean isInit = true;
        if (BaseConfigration.GONGXINBU.equals(BaseConfigration.CHANNEL)){
            isInit = false;
        }
        
        if (isInit){
            MobclickAgent.onPause(context);
        }
    }
    
    public static void onEvent(Context context, String name){
        boolean isInit = true;
        if (BaseConfigration.GONGXINBU.equals(BaseConfigration.CHANNEL)){
            isInit = false;
        }
        
        if (isInit){
            MobclickAgent.onEvent(context, name);
        }
    }
    
    /**
     * The map holds string event attributes and is passed to the SDK as it is.
     */
    public static void onEvent(Context context, String name, HashMap<String, String> map){
        boolean isInit = true;
        if (BaseConfigration.GONGXINBU.equals(BaseConfigration.CHANNEL)){
            isInit = false;
        }
        
        if (isInit){
            MobclickAgent.onEvent(context, name, map);
        }
    }
}
