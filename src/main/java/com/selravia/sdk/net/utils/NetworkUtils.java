/*
 * Reads the device's network state through Android system services: the active connection type,
 * the first non-loopback IPv4 address of any interface, and the Wi-Fi DHCP address, gateway and
 * netmask. The three Wi-Fi getters each fetch DhcpInfo and pass one of its integer fields through
 * intToIp to get dotted text.
 */
package com.selravia.sdk.net.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

import org.apache.http.conn.util.InetAddressUtils;

public class NetworkUtils {

	private static final String TAG = "NetworkUtils";

	public static int getNetworkType(Context context) {
		ConnectivityManager connectivityManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();

		// Returns a ConnectivityManager type constant, or -1 when no network is active.
		return activeNetInfo != null ? activeNetInfo.getType() : -1;
	}

	/**
	 * Stops at the first address that is neither loopback nor IPv4-invalid, in the order the
	 * interfaces are enumerated; returns "" when none is found or the enumeration throws
	 * SocketException.
	 */
	public static String getLocalIp(Context context) {
		String ipaddress = "";
		try {
			for (Enumeration<NetworkInterface> en = NetworkInterface
					.getNetworkInterfaces(); en.hasMoreElements();) {
				NetworkInterface netWorkItem = en.nextElement();
				for (Enumeration<InetAddress> enIp = netWorkItem
						.getInetAddresses(); enIp.hasMoreElements();) {
					InetAddress ip = enIp.nextElement();
					if (!ip.isLoopbackAddress()
							&& InetAddressUtils.isIPv4Address(ip
									.getHostAddress())) {
						Log.d(TAG, "IP=" + ip.getHostAddress());
						ipaddress = ip.getHostAddress();
						return ipaddress;
					}
				}
			}
		} catch (SocketException e) {
			Log.e(TAG, "获取本地IP失败");
			e.printStackTrace();
		}
		return ipaddress;

	}

	public static String getWifiIp(Context context) {
		WifiManager wifiMgr = (WifiManager) context
				.getSystemService(Context.WIFI_SERVICE);
		DhcpInfo dhcpInfo = wifiMgr.getDhcpInfo();
		String ip = intToIp(dhcpInfo.ipAddress);
		return ip;
	}

	public static String getWifiGateway(Context context) {
		WifiManager wifiMgr = (WifiManager) context
				.getSystemService(Context.WIFI_SERVICE);
		DhcpInfo dhcpInfo = wifiMgr.getDhcpInfo();
		String ip = intToIp(dhcpInfo.gateway);
		return ip;
	}

	public static String getWifiNetmask(Context context) {
		WifiManager wifiMgr = (WifiManager) context
				.getSystemService(Context.WIFI_SERVICE);
		DhcpInfo dhcpInfo = wifiMgr.getDhcpInfo();
		String ip = intToIp(dhcpInfo.netmask);
		return ip;
	}

	private static String intToIp(long ipInt) {
		StringBuffer sb = new StringBuffer();
		sb.append(String.valueOf((int) (ipInt & 0xFF)));
		sb.append('.');
		sb.append(String.valueOf((int) ((ipInt >> 8) & 0xFF)));
		sb.append('.');
		sb.append(String.valueOf((int) ((ipInt >> 16) & 0xFF)));
		sb.append('.');
		sb.append(String.valueOf((int) ((ipInt >> 24) & 0xFF)));
		return sb.toString();
	}
}
