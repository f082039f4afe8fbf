/*
 * Represents one row of a consultation list: either a header placeholder made from a type alone,
 * or a full record with doctor details, session and order ids, status codes, timestamps and price.
 * The static factory from parses a server JSON object, turns string statuses into ints, chooses
 * the effective price, and returns null when a required value cannot be converted. Several string
 * getters map null to an empty string, and yes/no flags kept as "1"/"0" strings are read through
 * boolean methods. Natural ordering puts the newest lastMsgTimestamp first.
 */
package com.evrovan.zhongyibang.models;

import com.google.gson.JsonObject;

import java.io.Serializable;

public class ConsultMember implements Comparable<ConsultMember>, Serializable {

    /**
     * UNTYPE and HASTYPE mark section-header placeholder rows inserted by ConsultMemberManager;
     * NORMALTYPE marks a real record built by from.
     */
    public static final int UNTYPE = 1;
    public static final int HASTYPE = 2;

    public static final int NORMALTYPE = 0;

    public static final int MORE_REMARK_ENABLE = 2;

	public static final int UNCONSULT = 0;
	public static final int CONSULTING = 1;
	public static final int COMPLETED = 2;
	/**
	 * REFUND is also written into remarkStatus by ConsultMemberManager for orders whose order type
	 * is 10.
	 */
	public static final int REFUND = 4;

	public static final int REMARK_DISABLE = 0;
	public static final int REMARK_ENABLE = 1;
	public static final int REMARK_COMPLETED = 3;

    private int type;

    private String head_icon;
    private String name;
    private String consultType;
    private String skill;
    private String desc;
    private long timestamp;
    private int msg_sugg_num;

	private String sessionId;               //主题ID
	private String billId;                  //订单号
	private String fromId;               //对方的ID
    private String notified;            //	是否允许推送消息通知
    private String needFurtherConsult;   //是否需要复诊	String	0否1是
    private String isFurtherConsultation;   //是否是复诊	String 0否1是
    private String online;              //	是否在线	String	0否1是

	private int sessionType;			//是否有过交流
	private long billTimestamp;				//订单时间戳
	private long lastMsgTimestamp;			//最后消息时间戳
	private int orderType;                  //订单状态

    private int remarkStatus;          //评论状态

	private String title;                   //医生职称
	private String organ;                   //所属医院
	private float price;                    //图文问诊每次回复，用户所要花费的金额

    private String lastMsg; // 最新的一条聊天消息
    public void setLastMsg(String msg) {
        lastMsg = msg;
    }

    /**
     * Returns "" instead of null, so display code can use the text without a null check.
     */
    public String getLastMsg() {
        return lastMsg == null ? "" : lastMsg;
    }

	public int getOrderType() {
		return orderType;
	}
	public String getSkill() {
		return skill;
	}
	public String getTitle() {
		return title;
	}
	public String getOrgan() {
		return organ;
	}
	public float getPrice() {
		return price;
	}
	public void setSessionType(int sessionType) {
		this.sessionType = sessionType;
	}
	public int getSessionType() {
		return sessionType;
	}
	public String getSessionId() {
		return sessionId == null ? "" : sessionId;
	}
	public String getBillId() {
		return billId == null ? "" : billId;
	}

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

	public long getTimestamp() {
		return timestamp;
	}

    public void setMsgSuggNum(int num) {
        msg_sugg_num = num;
    }

    public int getMsgSuggNum() {
        return msg_sugg_num;
    }

    /**
     * Builds a header placeholder row. Every other field keeps its default (null strings, zero
     * numbers), and the null-guarded getters return empty text for it.
     */
    public ConsultMember(int type) {
        this.type = type;
    }

