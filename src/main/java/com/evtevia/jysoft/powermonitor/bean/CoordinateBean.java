package com.evtevia.jysoft.powermonitor.bean;

/**
 * 坐标点
 */
public class CoordinateBean {
    /**
     * Latitude and longitude stay 0.0 until set, so an unset point cannot be told apart from one
     * at 0,0.
     */
    private double latitude;
    private double longitude;
    private long createTime;

    public CoordinateBean() {
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public long getCreateTime() {
        return createTime;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }
}
