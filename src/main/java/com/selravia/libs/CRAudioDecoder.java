/*
 * Decodes audio frames that begin with a 24-byte header. Frames whose codec byte names either G711
 * variant are unpacked and decoded in Java through G711Codec. Other frames go to a native decoder
 * through callMethod. createDecoder must run before any native decode so that decoderHandle holds
 * a handle, and destroy closes that handle and sets it back to 0.
 */
package com.selravia.libs;

import com.selravia.sdk.net.utils.ByteOrderUtils;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public class CRAudioDecoder
{
    /**
     * Byte offsets within the frame header: the 16-bit block length sits at START_OFFSET, the
     * block count at COUNT_OFFSET and the codec id at CODEC_OFFSET. The payload blocks begin at
     * HEADER_LENGTH.
     */
    public static final int START_OFFSET  = 0;
    public static final int COUNT_OFFSET  = 6;
    public static final int CODEC_OFFSET  = 16;
    public static final int HEADER_LENGTH = 24;

	private int decoderHandle = 0;
	
	/**
	 * Calls the native method named by methodName; callers seed args[0] with 0 and read it back as
	 * an Integer after the call.
	 */
	private static native void callMethod(String methodName, Object[] args, Object... params);

	public void createDecoder()
    {
		Object[] args = new Object[1];
		args[0] = 0;
		callMethod("create", args);
		decoderHandle = (Integer) args[0];
	}

	/**
     * 解码压缩一帧。
     * 
	 * @param encodedInput
     *              编码数据
	 * @param encodeOffset
     *              编码数据的起始位置
	 * @param encodeLength
     *              编码数据的长度
	 * @param decodedOutput
     *              解码后输出，由PCM片断组成
	 * @param decodeOffset
     *              输出数据的起始位置
	 * @param decodeLength
     *              返回参数：保存输出数据的实际样本数量
	 * @return 0表示成功，非0表示失败
	 */
    public int decode(byte[] encodedInput, int encodeOffset, int encodeLength,
                      short[] decodedOutput, int decodeOffset, int[] decodeLength)
    {
        // The array must reach past the 24-byte header at encodeOffset, or the method returns -1;
        // encodeLength is used only on the native path.
        if(encodedInput.length <= encodeOffset + HEADER_LENGTH) {
            return -1;
        }

        if(encodedInput[encodeOffset + CODEC_OFFSET] == CRAudioEncoder.G711A_ALG_ID ||
           encodedInput[encodeOffset + CODEC_OFFSET] == CRAudioEncoder.G711U_ALG_ID) {
            // The block length includes an 8-byte block header, so 8 is subtracted to get the
            // payload; for example, a length of 88 gives 80 G711 bytes. The count is a signed
            // byte, which is why it is checked for a negative value.
            int lengthWithHsHead = ByteOrderUtils.readShort(encodedInput, encodeOffset + START_OFFSET, false);
            int blockCount = encodedInput[encodeOffset + COUNT_OFFSET];
            int lengthWithoutHsHead = lengthWithHsHead - 4 - 4;
            if(lengthWithoutHsHead < 0 || blockCount < 0) {
                return -1;
            }

            if(blockCount > 0) {
                // The last block needs only its payload, not a full stride; for example, offset 0
                // and 9 blocks of 88 give 24 + 8*88 + 80 = 808. The sum is computed in long so it
                // cannot overflow.
                long frameEnd = (long) encodeOffset + HEADER_LENGTH
                        + (long) (blockCount - 1) * lengthWithHsHead + lengthWithoutHsHead;
                if(frameEnd > encodedInput.length) {
                    return -1;
                }
            }

            int g711Length = lengthWithoutHsHead * blockCount;
            // The output needs one sample slot per G711 byte, starting at decodeOffset.
            if(decodeOffset < 0 || decodedOutput.length - decodeOffset < g711Length) {
                return -1;
            }

            ByteBuffer g711Buffer = ByteBuffer.allocate(g711Length);
            for(int i = 0; i < blockCount; ++i) {
                // Copies only the payload from each stride start, which drops the 8 bytes that sit
                // between payloads and joins the blocks end to end.
                g711Buffer.put(encodedInput, encodeOffset + HEADER_LENGTH + i * lengthWithHsHead, lengthWithoutHsHead);
            }
            ((Buffer) g711Buffer).flip();

            byte[] g711Data = g711Buffer.array();

            // The count returned by G711Codec goes only into decodeLength[0]; this path returns 0
            // either way.
            if(encodedInput[encodeOffset + CODEC_OFFSET] == CRAudioEncoder.G711A_ALG_ID) {
                decodeLength[0] = G711Codec.g711aDecodeShort(g711Data, decodedOutput, 0, decodeOffset, g711Data.length);
            }
            else {
                decodeLength[0] = G711Codec.g711uDecodeShort(g711Data, decodedOutput, 0, decodeOffset, g711Data.length);
            }

            return 0;
        }

        Object[] args = new Object[1];
        args[0] = 0;

        callMethod("decode", args, decoderHandle, encodedInput, encodeOffset, encodeLength, decodedOutput, decodeOffset, decodeLength);

        return (Integer) args[0];
    }

	public void destroy() {
		// Passes no result array, since close returns nothing here.
		callMethod("close", null, decoderHandle);
        decoderHandle = 0;
	}
	
	static {
		System.loadLibrary("CrearoAudioDecoder");
	}
}