	public ConsultMember(int type, String head_icon,String name,
						 String consultType, String skill, String desc, long timestamp, int msg_sugg_num, 
						 String sessionId,String billId,int sessionType,long billTimestamp,
						 long lastMsgTimestamp,String fromId,String title,String organ,int price,int orderType) {
        // Delegates with an empty lastMsg, so records built this way return "" from getLastMsg.
        this(type, head_icon, name, consultType, skill, desc, timestamp, msg_sugg_num, sessionId, billId, sessionType, billTimestamp, lastMsgTimestamp, fromId, title, organ, price, orderType, "");
    }

	public ConsultMember(int type, String head_icon,String name,String consultType,
			String skill, String desc, long timestamp, int msg_sugg_num,
			String sessionId,String billId,int sessionType,long billTimestamp, long lastMsgTimestamp,String fromId,String title,String organ,int price,int orderType, String lastMsg) {
        this.type = type;
        this.head_icon = head_icon;
        this.name = name;
        this.consultType = consultType;
        this.skill = skill;
        this.desc = desc;
        this.timestamp = timestamp;
        this.msg_sugg_num = msg_sugg_num;
		this.sessionId = sessionId;
		this.billId = billId;
		this.sessionType = sessionType;
		this.billTimestamp = billTimestamp;
		this.lastMsgTimestamp = lastMsgTimestamp;
		this.fromId = fromId;
		this.title = title;
		this.organ = organ;
		this.price = price;
		this.orderType = orderType;
        this.lastMsg = lastMsg;
    }
    public int getType() {
        return type;
    }

    public String getHeadIcon() {
        return head_icon;
    }

    public String getName() {
        return name == null ? "" : name;
    }

    public String getConsultType() {
        return consultType == null ? "" : consultType;
    }

    public String getDesc() {
        return desc == null ? "" : desc;
    }

	public long getBillTimestamp() {
		return billTimestamp;
	}

	public void setBillTimestamp(long billTimestamp) {
		this.billTimestamp = billTimestamp;
	}

	public long getLastMsgTimestamp() {
		return lastMsgTimestamp;
	}
	public void setLastMsgTimestamp(long lastMsgTimestamp) {
		this.lastMsgTimestamp = lastMsgTimestamp;
	}

	/**
	 * Compares another to this rather than the reverse, so sorting puts the largest
	 * lastMsgTimestamp first; e.g. 300, 100, 200 sort as 300, 200, 100. Long.compare avoids the
	 * overflow that subtracting two longs could hit.
	 */
	@Override
	public int compareTo(ConsultMember another) {
		return Long.compare(another.lastMsgTimestamp, lastMsgTimestamp);
	}
	public void setBillId(String billId) {
		this.billId = billId;
	}
	public String getFromId() {
		return fromId == null ? "" : fromId;
	}

    public int getRemarkStatus() {
        return remarkStatus;
    }

    public void setRemarkStatus(int remarkStatus) {
        this.remarkStatus = remarkStatus;
    }

    /**
     * Each flag counts as true only for the exact string "1"; null, empty or any other value reads
     * as false.
     */
    public boolean isNeedFurtherConsult() {
        return "1".equals(needFurtherConsult);
    }

    public boolean isFurtherConsultation() {
        return "1".equals(isFurtherConsultation);
    }

    public boolean isNotified() {
        return "0".equals(notified);
    }

    public boolean isOnline() {
        return "1".equals(online);
    }

