/*
 * Turns system messages that arrive by push or by polling into SysMsg objects. Each parsed message
 * is stored through DBAdapter, a "sysmsg" flag is set in the per-user preferences, and the new
 * messages go to the one registered callback, if there is one. Both entry points parse through
 * processSysMsg, which drops entries that lack required fields. They then save a message timestamp
 * under LASTSYSMSGTIMESTAMP. The callback is a single static slot, so registering a new one
 * replaces the earlier one.
 */
package com.evrovan.zhongyibang.models;

import android.content.Context;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.evrovan.zhongyibang.application.ZhongYiBangApplication;
import com.evrovan.zhongyibang.config.BaseConfigration;
import com.evrovan.zhongyibang.db.DBAdapter;
import com.evrovan.zhongyibang.utils.DefaultGsonUtil;

import java.util.ArrayList;

public class SysMsgManager {
	
    public static interface SysMsgCallback{
    	public void sysMsgCallback(ArrayList<SysMsg> sysMsgs);
    }
    
    /**
     * Stays set until unRegistCallback clears it or a later registCallback replaces it.
     */
    private static SysMsgCallback sysMsgCallback;
    
    public static void registCallback(SysMsgCallback callback){
    	sysMsgCallback = callback;
    }
    
    public static void unRegistCallback(){
    	sysMsgCallback = null;
    }
    
    private static void addSysMsg(SysMsg sysMsg){		
		if(sysMsg != null){
			// The flag goes into preferences named by BaseConfigration.UID, so it is kept per
			// user. It is committed before the message is stored.
			ZhongYiBangApplication.getInstance().getSharedPreferences(BaseConfigration.UID, Context.MODE_PRIVATE).edit().putBoolean("sysmsg", true).commit();

			DBAdapter.addSysMsg(null, 0, sysMsg);
			if(sysMsgCallback != null){
				ArrayList<SysMsg> sysMsgs = new ArrayList<SysMsg>();
				sysMsgs.add(sysMsg);
				sysMsgCallback.sysMsgCallback(sysMsgs);
			}
		}
	}
    
    private static void addSysMsgs(ArrayList<SysMsg> sysMsgs){		
		if(sysMsgs != null && sysMsgs.size() > 0){
			ZhongYiBangApplication.getInstance().getSharedPreferences(BaseConfigration.UID, Context.MODE_PRIVATE).edit().putBoolean("sysmsg", true).commit();
			for(SysMsg sysMsg : sysMsgs){
				DBAdapter.addSysMsg(null, 0, sysMsg);
			}
			// The callback receives the same list that was stored, in parse order.
			if(sysMsgCallback != null){				
				sysMsgCallback.sysMsgCallback(sysMsgs);
			}
		}
	}
    
    public static void processPushOriginalSysMsg(JsonObject jsonObject){
		SysMsg sysMsg = processSysMsg(jsonObject);
		if(sysMsg != null){
			addSysMsg(sysMsg);
			// A timestamp of 0 means msg_time did not parse, and in that case the saved time is
			// left as it was.
			if(sysMsg.getTimeStamp() > 0)
				ZhongYiBangApplication.getInstance().getSharedPreferences(BaseConfigration.UID, Context.MODE_PRIVATE).edit().putLong(BaseConfigration.LASTSYSMSGTIMESTAMP, sysMsg.getTimeStamp()).commit();			
		}
	}
    
    public static void processPollOriginalSysMsgs(JsonObject jsonObject){
		String errno = DefaultGsonUtil.getAsString(jsonObject, "code", null);
		// Only a "code" of "ok" is processed. A missing or different code causes the whole
		// response to be ignored.
		if("ok".equals(errno) && "ok".equals(errno)){
			JsonArray array = jsonObject.get("content").getAsJsonArray();
			ArrayList<SysMsg> sysMsgs = new ArrayList<SysMsg>();
			// Tracks the largest timestamp among the parsed messages. For example, times 100, 300
			// and 200 leave 300, which is then saved.
			long latestSysMsgTime = 0;
			for(JsonElement item : array){
				SysMsg sysMsg = processSysMsg(item.getAsJsonObject());
				if(sysMsg != null){
					sysMsgs.add(sysMsg);
					if(latestSysMsgTime < sysMsg.getTimeStamp())
						latestSysMsgTime = sysMsg.getTimeStamp();
				}
			}
			if(sysMsgs.size() > 0)
				addSysMsgs(sysMsgs);
			if(latestSysMsgTime > 0)
				ZhongYiBangApplication.getInstance().getSharedPreferences(BaseConfigration.UID, Context.MODE_PRIVATE).edit().putLong(BaseConfigration.LASTSYSMSGTIMESTAMP, latestSysMsgTime).commit();
		}
	}
    
    /**
     * Returns null unless msg_id, msg_payload, the payload's url and msg_time are all present and
     * both a title and a description are found. The payload's list_title and list_desc take
     * priority over the top-level msg_title and msg_desc. Any exception while reading also yields
     * null instead of propagating.
     */
    private static SysMsg processSysMsg(JsonObject jsonObject){		
		try{			
			String msgId = DefaultGsonUtil.getAsString(jsonObject, "msg_id", null);
			if(msgId != null){
				JsonObject msg_payload = DefaultGsonUtil.getAsJsonObject(jsonObject, "msg_payload", null);
				if(msg_payload != null){
					String url = DefaultGsonUtil.getAsString(msg_payload, "url", null);
					if(url != null){
						String msg_time = DefaultGsonUtil.getAsString(jsonObject, "msg_time", null);
						if(msg_time != null){
							long msgTimeStamp = 0;
							try{
								// A msg_time that cannot be parsed keeps the message but leaves
								// its timestamp at 0.
								msgTimeStamp = Long.parseLong(msg_time);
							}catch(Throwable e){}
							
							String title = DefaultGsonUtil.getAsString(msg_payload, "list_title", null);
							if(title == null)
								title = DefaultGsonUtil.getAsString(jsonObject, "msg_title", null);
							String desc = DefaultGsonUtil.getAsString(msg_payload, "list_desc", null);
							if(desc == null)
								desc = DefaultGsonUtil.getAsString(jsonObject, "msg_desc", null);
							if(title != null && desc != null)								
								return new SysMsg(msgId, 0, title, desc, url, msgTimeStamp);
						}
					}
				}
					
			}
			return null;
		}catch(Throwable e){}
		
		return null;
	}
}
