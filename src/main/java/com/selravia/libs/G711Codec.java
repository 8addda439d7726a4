/*
 * Declares native G711 A-law and µ-law conversions between encoded bytes and byte or 16-bit PCM
 * buffers, each taking source and target start indexes and a length. CRAudioEncoder expects a
 * Short encoder to return 80 for 80 samples, and CRAudioDecoder stores the return value of a Short
 * decoder as the decoded sample count.
 */
package com.selravia.libs;

public class G711Codec
{
    public native static int g711aDecode(byte[] fromBuffer, byte[] toBuffer, int fromIndex, int toIndex, int length);
    public native static int g711aDecodeShort(byte[] fromBuffer, short[] toBuffer, int fromIndex, int toIndex, int length);
    public native static int g711uDecode(byte[] fromBuffer, byte[] toBuffer, int fromIndex, int toIndex, int length);
    public native static int g711uDecodeShort(byte[] fromBuffer, short[] toBuffer, int fromIndex, int toIndex, int length);
    public native static int g711aEncode(byte[] fromBuffer, byte[] toBuffer, int fromIndex, int toIndex, int length);
    public native static int g711aEncodeShort(short[] fromBuffer, byte[] toBuffer, int fromIndex, int toIndex, int length);
    public native static int g711uEncode(byte[] fromBuffer, byte[] toBuffer, int fromIndex, int toIndex, int length);
    public native static int g711uEncodeShort(short[] fromBuffer, byte[] toBuffer, int fromIndex, int toIndex, int length);

    static {
        System.loadLibrary("CrearoG711Codec");
    }
}
