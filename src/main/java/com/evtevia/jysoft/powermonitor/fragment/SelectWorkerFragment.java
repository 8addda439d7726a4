/*
 * Lets the user pick a worker from a paged list, filtered by three chained spinners for city,
 * county and zone, and returns the chosen UserBean to the calling activity. initSpinner reads the
 * signed-in user's org code and fills or locks the city and county spinners according to its
 * length. It chains selection listeners so that choosing a county reloads the zone spinner from
 * the server through initZoneSpinner. Choosing a zone resets paging and calls requestData, which
 * posts a user-list request and passes the parsed users to the base class through mHandler.
 * curPageIdx is shared by the zone listener and both request paths, and it sets each request's
 * start offset.
 */
package com.evtevia.jysoft.powermonitor.fragment;

import com.evtevia.jysoft.powermonitor.constant.Constants;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.support.v7.widget.AppCompatSpinner;
import android.view.View;
import android.widget.AdapterView;

import com.evtevia.jysoft.powermonitor.AppApplication;
import com.evtevia.jysoft.powermonitor.AppHelper;
import com.evtevia.jysoft.powermonitor.R;
import com.evtevia.jysoft.powermonitor.adapter.SelectWorkerListAdapter;
import com.evtevia.jysoft.powermonitor.adapter.SpinnerAdapter;
import com.evtevia.jysoft.powermonitor.base.CustomPostRequest;
import com.evtevia.jysoft.powermonitor.base.ListBaseAdapter;
import com.evtevia.jysoft.powermonitor.base.RefreshListViewFragment;
import com.evtevia.jysoft.powermonitor.base.VolleyJSONObjectListener;
import com.evtevia.jysoft.powermonitor.base.VolleyStrErrorListener;
import com.evtevia.jysoft.powermonitor.base.util.LogUtil;
import com.android.volley.VolleyError;
import com.evtevia.jysoft.powermonitor.bean.OrganizationBean;
import com.evtevia.jysoft.powermonitor.bean.SpinnerItem;
import com.evtevia.jysoft.powermonitor.bean.UserBean;
import com.evtevia.jysoft.powermonitor.database.OrganizationDao;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class SelectWorkerFragment extends RefreshListViewFragment<UserBean> {

	private AppCompatSpinner citySpinner = null; // 市级
	private AppCompatSpinner countySpinner = null; // 区县
	private AppCompatSpinner zoneSpinner = null; // 台区
	private SpinnerAdapter zoneSpinnerAdapter = null;

	/**
	 * Sent unchanged as the roleCodes parameter of every user-list request, as one comma-separated
	 * string.
	 */
	private String roleCodes = "teamWorker,opworker";
	/**
	 * Counts the pages loaded for the current zone; requestData multiplies it by the page size to
	 * get startNo.
	 */
	private int curPageIdx = 0;

	/**
	 * Built at field initialisation from the application context, so it is usable before any view
	 * exists.
	 */
	private OrganizationDao orgDao = new OrganizationDao(AppApplication.getContext());

	@Override
	protected void initView(View rootView) {
		citySpinner = (AppCompatSpinner) rootView.findViewById(R.id.spinner_city);
		countySpinner = (AppCompatSpinner) rootView.findViewById(R.id.spinner_county);
		zoneSpinner = (AppCompatSpinner) rootView.findViewById(R.id.spinner_zone);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Runs after initView, because initSpinner needs the spinner references that initView
		// looks up.
		initSpinner();
	}


	private void initSpinner() {
		String selfOrgCode = AppHelper.getKeyValue("user_org_code");
		try {
			// The length of the org code picks the branch: 2 gives the province path, 4 the city
			// path, and 6 or more the county path. Any other length fills neither spinner,
			// although the zone listener below is still attached. A failure such as a missing org
			// record is caught at the end and only logged.
			if(selfOrgCode.length() == 2){ // 省级用户
				citySpinner.setEnabled(true);
				countySpinner.setEnabled(true);
				// 设置市级数据
				OrganizationBean provOrgBean = orgDao.getOrgByCode(selfOrgCode);
				List<OrganizationBean> cityOrgBeanList = orgDao.getOrgs(provOrgBean.getId(),
						"2");
				List<SpinnerItem> citySpinnerList = new ArrayList<SpinnerItem>();
				for (OrganizationBean bean : cityOrgBeanList) {
					citySpinnerList.add(new SpinnerItem(bean.getId(), bean.getName()));
				}
				citySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					@Override
					public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
						SpinnerItem selectedCity = (SpinnerItem) citySpinner.getSelectedItem();
						// 设置区县级数据
						List<OrganizationBean> ctOrgBeanList = orgDao.getOrgs(selectedCity.getKey(),
								"2");
						List<SpinnerItem> ctSpinnerList = new ArrayList<SpinnerItem>();
						// Position 0 of the county list holds the selected city itself, and
						// requestData tests for that position.
						ctSpinnerList.add(new SpinnerItem(selectedCity.getKey(), selectedCity.getValue()));
						for (OrganizationBean bean : ctOrgBeanList) {
							ctSpinnerList.add(new SpinnerItem(bean.getId(), bean.getName()));
						}

						// The county listener is replaced each time the city changes. It is set
						// before the new county adapter so that the selection that adapter
						// produces reaches initZoneSpinner.
						countySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
							@Override
							public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
								// 初始化台区
								initZoneSpinner(((SpinnerItem)countySpinner.getSelectedItem()).getKey());
							}

							@Override
							public void onNothingSelected(AdapterView<?> parent) {
							}
						});

						setCountySpinner(ctSpinnerList);
					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) {

					}
				});
				setCitySpinner(citySpinnerList);
			}else if(selfOrgCode.length() == 4){ // 市级用户
				citySpinner.setEnabled(false);
				countySpinner.setEnabled(true);
				// 设置市级数据
				OrganizationBean cityOrgBean = orgDao.getOrgByCode(selfOrgCode);
				List<SpinnerItem> citySpinnerList = new ArrayList<SpinnerItem>();
				citySpinnerList.add(new SpinnerItem(cityOrgBean.getId(), cityOrgBean.getName()));
				setCitySpinner(citySpinnerList);

				// 设置区县级数据
				List<OrganizationBean> ctOrgBeanList = orgDao.getOrgs(cityOrgBean.getId(),
						"2");
				List<SpinnerItem> ctSpinnerList = new ArrayList<SpinnerItem>();
				// As in the province path, the city goes first, so county position 0 stands for
				// the whole city.
				ctSpinnerList.add(new SpinnerItem(cityOrgBean.getId(), cityOrgBean.getName()));
				for(OrganizationBean org : ctOrgBeanList){
					ctSpinnerList.add(new SpinnerItem(org.getId(), org.getName()));
				}
				countySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					@Override
					public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
						// 初始化台区
						initZoneSpinner(((SpinnerItem)countySpinner.getSelectedItem()).getKey());
					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) {

					}
				});
				setCountySpinner(ctSpinnerList);
			}else if(selfOrgCode.length() >= 6){ // 区县级用户
				citySpinner.setEnabled(false);
				countySpinner.setEnabled(false);
				// 设置区县级数据
				String countyCode = selfOrgCode.substring(0, 6);
				OrganizationBean countyOrgBean = orgDao.getOrgByCode(countyCode);
				List<SpinnerItem> countySpinnerList = new ArrayList<SpinnerItem>();
				countySpinnerList.add(new SpinnerItem(countyOrgBean.getId(), countyOrgBean.getName()));
				setCountySpinner(countySpinnerList);

				// 设置市级数据
				OrganizationBean cityOrgBean = orgDao.getOrgById(countyOrgBean.getParentId());
				List<SpinnerItem> citySpinnerList = new ArrayList<SpinnerItem>();
				citySpinnerList.add(new SpinnerItem(cityOrgBean.getId(), cityOrgBean.getName()));
				setCitySpinner(citySpinnerList);

				// 初始化台区
				initZoneSpinner(countyOrgBean.getId());
			}

			zoneSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					// A new zone always starts from the first page.
					curPageIdx = 0;
					requestData(REQUEST_LATEST, 0, getPageCount());
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {

				}
			});
		}catch(Exception e){
			LogUtil.e("", e);
		}
	}

	private void initZoneSpinner(String parentOrgId){
		// A REQUEST_LATEST message with a null obj goes to mHandler before the zones reload, ahead
		// of any new user data.
		Message msg = mHandler.obtainMessage(REQUEST_LATEST);
		msg.obj = null;
		msg.sendToTarget();
		// Empties the current zone list at once, so a stale zone cannot stay selected while the
		// request runs.
		emptyZoneSpinner();
		Map<String, String> params = new HashMap<String, String>();
		params.put("queryQrgId", parentOrgId);
		params.put("nextLevel", "1");
		params.put("orgType", "3");
		params.put("accessToken", AppHelper.getAccessToken());
		CustomPostRequest newsReq = new CustomPostRequest(
				Constants.SERVICE_GETORGLIST,
				new VolleyJSONObjectListener(getActivity(), false) {
					@Override
					protected void fail() {
						super.fail();
					}

					@Override
					public void success(JSONObject response) {
						try {
							// If orgList is missing or empty, the zone spinner gets an empty list.
							// If the response object itself is absent, the exception is caught
							// below and the spinner stays cleared.
							JSONArray orgArray = response.optJSONObject("response").optJSONArray("orgList");
							List<SpinnerItem> zoneSpinnerList = new ArrayList<SpinnerItem>();
							if(orgArray != null && orgArray.length() > 0){
								for(int i=0; i<orgArray.length(); i++){
									JSONObject orgObj = orgArray.optJSONObject(i);
									zoneSpinnerList.add(new SpinnerItem(orgObj.optString("id"), orgObj.optString("orgName")));
								}
							}
							// The zone adapter is created on the first successful load and reused
							// afterwards, so later loads only swap its data.
							if (zoneSpinnerAdapter != null) {
								zoneSpinnerAdapter.setDataList(zoneSpinnerList);
								zoneSpinnerAdapter.notifyDataSetChanged();
							} else {
								zoneSpinnerAdapter = new SpinnerAdapter(getActivity());
								zoneSpinnerAdapter.setDataList(zoneSpinnerList);
								zoneSpinner.setAdapter(zoneSpinnerAdapter);
							}
						}catch (Exception e){
							LogUtil.e("", e);
						}
					}
				},
				new VolleyStrErrorListener(getActivity(), false) {
					@Override
					public void onErrorResponse(VolleyError arg0) {
						super.onErrorResponse(arg0);
					}
				}, params);
		// Caching is turned off, so each county change fetches a fresh zone list.
		newsReq.setShouldCache(false);
		AppApplication.getApp().addToRequestQueue(newsReq, TAG);
	}

	private void emptyZoneSpinner(){
		if(zoneSpinnerAdapter != null){
			zoneSpinnerAdapter.setDataList(null);
			zoneSpinnerAdapter.notifyDataSetChanged();
		}
	}
	private void setCitySpinner(List<SpinnerItem> dataList){
		SpinnerAdapter citySpinnerAdapter = new SpinnerAdapter(getActivity());
		citySpinnerAdapter.setDataList(dataList);
		citySpinner.setAdapter(citySpinnerAdapter);
	}
	private void setCountySpinner(List<SpinnerItem> dataList){
		SpinnerAdapter ctSpinnerAdapter = new SpinnerAdapter(getActivity());
		ctSpinnerAdapter.setDataList(dataList);
		countySpinner.setAdapter(ctSpinnerAdapter);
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
		return R.layout.select_worker_fragment;
	}

	@Override
	protected void requestData(final int reqType, long modifyTime, int count) {
		// Without a selected zone, for example before any zones have loaded, no request is sent
		// and no message is posted.
		SpinnerItem selectedZone = (SpinnerItem) zoneSpinner.getSelectedItem();
		if (selectedZone != null) {
			if(reqType == REQUEST_LATEST) {
				// A latest request always restarts at offset 0, whatever pages were loaded before.
				curPageIdx = 0;
				Map<String, String> params = new HashMap<String, String>();
				params.put("maxNum", "" + count);
				params.put("startNo", "" + curPageIdx * count);
				params.put("roleCodes", roleCodes);
				params.put("orgId", selectedZone.getKey());
				// The flag is "0" only when the county spinner is enabled and still on position 0,
				// the city entry. A locked county spinner always sends "1".
				if(countySpinner.isEnabled() && countySpinner.getSelectedItemPosition() == 0){
					params.put("subCompanyFlg", "0");
				}else{
					params.put("subCompanyFlg", "1");
				}
				params.put("accessToken", AppHelper.getAccessToken());
				CustomPostRequest newsReq = new CustomPostRequest(
						Constants.SERVICE_GET_USERLIST_BY_ORG,
						new VolleyJSONObjectListener(getActivity(), true) {
							@Override
							protected void fail() {
								super.fail();
								// Failures are reported to mHandler with the request type in arg1,
								// so the base class knows which load failed.
								Message msg = mHandler.obtainMessage(REQUEST_ERROR);
								msg.arg1 = reqType;
								msg.sendToTarget();
							}

							@Override
							public void success(final JSONObject response) {
								// Set to 1 rather than incremented, so the next page request
								// starts after exactly one page.
								curPageIdx = 1;
								// The response is parsed off the callback thread, and the result
								// is handed back through mHandler under the same request type.
								new Thread(new Runnable() {
									@Override
									public void run() {
										List<UserBean> latestUsers = AppHelper
												.parseUserJsonData(response);
										Message msg = mHandler
												.obtainMessage(reqType);
										msg.obj = latestUsers;
										msg.sendToTarget();
									}
								}).start();
							}
						},
						new VolleyStrErrorListener(getActivity(), true) {
							@Override
							public void onErrorResponse(VolleyError arg0) {
								super.onErrorResponse(arg0);
								Message msg = mHandler
										.obtainMessage(REQUEST_ERROR);
								msg.arg1 = reqType;
								msg.sendToTarget();
							}
						}, params);
				newsReq.setShouldCache(false);
				AppApplication.getApp().addToRequestQueue(newsReq, TAG);
			}else if(reqType == REQUEST_LASTPAGE){
				Map<String, String> params = new HashMap<String, String>();
				params.put("maxNum", "" + count);
				// The offset comes from the pages already loaded. With a page count of 20 and
				// curPageIdx at 1, startNo is 20; after success it becomes 2, so the next request
				// starts at 40.
				params.put("startNo", "" + curPageIdx * count);
				params.put("roleCodes", roleCodes);
				params.put("orgId", selectedZone.getKey());
				if(countySpinner.isEnabled() && countySpinner.getSelectedItemPosition() == 0){
					params.put("subCompanyFlg", "0");
				}else{
					params.put("subCompanyFlg", "1");
				}
				params.put("accessToken", AppHelper.getAccessToken());
				CustomPostRequest newsReq = new CustomPostRequest(
						Constants.SERVICE_GET_USERLIST_BY_ORG,
						new VolleyJSONObjectListener(getActivity(), true) {
							@Override
							protected void fail() {
								super.fail();
								Message msg = mHandler.obtainMessage(REQUEST_ERROR);
								msg.arg1 = reqType;
								msg.sendToTarget();
							}

							@Override
							public void success(final JSONObject response) {
								// Incremented only on success, so a failed page is requested again
								// with the same startNo.
								curPageIdx++;
								new Thread(new Runnable() {
									@Override
									public void run() {
										List<UserBean> lastPageUsers = AppHelper
												.parseUserJsonData(response);
										Message msg = mHandler.obtainMessage(reqType);
										msg.obj = lastPageUsers;
										// arg1 is set to 0 on success, while error messages carry
										// the request type in arg1.
										msg.arg1 = 0;
										msg.sendToTarget();
									}
								}).start();
							}
						},
						new VolleyStrErrorListener(getActivity(), true) {
							@Override
							public void onErrorResponse(VolleyError arg0) {
								super.onErrorResponse(arg0);
								Message msg = mHandler
										.obtainMessage(REQUEST_ERROR);
								msg.arg1 = reqType;
								msg.sendToTarget();
							}
						}, params);
				newsReq.setShouldCache(false);
				AppApplication.getApp().addToRequestQueue(newsReq, TAG);
			}
		}
	}

	@Override
	protected int getPageCount() {
		// The page size passed to requestData as count, which sets both maxNum and the step
		// between offsets.
		return Constants.TASK_PAGE_CNT;
	}

	@Override
	protected ListBaseAdapter<UserBean> createListViewAdapter() {
		SelectWorkerListAdapter adapter = new SelectWorkerListAdapter(
				getActivity());
		// Tapping a row returns that UserBean as the "result" extra with RESULT_OK and closes the
		// hosting activity.
		adapter.setCallbackListener(new SelectWorkerListAdapter.CallbackListener() {

			@Override
			public void onItemClick(UserBean bean) {
				Intent mIntent = new Intent();
				mIntent.putExtra("result", bean);
				getActivity().setResult(Activity.RESULT_OK, mIntent);
				getActivity().finish();
			}
		});
		return adapter;
	}

	@Override
	protected long getItemCreateTime(UserBean item) {
		// A null item gives 0 instead of throwing.
		return item != null ? item.getCreateTime() : 0;
	}

	@Override
	protected long getItemModifyTime(UserBean item) {
		// Always 0, since requestData ignores modifyTime and pages by offset.
		return 0;
	}
}
