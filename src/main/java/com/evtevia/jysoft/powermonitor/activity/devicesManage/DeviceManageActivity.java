package com.evtevia.jysoft.powermonitor.activity.devicesManage;

import com.evtevia.jysoft.powermonitor.constant.Constants;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.evtevia.jysoft.powermonitor.AppApplication;
import com.evtevia.jysoft.powermonitor.AppHelper;
import com.evtevia.jysoft.powermonitor.R;
import com.evtevia.jysoft.powermonitor.activity.message.ElectricityAlertActivity;
import com.evtevia.jysoft.powermonitor.adapter.ConditionDialog;
import com.evtevia.jysoft.powermonitor.base.BaseActivity;
import com.evtevia.jysoft.powermonitor.base.CustomPostRequest;
import com.evtevia.jysoft.powermonitor.base.VolleyJSONObjectListener;
import com.evtevia.jysoft.powermonitor.base.VolleyStrErrorListener;
import com.evtevia.jysoft.powermonitor.base.util.DialogHelper;
import com.android.volley.VolleyError;
import com.evtevia.jysoft.powermonitor.bean.ConditionBean;
import com.evtevia.jysoft.powermonitor.bean.event.DeviceManageApplyEvent;
import com.evtevia.jysoft.powermonitor.bean.event.DeviceManageEvent;
import com.evtevia.jysoft.powermonitor.component.BaseListDialog;
import com.evtevia.jysoft.powermonitor.fragment.device.DeviceManageApplyListFragment;
import com.evtevia.jysoft.powermonitor.fragment.device.DeviceManageListFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 设备管理：设备台账、申请审批，按单位、名称、在线状态、下级单位、电量筛选
 */
public class DeviceManageActivity extends BaseActivity implements View.OnClickListener {
    private static final int MENU_FILTER = Menu.FIRST;
    private static final int MENU_ELECTRICITY = Menu.FIRST + 1;

    private ProgressDialog waitingDlg = null;
    private Toolbar toolbar;

    private String chooseId = "";
    private String deviceName = "";
    private String onlineStatus = "";
    private String onlineValue = "";
    private boolean isAll = false;
    private String batteryFlag = "";
    private String batteryValue = "";

    private TextView tvProvince, tvCity, tvCounty, tvOnlineStatus, tvBattery;
    private View llProvince, llCity, llCounty;
    private ConditionBean provinceBean, cityBean, countyBean;
    private boolean cityEnable = true, countyEnable = true;
    private List<ConditionBean> cityList;
    private List<ConditionBean> countyList;
    private boolean isInit = false;

    public static void getInstance(Context context) {
        Intent intent = new Intent(context, DeviceManageActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_tabs);
        initView();
    }

