/*
 * Gathers the app's fixed values into one class of static final fields: storage paths under the
 * external storage root, server addresses built from one host value, endpoint URLs, service and
 * broadcast action strings, and the codes and display names for values sent to and from the
 * server. Fields are set once, in declaration order, when the class is first initialized. The host
 * is therefore read from the powermonitor.host system property only at that moment, and later
 * changes to the property do not reach any derived URL. Each endpoint joins a base, either port
 * 20000 or port 20003, with the matching path prefix and an action name.
 */
package com.evtevia.jysoft.powermonitor.constant;

import android.os.Environment;

import com.baidu.mapapi.model.LatLng;

import java.io.File;

/**
 * 常量类
 */
public class Constants {
    /**
     * Built once at class initialization by string concatenation; the File returned by
     * Environment.getExternalStorageDirectory() turns into its path text, followed by two folder
     * names joined with the platform separator. The path depends on external storage as reported
     * at that moment.
     */
    public static final String TAKE_PIC_DIC = Environment.getExternalStorageDirectory() + File.separator +
            "AhPowerMonitor"+File.separator + "takePhoto";
    //common
    public static final int TASK_PAGE_CNT = 20;


    /**
     * A compile-time constant, so DOWNLOAD_PDF below can refer to it as Constants.APP_PACKAGE and
     * get its value even though it is read during static initialization.
     */
    public static final String APP_PACKAGE = "com.evtevia.jysoft.powermonitor";


    /**
     * The map library's LatLng takes latitude first, then longitude, so swapping the two arguments
     * would move the point to a different place.
     */
    public static final LatLng B_LATLNG_HEFEI = new LatLng(31.867205, 117.290511);

    //************************ pakages ***************************
    public static final String PACKAGE_BAIDU_MAP = "com.baidu.BaiduMap";
    /**
     * These are matched only as exact package-name text, so any change to the spelling makes a
     * lookup for that app fail.
     */
    public static final String PACKAGE_GAODE_MAP = "com.autonavi.minimap";
    //************************ pakages ***************************

    public static final String DOWNLOAD_PDF = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data/" + Constants.APP_PACKAGE + File.separator + "download";

    //************** service actions *****************
    public final static String SERVICE_ACTION_SYNCDATA = "com.evtevia.jysoft.powermonitor.service.SyncDataService";
    /**
     * Each action string is the app package, then ".service.", then a class-style name; whatever
     * sends or filters the intent must use the same text exactly, so always refer to the constant.
     */
    public final static String SERVICE_ACTION_UPLOADGEO = "com.evtevia.jysoft.powermonitor.service.UploadGeoService";
    /**
     * The text ends in SupervisorService although the constant is named INSPECTING; callers should
     * rely on the constant rather than guess the text from its name.
     */
    public final static String SERVICE_ACTION_INSPECTING = "com.evtevia.jysoft.powermonitor.service.SupervisorService";
    public final static String SERVICE_ACTION_WORKING = "com.evtevia.jysoft.powermonitor.service.WorkingService";
    public final static String SERVICE_ACTION_NOTIFICATION = "com.evtevia.jysoft.powermonitor.service.NotificationService";
    public final static String SERVICE_ACTION_NOTIFICATIONSUPERVISE = "com.evtevia.jysoft.powermonitor.service.NotificationSuperviseService";
    public final static String SERVICE_ACTION_UPLOADSUPERVISEGEO = "com.evtevia.jysoft.powermonitor.service.UploadSuperviseGeoService";
    //************** service actions *****************



    //服务地址（系统属性 powermonitor.host 可指定服务器主机）
    public final static String HOST = System.getProperty("powermonitor.host", "203.0.113.10");
    public final static String HTTP_URL = "http://" + HOST + ":20000/";
    /**
     * The same host on port 20003. This base is always paired with SERVICE_TYPE_MOBILEAPI_NEW, and
     * HTTP_URL with SERVICE_TYPE_MOBILEAPI, so that each path goes to the server that serves it.
     */
    public final static String HTTP_URL_NEW = "http://" + HOST + ":20003/";
    /**
     * Only an alias of HTTP_URL, so file links and API calls on the old base always share a host
     * and port.
     */
    public static final String HTTP_FILE = HTTP_URL;
    public static final String HTTP_FILE_NEW = HTTP_URL_NEW;
    /**
     * Prefix for server-side file paths on the old base; appending a stored relative name gives
     * the full download URL, e.g. base + "supervision/sgccFiles/" + "a.jpg".
     */
    public static final String HTTP_FILE_PREFIX = HTTP_FILE + "supervision/sgccFiles/";
    /**
     * The "exptionImg" segment is spelled exactly as the server path; correcting the spelling here
     * would break these links.
     */
    public static final String HTTP_FILE_EXCEPTION_PREFIX = HTTP_FILE_NEW + "ScreenAndServices/exptionImg/";
    /**
     * The same file folder as HTTP_FILE_PREFIX but under the new base and its ScreenAndServices
     * path, so a file name must be joined to the prefix of the server that stored it.
     */
    public static final String HTTP_FILE_PREFIX_NEW = HTTP_FILE_NEW + "ScreenAndServices/sgccFiles/";

//    新老项目区分标识
    public static final String SERVICE_TYPE_MOBILEAPI = "supervision/rest/mobileApi/";
    /**
     * Path prefix of the new API; it ends with "/" so action names can be appended straight after
     * it.
     */
    public static final String SERVICE_TYPE_MOBILEAPI_NEW = "ScreenAndServices/control/mobileApi/";

