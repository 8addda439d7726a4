package com.evtevia.jysoft.powermonitor.bean;

import java.io.Serializable;

/**
 * 用户（工作负责人、督察队员等）
 */
public class UserBean implements Serializable {
    /**
     * serialVersionUID is pinned at 1L. Changing it breaks deserialization of instances written
     * earlier.
     */
    private static final long serialVersionUID = 1L;

    private String uid;
    private String realName;
    /**
     * roleCode and checkInTime have setters only and cannot be read back here.
     */
    private String roleCode;
    private String orgId;
    private String orgCode;
    private String orgName;
    /**
     * For the city, county, work-area and team levels, only the names have getters. Their ids are
     * write-only.
     */
    private String cityOrgId;
    private String cityOrgName;
    private String countyOrgId;
    private String countyOrgName;
    private String workAreaOrgId;
    private String workAreaName;
    private String teamOrgId;
    private String teamOrgName;
    private long createTime;
    /**
     * A user never given a status keeps 0, which is outside the values 1 and 2.
     */
    private int checkInStatus;//签到状态 1:上班 2:下班
    private long checkInTime;

    public UserBean() {
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getRealName() {
        return realName;
    }

    public void setRealName(String realName) {
        this.realName = realName;
    }

    public void setRoleCode(String roleCode) {
        this.roleCode = roleCode;
    }

    public String getOrgId() {
        return orgId;
    }

    public void setOrgId(String orgId) {
        this.orgId = orgId;
    }

    public void setOrgCode(String orgCode) {
        this.orgCode = orgCode;
    }

    public String getOrgName() {
        return orgName;
    }

    public void setOrgName(String orgName) {
        this.orgName = orgName;
    }

    public void setCityOrgId(String cityOrgId) {
        this.cityOrgId = cityOrgId;
    }

    public String getCityOrgName() {
        return cityOrgName;
    }

    public void setCityOrgName(String cityOrgName) {
        this.cityOrgName = cityOrgName;
    }

    public void setCountyOrgId(String countyOrgId) {
        this.countyOrgId = countyOrgId;
    }

    public String getCountyOrgName() {
        return countyOrgName;
    }

    public void setCountyOrgName(String countyOrgName) {
        this.countyOrgName = countyOrgName;
    }

    public void setWorkAreaOrgId(String workAreaOrgId) {
        this.workAreaOrgId = workAreaOrgId;
    }

    public String getWorkAreaName() {
        return workAreaName;
    }

    public void setWorkAreaName(String workAreaName) {
        this.workAreaName = workAreaName;
    }

    public void setTeamOrgId(String teamOrgId) {
        this.teamOrgId = teamOrgId;
    }

    public String getTeamOrgName() {
        return teamOrgName;
    }

    public void setTeamOrgName(String teamOrgName) {
        this.teamOrgName = teamOrgName;
    }

    public long getCreateTime() {
        return createTime;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    public int getCheckInStatus() {
        return checkInStatus;
    }

    public void setCheckInStatus(int checkInStatus) {
        this.checkInStatus = checkInStatus;
    }

    public void setCheckInTime(long checkInTime) {
        this.checkInTime = checkInTime;
    }
}
