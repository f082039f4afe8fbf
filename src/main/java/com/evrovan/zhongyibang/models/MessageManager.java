/*
 * Turns chat message JSON from push delivery, polling and history loading into DefaultMessage
 * objects, stores each through DBAdapter, and hands those for the currently open session to one
 * registered MessageCallback. processMsgObj is the shared parser; the three JSON entry points
 * unwrap their own shape and feed its results into processPollMessages or processPushMessage.
 * Per-topic unread counts and latest times live in two static maps, with -1 returned for unknown
 * topics, and changes are announced through ConsultMemberManager.dataChangedCallBack. The last
 * handled message time is written to SharedPreferences under BaseConfigration.LASTMSGTIMESTAMP.
 */
package com.evrovan.zhongyibang.models;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.evrovan.zhongyibang.application.ZhongYiBangApplication;
import com.evrovan.zhongyibang.config.BaseConfigration;
import com.evrovan.zhongyibang.db.DBAdapter;

import java.util.ArrayList;
import java.util.HashMap;

public class MessageManager
{
	/**
	 * Keyed by topic_id; filled from poll responses and updated by processPushMessage and
	 * changeMessageStatus.
	 */
	private static HashMap<String,Integer> unreadMsgNum = new HashMap<String,Integer>();
	private static HashMap<String,Long> latestMsgTime = new HashMap<String,Long>();
	/**
	 * Only one listener at a time: registering replaces the previous one, and unRegistCallback
	 * clears it whoever registered it.
	 */
	private static MessageCallback messageCallback;

	public interface MessageCallback
	{
		void messageCallback(ArrayList<DefaultMessage> messages);

		/**
		 * Messages are delivered only when their getSessionId() equals this value.
		 */
		String getSessionId();
	}

	public static void registCallback(MessageCallback callback)
	{
		messageCallback = callback;
	}

	public static void unRegistCallback()
	{
		messageCallback = null;
	}

	/**
	 * Returns null when the type is unknown for its sender, when msg_time is not a number or when
	 * topic_id is empty; comment messages skip these checks. Only JsonSyntaxException is caught,
	 * so a missing key or a non-string value raises other exceptions to the caller.
	 */
	public static DefaultMessage processMsgObj(JsonObject jsonObject)
	{
		try
		{
			String msg_id = jsonObject.get("msg_id").getAsString();
			String msg_type_original = jsonObject.get("msg_type").getAsString();
			String topic_id = jsonObject.get("topic_id").getAsString();
			String order_id = jsonObject.get("order_id").getAsString();
			String msg_payload = jsonObject.get("msg_payload").getAsJsonObject().toString();
			String timestamp_original = jsonObject.get("msg_time").getAsString();
			// -1 marks an unparsable time; it blocks ordinary messages below but not the comment
			// branch.
			long timestamp = -1;

			try
			{
				timestamp = Long.parseLong(timestamp_original);
			}
			catch (Throwable e)
			{
				e.printStackTrace();
			}

			// Comment messages are built before from, msg_desc and client_meta are read, so they
			// need none of those keys; the order id serves as message id, BaseConfigration.EUID as
			// sender, and msg_payload is kept as its JSON text.
			if ("MsgComment".equals(msg_type_original))
			{
				DefaultMessage newMsg = new DefaultMessage(order_id, topic_id, order_id, DefaultMessage.EVALUATION, "", "", BaseConfigration.EUID, timestamp, 0, 0, 0, msg_payload);
				newMsg.setShowText("评价");
				return newMsg;
			}
			else
			{
				String from = jsonObject.get("from").getAsString();
				String text = jsonObject.get("msg_desc").getAsString();
				String client_meta = jsonObject.get("client_meta").getAsString();
				int type = -1;
				String showText = "";

				// A sender string containing EUID anywhere counts as this user and gets a RIGHT_
				// type; any other non-empty sender gets a LEFT_ type, and only that side accepts
				// MsgDiagnosis. An empty sender leaves type at -1, so the message is dropped.
				if (from.indexOf(BaseConfigration.EUID) != -1)
				{
					if ("MsgText".equals(msg_type_original))
					{
						type = DefaultMessage.RIGHT_TEXT;
						showText = text;
					}
					else if ("MsgSound".equals(msg_type_original))
					{
						type = DefaultMessage.RIGHT_AUDIO;
						showText = "对话";
					}
					else if ("MsgPic".equals(msg_type_original))
					{
						type = DefaultMessage.RIGHT_IMG;
						showText = "图片";
					}
					else if ("MsgCustom".equals(msg_type_original))
					{
						type = DefaultMessage.RIGHT_EVALUATION;
						showText = "评论";
					}
				}
				else if (!"".equals(from))
				{
					if ("MsgText".equals(msg_type_original))
					{
						type = DefaultMessage.LEFT_TEXT;
						showText = text;
					}
					else if ("MsgSound".equals(msg_type_original))
					{
						type = DefaultMessage.LEFT_AUDIO;
						showText = "对话";
					}
					else if ("MsgPic".equals(msg_type_original))
					{
						type = DefaultMessage.LEFT_IMG;
						showText = "图片";
					}
					else if ("MsgCustom".equals(msg_type_original))
					{
						type = DefaultMessage.LEFT_EVALUATION;
						showText = "评论";
					}
					else if ("MsgDiagnosis".equals(msg_type_original))
					{
						type = DefaultMessage.LEFT_DIAGNOSIS;
						showText = "调理方案";
					}
				}

				int audioLength = 0;
				int imgWidth = 0;
				int imgHeight = 0;

				// client_meta is read by message kind: audio expects one integer, images expect
				// "width,height", so "640,480" gives 640 and 480; a three-part value or any parse
				// failure leaves the zeros.
				if (client_meta != null)
				{
					if (type == DefaultMessage.RIGHT_AUDIO || type == DefaultMessage.LEFT_AUDIO)
					{
						try
						{
							audioLength = Integer.parseInt(client_meta);
						}
						catch (Throwable e)
						{
						}
					}
					else if (type == DefaultMessage.RIGHT_IMG || type == DefaultMessage.LEFT_IMG)
					{
						try
						{
							String[] wh = client_meta.split(",");

							if (wh.length == 2)
							{
								imgWidth = Integer.parseInt(wh[0]);
								imgHeight = Integer.parseInt(wh[1]);
							}
						}
						catch (Throwable e)
						{
						}
					}
				}

				// All three checks must pass; otherwise the method falls through to return null.
				if (timestamp != -1 && type != -1 && !"".equals(topic_id))
				{
					DefaultMessage newMsg = new DefaultMessage(msg_id, topic_id, order_id, type, text, "", from, timestamp, audioLength, imgWidth, imgHeight);
					newMsg.setShowText(showText);
					newMsg.setClientMeta(client_meta);

					return newMsg;
				}
			}
		}
		catch (JsonSyntaxException e)
		{
		}

		return null;
	}

