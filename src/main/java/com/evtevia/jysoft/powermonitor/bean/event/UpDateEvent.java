package com.evtevia.jysoft.powermonitor.bean.event;

/**
 * 版本更新事件：type 1 有新版本，2 下载进度，3 下载失败
 */
public class UpDateEvent {
    private int type;
    private Integer progress;
    private String releaseNote;
    private String downloadURL;
    private String isUpdateFlag;

    /**
     * Progress and the three strings all stay null for events built this way.
     */
    public UpDateEvent(int type) {
        this.type = type;
    }

    /**
     * Progress is boxed, so it is null for events built by the other constructors.
     */
    public UpDateEvent(int type, Integer progress) {
        this.type = type;
        this.progress = progress;
    }

    /**
     * Progress stays null here. These strings are stored as passed, without checks.
     */
    public UpDateEvent(int type, String releaseNote, String downloadURL, String isUpdateFlag) {
        this.type = type;
        this.releaseNote = releaseNote;
        this.downloadURL = downloadURL;
        this.isUpdateFlag = isUpdateFlag;
    }

    public int getType() {
        return type;
    }

    public Integer getProgress() {
        return progress;
    }

    public String getReleaseNote() {
        return releaseNote;
    }

    public String getDownloadURL() {
        return downloadURL;
    }

    public String getIsUpdateFlag() {
        return isUpdateFlag;
    }
}
