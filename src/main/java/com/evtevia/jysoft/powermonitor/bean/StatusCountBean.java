/*
 * Pairs a city name with an int status count, stored and returned unchanged; unset, the name reads
 * null and the count 0.
 */
package com.evtevia.jysoft.powermonitor.bean;

public class StatusCountBean {

    private String cityName;
    private int statusCount;

    public String getCityName() {
        return cityName;
    }

    public void setCityName(String cityName) {
        this.cityName = cityName;
    }

    public int getStatusCount() {
        return statusCount;
    }

    public void setStatusCount(int statusCount) {
        this.statusCount = statusCount;
    }
}
