package com.evtevia.jysoft.powermonitor.component.wheelview;

/**
 * Wheel clicked listener interface
 */
public interface OnWheelClickedListener
{
    /**
     * Receives the wheel that was clicked and the index of its item.
     */
    void onItemClicked(WheelView wheel, int itemIndex);
}
