/*
 * Callbacks a wheel view fires when scrolling starts and when it finishes.
 */
package com.evtevia.jysoft.powermonitor.component.wheelview;

/**
 * Wheel scrolled listener interface
 */
public interface OnWheelScrollListener
{
    void onScrollingStarted(WheelView wheel);

    void onScrollingFinished(WheelView wheel);
}
