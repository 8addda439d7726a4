/*
 * Stores four strings, among them a device name, an electric value and a creation time, each
 * behind a getter and setter with no parsing or validation.
 */
package com.evtevia.jysoft.powermonitor.bean;

public class ElectricityAlertBean {
    private String puid;
    private String deviceName;
    /**
     * Kept as text, so a caller that needs a number must parse it and handle null or non-numeric
     * content.
     */
    private String electric;
    private String createTime;

    public String getPuid() {
        return puid;
    }

    public void setPuid(String puid) {
        this.puid = puid;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public String getElectric() {
        return electric;
    }

    public void setElectric(String electric) {
        this.electric = electric;
    }

    public String getCreateTime() {
        return createTime;
    }

    public void setCreateTime(String createTime) {
        this.createTime = createTime;
    }
}
