/*
 * Shows a map of in-progress work tasks and on-duty supervisor positions for the user's
 * organization, narrowed by a city spinner and a county spinner. onCreate turns the stored role
 * codes into one role, starts a single location fix, and fills the spinners from the local
 * organization database according to the org code length: 2 is province, 4 is city, 6 or more is
 * county. The county selection, or the county level directly, triggers initData, which posts one
 * or two requests. Each success parses the response on a worker thread and posts every point to
 * the UI thread as a marker. Each marker carries a Bundle whose "infoType" (1 work, 2 inspection,
 * 3 own location) decides the popup built when it is tapped.
 */
package com.evtevia.jysoft.powermonitor.activity;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v7.widget.AppCompatSpinner;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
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
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.map.Polyline;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.overlayutil.OverlayManager;
import com.evtevia.jysoft.powermonitor.AppApplication;
import com.evtevia.jysoft.powermonitor.AppHelper;
import com.evtevia.jysoft.powermonitor.R;
import com.evtevia.jysoft.powermonitor.adapter.SpinnerAdapter;
import com.evtevia.jysoft.powermonitor.base.BaseActivity;
import com.evtevia.jysoft.powermonitor.base.CustomPostRequest;
import com.evtevia.jysoft.powermonitor.base.VolleyJSONObjectListener;
import com.evtevia.jysoft.powermonitor.base.VolleyStrErrorListener;
import com.evtevia.jysoft.powermonitor.base.util.DateUtil;
import com.evtevia.jysoft.powermonitor.base.util.DialogHelper;
import com.evtevia.jysoft.powermonitor.base.util.LogUtil;
import com.evtevia.jysoft.powermonitor.base.util.SPUtil;
import com.android.volley.VolleyError;
import com.evtevia.jysoft.powermonitor.bean.OrganizationBean;
import com.evtevia.jysoft.powermonitor.bean.SpinnerItem;
import com.evtevia.jysoft.powermonitor.bean.SupervisionTaskBean;
import com.evtevia.jysoft.powermonitor.bean.WorkGroupTaskBean;
import com.evtevia.jysoft.powermonitor.constant.Constants;
import com.evtevia.jysoft.powermonitor.database.OrganizationDao;
import com.evtevia.jysoft.powermonitor.fragment.SupervisorWorkFragment;
import com.evtevia.jysoft.powermonitor.util.AndroidUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Counters, isLoading and the marker lists are written both from the parsing threads started in
 * initData and from the UI thread.
 */
public class TaskMapActivity extends BaseActivity {

    /**
     * Created and shown only for the work-task request, and nulled on dismissal so
     * dismissWaitingDlg can run any number of times.
     */
    private ProgressDialog waitingDlg = null;
    private MapView mMapView;
    private BaiduMap mBaiduMap;
    private String myOrgId = "";
    /**
     * Sent as the "status" parameter of the work-task query and never changed in this class.
     */
    private String workStatusStr = "2";
    /**
     * Last successful location fix, written by MyLocationListener.
     */
    private LatLng curLL;
    /**
     * Zoom applied on the first fix; onCreate sets 9, 12 or 14 for org codes of length 2, 4 or 6,
     * and any other length keeps 12.
     */
    private float mapZoom = 12f;
    /**
     * All three icons are created when the activity is built and recycled in onDestroy, so no
     * marker may use them after that.
     */
    private BitmapDescriptor bdWorkTask = BitmapDescriptorFactory.fromResource(R.drawable.work_task_icon_geo);
    private BitmapDescriptor bdInspectTask = BitmapDescriptorFactory.fromResource(R.drawable.inspect_task_icon_geo);
    private BitmapDescriptor bdCurLoc = BitmapDescriptorFactory.fromResource(R.drawable.current_map_point);
    /**
     * Blocks refresh while a request is in flight; set true before each request and reset by the
     * fail and error callbacks or at the end of a parsing thread.
     */
    private boolean isLoading = false;
    /**
     * Makes only the first fix after onCreate recenter and zoom the map; later fixes only add the
     * own-location marker.
     */
    private boolean zoomed = false;

    //先声明一个 LocationClient类
    public LocationClient mLocationClient = null;
    public BDLocationListener myListener = null;

    /**
     * Base for marker zIndex: work markers get MAX_POINTS - index (index 3 gives 99997),
     * inspection markers 2*MAX_POINTS - index, and the own-location marker 3*MAX_POINTS. This
     * keeps own location above inspections, inspections above work tasks, and earlier list items
     * above later ones within a group.
     */
    private static final int MAX_POINTS = 100000;

    private AppCompatSpinner citySpinner = null;
    private AppCompatSpinner countySpinner = null;
    private LinearLayout countySelectLL = null;