    /**
     * Shares HOST with the HTTP bases but uses the ws scheme and its own port 20020, with a
     * trailing slash.
     */
    public final static String WEB_SOCKET_IP = "ws://" + HOST + ":20020/";


    /**
     * Worked example: HTTP_URL_NEW + "ScreenAndServices/control/mobileApi/" + "login" gives host,
     * port 20003, then ScreenAndServices/control/mobileApi/login.
     */
    public static final String SERVICE_LOGIN = HTTP_URL_NEW + SERVICE_TYPE_MOBILEAPI_NEW + "login";
    /**
     * This and the next line use the old base and prefix (port 20000,
     * supervision/rest/mobileApi/), while most neighbouring endpoints use the new ones; check the
     * base on each line before copying a pattern.
     */
    public static final String SERVICE_GET_STAR_RATING = HTTP_URL + SERVICE_TYPE_MOBILEAPI + "getPublishedSupervisionList";
    public static final String SERVICE_CREATE_TASK = HTTP_URL + SERVICE_TYPE_MOBILEAPI + "createSupervision";
    /**
     * New-base counterpart of SERVICE_CREATE_TASK above, which sends the same createSupervision
     * action to the old server instead.
     */
    public static final String SERVICE_CREATE_SUPERVISION_TASK = HTTP_URL_NEW  + SERVICE_TYPE_MOBILEAPI_NEW + "createSupervision";
    public static final String SERVICE_DELETE_SUPERVISION_TASK = HTTP_URL_NEW  + SERVICE_TYPE_MOBILEAPI_NEW + "delSupervision";
    public static final String SERVICE_UPDATE_SUPERVISION_TASK = HTTP_URL_NEW  + SERVICE_TYPE_MOBILEAPI_NEW + "updateSupervision";
    public static final String SERVICE_GET_SUPERVISION_TASK = HTTP_URL_NEW + SERVICE_TYPE_MOBILEAPI_NEW + "getSupervisionList";
    public static final String SERVICE_FIND_RISKY_WORKS_LIST = HTTP_URL_NEW + SERVICE_TYPE_MOBILEAPI_NEW + "findRiskyWorksList";
    public static final String SERVICE_FIND_RISK_WORKS_STATISTICS = HTTP_URL_NEW + SERVICE_TYPE_MOBILEAPI_NEW + "findRiskWorksStatistics";
    public static final String SERVICE_FIND_RISK_WORKS_STATISTICS_LIST = HTTP_URL_NEW + SERVICE_TYPE_MOBILEAPI_NEW + "findRiskWorksStatisticsList";
    public static final String SERVICE_FIND_WORK_TASK = HTTP_URL_NEW + SERVICE_TYPE_MOBILEAPI_NEW + "findWorkTaskList";
    public static final String SERVICE_FIND_WORK_TASK_FB_LIST = HTTP_URL_NEW + SERVICE_TYPE_MOBILEAPI_NEW + "findWorkTaskFbList";
    public static final String SERVICE_CREATE_WORKGROUP_TASK = HTTP_URL_NEW + SERVICE_TYPE_MOBILEAPI_NEW + "createWork";
    /**
     * Updating a work item goes to the old base, while creating (createWork) and deleting
     * (deleteWork) it go to the new base, so one workflow talks to both ports.
     */
    public static final String SERVICE_UPDATE_WORKGROUP_TASK = HTTP_URL + SERVICE_TYPE_MOBILEAPI + "updateWork";
    public static final String SERVICE_DELETE_WORKGROUP_TASK = HTTP_URL_NEW + SERVICE_TYPE_MOBILEAPI_NEW + "deleteWork";
    public static final String SERVICE_QUERY_WORKGROUP_TASK = HTTP_URL_NEW + SERVICE_TYPE_MOBILEAPI_NEW + "getWorkGroupTaskList";
    /**
     * The same action name with a "2" suffix; both variants exist side by side and point to
     * separate server actions.
     */
    public static final String SERVICE_QUERY_WORKGROUP_TASK2 = HTTP_URL_NEW + SERVICE_TYPE_MOBILEAPI_NEW + "getWorkGroupTaskList2";
    /**
     * One more old-base endpoint placed among new-base ones.
     */
    public static final String SERVICE_QUERY_SUB_TASK= HTTP_URL + SERVICE_TYPE_MOBILEAPI + "getAllSubSupervisionList";
    public static final String SERVICE_GET_MESSAGE = HTTP_URL_NEW  + SERVICE_TYPE_MOBILEAPI_NEW + "getMessage";
    public static final String SERVICE_GET_WORK_DETAIL = HTTP_URL_NEW + SERVICE_TYPE_MOBILEAPI_NEW + "getWorkDetail";
    public static final String SERVICE_SUBMIT_INSPECT_TASK = HTTP_URL_NEW  + SERVICE_TYPE_MOBILEAPI_NEW + "submitSupervision";
    public static final String SERVICE_UPDATE_INSPECT_TASK_STATUS = HTTP_URL_NEW  + SERVICE_TYPE_MOBILEAPI_NEW + "updateSupervisionStatus";
    public static final String SERVICE_SUPERVISOR_CHECKIN = HTTP_URL_NEW  + SERVICE_TYPE_MOBILEAPI_NEW + "supervisorCheckIn";
    /**
     * Upload endpoint for supervision files; worker files use SERVICE_UPLOAD_WORKER_FILE and are
     * deleted through SERVICE_DEL_WORK_FILE.
     */
    public static final String SERVICE_UPLOAD_FILE = HTTP_URL_NEW + SERVICE_TYPE_MOBILEAPI_NEW + "uploadFiles";//上传文件
    public static final String SERVICE_UPDATE_WORKER_BG = HTTP_URL_NEW + SERVICE_TYPE_MOBILEAPI_NEW + "updateWorkerbg";
public static final String SERVICE_UPLOAD_WORKER_FILE = HTTP_URL_NEW + SERVICE_TYPE_MOBILEAPI_NEW + "uploadWorkFiles";//上传的文件
    public static final String SERVICE_DEL_WORK_FILE = HTTP_URL_NEW + SERVICE_TYPE_MOBILEAPI_NEW + "delWorkFile";//删除文件
    /**
     * Uses the action name "submitCoordinate" on the new base; SERVICE_SUBMIT_COORDINATE further
     * down sends the same name to the old base, so the two constants are not interchangeable.
     */
    public static final String SERVICE_SUBMIT_SUPERVISOR_GEO = HTTP_URL_NEW + SERVICE_TYPE_MOBILEAPI_NEW + "submitCoordinate";
    public static final String SERVICE_SUBMIT_WORKER_GEO = HTTP_URL_NEW  + SERVICE_TYPE_MOBILEAPI_NEW + "submitWorkerCoordinate";
    public static final String SERVICE_SUPERVISORS_GEO = HTTP_URL_NEW + SERVICE_TYPE_MOBILEAPI_NEW + "getSupervisorsGeo";
    /**
     * Separate "New" action beside getSupervisorsGeo; both point to the same new base.
     */
    public static final String SERVICE_SUPERVISORS_GEO_NEW = HTTP_URL_NEW + SERVICE_TYPE_MOBILEAPI_NEW + "getSupervisorsGeoNew";
    /**
     * Old-base submitCoordinate; see SERVICE_SUBMIT_SUPERVISOR_GEO for the new-base one.
     */
    public static final String SERVICE_SUBMIT_COORDINATE = HTTP_URL + SERVICE_TYPE_MOBILEAPI + "submitCoordinate";
    public static final String SERVICE_QUERY_WORKER_LOCATION = HTTP_URL_NEW + SERVICE_TYPE_MOBILEAPI_NEW + "queryWorkerCoordinate";
    public static final String SERVICE_QUERY_SUPERVISOR_LOCATION = HTTP_URL_NEW + SERVICE_TYPE_MOBILEAPI_NEW + "querySupervisorCoordinate";
    /**
     * The performance list and the two help endpoints further down also use the old base.
     */
    public static final String SERVICE_QUERY_PERFORM = HTTP_URL + SERVICE_TYPE_MOBILEAPI + "getPerformanceList";
    public static final String SERVICE_SEARCH_WORK = HTTP_URL_NEW + SERVICE_TYPE_MOBILEAPI_NEW + "getWorkByOrgIdAndWorkNoAndOrgRel";
    public static final String SERVICE_GETORGLIST = HTTP_URL_NEW + SERVICE_TYPE_MOBILEAPI_NEW + "getOrgList";
    public static final String SERVICE_USE_HELP_LIST = HTTP_URL + SERVICE_TYPE_MOBILEAPI + "findUsingHelpList";
    public static final String SERVICE_USE_HELP_INFO = HTTP_URL + SERVICE_TYPE_MOBILEAPI + "getUsingHelpDeatil";
    public static final String SERVICE_NOTICE_UNREAD = HTTP_URL_NEW + SERVICE_TYPE_MOBILEAPI_NEW + "getUnReadNoticeList";
    public static final String SERVICE_NOTICE_HISTORY = HTTP_URL_NEW + SERVICE_TYPE_MOBILEAPI_NEW + "getNoticeList";
    public static final String SERVICE_NOTICE_DETAIL = HTTP_URL_NEW + SERVICE_TYPE_MOBILEAPI_NEW + "getNoticeDetail";
    public static final String SERVICE_GET_MY_EVALUATION = HTTP_URL_NEW + SERVICE_TYPE_MOBILEAPI_NEW + "myAppraise";
    /**
     * Returns the server's clock; SERVER_TIME_FORMAT below is the pattern defined for server time
     * text.
     */
    public static final String SERVICE_GET_SERVER_TIME = HTTP_URL_NEW + SERVICE_TYPE_MOBILEAPI_NEW + "getServerTime";
    /**
     * The action name says it fetches operation logs by version, so the client is expected to pass
     * a version value to this endpoint.
     */
    public static final String SERVICE_UPDATE_DATABASE = HTTP_URL_NEW + SERVICE_TYPE_MOBILEAPI_NEW + "getDepartOptLogByVersion";
    public static final String SERVICE_GET_UPDATE_VERSION = HTTP_URL_NEW + SERVICE_TYPE_MOBILEAPI_NEW + "updateVersion";//版本更新接口
    public static final String SERVICE_GET_USERLIST_BY_ORG = HTTP_URL_NEW + SERVICE_TYPE_MOBILEAPI_NEW + "getUserListByOrg";//获取单位下的用户列表
    public static final String SERVICE_NOTICE_UPDATE = HTTP_URL_NEW + SERVICE_TYPE_MOBILEAPI_NEW + "updateUserReadNoticNum";//消息已读
    public static final String SERVICE_WORK_NUM_RANKING = HTTP_URL_NEW + SERVICE_TYPE_MOBILEAPI_NEW + "countWorkNumbers";//作业数量排名接口
    public static final String SERVICE_WORK_TIME_RANKING = HTTP_URL_NEW + SERVICE_TYPE_MOBILEAPI_NEW + "countWorkTimeRanking";//作业时间排名接口
    public static final String SERVICE_UPDATE_WORK_WORKER = HTTP_URL_NEW + SERVICE_TYPE_MOBILEAPI_NEW + "updateWorkWorker";
    public static final String SERVICE_WORK_STATISTICS_CITY = HTTP_URL_NEW + SERVICE_TYPE_MOBILEAPI_NEW + "getWorkStatisticsByCity";//按市统计本月作业类型接口
    public static final String SERVICE_GET_WORKS_RANKING = HTTP_URL_NEW + SERVICE_TYPE_MOBILEAPI_NEW + "getWorksRanking";
    public static final String SERVICE_WORK_NO_STATISTICS = HTTP_URL_NEW + SERVICE_TYPE_MOBILEAPI_NEW + "getWorkNoStatistics";
    public static final String SERVICE_GET_SUPERVISIONS_BY_WORKID = HTTP_URL_NEW + SERVICE_TYPE_MOBILEAPI_NEW + "getSupervisionsByWorkId";
    public static final String SERVICE_SAVE_USER_MODELS = HTTP_URL_NEW + SERVICE_TYPE_MOBILEAPI_NEW + "saveUserModels";
    public static final String SERVICE_REGIST_FACE = HTTP_URL_NEW + SERVICE_TYPE_MOBILEAPI_NEW + "registFace";
    /**
     * The endpoints from here through the ID card lookups all use the new base and prefix.
     */
    public static final String SERVICE_FILE_REIDENTIFICATION = HTTP_URL_NEW + SERVICE_TYPE_MOBILEAPI_NEW + "fileReidentification";
    public static final String SERVICE_UPLOAD_FACE= HTTP_URL_NEW + SERVICE_TYPE_MOBILEAPI_NEW + "uploadFaceImg";
    public static final String SERVICE_UPLOAD_IDCARD = HTTP_URL_NEW + SERVICE_TYPE_MOBILEAPI_NEW + "uploadIdcard";//上传身份证接口
    public static final String SERVICE_UPLOAD_USER_IDCARD = HTTP_URL_NEW + SERVICE_TYPE_MOBILEAPI_NEW + "uploadUserIdcard";//上传（user）身份证接口
    public static final String SERVICE_IDCARD_LIST = HTTP_URL_NEW + SERVICE_TYPE_MOBILEAPI_NEW + "findIDCardListByCreator";//根据创建人查询身份证接口
    public static final String SERVICE_FIND_IDCARD_LIST = HTTP_URL_NEW + SERVICE_TYPE_MOBILEAPI_NEW + "findIDCardListByName";//根据创建人及身份证号码查询身份证接口
    public static final String SERVICE_FIND_SUPERVISION_ORGS = HTTP_URL_NEW + SERVICE_TYPE_MOBILEAPI_NEW + "findSubSupervisionOrgs";//根据监督队查询下级监督队接口
    public static final String SERVICE_FIND_INDEX_SUPERVISION_ORGS = HTTP_URL_NEW + SERVICE_TYPE_MOBILEAPI_NEW + "findIndexSubSupervisionOrgs";//查询省市夺标的接口
    public static final String SERVICE_GET_MY_DEVICE_LIST = HTTP_URL_NEW + SERVICE_TYPE_MOBILEAPI_NEW + "getMyDeviceList";//查询我的工器具
    public static final String SERVICE_GET_DEVICE_LIST = HTTP_URL_NEW + SERVICE_TYPE_MOBILEAPI_NEW + "findDeviceList";//查询我负责的工器具
    public static final String SERVICE_INPUT_DEVICE = HTTP_URL_NEW + SERVICE_TYPE_MOBILEAPI_NEW + "createDevice";//设备录入
    public static final String SERVICE_BINGD_DEVICE = HTTP_URL_NEW + SERVICE_TYPE_MOBILEAPI_NEW + "createDeviceAndWorkRel";//设备绑定
    public static final String SERVICE_UNBINGD_DEVICE = HTTP_URL_NEW + SERVICE_TYPE_MOBILEAPI_NEW + "unbindDevice";//设备解绑
    public static final String SERVICE_DEVICES_LIST = HTTP_URL_NEW + SERVICE_TYPE_MOBILEAPI_NEW + "getDeviceList";//获取相关工器具的列表
    public static final String SERVICE_DEVICE_DETAIL = HTTP_URL_NEW + SERVICE_TYPE_MOBILEAPI_NEW + "getDiviceDetail";//获得工器具详情
    /**
     * Looks up the sub-units of a tool management unit by its code, while
     * SERVICE_FIND_DEVICE_MANAGER_ORGS returns the top-level ledger.
     */
    public static final String SERVICE_FIND_SUB_DEVICE_MANAGER_ORGS = HTTP_URL_NEW + SERVICE_TYPE_MOBILEAPI_NEW + "findSubDeviceManagerOrgs";//根据工器具管理单位机构编号查询下级工器具管理单位接口
    public static final String SERVICE_FIND_DEVICE_MANAGER_ORGS = HTTP_URL_NEW + SERVICE_TYPE_MOBILEAPI_NEW + "findIndexDeviceManagerOrgs";//省市台账
    public static final String SERVICE_GET_FAULT_TYPE = HTTP_URL_NEW + SERVICE_TYPE_MOBILEAPI_NEW + "getDeviceGZ";//查询故障类型
    public static final String SERVICE_SAVE_DEVICE_REPAIR = HTTP_URL_NEW + SERVICE_TYPE_MOBILEAPI_NEW + "saveDeviceRepair";//提交申请
    public static final String SERVICE_GET_DEVICE_REPAIR_LIST = HTTP_URL_NEW + SERVICE_TYPE_MOBILEAPI_NEW + "getDeviceRepairList";//查询处理记录和审核列表
    public static final String SERVICE_GET_MY_APPLY_LIST = HTTP_URL_NEW + SERVICE_TYPE_MOBILEAPI_NEW + "getMyApplyList";//根据用户查询维修申请接口
    public static final String SERVICE_GET_DEVICE_APPLY_LIST = HTTP_URL_NEW + SERVICE_TYPE_MOBILEAPI_NEW + "getDeviceApplyList";//根据用户查询工器具申领列表接口
    public static final String SERVICE_GET_DEVICE_REPAIR_INFO = HTTP_URL_NEW + SERVICE_TYPE_MOBILEAPI_NEW + "getDeviceRepaireInfo";//获取检修事件详情
    public static final String SERVICE_SAVE_DEVICE_REPAIR_INFO = HTTP_URL_NEW + SERVICE_TYPE_MOBILEAPI_NEW + "saveDeviceRepairInfo";//维修更新状态
    public static final String SERVICE_DEVICE_APPLY = HTTP_URL_NEW + SERVICE_TYPE_MOBILEAPI_NEW + "deviceApply";//提交申请
    public static final String SERVICE_DEVICE_APPLY_APPROVE = HTTP_URL_NEW + SERVICE_TYPE_MOBILEAPI_NEW + "deviceApplyApprove";//审批申请
    public static final String SERVICE_DEVICE_BACK_APPLY = HTTP_URL_NEW + SERVICE_TYPE_MOBILEAPI_NEW + "deviceBackApply";//提交归还申请
    public static final String SERVICE_SAVE_USER_IDCARD = HTTP_URL_NEW + SERVICE_TYPE_MOBILEAPI_NEW + "saveUserIdcardForApp";//保存身份证信息接口
    /**
     * Like every line through SERVICE_ALLOCATE_LIST, this is built on the new base.
     */
    public static final String SERVICE_FIND_USER_EXCEPTION = HTTP_URL_NEW + SERVICE_TYPE_MOBILEAPI_NEW + "findUserExceptionPage";
    public static final String SERVICE_RECORD_VIDEO_OPERATION = HTTP_URL_NEW + SERVICE_TYPE_MOBILEAPI_NEW + "recordVideoOperation";
    public static final String SERVICE_CHECK_WORK_PLAN = HTTP_URL_NEW + SERVICE_TYPE_MOBILEAPI_NEW + "checkWorkPlan";
    public static final String SERVICE_SET_WORK_STATUS = HTTP_URL_NEW + SERVICE_TYPE_MOBILEAPI_NEW + "setWorkStatus";
    public static final String SERVICE_SAVE_APPLICATION = HTTP_URL_NEW + SERVICE_TYPE_MOBILEAPI_NEW + "saveApplication";//保存用户补录申请
    public static final String SERVICE_SELECT_APPLICATIONS = HTTP_URL_NEW +SERVICE_TYPE_MOBILEAPI_NEW+ "selectApplications";//查询用户补录申请
    public static final String SERVICE_DEAL_APPLICATIONS = HTTP_URL_NEW + SERVICE_TYPE_MOBILEAPI_NEW + "dealApplication";//处理用户补录申请
    public static final String SERVICE_CHECK_ACCOUNT_VALID = HTTP_URL_NEW + SERVICE_TYPE_MOBILEAPI_NEW + "checkAccountValid";//查询用户账号是否有效
    public static final String SERVICE_ALLOCATE_LIST = HTTP_URL_NEW + SERVICE_TYPE_MOBILEAPI_NEW + "getAllocateTaskList";

