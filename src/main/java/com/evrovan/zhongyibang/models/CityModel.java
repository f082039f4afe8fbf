package com.evrovan.zhongyibang.models;

/**
 * One province, city or county of the region picker; the picker shows toString(), the name.
 */
public class CityModel {
    private String state;
    private String cityId;

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getCityId() {
        return cityId;
    }

    public void setCityId(String cityId) {
        this.cityId = cityId;
    }

    @Override
    public String toString() {
        return state;
    }
}
