/*
 * Sets up SDK-wide state when constructed: stores the context, storage root and default
 * preferences in static fields and installs itself as the default uncaught-exception handler. It
 * then probes decoder support, loads the character-overlay fonts, starts orientation tracking and
 * a headset audio service, and starts location on both GpsHandler instances. The overlay's loaded
 * flag is shared by the init, exit and delayed reload paths. It also offers a cached network
 * client and domain node, free-space checks and a per-second video size estimate.
 */
package com.selravia.sdk.base;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.StatFs;
import android.preference.PreferenceManager;
import android.view.OrientationEventListener;

import com.selravia.libs.AddCharacter;
import com.selravia.sdk.mpu.GpsHandler;
import com.selravia.sdk.net.NetClient;
import com.selravia.sdk.net.utils.FileOperation;
import com.selravia.sdk.res.DomainNode;
import com.selravia.sdk.res.PeerUnit;
import com.selravia.sdk.service.HeadsetAudioService;
import com.selravia.sdk.ui.ThreadedVideoDecoder;
import com.selravia.sdk.utils.ACommonMethod;
import com.selravia.sdk.utils.AudioCaptureThread;
import com.selravia.sdk.utils.VideoParam;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class BaseApplication implements Thread.UncaughtExceptionHandler {

	public static String platformAddr = null;
	public static String platformPort = null;
	public static SharedPreferences preferences = null;
	public static String rootDir = null;
	// screen rotation in quarter turns (0..3)
	public static int g_currentScreenDegreeIndex = 0;
	/**
	 * When false, the orientation listener pins g_currentScreenDegreeIndex to 0.
	 */
	public static boolean g_enableGetScreenDegree = false;
	public static Context appContext;
	private static NetClient client = null;
	private static DomainNode domainNode = null;

	public static List<PeerUnit> peerUnits = new ArrayList<PeerUnit>();
	private OrientationEventListener orientationListener;

	public static final long VIDEO_MIN_INTERNAL_MEMORY = 200 * 1024 * 1024;

	/**
	 * Sized for one 352x288 YUV 4:2:0 frame: 101,376 luma bytes plus half that again, 152,064 in
	 * all.
	 */
	public static final byte[] EMPTY_YUV_352_288 = new byte[352 * 288 * 3 / 2];
	public static final int USE_LIB_ADDCHARACTER_SUCCESS_COUNT = 42;
	public static final AddCharacter.MarginInfo LEFT_TOP_MARGININFO = new AddCharacter.MarginInfo(15, 15, -1, -1);
	public static final AddCharacter.MarginInfo LEFT_BUTTOM_MARGININFO = new AddCharacter.MarginInfo(15, -1, -1, 15);
	public static volatile boolean g_loadLibAddCharacterSuccess = false;
	// number of successful trial overlay renders
	public static volatile int g_useLibAddCharacterSuccess = 0;
	public static final int FIRST_LOAD_LIB_ADDCHARACTER_DELAY = 3000;
	public static int g_hdmi_input_resolution_index = 1;
	
	public BaseApplication(Context context){
		appContext = context;
		rootDir = Environment.getExternalStorageDirectory().getAbsolutePath();
		preferences = PreferenceManager.getDefaultSharedPreferences(appContext);
		Thread.setDefaultUncaughtExceptionHandler(this);

		// appContext must already be set here, because the decoder probe and font loading below
		// use it.
		initUi();
		initModules();
	}
	
	protected void initUi(){
		ThreadedVideoDecoder.probeDecoderSupport(appContext);
	}
	
	protected void initModules(){
		initLibs();
		initMpu();
	}


	protected void initLibs(){
		// Starts a thread that, after 3000 ms, releases and reloads the fonts loaded at the end of
		// this method and test-renders once.
		LoadLibAddCharacter(FIRST_LOAD_LIB_ADDCHARACTER_DELAY);
		orientationListener = new OrientationEventListener(appContext) {
			@Override
			public void onOrientationChanged(int orientation) {
				if(BaseApplication.g_enableGetScreenDegree) {
					// Rounds the angle to the nearest quarter turn and adds one: 90 degrees gives
					// 1 then 2, and 350 gives 4 then (4+1)%4 = 1.
					BaseApplication.g_currentScreenDegreeIndex = BaseApplication.AddScreenDegreeIndex((int)Math.round((double)orientation / 90), 1, null);
				}else{
					BaseApplication.g_currentScreenDegreeIndex = 0;
				}
			}
		};
		startLibService();

		orientationListener.enable();
		InitLibAddCharacter();
	}

	private void initMpu() {
		GpsHandler.getGcjInstance().startLocation();
		GpsHandler.getBdInstance().startLocation();
	}

	public void onTerminate() {
		AudioCaptureThread audioCapture = AudioCaptureThread.getInstance();
		audioCapture.stopThread();
	}
	
	public static NetClient getClient(){
		if(client==null){
			client = NetClient.getInstance();
		}
		return client;
	}
	
	public static DomainNode getDomainNode(){
		if(domainNode==null){
			domainNode = DomainNode.getInstance();
		}
		return domainNode;
	}

    /**
     * Shares the client field with getClient, so whichever runs first decides the instance both
     * return; getDomainNode2 works the same way.
     */
    public static NetClient getClient2(){
        if(client==null){
            client = NetClient.getSecondInstance();
        }
        return client;
    }

    public static DomainNode getDomainNode2(){
        if(domainNode==null){
            domainNode = DomainNode.getSecondInstance();
        }
        return domainNode;
    }

	/**
	 * Adds plusDegreeIndex quarter turns to degreeIndex (mod 4). With a non-null
	 * current_HORIZONTAL the index only changes when its parity matches.
	 */
	public static int AddScreenDegreeIndex(
			int degreeIndex, int plusDegreeIndex, Boolean current_HORIZONTAL)
	{
		// With a non-null flag, true changes only odd indexes and false only even ones; otherwise
		// the index comes back unchanged apart from the sign fix below.
		if(current_HORIZONTAL==null||(current_HORIZONTAL&&((degreeIndex % 2) == 1))||((!current_HORIZONTAL)&&((degreeIndex % 2) == 0))){
			degreeIndex = (degreeIndex + plusDegreeIndex) % 4;
		}
		// Java's % keeps the sign of the left operand, so -1 with plus 0 stays -1 and becomes 3
		// here.
		if(degreeIndex < 0){
			degreeIndex = degreeIndex + 4;
		}
		return degreeIndex;
	}

	/**
	 * Does nothing while a reload thread is pending; the thread clears the field when done, so a
	 * later call can start another.
	 */
	public static void LoadLibAddCharacter(int sleep_millises){
		if(null == sLoadLibAddCharacterThread){
			sLoadLibAddCharacterThread = new LoadLibAddCharacterThread(sleep_millises);
			sLoadLibAddCharacterThread.start();
		}
	}

	public static volatile LoadLibAddCharacterThread sLoadLibAddCharacterThread;
	static class LoadLibAddCharacterThread extends Thread{
		int sleepMillis;
		LoadLibAddCharacterThread(int sleep_millises){
			super("LoadLibAddCharacterThread");
			this.sleepMillis = sleep_millises;
		}
		@Override
		public void run() {
			try {
				sleep(sleepMillis);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			// reload the character overlay library, then test it once
			ExitLibAddCharacter();
			// Exit runs first so the loaded flag is cleared and InitLibAddCharacter calls
			// initFonts again instead of returning early.
			InitLibAddCharacter();
			TryUseLibAddCharacter();
			try {
				sleep(200);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			// Cleared last, after a 200 ms pause, so LoadLibAddCharacter cannot start a second
			// reload before this one ends.
			sLoadLibAddCharacterThread = null;
			super.run();
		}
	}

	public static int ExitLibAddCharacter(){
		int iRet = 0;
		if(g_loadLibAddCharacterSuccess){
			AddCharacter.release();
			g_loadLibAddCharacterSuccess = false;
		}else{
			iRet = -1;
		}
		return iRet;
	}

	public static int InitLibAddCharacter(){
		int iRet = 0;
		if(!g_loadLibAddCharacterSuccess){
			// Paths are joined straight onto FileOperation.rootDir, so it must end with a
			// separator; when already loaded this returns 0 without reloading.
			iRet = AddCharacter.initFonts(appContext,
					FileOperation.rootDir + "asc16.data",
					FileOperation.rootDir + "hz16.data",
					FileOperation.rootDir + "asc16_stroke.data",
					FileOperation.rootDir + "hz16_stroke.data"
					);
			// 0 means success
			g_loadLibAddCharacterSuccess = iRet == 0;
		}
		return iRet;
	}

	public static void TryUseLibAddCharacter(){
		new Thread("TryUseLibAddCharacter"){
			@Override
			public void run() {
				// Draws the current time and a newline onto the blank frame at the top-left
				// margins, only to test the library.
				int iAddTextOverlayZoomedRes = AddCharacter.addTextOverlayZoomed(
						EMPTY_YUV_352_288,
						3,
						352, 288,
						ACommonMethod.yyyy_mm_dd_hh_mm_ss_format2.format(new Date()) + "\n",
						LEFT_TOP_MARGININFO,
						1);
				if(iAddTextOverlayZoomedRes == 0){
					g_useLibAddCharacterSuccess++;
				}
				super.run();
			}
		}.start();
	}

	public static long getAvailableExternalMemorySizeAfterClean() {
		String lostDirPath = rootDir + "/LOST.DIR"; 
		FileOperation.clearDirectory(lostDirPath);
		
		return getAvailableExternalMemorySize();

	}
	
	/**
	 * Free space in bytes at rootDir, or 0 if external storage is not mounted.
	 */
	public static long getAvailableExternalMemorySize() {
		try {
			String sdcard = Environment.getExternalStorageState();
			if (sdcard.equals(Environment.MEDIA_MOUNTED)) {
				StatFs statfs = new StatFs(rootDir);

				long nBlocSize = statfs.getBlockSize();

				long nAvailaBlock = statfs.getAvailableBlocks();

				// Both factors are longs before multiplying: 4096-byte blocks times 1,000,000 free
				// blocks gives 4,096,000,000 without overflow.
				long nSDFreeSize = nAvailaBlock * nBlocSize;

				return nSDFreeSize;
			}
		} catch (Exception e) {
		}
		// Reached when storage is not mounted or any call above throws.
		return 0;
	}
	
    /**
     * Recorded video size per second, derived from the current camera's bit rate setting.
     */
    public static long getVideoFileSizePerSec() {
    	SharedPreferences example1pre = PreferenceManager
    			.getDefaultSharedPreferences(appContext);
    	int user_camera_id = example1pre.getInt("current_user_camera_id", 0);
    	long user_bit_rate;
    	if (user_camera_id == 0) {
    		user_bit_rate = Integer.valueOf(example1pre.getString(
    				"camera0_userinterface_bit_rate",VideoParam.default_bite_rate+""));
    	} else if (user_camera_id == 1) {
    		user_bit_rate = Integer.valueOf(example1pre.getString(
    				"camera1_userinterface_bit_rate",VideoParam.default_bite_rate+""));
    	} else {
    		// Any camera id other than 0 or 1 reads the camera2 key; a stored value that is not a
    		// whole number makes Integer.valueOf throw NumberFormatException.
    		user_bit_rate = Integer.valueOf(example1pre.getString(
    				"camera2_userinterface_bit_rate",VideoParam.default_bite_rate+""));
    	}
    	// Example: a stored bit rate of 2000 gives 128 * 2000 = 256,000.
    	long maxVideoFileSizePerSec = 128 * user_bit_rate;
    	return maxVideoFileSizePerSec;
    }	


	@Override
	public void uncaughtException(Thread thread, Throwable ex) {

		ex.printStackTrace();

		// The trace is printed, then a separate thread kills the process and exits with status 10.
		new Thread() {
			public void run() {
				android.os.Process.killProcess(android.os.Process.myPid());
				System.exit(10);
			}
		}.start();
	}


	private void startLibService() {
		this.appContext.startService(new Intent(this.appContext, HeadsetAudioService.class));
	}
}
