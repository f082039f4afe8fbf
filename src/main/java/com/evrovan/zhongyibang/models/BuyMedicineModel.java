/*
 * Holds a medicine-purchase response as plain mutable beans: a top-level uuid and code wrap one
 * ContentEntity. That entity groups a HerbStatesEntity, a PharmacyEntity, a list of PrescsEntity
 * lines and order-level values such as quantity, unit price, background url and order id. No
 * method does more than store or return a field, so no call order matters and nothing is
 * validated. Unset references read as null and unset ints as zero.
 */
package com.evrovan.zhongyibang.models;

import java.util.List;

public class BuyMedicineModel {

    private ContentEntity content;
    private String uuid;
    private String code;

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
     * Order-level payload. unitPrice and order_id are kept as strings while num is an int, so any
     * arithmetic on the price needs the caller to parse it first. getPrescs returns the stored
     * list reference itself, so changes made through it show up in this object.
     */
    public static class ContentEntity {
        private HerbStatesEntity herbStates;
        private PharmacyEntity pharmacy;
        private List<PrescsEntity> prescs;
        private String uid;
        private int num;
        private String bg_url;
        private String unitPrice;
        private String order_id;

        public void setPharmacy(PharmacyEntity pharmacy) {
            this.pharmacy = pharmacy;
        }

        public void setHerbStates(HerbStatesEntity herbStates) {
            this.herbStates = herbStates;
        }

        public void setUid(String uid) {
            this.uid = uid;
        }

        public void setNum(int num) {
            this.num = num;
        }

        public void setBg_url(String bg_url) {
            this.bg_url = bg_url;
        }

        public void setUnitPrice(String unitPrice) {
            this.unitPrice = unitPrice;
        }

        public void setOrder_id(String order_id) {
            this.order_id = order_id;
        }

        public void setPrescs(List<PrescsEntity> prescs) {
            this.prescs = prescs;
        }

        public PharmacyEntity getPharmacy() {
            return pharmacy;
        }

        public HerbStatesEntity getHerbStates() {
            return herbStates;
        }

        public String getUid() {
            return uid;
        }

        public int getNum() {
            return num;
        }

        public String getBg_url() {
            return bg_url;
        }

        public String getUnitPrice() {
            return unitPrice;
        }

        public String getOrder_id() {
            return order_id;
        }

        public List<PrescsEntity> getPrescs() {
            return prescs;
        }

        /**
         * Two int fields whose names are used as they stand; each stays zero until its setter is
         * called.
         */
        public static class HerbStatesEntity {
            private int 汤剂;
            private int 药材;

            public void set汤剂(int 汤剂) {
                this.汤剂 = 汤剂;
            }

            public void set药材(int 药材) {
                this.药材 = 药材;
            }

            public int get汤剂() {
                return 汤剂;
            }

            public int get药材() {
                return 药材;
            }
        }

        /**
         * Same shape as HerbStatesEntity: two int fields named as they stand, each defaulting to
         * zero.
         */
        public static class PharmacyEntity {
            private int 同仁堂;
            private int 小鹿经典药房;

            public void set同仁堂(int 同仁堂) {
                this.同仁堂 = 同仁堂;
            }

            public void set小鹿经典药房(int 小鹿经典药房) {
                this.小鹿经典药房 = 小鹿经典药房;
            }

            public int get同仁堂() {
                return 同仁堂;
            }

            public int get小鹿经典药房() {
                return 小鹿经典药房;
            }
        }

        /**
         * One prescription line. weight is an int, while hint, herb_id, title and warning are
         * free-form strings that stay null when never set.
         */
        public static class PrescsEntity {
            private String hint;
            private String herb_id;
            private String title;
            private String warning;
            private int weight;

            public void setTitle(String title) {
                this.title = title;
            }

            public void setWeight(int weight) {
                this.weight = weight;
            }

            public void setHerb_id(String herb_id) {
                this.herb_id = herb_id;
            }

            public void setHint(String hint) {
                this.hint = hint;
            }

            public void setWarning(String warning) {
                this.warning = warning;
            }

            public String getTitle() {
                return title;
            }

            public int getWeight() {
                return weight;
            }

            public String getHerb_id() {
                return herb_id;
            }

            public String getHint() {
                return hint;
            }

            public String getWarning() {
                return warning;
            }
        }
    }
}
