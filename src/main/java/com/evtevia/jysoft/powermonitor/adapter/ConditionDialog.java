/*
 * Shows a list of `ConditionBean` items in the list dialog supplied by `BaseListDialog`.
 * `getInstance` is the only way to build one: the private constructor loads the data into
 * `itemAdapter` and sizes the window, then the factory attaches the click listener.
 */
package com.evtevia.jysoft.powermonitor.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.Display;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;

import com.evtevia.jysoft.powermonitor.bean.ConditionBean;
import com.evtevia.jysoft.powermonitor.component.BaseListDialog;

import java.util.List;

public class ConditionDialog extends BaseListDialog {

    public static ConditionDialog getInstance(Context context, List<ConditionBean> data, MenuItemClickListener<ConditionBean> listener ){
        ConditionDialog dialog=new ConditionDialog(context,data);
        dialog.setMenuItemClickListener(listener);
        return dialog;
    }

    private ConditionDialog(@NonNull Context context,List<ConditionBean> data) {
        super(context);
        itemAdapter.setData(data);
        Window window=getWindow();
        WindowManager manager = window.getWindowManager();
        Display display = manager.getDefaultDisplay();
        WindowManager.LayoutParams params = window.getAttributes();
        // Multiplying before dividing keeps integer precision. A 1080 px wide display gives 1080 *
        // 8 / 9 = 960 px, centred by the gravity set below.
        params.width = display.getWidth() * 8 / 9;
        window.setAttributes(params);
        window.setGravity(Gravity.CENTER);
    }

}
