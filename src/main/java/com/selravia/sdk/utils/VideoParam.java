/*
 * Holds one camera's video settings in a string-keyed map, alongside shared constants used as
 * SharedPreferences keys and defaults. initCameraResolution seeds the preferences once, picking
 * each camera's preview and snapshot sizes from the comma-separated lists in CameraUtils.
 * getCamera0Param and getCamera1Param later read those preferences back, split "WxH" strings into
 * integer widths and heights, and store them in a fresh instance under the PICTURE_*, PREVIEW_*
 * and bit_rate keys. Callers read values through getIntParam and getBooleanParam, which fall back
 * to a default only when a key is absent.
 */
package com.selravia.sdk.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;

import com.selravia.sdk.base.BaseApplication;
import com.selravia.sdk.common.CameraUtils;
import com.selravia.sdk.mcu.VideoCodecType;

import java.util.HashMap;
import java.util.Map;

/** manage CAMERA's params
 */
public class VideoParam {
	
    /**
     * Codec descriptors with their MIME types; only the H.265 one names specific decoder
     * components, and the H.264 one passes null.
     */
    public static final VideoCodecType videoDecodeFmtH264 = new VideoCodecType("h.264","video/avc",null);
    public static final VideoCodecType videoDecodeFmtH265 = new VideoCodecType("h.265","video/hevc", 
    		new String[]{"OMX.google.hevc.decoder","OMX.qcom.video.decoder.hevc"});
    /**
     * Startup defaults; default_bite_rate is written to, and parsed back from, the bit-rate
     * preferences as a decimal string.
     */
    public static int default_frame_rate = 13;
    public static int default_bite_rate = 1500;
    public static int default_width = 640;
    public static int default_height = 480;
    public static int max_frame_rate = 30;
    public static int default_I_frame_interval_cif = 10;
    public static int default_I_frame_interval_other = 5;
    public static String default_userinterface_resolution = "640x480";
    /**
     * The snapshot size defaults to the same "640x480" text as the preview size, and is the
     * fallback when camera0 has no stored snapshot size.
     */
    private static final String defaultSnapshotResolution = default_userinterface_resolution;
    
    /**
     * Parallel to hdmi_input_resolution_options_ui: the same index picks the raw "WxH" value and
     * its display label, and getCamera1Param indexes this raw array with
     * BaseApplication.g_hdmi_input_resolution_index.
     */
    public final static String[] hdmi_input_resolution_options = new String[]{
    	"1280x720","1920x1080"
    };
    public final static String[] hdmi_input_resolution_options_ui = new String[]{
    	"1280x720(支持50或60帧)","1920x1080(只支持25帧)"
    };

    public static final String RESOLUTION_D1 = "D1";
    public static final String RESOLUTION_D1_DEVIDE3 = "D1/3";
    public static final String RESOLUTION_CIF = "CIF";
    public static final String RESOLUTION_QCIF = "QCIF";
    public static final String RESOLUTION_VGA = "VGA";
    public static final String RESOLUTION_QVGA = "QVGA";
    public static final String STREAM_MOBILE_3G = "MOBILE3G";
    public static final String STREAM_HD = "HD";
    public static final String STREAM_REALTIME = "REALTIME";
    public static final String STREAM_TRANSCODE = "TRANSCODE";
    public static final String PUNAME = "Android";
    
    public final static boolean default_fix_addr = true;
    
