/*
 * Stores three string identifiers and two int scores, each behind a plain getter and setter; no
 * method computes anything or compares the scores.
 */
package com.evtevia.jysoft.powermonitor.bean;

public class AppraiseBean {
			/*id	String	主键	supervisionId	String	督查工单id
            supervisionType	String	平台标识	star	Number	当前评价得分	totalStar	Number	总分*/

    private String id;
    private String supervisionId;
    private String supervisionType;
    /**
     * Defaults to 0, and nothing keeps it between 0 and totalStar, so setStar(7) with totalStar at
     * 5 still stores 7.
     */
    private int star;
    /**
     * Also reads 0 until set; a 0 here cannot be told apart from a real total of 0.
     */
    private int totalStar;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getSupervisionId() {
        return supervisionId;
    }

    public void setSupervisionId(String supervisionId) {
        this.supervisionId = supervisionId;
    }

    public String getSupervisionType() {
        return supervisionType;
    }

    public void setSupervisionType(String supervisionType) {
        this.supervisionType = supervisionType;
    }

    public int getStar() {
        return star;
    }

    public void setStar(int star) {
        this.star = star;
    }

    public int getTotalStar() {
        return totalStar;
    }

    public void setTotalStar(int totalStar) {
        this.totalStar = totalStar;
    }
}
