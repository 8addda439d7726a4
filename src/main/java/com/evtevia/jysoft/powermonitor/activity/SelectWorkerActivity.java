package com.evtevia.jysoft.powermonitor.activity;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;

import com.evtevia.jysoft.powermonitor.R;
import com.evtevia.jysoft.powermonitor.base.BaseActivity;
import com.evtevia.jysoft.powermonitor.fragment.SelectWorkerFragment;

/**
 * 选择工作负责人，选中后以"result"返回UserBean
 */
public class SelectWorkerActivity extends BaseActivity {

    private Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_worker);
        initView();
        // The fragment is added only on first creation. After recreation the fragment manager
        // restores it, and adding it again would stack a second copy.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.contain, new SelectWorkerFragment())
                    .commit();
        }
    }

    /**
     * 初始化控件
     */
    private void initView() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("选择工作负责人");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }
}
