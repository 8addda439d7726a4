/*
 * Volley success listener for JSON replies that carry "status" and "message" fields. A status of
 * "0" goes to the success hook. Any other status runs the fail hook and then showError. showError
 * broadcasts a token-invalid intent for "-102" and otherwise toasts the server's message.
 * Subclasses override success and fail, and the remaining helpers each log a tag and show a fixed
 * toast only when showTip is true.
 */
package com.evtevia.jysoft.powermonitor.base;

import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.evtevia.jysoft.powermonitor.R;
import com.evtevia.jysoft.powermonitor.base.util.LogUtil;
import com.android.volley.Response;

import org.json.JSONObject;

public class VolleyJSONObjectListener implements Response.Listener<JSONObject> {
	private Context mContext = null;
	/**
	 * Gates every toast in this class; tokenInvalid broadcasts whether or not it is set.
	 */
	private boolean showTip = true;

	public VolleyJSONObjectListener(Context mContext,boolean showTip) {
		this.mContext = mContext;
		this.showTip = showTip;
	}


	@Override
	public void onResponse(JSONObject response) {
		// optString gives an empty string for a missing field, so a reply without a status is not
		// "0" and counts as a failure.
		String status = response.optString("status");
		String message = response.optString("message");
		if("0".equals(status)){
			success(response);
		}else{
			// fail runs before the error is reported, so subclass handling happens even when no
			// toast is shown.
			fail();
			showError(message,status);
		}
	}

	private void showError(String message, String status) {
		// For this status the server message is not toasted, even when showTip is true.
		if("-102".equals(status)){
			tokenInvalid();
		}else{
			if(showTip){
				Toast.makeText(mContext, message, Toast.LENGTH_LONG).show();
			}
		}
	}

	//上传文件说明重复
	private void uploadExplainRepeat(){
		LogUtil.d("--equipmentAlreadyInput--");
		if(showTip){
			Toast.makeText(mContext, "上传文件说明重复，请重新填写", Toast.LENGTH_LONG).show();
		}
	}

	//设备已经被录入
	private void equipmentAlreadyInput(){
		LogUtil.d("--equipmentAlreadyInput--");
		if(showTip){
			Toast.makeText(mContext, "该设备已经被录入，不能重复录入", Toast.LENGTH_LONG).show();
		}
	}

	//设备已经被绑定
	private void equipmentAlreadyBind(){
		LogUtil.d("--equipmentAlreadyBind--");
		if(showTip){
			Toast.makeText(mContext, "该设备已经被绑定", Toast.LENGTH_LONG).show();
		}
	}

