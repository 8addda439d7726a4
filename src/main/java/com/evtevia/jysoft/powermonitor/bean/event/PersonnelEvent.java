package com.evtevia.jysoft.powermonitor.bean.event;

/**
 * 人员信息变更事件，type 为 1 时刷新人员列表
 */
public class PersonnelEvent {
    private int type;

    /**
     * The type is fixed here and has no setter. Receivers decide what values other than 1 mean.
     */
    public PersonnelEvent(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }
}
