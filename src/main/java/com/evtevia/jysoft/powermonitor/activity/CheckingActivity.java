/*
 * Shows one work-group task, looked up in the local database by the id in the launching intent. It
 * fills the header fields, the device rows, the joined face names and a row of day tabs built from
 * the task's files. Tasks in status 4 or 6 also get approve and reject buttons, which post status
 * 5 or 7 to the server. On success the local record, the in-memory bean and the header are
 * updated, and a WorkAuditEvent is posted. Flow: onCreate, then initView, initData, setData, and
 * from there addDevices and initFiles. initFiles groups the files on a worker thread, then builds
 * the pager adapter on the UI thread.
 */
package com.evtevia.jysoft.powermonitor.activity;

import com.evtevia.jysoft.powermonitor.constant.Constants;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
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
import com.evtevia.jysoft.powermonitor.adapter.WorkPagerAdapter;
import com.evtevia.jysoft.powermonitor.base.BaseActivity;
import com.evtevia.jysoft.powermonitor.base.CustomPostRequest;
import com.evtevia.jysoft.powermonitor.base.VolleyJSONObjectListener;
import com.evtevia.jysoft.powermonitor.base.VolleyStrErrorListener;
import com.evtevia.jysoft.powermonitor.base.util.DateUtil;
import com.evtevia.jysoft.powermonitor.base.util.DialogHelper;
import com.evtevia.jysoft.powermonitor.base.util.LogUtil;
import com.android.volley.VolleyError;
import com.evtevia.jysoft.powermonitor.bean.DeviceWorkRelBean;
import com.evtevia.jysoft.powermonitor.bean.InspectFacesBean;
import com.evtevia.jysoft.powermonitor.bean.TaskDataBean;
import com.evtevia.jysoft.powermonitor.bean.WorkGroupTaskBean;
import com.evtevia.jysoft.powermonitor.bean.event.WorkAuditEvent;
import com.evtevia.jysoft.powermonitor.component.ScrollFitViewPager;
import com.evtevia.jysoft.powermonitor.database.WorkGroupTaskDao;
import com.evtevia.jysoft.powermonitor.mcu.McuActivity;
import com.evtevia.jysoft.powermonitor.mcu.McuCsActivity;
import com.evtevia.jysoft.powermonitor.util.TimeUtils;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

public class CheckingActivity extends BaseActivity {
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

	private Button checkBtn;
	private Button unCheckBtn;

	/**
	 * Stays null until initData loads it; later click handlers read its status, and setTaskStatus
	 * changes that status after a successful server call.
	 */
	private WorkGroupTaskBean detailTaskBean = null;
	/**
	 * Key for the local lookup and the "workId" sent to the server; cleared when the lookup
	 * throws.
	 */
	private String taskId = null;

	/**
	 * Set only while a status request is in flight, and reset to null by dismissWaitingDlg.
	 */
	private ProgressDialog waitingDlg = null;

