/*
 * Shows the contents of one help file as a vertical list of strings. getInstance puts the file
 * path into the "path" extra, and onCreate reads it back. initView builds the RecyclerView and
 * adapter before initData runs, because the success callback writes into that adapter. initData
 * posts the access token and path to the help-info endpoint while a wait dialog shows. On success
 * it passes each string of fileArry to the adapter. The success, fail and error callbacks each
 * dismiss the dialog.
 */
package com.evtevia.jysoft.powermonitor.activity.useHelp;

import com.evtevia.jysoft.powermonitor.constant.Constants;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.evtevia.jysoft.powermonitor.AppApplication;
import com.evtevia.jysoft.powermonitor.AppHelper;
import com.evtevia.jysoft.powermonitor.R;
import com.evtevia.jysoft.powermonitor.adapter.useHelp.UseHelpInfoAdapter;
import com.evtevia.jysoft.powermonitor.base.BaseActivity;
import com.evtevia.jysoft.powermonitor.base.CustomPostRequest;
import com.evtevia.jysoft.powermonitor.base.VolleyJSONObjectListener;
import com.evtevia.jysoft.powermonitor.base.VolleyStrErrorListener;
import com.evtevia.jysoft.powermonitor.base.util.DialogHelper;
import com.android.volley.VolleyError;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UseHelpInfoActivity extends BaseActivity
{
    private String path;
    private RecyclerView rvUseHelpInfo;
    private UseHelpInfoAdapter adapter;
    private ProgressDialog waittingDlg;
    /**
     * The path given here is the filePath of the tapped list entry, and it is later sent back to
     * the server unchanged.
     */
    public static void getInstance(Context c,String path){
        Intent intent = new Intent(c,UseHelpInfoActivity.class);
        intent.putExtra("path",path);
        c.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_use_help_info);
        // getStringExtra returns null when the extra is absent, and that null then goes into the
        // request params as the filePath value.
        path = getIntent().getStringExtra("path");
        initView();
        initData();
    }

    private void initView(){
        rvUseHelpInfo = (RecyclerView)findViewById(R.id.rv_use_help_info);
        // setHasFixedSize(true) lets the RecyclerView skip measuring itself again whenever the
        // adapter's contents change.
        rvUseHelpInfo.setHasFixedSize(true);
        rvUseHelpInfo.setLayoutManager(new LinearLayoutManager(this));
        rvUseHelpInfo.setItemAnimator(new DefaultItemAnimator());
        adapter = new UseHelpInfoAdapter(this);
        rvUseHelpInfo.setAdapter(adapter);
    }

    private void initData(){
        Map<String, String> params = new HashMap<String, String>();
        params.put("accessToken", AppHelper.getAccessToken());
        // The server picks the file from this path together with the access token.
        params.put("filePath", path);

        CustomPostRequest newsReq = new CustomPostRequest(Constants.SERVICE_USE_HELP_INFO,
                new VolleyJSONObjectListener(UseHelpInfoActivity.this, true)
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
                        // The dialog is closed before parsing, so it goes away even when the reply
                        // is malformed or reports a non-zero status.
                        dismissWaitingDlg();
                        try
                        {
                            String status = response.getString("status");
                            if ("0".equals(status))
                            {
                                JSONObject jsonObj = response.getJSONObject("response");
                                JSONArray fileArry = jsonObj.getJSONArray("fileArry");
                                // An empty fileArry leaves the adapter untouched, so the list
                                // keeps whatever it already held, which is nothing on first load.
                                if (fileArry != null && fileArry.length() > 0){
                                    List<String> list = new ArrayList<String>();
                                    for (int i=0;i<fileArry.length();i++){
                                        // Each array element becomes one row of the list, in
                                        // server order.
                                        String string = fileArry.getString(i);
                                        list.add(string);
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
                new VolleyStrErrorListener(UseHelpInfoActivity.this, true)
                {
                    @Override
                    public void onErrorResponse(VolleyError error)
                    {
                        super.onErrorResponse(error);
                        dismissWaitingDlg();
                    }
                },
                params);
        // Caching is off so that reopening a help file always fetches its current contents.
        newsReq.setShouldCache(false);
        AppApplication.getApp().addToRequestQueue(newsReq, TAG);
        // The dialog is created and shown right after the request is queued. dismissWaitingDlg
        // checks for null, so a callback that ran before the dialog existed would simply have done
        // nothing.
        waittingDlg = DialogHelper.getWaitDialog(this, "正在加载数据，请稍候...");
        // Taps outside the dialog do not close it.
        waittingDlg.setCanceledOnTouchOutside(false);
        waittingDlg.show();
    }

    /**
     * Dismisses the dialog and clears the field, so repeated calls from more than one callback
     * path do nothing after the first.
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
