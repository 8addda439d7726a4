package com.evtevia.jysoft.powermonitor.bean;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

/**
 * 通知公告
 */
public class NoticeBean implements Parcelable {
    private String id;
    private String type;
    private String title;
    private String createby;
    private long createTime;
    private String noticeNum;
    private List<NoticeDetailBean> noticeDetails;

    public NoticeBean() {
    }

    /**
     * Fields must be read in exactly the order writeToParcel writes them. A Parcel carries no
     * field names, so moving one read shifts every later value.
     */
    protected NoticeBean(Parcel in) {
        id = in.readString();
        type = in.readString();
        title = in.readString();
        createby = in.readString();
        createTime = in.readLong();
        noticeNum = in.readString();
        // A null noticeDetails is written as a marker and read back as null, not as an empty list.
        noticeDetails = in.createTypedArrayList(NoticeDetailBean.CREATOR);
    }

    @Override
    public int describeContents() {
        // Returns 0 because no file descriptors are written into the parcel.
        return 0;
    }

    /**
     * Writes the fields in the order the Parcel constructor reads them.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(type);
        dest.writeString(title);
        dest.writeString(createby);
        dest.writeLong(createTime);
        dest.writeString(noticeNum);
        // Each item is flattened with NoticeDetailBean.writeToParcel. Changing that layout changes
        // this one as well.
        dest.writeTypedList(noticeDetails);
    }

    /**
     * Android finds this field by reflection, so it must stay public, static, final and named
     * CREATOR.
     */
    public static final Creator<NoticeBean> CREATOR = new Creator<NoticeBean>() {
        @Override
        public NoticeBean createFromParcel(Parcel in) {
            return new NoticeBean(in);
        }

        @Override
        public NoticeBean[] newArray(int size) {
            return new NoticeBean[size];
        }
    };

    public void setId(String id) {
        this.id = id;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setCreateby(String createby) {
        this.createby = createby;
    }

    public long getCreateTime() {
        return createTime;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    public String getNoticeNum() {
        return noticeNum;
    }

    public void setNoticeNum(String noticeNum) {
        this.noticeNum = noticeNum;
    }

    public List<NoticeDetailBean> getNoticeDetails() {
        return noticeDetails;
    }

    public void setNoticeDetails(List<NoticeDetailBean> noticeDetails) {
        this.noticeDetails = noticeDetails;
    }
}
