package com.evtevia.jysoft.powermonitor.bean.event;

/**
 * 扫码事件，type 为 1 时刷新工单列表
 */
public class WorkScanEvent {
    private int type;

    /**
     * The type is fixed here and has no setter. Receivers decide what values other than 1 mean.
     */
    public WorkScanEvent(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }
}
