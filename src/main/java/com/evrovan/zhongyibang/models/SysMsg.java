package com.evrovan.zhongyibang.models;

/**
 * One system notice: its id, type, title, description, the page URL it opens and its time in ms.
 */
public class SysMsg {
    private final String id;
    private final int type;
    private final String title;
    private final String desc;
    private final String data;
    private final long timeStamp;

    public SysMsg(String id, int type, String title, String desc, String data, long timeStamp) {
        this.id = id;
        this.type = type;
        this.title = title;
        this.desc = desc;
        this.data = data;
        this.timeStamp = timeStamp;
    }

    public String getId() {
        return id;
    }

    public int getType() {
        return type;
    }

    public String getTitle() {
        return title;
    }

    public String getDesc() {
        return desc;
    }

    public String getData() {
        return data;
    }

    public long getTimeStamp() {
        return timeStamp;
    }
}