    /**
     * The password and phone endpoints drop the SERVICE_ prefix from the constant name but are
     * built from the same new base and prefix.
     */
    public static final String CHANGE_PWD = HTTP_URL_NEW + SERVICE_TYPE_MOBILEAPI_NEW + "changePasswordForApp";
    public static final String CHANGE_PHONE = HTTP_URL_NEW + SERVICE_TYPE_MOBILEAPI_NEW + "changePhoneForApp";

    /**
     * Broadcast action strings; sender and receiver match only on identical text, so both sides
     * must use these constants.
     */
    public static final String BROADCAST_NEW_TASK = "com.evtevia.jysoft.powermonitor.new.task";
    public static final String BROADCAST_SYNC_TASK = "com.evtevia.jysoft.powermonitor.sync.task";
    public static final String BROADCAST_START_INSPECT = "com.evtevia.jysoft.powermonitor.start.inspect";
    public static final String BROADCAST_STOP_INSPECT = "com.evtevia.jysoft.powermonitor.stop.inspect";
    public static final String BROADCAST_EXIT_APP = "com.evtevia.jysoft.powermonitor.exit.app";
    public static final String BROADCAST_CREATE_INSPECT = "com.evtevia.jysoft.powermonitor.create.inspect";
    /**
     * Named for a token that is no longer valid; the string only labels the broadcast and carries
     * no data by itself.
     */
    public static final String BROADCAST_TOKEN_INVALID = "com.evtevia.jysoft.powermonitor.token.invalid";
    public static final String BROADCAST_SUBMIT_FILE = "com.evtevia.jysoft.powermonitor.submit.file";
    public static final String BROADCAST_UPLOAD_WORKER_LOCATION = "com.evtevia.jysoft.powermonitor.upload.worker.location";
    public static final String BROADCAST_LOST_WORK_DURATION = "com.evtevia.jysoft.powermonitor.lost.work.duration";
    /**
     * Unlike the other broadcast names, this one is a single word after the package.
     */
    public static final String BROADCAST_SET_NOWORKING_STATUS = "com.evtevia.jysoft.powermonitor.noworking";//当前不在工作状态

