/*
 * Holds per-organisation figures: three strings, an organisation name, an organisation id and a
 * date, plus six int counts. Every accessor only reads or writes its own field, so nothing is
 * derived or validated here.
 */
package com.evtevia.jysoft.powermonitor.bean;

public class StatisticsWorkBean {
			/*统计列表bean	orgname	String	组织机构名称	inwork	Number	施工数量	workernumber	Number	督查人员总数*/

    private String orgname;
    private int inwork;
    private int workernumber;
    /**
     * The counts are set independently and never reconciled, so values such as planwork 5, inwork
     * 2 and worked 1 are kept exactly as given even if they do not add up.
     */
    private int planwork;
    private int statisticsCount;
    private int worked;
    private String orgid;
    /**
     * Held as raw text; no date format is parsed or enforced.
     */
    private String createDate;
    private int teamnumber;

    public int getWorked() {
        return worked;
    }

    public void setWorked(int worked) {
        this.worked = worked;
    }

    public String getOrgname() {
        return orgname;
    }

    public void setOrgname(String orgname) {
        this.orgname = orgname;
    }

    public int getInwork() {
        return inwork;
    }

    public void setInwork(int inwork) {
        this.inwork = inwork;
    }

    public int getWorkernumber() {
        return workernumber;
    }

    public void setWorkernumber(int workernumber) {
        this.workernumber = workernumber;
    }

    public int getPlanwork() {
        return planwork;
    }

    public void setPlanwork(int planwork) {
        this.planwork = planwork;
    }

    public int getStatisticsCount() {
        return statisticsCount;
    }

    public void setStatisticsCount(int statisticsCount) {
        this.statisticsCount = statisticsCount;
    }

    public String getOrgid() {
        return orgid;
    }

    public void setOrgid(String orgid) {
        this.orgid = orgid;
    }

    public String getCreateDate() {
        return createDate;
    }

    public void setCreateDate(String createDate) {
        this.createDate = createDate;
    }

    /**
     * An unset team count reads 0, the same as a real zero, which holds for every int count in
     * this class.
     */
    public int getTeamnumber() {
        return teamnumber;
    }

    public void setTeamnumber(int teamnumber) {
        this.teamnumber = teamnumber;
    }
}
