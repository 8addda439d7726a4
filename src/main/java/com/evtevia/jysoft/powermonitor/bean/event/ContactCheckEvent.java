package com.evtevia.jysoft.powermonitor.bean.event;

/**
 * 联系方式检查事件，type 为 1 时停止版本检查服务
 */
public class ContactCheckEvent {
    /**
     * type is fixed at construction; there is no setter.
     */
    private int type;

    public ContactCheckEvent(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }
}