	/**
	 * 收到的消息为单个消息对象,解析出msg_id,msg_type,topic_id,order_id,from,msg_desc,msg_payload,msg_time,client_meta
	 */
	public static void processOriginalPushMessage(String msg)
	{
		try
		{
			// Input must be one JSON object: invalid JSON is absorbed by the JsonSyntaxException
			// catch, while valid JSON of another shape throws from getAsJsonObject.
			JsonParser parser = new JsonParser();
			JsonElement jsonElement = parser.parse(msg);
			JsonObject jsonObject = jsonElement.getAsJsonObject();
			DefaultMessage newMsg = processMsgObj(jsonObject);
			if (newMsg != null)
			{
				processPushMessage(newMsg);
				DBAdapter.addMSG(null, 0, newMsg);

				// The saved time is the message's own msg_time, and commit writes it synchronously
				// before returning.
				SharedPreferences mPreference = ZhongYiBangApplication.getInstance().getSharedPreferences(BaseConfigration.UID, Context.MODE_PRIVATE);
				mPreference.edit().putLong(BaseConfigration.LASTMSGTIMESTAMP, newMsg.getTimestamp()).commit();

			}
		}
		catch (JsonSyntaxException e)
		{
		}
	}


	/**
	 * 遍历content数组中的每个会话对象,需要采用for来遍历其中的每个json对象
	 * content:[{un_read_num,topic_id,latest_time,latest_msg:{},msg_list:[{},{},{}]}]
	 */
	public static void processOriginalPollMessages(JsonObject object)
	{
		try
		{
			JsonObject jsonObject=object;
			// Any code other than "ok" is ignored, leaving the maps and the saved time untouched.
			String code = jsonObject.get("code").getAsString();

			if ("ok".equals(code))
			{
				JsonArray jsonArray = jsonObject.get("content").getAsJsonArray();
				ArrayList<DefaultMessage> arrayList = new ArrayList<DefaultMessage>();
                // Read before the loop and saved after it whether or not any message parsed, so
                // the stored value follows the server's current_time rather than the newest
                // message time.
                long latestMsgTimeStamp = jsonObject.get("current_time").getAsLong();

				for (JsonElement e : jsonArray)
				{
					jsonObject = e.getAsJsonObject();
					String un_read = jsonObject.get("un_read_num").getAsString();
					String topic_id = jsonObject.get("topic_id").getAsString();
					String latest_time = jsonObject.get("latest_time").getAsString();
					JsonObject last_msgs = jsonObject.get("latest_msg").getAsJsonObject();
					last_msgs.get("msg_desc").getAsString();
					long latest_time_num = -1;
					int un_read_num = 0;

					// Both parses share one try: if latest_time fails, un_read_num is never parsed
					// and stays 0; if only un_read_num fails, the time is kept and the count is 0.
					// Either way both maps are overwritten for this topic.
					try
					{
						latest_time_num = Long.parseLong(latest_time);
						un_read_num = Integer.parseInt(un_read);
					}
					catch (Exception ex)
					{
						ex.printStackTrace();
					}

					latestMsgTime.put(topic_id, latest_time_num);
					unreadMsgNum.put(topic_id, un_read_num);

					JsonArray msgArray = jsonObject.get("msg_list").getAsJsonArray();

					for (JsonElement msgElement : msgArray)
					{
						JsonObject msgObject = msgElement.getAsJsonObject();
						DefaultMessage newMsg = processMsgObj(msgObject);

						if (newMsg != null)
						{
							arrayList.add(newMsg);
						}
					}
				}

				// An empty batch skips both the callback and the member list refresh.
				if (arrayList.size() > 0)
				{
					processPollMessages(arrayList);
					ConsultMemberManager.dataChangedCallBack();
				}

                SharedPreferences mPreference = ZhongYiBangApplication.getInstance().getSharedPreferences(BaseConfigration.UID, Context.MODE_PRIVATE);
                mPreference.edit().putLong(BaseConfigration.LASTMSGTIMESTAMP, latestMsgTimeStamp).commit();
			}
		}
		catch (JsonSyntaxException e)
		{
			e.printStackTrace();
		}
	}


