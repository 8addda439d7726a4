/*
 * Encodes PCM frames either with a native encoder or, for the two G711 ids, in Java. setAlgorithm
 * picks the path: a G711 id only sets g711Mode, while any other id creates a native encoder, and
 * that handle then takes priority in encode. A G711 frame is 720 samples split into 9 blocks of
 * 80. Each encoded block is preceded by an 8-byte block header copied from the tail of the 24-byte
 * template, and the whole template becomes the frame header, which is the layout CRAudioDecoder
 * reads back. release closes only a native encoder.
 */
package com.selravia.libs;

public class CRAudioEncoder
{
    public static final int ALG_ID_5        = 5;
    public static final int G711A_ALG_ID    = 7;
    public static final int G711U_ALG_ID    = 8;
    public static final int ALG_ID_9        = 9;

    public static final int BLOCK_COUNT     = 4;
    public static final int BLOCKS_PER_FRAME= BLOCK_COUNT;
    public static final int SAMPLES_PER_BLOCK=80;
    public static final int SAMPLES_PER_FRAME=720;
    /**
     * Indexed by algorithm id to give samples per frame: id 5 gives 320, ids 7 and 8 give 720, id
     * 9 gives 1440, and all other ids give 0.
     */
    public static final int[] FRAME_SIZE_TABLE = new int[]{0, 0, 0, 0, 0, 320, 0, SAMPLES_PER_FRAME, SAMPLES_PER_FRAME, SAMPLES_PER_FRAME * 2};
    public static final byte PAYLOAD_TYPE   = 9;

    /**
     * The two templates differ only at index 16, which holds the codec id (7 or 8) that
     * CRAudioDecoder reads at CODEC_OFFSET.
     */
    public static final byte[] G711A_TEMPLATE= new byte[]{
                                                0x58, 0x00, 0x01, 0x10, 0x50, 0x00, 0x09, 0x00,
                                                0x01, 0x00, (byte)0xA0, 0x00, 0x00, 0x00, 0x00, 0x00,
                                                0x07, 0x00, 0x00, 0x00, 0x00, 0x01, 0x28, 0x00};
    public static final byte[] G711U_TEMPLATE= new byte[]{
                                                0x58, 0x00, 0x01, 0x10, 0x50, 0x00, 0x09, 0x00,
                                                0x01, 0x00, (byte)0xA0, 0x00, 0x00, 0x00, 0x00, 0x00,
                                                0x08, 0x00, 0x00, 0x00, 0x00, 0x01, 0x28, 0x00};

	private int encoderHandle = 0;

    /**
     * 0 means no G711 mode has been chosen.
     */
    private int g711Mode = 0;
	
	private static native void callMethod(String methodName, Object[] returnValues, Object... params);

	public void setAlgorithm(int algId)
    {
        if(algId == G711A_ALG_ID || algId == G711U_ALG_ID) {
            // Setting a G711 mode does not close an encoder created earlier, so that encoder still
            // wins in encode until release.
            g711Mode = algId;
        }
        else {
            Object[] args = new Object[1];
            args[0] = 0;
            // The native create receives algId, and the new handle comes back in args[0].
            callMethod("create", args, algId);
            encoderHandle = (Integer) args[0];
        }
    }
	
	/**
	 * 
	 * @param pcmInput 属于同一算法的数据
	 * @param pcmOffset PCM数据的起始位置
	 * @param pcmLength G711时必须等于SAMPLES_PER_FRAME
	 * @param encodeOutput 必须有足够的空间存放压缩数据
	 * @param encodeOffset 输出数据的起始位置
	 * @param outputLength encodeOutput中数据（包括帧头）的长度，不是样本数量
	 * @return 0表示成功，非0失败
	 */
	public int encode(short[] pcmInput, int pcmOffset, int pcmLength,
                      byte[] encodeOutput, int encodeOffset, int[] outputLength) {

        // A live native encoder takes priority over g711Mode.
        if(0 != encoderHandle) {
            Object[] args = new Object[1];
            args[0] = 0;
            callMethod("encode", args, encoderHandle, pcmInput, pcmOffset, pcmLength, encodeOutput,
                    encodeOffset, outputLength);

            return (Integer) args[0];
        }

        if(G711A_ALG_ID == g711Mode) {
            // Only exactly 720 samples are accepted, which is 9 blocks of 80.
            if (pcmLength != SAMPLES_PER_FRAME) {
                return -1;
            }

            int shortPcmLen = SAMPLES_PER_BLOCK;
            int encodedLen;
            // 每帧9块，每块为8字节块头加80个样本的编码数据
            for (int i = 0; i < 9; ++i) {
                // Block i reads samples from pcmOffset + i*80 and writes to encodeOffset + 24 +
                // i*88; for example, block 2 writes at encodeOffset + 200.
                encodedLen = G711Codec.g711aEncodeShort(pcmInput, encodeOutput, pcmOffset + i * shortPcmLen,
                        encodeOffset + G711A_TEMPLATE.length + i * (shortPcmLen + 8), shortPcmLen);
                if (encodedLen != shortPcmLen) {
                    return -1;
                }

                // The 8-byte block header fills the 8 bytes just before each payload; for block 0
                // that is bytes 16 to 23 of the frame header, which the next copy rewrites with
                // the same template bytes.
                System.arraycopy(G711A_TEMPLATE, G711A_TEMPLATE.length - 4 - 4,
                        encodeOutput, encodeOffset + G711A_TEMPLATE.length + i * (shortPcmLen + 8) - 4 - 4, 8);
            }

            // The frame header is written only after every block has encoded successfully.
            System.arraycopy(G711A_TEMPLATE, 0, encodeOutput, encodeOffset, G711A_TEMPLATE.length);

            // The total is 16 header bytes plus 9 blocks of 8 + 80 bytes, giving 808 bytes.
            outputLength[0] = G711A_TEMPLATE.length + 9 * (shortPcmLen + 8) - 4 - 4;
            return 0;
        }
        else if(G711U_ALG_ID == g711Mode) {
            // Mirrors the A-law branch using the µ-law codec and template.
            if (pcmLength != SAMPLES_PER_FRAME) {
                return -1;
            }

            int shortPcmLen = SAMPLES_PER_BLOCK;
            int encodedLen;
            // 每帧9块，每块为8字节块头加80个样本的编码数据
            for (int i = 0; i < 9; ++i) {
                encodedLen = G711Codec.g711uEncodeShort(pcmInput, encodeOutput, pcmOffset + i * shortPcmLen,
                        encodeOffset + G711U_TEMPLATE.length + i * (shortPcmLen + 8), shortPcmLen);
                if (encodedLen != shortPcmLen) {
                    return -1;
                }

                System.arraycopy(G711U_TEMPLATE, G711U_TEMPLATE.length - 4 - 4,
                        encodeOutput, encodeOffset + G711U_TEMPLATE.length + i * (shortPcmLen + 8) - 4 - 4, 8);
            }

            System.arraycopy(G711U_TEMPLATE, 0, encodeOutput, encodeOffset, G711U_TEMPLATE.length);

            outputLength[0] = G711U_TEMPLATE.length + 9 * (shortPcmLen + 8) - 4 - 4;
            return 0;
        }

        // Returns -1 when neither a native encoder nor a G711 mode has been set.
        return -1;
	}

	public void release() {
        // G711 mode holds no native resource, so only a native handle needs closing.
        if(0 == encoderHandle) {
            return;
        }

        callMethod("close", null, encoderHandle);
        encoderHandle = 0;
	}
	
	static {
		System.loadLibrary("CrearoAudioEncoder");
	}
}
