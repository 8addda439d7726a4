/*
 * Hosts the usage-help screen around a toolbar and a fragment container. getInstance starts it
 * from any Context. onCreate inflates the layout, turns the toolbar into the action bar with a
 * title and an up arrow, and places a UseHelpFragment into R.id.contain. That fragment requests
 * and lists the help entries itself.
 */
package com.evtevia.jysoft.powermonitor.activity.useHelp;

import com.evtevia.jysoft.powermonitor.constant.Constants;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;

import com.evtevia.jysoft.powermonitor.AppApplication;
import com.evtevia.jysoft.powermonitor.AppHelper;
import com.evtevia.jysoft.powermonitor.R;
import com.evtevia.jysoft.powermonitor.adapter.useHelp.UseHelpListAdapter;
import com.evtevia.jysoft.powermonitor.base.BaseActivity;
import com.evtevia.jysoft.powermonitor.base.CustomPostRequest;
import com.evtevia.jysoft.powermonitor.base.VolleyJSONObjectListener;
import com.evtevia.jysoft.powermonitor.base.VolleyStrErrorListener;
import com.evtevia.jysoft.powermonitor.base.util.DialogHelper;
import com.android.volley.VolleyError;
import com.evtevia.jysoft.powermonitor.bean.UseHelpListBean;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UseHelpActivity extends BaseActivity
{
    private RecyclerView ruUseHelp;
    private UseHelpListAdapter adapter;
    /**
     * Holds the wait dialog only while it is showing; dismissWaitingDlg resets it to null.
     */
    private ProgressDialog waittingDlg;
    Toolbar toolbar;
    /**
     * Starts this activity with an explicit intent that carries no extras, because the hosted
     * fragment fetches everything it shows on its own.
     */
    public static void getInstance(Context c){
        Intent intent = new Intent(c,UseHelpActivity.class);
        c.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_use_help);
        // initView must run after setContentView, or findViewById cannot find the toolbar in the
        // inflated layout.
        initView();
        // The fragment is added only on a fresh start. After a rotation or restore, the
        // FragmentManager recreates the earlier fragment itself, so adding it again would stack a
        // second copy in the same container.
        if (savedInstanceState == null){
            getSupportFragmentManager().beginTransaction().add(R.id.contain, UseHelpFragment.getInstance()).commit();
        }
    }

    private void initView(){
        toolbar = (Toolbar)findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.use_help);
        // setSupportActionBar must come before getSupportActionBar here, because the result of the
        // next line is used without a null check.
        setSupportActionBar(toolbar);
        // Shows the up arrow in the action bar.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    private void initData(){
        Map<String, String> params = new HashMap<String, String>();
        params.put("accessToken", AppHelper.getAccessToken());

        CustomPostRequest newsReq = new CustomPostRequest(Constants.SERVICE_USE_HELP_LIST,
                new VolleyJSONObjectListener(UseHelpActivity.this, true)
                {
                    @Override
                    protected void fail()
                    {
                        super.fail();
                        dismissWaitingDlg();
                    }

                    @Override
                    public void success(JSONObject response)
                    {
                        dismissWaitingDlg();
                        try
                        {
                            String status = response.getString("status");
                            if ("0".equals(status))
                            {
                                JSONObject jsonObj = response.getJSONObject("response");
                                JSONArray helpList = jsonObj.getJSONArray("usingHelpList");
                                if (helpList != null && helpList.length() > 0){
                                    List<UseHelpListBean> list = new ArrayList<UseHelpListBean>();
                                    for (int i=0;i<helpList.length();i++){
                                        JSONObject jsonObject = helpList.getJSONObject(i);
                                        UseHelpListBean helpListBean = new UseHelpListBean();
                                        helpListBean.setVersionName(jsonObject.getString("versionName"));
                                        helpListBean.setFilePath(jsonObject.getString("filePath"));
                                        list.add(helpListBean);
                                    }
                                    adapter.setData(list);
                                }
                            }
                        }
                        catch (JSONException e)
                        {
                            e.printStackTrace();
                        }
                    }
                },
                new VolleyStrErrorListener(UseHelpActivity.this, true)
                {
                    @Override
                    public void onErrorResponse(VolleyError error)
                    {
                        super.onErrorResponse(error);
                        dismissWaitingDlg();
                    }
                },
                params);
        newsReq.setShouldCache(false);
        AppApplication.getApp().addToRequestQueue(newsReq, TAG);
        waittingDlg = DialogHelper.getWaitDialog(this, "正在加载数据，请稍候...");
        waittingDlg.setCanceledOnTouchOutside(false);
        waittingDlg.show();
    }

    /**
     * Dismisses the dialog and clears the field, so a second call, or a call before any dialog was
     * shown, does nothing.
     */
    private void dismissWaitingDlg()
    {
        if (waittingDlg != null)
        {
            waittingDlg.dismiss();
            waittingDlg = null;
        }
    }
}
