/*
 * Tracks active Dc7Client sessions in two stacks, oaStack and iaStack, and drives AudioPlayer2 and
 * AudioCaptureThread from them. Each session is ranked by its thread name through typeIdMap. Every
 * push or removal recomputes the highest rank in that stack and re-evaluates the audio mode.
 * updateAudioMode turns the ranks, the PTT flag and the headset flag into starting, pausing or
 * resuming playback and capture, and canSend tells the capture thread which sessions get its
 * frames. All state lives in one lazily created singleton.
 */
package com.selravia.sdk.utils;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.media.AudioManager;

import com.selravia.sdk.base.BaseApplication;
import com.selravia.sdk.filemanager.StreamRecorder;
import com.selravia.sdk.net.BaseChannel;
import com.selravia.sdk.net.Dc7Client;

import java.util.HashMap;
import java.util.Stack;

public class TalkStateManager {
	
	public static final String GPS_TYPE = "gps";
	public static final int GPS_ID = 0;
	
	public static final String MPU_IA_TYPE = "mpu_ia";
	public static final int MPU_IA_ID = 1;
	
	public static final String GROUP_TALK_TYPE = "group_talk";
	public static final int GROUP_TALK_ID = 2;
	
	public static final String MEETTING_TALK_TYPE = "meetting_talk";
	public static final int MEETTING_TALK_ID = 3;
	
	public static final String MPU_TALK_TYPE = "mpu_talk";
	public static final int MPU_TALK_ID = 4;
	
	public static final String MPU_OA_TYPE = "mpu_oa";
	public static final int MPU_OA_ID = 5;
	
	public static AudioManager audioManager;
	
	/**
	 * Ranks session types from 0 (gps) to 5 (mpu_oa); higher numbers win in computeMaxTypeId and
	 * canSend.
	 */
	public static HashMap<String, Integer> typeIdMap = new HashMap<String, Integer>();
	static {
		typeIdMap.put(GPS_TYPE, GPS_ID);
		typeIdMap.put(MPU_IA_TYPE, MPU_IA_ID);
		typeIdMap.put(GROUP_TALK_TYPE, GROUP_TALK_ID);
		typeIdMap.put(MEETTING_TALK_TYPE, MEETTING_TALK_ID);
		typeIdMap.put(MPU_TALK_TYPE, MPU_TALK_ID);
		typeIdMap.put(MPU_OA_TYPE, MPU_OA_ID);
	}
	
	/**
	 * Returns -1 for a null client or for a thread name that typeIdMap does not contain.
	 */
	public static int getTypeId(Dc7Client dc7){
		int tyId = -1;
		if(dc7 != null){
			Integer dc7_Id = typeIdMap.get(dc7.getThreadName());
			if(dc7_Id != null ){
				tyId = dc7_Id;
			}
		}
		return tyId;
	}
	
	private static volatile TalkStateManager instance = null;
    
    protected TalkStateManager() {}
    
    public static TalkStateManager getInstance() {  
        if (instance == null) {  
            synchronized (TalkStateManager.class) {  
                if (instance == null) {  
                    instance = new TalkStateManager(); 
                    // Set only when the singleton is first built and read by updateAudioMode, so
                    // BaseApplication.appContext must be ready by then.
                    audioManager = (AudioManager) BaseApplication.appContext.getSystemService(Context.AUDIO_SERVICE);
                }  
            }  
        }  
        return instance;  
    }
    
    /**
     * Matches by thread name from the bottom of the stack upward and returns the first hit. It
     * returns null for a null type or when nothing matches.
     */
    public Dc7Client findOaByType(String dcType){ 
    	if (dcType != null) {
			for (int i = 0; i < oaStack.size(); i++) {
				Dc7Client dc7 = oaStack.get(i);
				if(dc7 != null && dc7.getThreadName().equals(dcType)){
					return dc7;
				}
			}
		}
		return null;
	}
    
    public Dc7Client findIaByType(String dcType) {
    	if (dcType != null) {
			for (int i = 0; i < iaStack.size(); i++) {
				Dc7Client dc7 = iaStack.get(i);
				if(dc7 != null && dc7.getThreadName().equals(dcType)){
					return dc7;
				}
			}
		}
		return null;
	}
    
