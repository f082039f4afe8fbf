/*
 * Started service that handles push-service intents by action: a bind result stores the client id,
 * a click passes the payload to PushUtil's click handling, and a received message is reported to
 * PushManager and its payload handled. Other actions are copied into a new intent.
 */
package com.evrovan.zhongyibang.push;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.evrovan.udp.push.PushManager;
import com.evrovan.zhongyibang.config.BaseConfigration;
import com.evrovan.zhongyibang.utils.PushUtil;

public class PushReceiveService extends Service{

	@Override
	public IBinder onBind(Intent intent) {
		// Returns null, so clients can only start the service, not bind to it.
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.d("clientId","clientid");
		// With START_STICKY, a restart by the system may deliver a null intent, which is skipped.
		if(intent!=null){
			String action = intent.getAction();
			if(action.equals("com.evrovan.pushservice.action.bind.RECEIVE")){
				String clientId = intent.getStringExtra("clientid");
				// The id is kept in memory for this process and also passed to PushUtil.
				BaseConfigration.CLIENTID = clientId;
				PushUtil.savePushServiceClientId(clientId);
			}else if(action.equals("com.evrovan.pushservice.action.message.CLICK")){
				String payload = intent.getStringExtra("payload");
				PushUtil.doClickAction(this,payload);
			}else if(action.equals("com.evrovan.pushservice.action.message.RECEIVE")){
				String appId=intent.getStringExtra("app_id");
				String messageId=intent.getStringExtra("message_id");
				String payload = intent.getStringExtra("payload");
				PushManager.clickPayload(this, appId, messageId);
				PushUtil.handlePayloadMsg(this,payload);
			}else{
				Intent tIntent = newIntent(intent);
				tIntent.setPackage(getPackageName());
				tIntent.putExtra("type",action);
			}
		}
		return START_STICKY;
	}

	/**
	 * Extras missing from the source intent are copied as null.
	 */
	private Intent newIntent(Intent i) {
		Intent intent = new Intent("com.evrovan.test.action.message.RECEIVE");
		intent.putExtra("type",i.getAction());
		intent.putExtra("clientid", i.getStringExtra("clientid"));
		intent.putExtra("msg", i.getStringExtra("msg"));
		intent.putExtra("title", i.getStringExtra("title"));
		intent.putExtra("text", i.getStringExtra("text"));
		intent.putExtra("payload", i.getStringExtra("payload"));
		intent.putExtra("url", i.getStringExtra("url"));
		intent.putExtra("app_id", i.getStringExtra("app_id"));
		intent.putExtra("message_id", i.getStringExtra("message_id"));
		return intent;
	}
}
