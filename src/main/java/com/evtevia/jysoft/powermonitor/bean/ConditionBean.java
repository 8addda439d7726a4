package com.evtevia.jysoft.powermonitor.bean;

/**
 * 筛选条件项：key 为编码，value 为显示名称，id 为单位等的主键（可为空）
 */
public class ConditionBean {
    private String key;
    private String value;
    private String id;

    /**
     * Fields are fixed at construction; with this constructor id stays null.
     */
    public ConditionBean(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public ConditionBean(String key, String value, String id) {
        this.key = key;
        this.value = value;
        this.id = id;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }

    public String getId() {
        return id;
    }
}
