/*
 * Immutable record of one patient outcome entry: a float value, a timestamp, an integer type, a
 * title and a string id. The constructor sets all five fields once, and the class exposes them
 * only through getters.
 */
package com.evrovan.zhongyibang.models;

public class PatientOutComeDetail {
    private float num;
    private long timestamp;
    private int type;
    private String title;
    private String id;

    public PatientOutComeDetail(float num, long timestamp, int type, String title, String id) {
        this.num = num;
        this.timestamp = timestamp;
        this.type = type;
        this.title = title;
        this.id = id;
    }

    public float getNum() {
        return num;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public int getType() {
        return type;
    }

    public String getTitle() {
        return title;
    }

    public String getId() {
        return id;
    }
}