    /**
     * Codes are strings, so compare them with equals; "1" and the int 1 never match.
     */
    public static final String ORG_TYPE_COMPANY = "1";//单位类型编码，公司
    public static final String ORG_TYPE_SUB_COMPANY = "2";//单位类型编码，分子公司

    public static final String ORG_TYPE_DEPARTMENT = "3";//单位类型编码，部门

    /**
     * The comments on "0" and "2" read as two different kinds of no; the three values have to be
     * told apart, not treated as a true/false pair.
     */
    public static final String SUBCOMPANY_FLG_FALSE = "0";//母公司标识，否
    public static final String SUBCOMPANY_FLG_TRUE = "1";//母公司标识，是
    public static final String SUBCOMPANY_FLG_OTHER = "2";//母公司标识，子公司

    /**
     * Career codes are not in label order: "0" means other and "6" means network information.
     */
    public static final String USER_CAREER_CODE_BIANDIAN = "1"; //用户职业编码，变电运行
    public static final String USER_CAREER_CODE_XIANLU = "2";  //用户职业编码，线路运行
    public static final String USER_CAREER_CODE_PEIDIAN = "3";  //用户职业编码，配电运行
    public static final String USER_CAREER_CODE_YINGXIAO = "4";  //用户职业编码，营销运行
    public static final String USER_CAREER_CODE_QITA = "0";  //用户职业编码，其他
    public static final String USER_CAREER_CODE_INTERNET_INFO = "6"; //用户职业编码，网络信息

