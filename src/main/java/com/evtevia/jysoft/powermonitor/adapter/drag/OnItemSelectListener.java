/*
 * Receives clicks on a function row's add or remove button.
 */
package com.evtevia.jysoft.powermonitor.adapter.drag;

import android.view.View;

public interface OnItemSelectListener {
    /**
     * @param isAdd true标示 添加操作
     */
    void onItemSelect(int pos, View v, boolean isAdd);

}
