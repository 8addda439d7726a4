package com.evtevia.jysoft.powermonitor.adapter.drag;

/**
 * Lets a holder restyle itself when a drag starts and when it ends.
 */
public interface DragHolderCallBack {
    /**拖拽结束 设置样式*/
    public void onClear();
    /**拖拽刚开始 设置样式*/
    public void onSelect();
}
