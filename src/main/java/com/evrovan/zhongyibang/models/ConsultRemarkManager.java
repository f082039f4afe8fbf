/*
 * Keeps the latest remark for each order in a static in-memory map and fills it from a poll
 * response. processOriginalPollRemark first stores the server's current_time in shared
 * preferences. For each entry it queues a message for MsgComment entries, builds a ConsultRemark
 * from the comment1 JSON, adds comment2 as the follow-up, and puts the remark in the map and
 * passes it to DBAdapter.addREMARK. After the loop it notifies ConsultMemberManager and passes the
 * queued messages to MessageManager. getConsultRemarkStatus works only from what is already in the
 * map.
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
import java.util.Arrays;
import java.util.HashMap;

public class ConsultRemarkManager {

	/**
	 * Keyed by order id, so a later remark for the same order replaces the earlier one.
	 */
	private static HashMap<String, ConsultRemark> consultRemarks = new HashMap<String, ConsultRemark>();
	
	/**
	 * Derives the status from the stored remark. No entry or type -1 gives NONREMARK, type 0 with
	 * furtherType -1 gives REMARKED, and type 2 with furtherType 1 gives MORE_REMARED.
	 */
	public static int getConsultRemarkStatus(String orderId) {
		int status = ConsultRemark.NONREMARK;
		ConsultRemark consultRemark = getConsultRemark(orderId);
		if (consultRemark == null) {
			Log.d("consultRemark", "0");
			status = ConsultRemark.NONREMARK;
		} else {
			if (consultRemark.getType() >= 0) {
				if (consultRemark.getFurtherType() < 0) {
					status = ConsultRemark.REMARKED;
				} else {
					status = ConsultRemark.MORE_REMARED;
				}
			} else {
				status = ConsultRemark.NONREMARK;
			}
		}
		return status;
	}
	public static ConsultRemark getConsultRemark(String orderId) {
		return consultRemarks.get(orderId);
	}

	public static void addConsultRemark(ConsultRemark consultRemark) {
		// The remark's own order id is the key, so a remark with a null order id is stored under
		// the null key.
		consultRemarks.put(consultRemark.getOrderId(), consultRemark);
	}

	public static void processOriginalPollRemark(JsonObject object) {
		if (object != null) {
			try {
				String code = object.get("code").getAsString();
				// Any code other than "ok" leaves the preferences, the map and the database
				// unchanged.
				if ("ok".equals(code)) {
					ArrayList<DefaultMessage> messages = new ArrayList<DefaultMessage>();
					long commentTimeStamp = object.get("current_time").getAsLong();
					Context context = ZhongYiBangApplication.getInstance();
					SharedPreferences sharedPreferences = context.getSharedPreferences(BaseConfigration.UID, Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = sharedPreferences.edit();
					// The timestamp is saved before any entry is parsed, so it is kept even if a
					// later entry throws. commit writes synchronously.
					editor.putLong(BaseConfigration.LASTCOMMENTTIMESTAMP, commentTimeStamp);
					editor.commit();

					JsonArray remarkArray = object.get("content").getAsJsonArray();
					for (JsonElement ele : remarkArray) {
						JsonObject remarkObj = ele.getAsJsonObject();
						ConsultRemark consultRemark = null;
						// toString gives the payload's JSON text, which becomes the body of the
						// queued message.
						String msg_payload = remarkObj.get("msg_payload").toString();
						String msg_time = remarkObj.get("msg_time").getAsString();
						long timestamp = 0;
						// 解析失败时保留默认值
						try {
							// A msg_time that is not a number leaves timestamp at 0.
							timestamp = Long.parseLong(msg_time);
						} catch (Throwable e) {
						}
						String topicId = remarkObj.get("topic_id").getAsString();
						String orderId = remarkObj.get("order_id").getAsString();
						String msg_type = remarkObj.get("msg_type").getAsString();
						// Only MsgComment entries produce a message, but every entry still goes
						// through the remark parsing below.
						if ("MsgComment".equals(msg_type)) {
							DefaultMessage message = new DefaultMessage(orderId, topicId, orderId,
									DefaultMessage.EVALUATION, "", "", BaseConfigration.EUID, timestamp, 0, 0, 0, msg_payload);
							messages.add(message);
						}
						
						// Here msg_payload must be a JSON object. Its comment1 and comment2 fields
						// are strings that hold nested JSON and are parsed separately.
						JsonObject msgPayObj = remarkObj.get("msg_payload").getAsJsonObject();
						String comment1 = msgPayObj.get("comment1").getAsString();
						String comment2 = msgPayObj.get("comment2").getAsString();
						String comment1_time = msgPayObj.get("comment1_time").getAsString();
						long comment2_time = msgPayObj.get("comment2_time").getAsLong();
						msgPayObj.get("complain_status").getAsString();
						// An empty comment1 builds no remark, so consultRemark stays null and this
						// entry's comment2 is skipped as well.
						if (!"".equals(comment1)) {
							JsonParser parser = new JsonParser();
							JsonElement element = parser.parse(comment1);
							JsonObject sub_obj = element.getAsJsonObject();
							int type = sub_obj.get("type").getAsInt();
							String detail_desc = "";
							if (sub_obj.has("desc")) {
								detail_desc = sub_obj.get("desc").getAsString();
							}
							String desc_tags = "";
							if (sub_obj.has("desc_tags")) {
								desc_tags = sub_obj.get("desc_tags").getAsString();
							}
							ArrayList<String> tag_list = null;
							if (desc_tags != null && !"".equals(desc_tags)) {
								// For example, "a,b" gives ["a","b"]. String.split drops trailing
								// empty pieces, so "a," gives only ["a"].
								tag_list = new ArrayList<String>(Arrays.asList(desc_tags.split(",")));
							}
							long comment1_timestamp = -1;// 解析失败时保留 -1，不抛出异常
							try {
								comment1_timestamp = Long.parseLong(comment1_time);
							} catch (Throwable e) {
							}
							// msg_time is used as both the remark timestamp and orderTimeStamp,
							// with an empty remarkId and appeal 0.
							consultRemark = new ConsultRemark(type, detail_desc, tag_list, "", timestamp, topicId, orderId,
									timestamp, 0, comment1_timestamp);

						}
						if (consultRemark != null) {
							if (!"".equals(comment2)) {
								JsonParser parser = new JsonParser();
								JsonElement element = parser.parse(comment2);
								JsonObject sub_obj = element.getAsJsonObject();
								int further_type = sub_obj.get("type").getAsInt();
								// desc is optional here too, as in the first remark.
								String further_desc = sub_obj.has("desc") ? sub_obj.get("desc").getAsString() : "";
								consultRemark.setFurtherType(further_type);
								consultRemark.setFurtherDesc(further_desc);
								// comment2_time was read directly as a long, unlike comment1_time,
								// which is parsed from a string.
								consultRemark.setComment2Timestamp(comment2_time);
							}
							ConsultRemarkManager.addConsultRemark(consultRemark);
							DBAdapter.addREMARK(null, 0, consultRemark);
						}
					}
					// This runs whenever content has entries, even if no message was queued or no
					// remark was built.
					if (remarkArray.size() > 0) {
						ConsultMemberManager.dataChangedCallBack();
						MessageManager.processPollMessages(messages);
					}
				}
			} catch (JsonSyntaxException e) {
			}
		}
	}
}