    /**
     * Each name pairs with the code of the same suffix, e.g. USER_CAREER_CODE_XIANLU "2" goes with
     * USER_CAREER_NAME_XIANLU.
     */
    public static final String USER_CAREER_NAME_BIANDIAN = "变电";
    public static final String USER_CAREER_NAME_XIANLU = "线路";
    public static final String USER_CAREER_NAME_PEIDIAN = "配电";
    public static final String USER_CAREER_NAME_YINGXIAO = "营销";
    public static final String USER_CAREER_NAME_QITA = "其他";
    public static final String USER_CAREER_NAME_INTERNET_INFO = "网络信息";


    /**
     * Work ticket type codes as strings; compare them with equals. Sorted as text, "10" comes
     * before "2", so sort by number if order matters.
     */
    public static final String WORKNO_TYPE_CODE_YIPIAO = "1";  //一票
    public static final String WORKNO_TYPE_CODE_ERPIAO = "2";  //二票
    public static final String WORKNO_TYPE_CODE_DAIDIAN = "3";  //带电
    public static final String WORKNO_TYPE_CODE_DIYA = "4";  //低压
    public static final String WORKNO_TYPE_CODE_QIANGXIU = "5";  //抢修
    public static final String WORKNO_TYPE_CODE_KAPIAN = "6";  //卡片
    public static final String WORKNO_TYPE_CODE_CZP = "7";  //操作票
    public static final String WORKNO_TYPE_CODE_JJSG = "8";  //基建施工
    public static final String WORKNO_TYPE_CODE_PWA = "9";  //配网施工作业票
    /**
     * Code "10" belongs to the B-ticket name below, and "8" (JJSG) to the A-ticket name, even
     * though the comments here describe both in similar words.
     */
    public static final String WORKNO_TYPE_CODE_PWB = "10";  //基建施工作业票
    public static final String WORKNO_TYPE_CODE_DLTX = "11";  //电力通信工作票
    public static final String WORKNO_TYPE_CODE_DLJK = "12";  //电力监控工作票
    public static final String WORKNO_TYPE_CODE_INFO = "13";  //信息工作票
    public static final String WORKNO_TYPE_CODE_XXGZRWD = "14";  //信息工作任务单