    /**
     * True only when the session's rank equals the highest rank in oaStack. The maximum must be
     * above 0, so an empty stack (-1) or one holding only gps (0) gives false. With group_talk and
     * mpu_talk stacked, only mpu_talk passes.
     */
    public boolean isTopOa(BaseChannel dc) {
		if (dc != null && dc instanceof Dc7Client) {
			Dc7Client dc7 = (Dc7Client) dc;
			int maxDc7Id = oaMaxTypeId;
			if (maxDc7Id > 0) {
				int dcId = TalkStateManager.getTypeId(dc7);
				return dcId == maxDc7Id;
			}
		}
		
		return false;
	}
    
	private void updateOaMaxTypeId() {
		oaMaxTypeId = computeMaxTypeId(oaStack);
	}
	
	private void updateIaMaxTypeId() {
		iaMaxTypeId = computeMaxTypeId(iaStack);
	}
    
	/**
	 * Returns the highest rank present, or -1 for an empty stack. mpu_oa ends the scan early
	 * because 5 is the top rank, and unknown names leave the result unchanged.
	 */
	private int computeMaxTypeId(Stack<Dc7Client> stack) {
		int maxId = -1;
		for (int i = 0; i < stack.size(); i++) {
			Dc7Client dc7 = stack.get(i);
			if (dc7.getThreadName().equals(MPU_OA_TYPE)) {
				maxId = MPU_OA_ID;
				break;
			} else if (dc7.getThreadName().equals(MPU_TALK_TYPE)) {
				if (maxId < MPU_TALK_ID) {
					maxId = MPU_TALK_ID;
				}
			} else if (dc7.getThreadName().equals(MEETTING_TALK_TYPE)) {
				if (maxId < MEETTING_TALK_ID) {
					maxId = MEETTING_TALK_ID;
				}
			} else if (dc7.getThreadName().equals(GROUP_TALK_TYPE)) {
				if (maxId < GROUP_TALK_ID) {
					maxId = GROUP_TALK_ID;
				}
			} else if(dc7.getThreadName().equals(MPU_IA_TYPE)){
				if (maxId < MPU_IA_ID) {
					maxId = MPU_IA_ID;
				}
			} else if(dc7.getThreadName().equals(GPS_TYPE)){
				if (maxId < GPS_ID) {
					maxId = GPS_ID;
				}
			}
		}
		return maxId;
	}
	
    /**
     * Pushes, removals and clears lock on the stack object itself, and the cached maximum is
     * recomputed inside that same lock.
     */
    protected Stack<Dc7Client> oaStack = new Stack<Dc7Client>();
    protected Stack<Dc7Client> iaStack = new Stack<Dc7Client>();
    
    /**
     * Cached so canSend can compare ranks without scanning; -1 means the stack is empty.
     */
    private int oaMaxTypeId = -1;
    private int iaMaxTypeId = -1;
    
    public void pushOa(Dc7Client dc7) {
    	if (dc7 != null) {
    		synchronized (oaStack) {
    			oaStack.push(dc7);
				updateOaMaxTypeId();
			}
    		// Called outside the stack lock, since updateAudioMode synchronizes on this manager
    		// instead.
    		updateAudioMode(2);
        }
    }
    
    public void pushIa(Dc7Client dc7) {
    	if (dc7 != null) {
    		synchronized (iaStack) {
    			iaStack.push(dc7);
    			updateIaMaxTypeId();
			}
    		updateAudioMode(2);
        }
    }
    
    /**
     * Ignores null or unknown sessions. The session is stopped before it is removed. If other
     * sessions remain, the mode is re-evaluated; otherwise playback stops.
     */
    public void removeOa(Dc7Client dc7) {
    	if (!oaStack.isEmpty() && dc7 != null && oaStack.contains(dc7)) {
    		dc7.stop();
    		synchronized (oaStack) {
    			oaStack.remove(dc7);
    			updateOaMaxTypeId();
			}
    		AudioPlayer2 oa = AudioPlayer2.getInstance();
    		if(!oaStack.isEmpty()){
    			updateAudioMode(2);
    		}else{
    			if(oa.isPlaying()){
    				oa.stopPlayback();
    			}
    		}
        }
    }
    
