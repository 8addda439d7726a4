/*
 * Supplies a wheel's item count, item text by index, and maximum length.
 */
package com.evtevia.jysoft.powermonitor.component.wheelview;

public interface WheelAdapter
{
    int getItemsCount();
    String getItem(int index);
    int getMaximumLength();
}
