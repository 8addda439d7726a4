package com.evtevia.jysoft.powermonitor.activity.personnel;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.bumptech.glide.Glide;
import com.evtevia.jysoft.powermonitor.AppApplication;
import com.evtevia.jysoft.powermonitor.AppHelper;
import com.evtevia.jysoft.powermonitor.R;
import com.evtevia.jysoft.powermonitor.base.BaseActivity;
import com.evtevia.jysoft.powermonitor.base.CustomPostRequest;
import com.evtevia.jysoft.powermonitor.base.VolleyJSONObjectListener;
import com.evtevia.jysoft.powermonitor.base.VolleyStrErrorListener;
import com.evtevia.jysoft.powermonitor.base.util.CommonUtil;
import com.evtevia.jysoft.powermonitor.base.util.DateUtil;
import com.evtevia.jysoft.powermonitor.base.util.DialogHelper;
import com.evtevia.jysoft.powermonitor.bean.PersonnelListBean;
import com.evtevia.jysoft.powermonitor.bean.event.PersonnelEvent;
import com.evtevia.jysoft.powermonitor.constant.Constants;
import com.evtevia.jysoft.powermonitor.util.AppFileUploadUtils;
import com.evtevia.jysoft.powermonitor.util.ToastUtil;
import com.evtevia.jysoft.powermonitor.util.UpLoadListener;
import com.evtevia.jysoft.powermonitor.util.UrlUtil;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

/**
 * 新增/修改人员：拍摄身份证和人脸照片上传，保存身份证信息并注册人脸
 */
public class PersonnelAddActivity extends BaseActivity implements View.OnClickListener {
    private static final int REQUEST_IDCARD = 1;
    private static final int REQUEST_FACE = 2;

    private PersonnelListBean personnel;
    private EditText etName, etGender, etRace, etIdcardNumber, etAddress, etInssuedBy, etValidStart, etValidEnd;
    private ImageView ivIdcard, ivFace;
    private TextView tvFaceStatus;
    private View actionView;
    private File imgFile;
    private String idcardImg = "";
    private String faceImg = "";
    /** 新拍的人脸需要注册 */
    private boolean needRegistFace = false;
    private ProgressDialog waitingDlg = null;

    public static void getInstance(Context context) {
        Intent intent = new Intent(context, PersonnelAddActivity.class);
        context.startActivity(intent);
    }

