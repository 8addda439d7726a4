package com.melraro.va;

/**
 * One received frame as queued between VAHelper's producer and consumers: the payload is
 * data[offset, offset + length).
 */
public class Frame {

    public byte type;
    public byte[] data;
    public int offset;
    public int length;
    public byte keyFrm;
    public long timeStamp;
    public int width;
    public int height;
    public byte h265;

    /**
     * width, height and h265 stay 0 until assigned. data is stored as given, not copied.
     */
    public Frame(byte type, byte[] data, int offset, int length, byte keyFrm, long timeStamp) {
        this.type = type;
        this.data = data;
        this.offset = offset;
        this.length = length;
        this.keyFrm = keyFrm;
        this.timeStamp = timeStamp;
    }
}
