package com.evtevia.jysoft.powermonitor.activity;

import com.evtevia.jysoft.powermonitor.constant.Constants;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatEditText;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.evtevia.jysoft.powermonitor.AppApplication;
import com.evtevia.jysoft.powermonitor.AppHelper;
import com.evtevia.jysoft.powermonitor.R;
import com.evtevia.jysoft.powermonitor.activity.superviseManage.SupervisionDataListActivity;
import com.evtevia.jysoft.powermonitor.adapter.WorkPagerAdapter;
import com.evtevia.jysoft.powermonitor.base.BaseActivity;
import com.evtevia.jysoft.powermonitor.base.CustomPostRequest;
import com.evtevia.jysoft.powermonitor.base.VolleyJSONObjectListener;
import com.evtevia.jysoft.powermonitor.base.VolleyStrErrorListener;
import com.evtevia.jysoft.powermonitor.base.util.CommonUtil;
import com.evtevia.jysoft.powermonitor.base.util.DateUtil;
import com.evtevia.jysoft.powermonitor.base.util.DialogHelper;
import com.evtevia.jysoft.powermonitor.base.util.LogUtil;
import com.android.volley.VolleyError;
import com.evtevia.jysoft.powermonitor.bean.DeviceWorkRelBean;
import com.evtevia.jysoft.powermonitor.bean.InspectFacesBean;
import com.evtevia.jysoft.powermonitor.bean.TaskDataBean;
import com.evtevia.jysoft.powermonitor.bean.WorkGroupTaskBean;
import com.evtevia.jysoft.powermonitor.component.BottomDatePicker;
import com.evtevia.jysoft.powermonitor.component.ScrollFitViewPager;
import com.evtevia.jysoft.powermonitor.mcu.McuActivity;
import com.evtevia.jysoft.powermonitor.mcu.McuCsActivity;
import com.evtevia.jysoft.powermonitor.util.TimeUtils;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * 工作任务详情（督察人员查看）：按workId从服务端获取，或由workTaskBean传入；isCreate时可对该工作新建督察任务
 */
public class WorkDetailActivity extends BaseActivity {
	private Toolbar toolbar;
	private ImageView imgStatus;
	private TextView workSheetNoTv;
	private TextView chargeNameTv;
	private TextView addressTv;
	private TextView tvLocation;
	private TextView planBeginDateTv;
	private TextView planEndDateTv;
	private TextView beginDateTv;
	private TextView endDateTv;
	private TextView maxDistanceTv;

	private TabLayout tbTime;
	private ScrollFitViewPager vpTime;

	private LinearLayout llDevices;
	private TextView tvMember;
	private TextView tvRiskLevel;

	private Button supervisionRecordBtn;
	private Button currentLocationBtn;
	private Button createSupervisionBtn;

	private WorkGroupTaskBean detailTaskBean = null;
	private boolean isCreate = false;

