package com.evtevia.jysoft.powermonitor.bean;

/**
 * 工单关联的工器具
 */
public class DeviceRelatedBean {
    /**
     * Unlike in DeviceListBean, id, instockTime, status and dliang are Strings here, so numeric
     * use needs parsing and may meet null.
     */
    private String id;
    private String deviceNo;
    private String deviceName;
    private String deviceType;
    private String deviceStatus;
    private String instockTime;
    private String instockUserId;
    private String instockUserName;
    private String orgId;
    private String cityId;
    private String cityName;
    private String jindu;
    private String weidu;
    private String status;
    private String dliang;
    /**
     * The only int field; it reads 0 when not set.
     */
    private int clazz;

    /**
     * Unlike the list and apply beans, this class does not implement Serializable.
     */
    public DeviceRelatedBean() {
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getDeviceNo() {
        return deviceNo;
    }

    public void setDeviceNo(String deviceNo) {
        this.deviceNo = deviceNo;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public void setDeviceType(String deviceType) {
        this.deviceType = deviceType;
    }

    public String getDeviceStatus() {
        return deviceStatus;
    }

    public void setDeviceStatus(String deviceStatus) {
        this.deviceStatus = deviceStatus;
    }

    public void setInstockTime(String instockTime) {
        this.instockTime = instockTime;
    }

    public void setInstockUserId(String instockUserId) {
        this.instockUserId = instockUserId;
    }

    public void setInstockUserName(String instockUserName) {
        this.instockUserName = instockUserName;
    }

    public void setOrgId(String orgId) {
        this.orgId = orgId;
    }

    public void setCityId(String cityId) {
        this.cityId = cityId;
    }

    public void setCityName(String cityName) {
        this.cityName = cityName;
    }

    public void setJindu(String jindu) {
        this.jindu = jindu;
    }

    public void setWeidu(String weidu) {
        this.weidu = weidu;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getDliang() {
        return dliang;
    }

    public void setDliang(String dliang) {
        this.dliang = dliang;
    }

    public int getClazz() {
        return clazz;
    }

    public void setClazz(int clazz) {
        this.clazz = clazz;
    }
}
