/*
 * Shows one location on a Baidu map and offers driving navigation to it from the device's own
 * position. onCreate starts a one-shot device fix, builds the map centred on a fixed default, then
 * picks a source by the "locationType" extra. Types 1 and 2 post to a server and mark the first
 * coordinate it returns; type 3 marks a "longitude,latitude" string passed in the intent. The
 * marked point is kept in mLatLng and the device fix in curLL. The toolbar action and the
 * info-window button both go through baiduGuide, which needs both points. Tapping a marker that
 * carries a Bundle shows its details, and tapping the map hides them.
 */
package com.evtevia.jysoft.powermonitor.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.InfoWindow;
import com.baidu.mapapi.map.MapPoi;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.utils.route.BaiduMapRoutePlan;
import com.baidu.mapapi.utils.route.RouteParaOption;
import com.evtevia.jysoft.powermonitor.AppApplication;
import com.evtevia.jysoft.powermonitor.AppHelper;
import com.evtevia.jysoft.powermonitor.R;
import com.evtevia.jysoft.powermonitor.base.BaseActivity;
import com.evtevia.jysoft.powermonitor.base.CustomPostRequest;
import com.evtevia.jysoft.powermonitor.base.VolleyJSONObjectListener;
import com.evtevia.jysoft.powermonitor.base.VolleyStrErrorListener;
import com.evtevia.jysoft.powermonitor.base.util.DateUtil;
import com.evtevia.jysoft.powermonitor.base.util.DialogHelper;
import com.evtevia.jysoft.powermonitor.base.util.LogUtil;
import com.android.volley.VolleyError;
import com.evtevia.jysoft.powermonitor.constant.Constants;
import com.evtevia.jysoft.powermonitor.util.AndroidUtil;
import com.evtevia.jysoft.powermonitor.util.GpsUtils;
import com.evtevia.jysoft.powermonitor.util.ToastUtil;

import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 获取当前位置 展示到地图上
 */
public class CurrentLocationActivity extends BaseActivity {
    /**
     * Values of the "locationType" intent extra read in onCreate: 1 and 2 fetch the point from the
     * server, 3 takes coordinates straight from the intent.
     */
    public static final int LOCATION_TYPE_WORKER = 1; //根据工单Id
    public static final int LOCATION_TYPE_SUPERVISOR = 2; //根据supervisorUid
    public static final int LOCATION_TYPE_WORKER_STOP = 3; //上一次停工地点

    /**
     * Wait dialog shown while the server request runs; it is set back to null once dismissed, so
     * dismissWaitingDlg can be called more than once.
     */
    private ProgressDialog waitingDlg = null;

    /**
     * Defaults to worker mode; onCreate overwrites it from the intent, and both initData and its
     * success callback branch on it.
     */
    private int locationType = LOCATION_TYPE_WORKER;

    private MapView mMapView;
    private BaiduMap mBaiduMap;
    private String workId = null;
    private String supervisorUid = null;
    /**
     * mLatLng is the marked target point, from the server or the intent; curLL is the device's own
     * fix, set only by MyLocationListener on success. Navigation needs both to be non-null.
     */
    private LatLng mLatLng, curLL;
    
    /**
     * Marker icons created with the activity and recycled in onDestroy; bdWorkTask is used for
     * server results, stopWorkTask for the last stop point.
     */
    private BitmapDescriptor bdWorkTask = BitmapDescriptorFactory.fromResource(R.drawable.work_task_icon_geo); // 工单Icon标志
    private BitmapDescriptor stopWorkTask = BitmapDescriptorFactory.fromResource(R.drawable.position_correct_icon_geo); //上一次停工Icon

