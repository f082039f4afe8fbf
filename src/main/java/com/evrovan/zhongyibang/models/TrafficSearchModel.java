/*
 * Plain data holder for a response with a uuid, a code string and a nested content object with
 * shipment details for an order. Those details are the user id, express order id, order id,
 * express URL and express company. Every field has a public getter and setter, and each field is
 * null until its setter runs.
 */
package com.evrovan.zhongyibang.models;

public class TrafficSearchModel  {


    private String uuid;
    private String code;
    private ContentEntity content;

    public void setContent(ContentEntity content) {
        this.content = content;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public ContentEntity getContent() {
        return content;
    }

    public String getUuid() {
        return uuid;
    }

    public String getCode() {
        return code;
    }

    /**
     * Declared static, so it can be created without an enclosing TrafficSearchModel instance. Its
     * field names match snake_case keys one to one.
     */
    public static class ContentEntity {
        private String uid;
        private String express_order_id;
        private String order_id;
        private String express_url;
        private String express_company;

        public void setUid(String uid) {
            this.uid = uid;
        }

        public void setExpress_order_id(String express_order_id) {
            this.express_order_id = express_order_id;
        }

        public void setOrder_id(String order_id) {
            this.order_id = order_id;
        }

        public void setExpress_url(String express_url) {
            this.express_url = express_url;
        }

        public void setExpress_company(String express_company) {
            this.express_company = express_company;
        }

        public String getUid() {
            return uid;
        }

        public String getExpress_order_id() {
            return express_order_id;
        }

        public String getOrder_id() {
            return order_id;
        }

        public String getExpress_url() {
            return express_url;
        }

        public String getExpress_company() {
            return express_company;
        }
    }
}