	/**
	 * Built at field initialisation with the application context rather than this activity.
	 */
	private WorkGroupTaskDao taskDao = new WorkGroupTaskDao(AppApplication.getContext());
	/**
	 * Written on the worker thread started by initFiles.
	 */
	private List<TaskDataBean> taskDatas;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.workgroup_task_checking);
		initView();
		// Read after initView and before initData, because initData needs the id; a missing extra
		// reaches getTaskById as null.
		taskId = getIntent().getStringExtra("workTaskId");
		initData();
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

		checkBtn = (Button) findViewById(R.id.btn_check);
		unCheckBtn = (Button) findViewById(R.id.btn_uncheck);

		tbTime = (TabLayout) findViewById(R.id.tb_time);
		vpTime = (ScrollFitViewPager) findViewById(R.id.vp_time);

		// Keeps up to three pages on each side of the current one alive.
		vpTime.setOffscreenPageLimit(3);
		vpTime.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageSelected(int position) {
				// Called with the selected index so the pager height follows whichever page is now
				// shown.
				vpTime.resetHeight(position);
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});
		// Swiping is off, so pages change only through the tabs attached in initFiles.
		vpTime.setScrollble(false);
		// Queued on the UI thread so page 0 gets its height reset after the pager is attached, not
		// during onCreate.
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
		// Leaves no dialog showing once the activity is stopped; later request callbacks still
		// call dismissWaitingDlg and find it null.
		dismissWaitingDlg();
	}

	private void dismissWaitingDlg() {
		// The null check lets success, failure, error and onStop each call this in any order
		// without a second dismiss.
		if (waitingDlg != null) {
			waitingDlg.dismiss();
			waitingDlg = null;
		}
	}

	private void initData() {
		// Any exception from the lookup is handled like a missing task.
		try {
			detailTaskBean = taskDao.getTaskById(taskId);
		} catch (Exception e) {
			LogUtil.e("参数有误：", e);
			taskId = null;
			detailTaskBean = null;
		}

		// With no task the screen closes without filling any view.
		if (detailTaskBean == null) {
			finish();
		} else {
			setData(detailTaskBean);
		}
	}

	private void setData(WorkGroupTaskBean taskBean) {
		toolbar.setTitle(AppHelper.getWorkTitlesByCode(taskBean.getStatus(), CheckingActivity.this));
		workSheetNoTv.setText(taskBean.getWorkSheetNo());
		chargeNameTv.setText(taskBean.getChargeName());

		// A non-empty place is used as the location as it stands. Otherwise the address may hold
		// both parts joined by "@": "A@B" gives address "A" and location "B". "A" sets only the
		// address. "@" splits into an empty array, so both fields are cleared.
		if (!TextUtils.isEmpty(taskBean.getPlace())) {
			addressTv.setText(taskBean.getAddress());
			tvLocation.setText(taskBean.getPlace());
		} else {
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
		tvRiskLevel.setText(detailTaskBean.getRiskLevel());

		planBeginDateTv.setText(DateUtil.formatMs2String(taskBean.getPlanBeginDate(), "yyyy-MM-dd HH:mm"));
		planEndDateTv.setText(DateUtil.formatMs2String(taskBean.getPlanEndDate(), "yyyy-MM-dd HH:mm"));
		beginDateTv.setText(DateUtil.formatMs2String(taskBean.getBeginDate(), "yyyy-MM-dd HH:mm"));
		endDateTv.setText(DateUtil.formatMs2String(taskBean.getEndDate(), "yyyy-MM-dd HH:mm"));

		// One fixed decimal and a literal suffix, so 12.34 is shown as "12.3 米".
		DecimalFormat df = new DecimalFormat();
		String style = "0.0 米";
		df.applyPattern(style);
		maxDistanceTv.setText(df.format(taskBean.getMaxDistance()) + "");

		// Only statuses 4 and 6 can be audited. Approving sends 5 and rejecting sends 7, each
		// after a confirm dialog.
		if (detailTaskBean.getStatus() == 4 || detailTaskBean.getStatus() == 6) {
			checkBtn.setVisibility(View.VISIBLE);
			unCheckBtn.setVisibility(View.VISIBLE);

			checkBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					DialogHelper.getConfirmDialog(CheckingActivity.this, "确定审核通过吗？", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface, int i) {
							setTaskStatus(5);
						}
					}).show();
				}
			});

			unCheckBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					DialogHelper.getConfirmDialog(CheckingActivity.this, "确定审核不通过吗？", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface, int i) {
							setTaskStatus(7);
						}
					}).show();
				}
			});
		} else {
			checkBtn.setVisibility(View.GONE);
			unCheckBtn.setVisibility(View.GONE);
		}

		// Status 6 and any code not listed leave the image the layout already has.
		switch (taskBean.getStatus()) {
			case 0:
			case 1: imgStatus.setImageResource(R.drawable.icon_wait_work); break;
			case 2: imgStatus.setImageResource(R.drawable.icon_start_work); break;
			case 3: imgStatus.setImageResource(R.drawable.icon_stop_work); break;
			case 4: imgStatus.setImageResource(R.drawable.icon_end_work); break;
			case 5:
			case 7: imgStatus.setImageResource(R.drawable.icon_audit); break;
		}

		// Cleared first so a repeated setData does not duplicate the rows.
		llDevices.removeAllViews();
		List<DeviceWorkRelBean> list = AppHelper.parseDevicesBean(detailTaskBean.getDevices());
		// The parser may return null, which is treated like an empty list.
		if (list != null && list.size() > 0) {
			for (DeviceWorkRelBean bean : list) {
				addDevices(bean);
			}
		}

		List<InspectFacesBean> inspectFacesBeans = AppHelper.parseInspectFacesBean(detailTaskBean.getInspectFaces());
		if (inspectFacesBeans != null && inspectFacesBeans.size() > 0) {
			// Names are joined with a trailing comma, which is then cut: faces "A" and "B" give
			// "A,B," and then "A,B".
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

		// Runs last because the file tabs need the task bean already loaded.
		initFiles();
	}

	/**
	 * While the task is in status 2 or 3, only devices whose overStatus is "00" are listed, with
	 * their start time alone. In other statuses every bean with a device is listed, and the end
	 * time is added when it is set.
	 */
	private void addDevices(final DeviceWorkRelBean bean) {
		if (detailTaskBean.getStatus() == 2 || detailTaskBean.getStatus() == 3) {
			if (bean != null && "00".equals(bean.getOverStatus()) && bean.getDevice() != null) {
				View view = LayoutInflater.from(this).inflate(R.layout.item_device, null);

				ImageView ivDevice = (ImageView) view.findViewById(R.id.iv_device);
				// A deviceStatus of "00" picks the bound camera icon; any other value shows it
				// grey.
				if ("00".equals(bean.getDevice().getDeviceStatus())) {
					ivDevice.setImageResource(R.drawable.icon_camera_bind);
				} else {
					ivDevice.setImageResource(R.drawable.icon_camera_gray);
				}

				TextView tvName = (TextView) view.findViewById(R.id.tv_name);
				tvName.setText(bean.getDevice().getDeviceName());

				TextView tvTime = (TextView) view.findViewById(R.id.tv_time);
				tvTime.setText(DateUtil.formatMs2String(bean.getStartTime(), "yyyy-MM-dd HH:mm"));

				view.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// Taps act only in status 2 with overStatus "00". Class 0 opens
						// McuCsActivity, any other class opens McuActivity, and both receive the
						// device number as "puid". An offline device gets a message dialog
						// instead.
						if (detailTaskBean.getStatus() == 2 && "00".equals(bean.getOverStatus())) {
							if ("00".equals(bean.getDevice().getDeviceStatus())) {
								if (bean.getDevice().getClazz() == 0) {
									Intent intent = new Intent(CheckingActivity.this, McuCsActivity.class);
									intent.putExtra("puid", bean.getDevice().getDeviceNo());
									startActivity(intent);
								} else {
									Intent intent = new Intent(CheckingActivity.this, McuActivity.class);
									intent.putExtra("puid", bean.getDevice().getDeviceNo());
									startActivity(intent);
								}
							} else {
								DialogHelper.getMessageDialog(CheckingActivity.this, "设备不在线", new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialogInterface, int i) {
										dialogInterface.dismiss();
									}
								}).show();
							}
						}
					}
				});
				// Appended at the end, so rows keep the parser's order.
				llDevices.addView(view, llDevices.getChildCount());
			}
		} else {
			if (bean != null && bean.getDevice() != null) {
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
				// An end time above 0 turns the label into a range, "start 至 end".
				if (bean.getEndTime() > 0) {
					tvTime.setText(DateUtil.formatMs2String(bean.getStartTime(), "yyyy-MM-dd HH:mm") + " 至 " + DateUtil.formatMs2String(bean.getEndTime(), "yyyy-MM-dd HH:mm"));
				} else {
					tvTime.setText(DateUtil.formatMs2String(bean.getStartTime(), "yyyy-MM-dd HH:mm"));
				}

				view.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// Unlike the branch above, this one opens the viewer without checking
						// deviceStatus.
						if (detailTaskBean.getStatus() == 2 && "00".equals(bean.getOverStatus())) {
							if (bean.getDevice().getClazz() == 0) {
								Intent intent = new Intent(CheckingActivity.this, McuCsActivity.class);
								intent.putExtra("puid", bean.getDevice().getDeviceNo());
								startActivity(intent);
							} else {
								Intent intent = new Intent(CheckingActivity.this, McuActivity.class);
								intent.putExtra("puid", bean.getDevice().getDeviceNo());
								startActivity(intent);
							}
						}
					}
				});
				llDevices.addView(view, llDevices.getChildCount());
			}
		}
	}

	/**
	 * Sends the work id, the new status as a string and the access token. Volley delivers
	 * callbacks on the main thread after this method returns, so the wait dialog shown at the end
	 * is already up before any callback can dismiss it.
	 */
	private void setTaskStatus(final int newStatus) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("workId", taskId);
		params.put("status", newStatus + "");
		params.put("accessToken", AppHelper.getAccessToken());
		CustomPostRequest newsReq = new CustomPostRequest(
				Constants.SERVICE_SET_WORK_STATUS,
				new VolleyJSONObjectListener(CheckingActivity.this, true) {
					@Override
					protected void fail() {
						// The base fail handling runs first, then the dialog is closed.
						super.fail();
						dismissWaitingDlg();
					}

					@Override
					public void success(JSONObject response) {
						dismissWaitingDlg();
						Toast.makeText(CheckingActivity.this, "审核成功", Toast.LENGTH_SHORT).show();

						// The local row changes only after the server accepts, so it never runs
						// ahead of the server.
						ContentValues value = new ContentValues();
						value.put("status", newStatus);
						taskDao.updateTask(taskId, value);

						// The in-memory status is updated too, because the device click handlers
						// read it when tapped.
						detailTaskBean.setStatus(newStatus);
						toolbar.setTitle(AppHelper.getWorkTitlesByCode(newStatus, CheckingActivity.this));
						checkBtn.setVisibility(View.GONE);
						unCheckBtn.setVisibility(View.GONE);

						switch (detailTaskBean.getStatus()) {
							case 0:
							case 1: imgStatus.setImageResource(R.drawable.icon_wait_work); break;
							case 2: imgStatus.setImageResource(R.drawable.icon_start_work); break;
							case 3: imgStatus.setImageResource(R.drawable.icon_stop_work); break;
							case 4: imgStatus.setImageResource(R.drawable.icon_end_work); break;
							case 5:
							case 7: imgStatus.setImageResource(R.drawable.icon_audit); break;
						}
						// Posted with value 1 on the default bus for whatever screens subscribe to
						// audit events.
						EventBus.getDefault().post(new WorkAuditEvent(1));
					}
				},
				new VolleyStrErrorListener(CheckingActivity.this, true) {
					@Override
					public void onErrorResponse(VolleyError arg0) {
						super.onErrorResponse(arg0);
						dismissWaitingDlg();
					}
				}, params);
		// The status change is not stored in Volley's response cache.
		newsReq.setShouldCache(false);
		// Tagged with TAG, which lets Volley's cancelAll(tag) find the request.
		AppApplication.getApp().addToRequestQueue(newsReq, TAG);
		waitingDlg = DialogHelper.getWaitDialog(this, "正在审核数据，请稍候...");
		// The dialog cannot be dismissed by back or by touching outside while the request runs.
		waitingDlg.setCancelable(false);
		waitingDlg.setCanceledOnTouchOutside(false);
		waitingDlg.show();
	}

	private void initFiles() {
		//解析任务文件并按天分组
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Runs off the UI thread. The grouping below assumes the sort puts beans from the
				// same day next to each other.
				taskDatas = AppHelper.parseTaskFiles(detailTaskBean.getFiles());
				Collections.sort(taskDatas);
				Map<Long, List<TaskDataBean>> map = new HashMap<>();
				List<TaskDataBean> collect = null;
				// A day change starts a new list keyed by that bean's full createTime, not
				// midnight. Beans at day1 09:00, day1 15:00 and day2 08:00 give two keys: day1
				// 09:00 holding 2 beans and day2 08:00 holding 1.
				Long date = 0l;
				for (TaskDataBean bean:taskDatas) {
					if (!TimeUtils.isSameDay(date, bean.getCreateTime())) {
						date = bean.getCreateTime();
						collect = new ArrayList<TaskDataBean>();
						collect.add(bean);
						map.put(date, collect);
					} else {
						collect.add(bean);
						map.put(date, collect);
					}
				}
				final List<Long> titlesData = new ArrayList<Long>(map.keySet());
				//如果没有数据，添加当天标签
				if ((taskDatas == null || taskDatas.size() <= 0) && !TimeUtils.containCurrentDay(titlesData, TimeUtils.getCurrentLongDay())) {
					titlesData.add(TimeUtils.getCurrentLongDay());
					map.put(TimeUtils.getCurrentLongDay(), new ArrayList<TaskDataBean>());
				}
				// HashMap keys have no set order, so they are sorted to put the tabs in date
				// order.
				Collections.sort(titlesData);
				//需要展示的标题（格式化）
				final List<String> titles = new ArrayList<>();
				for (int i = 0; i < titlesData.size(); i++) {
					titles.add(TimeUtils.format(titlesData.get(i)));
				}
				// Adapter and tab changes touch views, so they go back to the UI thread.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						WorkPagerAdapter adapter = new WorkPagerAdapter(getSupportFragmentManager(),
								vpTime, titles, map, titlesData, detailTaskBean);
						vpTime.setAdapter(adapter);
						// More than four days, for example five, gives scrollable tabs; four or
						// fewer share the width.
						if (titles.size() > 4) {
							tbTime.setTabMode(TabLayout.MODE_SCROLLABLE);
						} else {
							tbTime.setTabMode(TabLayout.MODE_FIXED);
						}
						// Called after setAdapter so the tabs are built from the adapter that now
						// holds the pages.
						tbTime.setupWithViewPager(vpTime);
					}
				});
			}
		}).start();
	}
}
