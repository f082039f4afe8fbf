/*
 * Turns the raw poll reply into messages: the parsed reply first goes to MessageManager, then, if
 * a draw callback is registered and the reply's code is "ok", the messages of that callback's
 * session are gathered and handed to it. The callback sits in a static field, so registering
 * through any instance replaces the one before.
 */
package com.evrovan.zhongyibang.poll;

import com.evrovan.zhongyibang.models.DefaultMessage;
import com.evrovan.zhongyibang.models.MessageManager;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;

public class DoctorPollMsgCallBackDaemon{

	private static PollMsgDrawCallBack pollMsgDrawCallBack;

	/**
	 * Hands a message poll's reply to MessageManager (stored, counted, shown in an open chat), and
	 * the messages of the registered callback's session to it.
	 */
	public static void PollMsgCallBack(byte[]data,int requestcode){
		try {
			JsonObject root = new JsonParser().parse(new String(data, "utf-8")).getAsJsonObject();
			MessageManager.processOriginalPollMessages(root);
			// A missing code field gives null here, and the resulting exception is caught below
			// after the reply was already processed.
			if (pollMsgDrawCallBack == null || !"ok".equals(root.get("code").getAsString())) {
				return;
			}
			ArrayList<DefaultMessage> messages = new ArrayList<DefaultMessage>();
			for (JsonElement session : root.get("content").getAsJsonArray()) {
				for (JsonElement element : session.getAsJsonObject().get("msg_list").getAsJsonArray()) {
					DefaultMessage message = MessageManager.processMsgObj(element.getAsJsonObject());
					if (message != null && message.getSessionId().equals(pollMsgDrawCallBack.getSessionId())) {
						messages.add(message);
					}
				}
			}
			pollMsgDrawCallBack.drawCallBack(messages);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	public void registPollMsgDrawCallBack(PollMsgDrawCallBack pollMsgDrawCallBack) {
		DoctorPollMsgCallBackDaemon.pollMsgDrawCallBack = pollMsgDrawCallBack;
	}

	public void unRegistPollMsgDrawCallBack(){
		DoctorPollMsgCallBackDaemon.pollMsgDrawCallBack = null;
	}

}
