/*
 * Shows a paged, pull-to-refresh list of supervision tasks loaded from a server, filtered by
 * supervisorUid when set and otherwise by orgId, and lets the user create tasks through a dialog
 * and delete them from the list. The floating button opens the create dialog, whose worker fields
 * are filled either from a scanned QR code or from a chosen worker; those results come back
 * through onActivityResult and are kept in workId, workerUid and workerOrgId until the create
 * button reads them. Load, create and delete requests share one blocking wait dialog in
 * waitingDlg, which response callbacks and onStop dismiss. A successful create or delete reloads
 * the first page unless a refresh is already running.
 */
package com.evtevia.jysoft.powermonitor.fragment;

import com.evtevia.jysoft.powermonitor.constant.Constants;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatEditText;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.evtevia.jysoft.powermonitor.AppApplication;
import com.evtevia.jysoft.powermonitor.AppHelper;
import com.evtevia.jysoft.powermonitor.R;
import com.evtevia.jysoft.powermonitor.activity.NoDismissButtonHandler;
import com.evtevia.jysoft.powermonitor.activity.SelectWorkerActivity;
import com.evtevia.jysoft.powermonitor.adapter.SupervisorPlanListAdapter;
import com.evtevia.jysoft.powermonitor.base.CustomPostRequest;
import com.evtevia.jysoft.powermonitor.base.ListBaseAdapter;
import com.evtevia.jysoft.powermonitor.base.RefreshListViewFragment;
import com.evtevia.jysoft.powermonitor.base.VolleyJSONObjectListener;
import com.evtevia.jysoft.powermonitor.base.VolleyStrErrorListener;
import com.evtevia.jysoft.powermonitor.base.util.CommonUtil;
import com.evtevia.jysoft.powermonitor.base.util.DateUtil;
import com.evtevia.jysoft.powermonitor.base.util.DialogHelper;
import com.evtevia.jysoft.powermonitor.base.util.LogUtil;
import com.evtevia.jysoft.powermonitor.bean.SupervisionTaskBean;
import com.evtevia.jysoft.powermonitor.bean.UserBean;
import com.evtevia.jysoft.powermonitor.component.BottomDatePicker;
import com.evtevia.jysoft.powermonitor.util.AndroidUtil;
import com.zbar.lib.CaptureActivity;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Supervisor Plan Fragment
 */
public class SupervisorPlanFragment extends RefreshListViewFragment<SupervisionTaskBean> {

	/**
	 * Both codes are launched from the parent fragment, so the library delivers their results to
	 * the parent's onActivityResult first.
	 */
	private final static int REQUEST_CODE_SCAN_QRCODE = 12;
	private final static int REQUEST_CODE_SELECT_WORKER = 13;
	/** 组织机构ID **/
	public String orgId = "";
	/** 用户ID **/
	public String supervisorUid = "";
	/** 标识是否显示添加按钮 */
	public boolean showAddBtn = true;
	/**
	 * These views belong to the create dialog and are rebound each time it opens, so
	 * onActivityResult always writes into the most recently opened dialog.
	 */
	private AppCompatEditText placeEdit;
	private AppCompatEditText workNoEdit, workerNameEdit;
	private TextView workerOrgNameTv;
	private AppCompatEditText addressEdit, edtLocation;
	private AppCompatEditText planDateEdit;
	private TextView selectUserBtn;
	/**
	 * workId is set only by a QR scan, workerOrgId only by choosing a worker, and workerUid by
	 * either; all three are cleared each time the dialog opens.
	 */
	private String workId, workerUid, workerOrgId;

