/*
 * Builds outgoing media frames and cuts them into packets, and reads and merges incoming packet
 * headers. buildFrameBuffer writes an 8-byte control header, a 12-byte frame header and the
 * payload in little-endian order. splitFrame cuts the result into packets of at most
 * MAX_PACKET_SIZE bytes, each with an 8-byte header: magic, type, payload length, first flag, last
 * flag, key flag and a zero byte. sendFrame chains these steps and hands the packets to a
 * Dc7Client as one batch.
 */
package com.selravia.sdk.net;

import com.selravia.sdk.net.utils.Frame;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.LinkedList;
import java.util.Queue;

public class FramePacker {
    public final static byte MAGIC = 3;
    public static final int HEADER_LEN = 8;

    public static final int MAX_PACKET_SIZE = 1400;
    public static final int MAX_PAYLOAD_SIZE = MAX_PACKET_SIZE - HEADER_LEN;
    public static final byte TYPE_NONE = 0;
    public static final byte TYPE_2 = 2;
    public static final byte TYPE_ERROR = -1;
    public static final byte TYPE_3 = 3;
    public static final byte TYPE_4 = 4;

    public static final byte FLAG_TRUE = 1;
    public static final int FLAG_SET = 1;
    public static final long PROTOCOL_VERSION = 3;
    public static final int SUB_HEADER_LEN = 8;
    public static final int TIMESTAMP_HEADER_LEN = SUB_HEADER_LEN + 4;

    /**
     * The length is read as a signed short, so a declared length above 32767 comes out negative
     * and fails the check.
     */
    public static boolean isValidHead(ByteBuffer head) {
        return head != null
                && head.get(0) == MAGIC
                && getLength(head) >= 0;
    }

    public static int getType(ByteBuffer head) {
        return head.get(1);
    }

    public static int getLength(ByteBuffer head) {
        return head.getShort(2);
    }

    public static boolean isFirstFrame(ByteBuffer head) {
        return head.get(4) == FLAG_SET;
    }

    public static boolean isLastFrame(ByteBuffer head) {
        return head.get(5) == FLAG_SET;
    }

    /**
     * Sizes the result from the declared payload lengths, drains the queue and appends each
     * payload after its header. The flipped result is positioned past the first HEADER_LEN bytes,
     * the size of the control header that buildFrameBuffer puts at the start of a frame.
     */
    public static ByteBuffer mergePackets(Queue<ByteBuffer> recvList) {
        int length = 0;
        for (ByteBuffer buff : recvList) {
            length += FramePacker.getLength(buff);
        }
        ByteBuffer buffer = ByteBuffer.allocate(length);
        while (!recvList.isEmpty()) {
            ByteBuffer temp = recvList.poll();
            // A packet shorter than a header aborts the merge with a RuntimeException, leaving the
            // remaining packets in the queue.
            if (temp.limit() < HEADER_LEN) {
                throw new RuntimeException("DCAssist: " + temp.array());
            }
            temp.position(HEADER_LEN);
            buffer.put(temp);
        }
        buffer.flip();
        buffer.position(HEADER_LEN);
        return buffer;
    }

    /**
     * Consumes the source buffer from its position. Example: 3000 bytes become payloads of 1392,
     * 1392 and 216, i.e. packets of 1400, 1400 and 224 bytes, with the first flag only on the
     * first and the last flag only on the third.
     */
    public static Queue<ByteBuffer> splitFrame(ByteBuffer buffer, byte keyFrm) {
        Queue<ByteBuffer> list = new LinkedList<>();
        boolean firstPack = true;
        // An empty source still yields one header-only packet, with both first and last flags set.
        boolean isEmptyBuffer = buffer.remaining() == 0 ? true : false;
        for (int remain = buffer.remaining(); remain > 0 || isEmptyBuffer; remain = buffer.remaining()) {
            isEmptyBuffer = false;
            byte type = FramePacker.TYPE_NONE;
            int packLen = -1;
            if (remain > FramePacker.MAX_PAYLOAD_SIZE) {
                packLen = FramePacker.MAX_PACKET_SIZE;
            } else {
                packLen = remain + FramePacker.HEADER_LEN;
            }
            ByteBuffer bf = ByteBuffer.allocate(packLen);
            bf.put(FramePacker.MAGIC);
            bf.put(type);
            bf.putShort((short) ((packLen) - FramePacker.HEADER_LEN));
            bf.put(firstPack ? FramePacker.FLAG_TRUE : FramePacker.TYPE_NONE);
            firstPack = false;
            bf.put(remain <= FramePacker.MAX_PAYLOAD_SIZE ? FramePacker.FLAG_TRUE : FramePacker.TYPE_NONE);
            bf.put(keyFrm);
            bf.put(FramePacker.TYPE_NONE);
            int limit = buffer.limit();
            // The source limit is narrowed so bf.put copies exactly one payload, then restored for
            // the next pass.
            buffer.limit(buffer.position() + packLen - FramePacker.HEADER_LEN);
            bf.put(buffer);
            buffer.limit(limit);
            bf.flip();
            list.offer(bf);
        }
        return list;
    }

    public static Packet sendFrame(Frame frame, Dc7Client dc, boolean block) throws InterruptedException {
        ByteBuffer buffer = FramePacker.buildFrameBuffer(frame);
        Queue<ByteBuffer> list = FramePacker.splitFrame(buffer, frame.keyFrmFlg);
        BaseChannel.PacketBatch batch = new BaseChannel.PacketBatch();
        batch.buffers.addAll(list);
        int status = (dc.enqueue(batch)) ? Packet.STATUS_OK : Packet.STATUS_FAILED;
        // clear() rewinds the frame buffer that splitFrame consumed, so the returned Packet holds
        // the whole frame.
        buffer.clear();
        return new Packet((byte) status, buffer);
    }

    public static ByteBuffer buildFrameBuffer(Frame frame) {
        ByteBuffer buffer = ByteBuffer.allocate(
                frame.length + FramePacker.HEADER_LEN + FramePacker.TIMESTAMP_HEADER_LEN);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        FramePacker.writeControlHeader(buffer, frame.type, frame.channels);
        FramePacker.writeFrameHeader(buffer, frame.timeStamp, frame.keyFrmFlg);
        buffer.put(frame.data, frame.offset, frame.length);
        // clear() sets position 0 and limit to capacity; since the buffer is full, this leaves it
        // ready to read, as flip would.
        buffer.clear();
        return buffer;
    }

    private static void writeFrameHeader(ByteBuffer buffer, long tmstamp, byte keyFrm) {
        // Wall-clock seconds and the frame timestamp are both cut to 32 bits.
        buffer.putInt((int) (System.currentTimeMillis() / 1000));
        buffer.putInt((int) tmstamp);
        buffer.put(keyFrm);
        buffer.put(FramePacker.TYPE_NONE);
        buffer.putShort(FramePacker.TYPE_NONE);
    }

    private static void writeControlHeader(ByteBuffer buffer, byte type, int count) {
        // clear() ensures the control header starts at position 0.
        buffer.clear();
        buffer.put(FramePacker.TYPE_NONE);
        buffer.put(FramePacker.TYPE_ERROR);
        buffer.putShort((short) count);
        buffer.put(type);
        buffer.put(FramePacker.TYPE_NONE);
        buffer.putShort(FramePacker.TYPE_NONE);
    }

}
