package com.evtevia.jysoft.powermonitor.bean;

import java.io.Serializable;

/**
 * 我的工器具（领用记录）列表项
 */
public class DeviceUsingBean implements Serializable {
    /**
     * serialVersionUID is pinned at 1L. Changing it makes instances serialized under the old value
     * fail to deserialize with InvalidClassException, even when the fields still match.
     */
    private static final long serialVersionUID = 1L;

    private int id;
    private int deviceId;
    private String deviceNo;
    private String macId;
    private String deviceName;
    private String deviceType;
    private int cameraNum;
    /**
     * deviceStatus is a two-character string code. Compare it with equals; parsing it as a number
     * would lose the leading zero.
     */
    private String deviceStatus;//00:在线
    private String orgId;
    private String orgName;
    private int status;
    private String electric;
    /**
     * Coordinates are kept as strings, so they may be null. They must be parsed before any numeric
     * use.
     */
    private String longtitude;
    private String latitude;
    private int clazz;
    private String userId;
    /**
     * usingTime and backTime stay 0 until set. A backTime of 0 therefore cannot be told apart from
     * one that was never filled.
     */
    private long usingTime;
    private long backTime;
    /**
     * Both 1 and 2 mean taken. A taken check must accept either value or test for non-zero, not
     * only 1.
     */
    private int usingStatus;//0:未领用 1、2:已领用
    private String usingRealName;
    private String usingMobilePhone;

    public DeviceUsingBean() {
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setDeviceId(int deviceId) {
        this.deviceId = deviceId;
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

    public void setOrgId(String orgId) {
        this.orgId = orgId;
    }

    public String getOrgName() {
        return orgName;
    }

    public void setOrgName(String orgName) {
        this.orgName = orgName;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getElectric() {
        return electric;
    }

    public void setElectric(String electric) {
        this.electric = electric;
    }

    public String getLongtitude() {
        return longtitude;
    }

    public void setLongtitude(String longtitude) {
        this.longtitude = longtitude;
    }

    public String getLatitude() {
        return latitude;
    }

    public void setLatitude(String latitude) {
        this.latitude = latitude;
    }

    public int getClazz() {
        return clazz;
    }

    public void setClazz(int clazz) {
        this.clazz = clazz;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setUsingTime(long usingTime) {
        this.usingTime = usingTime;
    }

    public void setBackTime(long backTime) {
        this.backTime = backTime;
    }

    public void setUsingStatus(int usingStatus) {
        this.usingStatus = usingStatus;
    }

    public void setUsingRealName(String usingRealName) {
        this.usingRealName = usingRealName;
    }

    public void setUsingMobilePhone(String usingMobilePhone) {
        this.usingMobilePhone = usingMobilePhone;
    }
}
