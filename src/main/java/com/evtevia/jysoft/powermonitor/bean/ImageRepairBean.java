package com.evtevia.jysoft.powermonitor.bean;

/**
 * 检修图片
 */
public class ImageRepairBean {
    private String thumbnail;

    public ImageRepairBean() {
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }
}