    public static void getInstance(Context context, PersonnelListBean bean) {
        Intent intent = new Intent(context, PersonnelAddActivity.class);
        intent.putExtra("personnel", bean);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_personnel_add);
        personnel = (PersonnelListBean) getIntent().getSerializableExtra("personnel");
        if (savedInstanceState != null && savedInstanceState.getString("imgFile") != null) {
            imgFile = new File(savedInstanceState.getString("imgFile"));
        }
        initView();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (imgFile != null) {
            outState.putString("imgFile", imgFile.getAbsolutePath());
        }
    }

    private void initView() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(personnel == null ? "新增人员" : "人员信息");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        etName = (EditText) findViewById(R.id.et_name);
        etGender = (EditText) findViewById(R.id.et_gender);
        etRace = (EditText) findViewById(R.id.et_race);
        etIdcardNumber = (EditText) findViewById(R.id.et_idcard_number);
        etAddress = (EditText) findViewById(R.id.et_address);
        etInssuedBy = (EditText) findViewById(R.id.et_inssued_by);
        etValidStart = (EditText) findViewById(R.id.et_valid_start);
        etValidEnd = (EditText) findViewById(R.id.et_valid_end);
        ivIdcard = (ImageView) findViewById(R.id.iv_idcard);
        ivFace = (ImageView) findViewById(R.id.iv_face);
        tvFaceStatus = (TextView) findViewById(R.id.tv_face_status);
        ivIdcard.setOnClickListener(this);
        ivFace.setOnClickListener(this);

        actionView = getLayoutInflater().inflate(R.layout.top_right_btn_layout, null, false);
        TextView changeStatusBtn = (TextView) actionView.findViewById(R.id.btn_change_status);
        changeStatusBtn.setVisibility(View.VISIBLE);
        changeStatusBtn.setText("保存");
        changeStatusBtn.setOnClickListener(this);

        if (personnel != null) {
            etName.setText(personnel.getName());
            etGender.setText(personnel.getGender());
            etRace.setText(personnel.getRace());
            etIdcardNumber.setText(personnel.getIdcardNumber());
            etAddress.setText(personnel.getAddress());
            etInssuedBy.setText(personnel.getInssuedBy());
            etValidStart.setText(DateUtil.formatMs2String(personnel.getValidDateStart(), DateUtil.FORMAT_YYYY_MM_DD));
            etValidEnd.setText(DateUtil.formatMs2String(personnel.getValidDateEnd(), DateUtil.FORMAT_YYYY_MM_DD));
            idcardImg = personnel.getIdcardImg();
            faceImg = personnel.getFaceImg();
            if (!TextUtils.isEmpty(idcardImg)) {
                Glide.with(this).load(UrlUtil.getFullUrlNew(idcardImg)).placeholder(R.drawable.empty_photo).into(ivIdcard);
            }
            if (!TextUtils.isEmpty(faceImg)) {
                Glide.with(this).load(UrlUtil.getFullUrlNew(faceImg)).placeholder(R.drawable.empty_photo).into(ivFace);
            }
            tvFaceStatus.setText(personnel.getFaceId() == 0 ? "审核未通过" : "审核通过");
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(Menu.FIRST, 1, 1, "").setActionView(actionView)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return true;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_idcard:
                camera(REQUEST_IDCARD);
                break;
            case R.id.iv_face:
                camera(REQUEST_FACE);
                break;
            case R.id.btn_change_status:
                save();
                break;
            default:
                break;
        }
    }

    private void camera(int requestCode) {
        if (CommonUtil.checkAndTipExStorage(this)) {
            imgFile = CommonUtil.createTakePhotoFile();
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(imgFile));
            startActivityForResult(intent, requestCode);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != Activity.RESULT_CANCELED) {
            switch (requestCode) {
                case REQUEST_IDCARD:
                    uploadIdcard(imgFile.getAbsolutePath());
                    break;
                case REQUEST_FACE:
                    uploadFace(imgFile.getAbsolutePath());
                    break;
            }
        }
    }

    /**
     * 上传身份证照片：新增人员用uploadIdcard，已有人员用uploadUserIdcard
     */
    private void uploadIdcard(final String path) {
        Map<String, String> params = new HashMap<>();
        params.put("accessToken", AppHelper.getAccessToken());
        String url = Constants.SERVICE_UPLOAD_IDCARD;
        if (personnel != null) {
            url = Constants.SERVICE_UPLOAD_USER_IDCARD;
            params.put("id", String.valueOf(personnel.getId()));
        }
        showWaitingDlg("正在上传图片，请稍候...");
        new AppFileUploadUtils(this, path, url, params, new UpLoadListener() {
            @Override
            public void onUploadSuccess(JSONObject result) {
                dismissWaitingDlg();
                JSONObject dataObj = result.optJSONObject("response");
                if (dataObj != null) {
                    idcardImg = dataObj.optString("idcardImg");
                    Glide.with(PersonnelAddActivity.this).load(new File(path)).into(ivIdcard);
                }
            }

            @Override
            public void onUploadFail(String msg) {
                dismissWaitingDlg();
                ToastUtil.showToast("上传失败：" + msg);
            }
        }).start();
    }

    private void uploadFace(final String path) {
        Map<String, String> params = new HashMap<>();
        params.put("accessToken", AppHelper.getAccessToken());
        showWaitingDlg("正在上传图片，请稍候...");
        new AppFileUploadUtils(this, path, Constants.SERVICE_UPLOAD_FACE, params, new UpLoadListener() {
            @Override
            public void onUploadSuccess(JSONObject result) {
                dismissWaitingDlg();
                JSONObject dataObj = result.optJSONObject("response");
                if (dataObj != null) {
                    faceImg = dataObj.optString("faceImg");
                    needRegistFace = true;
                    tvFaceStatus.setText("待注册");
                    Glide.with(PersonnelAddActivity.this).load(new File(path)).into(ivFace);
                }
            }

            @Override
            public void onUploadFail(String msg) {
                dismissWaitingDlg();
                ToastUtil.showToast("上传失败：" + msg);
            }
        }).start();
    }

    private void save() {
        String name = etName.getText().toString().trim();
        String idcardNumber = etIdcardNumber.getText().toString().trim();
        if (TextUtils.isEmpty(name) || TextUtils.isEmpty(idcardNumber)) {
            ToastUtil.showToast("请填写姓名和身份证号");
            return;
        }
        Map<String, String> params = new HashMap<>();
        params.put("accessToken", AppHelper.getAccessToken());
        if (personnel != null) {
            params.put("id", String.valueOf(personnel.getId()));
        }
        params.put("name", name);
        params.put("gender", etGender.getText().toString().trim());
        params.put("race", etRace.getText().toString().trim());
        params.put("idcardNumber", idcardNumber);
        params.put("address", etAddress.getText().toString().trim());
        params.put("inssuedBy", etInssuedBy.getText().toString().trim());
        params.put("validDateStart", String.valueOf(DateUtil.formatString2Long(etValidStart.getText().toString().trim(), DateUtil.FORMAT_YYYY_MM_DD)));
        params.put("validDateEnd", String.valueOf(DateUtil.formatString2Long(etValidEnd.getText().toString().trim(), DateUtil.FORMAT_YYYY_MM_DD)));
        params.put("idcardImg", idcardImg);
        params.put("faceImg", faceImg);
        CustomPostRequest saveReq = new CustomPostRequest(Constants.SERVICE_SAVE_USER_IDCARD,
                new VolleyJSONObjectListener(this, true) {
                    @Override
                    protected void fail() {
                        super.fail();
                        dismissWaitingDlg();
                    }

                    @Override
                    public void success(JSONObject response) {
                        JSONObject dataObj = response.optJSONObject("response");
                        int id = dataObj != null ? dataObj.optInt("id") : 0;
                        if (needRegistFace && !TextUtils.isEmpty(faceImg)) {
                            registFace(id);
                        } else {
                            saved();
                        }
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
        showWaitingDlg("正在保存，请稍候...");
    }

    /**
     * 注册人脸
     */
    private void registFace(int id) {
        Map<String, String> params = new HashMap<>();
        params.put("accessToken", AppHelper.getAccessToken());
        params.put("id", String.valueOf(id));
        params.put("faceImg", faceImg);
        CustomPostRequest registReq = new CustomPostRequest(Constants.SERVICE_REGIST_FACE,
                new VolleyJSONObjectListener(this, true) {
                    @Override
                    protected void fail() {
                        super.fail();
                        dismissWaitingDlg();
                        //身份证信息已保存，列表需要刷新
                        EventBus.getDefault().post(new PersonnelEvent(1));
                    }

                    @Override
                    public void success(JSONObject response) {
                        saved();
                    }
                }, new VolleyStrErrorListener(this, true) {
            @Override
            public void onErrorResponse(VolleyError error) {
                super.onErrorResponse(error);
                dismissWaitingDlg();
                EventBus.getDefault().post(new PersonnelEvent(1));
            }
        }, params);
        registReq.setShouldCache(false);
        AppApplication.getApp().addToRequestQueue(registReq, TAG);
    }

    private void saved() {
        dismissWaitingDlg();
        ToastUtil.showToast("保存成功");
        EventBus.getDefault().post(new PersonnelEvent(1));
        finish();
    }

    private void showWaitingDlg(String msg) {
        waitingDlg = DialogHelper.getWaitDialog(this, msg);
        waitingDlg.setCancelable(false);
        waitingDlg.setCanceledOnTouchOutside(false);
        waitingDlg.show();
    }

    private void dismissWaitingDlg() {
        if (waitingDlg != null) {
            waitingDlg.dismiss();
            waitingDlg = null;
        }
    }
}
