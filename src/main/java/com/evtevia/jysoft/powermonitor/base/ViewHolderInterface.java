/*
 * Callback that binds the item at a given position onto a view.
 */
package com.evtevia.jysoft.powermonitor.base;

import android.view.View;

public interface ViewHolderInterface {
	public void initView(int position,View view);
}
