/*
 * Runs a socket connection on its own looper thread: other threads only post messages to the
 * ChannelHandler, and the channel thread does all the I/O. onChannelReady sends one byte, switches
 * the channel to non-blocking mode and registers it with a selector. pollSelector then reads fixed
 * 8-byte packets, flushes queued output through writePending and reposts itself 100 ms after each
 * pass. sendPayload splits a buffer into packets of at most 1400 bytes and queues them, and a
 * receive silence or an I/O error posts message -2, which closes the channel.
 */
package com.selravia.sdk.net;

import android.os.Handler;
import android.os.Message;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.Iterator;

public class DataChannel extends SocketThread {
	private static final String CHANNEL_NAME = "PUDataChannel";
	private static final short MSG_TYPE_DATA = 3;
	private static final short MSG_TYPE_CONTROL = 15;
	private static final int HEADER_LENGTH = 8;
	private static final long SELECT_TIMEOUT = 3000;

	public static final byte MSG_DATA = 3;
	public static final int FLAG_FIRST = 1;
	public static final int MAX_PACKET_SIZE = 1400;
	public static final int PACKET_HEADER_SIZE = 12;
	public static final int MAX_PAYLOAD_SIZE = MAX_PACKET_SIZE - HEADER_LENGTH;
	public static final int FRAME_HEADER_SIZE = 8;
	public static final int PAYLOAD_HEADER_SIZE = HEADER_LENGTH;
	/**
	 * Eight-byte keep-alive packet: type byte MSG_DATA, second byte 1, the rest zero; pollSelector
	 * also requires every incoming packet to start with its first byte.
	 */
	private static final byte[] HEARTBEAT_PACKET = new byte[HEADER_LENGTH];
	static
	{
		HEARTBEAT_PACKET[0] = MSG_DATA;
		HEARTBEAT_PACKET[1] = 1;
	}
	private String token;
	/**
	 * Parses content as &-separated key=value pairs and keeps the first Token value, so for
	 * "a=1&Token=xyz" token becomes "xyz"; pairs that do not split into exactly two parts are
	 * skipped, and token stays null without a Token entry.
	 */
	public DataChannel(ServerThread client, String content) {
		super(CHANNEL_NAME, 10);
		server = client;
		String[] lines = content.split("&");
		for (int i = 0; i < lines.length; i++) {
			String line = lines[i];
			String[] param = line.split("=");
			if (param.length != 2) {
				continue;
			} else if ("Token".equals(param[0])) {
				token = param[1];
				break;
			}
		}
	}

	/**
	 * True once more than 15000 ms (5 × 3000) have passed since lastReceiveTime, which is
	 * refreshed only when a full 8-byte read completes.
	 */
	public boolean isReceiveTimedOut() {
		return System.currentTimeMillis() - lastReceiveTime > 5 * SELECT_TIMEOUT;
	}
	
	/**
	 * connectTime is set once, in onChannelReady, so this is true whenever more than 3000 ms have
	 * passed since the channel was set up.
	 */
	public boolean isHeartbeatDue() {
		return System.currentTimeMillis() - connectTime > SELECT_TIMEOUT;
	}
	
	private void pollSelector() {
		// From another thread it only posts message 1, so the poll runs on the channel thread;
		// nothing happens while the looper is not yet available.
		if (Thread.currentThread() != this) {
			if (getLooper() != null) {
				// 1: poll the selector
				handler.obtainMessage(1).sendToTarget();
			}
			return;
		}
		if (channel == null || selector == null) {
			return;
		}
		boolean hasError = false;
		try {
			int nKeys = selector.select(SELECT_TIMEOUT);
			if (nKeys > 0) {
				Iterator itor = selector.selectedKeys().iterator();

				while (itor.hasNext()) {
					SelectionKey key = (SelectionKey) itor.next();
					if (key.isValid()) {
						if (key.isReadable()) {
							((Buffer) readBuffer).clear();
							SocketChannel channel = (SocketChannel) key.channel();

							int len;
							// Keeps reading until the 8-byte readBuffer is full, then flips it for
							// parsing; a read of -1 means the peer closed the stream and counts as
							// an error.
							do {
								if (!readBuffer.hasRemaining()) {
									lastReceiveTime = System.currentTimeMillis();
									((Buffer) readBuffer).flip();
									break;
								}
								if ((len = channel.read(readBuffer)) == -1) {
									hasError = true;
									break;
								}
							} while (true);
							if (hasError) {
								break;
							}
							// the first byte of a packet from the peer must be the data type
							if (readBuffer.get() != HEARTBEAT_PACKET[0]) {
								hasError = true;
								break;
							}
							readBuffer.get();
						}
						
						if (key.isWritable() && writePending((SocketChannel) key.channel()) < 0) {
							hasError = true;
							break;
						}
					}
					itor.remove();
				}
			}
		}
		catch (Exception e) {
			e.printStackTrace();
			hasError = true;
		}
		finally {
			// Each pass ends by posting -2 or by scheduling the next poll 100 ms later, so polling
			// continues only while no error occurs.
			if (hasError) {
				// -2: error occurred
				handler.obtainMessage(-2).sendToTarget();
			} else {
				handler.sendEmptyMessageDelayed(1,100);
			}
		}
	}

