/*
 * Wraps a native converter: convert writes a converted image into targetData, while sample takes
 * the same source arguments with no output buffer.
 */
package com.selravia.libs;

public class CRVideoConverter
{
	public native int convert(byte[] srcData, int srcFmt, int imgWidth, int imgHeight, byte[] targetData);
	
	public native int sample(byte[] srcData, int srcFmt, int imgWidth, int imgHeight);

	static {
		System.loadLibrary("CrearoVideoConverter");
	}
}
