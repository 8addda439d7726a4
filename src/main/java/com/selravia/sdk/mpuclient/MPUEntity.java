/*
 * Ties a Context to the process-wide MPUHandler, CameraThread, LoginHandler, MCUEntity and
 * FileUploadService, so callers can drive login, camera, recording, talk streams and uploads from
 * one object. The constructor copies overlay-text and alias settings from the application
 * preferences into static fields that every instance shares. login saves the address and
 * fixed-address flag that createDC later reads. When both user and epid are set, it also logs into
 * MCUEntity and starts the upload service before starting the MPU login. A connect-state callback
 * reaches MCUEntity only if it is set before login.
 */
package com.selravia.sdk.mpuclient;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.selravia.sdk.base.BaseApplication;
import com.selravia.sdk.base.GlobalHelper;
import com.selravia.sdk.callbacks.ConnectStateCallback;
import com.selravia.sdk.filemanager.MyCustomFile;
import com.selravia.sdk.focus.CameraView;
import com.selravia.sdk.mcuclient.MCUEntity;
import com.selravia.sdk.mpu.CameraThread;
import com.selravia.sdk.mpu.MPUHandler;
import com.selravia.sdk.net.Dc7Client;
import com.selravia.sdk.net.LoginHandler;
import com.selravia.sdk.net.NetClient;
import com.selravia.sdk.net.utils.LoginInfo;
import com.selravia.sdk.net.utils.MediaType;
import com.selravia.sdk.net.utils.PUParam;
import com.selravia.sdk.net.utils.XmlParser;
import com.selravia.sdk.service.FileUploadService;
import com.selravia.sdk.team.TeamInfo;
import com.selravia.sdk.utils.ACommonMethod;
import com.selravia.sdk.utils.TalkStateManager;
import com.selravia.sdk.utils.VideoParam;

import org.w3c.dom.Node;

public class MPUEntity {
    private static final String TAG = "MPUEntity";

    public static final boolean g_debugMode3 = false; //only use for debug.

    private static volatile boolean previewFormatChanged = false;

    public static boolean g_initLibAddCharacterSuccess = false;

    /**
     * Built once at class load from ACommonMethod.MY_INTER_SDCARD plus "/MPUSDK".
     */
    public static String ROOT = ACommonMethod.MY_INTER_SDCARD + "/MPUSDK";
    public static SharedPreferences preference = null;

    /**
     * These defaults hold only until an instance is constructed, which overwrites them from the
     * preferences.
     */
    public static boolean g_addText = false;
    public static String g_selfAlias = null;
    public static String g_cameraAlias = null;
    public static String g_textAdd = "setted text";

    private static boolean loginRepeat = true;

    private MPUHandler handler = null;

    private boolean fixAddr = true;
    private String addr = null;
    private Context context;
    private NetClient client;

    public MPUEntity(Context context) {
        this.context = context;
        this.handler = MPUHandler.getInstance();
        // Every construction reassigns this static reference, so all instances use the value set
        // by the latest construction.
        preference = BaseApplication.preferences;
        this.client = GlobalHelper.getClient();

        g_addText = preference.getBoolean("g_addText", false);
        g_textAdd = preference.getString("g_textAdd", "setted text");
        g_selfAlias = preference.getString("key_pu_name", null);
        g_cameraAlias = preference.getString("key_camera1_name", null);
    }

    public void login(LoginInfo info) {
        // addr and fixAddr are saved before addDefaultInfo runs, so createDC later uses the
        // address exactly as the caller passed it.
        this.addr = info.addr;
        this.fixAddr = info.isFixAddr;
        info.addDefaultInfo();
        // The MCU login runs only when user and epid are both non-null after defaults are added;
        // the MPU login at the end runs in either case.
        if (info.user != null && info.epid != null) {
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(BaseApplication.appContext);
            // commit writes epid to the default shared preferences synchronously, before the MCU
            // login starts.
            sp.edit().putString("epid", info.epid).commit();
            // The MCU gets its own LoginInfo and a fresh PUParam that holds only the puid, so no
            // param object is shared with the MPU login.
            LoginInfo mcuInfo = new LoginInfo();
            mcuInfo.param = new PUParam();
            mcuInfo.param.puid = info.param.puid;
            mcuInfo.addr = info.addr;
            mcuInfo.port = info.port;
            mcuInfo.isFixAddr = info.isFixAddr;
            mcuInfo.password = info.password;
            mcuInfo.epid = info.epid;
            mcuInfo.user = info.user;
            startMcuLogin(mcuInfo);
        }
        LoginHandler.loginMpu(this.context, info);
    }

    public boolean isLogined() {
        return this.handler.isConnected();
    }

    public void closeAudioDc7() {
        // Each "meetting_talk" client, input or output, is removed only if found; MediaType.IA is
        // disabled in every case.
        Dc7Client temp = TalkStateManager.getInstance().findIaByType("meetting_talk");
        if (temp != null) {
            TalkStateManager.getInstance().removeIa(temp);
        }
        temp = TalkStateManager.getInstance().findOaByType("meetting_talk");
        if (temp != null) {
            TalkStateManager.getInstance().removeOa(temp);
        }
        MediaType.IA.enabled = false;
    }