    /*Key Of SharedPreference Or Parameters*/
    public final static String user_name = "user_name";
    public final static String password = "password";
    public final static String addr = "addr";
    public final static String pu_desc = "pu_desc";
    public final static String allow_direct_connection = "allow_direct_connection";
    public final static String ptz_ctrl_type = "ptz_ctrl_type";
    public static final String device_id_key = "device_id_key";
    public static final String service_name = "service_name";
    public static final String message_port = "message_port";
    public static final String epid = "epid";
    public static final String sg_name = "sg_name";
    public static final String pu_name = "pu_name";
    public static final String oa_name = "oa_name";
    public static final String ia_name = "ia_name";
    public static final String gps_name = "gps_name";
    public static final String save_service = "save_service";
    public static final String bit_rate = "bit_rate";
    public static final String frame_rate = "frame_rate";
    public static final String delay = "delay";
    public static final String port = "port";
    public static final String resolution = "resolution";
    public static final String alg = "alg";
    public static final String server = "server";
    public static final String puid = "puid";
    public static final String other = "other";
    public static final String CAMERA_ID = "CAMERA_ID";
    public static final String PICTURE_WIDTH = "picture_width";
    public static final String PICTURE_HEIGHT = "picture_height";
    public static final String PREVIEW_WIDTH = "preview_width";
    public static final String PREVIEW_HEIGHT = "preview_height";
    public static final String LOCAL_ROTATE_DEGREE = "local_rotate_degree";
    public static final String REMOTE_ROTATE_DEGREE = "remote_rotate_degree";
    public static final String ffmpeg_decode_status = "ffmpeg_decode_status";
    public static final String auto_record = "auto_record";
    public static final String record_interval = "record_interval";
    public static final String auto_rerecord = "auto_rerecord";
    public static final String auto_endcall = "auto_endcall";
    public static final String record_auto_upload = "record_auto_upload";
    public static final String press_talk = "press_talk";
    public static final String multip = "x";
    public static final String share_accounts = "share_accounts";
    public static final String audio_encoder = "audio_encoder";
    public static final String audio_decoder = "audio_decoder";
    public static final String use_soft_decoder = "use_soft_decoder";
    public static final String use_software_encoder = "use_software_encoder";
    public static final String fix_addr = "fix_addr";
    public static final String stream_type = "stream_type";
	public static final String modify_tab = "modify_tab";
	public static final String video_add_time_gps = "video_add_time_gps";
	public static final String portrait_collect = "portrait_collect";
	public static final String use_p2p_mode = "use_p2p_mode";
	
	/****snapshot only*******/
	public static final String snapshot_auto_upload = "snapshot_auto_upload";
	public static final String snapshot_add_time_gps = "snapshot_add_time_gps";
	public static final String continuation_snapshot_number = "continuation_snapshot_number";
	
	public static final String text_add = "g_textAdd";
	public static final String add_time = "g_addTime";
	public static final String add_gps = "g_addGPS";
	public static final String add_text = "g_addText";
	
	/**
	 * flush_state_int_key names the entry in a VideoParam, and current_flush_state is the
	 * preference it is copied from; the constants below are 0, 1 and 2, and a missing preference
	 * reads as 0.
	 */
	public static final String flush_state_int_key = "flush_state_int_key";
	public static final String current_flush_state = "current_flush_state";
	public static final int flush_auto = 0;
	public static final int flush_open = 1;
	public static final int flush_close= 2;
	
	/**
	 * Separates entries in the CameraUtils size lists; initCameraResolution falls back to the text
	 * before the first one.
	 */
	public static final String resolution_cut_str = ",";
	
	/**
	 * Per-camera preference keys; the camera0 and camera1 values are seeded by
	 * initCameraResolution and read by getCamera0Param and getCamera1Param.
	 */
	public static final String camera0_userinterface_resolution = "camera0_userinterface_resolution";
	public static final String camera0_snapshot_resolution = "camera0_snapshot_resolution";
	public static final String camera0_userinterface_bit_rate = "camera0_userinterface_bit_rate";
	
	public static final String camera1_userinterface_resolution = "camera1_userinterface_resolution";
	public static final String camera1_snapshot_resolution = "camera1_snapshot_resolution";
	public static final String camera1_userinterface_bit_rate = "camera1_userinterface_bit_rate";
	public static final String camera1_max_resolution = "camera1_max_resolution";
	public static final String camera1_enable_native_resolution = "camera1_enable_native_resolution";
	
	public static final String camera2_userinterface_resolution = "camera2_userinterface_resolution";
	public static final String camera2_userinterface_bit_rate = "camera2_userinterface_bit_rate";
	
    /**
     * Set by each factory method: true for camera 0, and true for camera 1 unless the device
     * manufacturer is "cr_chip".
     */
    public boolean enableCameraNativeResolution=false;
    public int cameraId=0;
	/**
	 * Instance values keyed by the string constants above; ints and booleans are boxed on the way
	 * in through putParam's Object parameter.
	 */
	private Map<String, Object> params = new HashMap<String, Object>();
	
	public void putParam(String key, Object param){
		params.put(key, param);
	}
	
	public Object getParam( String key){
		return params.get(key);
	}
	
	/**
	 * Returns defaultValue only when the key is absent or mapped to null; a stored value of
	 * another type, such as a String, makes the Integer cast throw ClassCastException.
	 */
	public int getIntParam(String key, int defaultValue){
		Object param = getParam(key);
		return (param != null) ? ((Integer) param).intValue() : defaultValue;
	}
	
	/**
	 * Same rule as getIntParam, with a cast to Boolean.
	 */
	public boolean getBooleanParam( String key, boolean defaultValue){
		Object param = getParam(key);
		return (param != null) ? ((Boolean) param).booleanValue() : defaultValue;
	}

