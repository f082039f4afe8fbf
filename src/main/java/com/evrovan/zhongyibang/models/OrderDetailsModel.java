/*
 * Holds the full detail of one medicine order as plain data: an envelope of code, uuid and one
 * ContentEntity, which carries patient, delivery, payment and pharmacy fields plus a
 * PrescriptionInfoEntity with its list of herb lines. Nothing is computed or validated; each
 * getter returns what its setter last stored, null for unset references and 0 for the int fields.
 * Money amounts, age, times and status all stay as Strings, so any arithmetic, date handling or
 * status mapping happens in the code that reads them.
 */
package com.evrovan.zhongyibang.models;

import java.util.List;

public class OrderDetailsModel {

    /**
     * A single object, like MedicineDetail and unlike MedicineOrderModel's list.
     */
    private ContentEntity content;
    private String code;
    private String uuid;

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
     * Fields are named in snake_case with underscored accessors such as getOrder_price; anything
     * that fills the object by name depends on these spellings.
     */
    public static class ContentEntity {

        private String doctor_name;
        /**
         * Express, processing and sign costs and order_price are separate Strings; nothing here
         * adds them up or checks that they agree.
         */
        private String express_charge;
        private PrescriptionInfoEntity prescription_info;
        private String area_id;
        /**
         * Receiver, receive_tel, destination, city and area_id describe delivery as separate
         * Strings, and none is checked against another.
         */
        private String receiver;
        private String tracking_num;
        private String destination;
        /**
         * Sex and age are kept as text, so no range or format is enforced.
         */
        private String patient_sex;
        private String service_tel;
        private String receive_tel;
        private String pharmacy_id;
        /**
         * Refusal reason and type are plain text, with no link to order_status enforced here.
         */
        private String refuse_content;
        private String refuse_type;
        private String patient_name;
        private String patient_symptoms;
        /**
         * Raw status text, not one of MedicinePurchaseModel's int constants; that class's
         * setOrderStatus is the code in this package that maps such text to an int.
         */
        private String order_status;
        /**
         * A single String here, while MedicineDetail models herb states as an object with two int
         * fields, so values cannot be passed between them directly.
         */
        private String herb_states;
        /**
         * Creation and payment success times are Strings whose format is not checked.
         */
        private String create_time;
        private String city;
        private String remarks;
        private String order_price;
        private String patient_age;
        private String processing_cost;
        private String sign_cost;
        /**
         * Payment type is free text; pay_num beside it is the only int in this group.
         */
        private String pay_type;
        /**
         * Reads 0 when never set, which cannot be told apart from an explicit 0.
         */
        private int pay_num;
        private String pay_success_time;

        public void setDoctor_name(String doctor_name) {
            this.doctor_name = doctor_name;
        }

        public void setExpress_charge(String express_charge) {
            this.express_charge = express_charge;
        }

        public void setPrescription_info(PrescriptionInfoEntity prescription_info) {
            this.prescription_info = prescription_info;
        }

        public void setArea_id(String area_id) {
            this.area_id = area_id;
        }

        public void setReceiver(String receiver) {
            this.receiver = receiver;
        }

        public void setTracking_num(String tracking_num) {
            this.tracking_num = tracking_num;
        }

        public void setDestination(String destination) {
            this.destination = destination;
        }

        public void setPatient_sex(String patient_sex) {
            this.patient_sex = patient_sex;
        }

        public void setService_tel(String service_tel) {
            this.service_tel = service_tel;
        }

        public void setReceive_tel(String receive_tel) {
            this.receive_tel = receive_tel;
        }

        public void setPharmacy_id(String pharmacy_id) {
            this.pharmacy_id = pharmacy_id;
        }

        public void setRefuse_content(String refuse_content) {
            this.refuse_content = refuse_content;
        }

        public void setRefuse_type(String refuse_type) {
            this.refuse_type = refuse_type;
        }

        public void setPatient_name(String patient_name) {
            this.patient_name = patient_name;
        }