    /**
     * When the last iaStack session leaves, capture is paused rather than stopped. The capture
     * thread stays alive, and a later resume or start call continues it.
     */
    public void removeIa(Dc7Client dc7) {
    	if (!iaStack.isEmpty() && dc7 != null && iaStack.contains(dc7)) {
    		dc7.stop();
    		synchronized (iaStack) {
    			iaStack.remove(dc7);
    			updateIaMaxTypeId();
			}
    		AudioCaptureThread ia = AudioCaptureThread.getInstance();
    		if(!iaStack.isEmpty()){
    			updateAudioMode(2);
    		}else{
    			if(ia.isRunning()){
    				ia.pauseRecording();
    			}
    		}
        }
    }
    
    /**
     * Stops every session and empties both stacks, resetting their maxima to -1, then stops
     * playback and pauses capture.
     */
    public void clearAll(){
    	for (int i = 0; i < oaStack.size(); i++) {
			Dc7Client dc7 = oaStack.get(i);
			dc7.stop();
        }
    	synchronized (oaStack) {
    		oaStack.clear();
			oaMaxTypeId = -1;
		}
    	for (int i = 0; i < iaStack.size(); i++) {
    		Dc7Client dc7 = iaStack.get(i);
    		dc7.stop();
    	}
    	synchronized (iaStack) {
    		iaStack.clear();
    		iaMaxTypeId = -1;
    	}
    	AudioPlayer2 oa = AudioPlayer2.getInstance();
		oa.stopPlayback();
		AudioCaptureThread ia = AudioCaptureThread.getInstance();
		ia.pauseRecording();
    }
    
    /**
     * Set from outside through setPttPressed and setHeadsetConnected, and for the headset also by
     * isBluetoothHeadsetConnected. Either flag lets talk sessions send.
     */
    private boolean pttPressed = false; // ptt 按下
    private boolean headsetConnected = false; // 耳机插上
    
    /**
     * Sessions of type gps (0), of unknown type (-1), or ranked below iaMaxTypeId never send.
     * mpu_ia sends whenever it holds the top rank; any other type also needs PTT or a headset.
     * Example: with mpu_ia and group_talk in iaStack the maximum is 2, so mpu_ia (1) is refused
     * and group_talk (2) sends only while PTT is pressed or a headset is connected.
     */
    public boolean canSend(Dc7Client dc7) {
    	int dc7TypeId = TalkStateManager.getTypeId(dc7);
    	boolean canSend = false;
    	if(dc7TypeId > 0){
    		if(dc7TypeId >= iaMaxTypeId){
    			if(dc7TypeId == MPU_IA_ID){
    				canSend = true;
    			}else{
    				if(pttPressed || headsetConnected){
    					canSend = true;
    				}
    			}
    		}
    	}
    	return canSend;
    }
    
    /**
     * Flag -1 plays and captures with sending on. Flag 1 captures and sends while pausing
     * playback, flag 2 decides from the stacks, and any other value does nothing.
     * headsetConnected, or a Bluetooth headset with SCO on, forces -1. Java's synchronized is
     * reentrant, so the nested call in case 2 does not block.
     */
    public synchronized void updateAudioMode(int flag) {
    	try {
    		AudioPlayer2 oa = AudioPlayer2.getInstance();
    		AudioCaptureThread ia = AudioCaptureThread.getInstance();
    		// isBluetoothHeadsetConnected also sets headsetConnected whenever it finds a connected
    		// headset.
    		if(headsetConnected || (isBluetoothHeadsetConnected() && audioManager.isBluetoothScoOn())){
    			flag = -1;
    		}
    		switch (flag) {
    		case -1:
    			if(!oa.isPlaying()){
    				oa.startPlayback();
    			}else{
    				oa.resume();
    			}
    			ia.setSendFlag(true);
    			if(!ia.isRunning()){
    				ia.startEncoding();
    			}else{
    				ia.resumeRecording();
    			}
    			break;
    		case 1:
    			if(oa.isPlaying()){
    				oa.pause();
    			}
    			ia.setSendFlag(true);
    			if(!ia.isRunning()){
    				ia.startEncoding();
    			}else{
    				ia.resumeRecording();
    			}
    			break;
    		case 2:
    			Dc7Client dc7I = findIaByType(MPU_IA_TYPE);
    			Dc7Client dc7O = findOaByType(MPU_OA_TYPE);
    			Dc7Client dc7T = findIaByType(MPU_TALK_TYPE);
    			// Full duplex only when iaStack holds mpu_ia and there is neither an mpu_oa in
    			// oaStack nor an mpu_talk in iaStack. Every other mix turns sending off, pauses
    			// capture and keeps playback going.
    			if( dc7I != null && dc7O== null && dc7T == null){
    				updateAudioMode(-1);
    			}else{
    				ia.setSendFlag(false);
    				if(ia.isRunning()){
    					ia.pauseRecording();
    				}
    				if(!oa.isPlaying()){
    					oa.startPlayback();
    				}else{
    					oa.resume();
    				}
    			}
    			break;
    		default:
    			break;
    		}
		} catch (Exception e) {
			e.printStackTrace();
		}
    	
    }
    
