package com.evtevia.jysoft.powermonitor.bean.event;

/**
 * 作业人员（人脸识别结果，JSON 数组文本）变更事件
 */
public class WorkMemberEvent {
    private String member;

    /**
     * The text is kept as passed. No JSON parsing or validation happens here.
     */
    public WorkMemberEvent(String member) {
        this.member = member;
    }

    public String getMember() {
        return member;
    }
}
