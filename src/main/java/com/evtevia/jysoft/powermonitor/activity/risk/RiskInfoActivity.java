/*
 * Shows a daily risk text passed in by the caller, with a top-right button that opens
 * RiskRemindActivity for the same time window. onCreate reads the noticeWord, startTime and
 * endTime extras before calling initView, because initView puts the text on screen and onClick
 * forwards the two times.
 */
package com.evtevia.jysoft.powermonitor.activity.risk;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.evtevia.jysoft.powermonitor.R;
import com.evtevia.jysoft.powermonitor.base.BaseActivity;

public class RiskInfoActivity extends BaseActivity implements View.OnClickListener {

    private View actionView;

    private String data;

    private TextView tvRiskInfo;

    private String endTime, startTime;

    /**
     * Starts the screen without extras, so getStringExtra returns null for data, startTime and
     * endTime.
     */
    public static void getInstance(Context context) {
        Intent intent = new Intent(context, RiskInfoActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_risk_info);
        data = getIntent().getStringExtra("noticeWord");
        endTime = getIntent().getStringExtra("endTime");
        startTime = getIntent().getStringExtra("startTime");
        initView();
    }

    private void initView() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("风险日报");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        tvRiskInfo = (TextView) findViewById(R.id.tv_risk_info);
        tvRiskInfo.setText(data);

        actionView = getLayoutInflater().inflate(R.layout.top_right_btn_layout, null, false);
        TextView changeStatusBtn = (TextView) actionView.findViewById(R.id.btn_change_status);
        changeStatusBtn.setVisibility(View.VISIBLE);
        changeStatusBtn.setText("详情");
        changeStatusBtn.setOnClickListener(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(Menu.FIRST, 1, 1, "").setActionView(actionView)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return true;
    }

    /**
     * Every click here comes from the single action button. The times are passed on exactly as
     * received; if either is null or empty, RiskRemindActivity hides its time label and leaves
     * both out of its request.
     */
    @Override
    public void onClick(View v) {
        RiskRemindActivity.getInstance(this, startTime, endTime);
    }
}
