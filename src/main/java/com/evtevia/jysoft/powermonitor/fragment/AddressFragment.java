/*
 * Shows the user's current position on a Baidu map with a single marker. The fragment registers a
 * location listener and applies the client options before starting the client. It picks the zoom
 * level from the length of the user's organisation code, then centres the map on the last saved
 * coordinates or on a fixed default. Each location result is handled by the inner listener, which
 * centres and zooms the map on the first good fix only, saves the coordinates and redraws the
 * marker. The refresh view and the fragment's resume, pause and destroy callbacks start, stop or
 * release the client, the map view and the shared marker icon.
 */
package com.evtevia.jysoft.powermonitor.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.model.LatLng;
import com.evtevia.jysoft.powermonitor.AppHelper;
import com.evtevia.jysoft.powermonitor.R;
import com.evtevia.jysoft.powermonitor.base.BaseFragment;
import com.evtevia.jysoft.powermonitor.base.util.LogUtil;
import com.evtevia.jysoft.powermonitor.base.util.SPUtil;
import com.evtevia.jysoft.powermonitor.constant.Constants;

public class AddressFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Used only to set the marker's zIndex to MAX_POINTS * 3 = 300000, which puts it above
     * overlays with lower z-indexes.
     */
    private static final int MAX_POINTS = 100000;
    private LatLng curLL;

    private BaiduMap mBaiduMap;
    private MapView mMapView;

    public LocationClient mLocationClient = null;
    public BDLocationListener myListener = null;
    /**
     * Latches to true after the first good fix, so only that fix moves the camera, applies mapZoom
     * and shows the address toast. Later fixes only move the marker. It is never reset, so it
     * stays true for the life of the fragment instance.
     */
    private boolean zoomed = false;
    /**
     * Default zoom level. It is changed by initMap and applied only once, by the listener's first
     * good fix, because initView and refresh set just the map target.
     */
    private float mapZoom = 12.0f;

    /**
     * Built once when the fragment is constructed and reused for every marker. That is why it is
     * recycled in onDestroy and not in onDestroyView.
     */
    private BitmapDescriptor bdCurLoc = BitmapDescriptorFactory.fromResource(R.drawable.current_map_point);

    public static AddressFragment newInstance() {
        Bundle args = new Bundle();
        AddressFragment fragment = new AddressFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_address, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initMap();
        initView(view);
    }

    /**
     * The listener is registered and the options are set before start(), so the first result goes
     * to MyLocationListener with the one-shot, address-enabled settings.
     */
    private void initMap() {
        //定位初始化
        mLocationClient = new LocationClient(getActivity());

        myListener = new MyLocationListener();
        //注册监听函数
        mLocationClient.registerLocationListener(myListener);
        initLocation();

        //按单位编码长度设置地图缩放级别
        String myOrgCode = AppHelper.getKeyValue("user_org_code");
        // Organisation code length picks the zoom: for example "3401" has length 4 and gives 12.0.
        // Lengths other than 2, 4 or 6 keep the default 12.0.
        if (myOrgCode.length() == 2) {
            mapZoom = 9.0f;
        } else if (myOrgCode.length() == 4) {
            mapZoom = 12.0f;
        } else if (myOrgCode.length() == 6) {
            mapZoom = 14.0f;
        }
        mLocationClient.start();

    }

    /**
     * Centres the map without changing its zoom. Coordinates stored by an earlier fix take
     * priority over the default location, and both keys must be present.
     */
    private void initView(View view) {
        mMapView = view.findViewById(R.id.bmapView);
        mBaiduMap = mMapView.getMap();

        View tvRfresh = view.findViewById(R.id.tv_refresh);
        tvRfresh.setOnClickListener(this);

        // 地图初始化定位
        LatLng targetLL;
        if (SPUtil.containKey(getActivity(), "data_key_loc_lat")
                && SPUtil.containKey(getActivity(), "data_key_loc_lng")) {
            // The values are read back as strings and parsed. The "0" defaults are used only if a
            // key disappears between the containKey checks and these reads.
            String lat = (String) SPUtil.get(getActivity(), "data_key_loc_lat", "0");
            String lng = (String) SPUtil.get(getActivity(), "data_key_loc_lng", "0");
            targetLL = new LatLng(Double.parseDouble(lat),
                    Double.parseDouble(lng));
        } else {
            targetLL = Constants.B_LATLNG_HEFEI;
        }
        MapStatusUpdate msu = MapStatusUpdateFactory.newMapStatus(new MapStatus.Builder()
                .target(targetLL)
                .build());
        mBaiduMap.setMapStatus(msu);
    }

    /**
     * Restarts location on every resume, so returning to the screen asks for a fresh one-shot fix.
     */
    @Override
    public void onResume() {
        //在fragment执行onResume时执行mMapView. onResume()，实现地图生命周期管理
        mMapView.onResume();
        mLocationClient.start();
        super.onResume();
    }

    /**
     * Stops location requests while the fragment is not in the foreground. The map view is paused
     * in step with it.
     */
    @Override
    public void onPause() {
        //在fragment执行onPause时执行mMapView. onPause()，实现地图生命周期管理
        mMapView.onPause();
        mLocationClient.stop();
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        // The client is stopped and unregistered before the map view of this view is destroyed.
        mLocationClient.stop();
        mLocationClient.unRegisterLocationListener(myListener);
        //在fragment执行onDestroy时执行mMapView.onDestroy()，实现地图生命周期管理
        mMapView.onDestroy();
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        // The icon is shared across view recreations, so it is recycled only with the fragment.
        super.onDestroy();
        bdCurLoc.recycle();
    }

    // 初始化定位
    private void initLocation() {
        LocationClientOption option = new LocationClientOption();
        option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);//设置定位模式为高精度
        option.setCoorType("bd09ll");//设置返回的定位结果坐标系
        // A scan span of 0 asks for a single fix per start(). Because of this, refresh and
        // onResume have to call start() again to get a new position.
        int span = 0; // 只做一次定位
        option.setScanSpan(span);//设置发起定位请求的间隔
        option.setIsNeedAddress(true);//需要地址信息
        option.setOpenGps(true);//使用gps
        option.setLocationNotify(false);//gps有效时不按固定频率输出GPS结果
        option.setIgnoreKillProcess(true);//stop的时候不杀死定位进程
        option.setEnableSimulateGps(true);
        option.setIsNeedLocationDescribe(false);//不需要位置语义化结果
        option.setIsNeedLocationPoiList(false);//不需要POI结果
        mLocationClient.setLocOption(option);
    }

    @Override
    public void onClick(View v) {
        refresh();
    }

    /**
     * Stopping before starting forces a new one-shot request. Clearing the map removes the old
     * marker until the new result draws one.
     */
    private void refresh() {
        mLocationClient.stop();
        mBaiduMap.clear();
        mLocationClient.start();

        // Recentres on the stored coordinates at once. The new fix arrives asynchronously through
        // the listener, so this is usually the previous position.
        LatLng targetLL;
        if (SPUtil.containKey(getActivity(), "data_key_loc_lat")
                && SPUtil.containKey(getActivity(), "data_key_loc_lng")) {
            String lat = (String) SPUtil.get(getActivity(), "data_key_loc_lat", "0");
            String lng = (String) SPUtil.get(getActivity(), "data_key_loc_lng", "0");
            targetLL = new LatLng(Double.parseDouble(lat),
                    Double.parseDouble(lng));
        } else {
            targetLL = Constants.B_LATLNG_HEFEI;
        }
        MapStatusUpdate msu = MapStatusUpdateFactory.newMapStatus(new MapStatus.Builder()
                .target(targetLL)
                .build());
        mBaiduMap.setMapStatus(msu);
    }


    /**
     * 绘制当前位置方法
     * */
    public class MyLocationListener implements BDLocationListener {
        /**
         * Handles every location result. GPS, network and offline fixes count as success. Server,
         * network and criteria errors only log, and the last two also show a toast. Any other type
         * is ignored.
         */
        @Override
        public void onReceiveLocation(BDLocation location) {
            boolean result = false;

            // A GPS fix is treated as good enough, so the client is stopped and no further results
            // arrive until the next start().
            if (location.getLocType() == BDLocation.TypeGpsLocation) {
                mLocationClient.stop();
                result = true;
            } else if (location.getLocType() == BDLocation.TypeNetWorkLocation) {
                result = true;
            } else if (location.getLocType() == BDLocation.TypeOffLineLocation) {
                result = true;
            } else if (location.getLocType() == BDLocation.TypeServerError) {
                LogUtil.d("服务端网络定位失败，可以反馈IMEI号和大体定位时间到loc-bugs@baidu.com，会有人追查原因");
            } else if (location.getLocType() == BDLocation.TypeNetWorkException) {
                LogUtil.d("网络不同导致定位失败，请检查网络是否通畅");
                Toast.makeText(getActivity(), "网络定位失败，请检查网络是否通畅", Toast.LENGTH_SHORT).show();
            } else if (location.getLocType() == BDLocation.TypeCriteriaException) {
                LogUtil.d("无法获取有效定位依据导致定位失败，一般是由于手机的原因，处于飞行模式下一般会造成这种结果，可以试着重启手机");
                Toast.makeText(getActivity(), "定位失败，请检查手机GPS是否打开，或者检查定位权限是否开启", Toast.LENGTH_SHORT).show();

            }
            if (result) {
                LogUtil.d("当前位置：" + location.getAddrStr());
                curLL = new LatLng(location.getLatitude(), location.getLongitude());
                // Only the first successful fix after the fragment is created moves the camera
                // with zoom and announces the address. Later fixes leave the user's pan and zoom
                // alone.
                if (!zoomed) {
                    MapStatusUpdate msu = MapStatusUpdateFactory.newMapStatus(new MapStatus.Builder()
                            .target(curLL)
                            .zoom(mapZoom)
                            .build());
                    mBaiduMap.setMapStatus(msu);

                    Toast.makeText(getActivity(), "您的位置：" + location.getAddrStr(), Toast.LENGTH_LONG).show();
                    zoomed = true;
                }
                // Saved under the same key names that initView and refresh read back through
                // SPUtil to centre the map on the next start or refresh.
                AppHelper.saveKeyValue("data_key_loc_lat", location.getLatitude());
                AppHelper.saveKeyValue("data_key_loc_lng", location.getLongitude());


                // The extra bundle travels with the marker. infoType 3 and the address string let
                // marker handlers identify this overlay as the current-position marker.
                Bundle infoCur = new Bundle();
                infoCur.putInt("infoType", 3);
                infoCur.putString("myAddress", location.getAddrStr());
                // An anchor of (0.5, 1.0) puts the bottom-centre of the icon on the coordinate, so
                // the pin's tip marks the position.
                MarkerOptions ooCur = new MarkerOptions()
                        .position(curLL)
                        .perspective(false)
                        .zIndex(MAX_POINTS * 3)
                        .extraInfo(infoCur)
                        .icon(bdCurLoc)
                        .anchor(0.5f, 1.0f);
                // Clearing first keeps at most one current-position marker, even when several
                // results arrive before the client stops.
                mBaiduMap.clear();
                mBaiduMap.addOverlay(ooCur);

            }
        }
    }

}
