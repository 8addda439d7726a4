/*
 * Holds one record of 29 fields, strings, ints and long time values, behind paired getters and
 * setters that only read or write their field. It implements Serializable, so Java serialization
 * writes every one of these fields. Each field is a String, int or long, so none of them can raise
 * NotSerializableException. No method derives one field from another or checks a value.
 */
package com.evtevia.jysoft.powermonitor.bean;

import java.io.Serializable;

/**
 * With the warning suppressed there is no explicit serialVersionUID, so the JVM computes one from
 * the class shape; adding, removing or retyping a field changes it, and data serialized before
 * such a change fails to read back with InvalidClassException.
 */
@SuppressWarnings("serial")
public class SupervisionTaskBean implements Serializable {

	private String id;
	private String orgId;
	private String workId;
	private String placeName;
	/**
	 * This and the other long time fields read 0 when never set, so 0 stands for both an unset
	 * time and a real zero.
	 */
	private long inspectDate;
	private long planDate;
	/**
	 * star, supervisionLevel and status are plain ints with no range check; whatever a setter
	 * receives is kept.
	 */
	private int star;
	private int supervisionLevel;
	private String peccancy;
	private String praise;
	private String workNo;
	private String workerUid;
	private String workerOrgId;
	private String workContent;
	private int status;
	private long createTime;
	private long arriveTime;
	private long leaveTime;
	private long modifyTime;
	/**
	 * One String, not a collection; this class does no splitting of it, so any caller needing
	 * separate entries must parse it.
	 */
	private String files;
	private String orgName;//施工单位
	private String workerOrgName;//监察单位
	private String workerName;
	private String workerCityName;
	private String workerCountyName;
	/**
	 * Also a single String that nothing here parses.
	 */
	private String supervisionAppraises;
	private String supervisorName;
	private String dctype;
	private String supervisionSource;



	/**
	 * These accessors come first but act like the rest: no trimming and no default in place of
	 * null.
	 */
	public String getWorkerName() {
		return workerName;
	}

	public void setWorkerName(String workerName) {
		this.workerName = workerName;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getOrgId() {
		return orgId;
	}

	public void setOrgId(String orgId) {
		this.orgId = orgId;
	}

	public String getWorkId() {
		return workId;
	}

	public void setWorkId(String workId) {
		this.workId = workId;
	}

	public String getPlaceName() {
		return placeName;
	}

	public void setPlaceName(String placeName) {
		this.placeName = placeName;
	}

	public long getInspectDate() {
		return inspectDate;
	}

	public void setInspectDate(long inspectDate) {
		this.inspectDate = inspectDate;
	}

	public long getPlanDate() {
		return planDate;
	}

	public void setPlanDate(long planDate) {
		this.planDate = planDate;
	}

	public int getStar() {
		return star;
	}

	public void setStar(int star) {
		this.star = star;
	}

	public int getSupervisionLevel() {
		return supervisionLevel;
	}

	public void setSupervisionLevel(int supervisionLevel) {
		this.supervisionLevel = supervisionLevel;
	}

	public String getPeccancy() {
		return peccancy;
	}

	public void setPeccancy(String peccancy) {
		this.peccancy = peccancy;
	}

	public String getPraise() {
		return praise;
	}

	public void setPraise(String praise) {
		this.praise = praise;
	}

	public String getWorkNo() {
		return workNo;
	}

	public void setWorkNo(String workNo) {
		this.workNo = workNo;
	}

	public String getWorkerUid() {
		return workerUid;
	}

	public void setWorkerUid(String workerUid) {
		this.workerUid = workerUid;
	}

	public String getWorkerOrgId() {
		return workerOrgId;
	}

	public void setWorkerOrgId(String workerOrgId) {
		this.workerOrgId = workerOrgId;
	}

	public String getWorkContent() {
		return workContent;
	}

	public void setWorkContent(String workContent) {
		this.workContent = workContent;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public long getCreateTime() {
		return createTime;
	}

	public void setCreateTime(long createTime) {
		this.createTime = createTime;
	}

	public long getArriveTime() {
		return arriveTime;
	}

	public void setArriveTime(long arriveTime) {
		this.arriveTime = arriveTime;
	}

	public long getLeaveTime() {
		return leaveTime;
	}

	public void setLeaveTime(long leaveTime) {
		this.leaveTime = leaveTime;
	}

	public long getModifyTime() {
		return modifyTime;
	}

	public void setModifyTime(long modifyTime) {
		this.modifyTime = modifyTime;
	}

	public String getFiles() {
		return files;
	}

	public void setFiles(String files) {
		this.files = files;
	}

	public String getOrgName() {
		return orgName;
	}

	public void setOrgName(String orgName) {
		this.orgName = orgName;
	}

	public String getWorkerOrgName() {
		return workerOrgName;
	}

	public void setWorkerOrgName(String workerOrgName) {
		this.workerOrgName = workerOrgName;
	}

	public String getWorkerCityName() {
		return workerCityName;
	}

	public void setWorkerCityName(String workerCityName) {
		this.workerCityName = workerCityName;
	}

	public String getWorkerCountyName() {
		return workerCountyName;
	}

	public void setWorkerCountyName(String workerCountyName) {
		this.workerCountyName = workerCountyName;
	}

	public String getSupervisionAppraises() {
		return supervisionAppraises;
	}

	public void setSupervisionAppraises(String supervisionAppraises) {
		this.supervisionAppraises = supervisionAppraises;
	}

	public String getSupervisorName() {
		return supervisorName;
	}

	public void setSupervisorName(String supervisorName) {
		this.supervisorName = supervisorName;
	}

	public String getDctype() {
		return dctype;
	}

	public void setDctype(String dctype) {
		this.dctype = dctype;
	}

	public String getSupervisionSource() {
		return supervisionSource;
	}

	/**
	 * Any new field added with its accessors also joins the serialized form and changes the
	 * computed serial version.
	 */
	public void setSupervisionSource(String supervisionSource) {
		this.supervisionSource = supervisionSource;
	}



}
