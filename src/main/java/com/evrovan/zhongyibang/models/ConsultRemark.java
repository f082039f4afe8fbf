/*
 * Holds one consultation remark: a first remark whose type is GOOD, BAD or NORMAL, with its text
 * and tags, plus an optional follow-up remark in furtherType, furtherDesc and comment2Timestamp,
 * and order, topic and patient details. The shorter constructors forward to the longer ones with
 * furtherType -1, furtherDesc "" and comment2Timestamp -1, the values that mark a missing
 * follow-up. ConsultRemarkManager reads type and furtherType to work out a status: a value of 0 or
 * more means that remark exists. Several string getters return "" in place of null, so those
 * callers always get a non-null string.
 */
package com.evrovan.zhongyibang.models;

import java.util.ArrayList;

public class ConsultRemark {

	//首次点评
	public static final int GOOD = 0;
	public static final int BAD = 1;
	public static final int NORMAL = 2;
	
	//追评状态
	public static final int REMARKED = 1;
	public static final int MORE_REMARED = 2;
	public static final int NONREMARK = 0;
	
	//点评类型
	private int type = -1;
	
	//追评类型
	private int furtherType = -1;
	
	private String head_icon;
	
	private String name;
	
	private String consult_type;
	
	private String desc;
	
	private String detail_desc;
	
	private ArrayList<String> desc_tags;
	
	private String remarkId;
	
	private long timestamp;
	
	private int age;
	
	private String physicalType;
	
	private String furtherDesc;
	
	private String topicId;
	
	private String orderId;
	
	private String fromId;
	
	private long orderTimeStamp;
	
	private int gender;
	
	private int appeal;
	
	private long comment1Timestamp;
	
	private long comment2Timestamp;

	public ConsultRemark(int type, String detail_desc, ArrayList<String> desc_tags, 
			String remarkId, long timestamp, String topicId, String orderId, long orderTimeStamp, int appeal, long comment1Timestamp) {
		// Forwards with furtherType -1, furtherDesc "" and comment2Timestamp -1, so the status
		// reads REMARKED once type is 0 or more.
		this(type, detail_desc, desc_tags, remarkId, timestamp, topicId, orderId, orderTimeStamp, appeal, comment1Timestamp, -1, "", -1);
	}

	/**
	 * Sets no patient fields. head_icon, name, consult_type, desc, physicalType and fromId stay
	 * null, and age and gender stay 0, until the setters fill them.
	 */
	public ConsultRemark(int type, String detail_desc, ArrayList<String> desc_tags,
			String remarkId, long timestamp, String topicId, String orderId, long orderTimeStamp, int appeal, long comment1Timestamp,
			int furtherType, String furtherDesc, long comment2Timestamp) {
		super();
		this.type = type;
		this.detail_desc = detail_desc;
		// Only the list reference is stored, so later changes to the caller's list show up in this
		// remark too.
		this.desc_tags = desc_tags;
		this.remarkId = remarkId;
		this.timestamp = timestamp;
		this.topicId = topicId;
		this.orderId = orderId;
		this.orderTimeStamp = orderTimeStamp;
		this.appeal = appeal;
		this.furtherType = furtherType;
		this.furtherDesc = furtherDesc;
		this.comment1Timestamp = comment1Timestamp;
		this.comment2Timestamp = comment2Timestamp;
	}

	public ConsultRemark(int type,
			String head_icon, String name, String consult_type, String desc,
			String detail_desc, ArrayList<String> desc_tags, String remarkId,
			long timestamp, int age, String physicalType,
			String topicId, String orderId, String fromId, long orderTimeStamp, int gender, int appeal, long comment1Timestamp) {
		// Uses the same no-follow-up defaults as the short constructor: furtherType -1,
		// furtherDesc "" and comment2Timestamp -1.
		this(type, head_icon, name, consult_type,
				desc, detail_desc, desc_tags, remarkId,
				timestamp, age, physicalType, topicId, orderId, fromId, orderTimeStamp, gender, appeal, comment1Timestamp, -1, "", -1);
	}
	