    private void initView() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("设备管理");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        TabLayout tbDevice = (TabLayout) findViewById(R.id.tb_device);
        ViewPager vpDevice = (ViewPager) findViewById(R.id.vp_device);
        vpDevice.setAdapter(new DeviceManagePagerAdapter(getSupportFragmentManager()));
        tbDevice.setupWithViewPager(vpDevice);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(Menu.FIRST, MENU_FILTER, Menu.FIRST, "筛选").setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        menu.add(Menu.FIRST, MENU_ELECTRICITY, Menu.FIRST + 1, "电量告警").setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case MENU_FILTER:
                showPopWindow();
                if (!isInit) {
                    getInitData();
                }
                return true;
            case MENU_ELECTRICITY:
                ElectricityAlertActivity.getInstance(this);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void showPopWindow() {
        View view = LayoutInflater.from(this).inflate(R.layout.layout_device_choose, null);
        final PopupWindow window = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        window.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#ffffffff")));
        window.setTouchable(true);
        window.setOutsideTouchable(true);
        llProvince = view.findViewById(R.id.ll_province);
        tvProvince = (TextView) view.findViewById(R.id.tv_province);
        llProvince.setEnabled(false);
        tvProvince.setEnabled(false);
        if (provinceBean != null) {
            tvProvince.setText(provinceBean.getValue());
        }
        llCity = view.findViewById(R.id.ll_city);
        llCity.setOnClickListener(this);
        tvCity = (TextView) view.findViewById(R.id.tv_city);
        tvCity.setText(cityBean != null ? cityBean.getValue() : "全部");
        llCity.setEnabled(cityEnable);
        tvCity.setEnabled(cityEnable);
        llCounty = view.findViewById(R.id.ll_county);
        llCounty.setOnClickListener(this);
        tvCounty = (TextView) view.findViewById(R.id.tv_county);
        tvCounty.setText(countyBean != null ? countyBean.getValue() : "全部");
        llCounty.setEnabled(countyEnable);
        tvCounty.setEnabled(countyEnable);
        final EditText etDeviceName = (EditText) view.findViewById(R.id.et_device_name);
        etDeviceName.setText(deviceName);
        view.findViewById(R.id.ll_online_status).setOnClickListener(this);
        tvOnlineStatus = (TextView) view.findViewById(R.id.tv_online_status);
        tvOnlineStatus.setText(TextUtils.isEmpty(onlineValue) ? getOnlineList().get(0).getValue() : onlineValue);
        view.findViewById(R.id.ll_battery).setOnClickListener(this);
        tvBattery = (TextView) view.findViewById(R.id.tv_battery);
        tvBattery.setText(TextUtils.isEmpty(batteryValue) ? getBatteryList().get(0).getValue() : batteryValue);
        final CheckBox cbBranch = (CheckBox) view.findViewById(R.id.cb_branch);
        cbBranch.setChecked(isAll);
        view.findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                window.dismiss();
            }
        });
        view.findViewById(R.id.btn_confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                window.dismiss();
                deviceName = etDeviceName.getText().toString().trim();
                isAll = cbBranch.isChecked();
                EventBus.getDefault().post(new DeviceManageEvent(chooseId, deviceName, onlineStatus, isAll, batteryFlag));
                EventBus.getDefault().post(new DeviceManageApplyEvent(chooseId, deviceName, onlineStatus, isAll, batteryFlag));
            }
        });
        // 在标题栏下方显示
        window.showAsDropDown(toolbar);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ll_city:
                if (cityList != null && cityList.size() > 0) {
                    ConditionDialog.getInstance(this, cityList, new BaseListDialog.MenuItemClickListener<ConditionBean>() {
                        @Override
                        public void itemClick(int position, ConditionBean conditionBean, View view) {
                            cityBean = position == 0 ? null : conditionBean;
                            tvCity.setText(conditionBean.getValue());
                            chooseId = conditionBean.getId();
                            countyBean = null;
                            countyList = null;
                            tvCounty.setText("全部");
                            if (position != 0) {
                                getPopData(conditionBean, 2);
                            }
                        }
                    }).show();
                }
                break;
            case R.id.ll_county:
                if (countyList != null && countyList.size() > 0) {
                    ConditionDialog.getInstance(this, countyList, new BaseListDialog.MenuItemClickListener<ConditionBean>() {
                        @Override
                        public void itemClick(int position, ConditionBean conditionBean, View view) {
                            countyBean = position == 0 ? null : conditionBean;
                            tvCounty.setText(conditionBean.getValue());
                            chooseId = conditionBean.getId();
                        }
                    }).show();
                }
                break;
            case R.id.ll_online_status:
                ConditionDialog.getInstance(this, getOnlineList(), new BaseListDialog.MenuItemClickListener<ConditionBean>() {
                    @Override
                    public void itemClick(int position, ConditionBean conditionBean, View view) {
                        tvOnlineStatus.setText(conditionBean.getValue());
                        onlineValue = conditionBean.getValue();
                        onlineStatus = conditionBean.getKey();
                    }
                }).show();
                break;
            case R.id.ll_battery:
                ConditionDialog.getInstance(this, getBatteryList(), new BaseListDialog.MenuItemClickListener<ConditionBean>() {
                    @Override
                    public void itemClick(int position, ConditionBean conditionBean, View view) {
                        tvBattery.setText(conditionBean.getValue());
                        batteryValue = conditionBean.getValue();
                        batteryFlag = conditionBean.getKey();
                    }
                }).show();
                break;
        }
    }

    private List<ConditionBean> getOnlineList() {
        List<ConditionBean> list = new ArrayList<>();
        list.add(new ConditionBean("", "全部"));
        list.add(new ConditionBean("00", "在线"));
        list.add(new ConditionBean("01", "离线"));
        return list;
    }

    private List<ConditionBean> getBatteryList() {
        List<ConditionBean> list = new ArrayList<>();
        list.add(new ConditionBean("", "全部"));
        list.add(new ConditionBean("1", "电量正常"));
        list.add(new ConditionBean("2", "电量低"));
        return list;
    }

    /**获取当前用户所在的省、市、县工器具管理单位*/
    private void getInitData() {
        Map<String, String> params = new HashMap<>();
        params.put("accessToken", AppHelper.getAccessToken());
        CustomPostRequest newsReq = new CustomPostRequest(Constants.SERVICE_FIND_DEVICE_MANAGER_ORGS,
                new VolleyJSONObjectListener(this, true) {
                    @Override
                    protected void fail() {
                        super.fail();
                        dismissWaitingDlg();
                    }

                    @Override
                    public void success(JSONObject response) {
                        dismissWaitingDlg();
                        parseInitData(response);
                    }
                }, new VolleyStrErrorListener(this, true) {
            @Override
            public void onErrorResponse(VolleyError error) {
                super.onErrorResponse(error);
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

    private void parseInitData(JSONObject response) {
        JSONObject object = response.optJSONObject("response");
        if (object == null) {
            return;
        }
        isInit = true;
        JSONObject provenceObj = object.optJSONObject("provence");
        if (provenceObj != null) {
            provinceBean = new ConditionBean(provenceObj.optString("orgCode"), provenceObj.optString("orgName"), provenceObj.optString("id"));
            tvProvince.setText(provinceBean.getValue());
            chooseId = provinceBean.getId();
        }
        JSONObject cityObj = object.optJSONObject("city");
        cityEnable = cityObj == null;
        if (cityObj != null) {
            cityBean = new ConditionBean(cityObj.optString("orgCode"), cityObj.optString("orgName"), cityObj.optString("id"));
            tvCity.setText(cityBean.getValue());
            chooseId = cityBean.getId();
        }
        JSONObject countyObj = object.optJSONObject("county");
        countyEnable = countyObj == null;
        if (countyObj != null) {
            countyBean = new ConditionBean(countyObj.optString("orgCode"), countyObj.optString("orgName"), countyObj.optString("id"));
            tvCounty.setText(countyBean.getValue());
            chooseId = countyBean.getId();
        }
        llCity.setEnabled(cityEnable);
        tvCity.setEnabled(cityEnable);
        llCounty.setEnabled(countyEnable);
        tvCounty.setEnabled(countyEnable);
        if (cityObj == null && provinceBean != null) {
            getPopData(provinceBean, 1);
        } else if (countyObj == null && cityBean != null) {
            getPopData(cityBean, 2);
        }
    }

    /**根据单位编号查询下级工器具管理单位，type 1 地市，2 区县*/
    private void getPopData(final ConditionBean bean, final int type) {
        Map<String, String> params = new HashMap<>();
        params.put("orgCode", bean.getKey());
        params.put("accessToken", AppHelper.getAccessToken());
        CustomPostRequest newsReq = new CustomPostRequest(Constants.SERVICE_FIND_SUB_DEVICE_MANAGER_ORGS,
                new VolleyJSONObjectListener(this, true) {
                    @Override
                    protected void fail() {
                        super.fail();
                    }

                    @Override
                    public void success(JSONObject response) {
                        JSONObject object = response.optJSONObject("response");
                        JSONArray subOrgs = object == null ? null : object.optJSONArray("subDeviceManagerOrgs");
                        List<ConditionBean> list = new ArrayList<>();
                        list.add(new ConditionBean(bean.getKey(), "全部", bean.getId()));
                        if (subOrgs != null) {
                            for (int i = 0; i < subOrgs.length(); i++) {
                                JSONObject orgObject = subOrgs.optJSONObject(i);
                                list.add(new ConditionBean(orgObject.optString("orgCode"), orgObject.optString("orgName"), orgObject.optString("id")));
                            }
                        }
                        if (type == 1) {
                            cityList = list;
                        } else {
                            countyList = list;
                        }
                    }
                }, new VolleyStrErrorListener(this, true), params);
        newsReq.setShouldCache(false);
        AppApplication.getApp().addToRequestQueue(newsReq, TAG);
    }

    private void dismissWaitingDlg() {
        if (waitingDlg != null) {
            waitingDlg.dismiss();
            waitingDlg = null;
        }
    }

    public static class DeviceManagePagerAdapter extends FragmentPagerAdapter {
        List<Fragment> fragments = new ArrayList<>();

        public DeviceManagePagerAdapter(FragmentManager fm) {
            super(fm);
            fragments.add(new DeviceManageListFragment());
            fragments.add(new DeviceManageApplyListFragment());
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            String title = "";
            switch (position) {
                case 0:
                    title = "设备台账";
                    break;
                case 1:
                    title = "申请审批";
                    break;
            }
            return title;
        }
    }
}
