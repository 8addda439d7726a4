/*
 * Holds the fields of an 8-byte packet header and reads them from a buffer without consuming it.
 */
package com.selravia.sdk.net;

import com.selravia.sdk.net.utils.Constant;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public class PacketHeader {
	public static final byte MSG_DATA = 3;
	public static final byte FLAG_TRUE = 1;
	public static final byte FLAG_FALSE = 0;
	public static final byte MSG_CONTROL = 2;
	public static final int MAX_PACKET_SIZE = 1400;
	public static final int HEADER_SIZE = 8;
	
	public byte type = 0;
	public byte reserved = 0;
	public short length = 0;
	public byte firstFlag = 0;
	public byte lastFlag = 0;
	public byte endFlag = 0;
	
	/**
	 * Needs at least 8 bytes remaining, else returns Constant.eParsePackHead. It reads seven
	 * header bytes relative to the current position, with the length in the buffer's byte order,
	 * then restores the position so the caller still sees the whole packet.
	 */
	public static int parseHeader( ByteBuffer recv, PacketHeader head )
	{
		if ( recv.remaining() < HEADER_SIZE ) {
			return Constant.eParsePackHead;
		}
		int pos = recv.position();
		head.type = recv.get();
		head.reserved = recv.get();
		head.length = recv.getShort();
		head.firstFlag = recv.get();
		head.lastFlag = recv.get();
		head.endFlag = recv.get();
		((Buffer) recv).position( pos );
		return 0;
	}
	
	/**
	 * True for a MSG_DATA header whose length is at most 1392 (1400 - 8).
	 */
	public boolean isSmallData() {
		return ( ( this.type == MSG_DATA && this.length <= MAX_PACKET_SIZE - HEADER_SIZE ) ||
				 ( this.type == MSG_DATA && this.length <= MAX_PACKET_SIZE - HEADER_SIZE ) );
	}
	
	public boolean isEndOfFrame() {
		return this.endFlag == 1;
	}
	
	public boolean isFirstPacket() {
		return this.firstFlag == 1;
	}
	
	public boolean isLastPacket() {
		return this.lastFlag == 1;
	}
	
}
