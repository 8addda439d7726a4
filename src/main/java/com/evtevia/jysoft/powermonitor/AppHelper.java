/*
 * Static helpers for the app, with no instance state. Some methods read and write user and login
 * values through SPUtil, using AppApplication.getContext() and the key constants below. Others
 * turn status, role, career, risk and power codes into display text, either as literal strings or
 * from string resources. A group of parsers turns server JSON into bean lists, and the work-task
 * path builds an organisation name, packs it into an "@"-separated text and shows that text as a
 * QR code dialog. gotoInspectActivity reads AppApplication's working flag and its current
 * location-service task to decide how FieldInspectActivity is started.
 */
package com.evtevia.jysoft.powermonitor;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.evtevia.jysoft.powermonitor.activity.FieldInspectActivity;
import com.evtevia.jysoft.powermonitor.base.util.LogUtil;
import com.evtevia.jysoft.powermonitor.base.util.SPUtil;
import com.evtevia.jysoft.powermonitor.bean.AppraiseBean;
import com.evtevia.jysoft.powermonitor.bean.DeviceRelatedBean;
import com.evtevia.jysoft.powermonitor.bean.DeviceWorkRelBean;
import com.evtevia.jysoft.powermonitor.bean.InspectFacesBean;
import com.evtevia.jysoft.powermonitor.bean.SupervisionTaskBean;
import com.evtevia.jysoft.powermonitor.bean.TaskDataBean;
import com.evtevia.jysoft.powermonitor.bean.UserBean;
import com.evtevia.jysoft.powermonitor.bean.WorkGroupTaskBean;
import com.evtevia.jysoft.powermonitor.util.AndroidUtil;
import com.evtevia.jysoft.powermonitor.util.ZxingUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class AppHelper {

    public static final String PRAISE = " praise";
    /**
     * Also used as the JSON field name when parseInspectJsonBean reads the peccancy text.
     */
    public static final String PECCANCY = "peccancy";
    public static final String MODELNAME = "modelName";

    //存储用户数据的key值
    public static final String USER_KEY_UID = "user_id";
    public static final String USER_KEY_ACCOUNT = "user_account";
    /**
     * Key constants for values stored through SPUtil; USER_KEY_ACCOUNT, USER_KEY_PWD and
     * USER_KEY_ACCESSTOKEN are written together by saveLogin.
     */
    public static final String USER_KEY_LAST_ACCOUNT = "user_lastAccount";
    public static final String USER_KEY_NAME = "user_name";
    public static final String USER_KEY_LOGIN_NAME = "login_name";
    public static final String USER_KEY_PWD = "user_pwd";
    public static final String USER_KEY_ACCESSTOKEN = "user_accessToken";
    public static final String USER_KEY_ROLECODE = "user_role_code";
    public static final String USER_KEY_ROLECODES = "user_role_codes";
    public static final String USER_KEY_ORGID = "user_org_id";
    public static final String USER_KEY_ORGCODE = "user_org_code";
    public static final String USER_KEY_ORGNAME = "user_org_name";
    public static final String USER_KEY_CITY_ORGID = "user_cityOrgId";
    public static final String USER_KEY_CITY_ORGNAME = "user_cityOrgName";
    public static final String USER_KEY_COUNTY_ORGID = "user_countyOrgId";
    public static final String USER_KEY_COUNTY_ORGNAME = "user_countyOrgName";
    public static final String USER_KEY_CHECKIN_STATUS = "user_checkInStatus";
    public static final String USER_KEY_CHECKIN_TIME = "user_checkInTime";

    /**
     * USER_KEY_CAREER holds a career code string, which getWorkNoPrefix reads and turns into a
     * label with getCareerByCode.
     */
    public static final String USER_KEY_ID_CARD = "user_id_card";
    public static final String USER_KEY_PHONE = "user_phone";
    public static final String USER_KEY_CAREER = "user_career";

    /**
     * Keys for a stored latitude and longitude.
     */
    public static final String DATA_KEY_LOC_LAT = "data_key_loc_lat";
    public static final String DATA_KEY_LOC_LNG = "data_key_loc_lng";

    public static final String USE_FUNCTION = "use_function";
    public static final String ALL_FUNCTION = "all_function";

    public static final String ORGANIZATION_VERSION = "organization_version";

    public static final String IS_LAST = "1.4.7";
    public static final String MCU_SPEED = "mcu_speed";
    public static final String WORK_DURATION = "work_duration";

    /**
     * Writes the three login values one after another under their keys; getAccount and
     * getAccessToken read them back and return an empty string when nothing was stored.
     */
    public static void saveLogin(String account, String pwd, String accessToken) {
        SPUtil.put(AppApplication.getContext(), USER_KEY_ACCOUNT, account);
        SPUtil.put(AppApplication.getContext(), USER_KEY_PWD, pwd);
        SPUtil.put(AppApplication.getContext(), USER_KEY_ACCESSTOKEN, accessToken);
    }

    /**
     * Generic write; the value type passed here decides what a later read returns, so keys read
     * through getKeyValue must be stored as strings.
     */
    public static void saveKeyValue(String key, Object obj) {
        SPUtil.put(AppApplication.getContext(), key, obj);
    }

    public static void removeKey(String key) {
        SPUtil.remove(AppApplication.getContext(), key);
    }

    /**
     * The SPUtil result is cast to String, so a non-string value under this key would throw
     * ClassCastException.
     */
    public static String getAccessToken() {
        return (String) (SPUtil.get(AppApplication.getContext(), USER_KEY_ACCESSTOKEN, ""));
    }

    public static String getAccount() {
        return (String) (SPUtil.get(AppApplication.getContext(), USER_KEY_ACCOUNT, ""));
    }

    public static String getRoleCode() {
        return (String) (SPUtil.get(AppApplication.getContext(), USER_KEY_ROLECODE, ""));
    }

    /**
     * Returns an empty string when the key is absent; the same String cast rule applies to every
     * key read here.
     */
    public static String getKeyValue(String key) {
        return (String) (SPUtil.get(AppApplication.getContext(), key, ""));
    }

    /**
     * Treats a stored empty string like a missing key, so both cases return defaultValue; for
     * example, a stored "" with default "0" gives "0".
     */
    public static String getKeyValue(String key, String defaultValue) {
        String value = (String) (SPUtil.get(AppApplication.getContext(), key, defaultValue));
        if (TextUtils.isEmpty(value)) value = defaultValue;
        return value;
    }

    /**
     * 发送任务数据同步广播
     */
    public static void broadcastSyncTaskData(Context context) {
        // Sends an implicit broadcast; only receivers registered for exactly this action string
        // receive it.
        context.sendBroadcast(new Intent("com.evtevia.jysoft.powermonitor.sync.task"));
    }

    /**
     * Converts density-independent pixels by multiplying by screen density and adding 0.5 before
     * truncation, which rounds positive values to the nearest pixel; for example, 10dp at density
     * 2.0 gives 20.5, which truncates to 20, and 10.3dp gives 21.1, which truncates to 21.
     */
    public static int dp2px(float dpValue, Context mContext) {
        final float scale = mContext.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }

    /**
     * Maps the known role codes to Chinese role labels; the comparison is case-sensitive, and an
     * unknown or null code returns an empty string.
     */
    public static String getRoleNameByCode(String roleCode) {
        String roleName = "";
        if ("teamWorker".equals(roleCode)) {
            roleName = "工作负责人";
        } else if ("opworker".equals(roleCode)) {
            roleName = "操作负责人";
        } else if ("teamleader".equals(roleCode)) {
            roleName = "班组长";
        } else if ("supervisor".equals(roleCode)) {
            roleName = "督察队员";
        } else if ("supervisionLeader".equals(roleCode)) {
            roleName = "督察领导";
        } else if ("manager".equals(roleCode)) {
            roleName = "管理人员";
        } else if ("deviceManager".equals(roleCode)) {
            roleName = "设备管理人员";
        }
        return roleName;
    }

    /**
     * Five supervision statuses fold into three labels: 1 is pending, 2 and 3 share the
     * in-progress label, and 4 and 5 share the executed label; any other value returns an empty
     * string.
     */
    public static String getInspectNameByStatus(int status) {
        String title = "";
        switch (status) {
            case 1:
                title = "待执行";
                break;
            case 2:
                title = "执行中";
                break;
            case 3:
                title = "执行中";
                break;
            case 4:
                title = "已执行";
                break;
            case 5:
                title = "已执行";
                break;
        }
        return title;
    }

    /**
     * Maps work-group task statuses 0 to 8 to string resources; any value outside that range
     * returns an empty string.
     */
    public static String getWorkStatusByCode(int status, Context mContext) {
        String statusStr = "";
        switch (status) {
            case 0:
                statusStr = mContext.getResources().getString(R.string.workgroup_task_status_new);
                break;
            case 1:
                statusStr = mContext.getResources().getString(R.string.workgroup_task_status_plan);
                break;
            case 2:
                statusStr = mContext.getResources().getString(R.string.workgroup_task_status_begin);
                break;
            case 3:
                statusStr = mContext.getResources().getString(R.string.workgroup_task_status_end);
                break;
            case 4:
                statusStr = mContext.getResources().getString(R.string.workgroup_task_status_complete);
                break;
            case 5:
                statusStr = mContext.getResources().getString(R.string.workgroup_task_status_passed);
                break;
            case 6:
                statusStr = mContext.getResources().getString(R.string.workgroup_task_status_cancel_for_check);
                break;
            case 7:
                statusStr = mContext.getResources().getString(R.string.workgroup_task_status_error);
                break;
            case 8:
                statusStr = mContext.getResources().getString(R.string.workgroup_task_status_canceled);
                break;
        }
        return statusStr;
    }

    /**
     * Device check status: 0, 1 and 2 map to three resources, and anything else returns an empty
     * string.
     */
    public static String getDeviceStatusByCode(int status, Context mContext) {
        String statusStr = "";
        switch (status) {
            case 0:
                statusStr = mContext.getResources().getString(R.string.device_checking);
                break;
            case 1:
                statusStr = mContext.getResources().getString(R.string.device_checked);
                break;
            case 2:
                statusStr = mContext.getResources().getString(R.string.device_check_fail);
                break;
        }
        return statusStr;
    }

    /**
     * Same mapping as getWorkStatusByCode except that 5 and 7 use the title resources instead of
     * the status ones.
     */
    public static String getWorkTitlesByCode(int status, Context mContext) {
        String statusStr = "";
        switch (status) {
            case 0:
                statusStr = mContext.getResources().getString(R.string.workgroup_task_status_new);
                break;
            case 1:
                statusStr = mContext.getResources().getString(R.string.workgroup_task_status_plan);
                break;
            case 2:
                statusStr = mContext.getResources().getString(R.string.workgroup_task_status_begin);
                break;
            case 3:
                statusStr = mContext.getResources().getString(R.string.workgroup_task_status_end);
                break;
            case 4:
                statusStr = mContext.getResources().getString(R.string.workgroup_task_status_complete);
                break;
            case 5:
                statusStr = mContext.getResources().getString(R.string.workgroup_task_title_checked);
                break;
            case 6:
                statusStr = mContext.getResources().getString(R.string.workgroup_task_status_cancel_for_check);
                break;
            case 7:
                statusStr = mContext.getResources().getString(R.string.workgroup_task_title_error);
                break;
            case 8:
                statusStr = mContext.getResources().getString(R.string.workgroup_task_status_canceled);
                break;
        }
        return statusStr;
    }

    /**
     * 解析网络返回的数据
     */
    public static List<SupervisionTaskBean> parseInspectJsonData(JSONObject response, boolean checkLocServbean) {
        // A null response returns null, but a response without a "response" object returns an
        // empty list, so callers must handle both results.
        if (response == null) return null;
        List<SupervisionTaskBean> workGroupTaskBeanList = new ArrayList<>();
        try {
            JSONObject obj = response.optJSONObject("response");
            if (obj == null) return workGroupTaskBeanList;
            SupervisionTaskBean taskBean;
            JSONArray taskArray = obj.optJSONArray("supervision");
            if (taskArray != null && taskArray.length() > 0) {
                for (int i = 0; i < taskArray.length(); i++) {
                    // Each array element goes through parseInspectJsonBean, and a null result from
                    // it is skipped rather than added.
                    taskBean = parseInspectJsonBean(taskArray.optJSONObject(i));
                    if (taskBean != null) {
                        workGroupTaskBeanList.add(taskBean);
                        if (checkLocServbean) {
                            if (AppApplication.locServiceInspectTask == null) {
                                if (taskBean.getStatus() != 2 && taskBean.getStatus() == 3) {
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Any exception is logged and the list built so far is returned, so a failure part way
            // through still yields the earlier tasks.
            LogUtil.e("", e);
        }
        return workGroupTaskBeanList;
    }

    /**
     * 解析评分项JSON数组
     */
    public static List<AppraiseBean> parseAppraiseJsonBean(String itemObj) {

        // An empty or null string returns null; the list is created inside the try block.
        if (TextUtils.isEmpty(itemObj)) return null;
        List<AppraiseBean> scoreList = null;
        try {
            scoreList = new ArrayList<>();
            JSONArray scoreArrayRel = new JSONArray(itemObj);
            JSONObject objectRel;
            AppraiseBean relBean;
            // Elements that are not JSON objects are skipped; missing star fields read as 0
            // through optInt.
            for (int i = 0; i < scoreArrayRel.length(); i++) {
                objectRel = scoreArrayRel.optJSONObject(i);
                relBean = new AppraiseBean();
                if (objectRel != null) {
                    relBean.setId(objectRel.optString("id"));
                    relBean.setSupervisionId(objectRel.optString("supervisionId"));
                    relBean.setSupervisionType(objectRel.optString("supervisionType"));
                    relBean.setStar(objectRel.optInt("star"));
                    relBean.setTotalStar(objectRel.optInt("totalStar"));
                    scoreList.add(relBean);
                }
            }
        } catch (Exception e) {
            LogUtil.e("", e);
            // A parse failure returns null rather than an empty or partial list.
            scoreList = null;
        }
        return scoreList;
    }

    /**
     * 解析JSON对象为SupervisionTaskBean
     */
    public static SupervisionTaskBean parseInspectJsonBean(JSONObject obj) {
        // Several JSON names differ from the bean setters: "supervisionId" becomes the id,
        // "address" the place name, "acceptDate" the inspect date, "supervisionStatus" the status
        // and "planSuperviseDate" the plan date. Missing fields give "" or 0 through the opt
        // methods.
        SupervisionTaskBean taskBean = new SupervisionTaskBean();
        try {
            taskBean.setId(obj.optString("supervisionId"));
            taskBean.setSupervisorName(obj.optString("supervisorName"));
            taskBean.setWorkId(obj.optString("workId"));
            taskBean.setOrgId(obj.optString("orgId"));
            taskBean.setOrgName(obj.optString("orgName"));
            taskBean.setPlaceName(obj.optString("address"));
            taskBean.setInspectDate(obj.optLong("acceptDate"));
            taskBean.setStar(obj.optInt("star"));
            taskBean.setSupervisionLevel(obj.optInt("supervisionLevel"));
            taskBean.setPeccancy(obj.optString(PECCANCY));
            taskBean.setPraise(obj.optString("praise"));
            taskBean.setWorkNo(obj.optString("workNo"));
            taskBean.setWorkerUid(obj.optString("workerUid"));
            taskBean.setWorkerName(obj.optString("workerName"));
            taskBean.setWorkerOrgId(obj.optString("workerOrgId"));
            taskBean.setWorkContent(obj.optString("workContent"));
            taskBean.setWorkerOrgName(obj.optString("workerOrgName"));
            taskBean.setWorkerCityName(obj.optString("workerCityName"));
            taskBean.setWorkerCountyName(obj.optString("workerCountyName"));
            taskBean.setStatus(obj.optInt("supervisionStatus"));
            taskBean.setCreateTime(obj.optLong("createTime"));
            taskBean.setArriveTime(obj.optLong("arriveTime"));
            taskBean.setLeaveTime(obj.optLong("leaveTime"));
            taskBean.setModifyTime(obj.optLong("modifyTime"));
            taskBean.setPlanDate(obj.optLong("planSuperviseDate"));
            taskBean.setFiles(obj.optString("files"));
            taskBean.setDctype(obj.optString("dctype"));
            taskBean.setSupervisionSource(obj.optString("supervisionSource"));
            taskBean.setSupervisionAppraises(obj.optString("supervisionAppraises"));
        } catch (Exception e) {
            // A null obj makes the first optString call throw, which lands here, so a null element
            // yields null and parseInspectJsonData skips it.
            taskBean = null;
            LogUtil.e("", e);
        }
        return taskBean;
    }

    /**
     * 去执行巡查任务
     */
    public static void gotoInspectActivity(Context mContext, SupervisionTaskBean taskBean) {

        // Only starts the screen while AppApplication.isSupervisorWorking is set; otherwise a
        // short toast is shown and nothing is launched.
        if (AppApplication.isSupervisorWorking) {
            Intent intent = new Intent(mContext, FieldInspectActivity.class);
            // A null task is still put under "inspectTaskBean", so the activity receives the key
            // with a null value.
            if (taskBean == null) {
                intent.putExtra("inspectTaskBean", taskBean);
            } else {
                // With no task held by the location service, or with a different task held, the
                // bean is attached. When its id equals the held task's id, no extra is attached
                // and the activity opens without a task bean.
                if (AppApplication.locServiceInspectTask == null) {
                    //可以开始巡查
                    intent.putExtra("inspectTaskBean", taskBean);
                } else if (taskBean.getId().equals(AppApplication.locServiceInspectTask.getId())) {
                    //直接去巡查界面
                } else {
                    //可以开始巡查
                    intent.putExtra("inspectTaskBean", taskBean);
                }
            }
            mContext.startActivity(intent);
        } else {
            Toast.makeText(mContext, "您还未开始上班，请开始上班后再操作", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 获取工单任务的工作负责人所属组织名称
     */
    public static String getWorkTaskOrgName(WorkGroupTaskBean bean) {
        // A null bean gives an empty string; the city, county, work-area and team names are joined
        // in that order.
        if (bean == null) return "";
        return getWorkerOrgName(bean.getCityOrgName(), bean.getCountyOrgName(), bean.getWorkAreaName(), bean.getTeamName());
    }

    /**
     * 获取督查的工作负责人所属组织名称
     */
    public static String getInspectWorkerOrgName(SupervisionTaskBean bean) {
        if (bean == null) return "";
        // Supervision beans carry no work-area name, so null is passed for it and that segment is
        // left out.
        return getWorkerOrgName(bean.getWorkerCityName(), bean.getWorkerCountyName(), null, bean.getWorkerOrgName());
    }

    /**
     * 获取工作负责人所属组织名称（市-县-工区-班组）
     **/
    public static String getWorkerOrgName(String cityOrgName, String countyOrgName, String workAreaName, String teamName) {
        // Each non-empty part is appended with a trailing "-", except the team, and a trailing "-"
        // left when the team is empty is cut off. For example, "A", "B", null and "" gives "A-B-",
        // which becomes "A-B"; all-empty input gives "".
        String orgName = "";
        orgName += TextUtils.isEmpty(cityOrgName) ? "" : (cityOrgName + "-");
        orgName += TextUtils.isEmpty(countyOrgName) ? "" : (countyOrgName + "-");
        orgName += TextUtils.isEmpty(workAreaName) ? "" : (workAreaName + "-");
        orgName += TextUtils.isEmpty(teamName) ? "" : (teamName);
        if (orgName.endsWith("-")) orgName = orgName.substring(0, orgName.length() - 1);
        return orgName;
    }

    /**
     * 生成任务二维码
     */
    public static String createWorkTaskQRCodeText(String id, int status, String workNo, String chargeUid, String chargeName, String orgName, String address) {
        // The fields are joined with "@" after a fixed tag, in a fixed order that a reader of the
        // QR text must follow; a field that itself contains "@" adds extra separators.
        String data = "PowerMonitor_wt" + "@" + id + "@" + status + "@" + workNo + "@" + chargeUid + "@" + chargeName + "@" + orgName + "@" + address;
        return data;
    }

    /**
     * 显示工作任务二维码
     */
    public static void showWorkTaskQRCodeDialog(Activity mContext, WorkGroupTaskBean detailTaskBean) {

        String data;

        // When a place is set, the address is cut at its first "@" before "@" and the place are
        // appended. For example, address "Road 1@Old" with place "Yard" gives "Road 1@Yard", so
        // only one place segment follows the address.
        if (!TextUtils.isEmpty(detailTaskBean.getPlace())) {
            String address = detailTaskBean.getAddress();
            if (address.contains("@")) {
                address = address.substring(0, address.indexOf("@"));
                data = createWorkTaskQRCodeText(detailTaskBean.getWorkId(), detailTaskBean.getStatus(), detailTaskBean.getWorkSheetNo(),
                        detailTaskBean.getChargeUid(), detailTaskBean.getChargeName(), getWorkTaskOrgName(detailTaskBean), address + "@" + detailTaskBean.getPlace());
            } else {
                data = createWorkTaskQRCodeText(detailTaskBean.getWorkId(), detailTaskBean.getStatus(), detailTaskBean.getWorkSheetNo(),
                        detailTaskBean.getChargeUid(), detailTaskBean.getChargeName(), getWorkTaskOrgName(detailTaskBean), detailTaskBean.getAddress() + "@" + detailTaskBean.getPlace());
            }
        } else {
            // With no place, the address is passed as it is, including any "@" it contains.
            data = createWorkTaskQRCodeText(detailTaskBean.getWorkId(), detailTaskBean.getStatus(), detailTaskBean.getWorkSheetNo(),
                    detailTaskBean.getChargeUid(), detailTaskBean.getChargeName(), getWorkTaskOrgName(detailTaskBean), detailTaskBean.getAddress());
        }
        // The QR bitmap and the dialog window both use this 280dp size in pixels, so the dialog is
        // square and the same size as the code.
        int width = AndroidUtil.dp2px(mContext, 280);
        ImageView ivQRCode = new ImageView(mContext);
        ivQRCode.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        ivQRCode.setImageBitmap(ZxingUtil.createImage(data, width, 15));

        Dialog mDialog = new Dialog(mContext, R.style.transparentFrameWindowStyle);
        mDialog.setContentView(ivQRCode, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        Window window = mDialog.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.width = width;
        lp.height = width;
        // Passes the changed width and height to the dialog so the window is laid out at the
        // square size before show().
        mDialog.onWindowAttributesChanged(lp);

        mDialog.show();
    }

    /**
     * 解析网络返回的用户数据
     */
    public static List<UserBean> parseUserJsonData(JSONObject response) {
        // Same result rules as parseInspectJsonData: null for a null response, an empty list when
        // the "response" object is missing, and the users parsed so far if an exception occurs.
        if (response == null) return null;
        List<UserBean> workGroupTaskBeanList = new ArrayList<>();
        try {
            JSONObject obj = response.optJSONObject("response");
            if (obj == null) return workGroupTaskBeanList;
            UserBean taskBean;
            JSONArray taskArray = obj.optJSONArray("userList");
            if (taskArray != null && taskArray.length() > 0) {
                for (int i = 0; i < taskArray.length(); i++) {
                    // The outer obj variable is reused for each element; a null element makes the
                    // next optString throw, which ends the loop.
                    obj = taskArray.optJSONObject(i);
                    taskBean = new UserBean();
                    taskBean.setUid(obj.optString("uid"));
                    taskBean.setRealName(obj.optString("realName"));
                    taskBean.setRoleCode(obj.optString("roleCode"));
                    taskBean.setOrgId(obj.optString("orgId"));
                    taskBean.setOrgCode(obj.optString("orgCode"));
                    taskBean.setOrgName(obj.optString("orgName"));

                    taskBean.setCityOrgId(obj.optString("cityOrgId"));
                    taskBean.setCityOrgName(obj.optString("cityOrgName"));
                    taskBean.setCountyOrgId(obj.optString("countyOrgId"));
                    taskBean.setCountyOrgName(obj.optString("countyOrgName"));
                    taskBean.setWorkAreaOrgId(obj.optString("workAreaOrgId"));
                    taskBean.setWorkAreaName(obj.optString("workAreaName"));
                    taskBean.setTeamOrgId(obj.optString("teamOrgId"));
                    taskBean.setTeamOrgName(obj.optString("teamOrgName"));
                    // The server's "createDate" field is stored as the user's create time.
                    taskBean.setCreateTime(obj.optLong("createDate"));

                    taskBean.setCheckInStatus(obj.optInt("checkInStatus"));
                    taskBean.setCheckInTime(obj.optLong("checkInTime"));
                    workGroupTaskBeanList.add(taskBean);
                }
            }
        } catch (Exception e) {
            LogUtil.e("", e);
        }
        return workGroupTaskBeanList;
    }

    /**
     * Maps career code strings to Chinese labels; code "5" and any unknown, null or empty value
     * give an empty string.
     */
    public static String getCareerByCode(String carrerValue) {

        String careerStr = "";

        if (TextUtils.isEmpty(carrerValue)) return careerStr;

        if ("1".equals(carrerValue)) {
            careerStr = "变电";
        } else if ("2".equals(carrerValue)) {
            careerStr = "线路";
        } else if ("3".equals(carrerValue)) {
            careerStr = "配电";
        } else if ("4".equals(carrerValue)) {
            careerStr = "营销";
        } else if ("6".equals(carrerValue)) {
            careerStr = "网络信息";
        } else if ("0".equals(carrerValue)) {
            careerStr = "其他";
        }
        return careerStr;
    }

    /**
     * Builds "<area>-<career>-" from stored user data. The area comes from the county name, else
     * the city name, else a fixed default. Known company suffixes are removed: three characters
     * for the county or city company suffixes and two for the bare company suffix. For example, a
     * county name ending in the county company suffix, with career "2", gives the name stem, then
     * "-", then the label for code 2, then "-".
     */
    public static String getWorkNoPrefix() {

        String areaName = "";
        String countyName = getKeyValue(AppHelper.USER_KEY_COUNTY_ORGNAME);
        if (!TextUtils.isEmpty(countyName)) {
            if (countyName.endsWith("县公司") || countyName.endsWith("市公司")) {
                areaName = countyName.substring(0, countyName.length() - 3);
            } else if (countyName.endsWith("公司")) {
                areaName = countyName.substring(0, countyName.length() - 2);
            } else areaName = countyName;
        } else {
            // The city name is checked only against the city and bare company suffixes; the county
            // company suffix is not removed from it.
            String cityName = getKeyValue(AppHelper.USER_KEY_CITY_ORGNAME);
            if (!TextUtils.isEmpty(cityName)) {
                if (cityName.endsWith("市公司")) {
                    areaName = cityName.substring(0, cityName.length() - 3);
                } else if (cityName.endsWith("公司")) {
                    areaName = cityName.substring(0, cityName.length() - 2);
                } else areaName = cityName;
            } else {
                areaName = "安徽";
            }
        }

        String prefix = areaName + "-";
        // An unset or empty career is read as "0", so the prefix always ends with a career label
        // followed by "-".
        prefix += getCareerByCode(getKeyValue(AppHelper.USER_KEY_CAREER, "0")) + "-";
        return prefix;
    }

    public static List<TaskDataBean> parseTaskFiles(String filesText) {
        // Empty input returns null, and a JSON error also returns null.
        if (TextUtils.isEmpty(filesText)) return null;
        List<TaskDataBean> beanList = null;
        try {
            beanList = new ArrayList<>();
            JSONArray filesArrayRel = new JSONArray(filesText);
            JSONObject objectRel;
            TaskDataBean relBean;
            for (int i = 0; i < filesArrayRel.length(); i++) {
                objectRel = filesArrayRel.optJSONObject(i);
                if (objectRel != null) {
                    relBean = new TaskDataBean();

                    relBean.setId(objectRel.optString("id"));
                    relBean.setCreateTime(objectRel.optLong("createDate"));

                    //服务端返回的文件标记为已提交
                    relBean.setContent(objectRel.toString());
                    relBean.setCommitted(1);
                    relBean.setFileType(objectRel.optInt("fileType"));
                    relBean.setFileStatus(objectRel.optInt("fileStatus"));
                    beanList.add(relBean);
                }
            }
        } catch (Exception e) {
            LogUtil.e("", e);
            beanList = null;
        }
        return beanList;
    }

    public static List<DeviceWorkRelBean> parseDevicesBean(String devicesText) {
        if (TextUtils.isEmpty(devicesText)) return null;
        List<DeviceWorkRelBean> beanList = null;
        try {
            beanList = new ArrayList<>();
            JSONArray devicesArrayRel = new JSONArray(devicesText);
            JSONObject objectRel;
            DeviceWorkRelBean relBean;
            for (int i = 0; i < devicesArrayRel.length(); i++) {
                objectRel = devicesArrayRel.optJSONObject(i);
                if (objectRel != null) {
                    relBean = new DeviceWorkRelBean();
                    // The relation id is read as an int here, while the other parsers read ids as
                    // strings.
                    relBean.setId(objectRel.optInt("id"));
                    relBean.setDeviceId(objectRel.optString("deviceId"));
                    relBean.setWorkId(objectRel.optString("workId"));
                    relBean.setStartTime(objectRel.optLong("startTime"));
                    relBean.setEndTime(objectRel.optLong("endTime"));
                    relBean.setOverStatus(objectRel.optString("overStatus"));
                    relBean.setCount(objectRel.optInt("count"));

                    // The nested "device" object is optional; when it is absent the relation is
                    // still added, with no device set.
                    JSONObject object = objectRel.optJSONObject("device");
                    if (object != null) {
                        DeviceRelatedBean bean = new DeviceRelatedBean();
                        bean.setId(object.optString("id"));
                        bean.setDeviceNo(object.optString("deviceNo"));
                        bean.setDeviceName(object.optString("deviceName"));
                        bean.setDeviceType(object.optString("deviceType"));
                        bean.setDeviceStatus(object.optString("deviceStatus"));
                        bean.setInstockTime(object.optString("instockTime"));
                        bean.setInstockUserId(object.optString("instockUserId"));
                        bean.setInstockUserName(object.optString("instockUserName"));

                        bean.setOrgId(object.optString("orgId"));
                        bean.setCityId(object.optString("cityId"));
                        bean.setCityName(object.optString("cityName"));
                        bean.setJindu(object.optString("jindu"));
                        bean.setWeidu(object.optString("weidu"));
                        bean.setStatus(object.optString("status"));
                        bean.setDliang(object.optString("dliang"));
                        bean.setClazz(object.optInt("clazz"));

                        relBean.setDevice(bean);
                    }
                    beanList.add(relBean);
                }
            }
        } catch (Exception e) {
            LogUtil.e("", e);
            beanList = null;
        }
        return beanList;
    }

    public static List<InspectFacesBean> parseInspectFacesBean(String inspectFacesText) {
        // Empty input or any parse error returns null; unlike the other parsers, a failure here is
        // not logged.
        if (TextUtils.isEmpty(inspectFacesText)) return null;
        List<InspectFacesBean> beanList = null;
        try {
            beanList = new ArrayList<>();
            JSONArray inspectFacesArrayRel = new JSONArray(inspectFacesText);
            JSONObject objectRel;
            InspectFacesBean relBean;
            for (int i = 0; i < inspectFacesArrayRel.length(); i++) {
                objectRel = inspectFacesArrayRel.optJSONObject(i);
                if (objectRel != null) {
                    relBean = new InspectFacesBean();
                    relBean.setId(objectRel.optString("id"));
                    relBean.setWorkId(objectRel.optString("workId"));
                    relBean.setFacename(objectRel.optString("facename"));
                    relBean.setIdcard(objectRel.optString("idcard"));
                    beanList.add(relBean);
                }
            }
        } catch (Exception e) {
            beanList = null;
        }
        return beanList;
    }

    public static String getRiskLevel(Context context, String dctype) {
        // A switch on a null String throws NullPointerException, so dctype must not be null; codes
        // "01" to "06" map to six risk-level resources, and anything else returns "".
        switch (dctype) {
            case "01":
                return context.getResources().getString(R.string.risk_level_one);
            case "02":
                return context.getResources().getString(R.string.risk_level_two);
            case "03":
                return context.getResources().getString(R.string.risk_level_three);
            case "04":
                return context.getResources().getString(R.string.risk_level_four);
            case "05":
                return context.getResources().getString(R.string.risk_level_five);
            case "06":
                return context.getResources().getString(R.string.risk_level_six);
            default:
                return "";
        }
    }


    public static String getPowerOff(Context context, String poweroff) {
        // "N" gives the power_off resource and "Y" gives power_on; other values return "", and
        // null throws.
        switch (poweroff) {
            case "N":
                return context.getResources().getString(R.string.power_off);
            case "Y":
                return context.getResources().getString(R.string.power_on);
            default:
                return "";
        }
    }

    /**
     * 根据DCTYPE编码获取对应的级别编码
     */
    public static String getRealCode(String dctype) {
        // Shifts the code up by one level: "01" gives "02", and so on up to "04", which gives
        // "05". Every other value, including "05" and "06", also gives "05"; a null value throws.
        switch (dctype) {
            case "01":
                return "02";
            case "02":
                return "03";
            case "03":
                return "04";
            case "04":
                return "05";
            default:

                return "05";

        }
    }
}
