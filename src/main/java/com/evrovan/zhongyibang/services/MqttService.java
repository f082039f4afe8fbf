package com.evrovan.zhongyibang.services;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.evrovan.zhongyibang.activities.NewMainActivity;
import com.evrovan.zhongyibang.application.ZhongYiBangApplication;
import com.evrovan.zhongyibang.async.AsyncNetWorkTask;
import com.evrovan.zhongyibang.callback.MSZYResponseCallBack;
import com.evrovan.zhongyibang.callback.PollCallback;
import com.evrovan.zhongyibang.config.BaseConfigration;
import com.evrovan.zhongyibang.utils.DefaultGsonUtil;
import com.evrovan.zhongyibang.models.MessageManager;
import com.evrovan.zhongyibang.models.SysMsgManager;
import com.zenmerix.patient.R;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

public class MqttService extends Service implements PollCallback.MqttSubScribeCallback{
	public static final int CONNECT_SUCCESS=1;
	public static final int CONNECT_FAILED=2;
	public static final int DISCONNECTED=3;
	public static final int USERMSG=4;
	public static final int SYSMSG=5;
	public static final int BROADCASTMSG=6;
	public static final String SUBSCRIBE="com.evrovan.zhongyibang.subscribe";
	public static final String POLL_COMM="com.evrovan.zhongyibang.pollcomm";
	public static final String POLL_OLD_MSG="com.evrovan.zhongyibang.polloldmsg";
	public static final String POLL_META="com.evrovan.zhongyibang.pollmeta";
	public static final String CONN="com.evrovan.zhongyibang.conn";
	public static final int CONNECTTIMEOUT=10;//sec
	public static final int KEEPALIVETIME=20;//sec
	public static final int WAITTIMEOUT=15000;//ms
	public static final int Notification_userMgs_Flag = 2;
	/**
	 * Client id is fixed per device id; MQTT brokers drop an existing session when another
	 * connects with the same id.
	 */
	public static final String CLIENTID="patient_" +BaseConfigration.MID;
	
	private Handler handler;
	private PollCallback pollCallback;
	private AsyncNetWorkTask task;
	private AsyncNetWorkTask pollMsgTask,pollCommentTask,pollSysMsgTask,pollOldMsgTask;
	private NewMainActivity.UnreadmsgCallback unreadmsgCallback;
	private MqttConnectOptions options;
	private ScheduledExecutorService executorService;
	
	private MqttClient client;

	private static class MqttHandler extends Handler{
		private MqttService mqttService;
		
		public MqttHandler(MqttService mqttService){
			this.mqttService=mqttService;
		}
		
		public void handleMessage(Message msg){
			super.handleMessage(msg);
			switch(msg.what){
			case CONNECT_FAILED:
				mqttService.asyncDisconnect();
				break;
			case CONNECT_SUCCESS:
				mqttService.refreshFromServer();//获取metalink
				break;
			case DISCONNECTED:
				mqttService.asyncDisconnect();
				break;
			case USERMSG:
				String userBody=(String)msg.obj;
				mqttService.processMsg(userBody);
				break;
			case SYSMSG:
				String sysBody=(String)msg.obj;
				mqttService.processSysMsg(sysBody);
				break;
			default:break;
			}
		}
	}
    @Override
    public void onCreate(){
        super.onCreate();
        handler=new MqttHandler(this);
        pollCallback=new PollCallback(this);
        
        init();
        asyncConnect();
        startReconnect();
        
    }
    
