/*
 * Holds an order list response: a code, a uuid and a list of order summaries, each a flat set of
 * String fields with only getters and setters. Each summary carries the same seven values as
 * MedicinePurchaseModel, but keeps the status as raw text, whereas
 * MedicinePurchaseModel.setOrderStatus turns such text into an int constant.
 */
package com.evrovan.zhongyibang.models;

import java.util.List;

public class MedicineOrderModel {

    private String code;
    private String uuid;
    /**
     * Null until setContent runs; getContent returns this same list, not a copy, so callers that
     * modify it change the model.
     */
    private List<ContentEntity> content;

    public void setCode(String code) {
        this.code = code;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public void setContent(List<ContentEntity> content) {
        this.content = content;
    }

    public String getCode() {
        return code;
    }

    public String getUuid() {
        return uuid;
    }

    public List<ContentEntity> getContent() {
        return content;
    }

    public static class ContentEntity {

        private String uid;
        private String doctor_name;
        private String order_id;
        /**
         * The price stays a String; parsing it is up to the reader.
         */
        private String order_price;
        private String user_type;
        /**
         * Raw status text; it is neither checked nor mapped here.
         */
        private String order_status;
        private String order_datetime;

        public void setUid(String uid) {
            this.uid = uid;
        }

        public void setDoctor_name(String doctor_name) {
            this.doctor_name = doctor_name;
        }

        public void setOrder_id(String order_id) {
            this.order_id = order_id;
        }

        public void setOrder_price(String order_price) {
            this.order_price = order_price;
        }

        public void setUser_type(String user_type) {
            this.user_type = user_type;
        }

        public void setOrder_status(String order_status) {
            this.order_status = order_status;
        }

        public void setOrder_datetime(String order_datetime) {
            this.order_datetime = order_datetime;
        }

        public String getUid() {
            return uid;
        }

        public String getDoctor_name() {
            return doctor_name;
        }

        public String getOrder_id() {
            return order_id;
        }

        public String getOrder_price() {
            return order_price;
        }

        public String getUser_type() {
            return user_type;
        }

        public String getOrder_status() {
            return order_status;
        }

        public String getOrder_datetime() {
            return order_datetime;
        }
    }
}
