/*
 * Shows a work item's recorded location on a Baidu map and lets the user place a draggable
 * correction marker inside a fixed-radius circle around it. onCreate reads the work id, initView
 * builds the toolbar button and a starting map view, and initData posts a request whose success
 * handler draws the location marker and circle and then calls setMapListener. Taps and drags are
 * handled only after that call, so the click and drag logic can rely on mLatLng being set. Each
 * tap or drag end is checked against the same center and radius, and a drag that ends out of range
 * snaps back to the position saved in outRangeBackMap when the drag began.
 */
package com.evtevia.jysoft.powermonitor.activity;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.CircleOptions;
import com.baidu.mapapi.map.MapPoi;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.map.Stroke;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.utils.SpatialRelationUtil;
import com.evtevia.jysoft.powermonitor.AppApplication;
import com.evtevia.jysoft.powermonitor.AppHelper;
import com.evtevia.jysoft.powermonitor.R;
import com.evtevia.jysoft.powermonitor.base.BaseActivity;
import com.evtevia.jysoft.powermonitor.base.CustomPostRequest;
import com.evtevia.jysoft.powermonitor.base.VolleyJSONObjectListener;
import com.evtevia.jysoft.powermonitor.base.VolleyStrErrorListener;
import com.evtevia.jysoft.powermonitor.base.util.DialogHelper;
import com.evtevia.jysoft.powermonitor.base.util.LogUtil;
import com.android.volley.VolleyError;
import com.evtevia.jysoft.powermonitor.constant.Constants;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 位置矫正功能
 */
