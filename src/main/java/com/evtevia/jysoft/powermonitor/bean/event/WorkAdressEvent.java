package com.evtevia.jysoft.powermonitor.bean.event;

/**
 * 作业地点确认事件，type 为 1 时开工
 */
public class WorkAdressEvent {
    private int type;

    /**
     * The type is fixed here and has no setter. Receivers decide what values other than 1 mean.
     */
    public WorkAdressEvent(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }
}