	private ProgressDialog waitingDlg = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_work_detail);
		initView();
		isCreate = getIntent().getBooleanExtra("isCreate", false);
		// A passed-in bean takes precedence over workId. With neither one present, the screen
		// closes at once.
		detailTaskBean = getIntent().getParcelableExtra("workTaskBean");
		String workId = getIntent().getStringExtra("workId");
		if (detailTaskBean != null) {
			setData(detailTaskBean);
		} else if (!TextUtils.isEmpty(workId)) {
			getWorkDetail(workId);
		} else {
			finish();
		}
	}

	private void initView() {
		toolbar = (Toolbar) findViewById(R.id.toolbar);
		toolbar.setTitle("");
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		imgStatus = (ImageView) findViewById(R.id.img_status);

		workSheetNoTv = (TextView) findViewById(R.id.tv_work_sheet_no);
		chargeNameTv = (TextView) findViewById(R.id.tv_charge_name);
		addressTv = (TextView) findViewById(R.id.tv_address);
		tvLocation = (TextView) findViewById(R.id.tv_location);
		planBeginDateTv = (TextView) findViewById(R.id.tv_plan_begin_date);
		planEndDateTv = (TextView) findViewById(R.id.tv_plan_end_date);
		beginDateTv = (TextView) findViewById(R.id.tv_begin_date);
		endDateTv = (TextView) findViewById(R.id.tv_end_date);
		maxDistanceTv = (TextView) findViewById(R.id.tv_max_distance);

		supervisionRecordBtn = (Button) findViewById(R.id.btn_supervision_record);
		currentLocationBtn = (Button) findViewById(R.id.btn_current_location);
		createSupervisionBtn = (Button) findViewById(R.id.btn_create_supervision);

		tbTime = (TabLayout) findViewById(R.id.tb_time);
		vpTime = (ScrollFitViewPager) findViewById(R.id.vp_time);

		// Keeps up to 3 pages on each side alive so tab switches do not rebuild them.
		vpTime.setOffscreenPageLimit(3);
		vpTime.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageSelected(int position) {
				vpTime.resetHeight(position);
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});
		vpTime.setScrollble(false);
		// Posted so the first page's height is measured after layout.
		vpTime.post(new Runnable() {
			@Override
			public void run() {
				vpTime.resetHeight(0);
			}
		});

		llDevices = (LinearLayout) findViewById(R.id.ll_devices);

		tvMember = (TextView) findViewById(R.id.tv_member);
		tvRiskLevel = (TextView) findViewById(R.id.tv_risk_level);
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Only the dialog is closed here. The request keeps running, and its callbacks may still
		// call finish or setData later.
		dismissWaitingDlg();
	}

	private void dismissWaitingDlg() {
		if (waitingDlg != null) {
			waitingDlg.dismiss();
			waitingDlg = null;
		}
	}

	/**
	 * 从服务端获取工作任务详情
	 */
	private void getWorkDetail(String workId) {
		Map<String, String> params = new HashMap<>();
		params.put("workId", workId);
		params.put("accessToken", AppHelper.getAccessToken());
		CustomPostRequest newsReq = new CustomPostRequest(Constants.SERVICE_GET_WORK_DETAIL, new VolleyJSONObjectListener(this, true) {
			@Override
			protected void fail() {
				super.fail();
				dismissWaitingDlg();
				// Both failure paths close the screen, since nothing can be shown without the
				// task.
				finish();
			}

			@Override
			public void success(JSONObject response) {
				LogUtil.d("获取工作任务详情成功:" + response.toString());
				dismissWaitingDlg();
				JSONObject dataObj = response.optJSONObject("response");
				// A missing "response" or "work" object yields null, which is reported as 工作任务不存在.
				detailTaskBean = parseJsonObj(dataObj != null ? dataObj.optJSONObject("work") : null);
				if (detailTaskBean == null) {
					Toast.makeText(WorkDetailActivity.this, "工作任务不存在", Toast.LENGTH_SHORT).show();
					finish();
				} else {
					setData(detailTaskBean);
				}
			}
		}, new VolleyStrErrorListener(this, true) {
			@Override
			public void onErrorResponse(VolleyError error) {
				super.onErrorResponse(error);
				dismissWaitingDlg();
				finish();
			}
		}, params);
		newsReq.setShouldCache(false);
		AppApplication.getApp().addToRequestQueue(newsReq, TAG);
		waitingDlg = DialogHelper.getWaitDialog(this, "正在获取数据，请稍候...");
		// Not cancellable, so the user cannot interact until the request returns.
		waitingDlg.setCancelable(false);
		waitingDlg.setCanceledOnTouchOutside(false);
		waitingDlg.show();
	}

	private void setData(final WorkGroupTaskBean taskBean) {
		toolbar.setTitle(AppHelper.getWorkTitlesByCode(taskBean.getStatus(), WorkDetailActivity.this));
		workSheetNoTv.setText(taskBean.getWorkSheetNo());
		chargeNameTv.setText(taskBean.getChargeName());

		// When place is set, address and place are separate fields. Otherwise address may hold
		// both as "address@place".
		if (!TextUtils.isEmpty(taskBean.getPlace())) {
			addressTv.setText(taskBean.getAddress());
			tvLocation.setText(taskBean.getPlace());
		} else {
			// "A@B" gives A and B. "A" sets only the address and leaves tvLocation as it was. "@"
			// splits to an empty array, so both fields are cleared.
			String[] split = taskBean.getAddress().split("@");
			if (split.length > 0) {
				addressTv.setText(split[0]);
				if (split.length > 1) {
					tvLocation.setText(split[1]);
				}
			} else {
				addressTv.setText("");
				tvLocation.setText("");
			}
		}
		tvRiskLevel.setText(taskBean.getRiskLevel());

		planBeginDateTv.setText(DateUtil.formatMs2String(taskBean.getPlanBeginDate(), "yyyy-MM-dd HH:mm"));
		planEndDateTv.setText(DateUtil.formatMs2String(taskBean.getPlanEndDate(), "yyyy-MM-dd HH:mm"));
		beginDateTv.setText(DateUtil.formatMs2String(taskBean.getBeginDate(), "yyyy-MM-dd HH:mm"));
		endDateTv.setText(DateUtil.formatMs2String(taskBean.getEndDate(), "yyyy-MM-dd HH:mm"));

		// One decimal place, so 12.34 becomes "12.3 米".
		DecimalFormat df = new DecimalFormat();
		String style = "0.0 米";
		df.applyPattern(style);
		maxDistanceTv.setText(df.format(taskBean.getMaxDistance()) + "");

		// Status 6 or any unlisted value leaves the image unchanged.
		switch (taskBean.getStatus()) {
			case 0:
			case 1: imgStatus.setImageResource(R.drawable.icon_wait_work); break;
			case 2: imgStatus.setImageResource(R.drawable.icon_start_work); break;
			case 3: imgStatus.setImageResource(R.drawable.icon_stop_work); break;
			case 4: imgStatus.setImageResource(R.drawable.icon_end_work); break;
			case 5:
			case 7: imgStatus.setImageResource(R.drawable.icon_audit); break;
		}

		//督察记录
		supervisionRecordBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SupervisionDataListActivity.getInstance(WorkDetailActivity.this, taskBean.getWorkId());
			}
		});

		//开工时查看工作负责人当前位置，收工时查看上一次停工地点
		if (taskBean.getStatus() == 2 || taskBean.getStatus() == 3) {
			currentLocationBtn.setVisibility(View.VISIBLE);
			currentLocationBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(WorkDetailActivity.this, CurrentLocationActivity.class);
					intent.putExtra("workTaskId", taskBean.getWorkId());
					if (taskBean.getStatus() == 2) {
						intent.putExtra("locationType", CurrentLocationActivity.LOCATION_TYPE_WORKER);
					} else {
						intent.putExtra("locationType", CurrentLocationActivity.LOCATION_TYPE_WORKER_STOP);
						intent.putExtra("location", taskBean.getLatestEndGeo());
						intent.putExtra("workSheetNo", taskBean.getWorkSheetNo());
						intent.putExtra("chargeName", taskBean.getChargeName());
						intent.putExtra("address", taskBean.getAddress());
						intent.putExtra("updateTime", DateUtil.formatMs2String(taskBean.getLatestEndDate(), "yyyy-MM-dd HH:mm"));
						intent.putExtra("place", taskBean.getPlace());
					}
					startActivity(intent);
				}
			});
		} else {
			currentLocationBtn.setVisibility(View.GONE);
		}

		//新建督察任务
		if (isCreate) {
			createSupervisionBtn.setVisibility(View.VISIBLE);
			createSupervisionBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					createSupervision(taskBean);
				}
			});
		} else {
			createSupervisionBtn.setVisibility(View.GONE);
		}

		// Cleared first so calling setData again does not duplicate rows.
		llDevices.removeAllViews();
		List<DeviceWorkRelBean> list = AppHelper.parseDevicesBean(taskBean.getDevices());
		if (list != null && list.size() > 0) {
			for (DeviceWorkRelBean bean : list) {
				addDevices(bean);
			}
		}

		List<InspectFacesBean> inspectFacesBeans = AppHelper.parseInspectFacesBean(taskBean.getInspectFaces());
		if (inspectFacesBeans != null && inspectFacesBeans.size() > 0) {
			// Face names are joined with a trailing comma, which is then stripped: [A,B] gives
			// "A,B". A null or empty list leaves tvMember unchanged.
			String names = "";
			for (int i = 0; i < inspectFacesBeans.size(); i++) {
				String facename = inspectFacesBeans.get(i).getFacename();
				names = names + facename + ",";
			}
			if (names.length() > 0) {
				String name = names.substring(0, names.length() - 1);
				tvMember.setText(name);
			} else {
				tvMember.setText(names);
			}
		}

		// initFiles and addDevices read detailTaskBean, which both callers set to this same bean
		// before calling setData.
		initFiles();
	}

	private void addDevices(final DeviceWorkRelBean bean) {
		if (bean == null || bean.getDevice() == null) {
			return;
		}
		//开工/收工状态只显示未结束绑定的设备
		if ((detailTaskBean.getStatus() == 2 || detailTaskBean.getStatus() == 3) && !"00".equals(bean.getOverStatus())) {
			return;
		}
		View view = LayoutInflater.from(this).inflate(R.layout.item_device, null);

		ImageView ivDevice = (ImageView) view.findViewById(R.id.iv_device);
		if ("00".equals(bean.getDevice().getDeviceStatus())) {
			ivDevice.setImageResource(R.drawable.icon_camera_bind);
		} else {
			ivDevice.setImageResource(R.drawable.icon_camera_gray);
		}

		TextView tvName = (TextView) view.findViewById(R.id.tv_name);
		tvName.setText(bean.getDevice().getDeviceName());

		TextView tvTime = (TextView) view.findViewById(R.id.tv_time);
		// An endTime of 0 means there is no end, so only the start time is shown.
		if (bean.getEndTime() > 0) {
			tvTime.setText(DateUtil.formatMs2String(bean.getStartTime(), "yyyy-MM-dd HH:mm") + " 至 " + DateUtil.formatMs2String(bean.getEndTime(), "yyyy-MM-dd HH:mm"));
		} else {
			tvTime.setText(DateUtil.formatMs2String(bean.getStartTime(), "yyyy-MM-dd HH:mm"));
		}

		//开工状态下可查看设备实时视频
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Taps do nothing unless the task has status 2 and the binding has overStatus
				// "00".
				if (detailTaskBean.getStatus() == 2 && "00".equals(bean.getOverStatus())) {
					if ("00".equals(bean.getDevice().getDeviceStatus())) {
						// clazz 0 opens McuCsActivity and anything else opens McuActivity. Both
						// receive the device number as "puid".
						if (bean.getDevice().getClazz() == 0) {
							Intent intent = new Intent(WorkDetailActivity.this, McuCsActivity.class);
							intent.putExtra("puid", bean.getDevice().getDeviceNo());
							startActivity(intent);
						} else {
							Intent intent = new Intent(WorkDetailActivity.this, McuActivity.class);
							intent.putExtra("puid", bean.getDevice().getDeviceNo());
							startActivity(intent);
						}
					} else {
						DialogHelper.getMessageDialog(WorkDetailActivity.this, "设备不在线", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface, int i) {
								dialogInterface.dismiss();
							}
						}).show();
					}
				}
			}
		});
		llDevices.addView(view, llDevices.getChildCount());
	}

	/**
	 * 对该工作新建督察任务
	 */
	private void createSupervision(final WorkGroupTaskBean taskBean) {
		AlertDialog.Builder addNewBuilder = DialogHelper.getDialog(this);
		View customView = getLayoutInflater().inflate(R.layout.add_inspect_dialog, null);
		final AppCompatEditText placeEdit = (AppCompatEditText) customView.findViewById(R.id.place_edit);
		AppCompatEditText workNoEdit = (AppCompatEditText) customView.findViewById(R.id.work_no_edit);
		AppCompatEditText workerNameEdit = (AppCompatEditText) customView.findViewById(R.id.worker_name_edit);
		TextView workerOrgNameTv = (TextView) customView.findViewById(R.id.tv_org_name);
		AppCompatEditText addressEdit = (AppCompatEditText) customView.findViewById(R.id.address_edit);
		AppCompatEditText edtLocation = (AppCompatEditText) customView.findViewById(R.id.edt_location);
		final AppCompatEditText planDateEdit = (AppCompatEditText) customView.findViewById(R.id.plan_date_edit);

		//工作信息取自该工作任务
		workNoEdit.setText(taskBean.getWorkSheetNo());
		workerNameEdit.setText(taskBean.getChargeName());
		workerOrgNameTv.setText(AppHelper.getWorkTaskOrgName(taskBean));
		addressEdit.setText(addressTv.getText());
		edtLocation.setText(tvLocation.getText());
		workNoEdit.setEnabled(false);
		workerNameEdit.setEnabled(false);
		addressEdit.setEnabled(false);
		edtLocation.setEnabled(false);
		customView.findViewById(R.id.select_user_btn).setVisibility(View.GONE);
		customView.findViewById(R.id.scan_qrcode_btn).setVisibility(View.GONE);

		planDateEdit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				BottomDatePicker picker = new BottomDatePicker(WorkDetailActivity.this, true);
				picker.setOnDateSelectListener(new BottomDatePicker.OnDateSelectListener() {
					@Override
					public void onSelected(int year, int month, int day, int hour, int minute) {
						// Zero-pads each part, so month 3 becomes "03" and minute 5 becomes "05".
						// This matches the "yyyy-MM-dd HH:mm" pattern parsed on submit.
						String dateStr = year + "-" + (month < 10 ? "0" + month : month) + "-"
								+ (day < 10 ? "0" + day : day) + " " + (hour < 10 ? "0" + hour : hour) + ":"
								+ (minute < 10 ? "0" + minute : minute);
						planDateEdit.setText(dateStr);
					}
				});
				String str = planDateEdit.getEditableText().toString();
				if (!TextUtils.isEmpty(str)) {
					// Reopens the picker at the value already entered.
					picker.setDate(DateUtil.formatString2Date(str, "yyyy-MM-dd HH:mm"));
				}
				picker.show();
			}
		});

		addNewBuilder.setView(customView, 20, 50, 20, 5);
		addNewBuilder.setPositiveButton("新建", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Input is trimmed, so whitespace alone counts as empty and is cleared.
				String placeStr = placeEdit.getText().toString().trim();
				if (TextUtils.isEmpty(placeStr)) {
					Toast.makeText(WorkDetailActivity.this, "请输入督察任务名称", Toast.LENGTH_SHORT).show();
					placeEdit.setText("");
					placeEdit.requestFocus();
					return;
				}
				String planDateStr = planDateEdit.getEditableText().toString();
				if (TextUtils.isEmpty(planDateStr)) {
					Toast.makeText(WorkDetailActivity.this, "请输入计划督察日期", Toast.LENGTH_SHORT).show();
					planDateEdit.setText("");
					planDateEdit.requestFocus();
					return;
				}
				Map<String, String> requestParams = new HashMap<String, String>();
				// The supervision id is generated on the client for each submit.
				requestParams.put("supervisionId", CommonUtil.getUUID());
				requestParams.put("address", placeStr);
				requestParams.put("planSuperviseDate", "" + DateUtil.formatString2Long(planDateStr, "yyyy-MM-dd HH:mm"));
				requestParams.put("status", "1");
				requestParams.put("workId", taskBean.getWorkId());
				// Packs address and place with "@", the same form that setData splits.
				requestParams.put("workContent", addressTv.getText() + "@" + tvLocation.getText());
				requestParams.put("accessToken", AppHelper.getAccessToken());
				CustomPostRequest newsReq = new CustomPostRequest(Constants.SERVICE_CREATE_SUPERVISION_TASK, new VolleyJSONObjectListener(WorkDetailActivity.this, true) {
					@Override
					protected void fail() {
						super.fail();
						dismissWaitingDlg();
					}

					@Override
					public void success(JSONObject response) {
						dismissWaitingDlg();
						Toast.makeText(WorkDetailActivity.this, "创建督察任务成功", Toast.LENGTH_SHORT).show();
						// Other screens can listen for this action to refresh; this class does not
						// register for it.
						sendBroadcast(new Intent("com.evtevia.jysoft.powermonitor.create.inspect"));
					}
				}, new VolleyStrErrorListener(WorkDetailActivity.this, true) {
					@Override
					public void onErrorResponse(VolleyError arg0) {
						super.onErrorResponse(arg0);
						dismissWaitingDlg();
					}
				}, requestParams);
				newsReq.setShouldCache(false);
				AppApplication.getApp().addToRequestQueue(newsReq, TAG);

				// The dialog is closed by hand because NoDismissButtonHandler blocks the automatic
				// dismiss. It closes as soon as the request is queued, and a failure does not
				// reopen it.
				dialog.dismiss();
				waitingDlg = DialogHelper.getWaitDialog(WorkDetailActivity.this, "正在创建督察任务，请稍候...");
				waitingDlg.setCancelable(false);
				waitingDlg.setCanceledOnTouchOutside(false);
				waitingDlg.show();
			}
		});
		AlertDialog dialog = addNewBuilder.create();
		// Must run after create() and before show(), so only valid input closes the dialog.
		NoDismissButtonHandler.setNoDismissHandler(dialog);
		dialog.show();
	}

	private void initFiles() {
		//解析任务文件并按天分组
		new Thread(new Runnable() {
			@Override
			public void run() {
				List<TaskDataBean> taskDatas = AppHelper.parseTaskFiles(detailTaskBean.getFiles());
				if (taskDatas == null) {
					taskDatas = new ArrayList<TaskDataBean>();
				}
				// Grouping only merges consecutive beans from the same day, so it relies on this
				// sort putting same-day beans next to each other.
				Collections.sort(taskDatas);
				final Map<Long, List<TaskDataBean>> map = new HashMap<>();
				List<TaskDataBean> collect = null;
				// Starting at 0 makes the first bean open a new group.
				Long date = 0l;
				for (TaskDataBean bean : taskDatas) {
					if (!TimeUtils.isSameDay(date, bean.getCreateTime())) {
						date = bean.getCreateTime();
						collect = new ArrayList<TaskDataBean>();
						collect.add(bean);
						// The map key is the createTime of the first bean in the group, and tab
						// titles are formatted from it.
						map.put(date, collect);
					} else {
						collect.add(bean);
						map.put(date, collect);
					}
				}
				final List<Long> titlesData = new ArrayList<Long>(map.keySet());
				//如果没有数据，添加当天标签
				if (taskDatas.size() <= 0 && !TimeUtils.containCurrentDay(titlesData, TimeUtils.getCurrentLongDay())) {
					titlesData.add(TimeUtils.getCurrentLongDay());
					map.put(TimeUtils.getCurrentLongDay(), new ArrayList<TaskDataBean>());
				}
				Collections.sort(titlesData);
				//需要展示的标题（格式化）
				final List<String> titles = new ArrayList<>();
				for (int i = 0; i < titlesData.size(); i++) {
					titles.add(TimeUtils.format(titlesData.get(i)));
				}
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						WorkPagerAdapter adapter = new WorkPagerAdapter(getSupportFragmentManager(),
								vpTime, titles, map, titlesData, detailTaskBean);
						vpTime.setAdapter(adapter);
						// More than 4 tabs scroll; 4 or fewer share the width.
						if (titles.size() > 4) {
							tbTime.setTabMode(TabLayout.MODE_SCROLLABLE);
						} else {
							tbTime.setTabMode(TabLayout.MODE_FIXED);
						}
						tbTime.setupWithViewPager(vpTime);
					}
				});
			}
		}).start();
	}

	/**
	 * 解析工作任务json数据
	 */
	private WorkGroupTaskBean parseJsonObj(JSONObject taskObj) {
		// Missing keys fall back to the org.json opt defaults: "" for strings, 0 for ints and
		// longs, and NaN for maxDistance. A missing status therefore shows the waiting icon.
		if (taskObj == null) {
			return null;
		}
		WorkGroupTaskBean bean = new WorkGroupTaskBean();
		try {
			bean.setWorkId(taskObj.optString("id"));
			bean.setWorkSheetNo(taskObj.optString("workNo"));
			bean.setWorkNoType(taskObj.optString("ticketType"));
			bean.setChargeUid(taskObj.optString("workerUid"));
			bean.setChargeName(taskObj.optString("workerName"));
			bean.setOrgId(taskObj.optString("orgId"));
			bean.setWorkAreaName(taskObj.optString("workAreaName"));
			bean.setTeamName(taskObj.optString("teamName"));
			bean.setCityOrgId(taskObj.optString("cityId"));
			bean.setCityOrgName(taskObj.optString("cityName"));
			bean.setCountyOrgId(taskObj.optString("countyId"));
			bean.setCountyOrgName(taskObj.optString("countyName"));
			// "content" may hold "address@place", which setData splits when place is empty.
			bean.setAddress(taskObj.optString("content"));
			bean.setPlanBeginDate(taskObj.optLong("planStartTime"));
			bean.setPlanEndDate(taskObj.optLong("planEndTime"));
			bean.setBeginDate(taskObj.optLong("factStartTime"));
			bean.setEndDate(taskObj.optLong("factEndTime"));
			bean.setBeginGeo(taskObj.optString("startCoordinate"));
			bean.setEndGeo(taskObj.optString("endCoordinate"));
			bean.setLatestBeginDate(taskObj.optLong("lastStartTime"));
			bean.setLatestEndDate(taskObj.optLong("lastStopTime"));
			bean.setLatestBeginGeo(taskObj.optString("lastStartCoordinate"));
			bean.setLatestEndGeo(taskObj.optString("lastStopCoordinate"));
			bean.setWorkDuration(taskObj.optLong("duration"));
			bean.setMaxDistance(taskObj.optDouble("maxDistance"));
			bean.setStatus(taskObj.optInt("status"));
			bean.setCreateTime(taskObj.optLong("createTime"));
			bean.setModifyTime(taskObj.optLong("modifyTime"));
			bean.setFiles(taskObj.optString("files"));
			bean.setWork_number(taskObj.optString("workerNumber"));
			bean.setTeam_number(taskObj.optString("teamNumber"));
			bean.setDevices(taskObj.optString("deviceWorkRels"));
			bean.setInspectFaces(taskObj.optString("inspectFaces"));
			bean.setInsideStatus(taskObj.optString("insideStatus"));
			bean.setSource(taskObj.optInt("source"));
			bean.setPlace(taskObj.optString("place"));
			bean.setTeamWorkers(taskObj.optString("teamWorkers"));
			bean.setRiskLevel(taskObj.optString("riskLevel"));
			bean.setPoweroff(taskObj.optString("poweroff"));
		} catch (Exception e) {
			LogUtil.e("", e);
			bean = null;
		}
		return bean;
	}
}
