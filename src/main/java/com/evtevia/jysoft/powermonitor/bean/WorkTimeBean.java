/*
 * Holds one row of a worker ranking: a rank, the worker's name and uid, and hour and day totals
 * kept as Strings, so their formatting is fixed by whoever sets them.
 */
package com.evtevia.jysoft.powermonitor.bean;

public class WorkTimeBean {
	/**
	 * Defaults to 0 until set, and nothing here keeps ranks unique or ordered.
	 */
	private int ranking;
	private String workerName;
	private String workerUid;
	private String hourCounts;
	private String dayCounts;
	public int getRanking() {
		return ranking;
	}
	public void setRanking(int ranking) {
		this.ranking = ranking;
	}
	public String getWorkerName() {
		return workerName;
	}
	public void setWorkerName(String workerName) {
		this.workerName = workerName;
	}
	public String getHourCounts() {
		return hourCounts;
	}
	public void setHourCounts(String hourCounts) {
		this.hourCounts = hourCounts;
	}
	public String getDayCounts() {
		return dayCounts;
	}
	public void setDayCounts(String dayCounts) {
		this.dayCounts = dayCounts;
	}
	public String getWorkerUid() {
		return workerUid;
	}
	public void setWorkerUid(String workerUid) {
		this.workerUid = workerUid;
	}
	
}
