package com.evtevia.jysoft.powermonitor.bean;

import java.util.List;

/**
 * 作业异常信息
 */
public class ExceptionBean {
    private int id;
    private String workId;
    private String workNo;
    private String exceptionName;
    private String exceptionType;
    /**
     * exceptionStatus is an int, while exceptionType and level are strings. Each needs its own
     * kind of comparison.
     */
    private int exceptionStatus;
    private long exceptionTime;
    private String level;
    private String remark;
    /**
     * imageList is null until set. The getter returns this same list, not a copy, so callers must
     * null-check it, and edits made through it change this bean.
     */
    private List<ImageBean> imageList;

    public ExceptionBean() {
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getWorkId() {
        return workId;
    }

    public void setWorkId(String workId) {
        this.workId = workId;
    }

    public String getWorkNo() {
        return workNo;
    }

    public void setWorkNo(String workNo) {
        this.workNo = workNo;
    }

    public String getExceptionName() {
        return exceptionName;
    }

    public void setExceptionName(String exceptionName) {
        this.exceptionName = exceptionName;
    }

    public void setExceptionType(String exceptionType) {
        this.exceptionType = exceptionType;
    }

    public void setExceptionStatus(int exceptionStatus) {
        this.exceptionStatus = exceptionStatus;
    }

    public long getExceptionTime() {
        return exceptionTime;
    }

    public void setExceptionTime(long exceptionTime) {
        this.exceptionTime = exceptionTime;
    }

    public void setLevel(String level) {
        this.level = level;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public List<ImageBean> getImageList() {
        return imageList;
    }

    public void setImageList(List<ImageBean> imageList) {
        this.imageList = imageList;
    }

    /**
     * 异常图片
     */
    public static class ImageBean {
        /**
         * The nested class is static, so an ImageBean can be created without an enclosing
         * ExceptionBean.
         */
        private int id;
        private int exceptionId;
        /**
         * Only exceptionViewPath has a getter. exceptionPath, id, exceptionId and status can be
         * set but not read back through this class.
         */
        private String exceptionPath;
        private String exceptionViewPath;
        private int status;

        public void setId(int id) {
            this.id = id;
        }

        public void setExceptionId(int exceptionId) {
            this.exceptionId = exceptionId;
        }

        public void setExceptionPath(String exceptionPath) {
            this.exceptionPath = exceptionPath;
        }

        public String getExceptionViewPath() {
            return exceptionViewPath;
        }

        public void setExceptionViewPath(String exceptionViewPath) {
            this.exceptionViewPath = exceptionViewPath;
        }

        public void setStatus(int status) {
            this.status = status;
        }
    }
}
