package com.evtevia.jysoft.powermonitor.bean;

/**
 * 工器具与工单的绑定关系
 */
public class DeviceWorkRelBean {
    private int id;
    /**
     * deviceId is a String here, but an int in DeviceUsingBean. Matching records across the two
     * needs a conversion.
     */
    private String deviceId;
    private String workId;
    private long startTime;
    private long endTime;
    /**
     * overStatus is a string code with a leading zero. Compare it with equals, not as a number.
     */
    private String overStatus;//00:使用中
    private int count;
    /**
     * device stays null until setDevice is called.
     */
    private DeviceRelatedBean device;

    public DeviceWorkRelBean() {
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public void setWorkId(String workId) {
        this.workId = workId;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public String getOverStatus() {
        return overStatus;
    }

    public void setOverStatus(String overStatus) {
        this.overStatus = overStatus;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public DeviceRelatedBean getDevice() {
        return device;
    }

    public void setDevice(DeviceRelatedBean device) {
        this.device = device;
    }
}