    /**
     * Chosen by initSpinner, but applied to the spinners only when addWorkTaskOverlay sees the
     * last work marker.
     */
    private boolean citySpinnerEnabled = false;
    private boolean countySpinnerEnabled = false;
    /**
     * Local organization lookup that supplies the spinner entries and their ids.
     */
    private OrganizationDao orgDao = new OrganizationDao(AppApplication.getContext());

    /**
     * Set when the work-marker counter reaches the total and reset by clearData.
     */
    private boolean isFinished = false;

    /**
     * The total is raised on the parsing thread for each task that has a location; the counter is
     * raised on the UI thread for each marker added. Equality marks the last work marker.
     */
    private int mWorkTaskTotalSize = 0;
    private int mWorkTaskCounter = 0;
    /**
     * Inspection counterparts are only counted; no code here compares them.
     */
    private int mInspectTaskTotalSize = 0;
    private int mInspectTaskCounter = 0;
    // orgListFilter
    private List<String> orgIdFilter = new ArrayList<>();
    /**
     * Parallel to markerBundles: the same index refers to the same work marker, and filterData
     * depends on this alignment.
     */
    private List<MarkerOptions> allMarkerOptions = new ArrayList<>();
    private List<Bundle> markerBundles = new ArrayList<>();

    private boolean isFirst = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Content view must be set before initView looks up the spinners and the map.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.task_map_layout);

        // A role list containing "supervisionLeader" or "manager" collapses to the single code
        // "supervisionLeader", and anything else becomes "supervisor". initData reads this code,
        // so it must be saved before initSpinner, which can call initData directly at county
        // level.
        String role = AppHelper.getKeyValue("user_role_codes");
        if (role.contains("supervisionLeader") || role.contains("manager")) {
            AppHelper.saveKeyValue("user_role_code", "supervisionLeader");
        } else {
            AppHelper.saveKeyValue("user_role_code", "supervisor");
        }
        zoomed = false;
        // 声明LocationClient类
        mLocationClient = new LocationClient(getApplicationContext());
        // The listener is registered and the options applied before start() on the last line, so
        // the first callback already sees the final options and mapZoom.
        myListener = new MyLocationListener();
        // 注册监听函数
        mLocationClient.registerLocationListener(myListener);
        // 配置定位选项
        initLocation();
        // 初始化相关视图
        initView();
        // Runs after initView because it fills and listens on the spinners found there.
        initSpinner();
        // 用户相关
        myOrgId = AppHelper.getKeyValue("user_org_id");
        // 缩放地图
        String myOrgCode = AppHelper.getKeyValue("user_org_code");
        // The code length gives the org level, as in initSpinner: province, city or county maps to
        // a wider or closer zoom.
        if (myOrgCode.length() == 2) {
            mapZoom = 9f;
        } else if (myOrgCode.length() == 4) {
            mapZoom = 12f;
        } else if (myOrgCode.length() == 6) {
            mapZoom = 14f;
        }
        // Started last so the first fix uses the mapZoom chosen above; the listener stops the
        // client after each callback.
        mLocationClient.start();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The refresh button is inflated as an action view but set to GONE, so while it stays
        // hidden, refresh is not reachable from the toolbar.
        View actionView = getLayoutInflater().inflate(R.layout.top_right_btn_layout, null, false);
        TextView changeStatusBtn = (TextView) actionView.findViewById(R.id.btn_change_status);
        changeStatusBtn.setText("刷新");
        changeStatusBtn.setVisibility(View.GONE);
        changeStatusBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                refresh();
            }
        });
        // Group 1, id 1, order 1 and an empty title; the custom view replaces the title and is
        // always shown as an action.
        menu.add(1, 1, 1, "").setActionView(actionView).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return true;
    }

    private void initSpinner() {
        //city|county
        String selfOrgCode = AppHelper.getKeyValue("user_org_code");
        // Any exception from the DAO lookups or the spinner setup is logged, and the remaining
        // setup in this call is skipped.
        try {
            // Province level: the city list starts with the province itself at position 0 as the
            // "all" entry, followed by its children returned by getOrgs with "2".
            if (selfOrgCode.length() == 2) {
                // level of self is province
                citySpinnerEnabled = true;
                countySpinnerEnabled = true;
                OrganizationBean provOrgBean = orgDao.getOrgByCode(selfOrgCode);
                List<OrganizationBean> cityOrgBeanList = orgDao.getOrgs(provOrgBean.getId(), "2");
                List<SpinnerItem> citySpinnerList = new ArrayList<>();
                citySpinnerList.add(new SpinnerItem(provOrgBean.getId(), provOrgBean.getName()));
                for (OrganizationBean bean : cityOrgBeanList) {
                    citySpinnerList.add(new SpinnerItem(bean.getId(), bean.getName()));
                }
                // Installed before setCitySpinner, so the selection Android reports after an
                // adapter is set (item 0) already builds the county list.
                citySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        LogUtil.d("citySpinner selected:" + position);
                        SpinnerItem selectedCity = (SpinnerItem) citySpinner.getSelectedItem();
                        // The county list repeats the selected city at position 0, then its
                        // children, and orgIdFilter is rebuilt from the same ids.
                        List<OrganizationBean> ctOrgBeanList = orgDao.getOrgs(selectedCity.getKey(), "2");
                        List<SpinnerItem> ctSpinnerList = new ArrayList<>();
                        orgIdFilter.clear();
                        ctSpinnerList.add(new SpinnerItem(selectedCity.getKey(), selectedCity.getValue()));
                        orgIdFilter.add(selectedCity.getKey());
                        for (OrganizationBean bean : ctOrgBeanList) {
                            ctSpinnerList.add(new SpinnerItem(bean.getId(), bean.getName()));
                            orgIdFilter.add(bean.getId());
                        }
                        // Replaced on every city change; any county selection, including the
                        // initial one after setCountySpinner, reloads the markers through
                        // initData.
                        countySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                            @Override
                            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                                initData();
                            }

                            @Override
                            public void onNothingSelected(AdapterView<?> parent) {
                            }
                        });
                        setCountySpinner(ctSpinnerList);
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                    }
                });
                setCitySpinner(citySpinnerList);
            } else if (selfOrgCode.length() == 4) {
                // level of self is city
                citySpinnerEnabled = false;
                countySpinnerEnabled = true;
                OrganizationBean cityOrgBean = orgDao.getOrgByCode(selfOrgCode);
                List<SpinnerItem> citySpinnerList = new ArrayList<>();
                citySpinnerList.add(new SpinnerItem(cityOrgBean.getId(), cityOrgBean.getName()));
                setCitySpinner(citySpinnerList);
                List<OrganizationBean> ctOrgBeanList = orgDao.getOrgs(cityOrgBean.getId(), "2");
                List<SpinnerItem> ctSpinnerList = new ArrayList<>();
                orgIdFilter.clear();
                ctSpinnerList.add(new SpinnerItem(cityOrgBean.getId(), cityOrgBean.getName()));
                orgIdFilter.add(cityOrgBean.getId());
                for (OrganizationBean bean : ctOrgBeanList) {
                    ctSpinnerList.add(new SpinnerItem(bean.getId(), bean.getName()));
                    orgIdFilter.add(bean.getId());
                }
                countySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        initData();
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                    }
                });
                setCountySpinner(ctSpinnerList);
            } else if (selfOrgCode.length() >= 6) {
                // level of self is county
                citySpinnerEnabled = false;
                countySpinnerEnabled = false;
                OrganizationBean countyOrgBean = orgDao.getOrgByCode(selfOrgCode);
                List<SpinnerItem> countySpinnerList = new ArrayList<>();
                countySpinnerList.add(new SpinnerItem(countyOrgBean.getId(), countyOrgBean.getName()));
                setCountySpinner(countySpinnerList);
                // city spinner
                OrganizationBean cityOrgBean = orgDao.getOrgById(countyOrgBean.getParentId());
                List<SpinnerItem> citySpinnerList = new ArrayList<>();
                citySpinnerList.add(new SpinnerItem(cityOrgBean.getId(), cityOrgBean.getName()));
                setCitySpinner(citySpinnerList);

                // No county listener is installed at this level, so data is loaded directly once
                // both spinners have their single entry.
                initData();
            }
        } catch (Exception e) {
            LogUtil.e("", e);
        }
    }

    private void filterData() {
        // Clears every overlay, including the own-location marker, before only the matching work
        // markers are added again.
        mBaiduMap.clear();
        List<String> filterOrgID = new ArrayList<>();
        List<OverlayOptions> tempLists = new ArrayList<>();
        // An enabled spinner at position 0 means its "all" entry is selected, so every id in
        // orgIdFilter applies.
        if (citySpinner.isEnabled() && citySpinner.getSelectedItemPosition() == 0) {
            // the choice is all of the city
            filterOrgID = orgIdFilter;
        } else {
            if (countySpinner.isEnabled() && countySpinner.getSelectedItemPosition() == 0) {
                // all counties
                filterOrgID = orgIdFilter;
            } else {
                // A specific county narrows the filter to that one id.
                Object selectedCountyObj = countySpinner.getSelectedItem();
                String countyOrgId = ((SpinnerItem) selectedCountyObj).getKey();
                filterOrgID.add(countyOrgId);
            }
        }

        // A work marker matches an id when either its city or its county org id equals it; markers
        // come from allMarkerOptions at the same index as their bundle.
        if (filterOrgID != null && filterOrgID.size() > 0) {
            for (int i = 0; i < filterOrgID.size(); i++) {
                // collect the markers belonging to this org
                String filter = filterOrgID.get(i);
                for (int j = 0; j < markerBundles.size(); j++) {
                    // Each bundle must hold a non-null countyOrgId, because equals is called on it
                    // first.
                    String tempCityOrgID = markerBundles.get(j).getString("cityOrgId");
                    String tempCountyOrgID = markerBundles.get(j).getString("countyOrgId");
                    if (tempCountyOrgID.equals(filter) || tempCityOrgID.equals(filter)) {
                        tempLists.add(allMarkerOptions.get(j));
                    }
                }
            }
        } else {
            // no filter, show all markers
            for (int j = 0; j < markerBundles.size(); j++) {
                tempLists.add(allMarkerOptions.get(j));
            }
        }
        // The manager draws tempLists; its click handlers return true, which consumes polyline and
        // marker clicks it receives.
        OverlayManager manager = new OverlayManager(mBaiduMap) {
            @Override
            public boolean onPolylineClick(Polyline polyline) {
                return true;
            }

            @Override
            public boolean onMarkerClick(Marker marker) {
                return true;
            }

            @Override
            public List<OverlayOptions> getOverlayOptions() {
                return tempLists;
            }
        };
        manager.addToMap();
        // Moves the camera so all added markers fit on screen.
        manager.zoomToSpan();
    }

    private void setCitySpinner(List<SpinnerItem> dataList) {
        // A fresh adapter each call; setting it resets the selection to position 0, which fires
        // the spinner's selection listener.
        SpinnerAdapter citySpinnerAdapter = new SpinnerAdapter(this);
        citySpinnerAdapter.setDataList(dataList);
        citySpinner.setAdapter(citySpinnerAdapter);
    }

    private void setCountySpinner(List<SpinnerItem> dataList) {
        SpinnerAdapter ctSpinnerAdapter = new SpinnerAdapter(this);
        ctSpinnerAdapter.setDataList(dataList);
        countySpinner.setAdapter(ctSpinnerAdapter);
    }

    private void initView() {
        citySpinner = (AppCompatSpinner) findViewById(R.id.spinner_city);
        countySpinner = (AppCompatSpinner) findViewById(R.id.spinner_county);
        countySelectLL = (LinearLayout) findViewById(R.id.county_select_ll);
        mMapView = (MapView) findViewById(R.id.bmapView);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // The navigation button clears the stored role code before finishing, as onDestroy also
        // does.
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppHelper.saveKeyValue("user_role_code", "");
                finish();
            }
        });
        // The map object is taken once here; all later overlay and camera calls go through it.
        mBaiduMap = mMapView.getMap();
        mBaiduMap.setOnMarkerClickListener(new BaiduMap.OnMarkerClickListener() {
            /**
             * @return : true，终止事件冒泡
             */
            @Override
            public boolean onMarkerClick(Marker marker) {
                // The popup content is chosen by the "infoType" in the marker's extra bundle; a
                // marker without a bundle shows nothing, but its click is still consumed.
                Bundle bundle = marker.getExtraInfo();
                if (bundle != null) {
                    View infoView = null;
                    final int infoType = bundle.getInt("infoType");
                    if (infoType == 1) {
                        // work task
                        infoView = getLayoutInflater().inflate(R.layout.task_map_pop_layout, null);
                        // Without a "taskBean", the inflated layout keeps its default text and the
                        // navigation button has no listener.
                        Parcelable taskBeanObj = bundle.getParcelable("taskBean");
                        if (taskBeanObj != null) {
                            final WorkGroupTaskBean taskBean = (WorkGroupTaskBean) taskBeanObj;
                            ((TextView) infoView.findViewById(R.id.tv_work_no)).setText("计划编号：" + taskBean.getWorkSheetNo());
                            ((TextView) infoView.findViewById(R.id.tv_work_name)).setText("工作负责人：" + taskBean.getChargeName());
                            // With a place, the address is shown as content and the place as
                            // location. Otherwise the address is split on "@": "repair@north road"
                            // gives content "repair" and location "north road", and a text with no
                            // "@" fills only the content.
                            if (!TextUtils.isEmpty(taskBean.getPlace())) {
                                ((TextView) infoView.findViewById(R.id.tv_work_content)).setText("内容：" + taskBean.getAddress());
                                ((TextView) infoView.findViewById(R.id.tv_location)).setText("地点：" + taskBean.getPlace());
                            } else {
                                String[] split = taskBean.getAddress().split("@");
                                // A length of 0 occurs only when the address is made of "@"
                                // characters alone, for example "@", since split drops trailing
                                // empty strings.
                                if (split.length > 0) {
                                    ((TextView) infoView.findViewById(R.id.tv_work_content)).setText("内容：" + split[0]);
                                    if (split.length > 1) {
                                        ((TextView) infoView.findViewById(R.id.tv_location)).setText("地点：" + split[1]);
                                    } else {
                                        ((TextView) infoView.findViewById(R.id.tv_location)).setText("地点：");
                                    }
                                } else {
                                    ((TextView) infoView.findViewById(R.id.tv_work_content)).setText("内容：");
                                    ((TextView) infoView.findViewById(R.id.tv_location)).setText("地点：");
                                }
                            }
                            ((TextView) infoView.findViewById(R.id.tv_geo_time)).setText("更新时间：" + DateUtil.formatMs2String(bundle.getLong("geoTime"), "yyyy-MM-dd HH:mm:ss"));
                            // Builds a driving-route intent URI with the marker's position as the
                            // destination; if parsing or startActivity throws, for example when no
                            // app handles the URI, a toast asks the user to install the map app.
                            Button goNavMap = (Button) infoView.findViewById(R.id.go_baiduMap);
                            goNavMap.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    LatLng endPt = marker.getPosition();
                                    try {
                                        Intent intent = Intent.getIntent("intent://map/direction?destination=latlng:"
                                                + endPt.latitude + "," + endPt.longitude
                                                + "|name:目的地&mode=driving&src=当前位置#Intent;scheme=bdapp;package=com.baidu.BaiduMap;end");
                                        startActivity(intent);
                                    } catch (Exception e) {
                                        Toast.makeText(TaskMapActivity.this, "未安装百度地图，请先安装", Toast.LENGTH_LONG).show();
                                    }
                                }
                            });
                        }
                    } else if (infoType == 2) {
                        // inspection task
                        TextView addressTv = new TextView(TaskMapActivity.this);
                        // Caps the popup at 90% of the screen width, for example 972 px on a 1080
                        // px wide screen.
                        addressTv.setMaxWidth(AndroidUtil.getDeviceSize(TaskMapActivity.this).x * 9 / 10);
                        addressTv.setTextColor(Color.parseColor("#333333"));
                        addressTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                        // The task-name line appears only when initData found a supervision object
                        // for this supervisor.
                        final String placeNameStr = bundle.getString("placeName");
                        addressTv.setText(
                                (TextUtils.isEmpty(placeNameStr) ? "" : ("督察任务名称：" + placeNameStr + "\n"))
                                        + "督察负责人：" + bundle.getString("supervisorName")
                                        + "\n所属部门：" + bundle.getString("orgName")
                                        + "\n更新时间：" + DateUtil.formatMs2String(bundle.getLong("geoTime"), "yyyy-MM-dd HH:mm:ss")
                        );
                        infoView = addressTv;
                    } else if (infoType == 3) {
                        // current location
                        final TextView addressTv = new TextView(TaskMapActivity.this);
                        addressTv.setMaxWidth(AndroidUtil.getDeviceSize(TaskMapActivity.this).x * 9 / 10);
                        addressTv.setTextColor(Color.parseColor("#333333"));
                        addressTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                        addressTv.setText("我的位置：" + bundle.getString("myAddress"));
                        infoView = addressTv;
                    }
                    // Each of the three branches supplies infoView; the popup background is the
                    // same for all types.
                    infoView.setBackgroundResource(R.drawable.popup);
                    // Tapping the popup opens a detail screen. Type 1 reads the work bean stored
                    // as Parcelable, type 2 reads the supervision bean stored as Serializable, and
                    // type 3 does nothing.
                    infoView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (infoType == 1) {
                                Parcelable taskBeanObj = bundle.getParcelable("taskBean");
                                if (taskBeanObj != null) {
                                    WorkGroupTaskBean taskBean = (WorkGroupTaskBean) taskBeanObj;
                                    // go work detail activity
                                    Intent intent = new Intent(TaskMapActivity.this, WorkDetailActivity.class);
                                    intent.putExtra("workTaskBean", taskBean);
                                    startActivity(intent);
                                }
                            } else if (infoType == 2) {
                                Serializable taskBeanObj = bundle.getSerializable("taskBean");
                                if (taskBeanObj != null) {
                                    SupervisionTaskBean taskBean = (SupervisionTaskBean) taskBeanObj;
                                    // go inspect detail activity
                                    Intent intent = new Intent(TaskMapActivity.this, InspectTaskDetailActivity.class);
                                    intent.putExtra("inspectTaskBean", taskBean);
                                    startActivity(intent);
                                }
                            } else if (infoType == 3) {
                            }
                        }
                    });
                    // The popup is anchored at the marker position with a y offset of -20.
                    InfoWindow mInfoWindow = new InfoWindow(infoView, marker.getPosition(), -20);
                    mBaiduMap.showInfoWindow(mInfoWindow);
                }
                return true;
            }
        });

        // A tap on empty map closes any open popup; POI clicks return false and are not consumed.
        mBaiduMap.setOnMapClickListener(new BaiduMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng latLng) {
                mBaiduMap.hideInfoWindow();
            }

            @Override
            public boolean onMapPoiClick(MapPoi mapPoi) {
                return false;
            }
        });

        // The initial center is the last saved fix when both keys exist, otherwise a fixed default
        // point from Constants; the saved values are read as Strings and parsed to double.
        LatLng targetLL;
        // 初始化地图位置
        if (SPUtil.containKey(this, "data_key_loc_lat") && SPUtil.containKey(this, "data_key_loc_lng")) {
            targetLL = new LatLng(
                    Double.parseDouble((String) SPUtil.get(this, "data_key_loc_lat", "0")),
                    Double.parseDouble((String) SPUtil.get(this, "data_key_loc_lng", "0"))
            );
        } else {
            targetLL = Constants.B_LATLNG_HEFEI;
        }
        // Only the target is set here; the zoom stays at the map default until the first fix
        // applies mapZoom.
        MapStatusUpdate msu = MapStatusUpdateFactory.newMapStatus(new MapStatus.Builder().target(targetLL).build());
        mBaiduMap.setMapStatus(msu);
    }

    private void refresh() {
        // Ignored while a request is pending.
        if (!isLoading) {
            // Resets counters and lists, then rebuilds the spinners, which reload data through
            // their listeners or directly at county level.
            clearData();
            mBaiduMap.clear();
            initSpinner();
            initData();
            // Needed for a new own-location marker, because the listener stops the client after
            // each fix and the map was just cleared.
            mLocationClient.start();
        }
    }

    /**
     * Empties the parallel marker lists together so their indexes stay aligned.
     */
    private void clearData() {
        mInspectTaskCounter = 0;
        mWorkTaskCounter = 0;
        mWorkTaskTotalSize = 0;
        mInspectTaskTotalSize = 0;
        orgIdFilter.clear();
        allMarkerOptions.clear();
        markerBundles.clear();
        isFinished = false;
    }

    /**
     * 初始化数据
     */
    private void initData() {
        // Clears all overlays, including the own-location marker, which only the location callback
        // adds again.
        mBaiduMap.clear();
        final String roleCode = AppHelper.getKeyValue("user_role_code");
        // The work-task query runs for all three role codes; the supervisor-position query below
        // runs only for "supervisionLeader" and "manager".
        if ("supervisor".equals(roleCode)
                || "supervisionLeader".equals(roleCode)
                || "manager".equals(roleCode)) {
            // 获取最新开工状态的工作任务
            isLoading = true;
            Map<String, String> params = new HashMap<>();
            // Asks for at most 500 tasks for the org of the selected county entry, where position
            // 0 is the city or own org. The county spinner must therefore have an adapter with a
            // selected item.
            params.put("maxNum", "500");
            params.put("orgId", ((SpinnerItem) countySpinner.getSelectedItem()).getKey());
            params.put("status", workStatusStr);
            params.put("coordinateFlg", "1");
            params.put("subCompanyFlg", "1");
            params.put("accessToken", AppHelper.getAccessToken());
            CustomPostRequest newsReq = new CustomPostRequest(
                    Constants.SERVICE_QUERY_WORKGROUP_TASK,
                    new VolleyJSONObjectListener(this, true) {

                        @Override
                        protected void fail() {
                            super.fail();
                            isLoading = false;
                            dismissWaitingDlg();
                        }

                        @Override
                        public void success(final JSONObject response) {
                            LogUtil.d("从服务端获取最新开工状态工作任务成功");

                            // The dialog closes as soon as the response arrives, before parsing
                            // begins.
                            dismissWaitingDlg();

                            // Parsing runs off the UI thread, and each marker is posted back with
                            // runOnUiThread because map overlays and spinners are changed there.
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        JSONObject dataObj = response.optJSONObject("response");
                                        if (dataObj != null) {
                                            JSONArray taskArray = dataObj.optJSONArray("workList");
                                            if (taskArray != null && taskArray.length() > 0) {
                                                for (int i = 0; i < taskArray.length(); i++) {
                                                    JSONObject taskObj = taskArray.optJSONObject(i);
                                                    final WorkGroupTaskBean bean = SupervisorWorkFragment.parseTaskBean(taskObj);
                                                    // Tasks without a current location are skipped and
                                                    // neither counted nor shown.
                                                    if (bean != null && bean.getCurrentLoc() != null) {
                                                        // The total is raised before the marker is posted;
                                                        // addWorkTaskOverlay compares its own counter
                                                        // against this value.
                                                        mWorkTaskTotalSize = mWorkTaskTotalSize + 1;
                                                        final LatLng latLng = new LatLng(bean.getCurrentLoc().getLatitude(), bean.getCurrentLoc().getLongitude());
                                                        Bundle bundle = new Bundle();
                                                        bundle.putParcelable("taskBean", bean);
                                                        bundle.putString("cityOrgId", bean.getCityOrgId());
                                                        bundle.putString("countyOrgId", bean.getCountyOrgId());
                                                        bundle.putInt("infoType", 1);
                                                        bundle.putLong("geoTime", bean.getCurrentLoc().getCreateTime());
                                                        // The loop index is copied to final locals so the
                                                        // Runnable can capture it; it becomes the marker's
                                                        // zIndex offset.
                                                        final int idx = i;
                                                        final Bundle bdl = bundle;
                                                        runOnUiThread(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                // UI thread
                                                                addWorkTaskOverlay(idx, latLng, bdl);
                                                            }
                                                        });
                                                    }
                                                }
                                            }
                                        }
                                    } catch (Exception e) {
                                        LogUtil.e("", e);
                                    }

                                    // Reached after the loop even when an exception is logged;
                                    // posted markers may still be waiting on the UI thread.
                                    isLoading = false;

                                }
                            }).start();
                        }
                    }, new VolleyStrErrorListener(this, true) {
                @Override
                public void onErrorResponse(VolleyError arg0) {
                    super.onErrorResponse(arg0);
                    isLoading = false;
                    dismissWaitingDlg();
                }
            },
                    params);
            // Caching is off so each load asks the server again; the TAG lets the dialog's button
            // cancel every pending request queued with it.
            newsReq.setShouldCache(false);
            AppApplication.getApp().addToRequestQueue(newsReq, TAG);
            waitingDlg = DialogHelper.getWaitDialog(this, "正在获取数据，请稍候...");
            waitingDlg.setButton(DialogInterface.BUTTON_POSITIVE, "取消", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    AppApplication.getApp().cancelPendingRequests(TAG);
                }
            });
            // The dialog cannot be dismissed by back or by an outside touch, so its button is the
            // only way to close it before a response.
            waitingDlg.setCancelable(false);
            waitingDlg.setCanceledOnTouchOutside(false);
            waitingDlg.show();
        }

        if ("supervisionLeader".equals(roleCode) || "manager".equals(roleCode)) {
            // 获取正在上班的督察人员最新位置
            isLoading = true;
            Map<String, String> params = new HashMap<>();
            params.put("maxNum", "500");
            // Same org and limit as the work query, without the status and coordinate parameters.
            params.put("orgId", ((SpinnerItem) countySpinner.getSelectedItem()).getKey());
            params.put("subCompanyFlg", "1");
            params.put("accessToken", AppHelper.getAccessToken());
            CustomPostRequest newsReq = new CustomPostRequest(
                    Constants.SERVICE_SUPERVISORS_GEO,
                    new VolleyJSONObjectListener(this, true) {

                        @Override
                        protected void fail() {
                            // Resets only the flag; the waiting dialog belongs to the work-task
                            // request.
                            super.fail();
                            isLoading = false;
                        }

                        @Override
                        public void success(final JSONObject response) {
                            LogUtil.d("从服务端获取正在上班的监察队员最新位置信息成功");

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
                                                    // Supervisors without coordinates are skipped; only
                                                    // the first coordinate of each one is used.
                                                    JSONArray geoArray = taskObj.optJSONArray("coordinates");
                                                    if (geoArray != null && geoArray.length() > 0) {
                                                        mInspectTaskTotalSize = mInspectTaskTotalSize + 1;
                                                        JSONObject geoObj = geoArray.optJSONObject(0);
                                                        // Coordinates are read as strings; a missing field
                                                        // gives "", which parseDouble rejects, and the
                                                        // exception ends the loop and is logged.
                                                        final LatLng latLng = new LatLng(
                                                                Double.parseDouble(geoObj.optString("latitude")),
                                                                Double.parseDouble(geoObj.optString("longitude")));
                                                        long geoTime = geoObj.optLong("createDate");
                                                        Bundle bundle = new Bundle();
                                                        // The supervision object is optional; when it is
                                                        // present, its bean and place name enable the name
                                                        // line and the detail screen in the popup.
                                                        if (taskObj.has("supervision")) {
                                                            SupervisionTaskBean inspectTaskBean = AppHelper.parseInspectJsonBean(taskObj.optJSONObject("supervision"));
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
                                                                // UI thread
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

                                    isLoading = false;

                                }
                            }).start();
                        }
                    }, new VolleyStrErrorListener(this, true) {
                @Override
                public void onErrorResponse(VolleyError arg0) {
                    super.onErrorResponse(arg0);
                    isLoading = false;
                }
            },
                    params);
            newsReq.setShouldCache(false);
            AppApplication.getApp().addToRequestQueue(newsReq, TAG);
        }
    }

    private void addWorkTaskOverlay(int index, LatLng latLng, Bundle bundle) {
        // Adds the marker's bundle and options at the same position in both lists, then draws it.
        // For example, with 3 located tasks the total is 3, and the third call applies the spinner
        // enabled states. With no located task the counter never matches, and the spinners'
        // enabled state is left untouched.
        mWorkTaskCounter = mWorkTaskCounter + 1;
        MarkerOptions oo = new MarkerOptions()
                .position(latLng)
                .perspective(false)
                .zIndex(MAX_POINTS - index)
                .extraInfo(bundle);
        // Anchored at bottom-center, so the tip of the icon marks the position.
        oo.icon(bdWorkTask).anchor(0.5f, 1.0f);
        markerBundles.add(bundle);
        allMarkerOptions.add(oo);
        mBaiduMap.addOverlay(oo);
        if (mWorkTaskTotalSize == mWorkTaskCounter) {
            citySpinner.setEnabled(citySpinnerEnabled);
            countySpinner.setEnabled(countySpinnerEnabled);
            isFinished = true;
        }

    }

    private void addInspectTaskOverlay(int index, LatLng latLng, Bundle bundle) {
        // Inspection markers are drawn only; they are not kept in the marker lists that filterData
        // reads.
        mInspectTaskCounter = mInspectTaskCounter + 1;
        MarkerOptions oo = new MarkerOptions()
                .position(latLng)
                .perspective(false)
                .zIndex(MAX_POINTS * 2 - index)
                .extraInfo(bundle);
        oo.icon(bdInspectTask).anchor(0.5f, 1.0f);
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
        // Forwards the activity lifecycle to the MapView, as the map SDK requires.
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
        // Tears down the map, closes any open dialog, stops location and clears the stored role
        // code, as the back button does; the icons are recycled last, after no more markers can be
        // added.
        mMapView.onDestroy();
        super.onDestroy();
        dismissWaitingDlg();
        // 停止定位
        mLocationClient.stop();
        AppHelper.saveKeyValue("user_role_code", "");
        bdWorkTask.recycle();
        bdInspectTask.recycle();
        bdCurLoc.recycle();
    }

    //设置相关参数
    private void initLocation() {
        LocationClientOption option = new LocationClientOption();
        //设置定位模式为高精度
        option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);
        //设置定位结果里的坐标类型
        option.setCoorType("bd09ll");
        //单次定位
        option.setScanSpan(0);
        //需要获得当前点的地址信息
        option.setIsNeedAddress(true);
        //使用gps
        option.setOpenGps(true);
        // No notification is requested when the device location changes.
        option.setLocationNotify(false);
        //stop的时候不杀死定位进程
        option.setIgnoreKillProcess(true);
        // Simulated GPS locations are accepted as fixes.
        option.setEnableSimulateGps(true);
        //不需要位置语义化结果
        option.setIsNeedLocationDescribe(false);
        //不需要POI结果
        option.setIsNeedLocationPoiList(false);
        // Applied before start() so the single fix uses these options.
        mLocationClient.setLocOption(option);
    }

    public class MyLocationListener implements BDLocationListener {

        @Override
        public void onReceiveLocation(BDLocation location) {
            // Only GPS, network and offline fixes count as success. Server, network and criteria
            // failures are logged, and the last two also show a toast; any other type is ignored.
            boolean result = false;
            //Receive Location
            if (location.getLocType() == BDLocation.TypeGpsLocation) {
                result = true;
            } else if (location.getLocType() == BDLocation.TypeNetWorkLocation) {
                result = true;
            } else if (location.getLocType() == BDLocation.TypeOffLineLocation) {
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
            // Stopped after every callback, so each start() yields at most one fix.
            mLocationClient.stop();
            //获取定位结果
            if (result) {
                // 获取自身定位
                LogUtil.d("当前位置：" + location.getAddrStr());
                curLL = new LatLng(location.getLatitude(), location.getLongitude());
                // Only the first fix recenters the map and shows the address toast; fixes after
                // refresh leave the camera where the user put it.
                if (!zoomed) {
                    // 设为中心坐标，设置缩放级别
                    MapStatusUpdate msu = MapStatusUpdateFactory.newMapStatus(new MapStatus.Builder().target(curLL).zoom(mapZoom).build());
                    mBaiduMap.setMapStatus(msu);
                    Toast.makeText(TaskMapActivity.this, "您的位置：" + location.getAddrStr(), Toast.LENGTH_LONG).show();
                    zoomed = true;
                }
                // Saved so initView can center the next launch on this position.
                AppHelper.saveKeyValue("data_key_loc_lat", location.getLatitude());
                AppHelper.saveKeyValue("data_key_loc_lng", location.getLongitude());
                // infoType 3 makes a tap show the address popup with no detail screen.
                Bundle bundle = new Bundle();
                bundle.putInt("infoType", 3);
                bundle.putString("myAddress", location.getAddrStr());
                // 显示当前位置
                MarkerOptions oo = new MarkerOptions()
                        .position(curLL)
                        .perspective(false)
                        .zIndex(MAX_POINTS * 3)
                        .extraInfo(bundle);
                oo.icon(bdCurLoc).anchor(0.5f, 1.0f);
                mBaiduMap.addOverlay(oo);
            }
        }
    }
}
