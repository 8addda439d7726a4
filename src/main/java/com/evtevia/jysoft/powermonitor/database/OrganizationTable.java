package com.evtevia.jysoft.powermonitor.database;

/**
 * 组织机构表 organization
 */
public class OrganizationTable {
    /**
     * 查询列，OrganizationDao 按此顺序读取
     */
    public static final String[] SELECT_COLUMNS = {"id", "name", "code", "parent_id", "type"};
}
