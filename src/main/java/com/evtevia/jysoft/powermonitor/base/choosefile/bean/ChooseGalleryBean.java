/*
 * Pairs a media row's id with its file path, as read from a gallery cursor by ChooseDao.
 */
package com.evtevia.jysoft.powermonitor.base.choosefile.bean;

public class ChooseGalleryBean {
    private final int galleryId;
    private final String galleryPath;
    
    public ChooseGalleryBean(int _galleryId, String _galleryPath) {
        this.galleryId = _galleryId;
        this.galleryPath = _galleryPath;
    }

    public int getGalleryId() {
        return galleryId;
    }

    public String getGalleryPath() {
        return galleryPath;
    }

}