        public void setPatient_symptoms(String patient_symptoms) {
            this.patient_symptoms = patient_symptoms;
        }

        public void setOrder_status(String order_status) {
            this.order_status = order_status;
        }

        public void setHerb_states(String herb_states) {
            this.herb_states = herb_states;
        }

        public void setCreate_time(String create_time) {
            this.create_time = create_time;
        }

        public void setCity(String city) {
            this.city = city;
        }

        public void setRemarks(String remarks) {
            this.remarks = remarks;
        }

        public void setOrder_price(String order_price) {
            this.order_price = order_price;
        }

        public void setPatient_age(String patient_age) {
            this.patient_age = patient_age;
        }

        public void setProcessing_cost(String processing_cost) {
            this.processing_cost = processing_cost;
        }

        public void setSign_cost(String sign_cost) {
            this.sign_cost = sign_cost;
        }

        public void setPay_type(String pay_type) {
            this.pay_type = pay_type;
        }

        public void setPay_num(int pay_num) {
            this.pay_num = pay_num;
        }

        public void setPay_success_time(String pay_success_time) {
            this.pay_success_time = pay_success_time;
        }

        public String getDoctor_name() {
            return doctor_name;
        }

        public String getExpress_charge() {
            return express_charge;
        }

        public PrescriptionInfoEntity getPrescription_info() {
            return prescription_info;
        }

        public String getArea_id() {
            return area_id;
        }

        public String getReceiver() {
            return receiver;
        }

        public String getTracking_num() {
            return tracking_num;
        }

        public String getDestination() {
            return destination;
        }

        public String getPatient_sex() {
            return patient_sex;
        }

        public String getService_tel() {
            return service_tel;
        }

        public String getReceive_tel() {
            return receive_tel;
        }

        public String getPharmacy_id() {
            return pharmacy_id;
        }

        public String getRefuse_content() {
            return refuse_content;
        }

        public String getRefuse_type() {
            return refuse_type;
        }

        public String getPatient_name() {
            return patient_name;
        }

        public String getPatient_symptoms() {
            return patient_symptoms;
        }

        public String getOrder_status() {
            return order_status;
        }

        public String getHerb_states() {
            return herb_states;
        }

        public String getCreate_time() {
            return create_time;
        }

        public String getCity() {
            return city;
        }

        public String getRemarks() {
            return remarks;
        }

        public String getOrder_price() {
            return order_price;
        }

        public String getPatient_age() {
            return patient_age;
        }

        public String getProcessing_cost() {
            return processing_cost;
        }

        public String getSign_cost() {
            return sign_cost;
        }

        public String getPay_type() {
            return pay_type;
        }

        public int getPay_num() {
            return pay_num;
        }

        public String getPay_success_time() {
            return pay_success_time;
        }

        /**
         * Groups the prescription title, its description, a count and its herb lines.
         */
        public static class PrescriptionInfoEntity {

            /**
             * An int count, 0 when unset; nothing ties it to the size of presc.
             */
            private int num;
            private String title;
            private String description;
            /**
             * getPresc returns this same list object, so callers that modify it change the model;
             * it is null until setPresc runs.
             */
            private List<PrescEntity> presc;

            public void setNum(int num) {
                this.num = num;
            }

            public void setTitle(String title) {
                this.title = title;
            }

            public void setDescription(String description) {
                this.description = description;
            }

            public void setPresc(List<PrescEntity> presc) {
                this.presc = presc;
            }

            public int getNum() {
                return num;
            }

            public String getTitle() {
                return title;
            }

            public String getDescription() {
                return description;
            }

            public List<PrescEntity> getPresc() {
                return presc;
            }

            /**
             * Same five String fields as MedicineDetail's PrescsEntity but a distinct class, so
             * converting between them needs a field-by-field copy.
             */
            public static class PrescEntity {

                private String title;
                /**
                 * Weight is text, so units and numeric parsing are left to the reader.
                 */
                private String weight;
                private String herb_id;
                private String hint;
                /**
                 * hint and warning are independent Strings; either stays null when not set.
                 */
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
}
