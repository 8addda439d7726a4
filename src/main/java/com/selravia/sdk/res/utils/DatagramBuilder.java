/*
 * Fills the XML template asset datagramPre.xml by swapping fixed placeholder tokens for live
 * values, and returns the result as a string. The values come from several places: the static
 * watermark flags below, the snapshot settings that SnapshotScheduler loads into its static
 * fields, the current camera's saved video resolution, and the platform login address. The PUParam
 * passed in supplies the rest, with device or Wi-Fi defaults where one of its fields is missing.
 * Each call rereads the asset and every source, so a change to a static flag shows up in the next
 * datagram built.
 */
package com.selravia.sdk.res.utils;

import android.content.Context;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.selravia.sdk.base.BaseApplication;
import com.selravia.sdk.common.CameraUtils;
import com.selravia.sdk.mpu.CameraChannelManager;
import com.selravia.sdk.mpu.SnapshotScheduler;
import com.selravia.sdk.net.LoginHandler;
import com.selravia.sdk.net.utils.FileOperation;
import com.selravia.sdk.net.utils.NetworkUtils;
import com.selravia.sdk.net.utils.PUParam;
import com.selravia.sdk.utils.ACommonMethod;
import com.selravia.sdk.utils.BlankChecker;
import com.selravia.sdk.utils.VideoParam;

/**
 * 资源数据报文填充
 */
public class DatagramBuilder {
	/** 默认配置参数 */
	public static boolean addText = false; // 是否添加文字水印
	public static String pendingText = null;
	public static String pendingFilePath = null;
	/** 文字水印内容，默认是“setted text” */
	public static String textToAdd = "setted text";
	/** 图片默认是否添加时间 */
	public static boolean addTime = true;
	/** 图片默认是否添加gps坐标 */
	public static boolean addGps = true;

