package com.evtevia.jysoft.powermonitor.bean;

/**
 * 首页功能项。以 fastjson 保存为 JSON，读回时需要无参构造和 setter。
 */
public class FunctionItem {
    private String name;//功能名称
    /**
     * This holds an Android resource ID saved inside JSON. After the resources change, a restored
     * item may point to a different icon.
     */
    private int url;//图标资源ID
    /**
     * Type 2 is not among the listed values.
     */
    private int type;//0:可移除 1:可添加 3:编辑按钮
    private int roleType;//1:功能项 其他:标题

    public FunctionItem() {
    }

    public FunctionItem(String name, int url, int type, int roleType) {
        this.name = name;
        this.url = url;
        this.type = type;
        this.roleType = roleType;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getUrl() {
        return url;
    }

    public void setUrl(int url) {
        this.url = url;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getRoleType() {
        return roleType;
    }

    public void setRoleType(int roleType) {
        this.roleType = roleType;
    }
}