public class PositonCorrectActivity extends BaseActivity {
    private ProgressDialog waitingDlg = null;
    private MapView mMapView;
    private BaiduMap mBaiduMap;
    /**
     * Location returned by the server and center of the allowed circle; null until the request
     * succeeds.
     */
    private LatLng mLatLng;
    public LocationClient mLocationClient = null;
    public BDLocationListener myListener = null;
    private LatLng curLL;
    private View actionView;
    /**
     * Used both for the drawn circle and for every containment check, so the visible boundary and
     * the accepted area always match; changing it here changes both.
     */
    private int Circle_radius = 5000;
    String work_id;
    TextView uploadPositonBtn;
    /**
     * Holds a single entry, "lastPosition", overwritten at each drag start and read at drag end to
     * put an out-of-range marker back.
     */
    Map<String, LatLng> outRangeBackMap = new HashMap<>();
    /**
     * Current correction marker; a tap inside the circle removes it before adding a new one, so
     * taps leave at most one correction marker on the map.
     */
    Marker markerA;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.position_correct_layout);
        work_id = getIntent().getStringExtra("workId");
        initView();
        initData();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // actionView is inflated in initView, which onCreate runs before the menu is built, so the
        // upload button appears as an always-shown action.
        menu.add(Menu.FIRST, 4152, 1, "").setActionView(actionView)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return true;
    }

    private void initView() {

        Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
        toolbar.setTitle("位置信息");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        actionView = getLayoutInflater().inflate(R.layout.top_right_btn_layout,null,false);
        uploadPositonBtn = (TextView)actionView.findViewById(R.id.btn_change_status);
        uploadPositonBtn.setVisibility(View.VISIBLE);
        uploadPositonBtn.setText("上传矫正坐标位置");

        mMapView = (MapView) findViewById(R.id.bmapView);
        mBaiduMap = mMapView.getMap();
        // Starts the map on a fixed constant target; the success handler in initData recenters it
        // once the real location is known.
        MapStatusUpdate msu1 = MapStatusUpdateFactory.newMapStatus(new MapStatus.Builder()
                .target(Constants.B_LATLNG_HEFEI)
                .build());
        mBaiduMap.setMapStatus(msu1);

        uploadPositonBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                upLoadCorrectPosition();
            }
        });
    }

    private void initData(){
        // Requests the location for work_id with the stored access token; the result arrives later
        // in success, fail or onErrorResponse, and each of them dismisses the waiting dialog.
        String url = Constants.SERVICE_QUERY_WORKER_LOCATION;
        Map<String, String> params = new HashMap<String, String>();
        params.put("workId", work_id);
        params.put("accessToken", AppHelper.getAccessToken());
        CustomPostRequest newsReq = new CustomPostRequest(url, new VolleyJSONObjectListener(this, true) {
            @Override
            protected void fail() {
                super.fail();
                dismissWaitingDlg();
            }
            @Override
            public void success(JSONObject response) {
                LogUtil.d("获取位置信息成功");
                dismissWaitingDlg();
                try{
                    JSONArray locArray = response.optJSONObject("response").optJSONArray("coordinate");
                    if(locArray != null && locArray.length() > 0){
                        JSONObject locObj = locArray.optJSONObject(0);
                        // Only the first entry of the coordinate array is used. The values arrive
                        // as strings; a missing field makes optString return an empty string,
                        // parseDouble then throws, and the catch below logs it before any marker,
                        // circle or listener is added.
                        mLatLng = new LatLng(Double.parseDouble(locObj.optString("latitude")),Double.parseDouble(locObj.optString("longitude")));

                        MarkerOptions oo = new MarkerOptions().position(mLatLng).perspective(false).zIndex(100);
                        // Anchor (0.5, 1.0) pins the icon's bottom center to the point, so the tip
                        // of the pin marks the location.
                        oo.icon(bdWorkTask).anchor(0.5f, 1.0f);
                        mBaiduMap.addOverlay(oo);

                        MapStatusUpdate msu2 = MapStatusUpdateFactory.newMapStatus(new MapStatus.Builder()
                                .target(mLatLng)
                                .zoom(14f)
                                .build());

                        mBaiduMap.setMapStatus(msu2);
                        // Fill and stroke share the same RGB with different alpha, giving a
                        // translucent area with a more opaque edge.
                        OverlayOptions ooCircle = new CircleOptions().fillColor(0x2201A4F1)
                                .center(mLatLng).stroke(new Stroke(5, 0xAA01A4F1))
                                .radius(Circle_radius);
                        mBaiduMap.addOverlay(ooCircle);
                        // Disables the tilt gesture once the marker and circle are shown.
                        mBaiduMap.getUiSettings().setOverlookingGesturesEnabled(false);
                        // Registered here rather than in initView so taps are ignored until
                        // mLatLng exists; otherwise the containment check would receive a null
                        // center.
                        setMapListener();
                    }else{
                        Toast.makeText(PositonCorrectActivity.this, "未获取到位置经纬度信息", Toast.LENGTH_SHORT).show();
                    }
                }catch (Exception e){
                    LogUtil.e("",e);
                }
            }
        }, new VolleyStrErrorListener(this, true){
            @Override
            public void onErrorResponse(VolleyError arg0) {
                super.onErrorResponse(arg0);
                dismissWaitingDlg();
            }
        }, params);
        // With caching off, each opening of the screen fetches the location from the server.
        newsReq.setShouldCache(false);
        AppApplication.getApp().addToRequestQueue(newsReq, TAG);

        // Created after the request is queued; Volley delivers responses on the main thread, so no
        // callback can run before onCreate returns, and dismissWaitingDlg finds the dialog in
        // place.
        waitingDlg = DialogHelper.getWaitDialog(this, "正在加载数据，请稍候...");
        waitingDlg.setCanceledOnTouchOutside(false);
        waitingDlg.show();
    }

    /**
     * Field initializers run when the activity is constructed, before onCreate, so both icons are
     * ready when the success handler and addMoveLocation use them.
     */
    private BitmapDescriptor bdWorkTask = BitmapDescriptorFactory.fromResource(R.drawable.work_task_icon_geo);
    private BitmapDescriptor positonCorrect = BitmapDescriptorFactory.fromResource(R.drawable.position_correct_icon_geo);

    private void setMapListener(){

        mBaiduMap.setOnMapClickListener(new BaiduMap.OnMapClickListener() {
            @Override
            /**
             * 地图单击事件回调函数
             * @param latLng 点击的地理坐标
             */
            public void onMapClick(LatLng latLng) {
                // Tests the tapped point against the server location and Circle_radius; a tap
                // farther from the center than 5000 falls to the else branch, shows a toast and
                // leaves the current marker untouched.
                boolean isCircle = SpatialRelationUtil.isCircleContainsPoint(mLatLng,Circle_radius,latLng);
                if(isCircle) {
                    if (markerA != null) {
                        markerA.remove();
                    }
                    addMoveLocation(latLng);

                    // Each accepted tap installs a new drag listener on the map, replacing the
                    // previous one; it reacts to whichever marker is dragged.
                    mBaiduMap.setOnMarkerDragListener(new BaiduMap.OnMarkerDragListener() {
                        public void onMarkerDrag(Marker marker) {

                        }

                        public void onMarkerDragEnd(Marker marker) {
                            LogUtil.d("onMarkerDragEnd");
                            LatLng endLL = marker.getPosition();
                            // Repeats the tap check at drag end; an out-of-range drop returns the
                            // marker to where the drag began, so dragging cannot leave it outside
                            // the circle.
                            boolean isCircle = SpatialRelationUtil.isCircleContainsPoint(mLatLng,Circle_radius,endLL);
                            if(!isCircle){
                                marker.setPosition(outRangeBackMap.get("lastPosition"));
                                Toast.makeText(PositonCorrectActivity.this, "超出范围，无法标注", Toast.LENGTH_SHORT).show();
                            }
                        }

                        public void onMarkerDragStart(Marker marker) {
                            LogUtil.d("onMarkerDragStart");
                            // Saved before the marker moves so onMarkerDragEnd has a position to
                            // restore.
                            outRangeBackMap.put("lastPosition",marker.getPosition());
                        }
                    });
                } else {
                    Toast.makeText(PositonCorrectActivity.this, "超出范围，无法标注", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            /**
             * 地图内 Poi 单击事件回调函数
             * @param mapPoi 点击的 poi 信息
             */
            public boolean onMapPoiClick(MapPoi mapPoi) {
                // Returning false leaves POI taps unhandled by this listener.
                return false;
            }
        });
    }

    /**
     * 关闭等待框
     */
    private void dismissWaitingDlg(){
        // Setting the field to null makes repeated calls from the different callbacks harmless
        // no-ops.
        if(waitingDlg != null){
            waitingDlg.dismiss();
            waitingDlg = null;
        }
    }

    private void upLoadCorrectPosition(){
        // Called from the toolbar button; it writes a log line and does not read markerA.
        LogUtil.d("上传矫正位置信息");
    }

    private void addMoveLocation(LatLng latLng){
        // draggable(true) is what lets the drag listener set in onMapClick receive events for this
        // marker.
        MarkerOptions option = new MarkerOptions()
                .position(latLng)
                .icon(positonCorrect)
                .draggable(true);
        markerA = (Marker)mBaiduMap.addOverlay(option);
    }
}
