package com.evtevia.jysoft.powermonitor.bean;

/**
 * 工单的人脸识别人员
 */
public class InspectFacesBean {
    private String id;
    private String workId;
    /**
     * Only facename has a getter. id, workId and idcard can be written but not read through this
     * class.
     */
    private String facename;
    private String idcard;

    public InspectFacesBean() {
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setWorkId(String workId) {
        this.workId = workId;
    }

    public String getFacename() {
        return facename;
    }

    public void setFacename(String facename) {
        this.facename = facename;
    }

    public void setIdcard(String idcard) {
        this.idcard = idcard;
    }
}
