/*
 * Holds a worker's name and uid with two ints, a work count and a ranking, each behind a plain
 * getter and setter.
 */
package com.evtevia.jysoft.powermonitor.bean;

public class WorkNumBean {
    private String workerName;
    private String workerUid;
    private int workNum;
    /**
     * Stored as given and not derived from workNum; unset it reads 0, which cannot be told apart
     * from a real ranking of 0.
     */
    private int ranking;

    public String getWorkerUid() {
        return workerUid;
    }

    public void setWorkerUid(String workerUid) {
        this.workerUid = workerUid;
    }

    public int getWorkNum() {
        return workNum;
    }

    public void setWorkNum(int workNum) {
        this.workNum = workNum;
    }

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
}