	public static void processOldMessages(JsonObject object)
	{
		try
		{
			JsonObject jsonObject=object;
			String code = jsonObject.get("code").getAsString();

			if ("ok".equals(code))
			{
				JsonArray msgArray = jsonObject.get("msg_list").getAsJsonArray();
				ArrayList<DefaultMessage> arrayList = new ArrayList<>();
				for (JsonElement msgElement : msgArray)
				{
					JsonObject msgObject = msgElement.getAsJsonObject();
					DefaultMessage newMsg = processMsgObj(msgObject);

					if (newMsg != null)
					{
						arrayList.add(newMsg);
					}
				}

				// Unlike the poll path, this runs even for an empty list, so a registered callback
				// is called with no messages, and neither a refresh nor a saved time follows.
				processPollMessages(arrayList);
			}
		}
		catch (JsonSyntaxException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Call this to process poll messages
	 */
	public static void processPollMessages(ArrayList<DefaultMessage> defaultMessages)
	{
		// Every message is stored; only those whose session matches the registered callback are
		// forwarded, each inserted at index 0, so the batch is reversed: input a, b, c reaches the
		// callback as c, b, a. With a callback registered, it is called even when nothing matched.
		ArrayList<DefaultMessage> arrayList = new ArrayList<DefaultMessage>();

		for (DefaultMessage msg : defaultMessages)
		{
			DBAdapter.addMSG(null, 0, msg);

			if (messageCallback != null)
			{
				String msgSessionId = msg.getSessionId();

				if (msgSessionId.equals(messageCallback.getSessionId()))
				{
					arrayList.add(0, msg);
				}
			}
		}

		if (messageCallback != null)
		{
			messageCallback.messageCallback(arrayList);
		}
	}

	/**
	 * Call this to process push messages
	 */
	private static void processPushMessage(DefaultMessage msg)
	{
		Log.d("DEBUG", "receive push message");
		DBAdapter.addMSG(null, 0, msg);
		String sessionId = msg.getSessionId();
		int unRead = getUnreadMsgNum(sessionId);

		// -1 means the topic has no entry yet, so counting starts from 0.
		if (unRead == -1)
		{
			unRead = 0;
		}

		// A message for the open session is shown at once and leaves the unread count as it was;
		// otherwise only messages not sent by this user add one, so 2 becomes 3.
		if (messageCallback != null && sessionId.equals(messageCallback.getSessionId()))
		{
			ArrayList<DefaultMessage> arrayList = new ArrayList<DefaultMessage>();
			arrayList.add(msg);
			messageCallback.messageCallback(arrayList);
		}
		else
		{
			if (!(msg.getFrom().indexOf(BaseConfigration.EUID) != -1))
			{
				unRead++;
			}
		}

		// The member list's meta info is updated first, then changeMessageStatus stores the new
		// count and time and fires dataChangedCallBack a second time.
		ConsultMemberManager.changeMetaInfo(sessionId, msg.getOrderId(), 0, msg.getTimestamp(), false, msg.getShowText());
		ConsultMemberManager.dataChangedCallBack();

		changeMessageStatus(sessionId, unRead, msg.getTimestamp());
	}

	/**
	 * Returns -1 when the topic has never been recorded, the same sentinel changeMessageStatus
	 * ignores.
	 */
	public static long getLatestMsgTime(String topicId)
	{
		Long timestamp = latestMsgTime.get(topicId);

		if (timestamp == null)
		{
			return -1;
		}
		else
		{
			return timestamp.longValue();
		}
	}

	public static int getUnreadMsgNum(String topicId)
	{
		Integer num = unreadMsgNum.get(topicId);

		if (num == null)
		{
			return -1;
		}
		else
		{
			return num.intValue();
		}
	}

	/**
	 * Passing -1 for num or timestamp leaves that value unchanged, so callers can update one
	 * without the other; the refresh callback runs in every case.
	 */
	public static void changeMessageStatus(String topicId, int num, long timestamp)
	{
		if (num != -1)
		{
			unreadMsgNum.put(topicId, num);
		}
		if (timestamp != -1)
		{
			latestMsgTime.put(topicId, timestamp);
		}
		ConsultMemberManager.dataChangedCallBack();
	}

}
