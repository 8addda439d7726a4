/*
 * Shows on a Baidu map where work tasks are and, for leader or manager roles, where supervisors
 * are, filtered by organisation and task fields. onCreate prepares the role, location client, map
 * and org ids. initData then posts one or two Volley requests, parses each response on a worker
 * thread and adds markers on the UI thread. The work response is kept in dataObj, so the three
 * source toggles can redraw through setData without a new request. The filter popup fills its org
 * cascade via getInitData, parseInitData, getPopData and parseJsonData, and its confirm button
 * copies chooseId into the request org ids and reruns initData.
 */
package com.evtevia.jysoft.powermonitor.activity.superviseManage;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.PopupWindow;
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
import com.baidu.mapapi.map.Overlay;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.utils.route.BaiduMapRoutePlan;
import com.baidu.mapapi.utils.route.RouteParaOption;
import com.evtevia.jysoft.powermonitor.AppApplication;
import com.evtevia.jysoft.powermonitor.AppHelper;
import com.evtevia.jysoft.powermonitor.R;
import com.evtevia.jysoft.powermonitor.activity.InspectTaskDetailActivity;
import com.evtevia.jysoft.powermonitor.activity.WorkDetailActivity;
import com.evtevia.jysoft.powermonitor.adapter.ConditionDialog;
import com.evtevia.jysoft.powermonitor.base.BaseActivity;
import com.evtevia.jysoft.powermonitor.base.CustomPostRequest;
import com.evtevia.jysoft.powermonitor.base.VolleyJSONObjectListener;
import com.evtevia.jysoft.powermonitor.base.VolleyStrErrorListener;
import com.evtevia.jysoft.powermonitor.base.util.DateUtil;
import com.evtevia.jysoft.powermonitor.base.util.DialogHelper;
import com.evtevia.jysoft.powermonitor.base.util.LogUtil;
import com.evtevia.jysoft.powermonitor.base.util.SPUtil;
import com.android.volley.VolleyError;
import com.evtevia.jysoft.powermonitor.bean.ConditionBean;
import com.evtevia.jysoft.powermonitor.bean.OrganizationBean;
import com.evtevia.jysoft.powermonitor.bean.SupervisionTaskBean;
import com.evtevia.jysoft.powermonitor.bean.WorkGroupTaskBean;
import com.evtevia.jysoft.powermonitor.component.BaseListDialog;
import com.evtevia.jysoft.powermonitor.component.ZoomControlsView;
import com.evtevia.jysoft.powermonitor.constant.Constants;
import com.evtevia.jysoft.powermonitor.database.OrganizationDao;
import com.evtevia.jysoft.powermonitor.fragment.SupervisorWorkFragment;
import com.evtevia.jysoft.powermonitor.util.AndroidUtil;
import com.evtevia.jysoft.powermonitor.util.GpsUtils;
import com.evtevia.jysoft.powermonitor.util.ToastUtil;

import java.io.Serializable;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/*
 * 作业分布
 */