	/**
	 * Seeds preferences on first use. pu_name gets the device ID when missing, independently of
	 * the rest. All camera0 and camera1 resolution and bit-rate keys are written together, and
	 * only when camera0_userinterface_resolution is absent, so an existing value for that key
	 * leaves the others untouched.
	 */
	public static void initCameraResolution(Context context){
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor edit = sp.edit();
		{
			String puName = sp.getString(VideoParam.pu_name, null);
			if(puName==null){
				// commit writes each value synchronously before the method continues.
				edit.putString(VideoParam.pu_name,ACommonMethod.getDeviceId(context)).commit();
			}
		}		
		
		String back = sp.getString(VideoParam.camera0_userinterface_resolution, null);
		if(back==null){
			// use the default resolution if supported, otherwise the first listed size
			if(CameraUtils.backPreviewSizes.contains(default_userinterface_resolution))
				edit.putString(VideoParam.camera0_userinterface_resolution, default_userinterface_resolution).commit();
			else
				edit.putString(VideoParam.camera0_userinterface_resolution, CameraUtils.backPreviewSizes.substring(0,CameraUtils.backPreviewSizes.indexOf(VideoParam.resolution_cut_str))).commit();
			
			// Example: with backPictureSizes "2048x1536,1280x720" the default is not found, and
			// "2048x1536", the text before the first comma, is stored.
			if(CameraUtils.backPictureSizes.contains(defaultSnapshotResolution))
				edit.putString(VideoParam.camera0_snapshot_resolution, defaultSnapshotResolution).commit();
			else
				edit.putString(VideoParam.camera0_snapshot_resolution, CameraUtils.backPictureSizes.substring(0,CameraUtils.backPictureSizes.indexOf(VideoParam.resolution_cut_str))).commit();
			
			// Bit rates are stored as decimal strings such as "1500", which the getters parse back
			// with Integer.parseInt.
			edit.putString(VideoParam.camera0_userinterface_bit_rate, ""+VideoParam.default_bite_rate).commit();
			
			// The front-camera lists feed the camera1 keys the same way the back-camera lists feed
			// camera0.
			if(CameraUtils.frontPreviewSizes.contains(default_userinterface_resolution))
				edit.putString(VideoParam.camera1_userinterface_resolution, default_userinterface_resolution).commit();
			else
				edit.putString(VideoParam.camera1_userinterface_resolution, CameraUtils.frontPreviewSizes.substring(0,CameraUtils.frontPreviewSizes.indexOf(VideoParam.resolution_cut_str))).commit();
			
			if(CameraUtils.frontPictureSizes.contains(defaultSnapshotResolution))
				edit.putString(VideoParam.camera1_snapshot_resolution, defaultSnapshotResolution).commit();
			else
				edit.putString(VideoParam.camera1_snapshot_resolution, CameraUtils.frontPictureSizes.substring(0,CameraUtils.frontPictureSizes.indexOf(VideoParam.resolution_cut_str))).commit();
			edit.putString(VideoParam.camera1_userinterface_bit_rate, ""+VideoParam.default_bite_rate).commit();			
		}	
	}
	
	/**
	 * Builds camera 0 settings from preferences, with width and height taken by splitting the
	 * stored "WxH" text on "x". Example: "1280x720" yields width 1280 and height 720.
	 */
	public static VideoParam getCamera0Param(Context context){
		VideoParam videoparam = new VideoParam();
		videoparam.enableCameraNativeResolution = true;
		SharedPreferences appInf = PreferenceManager.getDefaultSharedPreferences(context);
        videoparam.putParam(VideoParam.CAMERA_ID, 0);
		// With portrait_collect on, both local and remote rotation are 90 degrees; otherwise both
		// are 0.
		if(appInf.getBoolean(portrait_collect, false)){
        	videoparam.putParam(VideoParam.LOCAL_ROTATE_DEGREE, 90);
        	videoparam.putParam(VideoParam.REMOTE_ROTATE_DEGREE, 90);
        }else{
        	videoparam.putParam(VideoParam.LOCAL_ROTATE_DEGREE, 0);
        	videoparam.putParam(VideoParam.REMOTE_ROTATE_DEGREE, 0);
        }

		// A missing flush preference becomes 0, the flush_auto value.
		videoparam.putParam( VideoParam.flush_state_int_key, appInf.getInt( VideoParam.current_flush_state, 0) );
		
		// Falls back to defaultSnapshotResolution when the key is missing; a stored value without
		// "x" or with non-numeric parts makes the array access or parseInt throw.
		String[] wh = appInf.getString(VideoParam.camera0_snapshot_resolution, defaultSnapshotResolution).split("x");
		int[] size = new int[]{Integer.parseInt(wh[0]),Integer.parseInt(wh[1])};

		videoparam.putParam(VideoParam.PICTURE_WIDTH, size[0]);
		videoparam.putParam(VideoParam.PICTURE_HEIGHT, size[1]);
		wh = appInf.getString(VideoParam.camera0_userinterface_resolution, VideoParam.default_userinterface_resolution).split("x");
		size = new int[]{Integer.parseInt(wh[0]),Integer.parseInt(wh[1])};
		videoparam.putParam(VideoParam.PREVIEW_WIDTH, size[0]);
		videoparam.putParam(VideoParam.PREVIEW_HEIGHT, size[1]);
		// The bit rate is read as a String preference and parsed, so the key must hold a decimal
		// string like the one initCameraResolution writes.
		videoparam.putParam(VideoParam.bit_rate, Integer.parseInt(appInf.getString(VideoParam.camera0_userinterface_bit_rate, VideoParam.default_bite_rate+"")));
		
		return videoparam;
	}
	