    /**
     * A non-null writer makes sure capture runs so frames get recorded. With a null writer,
     * capture is paused unless it is still sending.
     */
    public void setStreamWriter( StreamRecorder sw ){
    	AudioCaptureThread ia = AudioCaptureThread.getInstance();
    	ia.setStreamWriter(sw);
    	AudioPlayer2 oa = AudioPlayer2.getInstance();
    	oa.setStreamWriter(sw);
    	if(sw != null){
    		if(!ia.isRunning()){
    			ia.startEncoding();
    		}else{
    			ia.resumeRecording();
    		}
    	}else{
    		// isSending returns the send flag set by updateAudioMode, so capture keeps running
    		// while sending is still enabled.
    		if(!ia.isSending()){
    			ia.pauseRecording();
    		}
    	}
    }

    /**
     * removeIa and removeOa ignore null, so a missing mpu_talk entry on either side is simply
     * skipped.
     */
    public void removeMpuTalk(){
    	try {
    		Dc7Client dc7= findIaByType(MPU_TALK_TYPE);
        	removeIa(dc7);
            dc7 = findOaByType(MPU_TALK_TYPE);
            removeOa(dc7);
		} catch (Exception e) {
			e.printStackTrace();
		}
    }
    
    
    /**
     * Compares by identity, not equals, and only Dc7Client instances can match.
     */
    public boolean containsIa(BaseChannel dc ) {
    	if (dc != null && dc instanceof Dc7Client) {
    		for (int i = 0; i < iaStack.size(); i++) {
    			Dc7Client dc7 = iaStack.get(i);
    			if( dc7 == dc){
    				return true;
    			}
    		}
    	}
    	return false;
    }
    
    public boolean containsOa(BaseChannel dc ) {
    	if (dc != null && dc instanceof Dc7Client) {
    		for (int i = 0; i < oaStack.size(); i++) {
    			Dc7Client dc7 = oaStack.get(i);
    			if( dc7 == dc){
    				return true;
    			}
    		}
    	}
    	return false;
    }
    
    public boolean hasMpuTalk(){
    	TalkStateManager rm = TalkStateManager.getInstance();
		Dc7Client dc7o = rm.findOaByType(MPU_TALK_TYPE);
		Dc7Client dc7i = rm.findIaByType(MPU_TALK_TYPE);
		return dc7o != null || dc7i != null;
	}
    
    /**
     * A connected Bluetooth headset also sets headsetConnected; HeadsetAudioService clears it when
     * the headset disconnects.
     */
    public static boolean isBluetoothHeadsetConnected() {
    	boolean connected = false;
    	BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    	if (adapter != null) {
    		// With no default adapter the result stays false.
    		int headsetState = adapter.getProfileConnectionState(BluetoothHeadset.HEADSET);
    		connected = BluetoothProfile.STATE_CONNECTED == headsetState;
    	}
    	// Only ever sets the flag; clearing it is left to setHeadsetConnected.
    	if(connected){
    		TalkStateManager.getInstance().headsetConnected = true;
    	}
    	return connected;
	}
    
    /**
     * Writes through getInstance rather than this, so the value always lands on the singleton.
     */
    public void setPttPressed(boolean pttPressed) {
    	TalkStateManager.getInstance().pttPressed = pttPressed;
    }
    
    public void setHeadsetConnected(boolean isHeadsetConnected) {
    	TalkStateManager.getInstance().headsetConnected = isHeadsetConnected;
    }
    
    public boolean isTalking() {
	    return TalkStateManager.getInstance().pttPressed || TalkStateManager.getInstance().headsetConnected;
    }
    
}
