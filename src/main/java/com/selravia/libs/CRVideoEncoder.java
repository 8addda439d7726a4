/*
 * Declares a thin native video encoder. create returns the handle that setConfig, getConfig,
 * setAlg, encode and close all take as their first argument, so create must run first and close
 * ends the use of that handle.
 */
package com.selravia.libs;

public class CRVideoEncoder
{
	private static final String TAG = "CRVideoEncoder";

	public static final int MODE_STANDARD = 0;		//标准帧编码模式（P帧帧头长度36）
	/**
	 * These mode values are passed as the modeType argument of setAlg.
	 */
	public static final int MODE_EXTENDED = 1;		//扩展帧编码模式（P帧帧头长度44）

	public native int create(); //通过返回参数来确定是否创建成功
	
	public native int setConfig(int encoderHandle, int width, int height, int frameRate, int integer1, int integer2); 

	public native int getConfig(int encoderHandle, int[] outValues);

    /**
     * 设置算法
     * @param encoderHandle 编码器句柄
     * @param alg_id 算法id(s16AlgId)
     * @param modeType 模式
     *     0-普通模式(标准帧编码模式)：P帧帧头长度 36
     *     1-Seek模式(扩展帧编码模式)：P帧帧头长度 44
     */
	public native int setAlg(int encoderHandle, short alg_id, int modeType);

	public native int encode(int encoderHandle, 
								byte[] srcBuf, int off, int len, 
								int[] nalInfo, byte[] encodedSlice, int[] sliceLen); //返回参数：nalInfo表示当前是否为关键帧、encodedSlice表示编码数据、sliceLen表示大小

	public native int close(int encoderHandle); 

	static {
		System.loadLibrary("CrearoVideoEncoder");
	}
}
