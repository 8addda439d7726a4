/*
 * Holds one work-plan record as plain mutable fields with getters and setters and no checks, so
 * every value, including null strings, is stored exactly as given.
 */
package com.evtevia.jysoft.powermonitor.bean;

public class WorkPlanBean {
	
	private String jhbh;//计划编号
    private String gzdd;//工作地点
    private String gznr;//工作内容
    /**
     * Start and finish times are raw long values, and nothing here checks that the finish comes
     * after the start.
     */
    private long jhkgsj;//计划开工时间
    private long jhwgsj;//计划完工时间
    /**
     * Both counts are plain ints with no lower bound, and an unset bean reports 0 for each.
     */
    private int jhcyrs;//计划参与人数
    private int zybzs;//作业班组数
    private String fzrmc;//负责人名称
    private String dwfx;//单位分项
    /**
     * The power-cut flag is a String rather than a boolean, so its allowed values are fixed by
     * whoever fills the bean.
     */
    private String sftd;//是否停电
	public String getJhbh() {
		return jhbh;
	}
	public void setJhbh(String jhbh) {
		this.jhbh = jhbh;
	}
	public String getGzdd() {
		return gzdd;
	}
	public void setGzdd(String gzdd) {
		this.gzdd = gzdd;
	}
	public String getGznr() {
		return gznr;
	}
	public void setGznr(String gznr) {
		this.gznr = gznr;
	}
	public long getJhkgsj() {
		return jhkgsj;
	}
	public void setJhkgsj(long jhkgsj) {
		this.jhkgsj = jhkgsj;
	}
	public long getJhwgsj() {
		return jhwgsj;
	}
	public void setJhwgsj(long jhwgsj) {
		this.jhwgsj = jhwgsj;
	}
	public int getJhcyrs() {
		return jhcyrs;
	}
	public void setJhcyrs(int jhcyrs) {
		this.jhcyrs = jhcyrs;
	}
	public int getZybzs() {
		return zybzs;
	}
	public void setZybzs(int zybzs) {
		this.zybzs = zybzs;
	}
	public String getFzrmc() {
		return fzrmc;
	}
	public void setFzrmc(String fzrmc) {
		this.fzrmc = fzrmc;
	}
	public String getDwfx() {
		return dwfx;
	}
	public void setDwfx(String dwfx) {
		this.dwfx = dwfx;
	}
	public String getSftd() {
		return sftd;
	}
	public void setSftd(String sftd) {
		this.sftd = sftd;
	}
	
    
    
}