	/**
	 * Reads camera 1 settings like getCamera0Param, but rotation is 0 whatever portrait_collect
	 * holds, and the snapshot size has no default.
	 */
	public static VideoParam getCamera1Param(Context context){
		VideoParam videoparam = new VideoParam();
		videoparam.enableCameraNativeResolution=false;
		if(!"cr_chip".equals(Build.MANUFACTURER)) videoparam.enableCameraNativeResolution = true;
		
		SharedPreferences appInf = PreferenceManager.getDefaultSharedPreferences(context);
        videoparam.putParam(VideoParam.CAMERA_ID, 1);
		if(appInf.getBoolean(portrait_collect, false)){
        	videoparam.putParam(VideoParam.LOCAL_ROTATE_DEGREE, 0);
        	videoparam.putParam(VideoParam.REMOTE_ROTATE_DEGREE, 0);
        }else{
        	videoparam.putParam(VideoParam.LOCAL_ROTATE_DEGREE, 0);
        	videoparam.putParam(VideoParam.REMOTE_ROTATE_DEGREE, 0);
        }
		videoparam.putParam( VideoParam.flush_state_int_key, appInf.getInt( VideoParam.current_flush_state, 0) );
		
		// The null default means this key must already be stored, as initCameraResolution does;
		// otherwise split is called on null and throws NullPointerException.
		String[] wh = appInf.getString(VideoParam.camera1_snapshot_resolution, null).split("x");
		int[] size = new int[]{Integer.parseInt(wh[0]),Integer.parseInt(wh[1])};
		videoparam.putParam(VideoParam.PICTURE_WIDTH, size[0]);
		videoparam.putParam(VideoParam.PICTURE_HEIGHT, size[1]);
		wh = appInf.getString(VideoParam.camera1_userinterface_resolution, VideoParam.default_userinterface_resolution).split("x");
		size = new int[]{Integer.parseInt(wh[0]),Integer.parseInt(wh[1])};
		videoparam.putParam(VideoParam.PREVIEW_WIDTH, size[0]);
		videoparam.putParam(VideoParam.PREVIEW_HEIGHT, size[1]);
		videoparam.putParam(VideoParam.bit_rate, Integer.parseInt(appInf.getString(VideoParam.camera1_userinterface_bit_rate, VideoParam.default_bite_rate+"")));
		
		// The default max size is the HDMI option at
		// BaseApplication.g_hdmi_input_resolution_index, which must be a valid index into that
		// array.
		String res = appInf.getString(VideoParam.camera1_max_resolution, VideoParam.hdmi_input_resolution_options[BaseApplication.g_hdmi_input_resolution_index]);
		wh = res.split("x");
		size = new int[]{Integer.parseInt(wh[0]),Integer.parseInt(wh[1])};
		
		return videoparam;
	}
	
	/**
	 * Only IDs 0 and 1 are handled; any other ID returns null.
	 */
	public static VideoParam getCameraParam(Context context, int cameraID){
		VideoParam param = null;
		if(cameraID == 0){
			param = getCamera0Param(context);
		}
		else if(cameraID == 1){
			param = getCamera1Param(context);
		}
		return param;
	}
	
	
	
	
	/**
	 * The unit's name and description come straight from the device's Build model and manufacturer
	 * strings.
	 */
	public static final String getPeerUnitName(){
		return Build.MODEL;
	}
	
	public static String getPeerUnitDesc(){		
		return Build.MANUFACTURER;
	}
			
}