public class DistributionActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Single shared progress dialog. Every request callback closes it through dismissWaitingDlg,
     * which also nulls the field, so a second dismiss does nothing. Each new show replaces the
     * reference, so only the most recent dialog can be closed that way.
     */
    private ProgressDialog waitingDlg = null;
    private MapView mMapView = null;
    private BaiduMap mBaiduMap = null;
    /**
     * Zoom used only when the first location fix recentres the map. onCreate narrows it by the
     * length of the user's org code; any length other than 2, 4 or 6 keeps this 12.
     */
    private float mapZoom = 12f;
    /**
     * Base for marker z-order. Work markers get MAX_POINTS - index, supervisor markers MAX_POINTS
     * * 2 - index, and the own-position marker MAX_POINTS * 3. For index 5 these are 99995, 199995
     * and 300000, so the three layers never overlap while an index stays below 100000; each
     * request asks for at most 500 rows.
     */
    private static final int MAX_POINTS = 100000;
    /**
     * Marker icons are built once per activity and recycled in onDestroy. addWorkTaskOverlay picks
     * among bdWorkTask, jjWorkTask and pwWorkTask by task source.
     */
    private BitmapDescriptor bdWorkTask = BitmapDescriptorFactory.fromResource(R.drawable.work_task_icon_geo);
    private BitmapDescriptor bdInspectTask = BitmapDescriptorFactory.fromResource(R.drawable.inspect_task_icon_geo);   //监督任务
    private BitmapDescriptor bdCurLoc = BitmapDescriptorFactory.fromResource(R.drawable.current_map_point);
    private BitmapDescriptor jjWorkTask = BitmapDescriptorFactory.fromResource(R.drawable.jijian_task_icon_geo);
    private BitmapDescriptor pwWorkTask = BitmapDescriptorFactory.fromResource(R.drawable.peiwang_task_icon_geo);
    /**
     * Holds only work-task markers, so setData can remove them while supervisor and own-position
     * markers stay on the map. initData empties it together with the whole map.
     */
    private List<Overlay> workOverlays = new ArrayList<>();
    /**
     * Becomes true after the first successful fix. Later fixes, which every initData call
     * triggers, then add the own-position marker without moving or zooming the map again.
     */
    private boolean zoomed = false;
    /**
     * Last own position in BD-09 coordinates. showMapChoose uses it as the start point when
     * neither map app is installed. It is null until a fix succeeds.
     */
    private LatLng curLL;
    /**
     * Configured for one fix per start. It is started at the end of each initData and stopped
     * inside the listener after any result.
     */
    public LocationClient mLocationClient = null;
    public BDLocationListener myListener = null;
    private OrganizationDao orgDao = new OrganizationDao(AppApplication.getContext());
    /**
     * The …Value fields keep the label shown in the popup between openings. The matching keys
     * (bzxz, deviceFlag, ticketType, riskLevel, supervisionKey) are what initData sends as request
     * parameters.
     */
    private String partValue = "";
    private String equipValue = "";
    /**
     * Org id for the work-task request; superOrgId is the one for the supervisor request.
     * initSpinner seeds both from local org lookups, and the popup's confirm button replaces both
     * with chooseId.
     */
    private String orgId = "";   //请求数据 机构id
    /**
     * Lets the very first getPopData call skip its own progress dialog. After that, every
     * org-level request shows one.
     */
    private boolean isFirst = true;
    /**
     * Id of the deepest org level last picked or auto-filled in the popup. The pickers,
     * showPopWindow, parseInitData and parseJsonData all overwrite it, and the confirm button
     * copies it into orgId and superOrgId.
     */
    private String chooseId = "";
    private String bzxz = "";
    private String deviceFlag = "";
    private String superOrgId = "";
    private String ticketType = "";
    private String ticketValue = "";
    private String riskValue = "";
    private String riskLevel = "";
    private String supervisionKey = "";
    /**
     * Both flags start true and this class never reassigns them. So initData always sends the work
     * request when the role allows, and always shows the waiting dialog.
     */
    private boolean workData = true;
    private boolean supervisionData = true;
    /**
     * Source toggles. workCheck shows tasks whose source is neither 2 nor 4, jijianCheck those
     * with source 2, and peiwangCheck those with source 4. initView turns all three on, and the
     * confirm button sets them from the chosen ticket type.
     */
    private boolean workCheck = false;
    private boolean jijianCheck = false;
    private boolean peiwangCheck = false;
    /**
     * Anchor below which showPopWindow drops the filter popup.
     */
    private View appbar;
    /**
     * Rows and labels of the current filter popup. showPopWindow reassigns them each time it
     * builds a popup, so the reset methods and parsers always act on the latest one.
     */
    private View llProvince, llCity, llCounty, llWorkAre, llTeam;
    private TextView tvProvince, tvCity, tvCounty, tvWorkAre, tvTeam, tvIsSupervision, tvRiskLevel,
            tvTicket, tvPart, tvEquip;
    private View rlWork, rlPeiwang, rlJijian;
    /**
     * Selected org at each level; null means 全部 or not yet chosen. These outlive the popup and
     * restore its labels and chooseId on the next opening.
     */
    private ConditionBean provinceBean, cityBean, countyBean, workAreBean, teamBean;
    /**
     * Choices per level as loaded by parseJsonData. When a level has several children, its first
     * entry is a 全部 item carrying the parent org's key and id.
     */
    private List<ConditionBean> provinceList, cityList, countyList, workAreList, teamList;
    /**
     * Last work-list response body. The initData worker thread writes it, and setData re-reads it
     * to redraw work markers when a source toggle changes.
     */
    private JSONObject dataObj;
    /**
     * Whether each popup level may be chosen. parseInitData sets them from which levels the server
     * fixes for the user, and showPopWindow applies them to each new popup.
     */
    private boolean provinceEnable, cityEnable, countyEnable, workAreEnable, teamEnable;
    private String isSupervisionValue;

    /**
     * Starts the activity from any context, with no extras.
     */
    public static void getInstance(Context context) {
        Intent intent = new Intent(context, DistributionActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_distribution);
        // Reduces the stored role codes to one working role code for initData. Any value
        // containing supervisionLeader or manager becomes supervisionLeader, and anything else
        // becomes supervisor. For example, a value holding manager yields supervisionLeader, so
        // the supervisor request is sent as well. The back arrow and onDestroy clear it again.
        String role = AppHelper.getKeyValue("user_role_codes");
        if (role.contains("supervisionLeader") || role.contains("manager")) {
            AppHelper.saveKeyValue("user_role_code", "supervisionLeader");
        } else {
            AppHelper.saveKeyValue("user_role_code", "supervisor");
        }
        zoomed = false;
        // 定位初始化
        mLocationClient = new LocationClient(getApplicationContext());
        myListener = new MyLocationListener();
        mLocationClient.registerLocationListener(myListener);
        initLocation();
        // initView must run before initSpinner, because initData clears and draws on mBaiduMap,
        // which initView obtains.
        initView();
        initSpinner();
        // Org code length picks the first-fix zoom: 2 characters give 9, 4 give 12 and 6 give 14.
        // It is set after initData has started the client, and mapZoom is only read in the
        // location listener when a fix arrives.
        String myOrgCode = AppHelper.getKeyValue("user_org_code");
        if (myOrgCode.length() == 2) {
            mapZoom = 9f;
        } else if (myOrgCode.length() == 4) {
            mapZoom = 12f;
        } else if (myOrgCode.length() == 6) {
            mapZoom = 14f;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Adds one always-shown action view whose 筛选 button reports to onClick, where
        // btn_change_status opens the filter popup.
        View actionView = getLayoutInflater().inflate(R.layout.top_right_btn_layout, null, false);
        TextView changeStatusBtn = (TextView) actionView.findViewById(R.id.btn_change_status);
        changeStatusBtn.setText("筛选");
        changeStatusBtn.setVisibility(View.VISIBLE);
        changeStatusBtn.setOnClickListener(this);
        menu.add(1, 1, 1, "").setActionView(actionView)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return true;
    }

    /**
     * Seeds orgId with the id of the org coded 01 and superOrgId with the id of the user's own
     * org, then loads the map. If a lookup or initData throws, the exception is only logged;
     * depending on where it occurs, requests may not be sent and the location client may not
     * start.
     */
    private void initSpinner() {
        try {
            OrganizationBean provinceOrg = orgDao.getOrgByCode("01");
            orgId = provinceOrg.getId();
            String selfOrgCode = AppHelper.getKeyValue("user_org_code");
            OrganizationBean orgBean = orgDao.getOrgByCode(selfOrgCode);
            superOrgId = orgBean.getId();
            initData();
        } catch (Exception e) {
            LogUtil.e("", e);
        }
    }

    /**
     * Binds the map, toolbar and source toggles, wires marker and map clicks, and centres the map
     * on the last saved position.
     */
    private void initView() {
        mMapView = (MapView) findViewById(R.id.bmapView);
        mMapView.showZoomControls(false);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("作业分布");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        appbar = findViewById(R.id.appbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clears the role code set in onCreate before finishing; onDestroy repeats this
                // for other ways of leaving.
                AppHelper.saveKeyValue("user_role_code", "");
                finish();
            }
        });
        mBaiduMap = mMapView.getMap();
        mBaiduMap.setOnMarkerClickListener(new BaiduMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(final Marker marker) {
                // Each marker carries a bundle whose infoType chooses the window: 1 is a work
                // task, 2 a supervisor and 3 the own position. Markers without a bundle open
                // nothing, but the click is still consumed by returning true.
                final Bundle bundle = marker.getExtraInfo();
                if (bundle != null) {
                    View infoView = null;
                    final int infoType = bundle.getInt("infoType");
                    if (infoType == 1) {
                        infoView = getLayoutInflater().inflate(R.layout.task_map_pop_layout, null);
                        Parcelable taskBeanObj = bundle.getParcelable("taskBean");
                        if (taskBeanObj != null) {
                            WorkGroupTaskBean taskBean = (WorkGroupTaskBean) taskBeanObj;
                            String workSheetNo = taskBean.getWorkSheetNo();
                            // Long texts get one line break after the 25th character. A
                            // 30-character number shows 25 characters, a newline and the last 5; a
                            // 60-character one shows 25 and then 35 on the second line.
                            if (workSheetNo.length() > 25) {
                                String start = workSheetNo.substring(0, 25);
                                String end = workSheetNo.substring(25);
                                ((TextView) infoView.findViewById(R.id.tv_work_no)).setText(String.format("计划编号：%s", start + "\n" + end));
                            } else {
                                ((TextView) infoView.findViewById(R.id.tv_work_no)).setText(String.format("计划编号：%s", taskBean.getWorkSheetNo()));
                            }
                            ((TextView) infoView.findViewById(R.id.tv_work_name)).setText(String.format("工作负责人：%s", taskBean.getChargeName()));
                            // When the bean has a place, address and place fill the content and
                            // location lines. Otherwise the address is read as content@place and
                            // split on @, so abc@def shows abc and def. A text without @ leaves
                            // the location line as just 地点：, and a lone @ splits to nothing and
                            // leaves both lines with labels only.
                            if (!TextUtils.isEmpty(taskBean.getPlace())) {
                                String address = taskBean.getAddress();
                                if (address.length() > 25) {
                                    String start = address.substring(0, 25);
                                    String end = address.substring(25);
                                    ((TextView) infoView.findViewById(R.id.tv_work_content)).setText(String.format("内容：%s", start + "\n" + end));
                                } else {
                                    ((TextView) infoView.findViewById(R.id.tv_work_content)).setText(String.format("内容：%s", taskBean.getAddress()));
                                }
                                String place = taskBean.getPlace();
                                if (place.length() > 25) {
                                    String start = place.substring(0, 25);
                                    String end = place.substring(25);
                                    ((TextView) infoView.findViewById(R.id.tv_location)).setText(String.format("地点：%s", start + "\n" + end));
                                } else {
                                    ((TextView) infoView.findViewById(R.id.tv_location)).setText(String.format("地点：%s", taskBean.getPlace()));
                                }
                            } else {
                                String[] split = taskBean.getAddress().split("@");
                                if (split.length > 0) {
                                    String content = split[0];
                                    if (content.length() > 25) {
                                        String start = content.substring(0, 25);
                                        String end = content.substring(25);
                                        ((TextView) infoView.findViewById(R.id.tv_work_content)).setText(String.format("内容：%s", start + "\n" + end));
                                    } else {
                                        ((TextView) infoView.findViewById(R.id.tv_work_content)).setText(String.format("内容：%s", split[0]));
                                    }
                                    if (split.length > 1) {
                                        String place = split[1];
                                        if (place.length() > 25) {
                                            String start = place.substring(0, 25);
                                            String end = place.substring(25);
                                            ((TextView) infoView.findViewById(R.id.tv_location)).setText(String.format("地点：%s", start + "\n" + end));
                                        } else {
                                            ((TextView) infoView.findViewById(R.id.tv_location)).setText(String.format("地点：%s", split[1]));
                                        }
                                    } else {
                                        ((TextView) infoView.findViewById(R.id.tv_location)).setText("地点：");
                                    }
                                } else {
                                    ((TextView) infoView.findViewById(R.id.tv_work_content)).setText("内容：");
                                    ((TextView) infoView.findViewById(R.id.tv_location)).setText("地点：");
                                }
                            }
                            ((TextView) infoView.findViewById(R.id.tv_geo_time)).setText(String.format("更新时间：%s", DateUtil.formatMs2String(bundle.getLong("geoTime"), "yyyy-MM-dd HH:mm:ss")));
                            // Offers navigation from curLL to this marker through showMapChoose.
                            Button goNavMap = (Button) infoView.findViewById(R.id.go_baiduMap);
                            goNavMap.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    showMapChoose(marker.getPosition());
                                }
                            });
                        }
                    } else if (infoType == 2) {
                        TextView addressTv = new TextView(DistributionActivity.this);
                        // Supervisor and own-position windows are plain text views capped at nine
                        // tenths of the screen width, e.g. 972 px on a 1080 px wide screen.
                        addressTv.setMaxWidth(AndroidUtil.getDeviceSize(DistributionActivity.this).x * 9 / 10);
                        addressTv.setTextColor(Color.parseColor("#333333"));
                        addressTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f);
                        String placeNameStr = bundle.getString("placeName");
                        // The task-name line appears only when the bundle has a placeName, which
                        // initData adds only for supervisors whose supervision object parsed to a
                        // bean.
                        addressTv.setText(String.format("%s督察负责人：%s\n所属部门：%s\n更新时间：%s", TextUtils.isEmpty(placeNameStr) ? "" : "督察任务名称：" + placeNameStr + "\n", bundle.getString("supervisorName"), bundle.getString("orgName"), DateUtil.formatMs2String(bundle.getLong("geoTime"), "yyyy-MM-dd HH:mm:ss")));
                        infoView = addressTv;
                    } else if (infoType == 3) {
                        TextView addressTv = new TextView(DistributionActivity.this);
                        addressTv.setMaxWidth(AndroidUtil.getDeviceSize(DistributionActivity.this).x * 9 / 10);
                        addressTv.setTextColor(Color.parseColor("#333333"));
                        addressTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f);
                        addressTv.setText(String.format("我的位置：%s", bundle.getString("myAddress")));
                        infoView = addressTv;
                    }
                    // Recentres the map on the tapped marker before the window opens.
                    infoView.setBackgroundResource(R.drawable.popup);
                    MapStatusUpdate msu = MapStatusUpdateFactory.newMapStatus(new MapStatus.Builder()
                            .target(marker.getPosition())
                            .build());
                    mBaiduMap.setMapStatus(msu);
                    //infoWindow点击事件监听
                    infoView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Tapping the window opens a detail screen: work tasks by workId,
                            // supervisor tasks with the whole SupervisionTaskBean. The
                            // own-position window does nothing. Supervisors without a supervision
                            // object have no taskBean in their bundle, so their tap does nothing
                            // either.
                            if (infoType == 1) {
                                Parcelable taskBeanObj = bundle.getParcelable("taskBean");
                                if (taskBeanObj != null) {
                                    WorkGroupTaskBean taskBean = (WorkGroupTaskBean) taskBeanObj;
                                    Intent intent = new Intent(DistributionActivity.this, WorkDetailActivity.class);
                                    intent.putExtra("workId", taskBean.getWorkId());
                                    startActivity(intent);
                                }
                            } else if (infoType == 2) {
                                Serializable taskBeanObj = bundle.getSerializable("taskBean");
                                if (taskBeanObj != null) {
                                    SupervisionTaskBean taskBean = (SupervisionTaskBean) taskBeanObj;
                                    Intent intent = new Intent(DistributionActivity.this, InspectTaskDetailActivity.class);
                                    intent.putExtra("inspectTaskBean", taskBean);
                                    startActivity(intent);
                                }
                            } else if (infoType == 3) {
                            }
                        }
                    });
                    //创建InfoWindow
                    InfoWindow mInfoWindow = new InfoWindow(infoView, marker.getPosition(), -20);
                    //显示InfoWindow
                    mBaiduMap.showInfoWindow(mInfoWindow);
                }
                return true;
            }
        });
        mBaiduMap.setOnMapClickListener(new BaiduMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng latLng) {
                // Any tap on empty map closes an open info window; returning false leaves POI taps
                // unhandled.
                mBaiduMap.hideInfoWindow();
            }

            @Override
            public boolean onMapPoiClick(MapPoi mapPoi) {
                return false;
            }
        });
        LatLng targetLL;
        // Starts at the position saved by the last successful fix, or else at
        // Constants.B_LATLNG_HEFEI, until this session's first fix recentres the map.
        if (SPUtil.containKey(this, "data_key_loc_lat") && SPUtil.containKey(this, "data_key_loc_lng")) {
            targetLL = new LatLng(Double.parseDouble((String) SPUtil.get(this, "data_key_loc_lat", "0")), Double.parseDouble((String) SPUtil.get(this, "data_key_loc_lng", "0")));
        } else {
            targetLL = Constants.B_LATLNG_HEFEI;
        }
        MapStatusUpdate msu = MapStatusUpdateFactory.newMapStatus(new MapStatus.Builder()
                .target(targetLL)
                .build());
        mBaiduMap.setMapStatus(msu);
        ZoomControlsView zcv = (ZoomControlsView) findViewById(R.id.zcv);
        zcv.setMapView(mMapView);
        // All three source toggles start on, matching the confirm handler's default case for a
        // ticket type outside 1 to 4.
        rlWork = findViewById(R.id.rl_work);
        rlWork.setOnClickListener(this);
        rlWork.setBackgroundResource(R.drawable.enable_work_shape);
        workCheck = true;
        rlJijian = findViewById(R.id.rl_jijian);
        rlJijian.setOnClickListener(this);
        rlJijian.setBackgroundResource(R.drawable.enable_work_shape);
        jijianCheck = true;
        rlPeiwang = findViewById(R.id.rl_peiwang);
        rlPeiwang.setOnClickListener(this);
        rlPeiwang.setBackgroundResource(R.drawable.enable_work_shape);
        peiwangCheck = true;
    }

    /**
     * Chooses how to navigate to endPt from the installed map apps. With neither app, the SDK
     * driving route from curLL opens. With both, a chooser dialog appears. With exactly one, that
     * app is launched directly. The Baidu app gets the BD-09 point as is, while the Gaode app gets
     * it passed through GpsUtils.bd09_To_Gcj02 first.
     */
    private void showMapChoose(final LatLng endPt) {
        boolean isBaidu = AndroidUtil.isAvilible(this, "com.baidu.BaiduMap");
        boolean isGaoDe = AndroidUtil.isAvilible(this, "com.autonavi.minimap");
        if (!isBaidu && !isGaoDe) {
            RouteParaOption para = new RouteParaOption().startPoint(curLL).endPoint(endPt);
            try {
                BaiduMapRoutePlan.openBaiduMapDrivingRoute(para, DistributionActivity.this);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (isBaidu && isGaoDe) {
            AlertDialog.Builder nickDlgBuilder = DialogHelper.getDialog(this);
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
                        // Intent.getIntent parses the intent: URI, whose package part targets the
                        // Baidu app. Any failure to parse or start is reported as the app not
                        // being installed.
                        Intent intent = Intent.getIntent("intent://map/direction?destination=latlng:" +
                                endPt.latitude + "," + endPt.longitude + "|name:" +
                                "目的地" +
                                "&mode=driving&src=" +
                                "当前位置" +
                                "#Intent;scheme=bdapp;package=com.baidu.BaiduMap;end");
                        startActivity(intent);
                    } catch (Exception e2) {
                        Toast.makeText(DistributionActivity.this, "未安装百度地图，请先安装", Toast.LENGTH_LONG).show();
                    }
                }
            });
            tvGaode.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    try {
                        double[] gcj02 = GpsUtils.bd09_To_Gcj02(endPt.latitude, endPt.longitude);
                        // A null or one-element conversion result shows a toast instead of
                        // launching. Index 0 is sent as lat and index 1 as lon.
                        if (gcj02 != null && gcj02.length > 1) {
                            Intent intent = Intent.getIntent("androidamap://navi?sourceApplication=" +
                                    "" + "&poiname=" + "我的目的地" + "&lat=" + gcj02[0] + "&lon=" + gcj02[1] + "&dev=0");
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
            // The two checks are separate, but in this branch exactly one app is installed, so
            // only one is launched.
            if (isBaidu) {
                try {
                    Intent intent = Intent.getIntent("intent://map/direction?destination=latlng:" +
                            endPt.latitude + "," + endPt.longitude + "|name:" +
                            "目的地" +
                            "&mode=driving&src=" +
                            "当前位置" +
                            "#Intent;scheme=bdapp;package=com.baidu.BaiduMap;end");
                    startActivity(intent);
                } catch (Exception e1) {
                    Toast.makeText(this, "未安装百度地图，请先安装", Toast.LENGTH_LONG).show();
                }
            }
            if (isGaoDe) {
                try {
                    double[] gcj02 = GpsUtils.bd09_To_Gcj02(endPt.latitude, endPt.longitude);
                    if (gcj02 != null && gcj02.length > 1) {
                        Intent intent = Intent.getIntent("androidamap://navi?sourceApplication=" +
                                "" + "&poiname=" + "我的目的地" + "&lat=" + gcj02[0] + "&lon=" + gcj02[1] + "&dev=0");
                        startActivity(intent);
                    } else {
                        ToastUtil.showToast("坐标转换失败！");
                    }
                } catch (URISyntaxException e1) {
                    e1.printStackTrace();
                }
            }
        }
    }

    /**
     * Reloads every marker. It clears the map and the work-marker list, then sends the work
     * request when the role code is supervisor, supervisionLeader or manager. The supervisor
     * request goes only for supervisionLeader or manager. Each response is parsed on its own new
     * thread, and each marker is added through runOnUiThread.
     */
    private void initData() {
        mBaiduMap.clear();
        workOverlays.clear();
        String roleCode = AppHelper.getKeyValue("user_role_code");
        if (("supervisor".equals(roleCode) || "supervisionLeader".equals(roleCode) || "manager".equals(roleCode)) && workData) {
            Map<String, String> params = new HashMap<>();
            // At most 500 rows are requested. The filter fields go out as the keys stored by the
            // popup pickers, and orgId is replaced by the popup's choice after confirm.
            params.put("maxNum", "500");
            params.put("orgId", orgId);
            String workStatusStr = "2";
            params.put("status", workStatusStr);
            params.put("coordinateFlg", "1");
            params.put("subCompanyFlg", "1");
            params.put("bzxz", bzxz);   //班组性质
            params.put("deviceFlag", deviceFlag);
            params.put("source", ticketType);
            params.put("riskLevel", riskLevel);
            params.put("sfbdc", supervisionKey);
            params.put("accessToken", AppHelper.getAccessToken());
            CustomPostRequest newsReq = new CustomPostRequest(Constants.SERVICE_FIND_WORK_TASK_FB_LIST, new VolleyJSONObjectListener(this, true) {
                @Override
                protected void fail() {
                    super.fail();
                    dismissWaitingDlg();
                }

                @Override
                public void success(final JSONObject response) {
                    // The dialog closes as soon as the work list arrives, before its markers are
                    // drawn.
                    dismissWaitingDlg();
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // Kept in the field so setData can rebuild work markers later
                                // without another request.
                                dataObj = response.optJSONObject("response");
                                if (dataObj != null) {
                                    JSONArray taskArray = dataObj.optJSONArray("workList");
                                    if (taskArray != null && taskArray.length() > 0) {
                                        for (int i = 0; i < taskArray.length(); i++) {
                                            JSONObject taskObj = taskArray.optJSONObject(i);
                                            final WorkGroupTaskBean bean = SupervisorWorkFragment.parseTaskBean(taskObj);
                                            // Tasks with no current location, or with latitude or
                                            // longitude below 10, get no marker, so a zeroed
                                            // position is not drawn.
                                            if (bean != null && bean.getCurrentLoc() != null && !(bean.getCurrentLoc().getLongitude() < 10) && !(bean.getCurrentLoc().getLatitude() < 10)) {
                                                final LatLng latLng = new LatLng(bean.getCurrentLoc().getLatitude(), bean.getCurrentLoc().getLongitude());
                                                Bundle bundle = new Bundle();
                                                bundle.putParcelable("taskBean", bean);
                                                bundle.putString("cityOrgId", bean.getCityOrgId());
                                                bundle.putString("countyOrgId", bean.getCountyOrgId());
                                                bundle.putInt("infoType", 1);
                                                bundle.putLong("geoTime", bean.getCurrentLoc().getCreateTime());
                                                // The row index sets the z-order in
                                                // addWorkTaskOverlay, so earlier rows lie above
                                                // later ones.
                                                final int idx = i;
                                                final Bundle bdl = bundle;
                                                runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        // Tasks are split by source: 2 shows only under
                                                        // jijianCheck, 4 only under peiwangCheck, and
                                                        // anything else only under workCheck. For example,
                                                        // source 1 is drawn only while workCheck is on. The
                                                        // flags are read on the UI thread when each marker
                                                        // is added.
                                                        if (workCheck) {
                                                            if (bean.getSource() != 2 && bean.getSource() != 4) {
                                                                addWorkTaskOverlay(idx, latLng, bdl, bean.getSource());
                                                            }
                                                        }
                                                        if (jijianCheck) {
                                                            if (bean.getSource() == 2) {
                                                                addWorkTaskOverlay(idx, latLng, bdl, bean.getSource());
                                                            }
                                                        }
                                                        if (peiwangCheck) {
                                                            if (bean.getSource() == 4) {
                                                                addWorkTaskOverlay(idx, latLng, bdl, bean.getSource());
                                                            }
                                                        }
                                                    }
                                                });
                                            }
                                        }
                                    }
                                }
                            } catch (Exception e) {
                                LogUtil.e("", e);
                            }
                        }
                    }).start();
                }
            }, new VolleyStrErrorListener(this, true) {
                @Override
                public void onErrorResponse(VolleyError arg0) {
                    super.onErrorResponse(arg0);
                    dismissWaitingDlg();
                }
            }, params);
            newsReq.setShouldCache(false);
            // Tagged with TAG so the waiting dialog's 取消 button can cancel it. Response caching is
            // off, so each reload reaches the server.
            AppApplication.getApp().addToRequestQueue(newsReq, TAG);
        }
        if (("supervisionLeader".equals(roleCode) || "manager".equals(roleCode)) && supervisionData) {
            Map<String, String> params = new HashMap<>();
            params.put("maxNum", "500");
            params.put("orgId", superOrgId);
            params.put("subCompanyFlg", "1");
            params.put("accessToken", AppHelper.getAccessToken());
            CustomPostRequest newsReq = new CustomPostRequest(Constants.SERVICE_SUPERVISORS_GEO_NEW, new VolleyJSONObjectListener(this, true) {
                @Override
                protected void fail() {
                    super.fail();
                    // With both flags true, these callbacks leave the dialog open and rely on the
                    // work request's callbacks to close it.
                    if (!workData || !supervisionData) {
                        dismissWaitingDlg();
                    }
                }

                @Override
                public void success(final JSONObject response) {
                    if (!workData || !supervisionData) {
                        dismissWaitingDlg();
                    }
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                JSONObject dataObj = response.optJSONObject("response");
                                if (dataObj != null) {
                                    JSONArray taskArray = dataObj.optJSONArray("supervisors");
                                    if (taskArray != null && taskArray.length() > 0) {
                                        for (int i = 0; i < taskArray.length(); i++) {
                                            JSONObject taskObj = taskArray.optJSONObject(i);
                                            // Only the first entry of each supervisor's
                                            // coordinates array is used; supervisors with none get
                                            // no marker. A non-numeric latitude or longitude
                                            // throws, and because the catch wraps the whole loop,
                                            // the remaining supervisors are skipped.
                                            JSONArray geoArray = taskObj.optJSONArray("coordinates");
                                            if (geoArray != null && geoArray.length() > 0) {
                                                JSONObject geoObj = geoArray.optJSONObject(0);
                                                final LatLng latLng = new LatLng(Double.parseDouble(geoObj.optString("latitude")), Double.parseDouble(geoObj.optString("longitude")));
                                                long geoTime = geoObj.optLong("createDate");
                                                Bundle bundle = new Bundle();
                                                // When present and parsed, the supervision task goes
                                                // into the bundle for the detail screen, and its
                                                // placeName becomes the window's name line.
                                                if (taskObj.has("supervision")) {
                                                    final SupervisionTaskBean inspectTaskBean = AppHelper.parseInspectJsonBean(taskObj.optJSONObject("supervision"));
                                                    if (inspectTaskBean != null) {
                                                        bundle.putSerializable("taskBean", inspectTaskBean);
                                                        bundle.putString("placeName", inspectTaskBean.getPlaceName());
                                                    }
                                                }
                                                bundle.putString("supervisorUid", taskObj.optString("supervisorUid"));
                                                bundle.putString("supervisorName", taskObj.optString("supervisorName"));
                                                bundle.putString("orgId", taskObj.optString("orgId"));
                                                bundle.putString("orgName", taskObj.optString("orgName"));
                                                bundle.putLong("geoTime", geoTime);
                                                bundle.putInt("infoType", 2);
                                                final int index = i;
                                                final Bundle bdl = bundle;
                                                runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        // Supervisor markers are not tracked in
                                                        // workOverlays, so the source toggles never remove
                                                        // them.
                                                        addInspectTaskOverlay(index, latLng, bdl);
                                                    }
                                                });
                                            }
                                        }
                                    }
                                }
                            } catch (Exception e) {
                                LogUtil.e("", e);
                            }
                        }
                    }).start();
                }
            }, new VolleyStrErrorListener(this, true) {
                @Override
                public void onErrorResponse(VolleyError arg0) {
                    super.onErrorResponse(arg0);
                    if (!workData || !supervisionData) {
                        dismissWaitingDlg();
                    }
                }
            }, params);
            newsReq.setShouldCache(false);
            AppApplication.getApp().addToRequestQueue(newsReq, TAG);
        }
        // The waiting dialog is created after the requests are queued. Its 取消 button cancels every
        // pending request tagged TAG, including org requests, and it cannot be closed by back or
        // by touching outside.
        if (workData || supervisionData) {
            waitingDlg = DialogHelper.getWaitDialog(this, "正在获取数据，请稍候...");
            waitingDlg.setButton(DialogInterface.BUTTON_POSITIVE, "取消", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    AppApplication.getApp().cancelPendingRequests(TAG);
                }
            });
            waitingDlg.setCancelable(false);
            waitingDlg.setCanceledOnTouchOutside(false);
            waitingDlg.show();
        }
        // The client takes one fix per start and the listener stops it. Restarting here therefore
        // puts back the own-position marker that mBaiduMap.clear() removed.
        mLocationClient.start();
    }

    /**
     * Adds one work marker anchored bottom-centre on the point and records it in workOverlays for
     * later removal. The icon follows the source: 2 uses jjWorkTask, 4 uses pwWorkTask, and all
     * others bdWorkTask. Row 0 gets z-index 100000 and row 499 gets 99501.
     */
    private void addWorkTaskOverlay(int index, LatLng latLng, Bundle bundle, int source) {
        MarkerOptions oo = new MarkerOptions().position(latLng).perspective(false).zIndex(MAX_POINTS - index).extraInfo(bundle);
        switch (source) {
            case 2:
                oo.icon(jjWorkTask).anchor(0.5f, 1.0f);
                break;
            case 4:
                oo.icon(pwWorkTask).anchor(0.5f, 1.0f);
                break;
            default:
                oo.icon(bdWorkTask).anchor(0.5f, 1.0f);
                break;
        }
        //在地图上添加Marker，并显示
        workOverlays.add(mBaiduMap.addOverlay(oo));
    }

    /**
     * Supervisor markers sit in the band MAX_POINTS * 2 - index, e.g. 200000 for the first and
     * 199501 for the 500th, above every work marker. They are not recorded anywhere.
     */
    private void addInspectTaskOverlay(int index, LatLng latLng, Bundle bundle) {
        MarkerOptions oo = new MarkerOptions().position(latLng).perspective(false).zIndex(MAX_POINTS * 2 - index).extraInfo(bundle);
        oo.icon(bdInspectTask).anchor(0.5f, 1.0f);
        //在地图上添加Marker，并显示
        mBaiduMap.addOverlay(oo);
    }

    private void dismissWaitingDlg() {
        if (waitingDlg != null) {
            waitingDlg.dismiss();
            waitingDlg = null;
        }
    }

    @Override
    protected void onPause() {
        mMapView.onPause();//activity 暂停时同时暂停地图控件
        super.onPause();
    }

    @Override
    protected void onResume() {
        mMapView.onResume();//activity 恢复时同时恢复地图控件
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        mMapView.onDestroy();//activity 销毁时同时销毁地图控件
        super.onDestroy();
        dismissWaitingDlg();
        // 退出时停止定位
        mLocationClient.stop();
        AppHelper.saveKeyValue("user_role_code", "");
        bdWorkTask.recycle();
        bdInspectTask.recycle();
        bdCurLoc.recycle();
        jjWorkTask.recycle();
        pwWorkTask.recycle();
    }

    /**
     * Requests address text because the listener shows getAddrStr in a toast and in the
     * own-position window. bd09ll matches the coordinates the map and the Baidu navigation intent
     * use.
     */
    private void initLocation() {
        LocationClientOption option = new LocationClientOption();
        option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);// 高精度定位模式
        option.setCoorType("bd09ll");// 返回百度经纬度坐标
        option.setScanSpan(0);// 只定位一次
        option.setIsNeedAddress(true);// 需要地址信息
        option.setOpenGps(true);// 使用gps
        option.setLocationNotify(false);
        option.setIgnoreKillProcess(true);
        option.setEnableSimulateGps(true);
        option.setIsNeedLocationDescribe(false);
        option.setIsNeedLocationPoiList(false);
        mLocationClient.setLocOption(option);
    }

    /**
     * Single click handler, switched on view id, for the filter button, every popup row and the
     * three source toggles. Org pickers follow one rule: with a loaded list, they open a chooser;
     * without one, they fetch the children of the nearest chosen parent, or ask the user to pick
     * that parent first.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_change_status:
                goToDistribution();
                break;
            case R.id.ll_city:
                if (cityList != null && cityList.size() > 0) {
                    ConditionDialog.getInstance(this, cityList, new BaseListDialog.MenuItemClickListener<ConditionBean>() {
                        @Override
                        public void itemClick(int position, ConditionBean conditionBean, View view) {
                            tvCity.setText(conditionBean.getValue());
                            chooseId = conditionBean.getId();
                            cityBean = position != 0 ? conditionBean : null;
                            if (position != 0) {
                                getPopData(conditionBean, 2);
                            }
                            resetCountyData();
                            resetWorkAreData();
                            resetTeamData();
                        }
                    }).show();
                } else if (provinceBean != null) {
                    getPopData(provinceBean, 1);
                }
                break;
            case R.id.ll_county:
                if (countyList != null && countyList.size() > 0) {
                    ConditionDialog.getInstance(this, countyList, new BaseListDialog.MenuItemClickListener<ConditionBean>() {
                        @Override
                        public void itemClick(int position, ConditionBean conditionBean, View view) {
                            // Same pattern one level down: 全部 keeps countyBean null and chooseId
                            // at the city, another choice loads its work areas, and work area and
                            // team are reset.
                            tvCounty.setText(conditionBean.getValue());
                            chooseId = conditionBean.getId();
                            countyBean = position != 0 ? conditionBean : null;
                            if (position != 0) {
                                getPopData(conditionBean, 3);
                            }
                            resetWorkAreData();
                            resetTeamData();
                        }
                    }).show();
                } else if (cityBean != null) {
                    getPopData(cityBean, 2);
                } else {
                    ToastUtil.showToast("请先选择上一级组织机构");
                }
                break;
            case R.id.ll_equip:
                ConditionDialog.getInstance(this, getEquipList(), new BaseListDialog.MenuItemClickListener<ConditionBean>() {
                    @Override
                    public void itemClick(int position, ConditionBean conditionBean, View view) {
                        tvEquip.setText(conditionBean.getValue());
                        // Keeps the label for the next popup and the key for the deviceFlag
                        // parameter; it takes effect at the next confirm.
                        equipValue = conditionBean.getValue();
                        deviceFlag = conditionBean.getKey();
                    }
                }).show();
                break;
            case R.id.ll_is_supervision:
                ConditionDialog.getInstance(this, getSupervisionList(), new BaseListDialog.MenuItemClickListener<ConditionBean>() {
                    @Override
                    public void itemClick(int position, ConditionBean conditionBean, View view) {
                        tvIsSupervision.setText(conditionBean.getValue());
                        supervisionKey = conditionBean.getKey();
                        isSupervisionValue = conditionBean.getValue();
                    }
                }).show();
                break;
            case R.id.ll_part:
                ConditionDialog.getInstance(this, getPartList(), new BaseListDialog.MenuItemClickListener<ConditionBean>() {
                    @Override
                    public void itemClick(int position, ConditionBean conditionBean, View view) {
                        tvPart.setText(conditionBean.getValue());
                        partValue = conditionBean.getValue();
                        bzxz = conditionBean.getKey();
                    }
                }).show();
                break;
            case R.id.ll_province:
                if (provinceList != null && provinceList.size() > 0) {
                    ConditionDialog.getInstance(this, provinceList, new BaseListDialog.MenuItemClickListener<ConditionBean>() {
                        @Override
                        public void itemClick(int position, ConditionBean conditionBean, View view) {
                            // A province choice only changes the label and chooseId; provinceBean
                            // and the lower levels stay as they were.
                            tvProvince.setText(conditionBean.getValue());
                            chooseId = conditionBean.getId();
                        }
                    }).show();
                }
                break;
            case R.id.ll_risk_level:
                ConditionDialog.getInstance(this, getRiskLevel(), new BaseListDialog.MenuItemClickListener<ConditionBean>() {
                    @Override
                    public void itemClick(int position, ConditionBean conditionBean, View view) {
                        tvRiskLevel.setText(conditionBean.getValue());
                        riskValue = conditionBean.getValue();
                        riskLevel = conditionBean.getKey();
                    }
                }).show();
                break;
            case R.id.ll_team:
                if (teamList != null && teamList.size() > 0) {
                    ConditionDialog.getInstance(this, teamList, new BaseListDialog.MenuItemClickListener<ConditionBean>() {
                        @Override
                        public void itemClick(int position, ConditionBean conditionBean, View view) {
                            tvTeam.setText(conditionBean.getValue());
                            // Teams are the last level, so nothing more is loaded. Picking the 全部
                            // entry still stores it in teamBean, carrying the work area's id.
                            chooseId = conditionBean.getId();
                            teamBean = conditionBean;
                        }
                    }).show();
                } else if (workAreBean != null) {
                    getPopData(workAreBean, 4);
                } else {
                    ToastUtil.showToast("请先选择上一级组织机构");
                }
                break;
            case R.id.ll_ticket_type:
                ConditionDialog.getInstance(this, getTicketType(), new BaseListDialog.MenuItemClickListener<ConditionBean>() {
                    @Override
                    public void itemClick(int position, ConditionBean conditionBean, View view) {
                        tvTicket.setText(conditionBean.getValue());
                        ticketValue = conditionBean.getValue();
                        ticketType = conditionBean.getKey();
                    }
                }).show();
                break;
            case R.id.ll_work_are:
                if (workAreList != null && workAreList.size() > 0) {
                    ConditionDialog.getInstance(this, workAreList, new BaseListDialog.MenuItemClickListener<ConditionBean>() {
                        @Override
                        public void itemClick(int position, ConditionBean conditionBean, View view) {
                            tvWorkAre.setText(conditionBean.getValue());
                            // 全部 keeps workAreBean null and chooseId at the county, any other
                            // choice loads its teams, and the team level is reset.
                            chooseId = conditionBean.getId();
                            workAreBean = position != 0 ? conditionBean : null;
                            if (position != 0) {
                                getPopData(conditionBean, 4);
                            }
                            resetTeamData();
                        }
                    }).show();
                } else if (countyBean != null) {
                    getPopData(countyBean, 3);
                } else {
                    ToastUtil.showToast("请先选择上一级组织机构");
                }
                break;
            case R.id.rl_jijian:
                // Each toggle flips its flag and background, then setData redraws the work markers
                // from the cached response without a new request.
                if (jijianCheck) {
                    rlJijian.setBackgroundResource(R.drawable.uncheck_work_shape);
                    jijianCheck = false;
                } else {
                    rlJijian.setBackgroundResource(R.drawable.enable_work_shape);
                    jijianCheck = true;
                }
                setData();
                break;
            case R.id.rl_peiwang:
                if (peiwangCheck) {
                    rlPeiwang.setBackgroundResource(R.drawable.uncheck_work_shape);
                    peiwangCheck = false;
                } else {
                    rlPeiwang.setBackgroundResource(R.drawable.enable_work_shape);
                    peiwangCheck = true;
                }
                setData();
                break;
            case R.id.rl_work:
                if (workCheck) {
                    rlWork.setBackgroundResource(R.drawable.uncheck_work_shape);
                    workCheck = false;
                } else {
                    rlWork.setBackgroundResource(R.drawable.enable_work_shape);
                    workCheck = true;
                }
                setData();
                break;
            default:
                break;
        }
    }

    /**
     * Removes only the tracked work markers, then re-adds those from dataObj that pass the current
     * toggles, using the same parsing and location filter as initData. Before the first work
     * response, dataObj is null and nothing is drawn.
     */
    private void setData() {
        for (Overlay overlay : workOverlays) {
            overlay.remove();
        }
        workOverlays.clear();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (dataObj != null) {
                        JSONArray taskArray = dataObj.optJSONArray("workList");
                        if (taskArray != null && taskArray.length() > 0) {
                            for (int i = 0; i < taskArray.length(); i++) {
                                JSONObject taskObj = taskArray.optJSONObject(i);
                                final WorkGroupTaskBean bean = SupervisorWorkFragment.parseTaskBean(taskObj);
                                if (bean != null && bean.getCurrentLoc() != null && !(bean.getCurrentLoc().getLongitude() < 10) && !(bean.getCurrentLoc().getLatitude() < 10)) {
                                    final LatLng latLng = new LatLng(bean.getCurrentLoc().getLatitude(), bean.getCurrentLoc().getLongitude());
                                    Bundle bundle = new Bundle();
                                    bundle.putParcelable("taskBean", bean);
                                    bundle.putString("cityOrgId", bean.getCityOrgId());
                                    bundle.putString("countyOrgId", bean.getCountyOrgId());
                                    bundle.putInt("infoType", 1);
                                    bundle.putLong("geoTime", bean.getCurrentLoc().getCreateTime());
                                    final int idx = i;
                                    final Bundle bdl = bundle;
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (workCheck) {
                                                if (bean.getSource() != 2 && bean.getSource() != 4) {
                                                    addWorkTaskOverlay(idx, latLng, bdl, bean.getSource());
                                                }
                                            }
                                            if (jijianCheck) {
                                                if (bean.getSource() == 2) {
                                                    addWorkTaskOverlay(idx, latLng, bdl, bean.getSource());
                                                }
                                            }
                                            if (peiwangCheck) {
                                                if (bean.getSource() == 4) {
                                                    addWorkTaskOverlay(idx, latLng, bdl, bean.getSource());
                                                }
                                            }
                                        }
                                    });
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    LogUtil.e("", e);
                }
            }
        }).start();
    }

    /**
     * The org tree is fetched only while provinceBean is null. After a response that includes a
     * province, later openings reuse the stored choices.
     */
    private void goToDistribution() {
        showPopWindow();
        if (provinceBean == null) {
            getInitData();
        }
    }

    /**
     * Empties the level's choices and shows it as choosable with 全部, so the next tap on the row
     * fetches fresh children from the parent chosen above. The views are null-checked because they
     * belong to the popup.
     */
    public void resetCountyData() {
        if (countyList != null) {
            countyList.clear();
        }
        if (llCounty != null) llCounty.setEnabled(true);
        if (tvCounty != null) {
            tvCounty.setEnabled(true);
            tvCounty.setText("全部");
        }
        countyBean = null;
    }

    public void resetWorkAreData() {
        if (workAreList != null) {
            workAreList.clear();
        }
        if (llWorkAre != null) llWorkAre.setEnabled(true);
        if (tvWorkAre != null) {
            tvWorkAre.setEnabled(true);
            tvWorkAre.setText("全部");
        }
        workAreBean = null;
    }

    public void resetTeamData() {
        if (teamList != null) {
            teamList.clear();
        }
        if (llTeam != null) llTeam.setEnabled(true);
        if (tvTeam != null) {
            tvTeam.setEnabled(true);
            tvTeam.setText("全部");
        }
        teamBean = null;
    }

    /**
     * Builds a fresh popup every time and restores each level's label, chooseId and enabled state
     * from the stored beans and flags. chooseId ends at the deepest stored level; for example, a
     * province and city with nothing below gives the city id. Cancel only closes the popup, so
     * changes the pickers already made to beans and keys still stand.
     */
    private void showPopWindow() {
        View view = LayoutInflater.from(this).inflate(R.layout.layout_scene_choose, null);
        final PopupWindow window = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        window.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#ffffffff")));
        window.setTouchable(true);
        window.setOutsideTouchable(true);
        llProvince = view.findViewById(R.id.ll_province);
        llProvince.setOnClickListener(this);
        tvProvince = (TextView) view.findViewById(R.id.tv_province);
        if (provinceBean != null) {
            tvProvince.setText(provinceBean.getValue());
            chooseId = provinceBean.getId();
        }
        // Before the first org response, every enable flag is false, so all org rows open disabled
        // until parseInitData frees the unfixed levels.
        llProvince.setEnabled(provinceEnable);
        tvProvince.setEnabled(provinceEnable);
        llCity = view.findViewById(R.id.ll_city);
        llCity.setOnClickListener(this);
        tvCity = (TextView) view.findViewById(R.id.tv_city);
        if (cityBean != null) {
            tvCity.setText(cityBean.getValue());
            chooseId = cityBean.getId();
        } else {
            tvCity.setText("全部");
        }
        llCity.setEnabled(cityEnable);
        tvCity.setEnabled(cityEnable);
        llCounty = view.findViewById(R.id.ll_county);
        llCounty.setOnClickListener(this);
        tvCounty = (TextView) view.findViewById(R.id.tv_county);
        if (countyBean != null) {
            tvCounty.setText(countyBean.getValue());
            chooseId = countyBean.getId();
        } else {
            tvCounty.setText("全部");
        }
        llCounty.setEnabled(countyEnable);
        tvCounty.setEnabled(countyEnable);
        llWorkAre = view.findViewById(R.id.ll_work_are);
        llWorkAre.setOnClickListener(this);
        tvWorkAre = (TextView) view.findViewById(R.id.tv_work_are);
        if (workAreBean != null) {
            tvWorkAre.setText(workAreBean.getValue());
            chooseId = workAreBean.getId();
        } else {
            tvWorkAre.setText("全部");
        }
        llWorkAre.setEnabled(workAreEnable);
        tvWorkAre.setEnabled(workAreEnable);
        llTeam = view.findViewById(R.id.ll_team);
        llTeam.setOnClickListener(this);
        tvTeam = (TextView) view.findViewById(R.id.tv_team);
        if (teamBean != null) {
            tvTeam.setText(teamBean.getValue());
            chooseId = teamBean.getId();
        } else {
            tvTeam.setText("全部");
        }
        llTeam.setEnabled(teamEnable);
        tvTeam.setEnabled(teamEnable);
        // The status row is fixed and disabled, while initData always sends status 2.
        View llStatus = view.findViewById(R.id.ll_status);
        llStatus.setOnClickListener(this);
        TextView tvStatus = (TextView) view.findViewById(R.id.tv_status);
        llStatus.setEnabled(false);
        tvStatus.setEnabled(false);
        tvStatus.setText("已开工");
        View llIsSupervision = view.findViewById(R.id.ll_is_supervision);
        llIsSupervision.setOnClickListener(this);
        tvIsSupervision = (TextView) view.findViewById(R.id.tv_is_supervision);
        // Until a value is picked, each row shows the first entry of its option list, the 全部 item.
        if (TextUtils.isEmpty(isSupervisionValue)) {
            tvIsSupervision.setText(getSupervisionList().get(0).getValue());
        } else {
            tvIsSupervision.setText(isSupervisionValue);
        }
        View llTicketType = view.findViewById(R.id.ll_ticket_type);
        llTicketType.setOnClickListener(this);
        tvTicket = (TextView) view.findViewById(R.id.tv_ticket_type);
        if (TextUtils.isEmpty(ticketValue)) {
            tvTicket.setText(getTicketType().get(0).getValue());
        } else {
            tvTicket.setText(ticketValue);
        }
        View llRiskLevel = view.findViewById(R.id.ll_risk_level);
        llRiskLevel.setOnClickListener(this);
        tvRiskLevel = (TextView) view.findViewById(R.id.tv_risk_level);
        if (TextUtils.isEmpty(riskValue)) {
            tvRiskLevel.setText(getRiskLevel().get(0).getValue());
        } else {
            tvRiskLevel.setText(riskValue);
        }
        View llPart = view.findViewById(R.id.ll_part);
        // The part and equipment rows are hidden, yet their keys bzxz and deviceFlag are still
        // sent by initData.
        llPart.setVisibility(View.GONE);
        llPart.setOnClickListener(this);
        tvPart = (TextView) view.findViewById(R.id.tv_part);
        if (TextUtils.isEmpty(partValue)) {
            tvPart.setText(getPartList().get(0).getValue());
        } else {
            tvPart.setText(partValue);
        }
        View llEquip = view.findViewById(R.id.ll_equip);
        llEquip.setVisibility(View.GONE);
        llEquip.setOnClickListener(this);
        tvEquip = (TextView) view.findViewById(R.id.tv_equip);
        if (TextUtils.isEmpty(equipValue)) {
            tvEquip.setText(getEquipList().get(0).getValue());
        } else {
            tvEquip.setText(equipValue);
        }
        View tvCancel = view.findViewById(R.id.btn_cancel);
        tvCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                window.dismiss();
            }
        });
        View tvConfirm = view.findViewById(R.id.btn_confirm);
        tvConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                window.dismiss();
                // Both request org ids take the deepest chosen level. The ticket type also sets
                // the toggles: 1 or 3 shows only general work markers, 2 only jijian, 4 only
                // peiwang, and any other value, 全部 included, turns all three on. initData then
                // reloads everything.
                orgId = chooseId;
                superOrgId = chooseId;
                switch (ticketType) {
                    case "1":
                    case "3":
                        rlWork.setBackgroundResource(R.drawable.enable_work_shape);
                        workCheck = true;
                        rlJijian.setBackgroundResource(R.drawable.uncheck_work_shape);
                        jijianCheck = false;
                        rlPeiwang.setBackgroundResource(R.drawable.uncheck_work_shape);
                        peiwangCheck = false;
                        break;
                    case "2":
                        rlJijian.setBackgroundResource(R.drawable.enable_work_shape);
                        jijianCheck = true;
                        rlWork.setBackgroundResource(R.drawable.uncheck_work_shape);
                        workCheck = false;
                        rlPeiwang.setBackgroundResource(R.drawable.uncheck_work_shape);
                        peiwangCheck = false;
                        break;
                    case "4":
                        rlPeiwang.setBackgroundResource(R.drawable.enable_work_shape);
                        peiwangCheck = true;
                        rlJijian.setBackgroundResource(R.drawable.uncheck_work_shape);
                        jijianCheck = false;
                        rlWork.setBackgroundResource(R.drawable.uncheck_work_shape);
                        workCheck = false;
                        break;
                    default:
                        rlWork.setBackgroundResource(R.drawable.enable_work_shape);
                        workCheck = true;
                        rlJijian.setBackgroundResource(R.drawable.enable_work_shape);
                        jijianCheck = true;
                        rlPeiwang.setBackgroundResource(R.drawable.enable_work_shape);
                        peiwangCheck = true;
                        break;
                }
                initData();
            }
        });
        window.showAsDropDown(appbar);
    }

    /**
     * Options for the hidden equipment row; keys go to deviceFlag. Each list is rebuilt on every
     * call, with the 全部 item at index 0.
     */
    private List<ConditionBean> getEquipList() {
        List<ConditionBean> equipList = new ArrayList<>();
        equipList.add(new ConditionBean("", "全部"));
        equipList.add(new ConditionBean("1", getResources().getString(R.string.scene_work_yes)));
        equipList.add(new ConditionBean("0", getResources().getString(R.string.scene_work_no)));
        return equipList;
    }

    /**
     * Options for the hidden part row; keys go to bzxz.
     */
    private List<ConditionBean> getPartList() {
        List<ConditionBean> partList = new ArrayList<>();
        partList.add(new ConditionBean("", "全部"));
        partList.add(new ConditionBean("001", getResources().getString(R.string.scene_work_in)));
        partList.add(new ConditionBean("002", getResources().getString(R.string.scene_work_out)));
        partList.add(new ConditionBean("000", getResources().getString(R.string.scene_work_other)));
        return partList;
    }

    /**
     * Asks the server which org levels are fixed for the user and hands the response to
     * parseInitData after closing the dialog. This dialog has no cancel button.
     */
    private void getInitData() {
        Map<String, String> params = new HashMap<>();
        params.put("accessToken", AppHelper.getAccessToken());
        CustomPostRequest newsReq = new CustomPostRequest(Constants.SERVICE_FIND_INDEX_SUPERVISION_ORGS, new VolleyJSONObjectListener(this, true) {
            @Override
            protected void fail() {
                super.fail();
                dismissWaitingDlg();
            }

            @Override
            public void success(final JSONObject response) {
                dismissWaitingDlg();
                parseInitData(response);
            }
        }, new VolleyStrErrorListener(this, true) {
            @Override
            public void onErrorResponse(VolleyError arg0) {
                super.onErrorResponse(arg0);
                dismissWaitingDlg();
            }
        }, params);
        newsReq.setShouldCache(false);
        AppApplication.getApp().addToRequestQueue(newsReq, TAG);
        waitingDlg = DialogHelper.getWaitDialog(this, "正在获取数据，请稍候...");
        waitingDlg.setCancelable(false);
        waitingDlg.setCanceledOnTouchOutside(false);
        waitingDlg.show();
    }

    /**
     * Each level present in the response is locked with that org as the choice, and each absent
     * level stays choosable with 全部; the enable flags record this for later popups. Children are
     * then fetched below the deepest fixed level. With province and city present but county
     * absent, the city's counties are requested as type 2. Without a province nothing is fetched,
     * and with all five present nothing more is needed.
     */
    private void parseInitData(JSONObject response) {
        JSONObject object = response.optJSONObject("response");
        if (object != null) {
            JSONObject provenceObj = object.optJSONObject("provence");
            if (provenceObj != null) {
                llProvince.setEnabled(false);
                tvProvince.setEnabled(false);
                // Each fixed level becomes a ConditionBean of orgCode as key, orgName as label and
                // id, the same shape parseJsonData builds.
                provinceBean = new ConditionBean(provenceObj.optString("orgCode"), provenceObj.optString("orgName"), provenceObj.optString("id"));
                tvProvince.setText(provinceBean.getValue());
                chooseId = provinceBean.getId();
            }
            provinceEnable = provenceObj == null;
            JSONObject cityObj = object.optJSONObject("city");
            if (cityObj != null) {
                llCity.setEnabled(false);
                tvCity.setEnabled(false);
                cityBean = new ConditionBean(cityObj.optString("orgCode"), cityObj.optString("orgName"), cityObj.optString("id"));
                tvCity.setText(cityBean.getValue());
                chooseId = cityBean.getId();
            } else {
                llCity.setEnabled(true);
                tvCity.setEnabled(true);
                tvCity.setText("全部");
            }
            cityEnable = cityObj == null;
            JSONObject countyObj = object.optJSONObject("county");
            if (countyObj != null) {
                llCounty.setEnabled(false);
                tvCounty.setEnabled(false);
                countyBean = new ConditionBean(countyObj.optString("orgCode"), countyObj.optString("orgName"), countyObj.optString("id"));
                tvCounty.setText(countyBean.getValue());
                chooseId = countyBean.getId();
            } else {
                llCounty.setEnabled(true);
                tvCounty.setEnabled(true);
                tvCounty.setText("全部");
            }
            countyEnable = countyObj == null;
            JSONObject gongquObj = object.optJSONObject("gongqu");
            if (gongquObj != null) {
                llWorkAre.setEnabled(false);
                tvWorkAre.setEnabled(false);
                workAreBean = new ConditionBean(gongquObj.optString("orgCode"), gongquObj.optString("orgName"), gongquObj.optString("id"));
                tvWorkAre.setText(workAreBean.getValue());
                chooseId = workAreBean.getId();
            } else {
                llWorkAre.setEnabled(true);
                tvWorkAre.setEnabled(true);
                tvWorkAre.setText("全部");
            }
            workAreEnable = gongquObj == null;
            JSONObject banzuObj = object.optJSONObject("banzu");
            if (banzuObj != null) {
                llTeam.setEnabled(false);
                tvTeam.setEnabled(false);
                teamBean = new ConditionBean(banzuObj.optString("orgCode"), banzuObj.optString("orgName"), banzuObj.optString("id"));
                tvTeam.setText(teamBean.getValue());
                chooseId = teamBean.getId();
            } else {
                llTeam.setEnabled(true);
                tvTeam.setEnabled(true);
                tvTeam.setText("全部");
            }
            teamEnable = banzuObj == null;
            if (provenceObj != null && cityObj != null) {
                if (countyObj != null) {
                    if (gongquObj != null) {
                        if (banzuObj == null) {
                            getPopData(workAreBean, 4);
                        }
                    } else {
                        getPopData(countyBean, 3);
                    }
                } else {
                    getPopData(cityBean, 2);
                }
            } else if (provenceObj != null && cityObj == null) {
                getPopData(provinceBean, 1);
            }
        }
    }

    /**
     * Requests the child orgs of bean by its org code. type names bean's level (1 province, 2
     * city, 3 county, 4 work area) and tells parseJsonData which list to fill. Except on the first
     * call, it shows its own waiting dialog, which either callback closes.
     */
    private void getPopData(final ConditionBean bean, final int type) {
        Map<String, String> params = new HashMap<>();
        params.put("orgCode", bean.getKey());
        params.put("accessToken", AppHelper.getAccessToken());
        CustomPostRequest newsReq = new CustomPostRequest(Constants.SERVICE_FIND_SUPERVISION_ORGS, new VolleyJSONObjectListener(this, true) {
            @Override
            protected void fail() {
                super.fail();
                dismissWaitingDlg();
            }

            @Override
            public void success(final JSONObject response) {
                dismissWaitingDlg();
                parseJsonData(response, type, bean);
            }
        }, new VolleyStrErrorListener(this, true) {
            @Override
            public void onErrorResponse(VolleyError arg0) {
                super.onErrorResponse(arg0);
                dismissWaitingDlg();
            }
        }, params);
        newsReq.setShouldCache(false);
        AppApplication.getApp().addToRequestQueue(newsReq, TAG);
        if (!isFirst) {
            waitingDlg = DialogHelper.getWaitDialog(this, "正在获取数据，请稍候...");
            waitingDlg.setCancelable(false);
            waitingDlg.setCanceledOnTouchOutside(false);
            waitingDlg.show();
        }
        isFirst = false;
    }

    /**
     * With several children, the level is enabled and gets a leading 全部 entry, leaving the choice
     * to the user. With exactly one child, that child is chosen, locked and stored, and its own
     * children are requested. A chain of single children is therefore walked automatically down to
     * the team level, which fetches nothing further.
     */
    private void parseJsonData(JSONObject response, int type, ConditionBean bean) {
        JSONArray subSupervisionOrgs = response.optJSONObject("response").optJSONArray("subSupervisionOrgs");
        if (subSupervisionOrgs != null && subSupervisionOrgs.length() > 0) {
            switch (type) {
                case 0:
                    provinceList = new ArrayList<>();
                    for (int i = 0; i < subSupervisionOrgs.length(); i++) {
                        JSONObject provinceObject = subSupervisionOrgs.optJSONObject(i);
                        provinceList.add(new ConditionBean(provinceObject.optString("orgCode"), provinceObject.optString("orgName"), provinceObject.optString("id")));
                    }
                    // For type 0, the first province is shown and its cities requested, but
                    // provinceBean is not set.
                    tvProvince.setText(provinceList.get(0).getValue());
                    getPopData(provinceList.get(0), 1);
                    break;
                case 1:
                    if (subSupervisionOrgs.length() > 1) {
                        llCity.setEnabled(true);
                        tvCity.setEnabled(true);
                        cityList = new ArrayList<>();
                        // Entry 0 reuses the parent's key and id under the label 全部, so choosing
                        // it points chooseId at the parent; all cities of a province means the
                        // province id.
                        cityList.add(new ConditionBean(bean.getKey(), "全部", bean.getId()));
                        for (int i = 0; i < subSupervisionOrgs.length(); i++) {
                            JSONObject cityObject = subSupervisionOrgs.optJSONObject(i);
                            cityList.add(new ConditionBean(cityObject.optString("orgCode"), cityObject.optString("orgName"), cityObject.optString("id")));
                        }
                        tvCity.setText(cityList.get(0).getValue());
                    } else {
                        llCity.setEnabled(false);
                        tvCity.setEnabled(false);
                        cityList = new ArrayList<>();
                        for (int i = 0; i < subSupervisionOrgs.length(); i++) {
                            JSONObject cityObject = subSupervisionOrgs.optJSONObject(i);
                            cityList.add(new ConditionBean(cityObject.optString("orgCode"), cityObject.optString("orgName"), cityObject.optString("id")));
                        }
                        // A lone child is auto-selected and its level loaded next; for example, a
                        // county with one work area selects that area and requests its teams.
                        cityBean = cityList.get(0);
                        tvCity.setText(cityBean.getValue());
                        chooseId = cityBean.getId();
                        getPopData(cityBean, 2);
                    }
                    break;
                case 2:
                    if (subSupervisionOrgs.length() > 1) {
                        llCounty.setEnabled(true);
                        tvCounty.setEnabled(true);
                        countyList = new ArrayList<>();
                        countyList.add(new ConditionBean(bean.getKey(), "全部", bean.getId()));
                        for (int i = 0; i < subSupervisionOrgs.length(); i++) {
                            JSONObject countyObject = subSupervisionOrgs.optJSONObject(i);
                            countyList.add(new ConditionBean(countyObject.optString("orgCode"), countyObject.optString("orgName"), countyObject.optString("id")));
                        }
                        tvCounty.setText(countyList.get(0).getValue());
                    } else {
                        llCounty.setEnabled(false);
                        tvCounty.setEnabled(false);
                        countyList = new ArrayList<>();
                        for (int i = 0; i < subSupervisionOrgs.length(); i++) {
                            JSONObject countyObject = subSupervisionOrgs.optJSONObject(i);
                            countyList.add(new ConditionBean(countyObject.optString("orgCode"), countyObject.optString("orgName"), countyObject.optString("id")));
                        }
                        countyBean = countyList.get(0);
                        tvCounty.setText(countyBean.getValue());
                        chooseId = countyBean.getId();
                        getPopData(countyBean, 3);
                    }
                    break;
                case 3:
                    if (subSupervisionOrgs.length() > 1) {
                        llWorkAre.setEnabled(true);
                        tvWorkAre.setEnabled(true);
                        workAreList = new ArrayList<>();
                        workAreList.add(new ConditionBean(bean.getKey(), "全部", bean.getId()));
                        for (int i = 0; i < subSupervisionOrgs.length(); i++) {
                            JSONObject workAreObject = subSupervisionOrgs.optJSONObject(i);
                            workAreList.add(new ConditionBean(workAreObject.optString("orgCode"), workAreObject.optString("orgName"), workAreObject.optString("id")));
                        }
                        tvWorkAre.setText(workAreList.get(0).getValue());
                    } else {
                        llWorkAre.setEnabled(false);
                        tvWorkAre.setEnabled(false);
                        workAreList = new ArrayList<>();
                        for (int i = 0; i < subSupervisionOrgs.length(); i++) {
                            JSONObject workAreObject = subSupervisionOrgs.optJSONObject(i);
                            workAreList.add(new ConditionBean(workAreObject.optString("orgCode"), workAreObject.optString("orgName"), workAreObject.optString("id")));
                        }
                        workAreBean = workAreList.get(0);
                        tvWorkAre.setText(workAreBean.getValue());
                        chooseId = workAreBean.getId();
                        getPopData(workAreBean, 4);
                    }
                    break;
                case 4:
                    if (subSupervisionOrgs.length() > 1) {
                        llTeam.setEnabled(true);
                        tvTeam.setEnabled(true);
                        teamList = new ArrayList<>();
                        teamList.add(new ConditionBean(bean.getKey(), "全部", bean.getId()));
                        for (int i = 0; i < subSupervisionOrgs.length(); i++) {
                            JSONObject teamObject = subSupervisionOrgs.optJSONObject(i);
                            teamList.add(new ConditionBean(teamObject.optString("orgCode"), teamObject.optString("orgName"), teamObject.optString("id")));
                        }
                        tvTeam.setText(teamList.get(0).getValue());
                    } else {
                        llTeam.setEnabled(false);
                        tvTeam.setEnabled(false);
                        teamList = new ArrayList<>();
                        for (int i = 0; i < subSupervisionOrgs.length(); i++) {
                            JSONObject teamObject = subSupervisionOrgs.optJSONObject(i);
                            teamList.add(new ConditionBean(teamObject.optString("orgCode"), teamObject.optString("orgName"), teamObject.optString("id")));
                        }
                        teamBean = teamList.get(0);
                        tvTeam.setText(teamBean.getValue());
                        chooseId = teamBean.getId();
                    }
                    break;
            }
        } else {
            // 没有下级机构时，禁用当前及以下各级
            switch (type) {
                case 0:
                case 1:
                    llCity.setEnabled(false);
                    tvCity.setEnabled(false);
                case 2:
                    llCounty.setEnabled(false);
                    tvCounty.setEnabled(false);
                case 3:
                    llWorkAre.setEnabled(false);
                    tvWorkAre.setEnabled(false);
                case 4:
                    llTeam.setEnabled(false);
                    tvTeam.setEnabled(false);
                    break;
            }
        }
    }

    /**
     * Keys are sent as the source parameter and also set the toggles in the confirm handler. Key 2
     * carries the jijian label and 4 the peiwang label, the same numbers that select jjWorkTask
     * and pwWorkTask icons for a task's source.
     */
    private List<ConditionBean> getTicketType() {
        List<ConditionBean> ticketTypeList = new ArrayList<>();
        ticketTypeList.add(new ConditionBean("", "全部"));
        ticketTypeList.add(new ConditionBean("1", getResources().getString(R.string.ticket_source_neiwang)));
        ticketTypeList.add(new ConditionBean("2", getResources().getString(R.string.ticket_source_jijian)));
        ticketTypeList.add(new ConditionBean("3", getResources().getString(R.string.ticket_source_linshi)));
        ticketTypeList.add(new ConditionBean("4", getResources().getString(R.string.ticket_source_peiwang)));
        return ticketTypeList;
    }

    /**
     * Keys 01 to 06 are sent as the riskLevel parameter.
     */
    private List<ConditionBean> getRiskLevel() {
        List<ConditionBean> riskLevelList = new ArrayList<>();
        riskLevelList.add(new ConditionBean("", "全部"));
        riskLevelList.add(new ConditionBean("01", getResources().getString(R.string.risk_level_one)));
        riskLevelList.add(new ConditionBean("02", getResources().getString(R.string.risk_level_two)));
        riskLevelList.add(new ConditionBean("03", getResources().getString(R.string.risk_level_three)));
        riskLevelList.add(new ConditionBean("04", getResources().getString(R.string.risk_level_four)));
        riskLevelList.add(new ConditionBean("05", getResources().getString(R.string.risk_level_five)));
        riskLevelList.add(new ConditionBean("06", getResources().getString(R.string.risk_level_six)));
        return riskLevelList;
    }

    /**
     * Keys go to the sfbdc parameter; key 2 pairs with the supervision_no label and 1 with
     * supervision_yes.
     */
    private List<ConditionBean> getSupervisionList() {
        List<ConditionBean> supervisionList = new ArrayList<>();
        supervisionList.add(new ConditionBean("", "全部"));
        supervisionList.add(new ConditionBean("2", getResources().getString(R.string.supervision_no)));
        supervisionList.add(new ConditionBean("1", getResources().getString(R.string.supervision_yes)));
        return supervisionList;
    }

    /**
     * Treats GPS, network and offline fixes as success. Server, network and criteria errors are
     * logged, and the latter two are also toasted; any other type is ignored. The client is
     * stopped after every result, matching the single-fix option set in initLocation.
     */
    public class MyLocationListener implements BDLocationListener {
        @Override
        public void onReceiveLocation(BDLocation location) {
            boolean result = false;
            if (location.getLocType() == BDLocation.TypeGpsLocation) {
                // GPS定位结果，GPS定位成功会走这里
                result = true;
            } else if (location.getLocType() == BDLocation.TypeNetWorkLocation) {    // 网络定位结果，网络定位定位成功会走这里
                result = true;
            } else if (location.getLocType() == BDLocation.TypeOffLineLocation) {   //离线定位结果，离线定位成功会走这里
                result = true;
            } else if (location.getLocType() == BDLocation.TypeServerError) {
                LogUtil.d("服务端网络定位失败，可以反馈IMEI号和大体定位时间到loc-bugs@baidu.com，会有人追查原因");
            } else if (location.getLocType() == BDLocation.TypeNetWorkException) {
                LogUtil.d("网络不同导致定位失败，请检查网络是否通畅");
                Toast.makeText(getBaseContext(), "网络定位失败，请检查网络是否通畅", Toast.LENGTH_SHORT).show();
            } else if (location.getLocType() == BDLocation.TypeCriteriaException) {
                LogUtil.d("无法获取有效定位依据导致定位失败，一般是由于手机的原因，处于飞行模式下一般会造成这种结果，可以试着重启手机");
                Toast.makeText(getBaseContext(), "定位失败，请检查手机GPS是否打开，或者检查定位权限是否开启", Toast.LENGTH_SHORT).show();
            }
            mLocationClient.stop();
            if (result) {
                curLL = new LatLng(location.getLatitude(), location.getLongitude());
                // Only the first successful fix recentres and zooms to mapZoom and toasts the
                // address; later ones just add the marker.
                if (!zoomed) {
                    MapStatusUpdate msu = MapStatusUpdateFactory.newMapStatus(new MapStatus.Builder()
                            .target(curLL)
                            .zoom(mapZoom)
                            .build());
                    mBaiduMap.setMapStatus(msu);
                    Toast.makeText(DistributionActivity.this, "您的位置：" + location.getAddrStr(), Toast.LENGTH_LONG).show();
                    zoomed = true;
                }
                // Saved so that the next launch starts centred here, through the keys initView
                // reads.
                AppHelper.saveKeyValue("data_key_loc_lat", location.getLatitude());
                AppHelper.saveKeyValue("data_key_loc_lng", location.getLongitude());
                Bundle bundle = new Bundle();
                bundle.putInt("infoType", 3);
                bundle.putString("myAddress", location.getAddrStr());
                // The own-position marker gets z-index MAX_POINTS * 3 = 300000, above every work
                // and supervisor marker, and infoType 3, so a tap shows its address.
                MarkerOptions oo = new MarkerOptions().position(curLL).perspective(false).zIndex(MAX_POINTS * 3).extraInfo(bundle).icon(bdCurLoc).anchor(0.5f, 1.0f);
                //在地图上添加Marker，并显示
                mBaiduMap.addOverlay(oo);
            }
        }
    }
}
