package com.evtevia.jysoft.powermonitor.bean;

/**
 * 单位的三级、四级风险作业数
 */
public class RiskRemindBean {
    private String orgId;
    /**
     * orgCode has a setter only and cannot be read back here.
     */
    private String orgCode;
    private String orgName;
    /**
     * Counts stay 0 when the source omits them, so a missing count and a real zero look the same.
     */
    private int threeRiskNum;
    private int fourRiskNum;

    public RiskRemindBean() {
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

    public int getThreeRiskNum() {
        return threeRiskNum;
    }

    public void setThreeRiskNum(int threeRiskNum) {
        this.threeRiskNum = threeRiskNum;
    }

    public int getFourRiskNum() {
        return fourRiskNum;
    }

    public void setFourRiskNum(int fourRiskNum) {
        this.fourRiskNum = fourRiskNum;
    }
}
