package com.selravia.sdk.net.utils;

/**
 * 登录及数据通道参数
 */
public class LoginInfo {
	public String addr;
	/** -1表示未设置 */
	public int port = -1;
	public String user;
	public String password;
	public String epid;
	public boolean isFixAddr;
	public String dvcId;

	/** 数据通道 */
	public String token;
	public String chID;
	public String chData;
	/** 操作ID，如CTL_OA_StartTalk_PushMode */
	public String object;
	public MediaType resType;
	public int idx;

	/** 终端参数，登录时不可为空 */
	public PUParam param = new PUParam();
	public byte[] binPswHash;

	/**
	 * 补全MPU登录所需的终端参数
	 */
	public void addDefaultInfo() {
		// Only fields still null are filled, so values the caller set are kept and a second call
		// changes nothing.
		if (param == null) {
			param = new PUParam();
		}
		if (password == null) {
			password = "";
		}
		if (param.camName == null) {
			param.camName = "Camera";
		}
		if (param.micName == null) {
			param.micName = "Microphone";
		}
		if (param.speakerName == null) {
			param.speakerName = "Speaker";
		}
		if (param.storagerName == null) {
			param.storagerName = "Storager";
		}
		if (param.gpsName == null) {
			param.gpsName = "GPS";
		}
		if (param.producerID == null) {
			param.producerID = "";
		}
	}

	@Override
	public String toString() {
		// Leaves out password and binPswHash, so logging this object doesn't print them.
		return "LoginInfo[" + addr + ":" + port + ", user=" + user + ", epid=" + epid + "]";
	}
}
