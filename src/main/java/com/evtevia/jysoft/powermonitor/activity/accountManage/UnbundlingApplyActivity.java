/*
 * Collects a free-text reason and submits it as an unbinding application to
 * Constants.SERVICE_SAVE_APPLICATION. The submit button sits in a custom view inflated in initView
 * and attached to an options-menu item, and its clicks come back to this activity's onClick. A
 * non-empty reason is posted with the access token. A wait dialog shows while the request runs and
 * is dismissed by the success, fail and error callbacks, and success also closes the screen.
 */
package com.evtevia.jysoft.powermonitor.activity.accountManage;

import com.evtevia.jysoft.powermonitor.constant.Constants;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.evtevia.jysoft.powermonitor.AppApplication;
import com.evtevia.jysoft.powermonitor.AppHelper;
import com.evtevia.jysoft.powermonitor.R;
import com.evtevia.jysoft.powermonitor.base.BaseActivity;
import com.evtevia.jysoft.powermonitor.base.CustomPostRequest;
import com.evtevia.jysoft.powermonitor.base.VolleyJSONObjectListener;
import com.evtevia.jysoft.powermonitor.base.VolleyStrErrorListener;
import com.evtevia.jysoft.powermonitor.base.util.DialogHelper;
import com.android.volley.VolleyError;
import com.evtevia.jysoft.powermonitor.component.ScrollEditText;
import com.evtevia.jysoft.powermonitor.util.ToastUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/*************************************
 * 解绑申请界面
 *
 **************************************/
public class UnbundlingApplyActivity extends BaseActivity implements View.OnClickListener
{
    private ProgressDialog dialog;
    private ScrollEditText etReason;
    private View actionView;

    /**
     * Launcher helper: it starts the screen rather than returning an instance.
     */
    public static void getInstance(Context context)
    {
        Intent intent = new Intent(context, UnbundlingApplyActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_unbundling_apply);
        // initView must run here because onCreateOptionsMenu, called later, attaches the
        // actionView built there.
        initView();
    }

    private void initView()
    {
        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("解绑申请");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        etReason = (ScrollEditText) findViewById(R.id.et_reason);

        // Inflated with no parent because it becomes a menu item's action view rather than part of
        // the content layout.
        actionView = getLayoutInflater().inflate(R.layout.top_right_btn_layout,null,false);
        TextView changeStatusBtn = (TextView)actionView.findViewById(R.id.btn_change_status);
        changeStatusBtn.setVisibility(View.VISIBLE);
        changeStatusBtn.setText("提交");
        changeStatusBtn.setOnClickListener(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Menu.FIRST serves as group, id and order. The empty title is not seen because the action
        // view takes its place.
        MenuItem item = menu.add(Menu.FIRST, Menu.FIRST,Menu.FIRST, "");
        item.setActionView(actionView);
        // SHOW_AS_ACTION_ALWAYS keeps the submit button in the toolbar instead of the overflow
        // menu.
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return true;
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.btn_change_status:
                String reason = etReason.getText().toString();
                // Only an empty string is rejected; the text is not trimmed, so a reason of only
                // spaces is submitted. The field's hint doubles as the prompt.
                if(TextUtils.isEmpty(reason))
                {
                    ToastUtil.showToast(etReason.getHint().toString());
                    return;
                }
                commitData();
                break;
        }
    }

    private void commitData()
    {
        Map<String,String> params = new HashMap<>();
        params.put("accessToken", AppHelper.getAccessToken());
        // The reason is sent under the key "sqsy" and is read again from the field rather than
        // passed in.
        params.put("sqsy", etReason.getText().toString());

        CustomPostRequest unbundlReq = new CustomPostRequest(Constants.SERVICE_SAVE_APPLICATION,
                new VolleyJSONObjectListener(this, true)
                {
                    @Override
                    protected void fail()
                    {
                        super.fail();
                        // Every outcome dismisses the wait dialog; otherwise it would stay on
                        // screen after the request ends.
                        dismissWaitingDlg();
                    }

                    @Override
                    public void success(JSONObject response)
                    {
                        dismissWaitingDlg();
                        Toast.makeText(UnbundlingApplyActivity.this,"提交成功",Toast.LENGTH_SHORT).show();
                        // Closes the screen only after a successful submission, so the typed
                        // reason is kept after a failure.
                        finish();
                    }
                }
                , new VolleyStrErrorListener(this, true)
        {
            @Override
            public void onErrorResponse(VolleyError error)
            {
                super.onErrorResponse(error);
                dismissWaitingDlg();
            }
        }, params);
        unbundlReq.setShouldCache(false);
        AppApplication.getApp().addToRequestQueue(unbundlReq, TAG);

        // Shown after queuing the request; each submit replaces the field with a new dialog.
        dialog = DialogHelper.getWaitDialog(this, "正在提交，请稍候...");
        dialog.show();
    }

    private void dismissWaitingDlg()
    {
        // Null until the first submit, when no dialog has been created yet.
        if (dialog != null)
        {
            dialog.dismiss();
        }
    }
}
