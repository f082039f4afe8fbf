/*
 * Holds the list of delivery addresses from a reply, each entry carrying its id, the receiver's
 * name and phone, and the address, city and area as separate texts.
 */
package com.evrovan.zhongyibang.models;

import java.io.Serializable;
import java.util.List;

/**
 * The user's delivery addresses, as xlyg_get_user_addr_list answers them.
 */
public class RecieverAddressModel {

    /**
     * No setter or initialiser exists here, so it stays null unless assigned by field access.
     */
    private List<ContentEntity> content;

    public List<ContentEntity> getContent() {
        return content;
    }

    /**
     * Serializable, so an entry can be put into an Intent extra or a Bundle.
     */
    public static class ContentEntity implements Serializable {
        private String addr_id;
        private String user_name;
        private String user_phone;
        private String address;
        private String city;
        private String area;

        public String getAddr_id() {
            return addr_id;
        }

        public String getUser_name() {
            return user_name;
        }

        public String getUser_phone() {
            return user_phone;
        }

        public String getAddress() {
            return address;
        }

        public String getCity() {
            return city;
        }

        public String getArea() {
            return area;
        }
    }
}
