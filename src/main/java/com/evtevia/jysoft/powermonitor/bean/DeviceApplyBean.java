package com.evtevia.jysoft.powermonitor.bean;

import java.io.Serializable;

/**
 * 工器具申领/归还申请列表项
 */
public class DeviceApplyBean implements Serializable {
    /**
     * The ID is pinned, so adding fields alone does not make earlier serialized instances
     * unreadable.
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
     * String code: compare with equals(), e.g. "00".equals(getDeviceStatus()).
     */
    private String deviceStatus;//00:在线
    private String orgId;
    private String orgName;
    private int status;
    private String electric;
    /**
     * The spelling is part of the getter and setter names; renaming them changes the bean property
     * name.
     */
    private String longtitude;
    private String latitude;
    private int clazz;
    private int usingId;
    private String applyerId;
    private String approverId;
    private String content;
    private String approveMsg;
    private long applyTime;
    private long approveTime;
    private long cancelTime;
    /**
     * Codes are plain ints. setApplyType and setApplyStatus accept any value, so readers must
     * check against the listed codes.
     */
    private int applyType;//1:领用 2:归还
    private int applyStatus;//0:待审批 1:同意 2:驳回
    private String applyerName;
    private String applyerMobilePhone;

    /**
     * Built empty and filled by setters; fields not set read 0, or null for Strings.
     */
    public DeviceApplyBean() {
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

    public void setUsingId(int usingId) {
        this.usingId = usingId;
    }

    public void setApplyerId(String applyerId) {
        this.applyerId = applyerId;
    }

    public void setApproverId(String approverId) {
        this.approverId = approverId;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setApproveMsg(String approveMsg) {
        this.approveMsg = approveMsg;
    }

    public void setApplyTime(long applyTime) {
        this.applyTime = applyTime;
    }

    public void setApproveTime(long approveTime) {
        this.approveTime = approveTime;
    }

    public void setCancelTime(long cancelTime) {
        this.cancelTime = cancelTime;
    }

    public int getApplyType() {
        return applyType;
    }

    public void setApplyType(int applyType) {
        this.applyType = applyType;
    }

    public int getApplyStatus() {
        return applyStatus;
    }

    public void setApplyStatus(int applyStatus) {
        this.applyStatus = applyStatus;
    }

    public String getApplyerName() {
        return applyerName;
    }

    public void setApplyerName(String applyerName) {
        this.applyerName = applyerName;
    }

    public String getApplyerMobilePhone() {
        return applyerMobilePhone;
    }

    public void setApplyerMobilePhone(String applyerMobilePhone) {
        this.applyerMobilePhone = applyerMobilePhone;
    }
}
