/*
 * Hosts the personnel search screen: it sets a toolbar with an up arrow and places
 * PersonnelSearchFragment in the contain container, which holds the screen's content.
 */
package com.evtevia.jysoft.powermonitor.activity.personnel;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;

import com.evtevia.jysoft.powermonitor.R;
import com.evtevia.jysoft.powermonitor.base.BaseActivity;
import com.evtevia.jysoft.powermonitor.fragment.PersonnelSearchFragment;

public class PersonnelSearchActivity extends BaseActivity {

    public static void getInstance(Context context) {
        Intent intent = new Intent(context, PersonnelSearchActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_personnel_search);
        initView();
        // Adds the fragment only on a fresh start. After recreation the fragment manager restores
        // the earlier instance, and adding it again would stack a second copy.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.contain, PersonnelSearchFragment.getInstance())
                    .commit();
        }
    }

    private void initView() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("人员信息查询");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }
}
