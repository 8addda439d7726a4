/*
 * Serializable holder for one GPS fix (position, heading, speed, altitude, time, speed limits and
 * place text), plus a link to its GPS resource.
 */
package com.selravia.sdk.res;

import java.io.Serializable;

/**
 * GPS数据
 */
public class GpsData implements Serializable{
	
	private static final long serialVersionUID = 1L;

	public float latitude;//纬度
	public float longitude;//经度
	public float bearing;//方位角
	public float speed;//速度
	public float altitude;//海拔
	public int time;//定位时间
	public byte offlineFlg;
	public byte status;
	public short maxSpeed;//最大速度
	public short minSpeed;//最小速度
	public String position;//地理位置
	
	/**
	 * The link is transient and is not serialized, so a deserialized copy returns null from getGps
	 * until setGps is called again.
	 */
	private transient GPS gps;//GPS对应的资源
	public GPS getGps() {
		return gps;
	}

	public void setGps(GPS gps) {
		this.gps = gps;
	}

	@Override
	public String toString() {
		return "GpsdataInfo [latitude=" + latitude + ", longitude="
				+ longitude + ", bearing=" + bearing + ", speed=" + speed
				+ ", altitude=" + altitude + ", time=" + time
				+ ", offlineFlg=" + offlineFlg + ", status=" + status
				+ ", maxSpeed=" + maxSpeed + ", minSpeed=" + minSpeed
				+ ", position=" + position + "]";
	}
	
}
