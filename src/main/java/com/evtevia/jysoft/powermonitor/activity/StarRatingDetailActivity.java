/*
 * Loads the star-rating records for a work task and lists them in a RecyclerView. onCreate sets up
 * the list and toolbar first, then initData posts a request with the task id from the intent. The
 * success handler rebuilds dataList from the supervisionList array and tells the adapter to
 * redraw. The adapter reads dataList directly and treats null as empty, so the list shows nothing
 * until a response arrives. A waiting dialog covers the pending request and is closed by any
 * callback or by onStop.
 */
package com.evtevia.jysoft.powermonitor.activity;

import com.evtevia.jysoft.powermonitor.constant.Constants;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 星级评定详情查询
 */
public class StarRatingDetailActivity extends BaseActivity {

    /**
     * One parsed record; rows display date, starLevel and checkLevel, and the remaining fields are
     * stored from the response alongside them.
     */
    class StarRatingData{
        public String supervisionId;
        public String date;
        public int starLevel;
        public int checkLevel;
        public String peccancy;
        public String praise;
    }

    /**
     * Caches the three text views of a row so binding does not search the layout again.
     */
    static class ItemViewHolder extends RecyclerView.ViewHolder{
        TextView dateTv;
        TextView starLevelTv;
        TextView checkLevelTv;

        public ItemViewHolder(View itemView) {
            super(itemView);
            dateTv = (TextView)itemView.findViewById(R.id.tv_date);
            starLevelTv = (TextView)itemView.findViewById(R.id.tv_star_level);
            checkLevelTv = (TextView)itemView.findViewById(R.id.tv_check_level);
        }
    }

    class ListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>{
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = getLayoutInflater().inflate(R.layout.list_cell_star_rating,parent,false);
            ItemViewHolder holder = new ItemViewHolder(view);
            return holder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            StarRatingData itemData = getItem(position);
            ItemViewHolder itemholder = (ItemViewHolder) holder;
            itemholder.dateTv.setText(itemData.date);
            // Appends a fixed suffix to the number, so a star value of 4 shows as "4 星".
            itemholder.starLevelTv.setText(itemData.starLevel + " 星");
            // The numeric level is turned into a label through getCheckLevelByCode.
            itemholder.checkLevelTv.setText(getCheckLevelByCode(itemData.checkLevel));
        }

        @Override
        public int getItemCount() {
            // Zero while dataList is still null, before the first response.
            return dataList == null ? 0 : dataList.size();
        }

        public StarRatingData getItem(int position){
            // Returns null for an out-of-range position instead of throwing.
            return dataList != null && dataList.size() > position ? dataList.get(position) : null;
        }
    }

    private List<StarRatingData> dataList = null;
    private RecyclerView mListView;
    private ListAdapter mAdapter = null;
    private ProgressDialog waittingDlg;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.star_rating_detail);

        initView();
        initData();
    }

    private void initView(){
        mListView = (RecyclerView)findViewById(R.id.listview);
        // A fixed size tells RecyclerView that changes to the content do not resize the list view
        // itself.
        mListView.setHasFixedSize(true);
        mListView.setLayoutManager(new LinearLayoutManager(this));
        mListView.setItemAnimator(new DefaultItemAnimator());
        mAdapter = new ListAdapter();
        mListView.setAdapter(mAdapter);

        Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
        toolbar.setTitle("星级评定");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    private void initData(){
        String url = Constants.SERVICE_GET_STAR_RATING;
        // The extra is read as workTaskId here but sent to the server under the workId key.
        String workTaskId = getIntent().getStringExtra("workTaskId");
        Map<String, String> params = new HashMap<String, String>();
        params.put("workId", workTaskId);
        params.put("accessToken", AppHelper.getAccessToken());
        CustomPostRequest newsReq = new CustomPostRequest(url, new VolleyJSONObjectListener(this, true) {
            @Override
            protected void fail() {
                super.fail();
                dismissWaitingDlg();
            }
            @Override
            public void success(JSONObject response) {
                LogUtil.d("获取星级评定信息成功:"+response.toString());
                dismissWaitingDlg();
                // A fresh list replaces any old data; if parsing throws partway, the rows parsed
                // before the failure are kept and shown.
                dataList = new ArrayList<>();
                try{
                    // If "response" is absent, res is null and the next line throws; the catch
                    // logs it, the list stays empty and the no-data toast appears.
                    JSONObject res = response.optJSONObject("response");
                    JSONArray starDataArray = res.optJSONArray("supervisionList");
                    if(starDataArray !=null && starDataArray.length() > 0){
                        for (int i=0; i<starDataArray.length(); i++){
                            JSONObject itemObj = starDataArray.optJSONObject(i);
                            StarRatingData data = new StarRatingData();
                            data.supervisionId = itemObj.optString("supervisionId");
                            // acceptDate is read as milliseconds and formatted to year-month-day,
                            // dropping the time of day.
                            data.date = DateUtil.formatMs2String(itemObj.optLong("acceptDate"),"yyyy-MM-dd");
                            data.starLevel = itemObj.optInt("star");
                            // optInt gives 0 when supervisionLevel is absent, and 0 maps to an
                            // empty label.
                            data.checkLevel = itemObj.optInt("supervisionLevel");
                            data.peccancy = itemObj.optString("peccancy");
                            data.praise = itemObj.optString("praise");
                            dataList.add(data);
                        }
                    }
                }catch (Exception e){
                    LogUtil.e("",e);
                }
                // Covers both an empty array and a failure before the first row was parsed.
                if(dataList.size()==0){
                    Toast.makeText(StarRatingDetailActivity.this, "暂无数据", Toast.LENGTH_SHORT).show();
                }
                // Must follow the replacement of dataList, since the adapter reads the field
                // rather than holding its own copy.
                mAdapter.notifyDataSetChanged();
            }
        }, new VolleyStrErrorListener(this, true){
            @Override
            public void onErrorResponse(VolleyError arg0) {
                super.onErrorResponse(arg0);
                dismissWaitingDlg();
            }
        }, params);
        newsReq.setShouldCache(false);
        AppApplication.getApp().addToRequestQueue(newsReq, TAG);

        // Shown after queueing; responses come back on the main thread only after onCreate
        // returns, so the dialog exists when the callbacks close it.
        waittingDlg = DialogHelper.getWaitDialog(this, "正在加载数据，请稍候...");
        waittingDlg.setCanceledOnTouchOutside(false);
        waittingDlg.show();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Closes the dialog if the user leaves before the response arrives.
        dismissWaitingDlg();
    }

    /**
     * 关闭等待框
     */
    private void dismissWaitingDlg(){
        // Nulling the field makes later calls from the callbacks no-ops.
        if(waittingDlg != null){
            waittingDlg.dismiss();
            waittingDlg = null;
        }
    }

    /**
     * 根据code获取检查级别文本
     * @param levelCode 检查级别code
     * @return
     */
    private String getCheckLevelByCode(int levelCode){
        // Maps 1, 2 and 3 to the three level labels; any other code, including 0 from a missing
        // field, gives an empty string.
        return levelCode == 1? "省公司" : levelCode == 2 ? "市公司" : levelCode == 3 ? "县公司" : "";
    }
}
