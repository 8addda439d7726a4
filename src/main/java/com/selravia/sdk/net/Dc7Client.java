/*
 * Logs in to a dispatch server with an HTTP POST over TCP, then exchanges packets that each start
 * with an 8-byte header: a start byte, a type byte, a signed 16-bit body length, begin and end
 * flags, and a key-frame flag. A successful login (status byte 0) allocates the receive, control
 * and time buffers, installs the socket in BaseChannel and calls openSelector. Every later read or
 * write method relies on that socket and those buffers. Incoming packets are reassembled either
 * into a FrameBuffer from a FrameCallback or into a queue joined for the PacketHandler listener.
 * recvFrame, sendFrame and sendFrameTimed let a caller drive the same socket directly with a
 * Frame, cutting payloads into packets of at most MAX_PACKET_SIZE bytes.
 */
package com.selravia.sdk.net;

import com.selravia.sdk.net.utils.Frame;
import com.selravia.sdk.net.utils.LoginInfo;
import com.selravia.sdk.net.utils.PacketHandler;
import com.selravia.sdk.net.utils.ByteOrderUtils;
import com.selravia.sdk.net.utils.Constant;
import com.selravia.sdk.team.TeamInfo;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.LongBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * BaseChannel subclass. run performs the login and then hands over to the base run. readData,
 * nextSendBuffer, needsWrite and isKeepAlive are the overridden hooks.
 */
public class Dc7Client extends BaseChannel {

	public static final byte TYPE_AUDIO = 2;
	/**
	 * 打包数据头所用的魔术字
	 */
	public static final byte PACKET_START = 3;
	public static final byte TYPE_CTRL = 4;
	/**
	 * 本类SDK的名称
	 */
	private static final String PROTOCOL_TAG = "DC7";
	/**
	 * 本类SDK的版本号
	 */
	private static final long VERSION = 1;
	/**
	 * 接收超时时间
	 */
	public static final long READ_TIMEOUT_MS = 5000;
	/**
	 * 查询是否存在可操作对象的最大超时时间
	 */
	public static final long SELECT_TIMEOUT_MS = 3000;
	/**
	 * 打包协议头的长度
	 */
	public static final int HEADER_LEN = 8;
	public static final int FLAG_SET = 1;
	public static final byte CODE_END = 3;
	public static final int SUB_HEADER_LEN = 8;
	public static final int EXT_HEADER_LEN = 12;
	public static final int BOF_HEADER_LEN = 16;
	/**
	 * 打包数据时的最大包长度
	 */
	public static final int MAX_PACKET_SIZE = 1400;
	/**
	 * 打包单个数据时的负载长度
	 */
	public static final int MAX_PAYLOAD_SIZE = (MAX_PACKET_SIZE - HEADER_LEN);

	/**
	 * Written into header byte 1 for data packets sent by sendFrame and splitPackets.
	 */
	public static final byte FLAG_NONE = 0;

	/**
	 * Second byte of every control header built here.
	 */
	public static final byte FLAG_ALL = (byte) 0xff;

	/**
	 * Compared against header byte 1 (a header-only packet), byte 4 (begin of frame) and byte 5
	 * (end of frame).
	 */
	public static final byte FLAG_ONE = 1;

	/**
	 * 默认的打包头缓存
	 */
	protected static ByteBuffer HEADER_BUFFER = ByteBuffer
			.allocate(HEADER_LEN);

	/**
	 * Zero-length buffer handed to the listener when a packet's length field is 0.
	 */
	private static final ByteBuffer EMPTY_BUFFER;

	static {
		// Only the start byte and VERSION are written, then flipped, so the limit is 2 while the
		// capacity is 8. Users duplicate and clear it to send all 8 bytes, with bytes 2 to 7 left
		// at zero. Because VERSION is 1, byte 1 equals FLAG_ONE and the length is 0. The buffer is
		// static and shared by all instances, so it is only ever read through duplicate().
		writeHeader(HEADER_BUFFER);
		EMPTY_BUFFER = ByteBuffer.allocate(0);
	}

	/**
	 * 保存接收到的数据的头的缓冲区
	 */
	private ByteBuffer recvHeadBuffer;
	
	/**
	 * 当使用FrameBuffer接口读写时,这个回调用于管理输入/缓冲区 由调用者设置
	 * 在不设置的情况下仍然使用实例内部的发送队列
	 */
	private FrameCallback frameCallback;

	/**
	 * Frame being filled across several packets by receiveFrame. It is null between frames, so the
	 * next packet starts a new frame.
	 */
	private FrameBuffer currentFrame;

	/**
	 * Frame index from bytes 2 and 3 of the last completed frame, kept unsigned in the range 0 to
	 * 65535.
	 */
	private int lastFrameIdx;

	/**
	 * In the caller's timestamp units. 0 means unset, and the first recvFrame or sendFrame call
	 * seeds it.
	 */
	private long lastRecvTime;

	private long lastHeartbeatTime;

	/**
	 * Packets of the frame in progress, each kept with its own 8-byte header until a packet with
	 * the end flag arrives.
	 */
	protected Queue<ByteBuffer> recvQueue = new ConcurrentLinkedQueue<ByteBuffer>();

	/**
	 * 8-byte little-endian control header sent at the start of each frame by the send methods. It
	 * is allocated only on a successful login.
	 */
	private ByteBuffer ctrlBuffer;

	/**
	 * 12-byte little-endian time header sent by sendFrameTimed after the control header.
	 */
	private ByteBuffer timeBuffer;

	private String threadName = "DC";

	/**
	 * Capacity requested from expandFrame. It stays -1 until receiveFrame derives a size from a
	 * frame's first packet or from a growth step.
	 */
	private int frameCapacity = -1;
	
	/**
	 * Receives the login result in notifyResult.
	 */
	public TeamInfo teamInfo;
	
	/**
	 * A null name keeps the default "DC", which is used in the worker thread's name.
	 */
	public Dc7Client(String name) {
		if(name != null) {
			threadName = name;
		}
	}
	
	public Dc7Client(String name,TeamInfo info) {
		if(name != null) {
			threadName = name;
		}
		teamInfo = info;
	}
	
