/*
 * Caches one native cipher per key in a static map, keyed by the decimal text of each key byte
 * joined together. getInstance returns the cached object and reinitializes its native handle if
 * destroy has cleared it. encrypt and decrypt work in place on the given range and do nothing once
 * the handle is 0.
 */
package com.selravia.libs;

import java.util.HashMap;

public class DES
{
	private static HashMap<String, DES> instances;
	
	public static DES getInstance(byte[] key) {
		DES des;
		if(key == null) {
			return null;
		}
		
		// For example, key bytes {1, -2} give the map key "1-2".
		StringBuffer keyString = new StringBuffer();
		for(Byte b : key) {
			keyString.append(String.valueOf(b));
		}
		
		if(instances == null) {
			instances = new HashMap<String, DES>();
		}
			
		if(!instances.containsKey(keyString.toString())) {
			des = new DES();
			des.nativeHandle = des.nativeInit(key);
			instances.put(keyString.toString(), des);
		}
		else {
			des = instances.get(keyString.toString());
			if(des.nativeHandle == 0) {
				des.nativeHandle =  des.nativeInit(key);
			}
		}
		
		return des;
	}
	
	public synchronized void decrypt(byte[] input, int offset, int length) {
		if(nativeHandle != 0)
			nativeDec(nativeHandle, input, offset, length);
	}
	
	public synchronized void encrypt(byte[] input, int offset, int length) {
		if(nativeHandle != 0)
			nativeEnc(nativeHandle, input, offset, length);
	}
	
	/**
	 * cancel is not synchronized, so it can run while encrypt or decrypt holds the lock.
	 */
	public void cancel() {
		if(nativeHandle != 0)
			nativeCancel(nativeHandle);
	}
	
	public synchronized void destroy() {
		if(nativeHandle != 0) {
			nativeDestory(nativeHandle);
			nativeHandle = 0;
		}
	}

	private int nativeHandle = 0;
	private native int nativeInit(byte[] key);
	private native void nativeDestory(int nativeHandle);
	private native void nativeEnc(int nativeHandle, byte[] input, int offset, int length);
	private native void nativeDec(int nativeHandle, byte[] input, int offset, int length);
	private native void nativeCancel(int nativeHandle);
	
	static {
    	System.loadLibrary("CrearoDes");
    }
}
