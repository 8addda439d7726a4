/*
 * Pairs a ByteBuffer with a status byte; the one-argument constructor uses STATUS_OK, and both
 * constructors are visible only within this package.
 */
package com.selravia.sdk.net;

import java.nio.ByteBuffer;

public class Packet {
    public static final byte STATUS_OK = 0;
    public static final byte STATUS_FAILED = 1;
    public ByteBuffer buffer;
    public byte status;
    
    Packet(byte status, ByteBuffer buffer) {
        this.status = status;
        this.buffer = buffer;
    }
    
    Packet(ByteBuffer buffer) {
        this(STATUS_OK, buffer);
    }
}