	/**
	 * One reference shared by every request; a new request replaces it, and dismissWaitingDlg
	 * nulls it so later calls do nothing.
	 */
	private ProgressDialog waitingDlg = null;
	/**
	 * Count of pages received since the last first-page load; startNo is curPageIdx * count, so
	 * with a page size of 10 and one page loaded the next-page request sends startNo 10.
	 */
	private int curPageIdx = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Only supervisorUid and showAddBtn are restored; orgId is not part of the saved state and
		// keeps whatever value it has.
		if (savedInstanceState != null) {
			supervisorUid = savedInstanceState.getString("supervisorUid", supervisorUid);
			showAddBtn = savedInstanceState.getBoolean("showAddBtn", showAddBtn);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Keys must match the ones read back in onCreate.
		outState.putString("supervisorUid", supervisorUid);
		outState.putBoolean("showAddBtn", showAddBtn);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// The first load waits until the activity exists, because the listeners and the wait
		// dialog are built from getActivity().
		super.onActivityCreated(savedInstanceState);
		// 默认请求第一页数据
		this.requestData(REQUEST_LATEST, 0L, getPageCount());
	}

	@Override
	public void onStop() {
		super.onStop();
		// Keeps the wait dialog from outliving the visible fragment; a response arriving
		// afterwards finds waitingDlg null and dismisses nothing.
		dismissWaitingDlg();
	}

	/**
	 * 重载数据
	 */
	public void reloadData() {
		// Resets paging to the first page and shows the wait dialog, the same way as the initial
		// load.
		this.requestData(REQUEST_LATEST, 0L, getPageCount());
	}

	private void dismissWaitingDlg() {
		if (waitingDlg != null) {
			waitingDlg.dismiss();
			waitingDlg = null;
		}
	}

