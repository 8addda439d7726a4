/*
 * Maps hardware key presses to push-to-talk and SOS actions. Key codes are looked up again on
 * every call, so a changed key mapping applies at once. A press acts only while MPUHandler reports
 * a connection. Both methods always return false, leaving the event unconsumed for the caller.
 */
package com.selravia.sdk.base;

import android.app.Activity;
import android.view.KeyEvent;

import com.selravia.sdk.mpu.MPUHandler;
import com.selravia.sdk.net.LoginHandler;
import com.selravia.sdk.resclient.AudioResUtils;
import com.selravia.sdk.utils.TalkStateManager;

public class ActivityUtils {
	private static final String TAG = "ActivityUtils";
	
	private static int pttKeyCode = -1,sosKeyCode=-1;	
	public static boolean onKeyDown(Activity context,int keyCode, KeyEvent event) {		
		pttKeyCode = AudioResUtils.getKeyCode(AudioResUtils.KEYCODE_PTT);
		sosKeyCode = AudioResUtils.getKeyCode(AudioResUtils.KEYCODE_SOS);
		if (MPUHandler.getInstance().isConnected()){		
			if(keyCode == pttKeyCode)
			{
				// push-to-talk pressed
				TalkStateManager.getInstance().setPttPressed(true);
				TalkStateManager.getInstance().updateAudioMode(1);
			}
			else if(keyCode == sosKeyCode)
			{
				LoginHandler.registerPuInfo(context);
			}
		}
			
		return false;
	}	
	
	public static boolean onKeyUp(Activity context,int keyCode, KeyEvent event) {
		pttKeyCode = AudioResUtils.getKeyCode(AudioResUtils.KEYCODE_PTT);
		if(keyCode == pttKeyCode)
		{
			// push-to-talk released
			TalkStateManager.getInstance().setPttPressed(false);
			// Release has no connection check, so the pressed flag is cleared even if the link
			// dropped while the key was held.
			TalkStateManager.getInstance().updateAudioMode(2);
		}
		return false;
	}
}
