/*
 * Immutable summary of a doctor, built either directly or from a JSON object through from. The
 * getters return the stored constructor values unchanged.
 */
package com.evrovan.zhongyibang.models;

import com.google.gson.JsonObject;

public class DoctorInfo {
    private String id;
    private String headIcon;
    private String name;
    private String skill;
    private String title;
    private String organ;
    /**
     * Holds the consult price as it stands after from applies its volunteer override, not
     * necessarily the raw consult_price.
     */
    int price;
    private int orderNum;
    private int goodOrderRate;

    public DoctorInfo(String id, String headIcon, String name, String skill, String title, String organ
            , int price, int orderNum, int goodOrderRate) {
        this.id = id;
        this.headIcon = headIcon;
        this.name = name;
        this.skill = skill;
        this.title = title;
        this.organ = organ;
        this.price = price;
        this.orderNum = orderNum;
        this.goodOrderRate = goodOrderRate;
    }

    public String getId() {
        return id;
    }

    public String getHeadIcon() {
        return headIcon;
    }

    public String getName() {
        return name;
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

    public int getPrice() {
        return price;
    }

    public int getOrderNum() {
        return orderNum;
    }

    public int getGoodOrderRate() {
        return goodOrderRate;
    }

    /**
     * Reads fixed snake_case keys. A missing key makes get return null and throws
     * NullPointerException, and a JSON null value throws on getAsString or getAsInt.
     * volunteer_consult_on is only used to adjust the price and is not stored.
     */
    public static DoctorInfo from(JsonObject obj) {
        String id = obj.get("id").getAsString();
        String head_url = obj.get("head_url").getAsString();
        String name = obj.get("name").getAsString();
        String title = obj.get("title").getAsString();
        String organ = obj.get("organ").getAsString();
        String skill = obj.get("skill").getAsString();
        int consult_price = obj.get("consult_price").getAsInt();
        int order_num = obj.get("order_num").getAsInt();
        int good_order_rate = obj.get("good_order_rate").getAsInt();
        int volunteer_consult_on = obj.get("volunteer_consult_on").getAsInt();
        // Example: consult_price 50 with volunteer_consult_on 1 gives a price of 1, while with 0
        // the price stays 50.
        if (volunteer_consult_on == 1) {
            consult_price = 1;
        }

        return new DoctorInfo(id, head_url, name, skill, title, organ, consult_price, order_num, good_order_rate);
    }
}
