/*
 * Holds three strings, an exception name, a view path and a work id, each behind a getter and
 * setter that store or return it unchanged; nothing is checked, so an unset field reads null.
 */
package com.evtevia.jysoft.powermonitor.bean;

public class AlermBean {
    private String exceptionName;
    private String exceptionViewPath;
    private String workId;

    public String getExceptionViewPath() {
        return exceptionViewPath;
    }

    public void setExceptionViewPath(String exceptionViewPath) {
        this.exceptionViewPath = exceptionViewPath;
    }

    public String getWorkId() {
        return workId;
    }

    public void setWorkId(String workId) {
        this.workId = workId;
    }

    public String getExceptionName() {
        return exceptionName;
    }

    public void setExceptionName(String exceptionName) {
        this.exceptionName = exceptionName;
    }


}