	/***
	 * 填充资源的数据包
	 * 
	 * @param param
	 *            PU参数
	 * @return 填充后的包
	 */
	public static String buildDatagram(PUParam param) {
		Context context = BaseApplication.appContext;
		// Each placeholder below is replaced by plain String.replace, so every occurrence is
		// substituted; values other than the watermark text and device names go in without XML
		// escaping.
		String oDatagram = FileOperation.readAsset(context, "datagramPre.xml", "utf-8");
		String modifiedDatagram = oDatagram;
		String nowDatagram;
		// Booleans are written as "1" or "0"; for example, addText false and addGps true give 0
		// for g_addText and 1 for g_addGPS.
		nowDatagram = modifiedDatagram.replace("g_addText", addText ? "1" : "0");
		modifiedDatagram = nowDatagram;
		// Of these four values only the watermark text is HTML-encoded, so a text such as a&b
		// lands in the XML as a&amp;b.
		nowDatagram = modifiedDatagram.replace("g_textAdd", TextUtils.htmlEncode(textToAdd));
		modifiedDatagram = nowDatagram;
		nowDatagram = modifiedDatagram.replace("g_addGPS", addGps ? "1" : "0");
		modifiedDatagram = nowDatagram;
		nowDatagram = modifiedDatagram.replace("g_addTime", addTime ? "1" : "0");
		modifiedDatagram = nowDatagram;
		SnapshotScheduler snapshotParams = SnapshotScheduler.getInstance(context);
		// loadSettings must run before the reads below, because interval1, interval2, times,
		// quality and height are static fields that it fills.
		snapshotParams.loadSettings();
		// This token must be replaced before the shorter SNAPSHOT_RESOLUTION token further down.
		// Done the other way round, that replacement would also hit this longer token and leave
		// text such as 720P_SETS, so the resolution list would never be inserted.
		nowDatagram = modifiedDatagram.replace("SNAPSHOT_RESOLUTION_SETS", "<Resolution>CIF</Resolution>\n<Resolution>VGA</Resolution>\n<Resolution>720P</Resolution>");
		modifiedDatagram = nowDatagram;
		nowDatagram = modifiedDatagram.replace("SNAPSHOT_INTERVAL1", SnapshotScheduler.interval1 + "");
		modifiedDatagram = nowDatagram;
		nowDatagram = modifiedDatagram.replace("SNAPSHOT_INTERVAL2", SnapshotScheduler.interval2 + "");
		modifiedDatagram = nowDatagram;
		nowDatagram = modifiedDatagram.replace("SNAPSHOT_TIMES", SnapshotScheduler.times + "");
		modifiedDatagram = nowDatagram;
		nowDatagram = modifiedDatagram.replace("SNAPSHOT_QUALITY", SnapshotScheduler.quality + "");
		modifiedDatagram = nowDatagram;
		// Maps the snapshot height to a label: 480 gives VGA and 288 gives CIF. Any other height,
		// such as 720 or 1080, stays 720P.
		String snapshotResolutionLabel = "720P";
		if (SnapshotScheduler.height == 480)
			snapshotResolutionLabel = "VGA";
		else if (SnapshotScheduler.height == 288) snapshotResolutionLabel = "CIF";
		nowDatagram = modifiedDatagram.replace("SNAPSHOT_RESOLUTION", snapshotResolutionLabel);
		modifiedDatagram = nowDatagram;

		// 录像分辨率
		int cameraId = CameraChannelManager.getCurrentCameraId(context);
		// The preference key is per camera, so camera id 1 reads camera1_userinterface_resolution.
		// If that key is unset, the VideoParam default is used before CameraUtils turns the value
		// into the label written for ivResolution.
		String videoKey = "camera" + cameraId + "_userinterface_resolution";
		String videoResolution = PreferenceManager.getDefaultSharedPreferences(context).getString(videoKey,
				VideoParam.default_userinterface_resolution);
		videoResolution = CameraUtils.resolutionLabel(videoResolution);
		nowDatagram = modifiedDatagram.replace("ivResolution", videoResolution);
		modifiedDatagram = nowDatagram;

		// 终端总平台地址
		nowDatagram = modifiedDatagram.replace("g_PlatformAddr", LoginHandler.mpuLoginInfo.addr + ":" + LoginHandler.mpuLoginInfo.port);
		modifiedDatagram = nowDatagram;
		// 无线IP
		nowDatagram = modifiedDatagram.replace("g_IP", BlankChecker.isBlank(param.ip) ? NetworkUtils.getWifiIp(context) : param.ip);
		modifiedDatagram = nowDatagram;
		nowDatagram = modifiedDatagram.replace("g_Netmask", BlankChecker.isBlank(param.netmask) ? NetworkUtils.getWifiNetmask(context) : param.netmask);
		modifiedDatagram = nowDatagram;
		nowDatagram = modifiedDatagram.replace("g_Gateway", BlankChecker.isBlank(param.gateway) ? NetworkUtils.getWifiGateway(context) : param.gateway);
		modifiedDatagram = nowDatagram;
		// 终端信息
		nowDatagram = modifiedDatagram.replace("g_SoftwareVersion", param.softwareVer == null ? ACommonMethod.getVersion() : param.softwareVer);
		modifiedDatagram = nowDatagram;
		nowDatagram = modifiedDatagram.replace("g_HardwareVersion", param.hardwareVer == null ? android.os.Build.DEVICE : param.hardwareVer);
		modifiedDatagram = nowDatagram;
		// The model always carries an Android- prefix; for example, hardwareModel X1 becomes
		// Android-X1.
		nowDatagram = modifiedDatagram.replace("g_HardwareModel", param.hardwareModel == null ? "Android-" + android.os.Build.HARDWARE
				: "Android-" + param.hardwareModel);
		modifiedDatagram = nowDatagram;
		// When puName is null, the device ID is used as the name. The same fallback applies to
		// g_ResDescSetsName and to a null puDesc.
		String dspDefaultPuName = param.puName == null ? ACommonMethod.getDeviceId(BaseApplication.appContext) : param.puName;

		nowDatagram = modifiedDatagram.replace("g_CommonDesc", TextUtils.htmlEncode(dspDefaultPuName));
		modifiedDatagram = nowDatagram;
		nowDatagram = modifiedDatagram.replace("g_PUID",
				param.puid == null ? ACommonMethod.getPuid(context) : param.puid);

		modifiedDatagram = nowDatagram;
		nowDatagram = modifiedDatagram.replace("g_ResDescSetsName", TextUtils.htmlEncode(
				param.puName == null ? ACommonMethod.getDeviceId(BaseApplication.appContext) : param.puName));
		modifiedDatagram = nowDatagram;
		nowDatagram = modifiedDatagram.replace("g_ResDescSetsDesc", TextUtils.htmlEncode(
				param.puDesc == null ? ACommonMethod.getDeviceId(BaseApplication.appContext) : param.puDesc));
		modifiedDatagram = nowDatagram;

		nowDatagram = modifiedDatagram.replace("g_Model", param.devModel == null ? android.os.Build.MODEL : param.devModel);
		modifiedDatagram = nowDatagram;
		// camName, speakerName, micName, storagerName and producerID have no fallback and must be
		// non-null, because String.replace throws NullPointerException for a null replacement.
		nowDatagram = modifiedDatagram.replace("g_Camera", param.camName);
		modifiedDatagram = nowDatagram;
		nowDatagram = modifiedDatagram.replace("g_Speaker", param.speakerName);
		modifiedDatagram = nowDatagram;
		nowDatagram = modifiedDatagram.replace("g_Microphone", param.micName);
		modifiedDatagram = nowDatagram;
		nowDatagram = modifiedDatagram.replace("g_Storage", param.storagerName);
		modifiedDatagram = nowDatagram;
		nowDatagram = modifiedDatagram.replace("g_ProducerID", param.producerID);
		modifiedDatagram = nowDatagram;
		// g_DeviceID always takes the device ID, whatever PUParam holds.
		nowDatagram = modifiedDatagram.replace("g_DeviceID", ACommonMethod.getDeviceId(BaseApplication.appContext));

		return nowDatagram;
	}

}