	public ConsultRemark(int type,
			String head_icon, String name, String consult_type, String desc,
			String detail_desc, ArrayList<String> desc_tags, String remarkId,
			long timestamp, int age, String physicalType,
			String topicId, String orderId, String fromId, long orderTimeStamp, int gender, int appeal, long comment1Timestamp,
			int furtherType, String furtherDesc, long comment2Timestamp) {
		super();
		this.type = type;
		this.head_icon = head_icon;
		this.name = name;
		this.consult_type = consult_type;
		this.desc = desc;
		this.detail_desc = detail_desc;
		this.desc_tags = desc_tags;
		this.remarkId = remarkId;
		this.timestamp = timestamp;
		this.age = age;
		this.physicalType = physicalType;
		this.furtherType = furtherType;
		this.furtherDesc = furtherDesc;
		this.topicId = topicId;
		this.orderId = orderId;
		this.fromId = fromId;
		this.orderTimeStamp = orderTimeStamp;
		this.gender = gender;
		this.appeal = appeal;
		this.comment1Timestamp = comment1Timestamp;
		this.comment2Timestamp = comment2Timestamp;
	}
	
	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	public void setGender(int gender) {
		this.gender = gender;
	}

	public void setOrderTimeStamp(long orderTimeStamp) {
		this.orderTimeStamp = orderTimeStamp;
	}

	public void setFromId(String fromId) {
		this.fromId = fromId;
	}

	public void setPhysicalType(String physicalType) {
		this.physicalType = physicalType;
	}

	public void setHeadIcon(String head_icon) {
		this.head_icon = head_icon;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public void setAge(int age) {
		this.age = age;
	}

	public void setRemarkId(String remarkId) {
		this.remarkId = remarkId;
	}

	public void setConsultType(String consult_type) {
		this.consult_type = consult_type;
	}

	public void setComment1Timestamp(long comment1Timestamp) {
		this.comment1Timestamp = comment1Timestamp;
	}

	public long getComment1Timestamp() {
		return comment1Timestamp;
	}

	public void setComment2Timestamp(long comment2Timestamp) {
		this.comment2Timestamp = comment2Timestamp;
	}

	public long getComment2Timestamp() {
		return comment2Timestamp;
	}

	public void setAppeal(int appeal) {
		this.appeal = appeal;
	}
	
	public int getAppeal() {
		return appeal;
	}

	public int getGender() {
		return gender;
	}

	public long getOrderTimeStamp() {
		return orderTimeStamp;
	}

	public String getFromId() {
		return fromId;
	}

	public String getTopicId() {
		return topicId;
	}

	public String getOrderId() {
		return orderId;
	}

	public void setFurtherDesc(String furtherDesc) {
		this.furtherDesc = furtherDesc;
	}

	public void setFurtherType(int furtherType) {
		this.furtherType = furtherType;
	}
	
	public int getFurtherType() {
		return furtherType;
	}

	public String getFurtherDesc() {
		return furtherDesc;
	}

	public void setType(int type) {
		this.type = type;
	}
	
	public int getType() {
		return type;
	}

	public String getHeadIcon() {
		// Returns "" when no icon was set, for example after the short constructor, which never
		// sets head_icon.
		return head_icon == null ? "" : head_icon;
	}

	public String getName() {
		return name == null ? "" : name;
	}

	public String getConsultType() {
		return consult_type == null ? "" : consult_type;
	}

	public void setDetailDesc(String detail_desc) {
		this.detail_desc = detail_desc;
	}
	
	public String getDetailDesc() {
		return detail_desc == null ? "" : detail_desc;
	}
	
	public String getDesc() {
		return desc == null ? "" : desc;
	}

	public void setDescTags(ArrayList<String> desc_tags) {
		this.desc_tags = desc_tags;
	}

	public ArrayList<String> getDescTags() {
		// Unlike getDescTagsStr, this returns the field as it is and may return null.
		return desc_tags;
	}
	
	/**
	 * Joins the tags with commas and no spaces: ["a","b","c"] gives "a,b,c", and a null or empty
	 * list gives "". A null element is appended as the text "null".
	 */
	public String getDescTagsStr() {
		String result = "";
		if (desc_tags == null || desc_tags.size() == 0) {
			return "";
		}
		int beg = 0;
		StringBuffer sb = new StringBuffer();
		for (String tag : desc_tags) {
			// beg counts the tags already written, so only the first tag is written without a
			// leading comma.
			if (beg == 0) {
				sb.append(tag);
			} else {
				sb.append(",").append(tag);
			}
			beg++;
		}
		result = sb.toString();
		return result;
	}

	public String getRemarkId() {
		return remarkId;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public int getAge() {
		return age;
	}


	public String getPhysicalType() {
		// Gives "" for a null physicalType, as getName and getDesc do.
		return physicalType == null ? "" : physicalType;
	}
}