    /**
     * Display labels paired with the codes above by suffix; the code is what is exchanged with the
     * server.
     */
    public static final String WORKNO_TYPE_NAME_YIPIAO = "一票";
    public static final String WORKNO_TYPE_NAME_ERPIAO = "二票";
    public static final String WORKNO_TYPE_NAME_DAIDIAN = "带电";
    public static final String WORKNO_TYPE_NAME_DIYA = "低压";
    public static final String WORKNO_TYPE_NAME_QIANGXIU = "抢修";
    public static final String WORKNO_TYPE_NAME_KAPIAN = "卡片";
    public static final String WORKNO_TYPE_NAME_CZP = "操作票";
    /**
     * The text ends in "A票", which sets it apart from the PWB label "基建施工作业B票".
     */
    public static final String WORKNO_TYPE_NAME_JJSG = "基建施工作业A票";
    public static final String WORKNO_TYPE_NAME_PWA = "配网施工作业票";
    public static final String WORKNO_TYPE_NAME_PWB = "基建施工作业B票";
    public static final String WORKNO_TYPE_NAME_DLTX = "电力通信工作票";
    public static final String WORKNO_TYPE_NAME_DLJK = "电力监控工作票";
    public static final String WORKNO_TYPE_NAME_INFO = "信息工作票";
    public static final String WORKNO_TYPE_NAME_XXGZRWD = "信息工作任务单";

