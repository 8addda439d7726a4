/*
 * Holds terminal registration parameters, with defaults for type, client type and versions, and
 * renders them as a query string.
 */
package com.selravia.sdk.res;

/**
 * 注册终端参数
 */
public class TerminalParams {
	//终端类型 CU
	public String terminalType = "CU";
	//用户名 手机号码/系统用户名/邮箱
	public String userId = "";
	//企业编号
	public String epid = "";
	//客户端类型
	public String clientType = "mcu";
	//区域编码
	public String areaCode = "";
	//秘钥
	public String cryptAuthKey = "";
	//随机码
	public String random= "";
	//软件版本
	public String softwareVer = "1.0";
	//硬件版本
	public String hardwareVer = "1.0";
	
	/**
	 * 获取请求字符串.
	 */
	public String toQueryString() {
		// Joins the nine fields in a fixed order as key=value pairs separated by &, inserting each
		// value as given with no encoding.
		String params = "TerminalType=" + terminalType + "&UserID=" + userId
				+ "&EPID=" + epid + "&ClientType=" + clientType + "&AreaCode="
				+ areaCode + "&CryptAuthKey=" + cryptAuthKey + "&Random="
				+ random + "&SoftwareVer=" + softwareVer + "&HardwareVer="  + hardwareVer;
		return params;
	}

}