    private void init(){
    	try {
			client=new MqttClient(BaseConfigration.MQTT_SERVER,CLIENTID,new MemoryPersistence());
			client.setCallback(new MqttCallback() {
				
				@Override
				public void messageArrived(String topic, MqttMessage message) throws Exception {
					Log.d("DEBUG", "mqtt receive push message");
					Log.d("app:数据库", "messageArrived");
						
					String body=message.toString();
					Message msg=new Message();
					msg.obj=body;
					// Notification is decided before routing, on the Paho callback thread, so it
					// fires for every topic while the process is not in the foreground.
					if (isBackground(getApplicationContext())) {
						showNotification(msg);
					}
					// Routing is by exact topic string: the personal topic goes to system-message
					// handling, the bare prefix counts as broadcast, and every other topic is
					// treated as a user chat message.
					if (("MSZYPATIENT"+BaseConfigration.UID).equals(topic)) {//个人消息
						msg.what=SYSMSG;
					}else if ("MSZYPATIENT".equals(topic)) {//系统消息
						msg.what=BROADCASTMSG;
						Log.d("zenmerix_d_dingdan", "1");
					}else{
						msg.what=USERMSG;
					}
					// The handler was created on the main thread in onCreate, so all message
					// processing runs there, one message at a time, never on the Paho thread.
					handler.sendMessage(msg);
				}
				
				@Override
				public void deliveryComplete(IMqttDeliveryToken token) {
					Log.d("DEBUG", "mqtt delivery complete");
				}
				
				@Override
				public void connectionLost(Throwable cause) {
					Log.d("DEBUG", "mqtt connection lost");
					// The disconnect only releases the dead link; the scheduled reconnect task
					// brings it back within 10 s.
					handler.sendEmptyMessage(DISCONNECTED);
				}
			});
		} catch (MqttException e) {
			e.printStackTrace();
		}
    	
    	options=new MqttConnectOptions();
    	options.setUserName("patient_" + BaseConfigration.EUID);
    	options.setPassword(BaseConfigration.MID.toCharArray());
    	// A clean session makes the broker drop this client's subscriptions on every disconnect,
    	// so they are re-issued after each successful connect through the metadata refresh.
    	options.setCleanSession(true);
    	options.setConnectionTimeout(CONNECTTIMEOUT);
    	options.setKeepAliveInterval(KEEPALIVETIME);
    }
    
    public int onStartCommand(Intent intent,int flags,int startId){
    	// START_STICKY restarts deliver a null intent after the process is killed.
    	if (intent!=null) {
			String action=intent.getAction();
			if (action.equals(SUBSCRIBE)) {
				String topic=intent.getStringExtra("topic");
				if (topic!=null) {
					subScribe(topic);
				}
			}else if (action.equals(POLL_COMM)) {
				pollUnreadComment();
			}else if (action.equals(POLL_META)) {
				refreshFromServer();
			}else if (action.equals(POLL_OLD_MSG)) {
				String topic=intent.getStringExtra("topic");
				// Without extras, older messages are fetched from now backwards, 10 at a time.
				long timestamp=intent.getLongExtra("timestamp", System.currentTimeMillis());
				int num=intent.getIntExtra("num", 10);
				pollOldMsg(topic, timestamp, num);
			}
		}
    	return START_STICKY;
    }
    
    @Override
    public void subscribeCallBack(ArrayList<String> topics){
		// Topics from the server first, then the broadcast and personal topics, then HTTP polls. A
		// clean session keeps no queued messages, so anything sent while unsubscribed is only
		// recovered by these polls.
		for(String topic:topics){
        	subScribe(topic);
        }
		subScribe("MSZYPATIENT");
        subScribe("MSZYPATIENT"+BaseConfigration.UID);
        pollUnreadMsg();
        pollUnreadComment();
        pollUnreadSysMsg();
	}
    
    @Override
    public void onDestroy(){
    	super.onDestroy();
    	stopReconnect();
    	asyncClose();
    }
	@Override
	public IBinder onBind(Intent intent) {
		// The service is only started through intents, never bound.
		throw new UnsupportedOperationException("Not yet implemented");
		
	}
	
   	/**
   	 * Blocks for up to CONNECTTIMEOUT seconds. It does nothing while connected, so the 10 s
   	 * reconnect task costs nothing on a live link. A retry waits for a connect still in progress.
   	 */
   	public synchronized void connect(){
    	if (client!=null&&!client.isConnected()) {
    		try {
				client.connect(options);
				// Success triggers the metadata fetch, which leads to the topic subscriptions;
				// connecting alone subscribes to nothing.
				handler.sendEmptyMessage(CONNECT_SUCCESS);
			} catch (MqttException e) {
				e.printStackTrace();
				// After a failure the scheduled task retries on its next run.
				handler.sendEmptyMessage(CONNECT_FAILED);
			}
		}
    }
    