    /**
     * Builds the LoginInfo for a push-mode OA talk stream from the server reply in root and
     * returns the result of handler.startStream, or -1 when the Port value cannot be parsed as an
     * integer.
     */
    public int createDC(Node root, Context context, TeamInfo currentTeam, String puID) {
        String optID;
        LoginInfo info;
        // True when the team type is the string "0", whatever instance holds it.
        Boolean isGroup = "0".equals(currentTeam.type);
        // Team type "0" selects group talk and any other type selects meeting talk; the chosen ID
        // goes into both chData and object.
        optID = isGroup ?
                "CTL_OA_StartGroupTalk_PushMode" : "CTL_OA_StartMeetingTalk_PushMode";
        info = new LoginInfo();
        // With a fixed address the login address is reused and the reply's IP value is ignored.
        info.addr = this.fixAddr ? this.addr
                : XmlParser.getValue(root, "IP");
        try {
            info.port = Integer.parseInt(XmlParser.getValue(
                    root, "Port"));
        } catch (final Exception e1) {
            return -1;
        }
        info.token = XmlParser.getValue(root, "Token");
        info.resType = MediaType.valueOf("OA");
        // For puID "P1" the channel ID becomes "P1:OA:0".
        info.chID = String.format("%s:%s:%d", puID, "OA", 0);
        info.chData = MPUHandler.buildChData(optID, 1,
                "ADPCM");
        info.object = optID;
        return this.handler.startStream(info, currentTeam);
    }

    public void logout() {
        LoginHandler.logoutMpu(true);
    }

    public void setCallback(MPUHandler.MPUCallback callback) {
        this.handler.setMPUCallback(callback);
    }

    public void openCamera(CameraView surfaceView, VideoParam param) {
        this.handler.startPreview(surfaceView, param);
    }

    public void stopRecord() {
        this.handler.stopRecord();
    }

    public void startRecord(String path) {
        this.handler.startRecord(path);
    }

    public void takePicture(String fileName, CameraThread.SystemTakePictureCallback callback) {
        CameraThread.getInstance().takePhoto(fileName, callback, false);
    }

    /**
     * The flag is static and volatile, so a value set on one thread is seen by readers on any
     * thread.
     */
    public static void changePreviewFormat(boolean value) {
        previewFormatChanged = value;
    }

    public static boolean getChangePreviewFormat() {
        return MPUEntity.previewFormatChanged;
    }

    public void closeCamera() {
        CameraThread ct = CameraThread.getInstance();

        // The view is detached in both branches; an idle camera thread is released asynchronously,
        // while a running one restarts its preview.
        ct.setCameraView(null);
        if (!ct.isRunning()) {
            ct.releaseAsync();
            return;
        } else {
            ct.restartPreview();
            return;
        }
    }

    public void switchCamera(int id, VideoParam param) {
        CameraThread ct = CameraThread.getInstance();
        ct.switchCamera(id, param);
    }

    public void setUploadVideoEnable(boolean isEnable) {
        CameraThread.getInstance().setFrameEnabled(isEnable);
    }

    public void cleanLogin() {
        LoginHandler.logoutAndClearNotifications(this.context);
    }

    public void setP2PConnectCB(MPUHandler.P2PConnectCallback callback) {
        this.handler.setP2PConnectCallback(callback);
    }

    /**
     * Kept so startMcuLogin can hand the same callback to MCUEntity; set it before login, or the
     * MCU side receives null.
     */
    private ConnectStateCallback connectStateCallback;

    public void setConnectStateCallback(ConnectStateCallback callback) {
        this.connectStateCallback = callback;
        LoginHandler.setConnectStateCallback(callback);
    }

    public void setMpuDCErrorCallback(MPUHandler.DcErrorCallback callback) {
        this.handler.setDcErrorCallback(callback);
    }

    public static boolean isLoginRepeat() {
        return loginRepeat;
    }

    /**
     * Static and true by default, so one value is shared by all instances.
     */
    public static void setLoginRepeat(boolean loginRepeat) {
        MPUEntity.loginRepeat = loginRepeat;
    }

    /**
     * The callback is set before MCUEntity.login so that login's state changes reach it;
     * FileUploadService is started after the login call.
     */
    private void startMcuLogin(LoginInfo loginInfo) {
        MCUEntity client = MCUEntity.getInstance(context);
        client.setConnectStateCallback(this.connectStateCallback);
        client.login(loginInfo);
        MCUEntity.setLoginRepeat(true);
        this.context.startService(new Intent(context, FileUploadService.class));
    }

    public void uploadFile(MyCustomFile file) {
        // Queues through the service's static enqueue; the service itself is started only in
        // startMcuLogin.
        FileUploadService.enqueue(file);
    }
}