	//设备不存在
	private void equipmentNotExit(){
		LogUtil.d("--equipmentNotExit--");
		if(showTip){
			Toast.makeText(mContext, "该设备不存在", Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 *请求参数不全 
	 */
	private void paramNotComplete(){
		LogUtil.d("--paramNotComplete--");
		if(showTip){
			Toast.makeText(mContext, R.string.http_param_not_complete, Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * 信息已经存在
	 */
	private void alreadyExit(){
		LogUtil.d("--alreadyExit--");
		if(showTip){
			Toast.makeText(mContext, R.string.http_already_exit, Toast.LENGTH_LONG).show();
		}
		
	}
	
	/**
	 * Empty hooks that subclasses override to handle a "0" reply or a failure.
	 */
	protected void success(JSONObject response){};

	protected void fail(){};

	/**
	 *未知错误 
	 */
	protected void unknownError(){
		LogUtil.d("--unknownError--");
		if(showTip){
			Toast.makeText(mContext, R.string.http_unknown_error, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * 
	 *无此任务 
	 */
	protected void taskNotFound(){
		LogUtil.d("--taskNotFound--");
		if(showTip){
			Toast.makeText(mContext, R.string.http_task_not_found, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 *参数非法 
	 */
	protected void paramError(){
		LogUtil.d("--paramError--");
		if(showTip){
			Toast.makeText(mContext, R.string.http_param_error, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 *地址录入过长
	 */
	protected void addressLengthError(){
		LogUtil.d("--addressLengthError--");
		if(showTip){
			Toast.makeText(mContext, "督察地址不能超过50个字", Toast.LENGTH_LONG).show();
		}
	}

	/**
     *工作内容过长
     */
    protected void contentLengthError(){
		LogUtil.d("--contentLengthError--");
		if(showTip){
			Toast.makeText(mContext, "工作地点和内容超过长度限制", Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 *工作任务已经存在
	 */
	protected void taskRedundancyError(String msg){
		LogUtil.d("--taskRedundancyError--");
		if(showTip){
			Toast.makeText(mContext, "该工作任务已经存在，不能重复创建", Toast.LENGTH_LONG).show();
		}
	}
	
    /**
     *工作票号已被其他工作任务使用
     */
    protected void workNoError(){
		LogUtil.d("--workNoError--");
		if(showTip){
			Toast.makeText(mContext, "该工作票号已经有其他工作任务在使用，不能修改", Toast.LENGTH_LONG).show();
		}
	}
    
    /**
     *工作任务不存在
     */
    protected void workNotFound(){
		LogUtil.d("--workNotFound--");
		if(showTip){
			Toast.makeText(mContext, "工作任务不存在", Toast.LENGTH_LONG).show();
		}
	}
    
    /**
     *该状态不接受位置信息
     */
    protected void uploadGeoError(){
		LogUtil.d("--uploadGeoError--");
		if(showTip){
			Toast.makeText(mContext, "该工作状态不接受位置信息", Toast.LENGTH_LONG).show();
		}
	}
    /**
     *该工作已经开展了，不能删除
     */
    protected void deleteTaskError(){
		LogUtil.d("--deleteTaskError--");
		if(showTip){
			Toast.makeText(mContext, "该工作已开展，不能删除", Toast.LENGTH_LONG).show();
		}
	}
    
    protected void deleteTaskError2(){
		LogUtil.d("--deleteTaskError2--");
		if(showTip){
			Toast.makeText(mContext, "该工作任务已开始督查，不能删除", Toast.LENGTH_LONG).show();
		}
	}
    
    protected void createInspectError(){
		LogUtil.d("--createInspectError--");
		if(showTip){
			Toast.makeText(mContext, "该工作任务尚未开工，不能督察", Toast.LENGTH_LONG).show();
		}
	}
    /**
     *登录令牌非法
     */
    protected void tokenInvalid(){
		LogUtil.d("--tokenInvalid--");
		// The broadcast is sent to the whole app context, with no toast from this class.
		mContext.sendBroadcast(new Intent("com.evtevia.jysoft.powermonitor.token.invalid"));
	}
    
    /**
     *系统错误
     */
    protected void systemError(){
		LogUtil.d("--systemError--");
		if(showTip){
			Toast.makeText(mContext, R.string.http_system_error, Toast.LENGTH_LONG).show();
		}
	}
    
    /**
     *未登陆
     */
    protected void noLogin(){
		LogUtil.d("--noLogin--");
		if(showTip){
			Toast.makeText(mContext, R.string.http_no_login, Toast.LENGTH_LONG).show();
		}
	}
    
    /**
     *账号不存在
     */
    protected void accountNotExist(){
		LogUtil.d("--accountNotExist--");
		if(showTip){
			Toast.makeText(mContext, R.string.http_account_not_exist, Toast.LENGTH_LONG).show();
		}
	}
    
    /**
     *密码错误
     */
    protected void passwordError(){
		LogUtil.d("--passwordError--");
		if(showTip){
			Toast.makeText(mContext, R.string.http_pwd_error, Toast.LENGTH_LONG).show();
		}
	}


	/**
	 *有其他开工的任务
	 */
	protected void startTaskError(){
		LogUtil.d("--startTaskError--");
		if(showTip){
			Toast.makeText(mContext, "有其他任务是开工状态，不能再开工", Toast.LENGTH_LONG).show();
		}
	}

	/**
	 *任务不是开工状态，不能查询位置信息
	 */
	protected void queryTaskGeoError(){
		LogUtil.d("--queryTaskGeoError--");
		if(showTip){
			Toast.makeText(mContext, "该任务不是开工状态，不能查询位置信息", Toast.LENGTH_LONG).show();
		}
	}

    /**
     * 暂无您的绩效排行数据
     */
    protected void noPerformanceError(){
		LogUtil.d("--noPerformanceError--");
		if(showTip){
			Toast.makeText(mContext, "暂无您的绩效排行数据", Toast.LENGTH_LONG).show();
		}
	}

	/**
	 *督查任务已经存在
	 */
	protected void repeatInspectoError(){
		LogUtil.d("--repeatInspectoError--");
		if(showTip){
			Toast.makeText(mContext, "该工作任务的督查任务已经存在，不能重复创建！", Toast.LENGTH_LONG).show();
		}
	}
}
