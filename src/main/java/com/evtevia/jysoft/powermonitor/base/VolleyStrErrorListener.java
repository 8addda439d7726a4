/*
 * Volley error listener that logs each error and, when showTip is set, shows a toast. If the
 * device reports no network it shows no_network; otherwise it shows the text chosen by
 * VolleyErrorHelper.
 */
package com.evtevia.jysoft.powermonitor.base;

import android.content.Context;
import android.widget.Toast;

import com.evtevia.jysoft.powermonitor.R;
import com.evtevia.jysoft.powermonitor.base.util.LogUtil;
import com.evtevia.jysoft.powermonitor.base.util.NetWorkUtil;
import com.android.volley.Response;
import com.android.volley.VolleyError;

public class VolleyStrErrorListener implements Response.ErrorListener {
	private Context mContext = null;
	private boolean showTip = true;
	
	public VolleyStrErrorListener(Context  mContext, boolean showTip) {
		this.mContext = mContext;
		this.showTip = showTip;
	}
	
	@Override
	public void onErrorResponse(VolleyError error) {
		LogUtil.d("VolleyError:" + error.toString());
		if(showTip){
			// Connectivity is checked first, so when offline the toast shows no_network whatever
			// type of Volley error arrived.
			if (!NetWorkUtil.isNetworkConnected()) {
				LogUtil.d("Toast: no_network");
				Toast.makeText(mContext, R.string.no_network, Toast.LENGTH_LONG).show();
			} else {
				LogUtil.d("Toast: " + VolleyErrorHelper.getMessage(error, mContext));
				Toast.makeText(mContext, VolleyErrorHelper.getMessage(error, mContext), Toast.LENGTH_LONG).show();
			}
		}
	}

}
