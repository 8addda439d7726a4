package com.evtevia.jysoft.powermonitor.bean.event;

/**
 * 作业审核事件，type 为 1 时刷新审核列表
 */
public class WorkAuditEvent {
    private int type;

    /**
     * The type is fixed here and has no setter. Receivers decide what values other than 1 mean.
     */
    public WorkAuditEvent(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }
}
