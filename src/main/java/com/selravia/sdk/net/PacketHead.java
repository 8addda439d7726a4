package com.selravia.sdk.net;

import com.selravia.sdk.net.utils.ByteFileUtils;
import com.selravia.sdk.net.utils.Constant;

import java.nio.ByteBuffer;

public class PacketHead {

    public static final byte TYPE_REQUEST = 0x01;
    public static final byte TYPE_RESPONSE = 0x02;
    public static final byte TYPE_NOTIFY = 0x03;
    public static final byte TYPE_HEARTBEAT = 0x04;
 
    public static final byte DST_ID_TYPE_PU = 0x01;
    public static final byte DST_ID_TYPE_CLIENT = 0x02;

    public byte magic = 0x00;
    public byte version = 0x00;
    public byte encrypt = 0x00;
    public byte packType = 0x00;
    
    public byte msgType = 0x00;
    public int tranNO = 0x00;
    public int msgLen = 0x00;
    public byte dstIDType = 0x00;
    public final byte[] dstID = new byte[48];
    
    /**
     * A platform header must carry magic 37 and a short header magic 35, both with version 7. A
     * negative msgLen is rejected.
     */
    public boolean isValid() {
        if (platForm) {
            return (magic == 37 && version == 0x07 && msgLen >= 0);
        } else {
            return (magic == 35 && version == 0x07 && msgLen >= 0);
        }
    }

    public boolean isEncrypted() {
        return (encrypt == 0x01);
    }

    private boolean platForm = true;
    /**
     * Parsing never consumes the buffer: position and limit are restored at the end, so the caller
     * still sees the whole packet. The platform header needs 80 bytes and the other form 28; with
     * fewer, eParseMsgHead is returned and the head is left unchanged.
     */
    public static int parseHead(final ByteBuffer msg, PacketHead head) {
        if (head.isPlatForm()) {
            if (msg.remaining() < 80) {
                return Constant.eParseMsgHead;
            }
        } else {
            if (msg.remaining() < 28) {
                return Constant.eParseMsgHead;            
            }
        }
        
        int nRet = 0;
        
        int pos = msg.position();
        int lim = msg.limit();
        // Platform layout: magic, version, encrypt, packType, msgType, one pad byte and one pad
        // short (offsets 0-7), tranNO at 8, msgLen at 12, 15 skipped bytes (16-30), dstIDType at
        // 31, then 48 bytes of dstID, which ends at 80.
        if (head.isPlatForm()) {
            head.magic = msg.get();
            head.version = msg.get();
            head.encrypt = msg.get();
            head.packType = msg.get();
            
            head.msgType = msg.get(); 
            msg.get(); // unused byte
            msg.getShort(); // unused short
            head.tranNO = msg.getInt();
            head.msgLen = msg.getInt();
            
            // Skips offsets 16-30 so that dstIDType lands at offset 31.
            msg.position(msg.position() + 15);

            
            head.dstIDType = msg.get();
            msg.get(head.dstID);
        } else {
            head.magic = msg.get();
            head.version = msg.get();
            head.encrypt = msg.get();
            head.packType = msg.get();
            
            head.msgType = msg.get(); 
            msg.get(); // unused byte
            msg.getShort(); // unused short
            head.tranNO = msg.getInt();
            head.msgLen = msg.getInt();
               
        }
        
        msg.position(pos);
        msg.limit(lim);
        return nRet;
    }

    public boolean isPlatForm() {
        return platForm;
    }
    
    public PacketHead(boolean platForm) {
        this.platForm = platForm;
    }

    /**
     * Reads msgLen at offset 12, the same place parseHead uses. It returns eParseMsgHead when fewer
     * than 28 bytes are given or when the declared length exceeds the bytes at hand. For example,
     * length 20 fails, and msgLen 100 with length 64 fails.
     */
    public static int getMsgLength(final byte[] data, int start, int length) {
        if (length < 28) {
            return Constant.eParseMsgHead;
        }
        int msgLen = ByteFileUtils.readInt(data, start + 12, false); // 4 bytes of msgLen
        if (msgLen > length) {
            return Constant.eParseMsgHead;
        }
        return msgLen;
    }
    
    /**
     * Writes the same layout parseHead reads. The position is moved forward over the pad fields
     * instead of writing zeros into them.
     */
    public boolean encodeHead(final ByteBuffer head, boolean encrypt, 
            final byte packType, final byte msgType, final int tranNO, 
            int msgLen, final byte dstIDType, final byte[] dstID) {
        if (platForm) {
            if (head.remaining() < 80) {
                return false;
            }
            
            head.put((byte) 37);
        } else {
            if (head.remaining() < 28) {
                return false;
            }
            
            head.put((byte) 35);
        }

        head.put((byte) 0x07);
        head.put((byte) (encrypt ? 0x01 : 0x00));
        head.put(packType);
        
        head.put(msgType);
        // These three skipped bytes are the pad byte and the pad short, which puts tranNO at
        // offset 8.
        head.position(head.position() + 3);
        head.putInt(tranNO);
        head.putInt(msgLen);
        
        if (platForm) {
            head.position(head.position() + 15);
            
            head.put(dstIDType);
            head.put(dstID);

            // A dstID shorter than 48 bytes is zero-padded, so the header always ends at offset
            // 80. For example, a 20-byte ID gets 28 bytes of padding.
            int len = dstID.length;
            if (len < 48) {
                head.put(new byte[48 - len]);
            }
        } else {
            // The 12 skipped bytes bring the short header from 16 to 28 bytes.
            head.position(head.position() + 12);
        }

        return true;
    }
    
}