    /**
     * Required keys are read with get(...).getAsString() or getAsLong(), so a missing key or a
     * JSON null throws rather than returning null. Only is_further_consultation is optional and
     * defaults to "".
     */
    public static ConsultMember from(JsonObject jsonData) {
        JsonObject user_info = jsonData.get("user_info")
                .getAsJsonObject();

        jsonData.get("comment").getAsJsonObject();

        String head_url = user_info.get("head_url").getAsString();

        String name = user_info.get("name").getAsString();

        String person_id = user_info.get("id").getAsString();

        String title = user_info.get("title").getAsString();

        String organ = user_info.get("organ").getAsString();

        String skill = user_info.get("skill").getAsString();

        String description = user_info.get("description").getAsString();

        String consult_price = user_info.get("consult_price").getAsString();

        String online = user_info.get("consult_on").getAsString();

        String volunteerOn = user_info.get("volunteer_consult_on").getAsString();

        String volunteerLimit = user_info.get("volunteer_consult_limit").getAsString();

        String volunteerCount = user_info.get("volunteer_consult_count").getAsString();

        // These parses sit outside the try block, so a non-numeric volunteer limit or count throws
        // out of from instead of being caught.
        int limit = Integer.parseInt(volunteerLimit);

        int count = Integer.parseInt(volunteerCount);

        // -1 means no usable price, and it stays -1 only if parsing consult_price fails. With
        // volunteer consulting on and quota left, the price is fixed at 1; e.g. limit 10 and count
        // 3 give 1, while limit 10 and count 10 fall back to consult_price.
        int consult_price_num = -1;

        try {
            if (volunteerOn.equals("1")) {
                if (limit == count) {
                    consult_price_num = Integer.parseInt(consult_price);
                } else {
                    consult_price_num = 1;
                }
            } else {
                consult_price_num = Integer.parseInt(consult_price);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }

        String topic_id = jsonData.get("topic_id").getAsString();

        String order_id = jsonData.get("order_id").getAsString();

        String consult = jsonData.get("consult").getAsString();

        String consult_type = jsonData.get("order_type").getAsString();

        String order_status = jsonData.get("order_status").getAsString();

        long remain_time = jsonData.get("remain_time").getAsLong();

        // remain_time is added to the current clock, so the stored time lies that many
        // milliseconds from now. The result is used as both timestamp and billTimestamp.
        long lastTimestamp = System.currentTimeMillis() + remain_time;

        String need_further_consult = jsonData.get("need_further_consult").getAsString();

        String is_further_consultation = "";
        if (jsonData.has("is_further_consultation")) {
            is_further_consultation = jsonData.get("is_further_consultation").getAsString();
        }

        String notified = jsonData.get("can_notity_doctor_online").getAsString();

        // -1 marks a failed parse of consult; the check below rejects the record.
        int sessionType = -1;
        try {
            sessionType = Integer.parseInt(consult);
        } catch (Throwable e) {
            e.printStackTrace();
        }

        // Same -1 convention for order_status, which becomes the record's orderType.
        int order_type = -1;
        try {
            order_type = Integer.parseInt(order_status);
        } catch (Throwable e) {
            e.printStackTrace();
        }

        // Only volunteer and charge map to fixed display labels; any other order_type leaves an
        // empty label, which rejects the record below.
        if ("volunteer".equals(consult_type)) {
            consult_type = "义诊";
        } else if ("charge".equals(consult_type)) {
            consult_type = "收费";
        } else {
            consult_type = "";
        }

        /**
         * 如果数据查询出来有问题，跳过这一条
         */
        if ("".equals(consult_type) || sessionType == -1 || order_type == -1 || lastTimestamp == 0 || consult_price_num == -1) {
            // Callers get null for an unknown order type, an unparsed consult or order status, a
            // zero timestamp or no price, and must skip such entries.
            return null;
        }

        // The unread count starts at 0 and lastMsgTimestamp at -1;
        // ConsultMemberManager.setMsgStatus can later replace both from message data.
        ConsultMember consultMember = new ConsultMember(
                NORMALTYPE,
                head_url, name, consult_type,
                skill,
                description, lastTimestamp, 0,//unread
                topic_id, order_id, sessionType, lastTimestamp, -1,
                person_id,
                title, organ, consult_price_num, order_type);

        // These flags have no constructor parameter, so they are assigned directly on the new
        // object as the raw strings the is... methods read.
        consultMember.needFurtherConsult = need_further_consult;
        consultMember.notified = notified;
        consultMember.online = online;
        consultMember.isFurtherConsultation = is_further_consultation;

        return consultMember;
    }
}
