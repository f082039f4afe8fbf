/*
 * Holds one medicine order detail as plain data: an envelope with a code, a uuid and a single
 * ContentEntity, which nests two small entities of two int fields each and a list of prescription
 * lines. There is no logic beyond getters and setters, so every value is exactly what was last
 * set. Reference fields start as null and int fields as 0 until a setter runs. Field names keep
 * underscores and non-ASCII spellings, and anything that fills these objects by field or accessor
 * name depends on those exact spellings.
 */
package com.evrovan.zhongyibang.models;

import java.util.List;

public class MedicineDetail {

    /**
     * A single nested payload, unlike MedicineOrderModel whose content is a list; null until
     * setContent is called.
     */
    private ContentEntity content;
    private String code;
    private String uuid;

    public void setContent(ContentEntity content) {
        this.content = content;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public ContentEntity getContent() {
        return content;
    }

    public String getCode() {
        return code;
    }

    public String getUuid() {
        return uuid;
    }

    /**
     * Per-order body; getters hand back the stored objects and list themselves, so changes a
     * caller makes to the returned prescs list or nested entities show up in this object.
     */
    public static class ContentEntity {

        private String uid;
        private HerbStatesEntity herbStates;
        private PharmacyEntity pharmacy;
        /**
         * A plain int, so an absent value reads as 0 rather than null.
         */
        private int num;
        private String bg_url;
        /**
         * The price is kept as a String; callers must parse it before doing arithmetic, and
         * nothing here checks it for null or a numeric format.
         */
        private String unitPrice;
        private String order_id;
        private List<PrescsEntity> prescs;

        public void setUid(String uid) {
            this.uid = uid;
        }

        public void setHerbStates(HerbStatesEntity herbStates) {
            this.herbStates = herbStates;
        }

        public void setPharmacy(PharmacyEntity pharmacy) {
            this.pharmacy = pharmacy;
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

        public String getUid() {
            return uid;
        }

        public HerbStatesEntity getHerbStates() {
            return herbStates;
        }

        public PharmacyEntity getPharmacy() {
            return pharmacy;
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
         * Two int fields with non-ASCII names; OrderDetailsModel keeps its herb_states as a single
         * String instead, so values cannot be passed between the two shapes directly.
         */
        public static class HerbStatesEntity {

            private int 药材;
            private int 汤剂;

            public void set药材(int 药材) {
                this.药材 = 药材;
            }

            public void set汤剂(int 汤剂) {
                this.汤剂 = 汤剂;
            }

            public int get药材() {
                return 药材;
            }

            public int get汤剂() {
                return 汤剂;
            }
        }

        /**
         * Another pair of int fields with non-ASCII names, both 0 until set.
         */
        public static class PharmacyEntity {

            private int 小鹿经典药房;
            private int 同仁堂;

            public void set小鹿经典药房(int 小鹿经典药房) {
                this.小鹿经典药房 = 小鹿经典药房;
            }

            public void set同仁堂(int 同仁堂) {
                this.同仁堂 = 同仁堂;
            }

            public int get小鹿经典药房() {
                return 小鹿经典药房;
            }

            public int get同仁堂() {
                return 同仁堂;
            }
        }

        /**
         * Has the same five String fields as OrderDetailsModel's PrescEntity but is a separate
         * type, so moving a line between the two needs a field-by-field copy.
         */
        public static class PrescsEntity {

            private String title;
            /**
             * Weight is a String, so any unit or number format is left to the caller.
             */
            private String weight;
            private String herb_id;
            private String hint;
            private String warning;

            public void setTitle(String title) {
                this.title = title;
            }

            public void setWeight(String weight) {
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

            public String getWeight() {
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
