package com.evtevia.jysoft.powermonitor.bean;

/**
 * 解绑申请
 */
public class UnbundlingBean {
    private int id;
    /**
     * sqrid, sqrxm, sprxm and the time and reason fields are readable. sprid, orgid and orgcode
     * have setters only.
     */
    private String sqrid;
    private String sqrxm;
    private String orgid;
    private String orgcode;
    private String orgname;
    private String sqsy;
    /**
     * sqsj and spsj are held as strings, not long timestamps. Nothing here parses them.
     */
    private String sqsj;
    private String sprid;
    private String sprxm;
    private String spsj;
    private String spsy;
    /**
     * An unset sfty defaults to 0, which reads the same as the unprocessed value.
     */
    private int sfty;//0:未处理 1:同意 2:不同意
    private String mobileInfo;

    public UnbundlingBean() {
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getSqrid() {
        return sqrid;
    }

    public void setSqrid(String sqrid) {
        this.sqrid = sqrid;
    }

    public String getSqrxm() {
        return sqrxm;
    }

    public void setSqrxm(String sqrxm) {
        this.sqrxm = sqrxm;
    }

    public void setOrgid(String orgid) {
        this.orgid = orgid;
    }

    public void setOrgcode(String orgcode) {
        this.orgcode = orgcode;
    }

    public String getOrgname() {
        return orgname;
    }

    public void setOrgname(String orgname) {
        this.orgname = orgname;
    }

    public String getSqsy() {
        return sqsy;
    }

    public void setSqsy(String sqsy) {
        this.sqsy = sqsy;
    }

    public String getSqsj() {
        return sqsj;
    }

    public void setSqsj(String sqsj) {
        this.sqsj = sqsj;
    }

    public void setSprid(String sprid) {
        this.sprid = sprid;
    }

    public String getSprxm() {
        return sprxm;
    }

    public void setSprxm(String sprxm) {
        this.sprxm = sprxm;
    }

    public String getSpsj() {
        return spsj;
    }

    public void setSpsj(String spsj) {
        this.spsj = spsj;
    }

    public String getSpsy() {
        return spsy;
    }

    public void setSpsy(String spsy) {
        this.spsy = spsy;
    }

    public int getSfty() {
        return sfty;
    }

    public void setSfty(int sfty) {
        this.sfty = sfty;
    }

    public String getMobileInfo() {
        return mobileInfo;
    }

    public void setMobileInfo(String mobileInfo) {
        this.mobileInfo = mobileInfo;
    }
}