	public void asyncConnect(){
		new Thread(new Runnable(){
			public void run() {
				MqttService.this.connect();
			}
		}).start();
    }
    
    /**
     * Silently does nothing while disconnected; topics are subscribed again after the next
     * connect.
     */
    public void subScribe(String topic){
    	if (client!=null&&client.isConnected()) {
    		try {
				client.subscribe(topic);
			} catch (MqttException e) {
				e.printStackTrace();
			}
    	}
    }
    
    
    public void refreshFromServer(){
		// Only the newest metadata request should deliver results, so the previous one is flagged
		// stopped before it is replaced.
		if (task!=null) {
			task.setStopped(true);
		}
		task=new AsyncNetWorkTask(new MSZYResponseCallBack(pollCallback),
				PollCallback.METALINK+"&uid="+BaseConfigration.UID, AsyncNetWorkTask.GET, PollCallback.POLLMETA);
		task.execute();
	}
    
    private Runnable connRunnable=new Runnable() {
		
		@Override
		public void run() {
			MqttService.this.connect();
		}
	};
    
    /**
     * First attempt 10 s after start, then every 10 s. One thread, so scheduled attempts never
     * overlap each other; connect is synchronized, so they wait for the thread started by
     * asyncConnect.
     */
    public void startReconnect() {
		executorService = Executors.newSingleThreadScheduledExecutor();
		executorService.scheduleAtFixedRate(connRunnable// 定时任务
				, 10 * 1000// 初始化延迟
				, 10 * 1000// 间隔时间
				, TimeUnit.MILLISECONDS);
	}

	/**
	 * 停止心跳包重连
	 */
	private void stopReconnect() {
		if (executorService != null) {
			// Prevents further runs; an attempt already running still completes.
			executorService.shutdown();
		}
	}
    
	/**
	 * Disconnects without closing, so the same client can still be reconnected by the scheduled
	 * task.
	 */
	private void asyncDisconnect(){
		new Thread(new Runnable() {
			public void run() {
				if (client!=null) {
					try {
						if (client.isConnected()) {
							client.disconnect(1000);//等待1s资源释放
						}
					} catch (MqttException e) {
						e.printStackTrace();
					}
				}
			}
		}).start();
	}
	
	private void asyncClose(){
		new Thread(new Runnable() {
			public void run() {
				if (client!=null) {
					try {
						if (client.isConnected()) {
							client.disconnect(1000);//等待1s资源释放
						}
						// After close the client cannot connect again; this is only done from
						// onDestroy, after the reconnect task has been stopped.
						client.close();//释放资源
					} catch (MqttException e) {
						e.printStackTrace();
					}
				}
			}
		}).start();
	}
	
    private void processMsg(String msg){
    	if (msg!=null) {
			SharedPreferences preferences = getSharedPreferences(
					"unreadmsg" + BaseConfigration.UID,
					Context.MODE_PRIVATE);
			// Read-modify-write on the per-user counter; only the main-thread handler calls this,
			// so increments do not interleave. commit() writes synchronously before the message is
			// processed.
			int unreadnum = preferences.getInt("unreadnum", 0);
			SharedPreferences.Editor editor = preferences.edit();
			editor.putInt("unreadnum",
					++unreadnum);
			editor.commit();
			sendBroadcast(new Intent("unread_msg").setPackage(getPackageName()));

			MessageManager.processOriginalPushMessage(msg);

		}
	}
    