	@Override
	protected void onLooperPrepared() {
		super.onLooperPrepared();
		handler = new ChannelHandler(this);
		synchronized (this) {
			notify();
		}
	}

	@Override
	public void start() {
		super.start();
		Thread.yield();
		synchronized (this) {
			while (handler == null) {
				try {
					wait();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	@Override
	protected void onChannelReady(SocketChannel channel) throws IOException {
		if (Thread.currentThread() != this) {
			if (getLooper() != null) {
				// 0: channel ready
				handler.obtainMessage(0, channel).sendToTarget();
			}
			return;
		}
		// The zero byte is written while the channel is still blocking, because a socket's stream
		// cannot be used once its channel is non-blocking.
		OutputStream os = channel.socket().getOutputStream();
		os.write(new byte[1]);
		os.flush();
		channel.configureBlocking(false);
		Selector selector = Selector.open();
		this.readBuffer = ByteBuffer.allocate(HEADER_LENGTH);
		pendingBuffers = new ArrayList<ByteBuffer>();
		frameBuffer = ByteBuffer.allocate(MAX_PACKET_SIZE);
		channel.register(selector, SelectionKey.OP_READ | SelectionKey.OP_WRITE);
		// channel and selector are assigned last, so if an earlier step throws, the handler's
		// ready case still sees channel as null and closes the socket.
		this.channel = channel;
		this.selector = selector;
		this.lastReceiveTime = System.currentTimeMillis();
		this.connectTime = System.currentTimeMillis();
	}

	@Override
	public String getDescription() {
		return token;
	}

	/**
	 * Each packet gets an 8-byte header and up to 1392 payload bytes, so a 3000-byte buffer yields
	 * payloads of 1392, 1392 and 216. Only the first packet carries the first flag and only the
	 * last one the last flag. An empty buffer still yields one header-only packet.
	 */
	public void sendPayload(ByteBuffer buffer)
	{
		boolean first = true;
		int len = buffer.remaining();
		boolean empty = len == 0;
		while ((len = buffer.remaining()) > 0 || empty) {
			empty = false;
			int outLen;
			if (len > MAX_PAYLOAD_SIZE) {
				outLen = MAX_PACKET_SIZE;
			} else {
				outLen = len + PAYLOAD_HEADER_SIZE;
			}
			// Header layout: MSG_DATA, a zero byte, the payload length as a short, first flag,
			// last flag, byte 16 of the source (zero when its limit is 16 or less), and a zero
			// byte.
			ByteBuffer out = ByteBuffer.allocate(outLen);
			out.put(MSG_DATA);
			out.put((byte) 0);
			out.putShort((short) (outLen - PAYLOAD_HEADER_SIZE));
			out.put((byte) (first ? 1 : 0));
			first = false;
			out.put((byte) (len <= MAX_PAYLOAD_SIZE ? 1 : 0));
			out.put(buffer.limit() > 16 ? buffer.get(16) : (byte) 0);
			out.put((byte) 0);
			// The source limit is narrowed so out.put copies exactly this packet's payload, then
			// restored; the copy advances buffer's position for the next packet.
			int limit = buffer.limit();
			((Buffer) buffer).limit(buffer.position() + outLen - PAYLOAD_HEADER_SIZE);
			out.put(buffer);
			((Buffer) buffer).limit(limit);
			((Buffer) out).flip();
			enqueue(out);
		}
	}
	
	/**
	 * Dispatches the channel's messages by their what code and holds the channel only weakly,
	 * dropping messages once it has been collected.
	 */
	static class ChannelHandler extends Handler {
		private WeakReference<DataChannel> ref;
		public ChannelHandler(DataChannel channel) {
			ref = new WeakReference<DataChannel>(channel);
		}
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			DataChannel channel = ref.get();
			if (channel == null) {
				return;
			}
			switch(msg.what) {
			case 1: // poll the selector
				channel.pollSelector();
				// After each poll, a receive timeout triggers a close; otherwise a due heartbeat
				// is queued.
				if (channel.isReceiveTimedOut()) {
					sendEmptyMessage(-2);
				} else if (channel.isHeartbeatDue()) {
					channel.enqueue(ByteBuffer.wrap(HEARTBEAT_PACKET));
				}
				break;
			
			case 0: // channel ready
				SocketChannel sc = (SocketChannel) msg.obj;
				try {
					channel.onChannelReady(sc);
				} catch ( IOException e ) {
					e.printStackTrace();
				} finally {
					if ( channel.channel == null ) {
						try {
							sc.close();
						} catch ( IOException e ) {
							e.printStackTrace();
						}
					} else {
						channel.pollSelector();
					}
				}
				break;
			
			case -2: // error occurred
				channel.close();
				break;
			
			case 2: // enqueue a buffer
				ByteBuffer buf = (ByteBuffer)msg.obj;
				channel.enqueue(buf);
				break;
			
			case -1: // exit
				channel.quit();
				break;
			
			default:break;
			}
		}
	}
}
