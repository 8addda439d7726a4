package com.evtevia.jysoft.powermonitor.activity.devicesManage;

import android.content.Context;

import com.evtevia.jysoft.powermonitor.bean.DeviceApplyBean;

/**
 * 我申请的设备的位置，展示到地图上
 */
public class DeviceApplyMapActivity extends DeviceMapActivity {

    public static void getInstance(Context context, DeviceApplyBean bean) {
        start(context, DeviceApplyMapActivity.class, bean.getDeviceName(), bean.getLatitude(), bean.getLongtitude());
    }
}
