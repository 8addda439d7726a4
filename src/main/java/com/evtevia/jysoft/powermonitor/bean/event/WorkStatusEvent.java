package com.evtevia.jysoft.powermonitor.bean.event;

/**
 * 工单状态变更事件
 */
public class WorkStatusEvent {
    private int type;

    /**
     * The type is set once here. Receivers match on this event's class.
     */
    public WorkStatusEvent(int type) {
        this.type = type;
    }
}