    public LocationClient mLocationClient = null;
    public BDLocationListener myListener = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.current_location_layout);
        // initView must run before the type branches, because it assigns mBaiduMap, which the
        // stop-location branch uses at once and the request callback uses later; initLocation runs
        // first so the device fix is already under way.
        initLocation();
        initView();
        // A missing extra falls back to worker mode, so an intent carrying only workTaskId still
        // fetches a location.
        locationType = getIntent().getIntExtra("locationType", LOCATION_TYPE_WORKER);
        if(locationType == LOCATION_TYPE_WORKER) {
            workId = getIntent().getStringExtra("workTaskId");
            initData();
        } else if(locationType == LOCATION_TYPE_SUPERVISOR) {
        	supervisorUid = getIntent().getStringExtra("supervisorUid");
            initData();
        } else if(locationType == LOCATION_TYPE_WORKER_STOP) {
        	workId = getIntent().getStringExtra("workTaskId"); //上次停工地点
        	String lastStopCoordinate = getIntent().getStringExtra("location");
        	// With an empty or missing coordinate string no marker is added, the map stays on the
        	// default centre and mLatLng stays null, so navigation will refuse later.
        	if(!TextUtils.isEmpty(lastStopCoordinate)) {
        		//显示上次位置
        		String workSheetNo = getIntent().getStringExtra( "workSheetNo");
            	String chargeName = getIntent().getStringExtra( "chargeName");
            	String address = getIntent().getStringExtra( "address");
            	String updateTime = getIntent().getStringExtra( "updateTime");
            	String place = getIntent().getStringExtra("place");

            	// The bundle rides on the marker as extraInfo and is read back by the marker click
            	// listener to fill the info window; place is stored only when non-empty, which
            	// switches the listener to its separate-field layout.
            	Bundle bundle = new Bundle();
                bundle.putString("workSheetNo", workSheetNo);
                bundle.putString("chargeName", chargeName);
                bundle.putString("address", address);
                bundle.putString("updateTime", updateTime);
                if(!TextUtils.isEmpty(place)) {
                	bundle.putString("place", place);
                }
                // The string is longitude first: "117.2,31.8" splits into [117.2, 31.8] and
                // becomes LatLng(31.8, 117.2); it needs at least one comma.
                String[] split = lastStopCoordinate.split(",");
        		mLatLng = new LatLng(Double.parseDouble(split[1]), Double.parseDouble(split[0]));
        		MarkerOptions oo = new MarkerOptions().position(mLatLng).perspective(false)
                        .zIndex(100).extraInfo(bundle);
                oo.icon(stopWorkTask).anchor(0.5f, 1.0f);
                mBaiduMap.addOverlay(oo);
                //  将该坐标点作为地图的 中点
                MapStatusUpdate msu = MapStatusUpdateFactory.newMapStatus(new MapStatus.Builder().target(mLatLng).build());
                mBaiduMap.setMapStatus(msu);
        	} else {
        		Toast.makeText(this, "未获取到位置经纬度信息", Toast.LENGTH_SHORT).show();
        	}
        }
    }

    private void initLocation() {
        mLocationClient = new LocationClient(getApplicationContext());
        myListener = new MyLocationListener();
        mLocationClient.registerLocationListener(myListener);
        LocationClientOption option = new LocationClientOption();
        option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);//设置定位模式为高精度
        option.setCoorType("bd09ll");//设置返回的定位结果坐标系
        option.setScanSpan(0);//仅定位一次
        option.setIsNeedAddress(true);//需要地址信息
        option.setOpenGps(true);//使用gps
        option.setLocationNotify(false);//GPS有效时不按固定频率输出GPS结果
        option.setIgnoreKillProcess(true);//stop的时候不杀死定位进程
        option.setEnableSimulateGps(true);//设置是否需要过滤gps仿真结果
        option.setIsNeedLocationDescribe(false);//不需要位置描述信息
        option.setIsNeedLocationPoiList(false);//不需要周边POI信息
        mLocationClient.setLocOption(option);
        // start() begins the asynchronous fix; the result arrives in MyLocationListener, which
        // stops the client after its first callback.
        mLocationClient.start();
    }

    private void initView() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("开工位置");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Of the items in current_location_menu only action_guide does anything, and every click
        // is reported as handled.
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.action_guide:
                        baiduGuide();
                        break;
                }
                return true;
            }
        });

        mMapView = (MapView) findViewById(R.id.bmapView);
        // mBaiduMap is set here and used by every later map call in the activity.
        mBaiduMap = mMapView.getMap();
        //marker的点击事件
        mBaiduMap.setOnMarkerClickListener(new BaiduMap.OnMarkerClickListener() {
            //marker被点击时回调的方法
            @Override
            public boolean onMarkerClick(final Marker marker) {
                //获取marker中的信息
                Bundle bundle = marker.getExtraInfo();
                // Only markers with a Bundle open an info window: worker and stop markers carry
                // one, supervisor markers do not, so tapping those does nothing but still consumes
                // the click.
                if(bundle != null) {
                    //获取Info布局 并显示在地图上
                    View infoView = getLayoutInflater().inflate(R.layout.task_map_pop_layout, null);
                    ((TextView) infoView.findViewById(R.id.tv_work_no)).setText("计划编号：" + bundle.getString("workSheetNo"));
                    ((TextView) infoView.findViewById(R.id.tv_work_name)).setText("工作负责人：" + bundle.getString("chargeName"));
                    // A non-empty place means address holds only the content; otherwise address
                    // may pack content and place together as "content@place".
                    if(!TextUtils.isEmpty(bundle.getString("place"))) {
                    	((TextView) infoView.findViewById(R.id.tv_work_content)).setText("内容：" + bundle.getString("address"));
                        ((TextView) infoView.findViewById(R.id.tv_location)).setText("地点：" + bundle.getString("place"));
                    } else {
                    	// For example "Repair line@Station A" shows content "Repair line" and
                    	// place "Station A"; an address with no "@" is shown whole as content, and
                    	// the place line is left empty.
                    	String[] split = bundle.getString("address").split("@");
                    	((TextView) infoView.findViewById(R.id.tv_work_content)).setText("内容：" + split[0]);
                    	if(split.length > 1) {
                            ((TextView) infoView.findViewById(R.id.tv_location)).setText("地点：" + split[1]);
                    	} else {
                            ((TextView) infoView.findViewById(R.id.tv_location)).setText("地点：");
                    	}
                    }
                    ((TextView) infoView.findViewById(R.id.tv_geo_time)).setText("更新时间：" + bundle.getString("updateTime"));
                    // The popup's own button starts the same navigation flow as the toolbar
                    // action.
                    Button goNavMap = (Button) infoView.findViewById(R.id.go_baiduMap);
                    goNavMap.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            baiduGuide();
                        }
                    });
                    infoView.setBackgroundResource(R.drawable.popup);
                    // The window is anchored at the marker's position with a y offset of -20.
                    InfoWindow mInfoWindow = new InfoWindow(infoView, marker.getPosition(), -20);
                    mBaiduMap.showInfoWindow(mInfoWindow);
                }

                // Returning true marks the click as handled by this listener.
                return true;
            }
        });
        //隐藏popupWindow
        mBaiduMap.setOnMapClickListener(new BaiduMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng latLng) {
                // Any tap on the map closes an open info window.
                mBaiduMap.hideInfoWindow();
            }

            @Override
            public boolean onMapPoiClick(MapPoi mapPoi) {
                // Returning false leaves map POI taps unhandled here.
                return false;
            }
        });
        //  将合肥市中心设置为  中点
        MapStatusUpdate msu = MapStatusUpdateFactory.newMapStatus(new MapStatus.Builder().target(Constants.B_LATLNG_HEFEI).build());
        mBaiduMap.setMapStatus(msu);
    }

    /**
     * 百度导航
     */
    private void baiduGuide() {
        // curLL is set only after MyLocationListener gets a successful fix, and mLatLng only once
        // a marker is placed, so an early tap or a failed fix ends here with a toast.
        if((curLL == null) || (mLatLng == null)) {
            Toast.makeText(CurrentLocationActivity.this, "位置信息不全，无法进行导航", Toast.LENGTH_SHORT).show();
            return;
        }
        showMapChoose();
    }
    
    private void showMapChoose() {
    	// Each check gets a map app's package name; the two results select one of three paths:
    	// neither app, both apps, or exactly one.
    	boolean isBaidu = AndroidUtil.isAvilible(this, "com.baidu.BaiduMap"); //是否安装百度地图
    	boolean isGaoDe = AndroidUtil.isAvilible(this, "com.autonavi.minimap"); //是否安装高德地图
        // With neither app installed, the Baidu SDK route plan opens with curLL as the start and
        // mLatLng as the end; any exception is only printed.
        if(!isBaidu && !isGaoDe) {
        	//两种都未安装则调用第三方百度获取路线信息
        	// 构建 route搜索参数
        	RouteParaOption para = new RouteParaOption()
        			.startPoint(curLL)
        			.endPoint(mLatLng);
        	try {
        		// 驾车导航
        		BaiduMapRoutePlan.openBaiduMapDrivingRoute(para, CurrentLocationActivity.this);
        	} catch (Exception e) {
        		e.printStackTrace();
        	}
        } else {
        	if(isBaidu && isGaoDe) {
        		//两种都是安装了则选择一种导航
				AlertDialog.Builder nickDlgBuilder = DialogHelper.getDialog(CurrentLocationActivity.this);
                View inputView = getLayoutInflater().inflate(R.layout.layout_dialog_map, null);
                TextView tvBaidu = (TextView) inputView.findViewById(R.id.tv_baidu);
                TextView tvGaode = (TextView) inputView.findViewById(R.id.tv_gaode);
                nickDlgBuilder.setView(inputView);
                final AlertDialog dialog = nickDlgBuilder.create();
                dialog.setCanceledOnTouchOutside(true);
                tvBaidu.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						dialog.dismiss();
						try {
							// The URI carries only the destination, so the map app picks its own
							// start point; a parse failure in Intent.getIntent or a failed launch
							// both land in the catch and show the not-installed toast.
							Intent intent = Intent.getIntent("intent://map/direction?destination=latlng:" + mLatLng.latitude + "," + mLatLng.longitude + "|name:目的地&mode=driving&src=当前位置#Intent;scheme=bdapp;package=com.baidu.BaiduMap;end");
							startActivity(intent);
						} catch (Exception e) {
							Toast.makeText(CurrentLocationActivity.this, "未安装百度地图，请先安装", Toast.LENGTH_LONG).show();
						}
					}
				});
                tvGaode.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						dialog.dismiss();
						try {
							// The target is converted with GpsUtils.bd09_To_Gcj02 before it goes
							// into the com.autonavi.minimap URI; index 0 is written as lat and
							// index 1 as lon, and a null or one-element result only shows a toast.
							double[] gcj02 = GpsUtils.bd09_To_Gcj02(mLatLng.latitude, mLatLng.longitude);
							if(gcj02!=null&&gcj02.length>1){
								Intent intent = Intent.getIntent("androidamap://navi?sourceApplication=&poiname=我的目的地&lat="+gcj02[0]+"&lon="+gcj02[1]+"&dev=0");
								startActivity(intent);
							} else {
								ToastUtil.showToast("坐标转换失败！");
							}
						} catch (URISyntaxException e) {
							e.printStackTrace();
						}
					}
				});
                dialog.show();
        	} else {
        		// Exactly one app is installed here, so only one of the two ifs below runs,
        		// because the both-installed case was handled above.
        		if(isBaidu) {
        			//调用百度地图安装导航
        			try {
        				Intent intent = Intent.getIntent("intent://map/direction?destination=latlng:" + mLatLng.latitude + "," + mLatLng.longitude + "|name:目的地&mode=driving&src=当前位置#Intent;scheme=bdapp;package=com.baidu.BaiduMap;end");
        				startActivity(intent);
        			} catch (Exception e) {
        				Toast.makeText(CurrentLocationActivity.this, "未安装百度地图，请先安装", Toast.LENGTH_LONG).show();
        			}
        		}
        		if(isGaoDe) {
        			//调用高德地图导航
        			try {
        				// Same conversion and URI as the chooser's second button.
        				double[] gcj02 = GpsUtils.bd09_To_Gcj02(mLatLng.latitude, mLatLng.longitude);
        				if(gcj02 != null && gcj02.length > 1) {
        					Intent intent = Intent.getIntent("androidamap://navi?sourceApplication=&poiname=我的目的地&lat="+gcj02[0]+"&lon="+gcj02[1]+"&dev=0");
        					startActivity(intent);
        				} else {
        					ToastUtil.showToast("坐标转换失败！");
        				}
					} catch (URISyntaxException e) {
						e.printStackTrace();
					}
        		}
        	}
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.current_location_menu, menu);
        return true;
    }

    /**
     * 获取位置数据
     */
    private void initData() {
        // Worker lookups use the default URL with workId; supervisor lookups switch the URL and
        // send supervisorUid instead.
        String url = Constants.SERVICE_QUERY_WORKER_LOCATION;
        Map<String, String> params = new HashMap<String, String>();
        if(locationType == LOCATION_TYPE_WORKER) {
        	params.put("workId", workId);
        } else if(locationType == LOCATION_TYPE_SUPERVISOR) {
        	params.put("supervisorUid", supervisorUid);
        	url = Constants.SERVICE_QUERY_SUPERVISOR_LOCATION;
        }
        params.put("accessToken", AppHelper.getAccessToken());

      // Each override below calls the base method first and then closes the wait dialog.
      CustomPostRequest newsReq = new CustomPostRequest(url,new VolleyJSONObjectListener(this, true) {
            @Override
            protected void fail() {
                //请求失败处理（toast已在基类封装）
                super.fail();
                dismissWaitingDlg();
            }
            @Override
            public void success(JSONObject response) {
                LogUtil.d( "获取位置信息成功");
                dismissWaitingDlg();
                try {
                    // Expected shape: {"response": {"coordinate": [{"latitude", "longitude",
                    // "createTime"}, ...]}}, and only the first entry is used. A missing response
                    // object or a non-numeric coordinate throws and is only logged by the catch
                    // below.
                    JSONObject respObj = response.optJSONObject("response");
                    JSONArray locArray = respObj.optJSONArray("coordinate");
                    if((locArray != null) && (locArray.length() > 0)) {
                        JSONObject locObj = locArray.optJSONObject(0);
                        // optString also turns numeric JSON values into text, so both string and
                        // number coordinates parse.
                        mLatLng = new LatLng(Double.parseDouble(locObj.optString("latitude")), Double.parseDouble(locObj.optString("longitude")));
                        MarkerOptions oo = null;
                        // Only worker markers get a Bundle; its display fields come from the
                        // launching intent, while updateTime is the server's createTime in
                        // milliseconds, formatted as yyyy-MM-dd HH:mm:ss.
                        if(locationType == LOCATION_TYPE_WORKER) {
                        	String workSheetNo = getIntent().getStringExtra( "workSheetNo");
                            String chargeName = getIntent().getStringExtra( "chargeName");
                            String address = getIntent().getStringExtra( "address");
                            String place = getIntent().getStringExtra( "place");

                            Bundle bundle = new Bundle();
                            bundle.putString("workSheetNo", workSheetNo);
                            bundle.putString("chargeName", chargeName);
                            bundle.putString("address", address);
                            if(!TextUtils.isEmpty(place)) {
                            	bundle.putString("place", place);
                            }
                            bundle.putString("updateTime", DateUtil.formatMs2String(locObj.optLong("createTime"), "yyyy-MM-dd HH:mm:ss"));
                            oo = new MarkerOptions().position(mLatLng).perspective(false)
                                    .zIndex(100).extraInfo(bundle);
                        } else if(locationType == LOCATION_TYPE_SUPERVISOR) {
                        	oo = new MarkerOptions().position(mLatLng).perspective(false)
                                    .zIndex(100);
                        }
                        // Both server-driven types share bdWorkTask; anchor (0.5, 1.0) puts the
                        // icon's bottom centre on the point.
                        oo.icon(bdWorkTask).anchor(0.5f, 1.0f);
                        mBaiduMap.addOverlay(oo);
                        //  将该坐标点作为地图的 中点
                        MapStatusUpdate msu = MapStatusUpdateFactory.newMapStatus(new MapStatus.Builder().target(mLatLng).build());
                        mBaiduMap.setMapStatus(msu);
                    } else {
                        // An empty or missing coordinate array leaves mLatLng null, so navigation
                        // will refuse later.
                        Toast.makeText(CurrentLocationActivity.this, "未获取到位置经纬度信息", Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    LogUtil.e("", e);
                }
            }
        }, new VolleyStrErrorListener(this, true) {
            @Override
            public void onErrorResponse(VolleyError error) {
                //基类处理
                super.onErrorResponse(error);
                dismissWaitingDlg();
            }
        }, params);
        //设置禁止缓存
        newsReq.setShouldCache(false);
        //添加到队列中
        AppApplication.getApp().addToRequestQueue(newsReq, TAG);

        // The wait dialog is created after the request is queued and cannot be closed by touching
        // outside it; only the callbacks or onDestroy close it.
        waitingDlg = DialogHelper.getWaitDialog(this, "正在加载数据，请稍候...");
        waitingDlg.setCanceledOnTouchOutside(false);
        waitingDlg.show();
    }

    /**
     * The null check and reset let the callbacks and onDestroy each call this without dismissing
     * twice.
     */
    private void dismissWaitingDlg() {
        if(waitingDlg != null) {
            waitingDlg.dismiss();
            waitingDlg = null;
        }
    }

    /**
     * 告诉activity 当前位置的 大体信息
     */
    public class MyLocationListener implements BDLocationListener {
        @Override
        public void onReceiveLocation(BDLocation location) {
        	// result becomes true only for GPS, network or offline fixes; the other listed error
        	// types log or toast, and any unlisted type falls through silently.
        	boolean result = false;
            if (location.getLocType() == BDLocation.TypeGpsLocation){
                //当GPS定位成功，gps定位结果
            	result = true;
            } else if (location.getLocType() == BDLocation.TypeNetWorkLocation){
                //当网络定位成功，网络定位结果    
            	result = true;
            } else if (location.getLocType() == BDLocation.TypeOffLineLocation){
                //当离线定位成功，离线定位结果
            	result = true;
            } else if (location.getLocType() == BDLocation.TypeServerError){
                //服务端网络定位失败
            	LogUtil.d( "服务端网络定位失败，可以反馈IMEI号和大体定位时间到loc-bugs@baidu.com，会有人追查原因");
            } else if (location.getLocType() == BDLocation.TypeNetWorkException){
                //网络不同导致定位失败，请检查网络是否通畅
            	LogUtil.d( "网络不同导致定位失败，请检查网络是否通畅");
            	Toast.makeText(CurrentLocationActivity.this.getBaseContext(), "网络定位失败，请检查网络是否通畅", Toast.LENGTH_SHORT).show();
            } else if (location.getLocType() == BDLocation.TypeCriteriaException){
                //无法获取有效定位依据导致定位失败，一般是由于手机的原因，处于飞行模式下一般会造成这种结果，可以试着重启手机
            	LogUtil.d( "无法获取有效定位依据导致定位失败，一般是由于手机的原因，处于飞行模式下一般会造成这种结果，可以试着重启手机");
            	Toast.makeText(CurrentLocationActivity.this.getBaseContext(), "定位失败，请检查手机GPS是否打开，或者检查定位权限是否开启", Toast.LENGTH_SHORT).show();
            }
            // The client is stopped after every callback, success or not, so a failed fix is not
            // retried and curLL stays null while this activity lives.
            mLocationClient.stop();
            if(result) {
            	LogUtil.d("当前位置：" + location.getAddrStr());
            	// curLL becomes the start point for the route-plan path in showMapChoose.
            	curLL = new LatLng(location.getLatitude(), location.getLongitude());
            }
        }
    }

    @Override
    protected void onPause() {
        // MapView is forwarded the activity's pause and resume so the map follows the activity
        // lifecycle.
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
        // Stops the location client in case no callback has arrived yet, and destroys the map
        // before the marker icons it used are recycled.
        mLocationClient.stop();
        mMapView.onDestroy();
        super.onDestroy();
        dismissWaitingDlg();

        bdWorkTask.recycle();
        stopWorkTask.recycle();
    }
}
