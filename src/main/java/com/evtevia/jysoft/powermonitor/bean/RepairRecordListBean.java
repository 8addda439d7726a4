package com.evtevia.jysoft.powermonitor.bean;

/**
 * 工器具检修记录
 */
public class RepairRecordListBean {
    private String id;
    private String deviceid;
    private String repairtype;
    private String repairdesc;
    /**
     * createdate stays 0 when absent. The lowercase field names give all-lowercase property keys
     * such as createdate and isrepaired.
     */
    private long createdate;
    private String userid;
    /**
     * isrepaired is a string code, not a boolean. Compare it with equals.
     */
    private String isrepaired;
    private String devicename;
    private String name;

    public RepairRecordListBean() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setDeviceid(String deviceid) {
        this.deviceid = deviceid;
    }

    public void setRepairtype(String repairtype) {
        this.repairtype = repairtype;
    }

    public String getRepairdesc() {
        return repairdesc;
    }

    public void setRepairdesc(String repairdesc) {
        this.repairdesc = repairdesc;
    }

    public long getCreatedate() {
        return createdate;
    }

    public void setCreatedate(long createdate) {
        this.createdate = createdate;
    }

    public void setUserid(String userid) {
        this.userid = userid;
    }

    public void setIsrepaired(String isrepaired) {
        this.isrepaired = isrepaired;
    }

    public void setDevicename(String devicename) {
        this.devicename = devicename;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
