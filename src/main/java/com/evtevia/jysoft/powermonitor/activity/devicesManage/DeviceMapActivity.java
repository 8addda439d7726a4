package com.evtevia.jysoft.powermonitor.activity.devicesManage;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.widget.Toast;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.model.LatLng;
import com.evtevia.jysoft.powermonitor.R;
import com.evtevia.jysoft.powermonitor.base.BaseActivity;
import com.evtevia.jysoft.powermonitor.base.util.LogUtil;
import com.evtevia.jysoft.powermonitor.bean.DeviceUsingBean;

/**
 * 我使用的设备的位置，展示到地图上（我申请的设备见其子类 DeviceApplyMapActivity）
 */
public class DeviceMapActivity extends BaseActivity {

    private MapView mMapView;
    private BitmapDescriptor bdDevice = BitmapDescriptorFactory.fromResource(R.drawable.work_task_icon_geo);

    public static void getInstance(Context context, DeviceUsingBean bean) {
        start(context, DeviceMapActivity.class, bean.getDeviceName(), bean.getLatitude(), bean.getLongtitude());
    }

    protected static void start(Context context, Class<?> cls, String name, String latitude, String longtitude) {
        Intent intent = new Intent(context, cls);
        intent.putExtra("name", name);
        intent.putExtra("latitude", latitude);
        intent.putExtra("longtitude", longtitude);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.current_location_layout);
        Intent intent = getIntent();

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(intent.getStringExtra("name"));
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mMapView = (MapView) findViewById(R.id.bmapView);
        BaiduMap mBaiduMap = mMapView.getMap();
        try {
            LatLng latLng = new LatLng(Double.parseDouble(intent.getStringExtra("latitude")),
                    Double.parseDouble(intent.getStringExtra("longtitude")));
            MarkerOptions oo = new MarkerOptions().position(latLng).perspective(false).zIndex(100);
            oo.icon(bdDevice).anchor(0.5f, 1.0f);
            mBaiduMap.addOverlay(oo);
            //  将该坐标点作为地图的 中点
            MapStatusUpdate msu = MapStatusUpdateFactory.newMapStatus(new MapStatus.Builder().target(latLng).build());
            mBaiduMap.setMapStatus(msu);
        } catch (Exception e) {
            LogUtil.e("", e);
            Toast.makeText(this, "未获取到位置经纬度信息", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onPause() {
        mMapView.onPause();
        super.onPause();
    }

    @Override
    protected void onResume() {
        mMapView.onResume();
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        mMapView.onDestroy();
        super.onDestroy();
        bdDevice.recycle();
    }
}