    /**
     * Check-in states are ints, unlike most codes in this class, so they can be compared with ==.
     */
    public static final int CHECKIN_STATUS_WORK = 1; //签到状态，入场
    public static final int CHECKIN_STATUS_CLOSED = 2;  //签到状态，离场

    /**
     * Supervision states numbered 1 to 5 in the order listed; ints, compared with ==.
     */
    public static final int INSPECT_STATUS_CHECK = 1;  //监督状态，签到
    public static final int INSPECT_STATUS_ARRIVE = 2;  //监督状态，到达
    public static final int INSPECT_STATUS_UPLOADING = 3; //监督状态，上传中
    public static final int INSPECT_STATUS_LEAVE = 4; //监督状态，离场
    public static final int INSPECT_STATUS_PUBED = 5; //监督状态，结束

    /**
     * Ticket source codes are a separate set from the WORKNO_TYPE codes: here the
     * distribution-network ticket is "4", while WORKNO_TYPE_CODE_PWA is "9".
     */
    public static final String TICKET_SOURCE_LINSHI = "3"; //临时
    public static final String TICKET_SOURCE_NEIWANG = "1"; //信息工作票
    public static final String TICKET_SOURCE_PEIWANG = "4";  //配网施工作业票
    public static final String TICKET_SOURCE_JIJIAN = "2";  //基建施工作业票



