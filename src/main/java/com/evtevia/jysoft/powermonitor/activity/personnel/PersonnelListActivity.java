/*
 * Shows a list of ID-card personnel records fetched from the server, and sends the user to the
 * add, edit or search screens. onCreate subscribes to the event bus, builds the toolbar, the list
 * and a top-right action button, and then calls initData. initData queues a POST request and shows
 * a blocking wait dialog. The success callback closes the dialog and hands the JSON to parseData,
 * which fills the adapter. The waitingDlg field is shared between initData and the callbacks
 * through dismissWaitingDlg. A PersonnelEvent of type 1 reruns initData, and the subscription is
 * dropped in onDestroy.
 */
package com.evtevia.jysoft.powermonitor.activity.personnel;

import com.evtevia.jysoft.powermonitor.constant.Constants;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.evtevia.jysoft.powermonitor.AppApplication;
import com.evtevia.jysoft.powermonitor.AppHelper;
import com.evtevia.jysoft.powermonitor.R;
import com.evtevia.jysoft.powermonitor.adapter.personnel.PersonnelListAdapter;
import com.evtevia.jysoft.powermonitor.base.BaseActivity;
import com.evtevia.jysoft.powermonitor.base.CustomPostRequest;
import com.evtevia.jysoft.powermonitor.base.OnItemClickListener;
import com.evtevia.jysoft.powermonitor.base.VolleyJSONObjectListener;
import com.evtevia.jysoft.powermonitor.base.VolleyStrErrorListener;
import com.evtevia.jysoft.powermonitor.base.util.DialogHelper;
import com.evtevia.jysoft.powermonitor.base.util.LogUtil;
import com.android.volley.VolleyError;
import com.evtevia.jysoft.powermonitor.bean.PersonnelListBean;
import com.evtevia.jysoft.powermonitor.bean.event.PersonnelEvent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONObject;

public class PersonnelListActivity extends BaseActivity implements View.OnClickListener, OnItemClickListener {

    private PersonnelListAdapter adapter;

    private View actionView;

    private FloatingActionButton fabAdd;

    private ProgressDialog waitingDlg = null;

    /**
     * Starts this screen with a bare intent; the list needs no extras because initData loads
     * everything from the server.
     */
    public static void getInstance(Context context) {
        Intent intent = new Intent(context, PersonnelListActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.acitvity_personnel_list);
        // The event bus keeps a reference to each registered subscriber, so this registration has
        // to be undone in onDestroy to stop delivery to a destroyed activity.
        EventBus.getDefault().register(this);
        initView();
        initData();
    }

