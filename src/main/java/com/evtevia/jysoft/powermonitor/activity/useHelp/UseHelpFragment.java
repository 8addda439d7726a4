/*
 * Lists the help entries inside a refreshable list supplied by RefreshListViewFragment. The
 * subclass provides the layout and view ids, a UseHelpListAdapter, a page size of 20 and the
 * request logic. initView sets item clicks to open UseHelpInfoActivity for the tapped entry's
 * filePath, then triggers the first load. requestData posts the access token to the help-list
 * endpoint and parses the reply into UseHelpListBean objects. It hands results back through
 * mHandler: what 1 with the list as obj on success, and what -1 with arg1 1 on failure.
 */
package com.evtevia.jysoft.powermonitor.activity.useHelp;

import com.evtevia.jysoft.powermonitor.constant.Constants;
import android.os.Message;
import android.view.View;

import com.evtevia.jysoft.powermonitor.AppApplication;
import com.evtevia.jysoft.powermonitor.AppHelper;
import com.evtevia.jysoft.powermonitor.R;
import com.evtevia.jysoft.powermonitor.adapter.useHelp.UseHelpListAdapter;
import com.evtevia.jysoft.powermonitor.base.CustomPostRequest;
import com.evtevia.jysoft.powermonitor.base.ListBaseAdapter;
import com.evtevia.jysoft.powermonitor.base.OnItemClickListener;
import com.evtevia.jysoft.powermonitor.base.RefreshListViewFragment;
import com.evtevia.jysoft.powermonitor.base.VolleyJSONObjectListener;
import com.evtevia.jysoft.powermonitor.base.VolleyStrErrorListener;
import com.android.volley.VolleyError;
import com.evtevia.jysoft.powermonitor.bean.UseHelpListBean;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UseHelpFragment extends RefreshListViewFragment<UseHelpListBean>
{

    /**
     * Returns a new fragment with no arguments, since its request needs only the stored access
     * token.
     */
    public static UseHelpFragment getInstance(){
        UseHelpFragment fragment = new UseHelpFragment();
        return fragment;
    }

    @Override
    protected void initView(View rootView)
    {
        ((UseHelpListAdapter) mAdapter).setOnItemClickListener(new OnItemClickListener()
        {
            @Override
            public void onItemClick(int position, View view)
            {
                // Looks up the tapped bean by adapter position and passes its filePath as the path
                // that UseHelpInfoActivity sends to the server.
                UseHelpInfoActivity.getInstance(getActivity(), mAdapter.getItem(position).getFilePath());
            }
        });
        // Starts the first load with reqType 0, modifyTime 0 and the page size of 20.
        requestData(0, 0, getPageCount());
    }

    @Override
    protected int getRefreshLayout()
    {
        return R.id.swiperefreshlayout;
    }

    @Override
    protected int getListView()
    {
        return R.id.listview;
    }

    @Override
    protected int getErrorLayout()
    {
        return R.id.error_layout;
    }

    @Override
    protected int getLayoutRes()
    {
        return R.layout.fragment_use_help;
    }

    @Override
    protected void requestData(int reqType, long modifyTime, int count)
    {
        // reqType, modifyTime and count are not sent. The request body holds only the access
        // token, so every call asks the server for the same full list.
        Map<String, String> params = new HashMap<String, String>();
        params.put("accessToken", AppHelper.getAccessToken());
        CustomPostRequest newsReq = new CustomPostRequest(Constants.SERVICE_USE_HELP_LIST,
                new VolleyJSONObjectListener(getActivity(), true)
                {
                    @Override
                    protected void fail()
                    {
                        super.fail();
                        // A parse-level failure posts the same message, what -1 with arg1 1, as
                        // the network error path below, so the handler cannot tell the two apart.
                        Message msg = mHandler.obtainMessage(-1);
                        msg.arg1 = 1;
                        msg.sendToTarget();
                    }

                    @Override
                    public void success(JSONObject response)
                    {
                        try
                        {
                            String status = response.getString("status");
                            // Only status "0" produces a result. Any other status, an empty
                            // usingHelpList, or a JSONException sends no message at all to
                            // mHandler.
                            if ("0".equals(status))
                            {
                                JSONObject jsonObj = response.getJSONObject("response");
                                // getJSONArray throws JSONException when the key is missing rather
                                // than returning null, so a missing list ends in the catch block
                                // below.
                                JSONArray helpList = jsonObj.getJSONArray("usingHelpList");
                                if (helpList != null && helpList.length() > 0){
                                    List<UseHelpListBean> list = new ArrayList<UseHelpListBean>();
                                    for (int i=0;i<helpList.length();i++){
                                        JSONObject jsonObject = helpList.getJSONObject(i);
                                        UseHelpListBean helpListBean = new UseHelpListBean();
                                        // getString throws if a field is absent, which abandons
                                        // the whole loop. With three entries where the second
                                        // lacks filePath, the exception fires at i = 1 and no list
                                        // is sent.
                                        helpListBean.setVersionName(jsonObject.getString("versionName"));
                                        helpListBean.setFilePath(jsonObject.getString("filePath"));
                                        list.add(helpListBean);
                                    }
                                    // obtainMessage ties the message to mHandler, so sendToTarget
                                    // delivers the parsed list on that handler's thread with what
                                    // 1.
                                    Message msg = mHandler.obtainMessage(1);
                                    msg.obj = list;
                                    msg.sendToTarget();
                                }
                            }
                        }
                        catch (JSONException e)
                        {
                            e.printStackTrace();
                        }
                    }
                },
                new VolleyStrErrorListener(getActivity(), true)
                {
                    @Override
                    public void onErrorResponse(VolleyError error)
                    {
                        super.onErrorResponse(error);
                        Message msg = mHandler.obtainMessage(-1);
                        msg.arg1 = 1;
                        msg.sendToTarget();
                    }
                },
                params);
        // Turns off Volley's response cache so each refresh reaches the server instead of reusing
        // a stored reply.
        newsReq.setShouldCache(false);
        // The request is tagged with TAG, the key Volley uses to cancel requests as a group.
        AppApplication.getApp().addToRequestQueue(newsReq, TAG);
    }

    @Override
    protected int getPageCount()
    {
        // Page size handed to requestData as count on the first load.
        return 20;
    }

    @Override
    protected ListBaseAdapter createListViewAdapter()
    {
        return new UseHelpListAdapter(getActivity());
    }

    @Override
    protected long getItemCreateTime(UseHelpListBean item)
    {
        // Help entries carry no timestamps, so every item reports 0 here and in getItemModifyTime.
        return 0;
    }

    @Override
    protected long getItemModifyTime(UseHelpListBean item)
    {
        return 0;
    }
}