    private void processSysMsg(String sysMsg){
    	if (sysMsg!=null) {
			try {

				JsonParser parser = new JsonParser();
				JsonElement element = parser.parse(sysMsg);
				JsonObject obj = element.getAsJsonObject();
				String msg_type_original = obj.get("msg_type").getAsString();
				// A new consult only carries a topic id, so its full data is fetched again by id.
				// Types other than these two are ignored here.
				if ("NotifyNewConsult".equals(msg_type_original)) {
					JsonObject msg_payload = obj.get("msg_payload")
							.getAsJsonObject();
					String topicId = msg_payload.get("order_topic_id")
							.getAsString();

					new AsyncNetWorkTask(new MSZYResponseCallBack(pollCallback),
							PollCallback.METALINK + "&uid="
									+ BaseConfigration.UID + "&id=" + topicId,
							AsyncNetWorkTask.GET, PollCallback.POLLNEWCONSULT).execute();
				} else if ("NotifySystem".equals(msg_type_original)) {
					SysMsgManager.processPushOriginalSysMsg(obj);
				}

			} catch (Throwable tr) {

				tr.printStackTrace();
			}

		}
	}
    
    private void pollOldMsg(String topicId,long timestamp,int num){
    	if (pollOldMsgTask!=null) {
			pollOldMsgTask.setStopped(true);
		}
    	
		String msgsuffix = "&uid=" + BaseConfigration.UID+"&id="+topicId+"&oldest_stamp="+timestamp+"&num="+num;
		pollOldMsgTask = new AsyncNetWorkTask(new MSZYResponseCallBack(
				pollCallback), PollCallback.OLDMSGLINK + msgsuffix,
				AsyncNetWorkTask.GET, PollCallback.POLLOLDMSG);
		pollOldMsgTask.execute();
	}
    
    
	private void pollUnreadMsg() {
		if (pollMsgTask != null) {
			pollMsgTask.setStopped(true);
		}

		String msgsuffix = "&uid=" + BaseConfigration.UID;
		SharedPreferences preferences = ZhongYiBangApplication.getInstance()
				.getSharedPreferences(BaseConfigration.UID,
						Context.MODE_PRIVATE);
		long laststamp = preferences.getLong(BaseConfigration.LASTMSGTIMESTAMP, -1);
		// -1 means no stored stamp, and the parameter is then left off so the server returns from
		// the start.
		if (laststamp != -1) {
			msgsuffix += "&last_stamps=" + laststamp;
		}

		pollMsgTask = new AsyncNetWorkTask(new MSZYResponseCallBack(
				pollCallback), PollCallback.MSGLINK + msgsuffix,
				AsyncNetWorkTask.GET, PollCallback.POLLMSG);
		pollMsgTask.execute();
	}
	
	private void pollUnreadComment() {
		if (pollCommentTask != null) {
			pollCommentTask.setStopped(true);
		}

		String commSuffix = "&uid=" + BaseConfigration.UID;
		SharedPreferences preferences = ZhongYiBangApplication.getInstance()
				.getSharedPreferences(BaseConfigration.UID,
						Context.MODE_PRIVATE);
		long laststamp = preferences.getLong(BaseConfigration.LASTCOMMENTTIMESTAMP,-1);
		if (laststamp != -1) {
			commSuffix += "&last_stamps=" + laststamp;
		}

		pollCommentTask = new AsyncNetWorkTask(new MSZYResponseCallBack(
				pollCallback), PollCallback.COMMLINK + commSuffix,
				AsyncNetWorkTask.GET, PollCallback.POLLCOMM);
		pollCommentTask.execute();
		Log.d("commentUrl:", PollCallback.COMMLINK + commSuffix);
	}

