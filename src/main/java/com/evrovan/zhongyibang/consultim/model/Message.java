/*
 * Holds a chat message's fixed data, set once by a constructor, and three values that change
 * later: clientMeta, remarked and sendFailed. The chat list and the sending code read it. The type
 * decides the row, and Uploader turns the width, height or voice length into the client meta it
 * sends.
 */
package com.evrovan.zhongyibang.consultim.model;

/**
 * One chat message. RIGHT_ types are sent by this user, LEFT_ types come from the doctor;
 * EVALUATION is a comment record. The type values double as the chat list's row kinds. Text and
 * payload are never null.
 */
public class Message {

    /**
     * Left types run from 0 to 4 and right types from 5 to 9 as one unbroken block. The list tests
     * RIGHT_TEXT to RIGHT_INQUIRY as a range and counts view types as EVALUATION + 1, so any new
     * type must keep that order.
     */
    public static final int LEFT_TEXT = 0;
    public static final int LEFT_AUDIO = 1;
    public static final int LEFT_IMG = 2;
    public static final int LEFT_EVALUATION = 3;
    public static final int LEFT_DIAGNOSIS = 4;
    public static final int RIGHT_TEXT = 5;
    public static final int RIGHT_AUDIO = 6;
    public static final int RIGHT_IMG = 7;
    public static final int RIGHT_EVALUATION = 8;
    public static final int RIGHT_INQUIRY = 9;
    public static final int EVALUATION = 10;

    /**
     * May be null; the list skips duplicates only by non-null ids.
     */
    private String msgId;
    private String sessionId;
    private String orderId;
    private int type;
    private String text;
    /**
     * The path of the file on this device, or null. When it names a real file, the list shows or
     * plays that file instead of the URL in the text.
     */
    private String localPath;
    private String from;
    /**
     * Milliseconds since the epoch; the chat list also sorts by it.
     */
    private long timestamp;
    private int audioLength;
    private int imgWidth;
    private int imgHeight;
    private String payLoad;
    /**
     * Null until set.
     */
    private String clientMeta;
    private boolean remarked;
    private boolean sendFailed;

    public Message(String msgId, String sessionId, String orderId, int type, String text, String localPath,
                   String from, long timestamp, int audioLength, int imgWidth, int imgHeight) {
        // The shorter form gives an empty payload.
        this(msgId, sessionId, orderId, type, text, localPath, from, timestamp, audioLength, imgWidth, imgHeight, "");
    }

    public Message(String msgId, String sessionId, String orderId, int type, String text, String localPath,
                   String from, long timestamp, int audioLength, int imgWidth, int imgHeight, String payLoad) {
        this.msgId = msgId;
        this.sessionId = sessionId;
        this.orderId = orderId;
        this.type = type;
        this.text = text == null ? "" : text;
        this.localPath = localPath;
        this.from = from;
        this.timestamp = timestamp;
        this.audioLength = audioLength;
        this.imgWidth = imgWidth;
        this.imgHeight = imgHeight;
        this.payLoad = payLoad == null ? "" : payLoad;
    }

    public String getMsgId() {
        return msgId;
    }

    public String getSessionId() {
        return sessionId;
    }

    public String getOrderId() {
        return orderId;
    }

    public int getType() {
        return type;
    }

    public String getText() {
        return text;
    }

    public String getLocalPath() {
        return localPath;
    }

    public String getFrom() {
        return from;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public int getAudioLength() {
        return audioLength;
    }

    public int getImgWidth() {
        return imgWidth;
    }

    public int getImgHeight() {
        return imgHeight;
    }

    public String getPayLoad() {
        return payLoad;
    }

    public String getClientMeta() {
        return clientMeta;
    }

    public void setClientMeta(String clientMeta) {
        this.clientMeta = clientMeta;
    }

    public boolean isRemarked() {
        return remarked;
    }

    public void setRemarked(boolean remarked) {
        this.remarked = remarked;
    }

    /** True once sending this message to the server failed. */
    public boolean isSendFailed() {
        return sendFailed;
    }

    public void setSendFailed(boolean sendFailed) {
        this.sendFailed = sendFailed;
    }
}
