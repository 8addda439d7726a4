/*
 * Plain holder for a byte array slice given by offset and length.
 */
package com.selravia.sdk.net;

public class FrameBuffer {
    public byte[] data;
    public int offset;
    public int length;
}
