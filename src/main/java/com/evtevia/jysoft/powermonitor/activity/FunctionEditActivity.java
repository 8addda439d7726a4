package com.evtevia.jysoft.powermonitor.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.evtevia.jysoft.powermonitor.AppApplication;
import com.evtevia.jysoft.powermonitor.AppHelper;
import com.evtevia.jysoft.powermonitor.R;
import com.evtevia.jysoft.powermonitor.adapter.FunctionAdapter;
import com.evtevia.jysoft.powermonitor.adapter.drag.DragAdapter;
import com.evtevia.jysoft.powermonitor.adapter.drag.DragHolderCallBack;
import com.evtevia.jysoft.powermonitor.adapter.drag.FunctionAllAdapter;
import com.evtevia.jysoft.powermonitor.adapter.drag.OnItemSelectListener;
import com.evtevia.jysoft.powermonitor.adapter.drag.RecycleCallBack;
import com.evtevia.jysoft.powermonitor.base.BaseActivity;
import com.evtevia.jysoft.powermonitor.base.CustomPostRequest;
import com.evtevia.jysoft.powermonitor.base.VolleyJSONObjectListener;
import com.evtevia.jysoft.powermonitor.base.VolleyStrErrorListener;
import com.evtevia.jysoft.powermonitor.base.util.DialogHelper;
import com.evtevia.jysoft.powermonitor.bean.FunctionItem;
import com.evtevia.jysoft.powermonitor.constant.Constants;
import com.evtevia.jysoft.powermonitor.util.JsonUtils;
import com.evtevia.jysoft.powermonitor.util.ToastUtil;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * 编辑首页功能：我的功能可拖动排序、删除，全部功能可添加、移除；保存的是首页不显示的功能名称（modelName）
 */
public class FunctionEditActivity extends BaseActivity implements View.OnClickListener, RecycleCallBack, OnItemSelectListener {

    private DragAdapter dragAdapter;
    private FunctionAllAdapter allAdapter;
    private List<FunctionItem> myFunctions;
    private List<FunctionItem> allFunctions;
    private TextView changeStatusBtn;
    private View actionView;
    private boolean isEdit = false;
    private ProgressDialog waitingDlg = null;

    public static void getInstance(Context context) {
        Intent intent = new Intent(context, FunctionEditActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_function_edit);
        initView();
        initData();
    }

