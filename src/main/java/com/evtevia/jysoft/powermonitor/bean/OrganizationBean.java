package com.evtevia.jysoft.powermonitor.bean;

/**
 * 单位（组织机构），从本地 organization 表读出
 */
public class OrganizationBean {
    /**
     * id and parentId are strings. Linking a child to its parent must compare them with equals,
     * not ==.
     */
    private String id;
    private String name;
    private String code;
    /**
     * parentId holds another organization's id. Only id, name, code and parentId can be read back;
     * type is write-only.
     */
    private String parentId;
    private String type;

    public OrganizationBean() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getParentId() {
        return parentId;
    }

    public void setParentId(String parentId) {
        this.parentId = parentId;
    }

    public void setType(String type) {
        this.type = type;
    }
}
