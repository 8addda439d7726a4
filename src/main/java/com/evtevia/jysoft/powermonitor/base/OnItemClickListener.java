/*
 * A callback for a click on a list row, given its position and view.
 */
package com.evtevia.jysoft.powermonitor.base;

import android.view.View;

public interface OnItemClickListener {
	public abstract void onItemClick(int position, View view);
}
