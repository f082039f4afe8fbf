package com.evrovan.zhongyibang.models;

/**
 * One suggestion row: a name and its type.
 */
public class DoctorHerb {
    private String name;
    private String type;

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }
}
