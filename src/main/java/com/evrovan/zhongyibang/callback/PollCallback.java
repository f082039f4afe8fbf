/*
 * Handles decoded polling responses and routes each request code to a manager. For the meta poll,
 * the unresolved sessions are copied aside and the session list is cleared with
 * ConsultMemberManager.refresh. Each session in content is then rebuilt, and every built session
 * is saved through DBAdapter, collected as a topic and added to the manager. The collected session
 * ids go to the optional MqttSubScribeCallback, and then listeners are notified. Message, comment,
 * system message and old message polls pass the root object straight to their managers, and any
 * exception is printed and otherwise dropped.
 */
package com.evrovan.zhongyibang.callback;

import android.text.TextUtils;
import android.util.Log;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.evrovan.zhongyibang.config.BaseConfigration;
import com.evrovan.zhongyibang.db.DBAdapter;
import com.evrovan.zhongyibang.models.ConsultMember;
import com.evrovan.zhongyibang.models.ConsultMemberManager;
import com.evrovan.zhongyibang.models.ConsultRemarkManager;
import com.evrovan.zhongyibang.models.MessageManager;
import com.evrovan.zhongyibang.models.SysMsgManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Dispatches polling responses by requestCode. POLLNEWCONSULT adds one new session to those
 * already known.
 */
public class PollCallback implements ResponseCallBack {
	/**
	 * onSuccess compares the request code against these values, and a code matching none of them
	 * does nothing.
	 */
	public static final int POLLMETA = 0;
	public static final int POLLMSG = 1;
	public static final int POLLCOMM = 2;
	public static final int POLLNEWCONSULT = 3;
	public static final int POLLSYSMSG = 4;
	public static final int POLLOLDMSG = 5;

	private MqttSubScribeCallback mqttSubScribeCallback;

	/**
	 * Each query URL is built when the class is initialized, from BaseConfigration's host, version
	 * and mid values.
	 */
	public static String METALINK = BaseConfigration.HOST
			+ "/tcm/?op=mszy_polling_meta&" + "ver=" + BaseConfigration.VERSION
			+ "&mid=" + BaseConfigration.MID + "&os=android&uid_type=0";
	public static String MSGLINK = BaseConfigration.HOST
			+ "/tcm/?op=mszy_polling_msg&uid_type=0&" + "mid="
			+ BaseConfigration.MID + "&ver=" + BaseConfigration.VERSION
			+ "&os=android";
	public static String OLDMSGLINK = BaseConfigration.HOST
			+ "/tcm/?op=mszy_receive_msg_old&uid_type=0&"
			+ "mid=" + BaseConfigration.MID + "&ver=" + BaseConfigration.VERSION
			+ "&os=android";
	public static String COMMLINK = BaseConfigration.HOST
			+ "/tcm/?op=mszy_polling_comm&os=android&" + "ver="
			+ BaseConfigration.VERSION + "&mid=" + BaseConfigration.MID
			+ "&uid_type=0";
	public static String SYSMSGLINK = BaseConfigration.HOST
			+ "/tcm/?op=mszy_polling_notify&os=android&" + "ver="
			+ BaseConfigration.VERSION + "&mid=" + BaseConfigration.MID
			+ "&uid_type=0";

	public PollCallback() {
		super();
	}

	public PollCallback(MqttSubScribeCallback mqttSubScribeCallback) {
		this.mqttSubScribeCallback = mqttSubScribeCallback;
	}