    //新检修作业管理
    public static final String SERVER_TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";
    /**
     * Two-digit, zero-padded strings; "1" does not equal "01", so values must be padded the same
     * way before comparing.
     */
    public static final String RISK_LEVEL_ONE = "01";
    public static final String RISK_LEVEL_TWO = "02";
    public static final String RISK_LEVEL_THREE = "03";
    public static final String RISK_LEVEL_FOUR = "04";
    public static final String RISK_LEVEL_FIVE = "05";
    public static final String RISK_LEVEL_SIX = "06";
    /**
     * Yes is "1" and no is "2", not "0"; code that checks with "0" will never match.
     */
    public static final String SUPERVISION_YES = "1";
    public static final String SUPERVISION_NO = "2";
    /**
     * Marker that chooses between the new and old query APIs.
     */
    public static final String QUERY_TYPE_NEW = "1";//新版本查询接口标识
    public static final String QUERY_TYPE_OLD = "2";//旧版本查询接口标识

    //扫码搜索
    public static final String SEARCH_WORK_NO = "workNo";
    /**
     * Search field keys sent with scanned search text; they must match the server's field names
     * letter for letter.
     */
    public static final String SEARCH_PLACE = "place";
    public static final String SEARCH_WORKER_NAME = "workerName";
    public static final String SEARCH_CONTENT = "content";
    //模拟二维码
    public static final String QRCODE_PREFIX_WORKTASK = "PowerMonitor_wt";

    //防水帽,装置
    public static final String SCENE_EQUIP_YES = "1";
    /**
     * Yes/no flags for scene equipment as single-character strings; the online/offline codes below
     * are two characters, so "0" and "00" are different values.
     */
    public static final String SCENE_EQUIP_NO = "0";
    //防水帽
    public static final String SCENE_EQUIP_ONLINE = "00";//在线
    /**
     * Online is "00" and offline is "01", both two-character strings.
     */
    public static final String SCENE_EQUIP_OFFLINE = "01";//离线
    //装置,电池电量
    public static final String SCENE_EQUIP_ELECTRICITY_NORMAL = "1";//正常
    /**
     * Battery level codes: "1" normal, "2" low.
     */
    public static final String SCENE_EQUIP_ELECTRICITY_LOW = "2";//低电
    //人员离场状况
    public static final String SCENE_WORK_IN = "001";//人员在场
    /**
     * Presence codes are three-digit strings; "000" covers both not yet on site and no task
     * issued, so it cannot tell those two cases apart.
     */
    public static final String SCENE_WORK_OUT = "002";//已离场
    public static final String SCENE_WORK_OTHER = "000";//未入场状态和未下达工作任务状态

    /**
     * Power state as single letters; equals is case-sensitive, so "y" does not match POWER_ON.
     */
    public static final String POWER_ON = "Y";//开电
    public static final String POWER_OFF = "N";//停电

    //shareapreferences
    public static final String SUPERVISOR_LNG = "supervisor_lng";
    /**
     * SharedPreferences keys for a stored supervisor position; reads and writes must use the same
     * key.
     */
    public static final String SUPERVISOR_LAT = "supervisor_lat";

    /**
     * Outcomes of an unbind request: "0" not handled, "1" agreed, "2" refused.
     */
    public static final String UNBUNDLING_NO_PROCESS = "0";//0.未处理
    public static final String UNBUNDLING_AGREE = "1";//1.同意
    public static final String UNBUNDLING_UNAGREE = "2";//2.不同意

    //单位职能
    public static final String ROLE_CODE_TEAM_WORKER = "teamWorker";//工作负责人
    /**
     * Role codes are compared as case-sensitive text; this one is all lower case ("teamleader"),
     * unlike the camelCase "teamWorker", so it has to be written exactly as shown.
     */
    public static final String ROLE_CODE_TEAM_LEADER = "teamleader";//班组长
    public static final String ROLE_CODE_SUPERVISION_LEADER = "supervisionLeader";//监督领导
    public static final String ROLE_CODE_SUPERVISOR = "supervisor";//监督队员
    public static final String ROLE_CODE_MANAGER = "manager";//管理人员
    public static final String ROLE_CODE_OP_WORKER = "opworker";//操作负责人
    public static final String ROLE_CODE_DEVICE_MANAGER = "deviceManager";//设备管理员
    public static final String ROLE_CODE_ACCOUNT_MANAGER = "accountManager";//账号管理员

    /**
     * Display names paired with the role codes above by suffix; the leader and member labels use
     * 督察 while the code comments say 监督.
     */
    public static final String ROLE_NAME_TEAM_WORKER = "工作负责人";//工作负责人
    public static final String ROLE_NAME_TEAM_LEADER = "班组长";//班组长
    public static final String ROLE_NAME_SUPERVISION_LEADER = "督察领导";//监督领导
    public static final String ROLE_NAME_SUPERVISOR = "督察队员";//监督队员
    public static final String ROLE_NAME_MANAGER = "管理人员";//管理人员
    public static final String ROLE_NAME_OP_WORKER = "操作负责人";//操作负责人
    public static final String ROLE_NAME_DEVICE_MANAGER = "设备管理人员";//设备管理员
    public static final String ROLE_NAME_ACCOUNT_MANAGER = "账号管理员";//账号管理员



}
