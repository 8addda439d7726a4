/*
 * Wraps a heap ByteBuffer that reads from a SocketChannel, growing it when it is full. After a
 * successful read the buffer is flipped, so the caller consumes bytes from position to limit and
 * calls clear before the next read.
 */
package com.selravia.sdk.net.utils;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.NotYetConnectedException;
import java.nio.channels.SocketChannel;

public class SocketBuffer {
	private static final int DEFAULT_CAPACITY = 1024;
	private ByteBuffer buffer;

	public SocketBuffer() {
		buffer = ByteBuffer.allocate(DEFAULT_CAPACITY);
	}

	public SocketBuffer(int capacity) {
		buffer = ByteBuffer.allocate(capacity);
	}

	public int getPosition() {
		return buffer.position();
	}

	public int getLimit() {
		return buffer.limit();
	}

	public int getCapacity() {
		return buffer.capacity();
	}

	public int getRemaining() {
		return buffer.remaining();
	}

	/**
	 * Doubles capacity; with copyData the bytes written so far (from zero up to the position)
	 * are copied, and writing goes on after them.
	 */
	public void expand(boolean copyData) {
		ByteBuffer old = buffer;
		// Each call doubles the capacity, for example 1024 to 2048.
		buffer = ByteBuffer.allocate(getCapacity() * 2);
		if (copyData) {
			((Buffer) old).flip();
			buffer.put(old);
		}
	}

	public void clear() {
		((Buffer) buffer).clear();
	}

	public void release() {
		// After release, every other method throws NullPointerException.
		buffer = null;
	}

	public int readFrom(SocketChannel socket) throws IOException,
			NotYetConnectedException {
		int nRet = 0;

		// check buffer size.
		if (buffer.remaining() == 0) {
			expand(true);
		}

		nRet = socket.read(buffer);
		// A read of zero or more bytes flips the buffer and reports 0. End of stream returns -1
		// and leaves the buffer unflipped.
		if (nRet >= 0) {
			((Buffer) buffer).flip();
			nRet = 0;
		}

		return nRet;
	}

	public byte[] getArray() {
		// Returns the whole backing array, including bytes past the limit.
		return buffer.array();
	}

	public ByteBuffer getBuffer() {
		return buffer;
	}
}
