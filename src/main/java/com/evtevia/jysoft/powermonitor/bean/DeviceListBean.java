package com.evtevia.jysoft.powermonitor.bean;

import java.io.Serializable;

/**
 * 工器具台账列表项
 */
public class DeviceListBean implements Serializable {
    /**
     * The ID is pinned, so adding fields alone does not break reading earlier serialized
     * instances.
     */
    private static final long serialVersionUID = 1L;

    private int id;
    private String deviceNo;
    private String macId;
    private String deviceName;
    private String deviceType;
    private int cameraNum;
    /**
     * String code: compare with equals(), not ==.
     */
    private String deviceStatus;//00:在线
    private long startOptTime;
    private long stopOptTime;
    /**
     * A long here but a String in DeviceRelatedBean, so copying between the two needs a
     * conversion.
     */
    private long instockTime;
    private String instockUserId;
    private String instockUserName;
    private String companyName;
    private String companyTelnum;
    private String orgId;
    private String cityId;
    private String cityName;
    private String countyId;
    private String countyName;
    private String departId;
    private String departName;
    /**
     * jindu/weidu and longtitude/latitude are separate fields with separate setters; setting one
     * pair leaves the other unchanged.
     */
    private String jindu;
    private String weidu;
    private int status;
    /**
     * An int here but a String in DeviceRelatedBean.
     */
    private int dliang;
    private String electric;
    private String longtitude;
    private String latitude;
    private int count;
    private int clazz;
    private int usingStatus;
    private String usingRealName;
    private String usingMobilePhone;
    /**
     * These flags are plain ints with no range check in their setters.
     */
    private int batteryFlag;
    private int isNeedRepaire;

    /**
     * Fields not set read 0, or null for Strings.
     */
    public DeviceListBean() {
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getDeviceNo() {
        return deviceNo;
    }

    public void setDeviceNo(String deviceNo) {
        this.deviceNo = deviceNo;
    }

    public void setMacId(String macId) {
        this.macId = macId;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public String getDeviceType() {
        return deviceType;
    }

    public void setDeviceType(String deviceType) {
        this.deviceType = deviceType;
    }

    public void setCameraNum(int cameraNum) {
        this.cameraNum = cameraNum;
    }

    public String getDeviceStatus() {
        return deviceStatus;
    }

    public void setDeviceStatus(String deviceStatus) {
        this.deviceStatus = deviceStatus;
    }

    public void setStartOptTime(long startOptTime) {
        this.startOptTime = startOptTime;
    }

    public void setStopOptTime(long stopOptTime) {
        this.stopOptTime = stopOptTime;
    }

    public long getInstockTime() {
        return instockTime;
    }

    public void setInstockTime(long instockTime) {
        this.instockTime = instockTime;
    }

    public void setInstockUserId(String instockUserId) {
        this.instockUserId = instockUserId;
    }

    public String getInstockUserName() {
        return instockUserName;
    }

    public void setInstockUserName(String instockUserName) {
        this.instockUserName = instockUserName;
    }

    public String getCompanyName() {
        return companyName;
    }

    public void setCompanyName(String companyName) {
        this.companyName = companyName;
    }

    public String getCompanyTelnum() {
        return companyTelnum;
    }

    public void setCompanyTelnum(String companyTelnum) {
        this.companyTelnum = companyTelnum;
    }

    public String getOrgId() {
        return orgId;
    }

    public void setOrgId(String orgId) {
        this.orgId = orgId;
    }

    public void setCityId(String cityId) {
        this.cityId = cityId;
    }

    public String getCityName() {
        return cityName;
    }

    public void setCityName(String cityName) {
        this.cityName = cityName;
    }

    public void setCountyId(String countyId) {
        this.countyId = countyId;
    }

    public String getCountyName() {
        return countyName;
    }

    public void setCountyName(String countyName) {
        this.countyName = countyName;
    }

    public void setDepartId(String departId) {
        this.departId = departId;
    }

    public String getDepartName() {
        return departName;
    }

    public void setDepartName(String departName) {
        this.departName = departName;
    }

    public void setJindu(String jindu) {
        this.jindu = jindu;
    }

    public void setWeidu(String weidu) {
        this.weidu = weidu;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setDliang(int dliang) {
        this.dliang = dliang;
    }

    public String getElectric() {
        return electric;
    }

    public void setElectric(String electric) {
        this.electric = electric;
    }

    public void setLongtitude(String longtitude) {
        this.longtitude = longtitude;
    }

    public void setLatitude(String latitude) {
        this.latitude = latitude;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public int getClazz() {
        return clazz;
    }

    public void setClazz(int clazz) {
        this.clazz = clazz;
    }

    public int getUsingStatus() {
        return usingStatus;
    }

    public void setUsingStatus(int usingStatus) {
        this.usingStatus = usingStatus;
    }

    public String getUsingRealName() {
        return usingRealName;
    }

    public void setUsingRealName(String usingRealName) {
        this.usingRealName = usingRealName;
    }

    public String getUsingMobilePhone() {
        return usingMobilePhone;
    }

    public void setUsingMobilePhone(String usingMobilePhone) {
        this.usingMobilePhone = usingMobilePhone;
    }

    public int getBatteryFlag() {
        return batteryFlag;
    }

    public void setBatteryFlag(int batteryFlag) {
        this.batteryFlag = batteryFlag;
    }

    public int getIsNeedRepaire() {
        return isNeedRepaire;
    }

    public void setIsNeedRepaire(int isNeedRepaire) {
        this.isNeedRepaire = isNeedRepaire;
    }
}