	private void pollUnreadSysMsg() {
		if (pollSysMsgTask != null) {
			pollSysMsgTask.setStopped(true);
		}

		String commSuffix = "&uid=" + BaseConfigration.UID;
		SharedPreferences preferences = ZhongYiBangApplication.getInstance()
				.getSharedPreferences(BaseConfigration.UID,
						Context.MODE_PRIVATE);
		long laststamp = preferences.getLong(BaseConfigration.LASTSYSMSGTIMESTAMP, 0);
		// This poll uses 0, not -1, as its "no stamp yet" value.
		if (laststamp != 0) {
			commSuffix += "&last_stamps=" + laststamp;
		}

		pollSysMsgTask = new AsyncNetWorkTask(new MSZYResponseCallBack(
				pollCallback), PollCallback.SYSMSGLINK + commSuffix,
				AsyncNetWorkTask.GET, PollCallback.POLLSYSMSG);
		pollSysMsgTask.execute();
		Log.d("SysUrls", PollCallback.SYSMSGLINK + commSuffix);
	}
	
	
	 /**
	  * Returns true when this app's process is listed with any importance other than foreground,
	  * and false when it is foreground or not listed at all.
	  */
	 public static boolean isBackground(Context context) {
		  ActivityManager activityManager = (ActivityManager)
		  context.getSystemService(Context.ACTIVITY_SERVICE);
		  List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager
		  .getRunningAppProcesses();
		  for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
		  if (appProcess.processName.equals(context.getPackageName())) {
		  Log.i(context.getPackageName(), "此appimportace ="
		  +appProcess.importance
		  +",context.getClass().getName()="+context.getClass().getName());
		  if (appProcess.importance !=
		  ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
		  Log.i(context.getPackageName()+"iiii", "处于后台"
		  +appProcess.processName); return true; } else {
		  Log.i(context.getPackageName()+"iiii", "处于前台"
		  +appProcess.processName); return false; } } } return false; }


		public void showNotification(Message msg) {
			// 解析

			String msg_title;
			String msg_desc;
			String msg_type;
			JsonParser parser = new JsonParser();
			JsonElement el = parser.parse(msg.obj.toString());

			JsonObject o = el.getAsJsonObject();

			msg_title = DefaultGsonUtil.getAsString(o, "msg_title", "");
			msg_desc = DefaultGsonUtil.getAsString(o, "msg_desc", "");
			msg_type = DefaultGsonUtil.getAsString(o, "msg_type", "");

			NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			Intent MainIntent = new Intent(this, NewMainActivity.class);
			PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
					MainIntent, PendingIntent.FLAG_CANCEL_CURRENT);
			Notification.Builder builder = new Notification.Builder(this)
					.setSmallIcon(R.drawable.icon_notification)
					.setWhen(System.currentTimeMillis())
					.setContentTitle("小鹿医馆")
					.setContentIntent(pendingIntent);

			switch (msg_type) {
			case "MsgText":
				builder.setTicker(msg_title + ":" + msg_desc);
				builder.setContentText(msg_title + ":"
						+ msg_desc);

				break;
			case "MsgComment":
				builder.setTicker(msg_title + "评价了您" + ":" + msg_desc);
				builder.setContentText(msg_title + "评价了您"
						+ ":" + msg_desc);
				break;
			case "MsgPic":
				builder.setTicker(msg_title + ":" + "[图片]");
				builder.setContentText(msg_title + ":"
						+ "[图片]");
				break;
			case "MsgSound":
				builder.setTicker(msg_title + ":" + "[语音]");
				builder.setContentText(msg_title + ":"
						+ "[语音]");
				break;
			case "NotifyOnline":
				builder.setTicker("系统消息:" + msg_desc);
				builder.setContentText("系统消息:"
						+ msg_desc);
				break;
			case "NotifySystem":
				builder.setTicker(msg_title + ":" + msg_desc);
				builder.setContentText("系统消息:"
						+ msg_desc);
				break;
			case "NotifyBroadcast":
				builder.setTicker(msg_title + ":" + msg_desc);
				builder.setContentText(msg_title + ":"
						+ msg_desc);
				break;
			default:
				break;
			}

			Notification notification = builder.build();
			// The Notification is new each time, so number is always 1.
			notification.number += 1;
			notification.flags |= Notification.FLAG_AUTO_CANCEL;
			// One fixed id, so each new push replaces the previous notification instead of
			// stacking.
			notificationManager.notify(Notification_userMgs_Flag, notification);
		}
    
}
