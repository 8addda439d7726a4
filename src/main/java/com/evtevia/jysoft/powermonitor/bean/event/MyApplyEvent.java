package com.evtevia.jysoft.powermonitor.bean.event;

/**
 * 我的工器具申请变更事件，type 为 1 时刷新申请列表
 */
public class MyApplyEvent {
    private int type;

    /**
     * The type is fixed here and has no setter. Receivers decide what values other than 1 mean.
     */
    public MyApplyEvent(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }
}
