/*
 * Hosts the alert-information screen: a toolbar with an up arrow, and an ExceptionHandlingFragment
 * placed in the contain view.
 */
package com.evtevia.jysoft.powermonitor.activity.exception;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;

import com.evtevia.jysoft.powermonitor.R;
import com.evtevia.jysoft.powermonitor.base.BaseActivity;
import com.evtevia.jysoft.powermonitor.fragment.exception.ExceptionHandlingFragment;

public class ExceptionHandlingActivity extends BaseActivity {
    private Toolbar toolbar;

    public static void getInstance(Context context) {
        Intent intent = new Intent(context, ExceptionHandlingActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_exception_handling);
        initView();
        // The fragment is added only on a fresh start. After recreation the fragment manager
        // restores the earlier instance, and adding again would stack a second copy in the same
        // container.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.contain, new ExceptionHandlingFragment())
                    .commit();
        }
    }

    private void initView() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("告警信息");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }
}