    private void initView() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.function_edit);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        actionView = getLayoutInflater().inflate(R.layout.top_right_btn_layout, null, false);
        changeStatusBtn = (TextView) actionView.findViewById(R.id.btn_change_status);
        changeStatusBtn.setVisibility(View.VISIBLE);
        changeStatusBtn.setText("编辑");
        changeStatusBtn.setOnClickListener(this);

        RecyclerView rvMy = (RecyclerView) findViewById(R.id.rv_my_function);
        rvMy.setLayoutManager(new GridLayoutManager(this, 4));
        dragAdapter = new DragAdapter(this);
        rvMy.setAdapter(dragAdapter);
        new ItemTouchHelper(new DragCallback()).attachToRecyclerView(rvMy);

        RecyclerView rvAll = (RecyclerView) findViewById(R.id.rv_all_function);
        rvAll.setLayoutManager(new GridLayoutManager(this, 4));
        allAdapter = new FunctionAllAdapter(this);
        allAdapter.setOnItemSelectListener(this);
        rvAll.setAdapter(allAdapter);
    }

    private void initData() {
        //首页显示的功能（不含编辑按钮）
        myFunctions = JsonUtils.parseArray(AppHelper.getKeyValue(AppHelper.USE_FUNCTION), FunctionItem.class);
        dragAdapter.setData(myFunctions);
        dragAdapter.notifyDataSetChanged();
        //全部功能，首页不显示的类型为1（可添加）
        allFunctions = new FunctionAdapter(this).getAllData(AppHelper.getKeyValue(AppHelper.ALL_FUNCTION));
        allAdapter.setData(allFunctions);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(Menu.FIRST, Menu.FIRST, Menu.FIRST, "").setActionView(actionView)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return true;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_change_status:
                if (isEdit) {
                    saveFunctions();
                } else {
                    setEdit(true);
                }
                break;
            default:
                break;
        }
    }

    private void setEdit(boolean edit) {
        isEdit = edit;
        changeStatusBtn.setText(edit ? "完成" : "编辑");
        dragAdapter.setDel(edit);
        allAdapter.setAdd(edit);
    }

    /**
     * 我的功能里的删除
     */
    @Override
    public void itemOnClick(int pos, View v) {
        if (!isEdit || pos < 0) {
            return;
        }
        FunctionItem item = myFunctions.remove(pos);
        dragAdapter.notifyItemRemoved(pos);
        setAllType(item.getName(), 1);
    }

    /**
     * 拖动排序
     */
    @Override
    public void onMove(int sourcePos, int targetPos) {
        if (sourcePos < targetPos) {
            for (int i = sourcePos; i < targetPos; i++) {
                Collections.swap(myFunctions, i, i + 1);
            }
        } else {
            for (int i = sourcePos; i > targetPos; i--) {
                Collections.swap(myFunctions, i, i - 1);
            }
        }
        dragAdapter.notifyItemMoved(sourcePos, targetPos);
    }

    /**
     * 全部功能里的添加（isAdd为true）和移除
     */
    @Override
    public void onItemSelect(int pos, View v, boolean isAdd) {
        FunctionItem item = allAdapter.getItem(pos);
        if (isAdd) {
            myFunctions.add(new FunctionItem(item.getName(), item.getUrl(), 0, 1));
            dragAdapter.notifyItemInserted(myFunctions.size() - 1);
            setAllType(item.getName(), 0);
        } else {
            for (int i = 0; i < myFunctions.size(); i++) {
                if (myFunctions.get(i).getName().equals(item.getName())) {
                    myFunctions.remove(i);
                    dragAdapter.notifyItemRemoved(i);
                    break;
                }
            }
            setAllType(item.getName(), 1);
        }
    }

    private void setAllType(String name, int type) {
        for (FunctionItem item : allFunctions) {
            if (item.getName().equals(name)) {
                item.setType(type);
            }
        }
        allAdapter.notifyDataSetChanged();
    }

    private void saveFunctions() {
        //首页不显示的功能名称
        StringBuilder sb = new StringBuilder();
        for (FunctionItem item : allFunctions) {
            if (item.getType() == 1) {
                if (sb.length() > 0) {
                    sb.append(",");
                }
                sb.append(item.getName());
            }
        }
        final String modelName = sb.toString();
        Map<String, String> params = new HashMap<>();
        params.put("accessToken", AppHelper.getAccessToken());
        params.put("modelName", modelName);
        CustomPostRequest saveReq = new CustomPostRequest(Constants.SERVICE_SAVE_USER_MODELS,
                new VolleyJSONObjectListener(this, true) {
                    @Override
                    protected void fail() {
                        super.fail();
                        dismissWaitingDlg();
                    }

                    @Override
                    public void success(JSONObject response) {
                        dismissWaitingDlg();
                        AppHelper.saveKeyValue(AppHelper.MODELNAME, modelName);
                        ToastUtil.showToast("保存成功");
                        setEdit(false);
                    }
                }, new VolleyStrErrorListener(this, true) {
            @Override
            public void onErrorResponse(VolleyError error) {
                super.onErrorResponse(error);
                dismissWaitingDlg();
            }
        }, params);
        saveReq.setShouldCache(false);
        AppApplication.getApp().addToRequestQueue(saveReq, TAG);
        waitingDlg = DialogHelper.getWaitDialog(this, "正在保存，请稍候...");
        waitingDlg.setCanceledOnTouchOutside(false);
        waitingDlg.show();
    }

    private void dismissWaitingDlg() {
        if (waitingDlg != null) {
            waitingDlg.dismiss();
            waitingDlg = null;
        }
    }

    /**
     * 我的功能的拖动：只在编辑状态下可长按拖动
     */
    private class DragCallback extends ItemTouchHelper.Callback {

        @Override
        public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
            int dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN | ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT;
            return makeMovementFlags(dragFlags, 0);
        }

        @Override
        public boolean isLongPressDragEnabled() {
            return isEdit;
        }

        @Override
        public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
            FunctionEditActivity.this.onMove(viewHolder.getAdapterPosition(), target.getAdapterPosition());
            return true;
        }

        @Override
        public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        }

        @Override
        public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
            if (actionState != ItemTouchHelper.ACTION_STATE_IDLE && viewHolder instanceof DragHolderCallBack) {
                ((DragHolderCallBack) viewHolder).onSelect();
            }
            super.onSelectedChanged(viewHolder, actionState);
        }

        @Override
        public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
            super.clearView(recyclerView, viewHolder);
            if (viewHolder instanceof DragHolderCallBack) {
                ((DragHolderCallBack) viewHolder).onClear();
            }
        }
    }
}
