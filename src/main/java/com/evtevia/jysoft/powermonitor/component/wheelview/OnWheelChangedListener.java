/*
 * Callback reporting a wheel's value change, passing old and new values.
 */
package com.evtevia.jysoft.powermonitor.component.wheelview;

public interface OnWheelChangedListener
{
    void onChanged(WheelView wheel, int oldValue, int newValue);
}
