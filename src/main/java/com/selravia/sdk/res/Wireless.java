/*
 * Wireless resource whose only behavior is setting the resource type "WM".
 */
package com.selravia.sdk.res;

/**
 * 无线资源
 *
 */
public class Wireless extends ClientRes {
	
	private static final long serialVersionUID = 1L; 
	
	public Wireless()
	{
		resType = "WM";
	}
	
}
