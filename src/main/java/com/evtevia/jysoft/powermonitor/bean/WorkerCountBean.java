/*
 * Pairs a city name with a worker count, where an unset count reads as 0 and an unset name as
 * null.
 */
package com.evtevia.jysoft.powermonitor.bean;

public class WorkerCountBean {
	private String cityName;
	private int workerCount;
	public String getCityName() {
		return cityName;
	}
	public void setCityName(String cityName) {
		this.cityName = cityName;
	}
	public int getWorkerCount() {
		return workerCount;
	}
	public void setWorkerCount(int workerCount) {
		this.workerCount = workerCount;
	}
	
}
