/*
 * Java side of a native channel library: loading the class loads TSChannel and runs its start-up,
 * and each instance holds one native channel handle. A create method opens the handle, after which
 * run, status queries, buffer settings and frame sending or receiving act on it until close
 * releases it. Calling any of these without an open handle throws EmptyHandleException. Native
 * results are remapped: zero stays E_OK, positive codes get E_OFFSET added and negative codes have
 * it subtracted.
 */
package com.melraro.channel;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public class DTC {
	public static final int E_OK = 0;
	/**
	 * With this offset, native 1 becomes 4001 (E_WOULDBLOCK), 2 becomes E_FRAMEBUF_LEN, 3 becomes
	 * E_END, -5 becomes -4005 (E_TIMEOUT) and -10 becomes E_UDP_ERROR.
	 */
	public static final int E_OFFSET = 4000;
	public static final int E_WOULDBLOCK = E_OFFSET+1;
	public static final int E_END = E_OFFSET+3;
	public static final int E_FRAMEBUF_LEN = E_OFFSET+2;
	public static final int E_TIMEOUT = -4005;
	public static final int E_UDP_ERROR = -4010;
	/**
	 * Filled by recvFrame from the native info array and the frame header; sendFrame reads only
	 * mFrameType and mFrameNO.
	 */
	public static class FrameInfo {
		public final static int FRAME_TYPE_VIDEO = 1;
		public final static int FRAME_TYPE_AUDIO = 2;
		public final static int FRAME_TYPE_TRANSPARENT_DATA = 3;
		public final static int FRAME_TYPE_GPS = 4;
		public final static int FRAME_TYPE_SP = 5;
		public final static int FRAME_TYPE_PIC = 6;
		public int mFrameType;
		public int mKeyFrame;
		public int mFrameLen;
		public int mFrameNO;
		public long mUTCSeconds;
		public long mTimestampMillis;
		public int mVideoWidth;
		public int mVideoHeight;
	}
	public static class  ChannelInfo {
		public long mUTCInSecond;
		public int mIP; ///< IP地址(网络字节序)
		public int mPort; ///< 端口(主机字节序)
		public long mTotalMByte; ///<发送流量，以单位M为基准
		public long mTotalKByte; ///<发送流量，不满1M部分
		public int mPlatform; ///< 平台接口类型
	};

	/**
	 * Native channel handle; 0 means none is open, and checkValid rejects that.
	 */
	private int mHDTC;

	/**
	 * Reused by every recvFrame call on this instance, so one instance should be received from by
	 * one thread at a time.
	 */
	private int[] mInfos = new int[5];//0 frameSize 1 frameType 2 keyFrame 3 frameNO

	public static int startUp() {
		return nativeStartUp();
	}
	public static void clearUp() {
		nativeCleanUp();
	}

	public int create(String ipAddr, int port
			, String appID
			, String userID
			, String chnID
			, String deviceID
	) {
		int outHDTC[] = new int[1];
		int ret;
		// Any null string argument throws NullPointerException before the native call, with all
		// values shown in the message.
		if (ipAddr == null || appID == null || userID == null || chnID == null || deviceID == null) {
			throw new NullPointerException(String.format("one of params is null[%s,%s,%s,%s,%s]",ipAddr,appID,userID,chnID,deviceID));
		} else {
			ret = create(ipAddr, port, appID, userID, chnID, deviceID, outHDTC);
			// The handle is stored only on success; on failure the previous value of mHDTC is
			// kept.
			if (ret == E_OK) {
				mHDTC = outHDTC[0];
			} else if(ret > 0){
				ret += E_OFFSET;
			} else {
				ret = ret - E_OFFSET;
			}
		}
		return ret;
	}
	public int createByUDP(String ipAddr, int port
			, String appID
			, String userID
			, String chnID
	) {
		int outHDTC[] = new int[1];
		int ret;
		if (ipAddr == null || appID == null || userID == null || chnID == null) {
			throw new NullPointerException(String.format("one of params is null[%s,%s,%s,%s]",ipAddr,appID,userID,chnID));
		} else {
			ret = createByUDP(ipAddr, port, appID, userID, chnID, outHDTC);
			if (ret == E_OK) {
				mHDTC = outHDTC[0];
			} else if(ret > 0){
				ret += E_OFFSET;
			} else {
				ret = ret - E_OFFSET;
			}
		}
		return ret;
	}


	public int createByUDP2Device(String ipAddr, int port
			, String appID
			, String userID
			, String chnID
	) {
		int outHDTC[] = new int[1];
		int ret;
		if (ipAddr == null || appID == null || userID == null || chnID == null) {
			throw new NullPointerException(String.format("one of params is null[%s,%s,%s,%s]",ipAddr,appID,userID,chnID));
		} else {
			ret = createByUDP2Device(ipAddr, port, appID, userID, chnID, outHDTC);
			if (ret == E_OK) {
				mHDTC = outHDTC[0];
			} else if(ret > 0){
				ret += E_OFFSET;
			} else {
				ret = ret - E_OFFSET;
			}
		}
		return ret;
	}

	public int getConnectStatus() {
		int ret;
		checkValid();
		ret = getConnectStatus(mHDTC);
		if (ret != E_OK) {
			if (ret > 0) {
				ret += E_OFFSET;
			} else {
				ret = ret - E_OFFSET;
			}
		}
		return ret;
	}

	public void setSendbufSize(int size) {
		checkValid();
		setSendBufferSize(mHDTC, size);
	}

	public void setRecvbufSize(int size) {
		checkValid();
		setRecvBufferSize(mHDTC,size);
	}

	public void setSocketPriority(int value){
		checkValid();
		setSocketPriority(mHDTC,value);
	}

	public int run() {
		int ret;
		checkValid();
		ret = run(mHDTC);
		if (ret != E_OK) {
			if (ret > 0) {
				ret += E_OFFSET;
			} else {
				ret = ret - E_OFFSET;
			}
		}
		return ret;
	}
	/**
	 * 接收一帧数据
	 * @param frameBuf 帧数据从position处写入，可用空间为remaining()
	 * @param frameInfo 接收到的帧信息
	 * @return E_OK或错误码
	 */
	public int recvFrame(ByteBuffer frameBuf, FrameInfo frameInfo) {
		int ret;
		checkValid();
		// Tells the native side how many bytes fit from the current position. On E_OK the same
		// slot holds the received frame length, by which the position is advanced.
		mInfos[0] = frameBuf.remaining();
		// frameBuf must be backed by an accessible array, since array() throws otherwise.
		ret = recvFrame(mHDTC, frameBuf.array(), frameBuf.position(), mInfos);
		if (ret == E_OK) {
			frameBuf.position(frameBuf.position() + mInfos[0]);
			frameInfo.mFrameLen = mInfos[0];
			frameInfo.mFrameType = mInfos[1];
			frameInfo.mKeyFrame = mInfos[2];
			frameInfo.mFrameNO = mInfos[3];
			// Header fields are read at absolute indexes 0, 4, 12 and 14, so the frame is expected
			// to start at index 0. Both times are unsigned 32-bit values read in the buffer's byte
			// order.
			frameInfo.mUTCSeconds = uint2Long(frameBuf.getInt(0));
			frameInfo.mTimestampMillis = uint2Long(frameBuf.getInt(4));
			// Width and height are set only for video frames; other types leave those FrameInfo
			// fields as they were.
			if (frameInfo.mFrameType == FrameInfo.FRAME_TYPE_VIDEO) {
				frameInfo.mVideoWidth = frameBuf.getShort(12);
				frameInfo.mVideoHeight = frameBuf.getShort(14);
			}
		} else {
			if (ret > 0) {
				ret += E_OFFSET;
			} else {
				ret = ret - E_OFFSET;
			}
			// On E_FRAMEBUF_LEN the four info values are still copied, while the buffer position
			// and header-derived fields stay untouched.
			if(ret == E_FRAMEBUF_LEN){
				frameInfo.mFrameLen = mInfos[0];
				frameInfo.mFrameType = mInfos[1];
				frameInfo.mKeyFrame = mInfos[2];
				frameInfo.mFrameNO = mInfos[3];
			}
		}
		return ret;
	}
	/**
	 * Reads the int as unsigned by adding 2^32 to negatives, so -1 becomes 4294967295.
	 */
	private static long uint2Long(int val) {
		if (val >= 0) {
			return val;
		}
		return val + 0x100000000L;
	}
	public int sendEmptyFrame() {
		int ret;
		checkValid();
		ret = sendEmptyPacket(mHDTC);
		if (ret != E_OK) {
			if (ret > 0) {
				ret += E_OFFSET;
			} else {
				ret = ret - E_OFFSET;
			}
		}
		return ret;
	}

	public int sendFrame(ByteBuffer frame, FrameInfo info) {
		int ret;
		checkValid();
		// All remaining bytes go out as one frame. On success the position moves to the limit; on
		// failure it is left unchanged.
		ret = sendFrame(mHDTC, frame.array(), frame.position(), frame.remaining(), info.mFrameType, info.mFrameNO);
		if (ret == E_OK) {
			frame.position(frame.position() + frame.remaining());
		} else {
			if (ret > 0) {
				ret += E_OFFSET;
			} else {
				ret = ret - E_OFFSET;
			}
		}
		return ret;
	}

	public void close() {
		checkValid();
		close(mHDTC);
		// Zeroing the handle makes later calls on this instance throw until a create succeeds
		// again.
		mHDTC = 0;
	}

	public int getChnInfo(ChannelInfo chnInfo) {
		int ret;
		// Ten slots are handed to the native call, and only the first six are copied into chnInfo.
		int infos[] = new int[10];
		checkValid();
		ret = getChnInfo(mHDTC, infos);
		if (ret == E_OK) {
			chnInfo.mUTCInSecond = uint2long(infos[0]);
			chnInfo.mIP = infos[1];
			chnInfo.mPort = infos[2];
			chnInfo.mTotalMByte = uint2long(infos[3]);
			chnInfo.mTotalKByte = uint2long(infos[4]);
			chnInfo.mPlatform = infos[5];
		} else {
			if (ret > 0) {
				ret += E_OFFSET;
			} else {
				ret = ret - E_OFFSET;
			}
		}
		return ret;
	}
	/**
	 * Widens with sign extension, unlike uint2Long, so -1 stays -1.
	 */
	static private long uint2long(int val) {
		return val;
	}
	private void checkValid() throws EmptyHandleException {
		if (mHDTC == 0) {
			throw new EmptyHandleException();
		}
	}

	static private native int nativeStartUp();
	static private native void nativeCleanUp();

	static private native int create(String ipAddr, int port, String appID, String userID,String chnID, String deviceID, int[] hDTC);

	static private native int createByUDP(String ipAddr, int port, String appID, String userID,String chnID, int[] hDTC);

	static private native int createByUDP2Device(String ipAddr, int port, String appID, String userID,String chnID, int[] hDTC);

	static private native int recvFrame(int hDTC, byte[] frameBuf, int frameBufOffset, int[] infos);
	static private native int sendFrame(int hDTC, byte[] frame, int frameBufOffset, int frameBufLen, int frameType, int frameNO);
	static private native int run(int hDTC);
	static private native int sendEmptyPacket(int hDTC);
	static private native void close(int hDTC);
	static private native int getChnInfo(int hDTC, int[] chnInfo);
	static private native int getConnectStatus(int hDTC);
	static private native void setSendBufferSize(int hDTC, int size);
	static private native void setRecvBufferSize(int hDTC, int size);
	static private native void setSocketPriority(int hDTC, int value);

	static {
		// Runs once at class load, so the library and its start-up are in place before any
		// instance is used.
		System.loadLibrary("TSChannel");
		startUp();
	}

}
