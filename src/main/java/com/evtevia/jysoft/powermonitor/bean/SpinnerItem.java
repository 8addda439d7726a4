package com.evtevia.jysoft.powermonitor.bean;

/**
 * 下拉框选项：key 为编码，value 为显示名称
 */
public class SpinnerItem {
    /**
     * There are no setters and no no-arg constructor. Mappers that need a default constructor
     * cannot build this class.
     */
    private String key;
    private String value;

    public SpinnerItem(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }
}
