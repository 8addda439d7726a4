package com.selravia.sdk.net.utils;

/**
 * 前端单元(PU)注册参数
 */
public class PUParam {
	public String puid;
	public String devID;
	public String puName;
	public String puDesc;
	public String hardwareVer;
	public String softwareVer;
	public String hardwareModel;
	public String devModel;
	public String camName;
	public String gpsName;
	public String micName;
	public String speakerName;
	public String ip;
	public String gateway;
	public String netmask;
	public String producerID;
	public String storagerName;
	public int localPort;

	/**
	 * 厂商密码，登录应答时与鉴权码一起计算摘要
	 */
	public byte[] getProducerPwd() {
		return new byte[0];
	}

	/**
	 * 注册请求的表单内容
	 */
	@Override
	public String toString() {
		// Only these seven fields go into the form. A null field still writes its key with an
		// empty value, e.g. "&DevID=&ProducerID=". Values are joined as they are.
		return "TerminalType=PU&PUID=" + value(puid) + "&DevID=" + value(devID)
				+ "&ProducerID=" + value(producerID) + "&Name=" + value(puName)
				+ "&SoftwareVer=" + value(softwareVer) + "&HardwareVer=" + value(hardwareVer)
				+ "&HardwareModel=" + value(hardwareModel);
	}

	private static String value(String s) {
		return s == null ? "" : s;
	}
}
