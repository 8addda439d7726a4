/*
 * Pan-tilt-zoom resource ("PTZ"). Each direction and zoom method passes one CTL_PTZ command string
 * to NetClient.ptzControl through the global client and returns its result code, while the two
 * stop methods discard it. Preset methods take an optional NetClient and fall back to
 * GlobalHelper.getClient() when it is null, and the speed methods always use the global client.
 */
package com.selravia.sdk.res;

import com.selravia.sdk.base.GlobalHelper;
import com.selravia.sdk.net.NetClient;

public class PTZ extends ClientRes {
    
    private static final long serialVersionUID = 2957089506751170093L;
    public static final String PresetPos = "PresetPos";
    
    public PTZ(){
        resType = "PTZ";
    }
    
    /**
     * Always uses the global client; turn is the variant that takes an explicit client.
     */
    private int turnByDirection(String direction){
        return turn(GlobalHelper.getClient(), direction);
    }
    
    public int turn(NetClient instance,String direction){
        return instance.ptzControl(this,direction);
    }
    
    /**
     * ptz turn left
     */
    public int turnLeft(){
        return turnByDirection("CTL_PTZ_StartTurnLeft");
    }
    
    /**
     * ptz turn right
     */
    public int turnRight(){
        return turnByDirection("CTL_PTZ_StartTurnRight");
    }
    
    
    /**
     * ptz turn up
     */
    public int turnUp(){
        return turnByDirection("CTL_PTZ_StartTurnUp");
    }
    
    
    /**
     * ptz turn down 
     */
    public int turnDown(){
        return turnByDirection("CTL_PTZ_StartTurnDown");
    }
    
    /**
     * zoom in
     */
    public int zoomIn(){
        return turnByDirection("CTL_PTZ_ZoomInPicture");
    }
    
    /**
     * zoom out
     */
    public int zoomOut(){
         return turnByDirection("CTL_PTZ_ZoomOutPicture");
    }
    
    /**
     * stop turn
     */
    public void stopTurn() {
        // The result code is discarded, so a failed stop is not reported.
        turnByDirection("CTL_PTZ_StopTurn");
    }
    
    public void stopZoom(){
        turnByDirection("CTL_PTZ_StopPictureZoom");
    }
    
    /**
     * move to preset position
     * @param preposition
     */
    public int move2Position(int preposition){
        
        // Passing null makes the overload fall back to the global client.
        return move2Position(null, preposition);
    }
    
    
    /**
     * set preset position
     * @param positionName
     * @param prePosition
     */
    public int setPresetPos(String positionName, int prePosition){
        return setPresetPos(null, positionName, prePosition);
    }
    
    public int move2Position(NetClient instance, int prePosition) {
    	
    	if(instance == null){
    		instance = GlobalHelper.getClient();
    	}
    	
        return instance.gotoPresetPos(this, prePosition);
    }
    
    public int setPresetPos(NetClient instance, String positionName, int prePosition) {
    	
    	if(instance == null){
    		instance = GlobalHelper.getClient();
    	}
    	
        return instance.setPresetPos(this, positionName, prePosition, false);
    }
    
    /**
     * There is no overload taking a client, so the speed query and update always go through the
     * global client.
     */
    public int getPtzSpeed(){
    	return GlobalHelper.getClient().queryPtzSpeed(this);
    }
    
    public int setPtzSpeed(int newSpeed){
    	return GlobalHelper.getClient().setPtzSpeed(this, newSpeed);
    }
}
