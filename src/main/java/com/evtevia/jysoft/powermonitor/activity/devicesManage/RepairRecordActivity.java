/*
 * Shows the repair records of one device in a vertical list. A caller starts it through
 * getInstance with a device id. onCreate reads that id back from the intent and passes it to
 * initData, after initView has built the toolbar and the adapter. initData posts the access token
 * and device id to the repair-list service and shows a wait dialog the user cannot cancel. On
 * success it turns each JSON entry into a RepairRecordListBean for the adapter, and every callback
 * path closes the dialog.
 */
package com.evtevia.jysoft.powermonitor.activity.devicesManage;

import com.evtevia.jysoft.powermonitor.constant.Constants;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;

import com.evtevia.jysoft.powermonitor.AppApplication;
import com.evtevia.jysoft.powermonitor.AppHelper;
import com.evtevia.jysoft.powermonitor.R;
import com.evtevia.jysoft.powermonitor.adapter.devicesManage.RepairRecordAdapter;
import com.evtevia.jysoft.powermonitor.base.BaseActivity;
import com.evtevia.jysoft.powermonitor.base.CustomPostRequest;
import com.evtevia.jysoft.powermonitor.base.VolleyJSONObjectListener;
import com.evtevia.jysoft.powermonitor.base.VolleyStrErrorListener;
import com.evtevia.jysoft.powermonitor.base.util.DialogHelper;
import com.android.volley.VolleyError;
import com.evtevia.jysoft.powermonitor.bean.RepairRecordListBean;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class RepairRecordActivity extends BaseActivity {

    private RepairRecordAdapter adapter;
    private ProgressDialog waitingDlg = null;

    /**
     * The extra key "deviceid" must match the key read in onCreate. If the id is null, it goes
     * into the request map unchanged.
     */
    public static void getInstance(Context context,String deviceid) {
        Intent intent = new Intent(context, RepairRecordActivity.class);
        intent.putExtra("deviceid", deviceid);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.acitvity_repair_record);
        String extra = getIntent().getStringExtra("deviceid");
        // initView must run first, because the success callback of initData writes into the
        // adapter that initView creates.
        initView();
        initData(extra);
    }

    private void initView() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("设备报修");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        RecyclerView rvRepair = (RecyclerView) findViewById(R.id.rv_repair);
        rvRepair.setLayoutManager(new LinearLayoutManager(this));
        adapter = new RepairRecordAdapter(this);
        rvRepair.setAdapter(adapter);
    }

    private void initData(String deviceid) {
        String url = Constants.SERVICE_GET_DEVICE_REPAIR_LIST;
        Map<String, String> map = new HashMap<>();
        map.put("accessToken", AppHelper.getAccessToken());
        map.put("deviceid", deviceid);
        CustomPostRequest newsReq = new CustomPostRequest(url, new VolleyJSONObjectListener(this, true) {
            // Both failure paths run the base handling first and then close the wait dialog.
            @Override
            protected void fail() {
                super.fail();
                dismissWaitingDlg();
            }

            @Override
            public void success(JSONObject response) {
                // The dialog is closed before parsing, so it goes away even when the payload is
                // null or lacks the expected keys.
                dismissWaitingDlg();
                if (response != null) {
                    JSONObject dataObj = response.optJSONObject("response");
                    if (dataObj != null) {
                        JSONArray devicegzList = dataObj.optJSONArray("devicegzList");
                        // If devicegzList is missing or empty, adapter.setData is never called, so
                        // the list keeps whatever it held before.
                        if (devicegzList != null && devicegzList.length() > 0) {
                            List<RepairRecordListBean> listBeans = new ArrayList<>();
                            for (int i = 0; i < devicegzList.length(); i++) {
                                JSONObject object = devicegzList.optJSONObject(i);
                                // Entries that are not JSON objects are skipped. Missing fields
                                // take the org.json defaults: an empty string from optString, and
                                // 0 from optLong for createdate.
                                if (object != null) {
                                    RepairRecordListBean bean = new RepairRecordListBean();
                                    bean.setId(object.optString("id"));
                                    bean.setDeviceid(object.optString("deviceid"));
                                    bean.setRepairtype(object.optString("repairtype"));
                                    bean.setRepairdesc(object.optString("repairdesc"));
                                    bean.setCreatedate(object.optLong("createdate"));
                                    bean.setUserid(object.optString("userid"));
                                    bean.setIsrepaired(object.optString("isrepaired"));
                                    bean.setDevicename(object.optString("devicename"));
                                    bean.setName(object.optString("name"));
                                    listBeans.add(bean);
                                }
                            }
                            adapter.setData(listBeans);
                        }
                    }
                }
            }
        }, new VolleyStrErrorListener(this,true){
            @Override
            public void onErrorResponse(VolleyError error) {
                super.onErrorResponse(error);
                dismissWaitingDlg();
            }
        }, map);
        // Caching is turned off, so each opening fetches fresh records rather than a stored
        // response.
        newsReq.setShouldCache(false);
        AppApplication.getApp().addToRequestQueue(newsReq, TAG);

        // The dialog is built after the request is queued. Because it ignores back and outside
        // touches, only the callbacks close it.
        waitingDlg = DialogHelper.getWaitDialog(this, "正在获取数据，请稍候...");
        waitingDlg.setCancelable(false);
        waitingDlg.setCanceledOnTouchOutside(false);
        waitingDlg.show();
    }

    /**
     * Setting the field to null after dismissing makes a second call a no-op if more than one
     * callback path reaches here.
     */
    private void dismissWaitingDlg() {
        if (waitingDlg != null) {
            waitingDlg.dismiss();
            waitingDlg = null;
        }
    }
}
