/*
 * Callbacks for moving a row and for clicks inside a row.
 */
package com.evtevia.jysoft.powermonitor.adapter.drag;

import android.view.View;

public interface RecycleCallBack {
    void onMove(int sourcePos,int targetPos);
    void itemOnClick(int pos, View v);
}
