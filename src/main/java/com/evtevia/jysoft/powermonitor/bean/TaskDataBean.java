package com.evtevia.jysoft.powermonitor.bean;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 工单/监督任务的文件数据（照片、录音等）。按 createTime 升序排序。
 */
public class TaskDataBean implements Parcelable, Comparable<TaskDataBean> {
    private String id;//主键
    private String taskId;//工单或监督任务ID
    private int type;
    private int category;
    private int committed;//是否已提交 1:已提交
    private String content;//文件信息（JSON文本）
    private long createTime;
    private int fileType;
    /**
     * uploadTime stays 0 until set, which reads the same as "not uploaded".
     */
    private long uploadTime;
    private int timeType;
    private int fileStatus;

    public TaskDataBean() {
    }

    /**
     * Fields must be read in exactly the order writeToParcel writes them. Swapping two reads of
     * the same type, such as two ints, gives no error, only wrong values.
     */
    protected TaskDataBean(Parcel in) {
        id = in.readString();
        taskId = in.readString();
        type = in.readInt();
        category = in.readInt();
        committed = in.readInt();
        content = in.readString();
        createTime = in.readLong();
        fileType = in.readInt();
        uploadTime = in.readLong();
        timeType = in.readInt();
        fileStatus = in.readInt();
    }

    /**
     * Returns 0 because no file descriptors are written.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes the fields in the order the Parcel constructor reads them.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(taskId);
        dest.writeInt(type);
        dest.writeInt(category);
        dest.writeInt(committed);
        dest.writeString(content);
        dest.writeLong(createTime);
        dest.writeInt(fileType);
        dest.writeLong(uploadTime);
        dest.writeInt(timeType);
        dest.writeInt(fileStatus);
    }

    /**
     * Android finds this field by name, so it must stay public, static, final and named CREATOR.
     */
    public static final Creator<TaskDataBean> CREATOR = new Creator<TaskDataBean>() {
        @Override
        public TaskDataBean createFromParcel(Parcel in) {
            return new TaskDataBean(in);
        }

        @Override
        public TaskDataBean[] newArray(int size) {
            return new TaskDataBean[size];
        }
    };

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTaskId() {
        return taskId;
    }

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getCategory() {
        return category;
    }

    public void setCategory(int category) {
        this.category = category;
    }

    public int getCommitted() {
        return committed;
    }

    public void setCommitted(int committed) {
        this.committed = committed;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public long getCreateTime() {
        return createTime;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    public int getFileType() {
        return fileType;
    }

    public void setFileType(int fileType) {
        this.fileType = fileType;
    }

    public long getUploadTime() {
        return uploadTime;
    }

    public void setUploadTime(long uploadTime) {
        this.uploadTime = uploadTime;
    }

    public int getTimeType() {
        return timeType;
    }

    public void setTimeType(int timeType) {
        this.timeType = timeType;
    }

    public int getFileStatus() {
        return fileStatus;
    }

    public void setFileStatus(int fileStatus) {
        this.fileStatus = fileStatus;
    }

    /**
     * 按创建时间升序
     */
    @Override
    public int compareTo(TaskDataBean another) {
        // Explicit comparison avoids casting a long difference to int. For example,
        // (int)(4294967296L - 0L) is 0 and would wrongly report equal times. An argument of null
        // throws NullPointerException.
        if (createTime == another.createTime) {
            return 0;
        }
        // Beans with the same createTime compare as 0, so a TreeSet keeps only one of them.
        // Collections.sort is stable and keeps their earlier order.
        return createTime < another.createTime ? -1 : 1;
    }
}