	@Override
	protected void initView(View rootView) {
		// showAddBtn is read only here, so it must be set before the view is created to take
		// effect.
		FloatingActionButton fab = (FloatingActionButton) rootView.findViewById(R.id.fab);
		if (showAddBtn) {
			fab.setVisibility(View.VISIBLE);
			fab.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					AlertDialog.Builder addNewBuilder = DialogHelper.getDialog(getActivity());
					// Each click inflates a fresh dialog layout and rebinds every field, so
					// nothing typed in an earlier dialog carries over.
					final View customView = getActivity().getLayoutInflater().inflate(R.layout.add_inspect_dialog, null);
					placeEdit = (AppCompatEditText) customView.findViewById(R.id.place_edit);
					workNoEdit = (AppCompatEditText) customView.findViewById(R.id.work_no_edit);
					workerNameEdit = (AppCompatEditText) customView.findViewById(R.id.worker_name_edit);
					workerOrgNameTv = (TextView) customView.findViewById(R.id.tv_org_name);
					addressEdit = (AppCompatEditText) customView.findViewById(R.id.address_edit);
					edtLocation = (AppCompatEditText) customView.findViewById(R.id.edt_location);
					planDateEdit = (AppCompatEditText) customView.findViewById(R.id.plan_date_edit);
					planDateEdit.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							LogUtil.d("选择日期");
							BottomDatePicker picker = new BottomDatePicker(getActivity(), true);
							picker.setOnDateSelectListener(new BottomDatePicker.OnDateSelectListener() {
								@Override
								public void onSelected(int year, int month, int day, int hour, int minute) {
									// Zero-pads every part below 10 to build the "yyyy-MM-dd
									// HH:mm" text that is parsed back below, for example month 3
									// becomes 03 and minute 7 becomes 07.
									String dateStr = year + "-" + (month < 10 ? "0" + month : month) + "-"
											+ (day < 10 ? "0" + day : day) + " " + (hour < 10 ? "0" + hour : hour) + ":"
											+ (minute < 10 ? "0" + minute : minute);
									planDateEdit.setText(dateStr);
								}
							});
							// An already chosen date is passed to the picker so it opens on that
							// value.
							String str = planDateEdit.getEditableText().toString();
							if (!TextUtils.isEmpty(str)) {
								picker.setDate(DateUtil.formatString2Date(str, "yyyy-MM-dd HH:mm"));
							}
							picker.show();

						}
					});
					View scanQRCodeBtn = customView.findViewById(R.id.scan_qrcode_btn);
					scanQRCodeBtn.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent openCameraIntent = new Intent(getActivity(), CaptureActivity.class);
							// Started from the parent fragment, so the scan result reaches this
							// fragment only through the parent.
							getParentFragment().startActivityForResult(openCameraIntent, REQUEST_CODE_SCAN_QRCODE);
						}
					});
					selectUserBtn = (TextView) customView.findViewById(R.id.select_user_btn);
					selectUserBtn.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent selectWorkerIntent = new Intent(getActivity(), SelectWorkerActivity.class);
							getParentFragment().startActivityForResult(selectWorkerIntent, REQUEST_CODE_SELECT_WORKER);
						}
					});

					addNewBuilder.setView(customView, 20, 50, 20, 5);
					// The checks run in order: task name, plan date, worker, location, content;
					// the first one that fails shows a toast, focuses its field and returns
					// without sending, and the dialog is dismissed explicitly only after a request
					// has been queued.
					addNewBuilder.setPositiveButton("新建", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							String placeStr = placeEdit.getText().toString().trim();
							if (TextUtils.isEmpty(placeStr)) {
								Toast.makeText(getActivity(), "请输入督察任务名称", Toast.LENGTH_SHORT).show();
								placeEdit.setText("");
								placeEdit.requestFocus();
								return;
							}
							String planDateStr = planDateEdit.getEditableText().toString();
							if (TextUtils.isEmpty(planDateStr)) {
								Toast.makeText(getActivity(), "请输入计划督察日期", Toast.LENGTH_SHORT).show();
								planDateEdit.setText("");
								planDateEdit.requestFocus();
								return;
							}

							// Nothing typed satisfies this check; workerUid is filled only by
							// scanning a QR code or choosing a worker.
							if (TextUtils.isEmpty(workerUid)) {
								Toast.makeText(getActivity(), "请选择工作负责人", Toast.LENGTH_SHORT).show();
								return;
							}
							String edtLocationStr = edtLocation.getText().toString().trim();
							if (TextUtils.isEmpty(edtLocationStr)) {
								Toast.makeText(getActivity(), "请输入地点", Toast.LENGTH_SHORT).show();
								edtLocation.setText("");
								edtLocation.requestFocus();
								return;
							}

							String addressStr = addressEdit.getText().toString().trim();
							if (TextUtils.isEmpty(addressStr)) {
								Toast.makeText(getActivity(), "请输入内容", Toast.LENGTH_SHORT).show();
								addressEdit.setText("");
								addressEdit.requestFocus();
								return;
							}
							// The new task id is generated on the client, and the task name from
							// placeEdit is sent as the address parameter.
							Map<String, String> requestParams = new HashMap<String, String>();
							requestParams.put("supervisionId", CommonUtil.getUUID());
							requestParams.put("address", placeStr);
							// The plan date is sent as the number returned by parsing the same
							// pattern the picker writes.
							requestParams.put("planSuperviseDate", "" + DateUtil.formatString2Long(planDateStr, "yyyy-MM-dd HH:mm"));
							requestParams.put("status", "1");

							// Without a scanned workId the worker's number, name, uid and org id
							// are sent; with one only workId is sent. In both cases workContent
							// joins content and location with "@", so content "A" and location "B"
							// give "A@B".
							if (TextUtils.isEmpty(workId)) {
								requestParams.put("workNo", workNoEdit.getEditableText().toString().trim());
								requestParams.put("workerName", workerNameEdit.getEditableText().toString().trim());
								requestParams.put("workerUid", workerUid);
								requestParams.put("workerOrgId", workerOrgId);
								requestParams.put("workContent", addressEdit.getEditableText().toString().trim() + "@" + edtLocation.getText().toString());
							} else {
								requestParams.put("workId", workId);
								requestParams.put("workContent", addressEdit.getEditableText().toString().trim() + "@" + edtLocation.getText().toString());
							}
							requestParams.put("accessToken", AppHelper.getAccessToken());
							// 新建任务
							CustomPostRequest newsReq = new CustomPostRequest(Constants.SERVICE_CREATE_SUPERVISION_TASK, new VolleyJSONObjectListener(getActivity(), true) {
								@Override
								protected void fail() {
									super.fail();
									dismissWaitingDlg();
								}

								@Override
								public void success(final JSONObject response) {
									dismissWaitingDlg();
									Toast.makeText(getActivity(), "创建督察任务成功", Toast.LENGTH_SHORT).show();
									// Skips the reload while the base class reports a refresh in
									// progress, so two first-page requests are not sent at once.
									if (loadLatestState != STATE_REFRESH) {
										// 重新请求第一页数据
										requestData(REQUEST_LATEST, 0L, getPageCount());
									}
								}
							}, new VolleyStrErrorListener(getActivity(), true) {
								@Override
								public void onErrorResponse(com.android.volley.VolleyError arg0) {
									super.onErrorResponse(arg0);
									dismissWaitingDlg();
								}
							}, requestParams);

							newsReq.setShouldCache(false);
							AppApplication.getApp().addToRequestQueue(newsReq, TAG);

							// The blocking wait dialog goes up only after the request is queued
							// and comes down in the success, fail or error callbacks, or in
							// onStop.
							dialog.dismiss();
							waitingDlg = DialogHelper.getWaitDialog(getActivity(), "正在创建督察任务，请稍候...");
							waitingDlg.setCancelable(false);
							waitingDlg.setCanceledOnTouchOutside(false);
							waitingDlg.show();
						}
					});
					AlertDialog scaleDimDialog = addNewBuilder.create();
					NoDismissButtonHandler.setNoDismissHandler(scaleDimDialog);
					scaleDimDialog.show();
					// 先清空原有数据
					workId = null;
					workerUid = null;
					workerOrgId = null;
				}
			});
		} else {
			fab.setVisibility(View.GONE);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only OK results are handled; every result is still passed on to super afterwards.
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			case REQUEST_CODE_SCAN_QRCODE:
				if (data != null) {
					String codeStr = data.getStringExtra("result");
					// 将扫描出的信息显示出来
					String[] arrResult = codeStr.split("@");
					if (arrResult.length >= 8 && arrResult[0].equals("PowerMonitor_wt")) {
						int status = Integer.parseInt(arrResult[2]);
						// A status of 1 is refused with a toast and leaves every field unchanged.
						if (status == 1) {
							Toast.makeText(getActivity(), "工作任务还未开工，不能开始督察", Toast.LENGTH_LONG).show();
						} else {
							workId = AndroidUtil.trim(arrResult[1]);
							workNoEdit.setText(AndroidUtil.trim(arrResult[3]));
							workerUid = AndroidUtil.trim(arrResult[4]);
							workerNameEdit.setText(AndroidUtil.trim(arrResult[5]));
							workerOrgNameTv.setText(AndroidUtil.trim(arrResult[6]));
							addressEdit.setText(AndroidUtil.trim(arrResult[7]));
							if (arrResult.length > 8) {
								edtLocation.setText(AndroidUtil.trim(arrResult[8]));
							}
							// Locks the worker fields and hides the selection button so the
							// scanned worker cannot be replaced before submitting.
							workNoEdit.setEnabled(false);
							workerNameEdit.setEnabled(false);
							selectUserBtn.setVisibility(View.GONE);
						}
					} else {
						Toast.makeText(getActivity(), "未识别的二维码，请扫描" + getString(R.string.app_name) + "应用的二维码", Toast.LENGTH_LONG).show();
					}
				}
				break;
			case REQUEST_CODE_SELECT_WORKER:
				if (data != null) {
					Serializable sobj = data.getSerializableExtra("result");
					if (sobj != null) {
						UserBean user = (UserBean) sobj;
						workerUid = user.getUid();
						workerOrgId = user.getOrgId();
						workerNameEdit.setText(user.getRealName());
						// The displayed org name is built by AppHelper from the user's four org
						// levels; only the uid and org id are sent on create.
						workerOrgNameTv.setText(AppHelper.getWorkerOrgName(user.getCityOrgName(), user.getCountyOrgName(), user.getWorkAreaName(), user.getTeamOrgName()));
					}
				}
				break;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected int getRefreshLayout() {
		return R.id.swiperefreshlayout;
	}

	@Override
	protected int getListView() {
		return R.id.listview;
	}

	@Override
	protected int getErrorLayout() {
		return R.id.error_layout;
	}

	@Override
	protected int getLayoutRes() {
		return R.layout.supervisor_plan_fragment;
	}

	@Override
	protected void requestData(final int reqType, long modifyTime, int count) {
		// REQUEST_LATEST restarts paging and blocks the screen with the wait dialog, while
		// REQUEST_LASTPAGE appends the next page with no dialog.
		if (reqType == REQUEST_LATEST) {
			curPageIdx = 0;
			// 请求第一页数据
			Map<String, String> params = new HashMap<String, String>();
			params.put("maxNum", "" + count);
			params.put("startNo", "" + curPageIdx * count);
			// A non-empty supervisorUid takes priority; otherwise the list is filtered by orgId.
			if (TextUtils.isEmpty(supervisorUid)) {
				params.put("orgId", orgId);
			} else {
				params.put("supervisorUid", supervisorUid);
			}
			params.put("status", "1");
			params.put("accessToken", AppHelper.getAccessToken());
			CustomPostRequest newsReq = new CustomPostRequest(Constants.SERVICE_GET_SUPERVISION_TASK, new VolleyJSONObjectListener(getActivity(), true) {
				@Override
				protected void fail() {
					super.fail();
					dismissWaitingDlg();
					// Failures go to the base class handler as REQUEST_ERROR, with the request
					// type in arg1 so it knows which load failed.
					Message msg = mHandler.obtainMessage(REQUEST_ERROR);
					msg.arg1 = reqType;
					msg.sendToTarget();
				}

				@Override
				public void success(final JSONObject response) {
					// Counted on success only, so a failed page is requested again with the same
					// startNo.
					curPageIdx++;
					dismissWaitingDlg();
					// JSON parsing runs off the main thread; the list returns through mHandler
					// with the request type as the message's what and the list in obj.
					new Thread(new Runnable() {
						@Override
						public void run() {
							List<SupervisionTaskBean> latestTasks = AppHelper.parseInspectJsonData(response, false);

							Message msg = mHandler.obtainMessage(reqType);
							msg.obj = latestTasks;
							msg.sendToTarget();
						}
					}).start();
				}
			}, new VolleyStrErrorListener(getActivity(), true) {
				@Override
				public void onErrorResponse(com.android.volley.VolleyError arg0) {
					super.onErrorResponse(arg0);
					dismissWaitingDlg();
					Message msg = mHandler.obtainMessage(REQUEST_ERROR);
					msg.arg1 = reqType;
					msg.sendToTarget();
				}
			}, params);

			newsReq.setShouldCache(false);
			AppApplication.getApp().addToRequestQueue(newsReq, TAG);

			waitingDlg = DialogHelper.getWaitDialog(getActivity(), "正在获取数据，请稍候...");
			waitingDlg.setCancelable(false);
			waitingDlg.setCanceledOnTouchOutside(false);
			waitingDlg.show();
		} else if (reqType == REQUEST_LASTPAGE) {
			// 请求下一页数据
			Map<String, String> params = new HashMap<String, String>();
			// Also sends the modify time of the bottom item, which is 0 when the list is empty,
			// plus type "2".
			params.put("timestamp", "" + getItemModifyTime(mAdapter.getBottomItem()));
			params.put("type", "2");
			params.put("maxNum", "" + count);
			params.put("startNo", "" + curPageIdx * count);
			if (TextUtils.isEmpty(supervisorUid)) {
				params.put("orgId", orgId);
			} else {
				params.put("supervisorUid", supervisorUid);
			}
			params.put("status", "1");
			params.put("accessToken", AppHelper.getAccessToken());
			CustomPostRequest newsReq = new CustomPostRequest(Constants.SERVICE_GET_SUPERVISION_TASK, new VolleyJSONObjectListener(getActivity(), true) {
				@Override
				protected void fail() {
					super.fail();
					Message msg = mHandler.obtainMessage(REQUEST_ERROR);
					msg.arg1 = reqType;
					msg.sendToTarget();
				}

				@Override
				public void success(final JSONObject response) {
					// Same paging rule as the first page: a page counts only once its response has
					// arrived.
					curPageIdx++;
					new Thread(new Runnable() {
						@Override
						public void run() {
							List<SupervisionTaskBean> lastPageTasks = AppHelper.parseInspectJsonData(response, false);

							Message msg = mHandler.obtainMessage(reqType);
							msg.obj = lastPageTasks;
							msg.arg1 = 0;
							msg.sendToTarget();
						}
					}).start();
				}
			}, new VolleyStrErrorListener(getActivity(), true) {
				@Override
				public void onErrorResponse(com.android.volley.VolleyError arg0) {
					super.onErrorResponse(arg0);
					Message msg = mHandler.obtainMessage(REQUEST_ERROR);
					msg.arg1 = reqType;
					msg.sendToTarget();
				}
			}, params);

			newsReq.setShouldCache(false);
			AppApplication.getApp().addToRequestQueue(newsReq, TAG);
		}

	}

	@Override
	protected int getPageCount() {
		// Page size for every request, taken from Constants.
		return Constants.TASK_PAGE_CNT;
	}

	@Override
	protected ListBaseAdapter<SupervisionTaskBean> createListViewAdapter() {
		SupervisorPlanListAdapter adapter = new SupervisorPlanListAdapter(getActivity());
		// A long-click delete sends the task id with a blocking wait dialog and, on success,
		// reloads the first page unless a refresh is already running.
		adapter.setOnLongClickListner(new SupervisorPlanListAdapter.LongClickListener() {
			@Override
			public void onDelete(String id) {
				// 删除任务
				Map<String, String> requestParams = new HashMap<String, String>();
				requestParams.put("accessToken", AppHelper.getAccessToken());
				requestParams.put("supervisionId", id);
				CustomPostRequest newsReq = new CustomPostRequest(Constants.SERVICE_DELETE_SUPERVISION_TASK, new VolleyJSONObjectListener(getActivity(), true) {
					@Override
					protected void fail() {
						super.fail();
						dismissWaitingDlg();
					}

					@Override
					protected void success(JSONObject response) {
						super.success(response);
						dismissWaitingDlg();
						Toast.makeText(getActivity(), "删除督察任务成功", Toast.LENGTH_SHORT).show();
						if (loadLatestState != STATE_REFRESH) {
							// 重新请求第一页数据
							requestData(REQUEST_LATEST, 0L, getPageCount());
						}
					}
				}, new VolleyStrErrorListener(getActivity(), true) {
					@Override
					public void onErrorResponse(com.android.volley.VolleyError arg0) {
						super.onErrorResponse(arg0);
						dismissWaitingDlg();
					}
				}, requestParams);

				newsReq.setShouldCache(false);
				AppApplication.getApp().addToRequestQueue(newsReq, TAG);

				waitingDlg = DialogHelper.getWaitDialog(getActivity(), "正在删除督察任务，请稍候...");
				waitingDlg.setCancelable(false);
				waitingDlg.setCanceledOnTouchOutside(false);
				waitingDlg.show();
			}
		});
		return adapter;
	}

	@Override
	protected long getItemCreateTime(SupervisionTaskBean item) {
		// A null item yields 0 rather than throwing.
		long ct = 0L;
		if (item != null) {
			ct = item.getCreateTime();
		}
		return ct;
	}

	@Override
	protected long getItemModifyTime(SupervisionTaskBean item) {
		// Also returns 0 for a null item, which is the timestamp sent for next-page requests when
		// the list is empty.
		long mt = 0L;
		if (item != null) {
			mt = item.getModifyTime();
		}
		return mt;
	}
}
