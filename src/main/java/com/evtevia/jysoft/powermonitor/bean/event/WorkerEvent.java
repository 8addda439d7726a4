package com.evtevia.jysoft.powermonitor.bean.event;

/**
 * 工作负责人分配事件，type 为 1 时刷新分配列表
 */
public class WorkerEvent {
    private int type;

    /**
     * The type is fixed here and has no setter. Receivers decide what values other than 1 mean.
     */
    public WorkerEvent(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }
}
