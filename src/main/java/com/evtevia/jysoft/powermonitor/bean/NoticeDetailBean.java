package com.evtevia.jysoft.powermonitor.bean;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 通知附件
 */
public class NoticeDetailBean implements Parcelable {
    private String id;
    private String noticeId;
    private String srcUrl;
    private String viewUrl;
    private String fileName;

    public NoticeDetailBean() {
    }

    /**
     * Reads must follow the write order in writeToParcel exactly. These records are also embedded
     * in a NoticeBean parcel, so a mismatch corrupts the enclosing notice too.
     */
    protected NoticeDetailBean(Parcel in) {
        id = in.readString();
        noticeId = in.readString();
        srcUrl = in.readString();
        viewUrl = in.readString();
        fileName = in.readString();
    }

    @Override
    public int describeContents() {
        // Returns 0 because no file descriptors are written.
        return 0;
    }

    /**
     * Writes the fields in the order the Parcel constructor reads them.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(noticeId);
        dest.writeString(srcUrl);
        dest.writeString(viewUrl);
        dest.writeString(fileName);
    }

    /**
     * Android finds this field by name, and NoticeBean reads its list through it. Renaming it or
     * making it non-static breaks both.
     */
    public static final Creator<NoticeDetailBean> CREATOR = new Creator<NoticeDetailBean>() {
        @Override
        public NoticeDetailBean createFromParcel(Parcel in) {
            return new NoticeDetailBean(in);
        }

        @Override
        public NoticeDetailBean[] newArray(int size) {
            return new NoticeDetailBean[size];
        }
    };

    public void setId(String id) {
        this.id = id;
    }

    public void setNoticeId(String noticeId) {
        this.noticeId = noticeId;
    }

    public void setSrcUrl(String srcUrl) {
        this.srcUrl = srcUrl;
    }

    public String getViewUrl() {
        return viewUrl;
    }

    public void setViewUrl(String viewUrl) {
        this.viewUrl = viewUrl;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }
}
