package com.evtevia.jysoft.powermonitor.bean;

/**
 * 使用帮助列表项
 */
public class UseHelpListBean {
    private String versionName;
    /**
     * filePath is null until set.
     */
    private String filePath;

    public UseHelpListBean() {
    }

    public String getVersionName() {
        return versionName;
    }

    public void setVersionName(String versionName) {
        this.versionName = versionName;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }
}