    /**
     * Runs on the main thread because initData shows a dialog; only type 1 triggers a reload, and
     * any other type is ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PersonnelEvent event) {
        if (event.getType() == 1) {
            initData();
        }
    }

    private void initData() {
        // Sends startNo 0 and maxNum 500 in a single request; no later call moves startNo, so the
        // list holds whatever this one reply contains.
        Map<String, String> params = new HashMap<>();
        params.put("maxNum", "500");
        params.put("accessToken", AppHelper.getAccessToken());
        params.put("startNo", "0");
        CustomPostRequest newsReq = new CustomPostRequest(
                Constants.SERVICE_IDCARD_LIST,
                new VolleyJSONObjectListener(PersonnelListActivity.this, true) {
                    @Override
                    protected void fail() {
                        super.fail();
                        dismissWaitingDlg();
                    }

                    @Override
                    public void success(JSONObject response) {
                        LogUtil.d("从服务端获取最新工作任务成功");
                        dismissWaitingDlg();
                        parseData(response);
                    }
                }, new VolleyStrErrorListener(PersonnelListActivity.this, true) {
            @Override
            public void onErrorResponse(VolleyError error) {
                super.onErrorResponse(error);
                dismissWaitingDlg();
            }
        }, params);
        // Caching is off so that each reload, including one triggered by a PersonnelEvent, goes to
        // the server instead of reusing an earlier reply.
        newsReq.setShouldCache(false);
        AppApplication.getApp().addToRequestQueue(newsReq, TAG);
        // The dialog is created after the request is queued. Volley delivers callbacks on the main
        // thread, so none can run before this method returns. Back and outside touches cannot
        // close it; only dismissWaitingDlg removes it.
        waitingDlg = DialogHelper.getWaitDialog(this, "正在获取数据，请稍候...");
        waitingDlg.setCancelable(false);
        waitingDlg.setCanceledOnTouchOutside(false);
        waitingDlg.show();
    }

    /**
     * Expects the shape {response: {idcardList: [...]}}. A null response, a missing response
     * object, or a missing or empty idcardList all return without calling setData, so the adapter
     * keeps its current rows.
     */
    private void parseData(JSONObject response) {
        if (response == null) {
            return;
        }
        final JSONObject dataObj = response.optJSONObject("response");
        if (dataObj != null) {
            JSONArray idcardList = dataObj.optJSONArray("idcardList");
            if (idcardList != null && idcardList.length() > 0) {
                List<PersonnelListBean> idCardList = new ArrayList<>();
                // Every field is copied with opt getters, so an absent key becomes 0 for the int
                // and long fields and an empty string for the text fields instead of throwing.
                for (int i = 0; i < idcardList.length(); i++) {
                    JSONObject jsonObject = idcardList.optJSONObject(i);
                    PersonnelListBean bean = new PersonnelListBean();
                    bean.setId(jsonObject.optInt("id"));
                    bean.setAddress(jsonObject.optString("address"));
                    bean.setGender(jsonObject.optString("gender"));
                    bean.setIdcardNumber(jsonObject.optString("idcardNumber"));
                    bean.setName(jsonObject.optString("name"));
                    bean.setRace(jsonObject.optString("race"));
                    bean.setInssuedBy(jsonObject.optString("inssuedBy"));
                    bean.setValidDateStart(jsonObject.optLong("validDateStart"));
                    bean.setValidDateEnd(jsonObject.optLong("validDateEnd"));
                    bean.setIdcardImg(jsonObject.optString("idcardImg"));
                    bean.setFaceImg(jsonObject.optString("faceImg"));
                    bean.setCreatorId(jsonObject.optString("creatorId"));
                    bean.setCreateDate(jsonObject.optLong("createDate"));
                    bean.setFaceId(jsonObject.optInt("faceId"));
                    idCardList.add(bean);
                }
                adapter.setData(idCardList);
            }
        }
    }

    /**
     * Sets the field to null after dismissing, so a second callback, or a call made when no dialog
     * is showing, does nothing.
     */
    private void dismissWaitingDlg() {
        if (waitingDlg != null) {
            waitingDlg.dismiss();
            waitingDlg = null;
        }
    }

    private void initView() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("人员信息");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        fabAdd = (FloatingActionButton) findViewById(R.id.fab_add);
        fabAdd.setOnClickListener(this);
        RecyclerView rvPersonnel = (RecyclerView) findViewById(R.id.rv_personnel);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        rvPersonnel.setLayoutManager(linearLayoutManager);
        adapter = new PersonnelListAdapter(this);
        adapter.setOnItemClickListener(this);
        rvPersonnel.setAdapter(adapter);

        // Inflated with no parent because it becomes the action view of the single menu item added
        // in onCreateOptionsMenu; taps on its button reach onClick under btn_change_status.
        actionView = getLayoutInflater().inflate(R.layout.top_right_btn_layout, null, false);
        TextView changeStatusBtn = (TextView) actionView.findViewById(R.id.btn_change_status);
        changeStatusBtn.setVisibility(View.VISIBLE);
        changeStatusBtn.setText("查询");
        changeStatusBtn.setOnClickListener(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Adds one always-visible item whose content is the custom actionView built in initView;
        // its empty title is not what the toolbar shows.
        menu.add(Menu.FIRST, 1, 1, "").setActionView(actionView)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return true;
    }

    @Override
    public void onClick(View v) {
        // fab_add opens the add screen with no record, and btn_change_status opens the search
        // screen; any other id is ignored.
        switch (v.getId()) {
            case R.id.fab_add:
                PersonnelAddActivity.getInstance(this);
                break;
            case R.id.btn_change_status:
                PersonnelSearchActivity.getInstance(this);
                break;
            default:
                break;
        }
    }

    @Override
    public void onItemClick(int position, View contentView) {
        // Opens the same screen as the FAB, but passes the tapped record through the overload that
        // takes a PersonnelListBean.
        PersonnelListBean item = adapter.getItem(position);
        PersonnelAddActivity.getInstance(this, item);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }
}