	/**
	 * Holder for a ByteBuffer so a FrameCallback can swap in a larger buffer. The default size is
	 * one packet (1400 bytes).
	 */
	public static class FrameBuffer {
		public ByteBuffer buffer;

		public FrameBuffer() {
			this(MAX_PACKET_SIZE);
		}

		public FrameBuffer(int size) {
			buffer = ByteBuffer.allocate(size);
		}
	}
	
	/**
	 * Lets the caller own the reassembly buffers. When set, readData writes packet bodies straight
	 * into these frames instead of queueing them.
	 */
	public interface FrameCallback {

		/**
		 * Receives the completed frame flipped (position 0, limit = bytes received), or null for a
		 * packet whose length field is 0.
		 */
		public void onFrameReady(Dc7Client client, FrameBuffer frame);

		/*
		 * 回调用于提供容量为byteNeed的frame, 返回的frame用于后续接收
		 */
		public FrameBuffer expandFrame(Dc7Client client, FrameBuffer frame,
				int byteNeed) throws InterruptedException;

	}

	/**
	 * Takes effect on the next packet readData handles. While it is null, packets go through
	 * recvQueue and the listener.
	 */
	public void setFrameCallback(FrameCallback cb) {
		frameCallback = cb;
	}
	
	public String getThreadName() {
		return threadName;
	}

	@Override
	public int initLoginInfo(LoginInfo loginInfo) {
		return super.initLoginInfo(loginInfo);
	}

	/**
	 * Blocking login. It sends the POST, then reads exactly one status byte in a single readOnce.
	 * Status 0 is success, 1 to 3 map to Constant login codes, and any other byte value is
	 * returned unchanged. A refused connection or a short read closes the socket.
	 */
	public int connectDispatch() {
		TcpSocket tcpSocket = new TcpSocket();
		tcpSocket.open();
		int result = 0;
		try {
			result = tcpSocket.connect(loginInfo.addr, loginInfo.port);
		} catch (Exception ex) {
			result = Constant.LOGIN_UNREACHABLE;
			Thread.currentThread().interrupt();
			ex.printStackTrace();
		}
		if (result != 0) {
			tcpSocket.close();
			return Constant.LOGIN_UNREACHABLE;
		}
		// Only non-null fields are sent, joined with '&'. For example, token "abc" and chID "7"
		// with chData null give the body "Token=abc&ChID=7".
		StringBuffer fieldBuffer = new StringBuffer();
		if (loginInfo.token != null) {
			fieldBuffer.append("Token").append("=").append(loginInfo.token);
		}
		if (loginInfo.chID != null) {
			if (fieldBuffer.length() != 0) {
				fieldBuffer.append("&");
			}
			fieldBuffer.append("ChID").append("=").append(loginInfo.chID);
		}
		if (loginInfo.chData != null) {
			if (fieldBuffer.length() != 0) {
				fieldBuffer.append("&");
			}
			fieldBuffer.append("ChData").append("=").append(loginInfo.chData);
		}
		String content = fieldBuffer.toString();
		// Content-Length counts bytes from getBytes(), the same default-charset encoding used for
		// the bytes actually sent, so the count matches the body.
		String headers = "POST /DispatchServer.cgi HTTP/1.0\r\n"
				+ "Content-Type: application/x-www-form-urlencoded\r\n"
				+ "Content-Length: " + content.getBytes().length + "\r\n"
				+ "Connection: Keep-Alive\r\n\r\n";
		StringBuffer postContent = new StringBuffer();
		postContent.append(headers);
		postContent.append(content);
		byte[] postBytes = postContent.toString().getBytes();
		ByteBuffer send = ByteBuffer.allocate(postBytes.length);
		send.put(postBytes);
		send.flip();
		tcpSocket.writeOnce(send);
		ByteBuffer rcvBuf = ByteBuffer.allocate(1);
		int nRcv = tcpSocket.readOnce(rcvBuf);
		if (nRcv != 1) {
			tcpSocket.close();
			return Constant.LOGIN_UNKOWN_ERROR;
		}

		// The byte is read as signed, so raw values 128 to 255 come back negative through the
		// default branch.
		int nRet = rcvBuf.get(0);
		switch (nRet) {
		case 0:
			nRet = 0;
			break;
		case 1:
			nRet = Constant.LOGIN_CHANNEL_REBUILD;
			break;
		case 2:
			nRet = Constant.LOGIN_INVALID_TOKEN;
			break;
		case 3:
			nRet = Constant.LOGIN_UNKOWN_ERROR;
			break;
		default:
			break;
		}
		if (nRet == 0) {
			// Non-blocking mode is set only after the blocking handshake, before the socket is
			// handed to the selector.
			tcpSocket.configureBlocking(false);
			recvHeadBuffer = ByteBuffer.allocate(HEADER_LEN);
			ctrlBuffer = ByteBuffer.allocate(8);
			ctrlBuffer.order(ByteOrder.LITTLE_ENDIAN);
			timeBuffer = ByteBuffer.allocate(12);
			timeBuffer.order(ByteOrder.LITTLE_ENDIAN);
			super.socket = tcpSocket;
			if (!openSelector())
				nRet = Constant.LOGIN_UNKOWN_ERROR;
			// If the selector cannot be opened, the socket field is cleared and the connection
			// closed, so a failed login leaves no socket installed.
			if (nRet != 0) {
				super.socket = null;
				tcpSocket.close();
			}
		}
		return nRet;
	}

