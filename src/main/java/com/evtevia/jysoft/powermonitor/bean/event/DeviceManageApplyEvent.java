package com.evtevia.jysoft.powermonitor.bean.event;

/**
 * 工器具申请筛选条件事件
 */
public class DeviceManageApplyEvent {
    private String id;//单位ID
    private String name;//设备名称
    private String status;//在线状态
    private boolean all;//是否包含下级单位
    private String electricity;//电量

    /**
     * Four string arguments sit next to each other. Passing them in the wrong order still
     * compiles, so callers must follow id, name, status, all, electricity.
     */
    public DeviceManageApplyEvent(String id, String name, String status, boolean all, String electricity) {
        this.id = id;
        this.name = name;
        this.status = status;
        this.all = all;
        this.electricity = electricity;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getStatus() {
        return status;
    }

    public boolean isAll() {
        return all;
    }

    public String getElectricity() {
        return electricity;
    }
}