	@Override
	public void onSuccess(Object rootO, int requestCode) {
		try {
			if (requestCode == POLLMETA) {

				JsonObject root = (JsonObject) rootO;
				// Only a code of "ok" rebuilds the sessions; a missing code field makes get return
				// null, and the resulting NullPointerException is caught below.
				String s = root.get("code").getAsString();
				if ("ok".equals(s)) {
					/*
					 * 获取服务器轮询数据之前，先把之前的暂未解决咨询会话缓存起来，以便继承lastMsg字段
					 */
					List<ConsultMember> unconsultMembersBeforeLoadServerData = new ArrayList<ConsultMember>();
					unconsultMembersBeforeLoadServerData
							.addAll(ConsultMemberManager.getunConsultMembers());

					/*
					 * 服务器返回框架数据，先把之前的会话信息清空
					 */
					ConsultMemberManager.refresh();
					JsonArray contents = root.get("content").getAsJsonArray();
					ArrayList<String> topics = new ArrayList<String>();
					for (JsonElement e : contents) {
						JsonObject object = e.getAsJsonObject();
						ConsultMember consultMember;
						if ((consultMember = ConsultMember.from(object)) != null) {
							// 如果要添加的会话存在于之前缓存的暂未解决咨询列表当中，则继承之前缓存数据的lastMsg字段
							for (ConsultMember unconsultMember : unconsultMembersBeforeLoadServerData) {
								// This is a linear search in which the first cached session with
								// the same id supplies lastMsg, and an empty cached lastMsg keeps
								// the server's value.
								if (consultMember.getSessionId().equals(
										unconsultMember.getSessionId())) {
									String lastMsg = unconsultMember
											.getLastMsg();
									if (!TextUtils.isEmpty(lastMsg))
										consultMember.setLastMsg(lastMsg);
									break;
								}
							}
							addSession(consultMember, topics);
						}
					}

					// Subscription runs once after the loop with all collected ids, even when the
					// list is empty.
					if (mqttSubScribeCallback != null) {
						mqttSubScribeCallback.subscribeCallBack(topics);
					}

					ConsultMemberManager.dataChangedCallBack();
					// The loaded flag is set only after an "ok" response has been fully processed.
					ConsultMemberManager.setRemoteDataLoaded(Boolean.TRUE);

				}
			} else if (requestCode == POLLNEWCONSULT) {
				// A new consult's session joins those already known.
				JsonArray contents = ((JsonObject) rootO).get("content").getAsJsonArray();
				// Unlike the meta branch, nothing is cleared and the code field is not checked; a
				// missing content field throws and is caught below.
				ArrayList<String> topics = new ArrayList<String>();
				for (JsonElement e : contents) {
					ConsultMember consultMember = ConsultMember.from(e.getAsJsonObject());
					if (consultMember != null) {
						addSession(consultMember, topics);
					}
				}
				if (mqttSubScribeCallback != null) {
					mqttSubScribeCallback.subscribeCallBack(topics);
				}
				ConsultMemberManager.dataChangedCallBack();
			} else if (requestCode == POLLMSG) {
				JsonObject root = (JsonObject) rootO;
				MessageManager.processOriginalPollMessages(root);
			} else if (requestCode == POLLCOMM) {
				Log.d("app:数据库", "服务器拉取评价:" + "PollCallback");
				JsonObject root = (JsonObject) rootO;
				Log.d("commentJSON:", root.toString());
				ConsultRemarkManager.processOriginalPollRemark(root);

			} else if (requestCode == POLLSYSMSG) {
				JsonObject root = (JsonObject) rootO;
				SysMsgManager.processPollOriginalSysMsgs(root);
			} else if (requestCode == POLLOLDMSG) {

				JsonObject root = (JsonObject) rootO;
				MessageManager.processOldMessages(root);
			}

		} catch (Throwable throwable) {
			throwable.printStackTrace();
		}
	}

	/**
	 * Both the meta and new-consult branches go through here. It persists the session meta first,
	 * records the session id as a subscription topic, and then adds the session to
	 * ConsultMemberManager.
	 */
	private static void addSession(ConsultMember consultMember, ArrayList<String> topics) {
		DBAdapter.addMSGMETA(null, 0, consultMember);
		topics.add(consultMember.getSessionId());
		ConsultMemberManager.addConsultMember(consultMember);
	}

	/**
	 * Poll failures are ignored, and nothing is retried here.
	 */
	@Override
	public void onFailure(Throwable t, int requestCode) {

	}

	/**
	 * Receives the session ids gathered from one meta or new-consult response.
	 */
	public interface MqttSubScribeCallback {
		public void subscribeCallBack(ArrayList<String> topics);
	}
}