	/**
	 * Same handshake with a time budget covering resolve, connect, write and read. A negative
	 * timeOutMS disables both deadline checks, so the connect poll waits until finishConnect
	 * succeeds.
	 */
	public int connectWithTimeout(long timeOutMS) throws InterruptedException {
		
		long timeBegin = System.currentTimeMillis();
		SocketChannel channel = null;
		try{
			channel = SocketChannel.open();
			channel.configureBlocking(false);
			InetAddress serAddr = TcpSocket.resolveHost(loginInfo.addr, timeOutMS);
			if (serAddr == null) {
				channel.close();
				return Constant.LOGIN_UNREACHABLE;
			}
			// Budget left after name resolution. For example, timeOutMS 1000 with a 300 ms resolve
			// leaves 700, which allows about 70 connect polls of 10 ms.
			long timeLeft = timeOutMS + timeBegin - System.currentTimeMillis();
			if(timeOutMS > 0 && timeLeft < 0) {
				channel.close();
				return Constant.LOGIN_UNREACHABLE;
			}
			InetSocketAddress sa = new InetSocketAddress(serAddr, loginInfo.port);
			boolean finish = channel.connect(sa);
			if(!finish) {
				boolean finishConnect = false;
				// Each poll sleeps 10 ms and charges exactly 10 ms to the budget, so time spent
				// inside finishConnect itself is not counted.
				while(!finishConnect) {
					Thread.sleep(10);
					finishConnect = channel.finishConnect();
					if(timeOutMS >= 0) {
						timeLeft -= 10;
						if(timeLeft < 0) {
							channel.close();
							return Constant.LOGIN_UNREACHABLE;
						}
					}
				}
			}
			TcpSocket tcpSocket = new TcpSocket(channel);
			StringBuffer fieldBuffer = new StringBuffer();
			if (loginInfo.token != null) {
				fieldBuffer.append("Token").append("=").append(loginInfo.token);
			}
			if (loginInfo.chID != null) {
				if (fieldBuffer.length() != 0) {
					fieldBuffer.append("&");
				}
				fieldBuffer.append("ChID").append("=").append(loginInfo.chID);
			}
			if (loginInfo.chData != null) {
				if (fieldBuffer.length() != 0) {
					fieldBuffer.append("&");
				}
				fieldBuffer.append("ChData").append("=").append(loginInfo.chData);
			}
			String content = fieldBuffer.toString();
			String headers = "POST /DispatchServer.cgi HTTP/1.0\r\n"
					+ "Content-Type: application/x-www-form-urlencoded\r\n"
					+ "Content-Length: " + content.getBytes().length + "\r\n"
					+ "Connection: Keep-Alive\r\n\r\n";
			StringBuffer postContent = new StringBuffer();
			postContent.append(headers);
			postContent.append(content);
			byte[] postBytes = postContent.toString().getBytes();
			ByteBuffer send = ByteBuffer.allocate(postBytes.length);
			send.put(postBytes);
			send.flip();
			// writeFully and readFully return 0 only after the whole buffer has been transferred
			// within the timeout.
			int len = tcpSocket.writeFully(send, timeOutMS);
			if (len != 0) {
				return Constant.LOGIN_UNKOWN_ERROR;
			}
	
			ByteBuffer rcvBuf = ByteBuffer.allocate(1);
			int nRcv = tcpSocket.readFully(rcvBuf, timeOutMS);
			if(nRcv != 0) {
				tcpSocket.close();
				return Constant.LOGIN_UNKOWN_ERROR;
			}
			int nRet = rcvBuf.get(0);
			switch (nRet) {
			case 0:
				nRet = 0;
				break;
			case 1:
				nRet = Constant.LOGIN_CHANNEL_REBUILD;
				break;
			case 2:
				nRet = Constant.LOGIN_INVALID_TOKEN;
				break;
			case 3:
				nRet = Constant.LOGIN_UNKOWN_ERROR;
				break;
			default:
				break;
			}
			// The channel has been non-blocking since it was opened, so only the buffers and the
			// selector are set up here.
			if (nRet == 0) {
				recvHeadBuffer = ByteBuffer.allocate(HEADER_LEN);
				ctrlBuffer = ByteBuffer.allocate(8);
				ctrlBuffer.order(ByteOrder.LITTLE_ENDIAN);
				timeBuffer = ByteBuffer.allocate(12);
				timeBuffer.order(ByteOrder.LITTLE_ENDIAN);
				super.socket = tcpSocket;
				if (!openSelector())
					nRet = Constant.LOGIN_UNKOWN_ERROR;
				if (nRet != 0) {
					super.socket = null;
					tcpSocket.close();
				}
			}
			return nRet;
		}catch(Exception ex) {
			ex.printStackTrace();
			if(ex instanceof InterruptedException)
				Thread.currentThread().interrupt();
			if(channel != null) {
				try {
					channel.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return Constant.LOGIN_UNREACHABLE;
	}

	@Override
	public void run() {
		// If the thread field is cleared while the login is in progress, waiters are notified with
		// a fixed code and the loop ends without calling the listener.
		while (thread!=null) {
			int nRet = connectDispatch();
			
			if (thread == null) {// 线程结束，直接退出循环
				notifyResult(16711683);
				break;
			}
			
			boolean needReconect = false;
			// The listener is read once into a local so the null check and the call use the same
			// reference.
			PacketHandler handler = listener;
			notifyResult(nRet);
			if (handler != null) {
				handler.onStarted(this, nRet);
			}

			// On success the base packet loop runs on this thread, and the method ends when that
			// loop returns.
			if (nRet == 0) {
				super.run();
				break;
			}
			
			if (!needReconect) {
				break;
			}
			
			try {
				Thread.sleep(10000);
			} catch (Exception ex) {
				Thread.currentThread().interrupt();
				ex.printStackTrace();
			}
		}
	}

	/**
	 * Starts at most one worker thread per instance, named "MPU_DC(<threadName>)".
	 */
	public void startThread() {
		if(thread == null) {
			thread = new Thread(this,String.format("MPU_DC(%s)", threadName));
			thread.start();
		}
	}
	
	@Override
	public void release() {
		super.release();
		// Cleared after the base release so readData no longer delivers frames to the old
		// callback.
		frameCallback = null;
	}
	
	/**
	 * Leaves the buffer flipped, with position 0 and limit 2.
	 */
	protected static void writeHeader(ByteBuffer buffer) {
		buffer.put(PACKET_START).put((byte) VERSION);
		buffer.flip();
	}

	@Override
	protected boolean needsWrite() {
		// True once more than 3000 ms have passed since lastSendTime, which the base class
		// maintains.
		return System.currentTimeMillis() - lastSendTime > 3000;
	}
	
	@Override
	protected int readData() {
		int result = Constant.SOCKET_RECV_ERROR;
		int ret = readHeader(recvHeadBuffer);
		if (ret == 0) {
			// 接收到完整的数据头
			if (isValidHead(recvHeadBuffer)) {
				if (getHeadType(recvHeadBuffer) == FLAG_ONE) {
					result = 0;
					return result;
				}
				// isValidHead has already rejected negative values, so msgLen is between 1 and
				// 32767 here.
				int msgLen = getHeadLength(recvHeadBuffer);
				if (msgLen != 0) {
					// Flip resets the header to position 0 and limit 8, so the put below copies
					// all 8 header bytes in front of the body.
					recvHeadBuffer.flip();
					FrameCallback frameCb = frameCallback;
					if(frameCb != null) {
						try {
							result = receiveFrame(msgLen,frameCb);
						} catch (InterruptedException ex) {
							Thread.currentThread().interrupt();
							return result;
						}
					} else {
						FrameBuffer fb = new FrameBuffer(msgLen + HEADER_LEN);
						fb.buffer.put(recvHeadBuffer);
						ret = readBody(fb.buffer);
						if (ret == 0) {
							// 接收完整数据
							recvQueue.offer((ByteBuffer) fb.buffer.flip());
							if (isEndOfFrame(recvHeadBuffer)) {
								PacketHandler handler = listener;
								if (handler != null) {
									handler.onData(this, joinPackets(recvQueue));
								}
							}
							result = 2;
						}
					}
				} else {
					if (isBeginOfFrame(recvHeadBuffer) && isEndOfFrame(recvHeadBuffer)) {
						
					}
					// A zero-length packet is reported to both the listener and the callback, each
					// of which is null-checked.
					PacketHandler handler = listener;
					if (handler != null) {
						ByteBuffer buffer = EMPTY_BUFFER;
						handler.onData(this, buffer);
					}
					FrameCallback frameCb = frameCallback;
					if(frameCb != null) {
						frameCb.onFrameReady(this, null);
					}
					result = 2;
				}
			}
		}
		return result;
	}
	
	//非空帧需要接收完整数据才可以进行回调
	private int receiveFrame(int msgLen,FrameCallback frameCb) throws InterruptedException {
		FrameBuffer frame = currentFrame;
		if(frame == null) {
			if(frameCapacity == -1) {
				frame = new FrameBuffer();
			} else {
				frame = frameCb.expandFrame(this,null,frameCapacity);
			}
			currentFrame = frame;
			if(frame == null) {
				return Constant.SOCKET_RECV_ERROR;
			}
		}
		int position = frame.buffer.position();
		int capacity = frame.buffer.capacity();
		// Growth example: capacity 1400, position 1000 and msgLen 1392 leave only 400 bytes free.
		// Because 1400 > -1, frameCapacity becomes 1400 + 5 × 1392 = 8360. The partial frame is
		// flipped to limit 1000 and passed to expandFrame.
		if(capacity - position < msgLen) {
			if(capacity > frameCapacity) {
				capacity += msgLen * 5;
				frameCapacity = capacity;
			}
			frame.buffer.flip();
			currentFrame = frameCb.expandFrame(this,frame,frameCapacity);
			frame = currentFrame;
			// The replacement must have room for this body. Otherwise the partial frame is dropped
			// and the call fails.
			if(frame == null || frame.buffer.capacity() - frame.buffer.position() < msgLen) {
				currentFrame = null;
				return Constant.SOCKET_RECV_ERROR;
			}
		}
		// The limit stops readBody at this packet's body, so bytes of the next header stay in the
		// socket.
		frame.buffer.limit(frame.buffer.position() + msgLen);
		int ret = readBody(frame.buffer);
		if (ret == 0) {
			// Size estimate from the first packet of the first frame. Type 1 reads little-endian
			// width and height at bytes 20 and 22; for example, 640 × 480 × 0.8 gives 245760
			// bytes. Types 2 and 3 get 51200. The frame is then handed to expandFrame and filling
			// continues in the frame it returns.
			if(frameCapacity == -1 && isBeginOfFrame(recvHeadBuffer) && frame.buffer.position() > 4) {
				frame.buffer.order(ByteOrder.LITTLE_ENDIAN);
				int type = frame.buffer.get(4);
				if(type == 1){
					if(frame.buffer.position() >= 24) {
						int width = frame.buffer.getShort(20);
						int height = frame.buffer.getShort(22);
						if(width > 0 && height > 0) {
							frameCapacity = (int) (width * height * 0.8);
						}
					}
				} else if(type == 3) {
					frameCapacity = 50 * 1024;
				} else if(type == 2) {
					frameCapacity = 50 * 1024;
				}
				frame.buffer.flip();
				frame = frameCb.expandFrame(this, frame, frameCapacity);
				currentFrame = frame;
				if(frame == null) {
					return Constant.SOCKET_RECV_ERROR;
				}
			}
			//接收完整数据
			if (isEndOfFrame(recvHeadBuffer)) {
				// Cleared before the callback, so the next packet starts a new frame even if the
				// callback keeps this one.
				currentFrame = null;
				frame.buffer.flip();
				if(frame.buffer.limit() < 4) {
					return Constant.SOCKET_RECV_ERROR;
				}
				frame.buffer.order(ByteOrder.LITTLE_ENDIAN);
				// The little-endian short is widened to unsigned; for example, bytes FF FF read as
				// -1 become 65535.
				int frameIdx = frame.buffer.getShort(2);
				if(frameIdx < 0) {
					frameIdx +=(1 << 16);
				}
				lastFrameIdx = frameIdx;
				frameCb.onFrameReady(this, frame);
			}
			ret = 2;
		}
		return ret;
	}

	//将数据写入buffer中
	private int readBody(ByteBuffer buffer) {
		int result = Constant.SOCKET_RECV_ERROR;
		int nRcv;
		while (buffer.hasRemaining()) {
			TcpSocket sock = socket;
			if (sock == null) {
				return result;
			}
			nRcv = sock.readOnce(buffer);
			if (nRcv < 0 || Thread.currentThread().isInterrupted()) {
				return result;
			}
		}
		result = 0;
		return result;
	}
	//将数据写入head中
	private int readHeader(ByteBuffer headBuffer) {
		int result = Constant.SOCKET_RECV_ERROR;
		int nRcv = -1;
		headBuffer.clear();
		headBuffer.limit(HEADER_LEN);
		while (headBuffer.hasRemaining()) {
			TcpSocket sock = socket;
			if (sock == null) {
				return result;
			}
			nRcv = sock.readOnce(headBuffer);
			if (nRcv < 0 || Thread.currentThread().isInterrupted()) {
				return result;
			}
		}
		result = 0;
		return result;
	}

	@Override
	protected ByteBuffer nextSendBuffer() {
		ByteBuffer header = HEADER_BUFFER.duplicate();
		header.clear();
		ByteBuffer buffer = ByteBuffer.allocate(header.capacity());
		buffer.put(header);
		buffer.clear();
		return buffer;
	}
	/***
	 * 外部传进来解包后的数据帧
	 * @param timeStamp 当前时间戳
	 * @param frame 帧数据,成功收到新帧的情况下,类型和数据等成员会发生改变 
	 * @return 0 成功 1 数据未完整接收(客户端应持续调用recvFrame接收剩下的数据)
	 */
	public int recvFrame(long timeStamp,Frame frame) throws IOException, InterruptedException {
		// Reads packets until one with the end flag fills the frame (returns 0), or until the
		// ready keys run out (returns 1, with frame.offset and frame.length marking where the next
		// call continues). 28677 means nothing is ready or the connection has been idle too long.
		// 28675 means no socket or a select failure. 28679 and 28680 mean a write or read failure.
		// 28873 means a bad or too-short header.
		if(lastRecvTime == 0)
			lastRecvTime = timeStamp;
		if(lastHeartbeatTime == 0)
			lastHeartbeatTime = timeStamp;
		TcpSocket sock = socket;
		if(sock != null) {
			// The window covers frame.data from frame.offset for frame.length bytes. Little-endian
			// order applies to the field reads below.
			ByteBuffer buffer = ByteBuffer.wrap(frame.data, frame.offset, frame.length);
			buffer.order(ByteOrder.LITTLE_ENDIAN);
			int nRet = 0,msgLen = 0;
			boolean bof = false;//是否是包的开头
			Set<SelectionKey> keys = null;
			Selector sel = selector;
			try{
				nRet = sel.select(SELECT_TIMEOUT_MS);
				if(nRet <= 0) {
					return 28677;
				}
				keys = sel.selectedKeys();
			}catch(Exception ex){
				ex.printStackTrace();
				return 28675;
			}
			Iterator<SelectionKey> it = keys.iterator();
			while(it.hasNext())
			{
				SelectionKey key = it.next();
				it.remove();
				if(!key.isValid())
					continue;
				boolean canRead = key.isReadable();
				// An 8-byte copy of the shared header is sent when more than 3000 timestamp units
				// have passed since the last one, but only while select reports a key.
				if(timeStamp - lastHeartbeatTime > SELECT_TIMEOUT_MS) {//心跳包
					lastHeartbeatTime = timeStamp;
					ByteBuffer heartbeat = HEADER_BUFFER.duplicate();
					heartbeat.clear();
					nRet = sock.writeFully(heartbeat, SELECT_TIMEOUT_MS);
					if(nRet != 0) {
						return 28679;
					}
				}
				if (canRead) {// 判断读数据
					recvHeadBuffer.clear();
					nRet = sock.readFully(recvHeadBuffer, 15000);
					if(nRet != 0) {
						return 28680;
					}
					//接收到完整的数据头
					if(isValidHead(recvHeadBuffer)) {
						// Headers whose type byte is FLAG_ONE carry no body here; they only
						// refresh lastRecvTime.
						if(getHeadType(recvHeadBuffer) != FLAG_ONE) {
							msgLen = getHeadLength(recvHeadBuffer);
							
							// Growth example: capacity 2000, position 1800 and msgLen 1392 leave
							// 200 bytes. A 2000 + 4 × 1392 = 7568-byte array receives the first
							// 1800 bytes, and frame.data is replaced so the caller sees the new
							// array.
							if (msgLen > buffer.remaining()) {
								ByteBuffer newBuffer = ByteBuffer.allocate(buffer.capacity() + msgLen * 4);
								buffer.flip();
								newBuffer.put(buffer);
								buffer = newBuffer;
								frame.data = buffer.array();
							}
							buffer.limit(buffer.position() + msgLen);
							nRet = sock.readFully(buffer, 15000);
							if(nRet != 0) {
								return 28680;
							}
													
							// The begin flag is handled once per call. The fields are read at
							// absolute indices of frame.data: type at 4, timestamp at 12, key flag
							// at 16, width and height at 20 and 22 for types 1 and 6, and flags at
							// 24 for type 6. The minimum limits 17, 24 and 25 guard those reads.
							if(!bof) {
								bof = isBeginOfFrame(recvHeadBuffer);
								if(bof) {
									if(buffer.limit() < 17) {
										return 28873;
									}
									byte type = buffer.get(4);
									if((type == 1 && buffer.limit() < 24) || (type == 6 && buffer.limit() < 25)) {
										return 28873;
									}
									frame.type = buffer.get(4);
									frame.timeStamp = buffer.getInt(12);
									frame.keyFrmFlg = buffer.get(16);
									if(frame.type == 1){
										frame.width = buffer.getShort(20);
										frame.height = buffer.getShort(22);
									} else if(frame.type == 6) {
										frame.width = buffer.getShort(20);
										frame.height = buffer.getShort(22);
										frame.flags = buffer.get(24);
									}
								}
							}
							
							if(!isEndOfFrame(recvHeadBuffer)) {//接收未完成
								buffer.limit(buffer.capacity());
								frame.offset = buffer.position();
								frame.length = buffer.remaining();
							} else {//接收完成
								// With a buffer position of 1500, the caller gets the 1492 bytes
								// after the 8-byte leading header.
								frame.data = buffer.array();
								frame.offset = HEADER_LEN;
								frame.length = buffer.position() - HEADER_LEN;
								return 0;
							}
						} 
						lastRecvTime = timeStamp;
					}else {
						//解包错误
						return 28873;
					}	
				} else {
					// With no readable key, the call fails once more than 5 × 3000 units have
					// passed since the last received packet.
					if(timeStamp - lastRecvTime > SELECT_TIMEOUT_MS*5) {
						return 28677;
					}
				}
			}
			return 1;
		}
		return 28675;
	}
	
	/***
	 * 将外部传进来的接帧发送到mpu
	 * @param timeStamp 当前时间戳
	 * @param frame 帧数据
	 * @return 0 成功 1 数据未完整发送(客户端应持续调用sendFrame发送剩下的数据)
	 */
	public int sendFrame(long timeStamp, Frame frame)
			throws IOException, InterruptedException {
		// Sends at most one packet per ready key. Each call that leaves data unsent returns 1, and
		// the caller calls again with the same Frame. Offset 0 marks the first packet, which
		// carries the 8-byte control header. recvHeadBuffer is reused for outgoing headers, so
		// this method and recvFrame must not run at the same time on one client.
		if(lastRecvTime == 0)
			lastRecvTime = timeStamp;
		if(lastHeartbeatTime == 0)
			lastHeartbeatTime = timeStamp;
		TcpSocket sock = socket;
		if(sock == null) {
			return 28675;
		}
		Selector sel = selector;
		if(sel == null) {
			return 28675;
		}
		int nRet = 0,extraDataLength = HEADER_LEN;//私有协议信息,帧头
		Set<SelectionKey> keys = null;
		try{
			nRet = sel.select(SELECT_TIMEOUT_MS);
			if(nRet <= 0) {
				return 28677;
			}
			keys = sel.selectedKeys();
		}catch(Exception ex){
			ex.printStackTrace();
			return 28675;
		}
		Iterator<SelectionKey> it = keys.iterator();
		boolean bof = frame.offset == 0;//是否是包的开头
		boolean eof = false;//是否是包的结尾
		boolean end = frame.length == 0;//是否是帧的结尾
		while(it.hasNext())
		{
			SelectionKey key = it.next();
			it.remove();
			if(!key.isValid())
				continue;
			boolean canRead = key.isReadable();
			ByteBuffer buffer = ByteBuffer.wrap(frame.data, frame.offset, frame.length);
			int length = buffer.remaining();
			extraDataLength = HEADER_LEN;
			if(bof) {//包的开头需要加上控制包
				extraDataLength += 8;
			}
			// Example with 3000 bytes: the first packet sends 1400 - 16 = 1384 bytes with length
			// field 1392. The second sends 1392. The last 224 bytes fit (224 + 8 < 1400), so eof
			// is set and the call returns 0.
			if((length + extraDataLength) < MAX_PACKET_SIZE) {
				eof = true;
			} else {
				length = MAX_PACKET_SIZE - extraDataLength;
			}
			// Absolute puts leave the position at 0. The 16-bit length is written big-endian,
			// matching how getHeadLength reads it back.
			recvHeadBuffer.put(0, PACKET_START);
			recvHeadBuffer.put(1, FLAG_NONE);
			recvHeadBuffer.putShort(2, (short)(length + extraDataLength - HEADER_LEN));
			recvHeadBuffer.put(4, (byte)(bof?1:0));
			recvHeadBuffer.put(5, (byte)(eof?1:0));
			recvHeadBuffer.put(6, frame.keyFrmFlg);
			recvHeadBuffer.clear();
			nRet = sock.writeFully(recvHeadBuffer, SELECT_TIMEOUT_MS);
			if(nRet != 0) {
				return 28679;
			}
			// A zero-length frame writes only this header and reports success.
			if(end) {//空帧，只包含头部
				return 0;
			}
			if(bof) {//控制包
				// Control header layout: 0, FLAG_ALL, channels as a little-endian short, type,
				// then three zero bytes. clear() rewinds it so all 8 bytes are written.
				ctrlBuffer.clear();
				ctrlBuffer.put((byte)0);
				ctrlBuffer.put(FLAG_ALL);//目标帧，all
				ctrlBuffer.putShort((short)frame.channels);
				ctrlBuffer.put(frame.type);
				ctrlBuffer.put((byte)0);
				ctrlBuffer.putShort((short)0);
				ctrlBuffer.clear();
				nRet = sock.writeFully(ctrlBuffer, SELECT_TIMEOUT_MS);
				if(nRet != 0) {
					return 28679;
				}
			}
			buffer.limit(buffer.position() + length);
			nRet = sock.writeFully(buffer, SELECT_TIMEOUT_MS);
			if(nRet != 0) {
				return 28679;
			}
			// One pending 8-byte header is read and discarded for each packet sent while the
			// socket is readable; this also refreshes lastRecvTime.
			if(canRead) {// 判断读数据
				recvHeadBuffer.clear();
				nRet = sock.readFully(recvHeadBuffer, 15000);
				if(nRet != 0) {
					return 28680;
				}
				lastRecvTime = timeStamp;
			} else {
				if(timeStamp - lastRecvTime > SELECT_TIMEOUT_MS*5) {
					return 28677;
				}
			}
			// Advancing the Frame is what moves the next call on to the following chunk.
			frame.offset += length;
			frame.length -= length;
			if(eof) {
				return 0;
			}
		}
		return 1;//unfinished
	}
	
	public int sendFrameTimed(long timeStamp, Frame frame)
			throws IOException, InterruptedException {
		// Same as sendFrame, except the first packet also carries a 12-byte time header, so its
		// payload is 1400 - 28 = 1372 bytes when the frame is larger than one packet.
		if(lastRecvTime == 0)
			lastRecvTime = timeStamp;
		if(lastHeartbeatTime == 0)
			lastHeartbeatTime = timeStamp;
		TcpSocket sock = socket;
		if(sock == null) {
			return 28675;
		}
		Selector sel = selector;
		if(sel == null) {
			return 28675;
		}
		int nRet = 0,extraDataLength = HEADER_LEN;//私有协议信息,帧头
		Set<SelectionKey> keys = null;
		try{
			nRet = sel.select(SELECT_TIMEOUT_MS);
			if(nRet <= 0) {
				return 28677;
			}
			keys = sel.selectedKeys();
		}catch(Exception ex){
			ex.printStackTrace();
			return 28675;
		}
		Iterator<SelectionKey> it = keys.iterator();
		boolean bof = frame.offset == 0;//是否是包的开头
		boolean eof = false;//是否是包的结尾
		boolean end = frame.length == 0;//是否是帧的结尾
		while(it.hasNext())
		{
			SelectionKey key = it.next();
			it.remove();
			if(!key.isValid())
				continue;
			boolean canRead = key.isReadable();
			ByteBuffer buffer = ByteBuffer.wrap(frame.data, frame.offset, frame.length);
			int length = buffer.remaining();
			extraDataLength = HEADER_LEN;
			if(bof) {//包的开头需要加上控制包和时间戳
				extraDataLength += 20;
			}
			if((length + extraDataLength) < MAX_PACKET_SIZE) {
				eof = true;
			} else {
				length = MAX_PACKET_SIZE - extraDataLength;
			}
			recvHeadBuffer.put(0, PACKET_START);
			recvHeadBuffer.put(1, FLAG_NONE);
			recvHeadBuffer.putShort(2, (short)(length + extraDataLength - HEADER_LEN));
			recvHeadBuffer.put(4, (byte)(bof?1:0));
			recvHeadBuffer.put(5, (byte)(eof?1:0));
			recvHeadBuffer.put(6, frame.keyFrmFlg);
			recvHeadBuffer.clear();
			nRet = sock.writeFully(recvHeadBuffer, SELECT_TIMEOUT_MS);
			if(nRet != 0) {
				return 28679;
			}
			if(end) {//空帧，只包含头部
				return 0;
			}
			if(bof) {//控制包
				ctrlBuffer.clear();
				ctrlBuffer.put((byte)0);
				ctrlBuffer.put(FLAG_ALL);//目标帧，all
				ctrlBuffer.putShort((short)frame.channels);
				ctrlBuffer.put(frame.type);
				ctrlBuffer.put((byte)0);
				ctrlBuffer.putShort((short)0);
				ctrlBuffer.clear();
				
				nRet = sock.writeFully(ctrlBuffer, SELECT_TIMEOUT_MS);
				if(nRet != 0) {
					return 28679;
				}
				
				// Time header: current wall-clock seconds, timeStamp / 1000, the key-frame flag,
				// then three zero bytes, all little-endian.
				timeBuffer.clear();
				timeBuffer.putInt((int) (System.currentTimeMillis()/1000));
				timeBuffer.putInt((int) (timeStamp/1000));
				timeBuffer.put(frame.keyFrmFlg);
				timeBuffer.put((byte)0);
				timeBuffer.putShort((short)0);
				timeBuffer.clear();
				nRet = sock.writeFully(timeBuffer, SELECT_TIMEOUT_MS);
				if(nRet != 0) {
					return 28679;
				}
			}
			buffer.limit(buffer.position() + length);
			nRet = sock.writeFully(buffer, SELECT_TIMEOUT_MS);
			if(nRet != 0) {
				return 28679;
			}
			if(canRead) {// 判断读数据
				recvHeadBuffer.clear();
				nRet = sock.readFully(recvHeadBuffer, 15000);
				if(nRet != 0) {
					return 28680;
				}
				lastRecvTime = timeStamp;
			} else {
				if(timeStamp - lastRecvTime > SELECT_TIMEOUT_MS * 5) {
					return 28677;
				}
			}
			frame.offset += length;
			frame.length -= length;
			if(eof) {
				return 0;
			}
		}
		return 1;//unfinished
	}
	
	/**
	 * Reads and discards incoming 8-byte headers until select finds nothing ready for 3000 ms,
	 * select throws, or a header read fails. It pauses 10 ms between rounds.
	 */
	public void receiveLoop() throws IOException, InterruptedException {
		int nRet = 0;
		Set<SelectionKey> keys = null;
		TcpSocket sock = socket;
		if(sock == null) {
			return;
		}
		Selector sel = selector;
		if(sel == null) {
			return;
		}
		while(true) {
			try{
				nRet = sel.select(SELECT_TIMEOUT_MS);
				if(nRet <= 0) {
					break;
				}
				keys = sel.selectedKeys();
			}catch(Exception ex){
				ex.printStackTrace();
				break;
			}
			Iterator<SelectionKey> it = keys.iterator();
			while(it.hasNext())
			{
				SelectionKey key = it.next();
				it.remove();
				if(!key.isValid())
					continue;
				boolean canRead = key.isReadable();
				if (canRead) {// 判断读数据
					recvHeadBuffer.clear();
					nRet = sock.readFully(recvHeadBuffer, 15000);
					if(nRet != 0) {
						return;
					}
				}
			}
			Thread.sleep(10);
		}
	}

	/**
	 * The length is read as a signed short, so a field of 0x8000 or more is negative and rejected.
	 */
	public static boolean isValidHead(ByteBuffer head) {
		return head != null && head.get(0) == PACKET_START && getHeadLength(head) >= 0;
	}

	public static int getHeadType(ByteBuffer head) {
		return head.get(1);
	}
	
	/**
	 * Absolute read of bytes 2 and 3 in the buffer's byte order (big-endian for buffers left at
	 * the default), so the result ranges from -32768 to 32767.
	 */
	public static int getHeadLength(ByteBuffer head) {
		return head.getShort(2);
	}
	
	public static boolean isBeginOfFrame(ByteBuffer head) {
		return head.get(4) == FLAG_ONE;
	}
	
	public static boolean isEndOfFrame(ByteBuffer head) {
		return head.get(5) == FLAG_ONE;
	}

	/**
	 * Sizes the result from each queued packet's length field, then drains the queue, copying
	 * every body after its 8-byte header. For example, bodies of 1392 and 100 bytes give a
	 * 1492-byte buffer returned with position 8. A packet shorter than a header makes it return
	 * null and stop draining.
	 */
	public static ByteBuffer joinPackets(Queue<ByteBuffer> recvList) {
		int length = 0;
		ByteBuffer bigBuffer;
		for (ByteBuffer buffer : recvList) {
			length += getHeadLength(buffer);
		}
		bigBuffer = ByteBuffer.allocate(length);
		while (!recvList.isEmpty()) {
			ByteBuffer temp = recvList.poll();
			if (temp.limit() < HEADER_LEN) {
				bigBuffer = null;
				break;
			}
			temp.position(HEADER_LEN);
			bigBuffer.put(temp);
		}
		if (bigBuffer != null) {
			bigBuffer.flip();
			bigBuffer.position(HEADER_LEN);
		}
		return bigBuffer;
	}
	
	/**
	 * Cuts the remaining bytes into packets of at most 1400 bytes. Only the first has the begin
	 * flag, and the end flag is set when the remainder fits in 1392 bytes. For example, 2000 bytes
	 * become a 1400-byte packet and then a 616-byte packet. Empty input still yields one 8-byte
	 * header-only packet. With emptyFrame set, every length field is 0.
	 */
	public static Queue<ByteBuffer> splitPackets(ByteBuffer largeBuffer,
			byte keyFrmFlg, boolean emptyFrame) {
		Queue<ByteBuffer> list = new LinkedList<ByteBuffer>();
		boolean bof = true;
		boolean emptyBuffer = largeBuffer.remaining() == 0;//帧的大小是0
		while(largeBuffer.remaining() > 0 || emptyBuffer)
		{
			emptyBuffer = false;
			int remain = largeBuffer.remaining();
			int capacity = remain > MAX_PAYLOAD_SIZE ? MAX_PACKET_SIZE : (remain + HEADER_LEN);
			ByteBuffer header = ByteBuffer.allocate(capacity);
			header.put(PACKET_START).put(FLAG_NONE);
			short msgLen = emptyFrame ? 0 : (short) (header.capacity() - HEADER_LEN);//msg_len为0是空帧
			header.putShort(msgLen).put((byte) (bof ? 1 : 0));
			bof = false;
			header.put((byte) (remain <= MAX_PAYLOAD_SIZE ? 1 : 0))
					.put(keyFrmFlg).put((byte) 0);
			int limit = largeBuffer.limit();
			// The limit is narrowed so put copies exactly this packet's body, then restored for
			// the next pass.
			largeBuffer.limit(largeBuffer.position() + header.capacity()
					- HEADER_LEN);
			header.put(largeBuffer);
			largeBuffer.limit(limit);
			header.flip();
			list.offer(header);
		}
		return list;
	}

	/**
	 * Builds and splits the frame, then queues every packet on dc as one batch. The returned
	 * Packet holds the unsplit buffer, cleared back to position 0.
	 */
	public static Packet packFrame(Frame inFrame,Dc7Client dc) throws InterruptedException {
		int status = 0;
		ByteBuffer buffer = buildFrameBuffer(inFrame);
		boolean emptyFrame = inFrame.data == null;
		Queue<ByteBuffer> list = splitPackets(buffer,inFrame.keyFrmFlg,emptyFrame);
		BaseChannel.PacketBatch frame = new BaseChannel.PacketBatch();
		frame.buffers.addAll(list);
		boolean ok = dc.enqueue(frame);
		status = ok ? Packet.STATUS_OK : Packet.STATUS_FAILED;
		buffer.clear();
		return new Packet((byte)status, buffer);
	}
	
	//直接用ByteBuffer拼帧,不分包
	public static ByteBuffer buildFrameBuffer(Frame inFrame) {
		// Layout: 8-byte control header, 12-byte time header, then the data. For example, a length
		// of 100 gives a 120-byte buffer. With null data only the 20 header bytes are kept after
		// the flip.
		ByteBuffer buffer = ByteBuffer.allocate(inFrame.length + 8 + 12);
		buffer.order(ByteOrder.LITTLE_ENDIAN);
		writeCtrlHeader(buffer, inFrame.type, inFrame.channels);
		boolean emptyFrame = inFrame.data == null;
		writeTimeHeader(buffer,inFrame.timeStamp,inFrame.keyFrmFlg,emptyFrame);
		if(!emptyFrame) {
			buffer.put(inFrame.data, inFrame.offset, inFrame.length);
		}
		buffer.flip();
		return buffer;
	}
	
	/**
	 * Writes the seconds (0 for an empty frame), the low 32 bits of usTime, the key-frame flag and
	 * three zero bytes, in the buffer's current byte order.
	 */
	public static void writeTimeHeader(ByteBuffer ctrlHeader,long usTime, byte keyFrmFlag, boolean emptyFrame) { 
		ctrlHeader.putInt(emptyFrame ? 0 : (int)(System.currentTimeMillis()/1000));//sec
		ctrlHeader.putInt((int)(usTime));
		ctrlHeader.put(keyFrmFlag); //keyframeflag
		ctrlHeader.put((byte)0); //reserved
		ctrlHeader.putShort((short)0); //reserved2
	}

	/**
	 * Clears the buffer first, so the header always starts at index 0.
	 */
	private static void writeCtrlHeader(ByteBuffer ctrlHeader, byte type, int channels) {
		ctrlHeader.clear();
		ctrlHeader.put((byte) 0);
		ctrlHeader.put(FLAG_ALL);
		ctrlHeader.putShort((short)channels);
		ctrlHeader.put(type);
		ctrlHeader.put((byte) 0);
		ctrlHeader.putShort((short) 0);
	}

	@Override
	boolean isKeepAlive() {
		// Alive until the first activity, and afterwards while the last activity is less than 9000
		// ms old.
		return lastActiveTime == 0
				|| System.currentTimeMillis() - lastActiveTime < 9000;
	}
	
	/**
	 * The two ints are packed into a big-endian buffer and read back as one long, so the first int
	 * becomes the high 32 bits and the second the low 32 bits.
	 */
	public static long readTimestamp(byte[] frmData,int offset) {
		int bigVal = ByteOrderUtils.readInt(frmData, offset,false);
		int littleVal = ByteOrderUtils.readInt(frmData, offset+4,false);
		ByteBuffer byteBuffer = ByteBuffer.allocate(8);
		byteBuffer.putInt(bigVal);
		byteBuffer.putInt(littleVal);
		byteBuffer.flip();
		LongBuffer longBuffer = byteBuffer.asLongBuffer();
		return longBuffer.get();
	}
	
	/**
	 * The result is stored before notifyAll, so a thread woken while waiting on teamInfo can read
	 * connectResult.
	 */
	void notifyResult(int dc7connectRet) {
		if(teamInfo != null) {
			teamInfo.connectResult = dc7connectRet;
			synchronized(teamInfo) {
				teamInfo.notifyAll();
			}
		}
	}
	
}
