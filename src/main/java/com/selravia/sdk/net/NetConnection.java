/*
 * Manages one TCP session to the server: connect runs a blocking handshake, then a poll loop moves
 * packets in both directions. The handshake sends the terminal parameters as an HTTP POST. An
 * "HTTP" reply is parsed as an XML redirect and connect starts over at the new address. Any other
 * reply is a challenge: it is answered with an MD5 digest, and a parameter block then fixes the
 * keep-alive interval, receive timeout, header size (28 or 80 bytes), encryption and version.
 * Senders put Transactions on the shared sendQueue, which is locked on itself. pollPacket or
 * pollRecv writes them, matches replies by transaction number and wakes the waiting thread or runs
 * its callback.
 */
package com.selravia.sdk.net;

import android.util.Log;

import com.selravia.libs.DES;
import com.selravia.sdk.net.utils.ByteFileUtils;
import com.selravia.sdk.net.utils.Md5Utils;
import com.selravia.sdk.net.utils.XmlParser;
import com.selravia.sdk.res.TerminalParams;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.CancelledKeyException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Queue;
import java.util.Set;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class NetConnection {
    /**
     * Transaction states. sendAndWait turns each into its return code. STATE_TIMEOUT is set only
     * by cancelTran and by an interrupted wait.
     */
    private static final int STATE_CANCELLED = -4;
    private static final int STATE_TIMEOUT = -3;
    private static final int STATE_REPLIED = -2;
    private static final int STATE_PENDING = -1;

    public static final int OK = 0;
    /**
     * 通用的超时时间，30s
     */
    public static final long DEFAULT_TIMEOUT_MS = 30 * 1000;

    /**
     * All-zero destination ID, used when a caller passes a null dstID and for the keep-alive
     * packet.
     */
    private static final byte[] DEFAULT_DST_ID = new byte[48];

    private TcpSocket socket;
    private Selector selector = null;

    /**
     * Next transaction number, starting at 10. Number 0 marks keep-alive transactions, which the
     * write routines remove right after sending.
     */
    public volatile int tranSeq = 10;
    /**
     * Holds both packets still to be written (pending non-null) and sent requests awaiting a reply
     * (pending null). Each access in this class synchronizes on the queue itself.
     */
    private Queue<Transaction> sendQueue = new LinkedList<Transaction>();

    /**
     * Zero means "not started yet": the poll methods seed these on first use, and close resets
     * them to 0.
     */
    private long lastSendTime = 0;
    private long lastRecvTime = 0;
    /**
     * When true, a redirect keeps the original host and takes only the port from the server.
     */
    private boolean addrFixed;

    /**
     * Reused for every incoming packet. Both this and headBuf are created at the end of a
     * successful connect, sized for the negotiated header mode.
     */
    private PacketHead recvHeader;
    private ByteBuffer headBuf;

    private EventCallback eventCallback;
    /**
     * Built once during connect with no body. Each reuse calls clear() to rewind it before
     * queueing it again.
     */
    private ByteBuffer keepAlivePack;

    private final byte[] desKey = new byte[8];
    private DES cipher;

    private NetClient client;

    /**
     * How long sendAndWait blocks on its transaction monitor.
     */
    private long waitTimeout = DEFAULT_TIMEOUT_MS;

    /**
     * Handshake step used by connect, from 0 to 6. connect proceeds only when it is 0, and in this
     * class it is reset to 0 only before following a redirect.
     */
    private byte state = 0;

    public void setTimeout(long millis) {
        this.waitTimeout = millis;
    }

    /**
     * Filled by parseRedirect. A nonzero errorCode makes connect fail with 25080.
     */
    class RedirectInfo {
        String host;
        int port;
        int errorCode = 0;
    }

    interface ResponseCallback {
        /**
         * 通道返回信息时回调。注意，该方法运行在和selector同一个线程中。也就是说，实现该方法时不应发生阻塞，否则会导致无法收发数据，进而触发超时处理！
         */
        void onResponse(NetClient nc, int tranNo, FrameBuffer response);
    }

    /**
     * Receives server-pushed messages (msgType 3). canAcceptData is asked first; when it returns
     * false the packet is dropped without being decrypted.
     */
    public static interface EventCallback {
        void onData(NetClient nc, byte[] data, int offset, int length, int tranNo);

        boolean canAcceptData();
    }

    /**
     * One request: pending holds the encoded packet until it is written and is then nulled. The
     * poll thread sets response and state and notifies on this object. Transactions with noReply
     * or tranNo 0 are removed once written.
     */
    private static class Transaction {
        private int tranNo = 0;
        private ByteBuffer pending;
        private ResponseCallback callback;
        /*
         * -1 待发送/等待回复 -2 已回复 -3 超时 -4取消
         */
        private int state;
        private ByteBuffer response;
        private boolean noReply;
    }

    /**
     * This field and the ones below it through keepAliveSec are filled by parseParams from the
     * handshake reply. Fields the block is too short to reach keep their default of 0.
     */
    private long recvTimeoutMs;
    /**
     * 1 selects 80-byte packet headers instead of 28-byte ones, for building, reading and
     * decrypting alike.
     */
    private byte extendedHeader;
    /**
     * 1 turns on DES for packet bodies and sets the encrypted flag in outgoing headers.
     */
    private byte encrypted;
    private byte protocolVersion;
    private byte flags;
    private int paramCode;

    private String cuid;

    /**
     * Keep-alive interval in seconds, taken from the parameter block. writeQueued also passes it
     * as the writeFully timeout.
     */
    private short keepAliveSec;

    public boolean isExtendedHead() {
        return extendedHeader == 1;
    }

    public String getCuid() {
        return cuid;
    }

    public void setAddrFixed(boolean fixAddr) {
        this.addrFixed = fixAddr;
    }

    /**
     * Only creates the socket wrapper; connect opens it.
     */
    public NetConnection(NetClient client) {
        this.client = client;
        socket = new TcpSocket();
    }

    /**
     * Runs the handshake as a state loop: each case advances state and breaks back into the loop.
     * A read that returns 0 leaves state unchanged, so the loop retries until data arrives or the
     * thread is interrupted. OK comes only from state 6.
     */
    public int connect(String cui_addr, int cui_port, byte[] pwdhash, TerminalParams post) {
        if (state != 0)
            return 24578;

        int ret = 0;
        ByteBuffer recv = ByteBuffer.allocate(1024);
        byte[] hash = null;
        while (!Thread.currentThread().isInterrupted()) {
            switch (state) {
                case 0: {
                    // Blocking open and connect. Any failure ends the handshake with 24578 and
                    // leaves state at 0.
                    socket.open();
                    ret = socket.connect(cui_addr, cui_port);
                    if (ret != OK)
                        return 24578;

                    state = 1;
                }
                    break;
                case 1: {
                    // Content-Length counts the body's bytes in the platform default charset, the
                    // same encoding used to serialize the whole request, so the header matches the
                    // bytes sent.
                    String post_string = post.toQueryString();
                    String post_param = "POST [http://host:port]/CUIServer HTTP/1.0\r\n"
                            + "Accept: */*\r\n"
                            + "Content-Type: application/x-www-form-urlencoded\r\n"
                            + "Connection: Keep-Alive\r\n"
                            + "Host: "
                            + cui_addr
                            + "\r\n"
                            + "Content-Length: " + post_string.getBytes().length
                            + "\r\n\r\n"
                            + post_string;
                    ByteBuffer sendBuf = ByteBuffer.wrap(post_param.getBytes());

                    ret = socket.writeAll(sendBuf);
                    if (ret != OK) {
                        return 24578;
                    }
                    state = 2;
                }
                    break;
                case 2: {
                    // Single read of up to 1024 bytes. Both later branches look only at what this
                    // one read delivered.
                    ret = socket.readOnce(recv);
                    if (ret == 0)
                        break;

                    if (ret < 0)
                        return 24578;

                    // After flip, the buffer runs from 0 to the byte count. A reply starting with
                    // "HTTP" carries an XML redirect; anything else is the binary challenge.
                    recv.flip();
                    byte[] data = recv.array();
                    boolean bRedirect = false;
                    if (data[0] == 'H' && data[1] == 'T' && data[2] == 'T' && data[3] == 'P')
                        bRedirect = true;
                    state = (byte) (bRedirect ? 3 : 4);
                }
                    break;
                case 3: {
                    byte[] data = recv.array();

                    // The text covers only bytes received so far, decoded with the default
                    // charset.
                    String strRes = new String(data, recv.position(), recv.remaining());
                    int content_length_index = strRes.indexOf("Content-Length:");
                    int xml_position = strRes.indexOf("<?xml");
                    if (content_length_index == -1 || xml_position == -1)
                        return 25080;
                    int rn_index = strRes.indexOf("\r\n", content_length_index);
                    // Skips the header name plus one more character, the space. For example,
                    // "Content-Length: 120\r\n" yields "120". A missing space or extra whitespace
                    // makes parseInt throw, and the catch returns 25080.
                    String content_length = strRes.substring(content_length_index + 1 + "Content-Length:".length(),
                            rn_index);
                    try {
                        int contLen = Integer.parseInt(content_length);
                        RedirectInfo ra = new RedirectInfo();
                        // Parses contLen bytes starting at the "<?xml" offset within the same
                        // array.
                        if (parseRedirect(data, xml_position, contLen, ra) != 0) {
                            return 25080;
                        }

                        if (ra.errorCode != 0)
                            return 25080;
                        int redirectPort = ra.port;

                        // Closes the current socket and resets state so the recursive call starts
                        // from state 0. Its return value becomes this call's result, and each
                        // further redirect recurses again.
                        socket.close();
                        state = 0;
                        return connect(!addrFixed ? ra.host : cui_addr, redirectPort, pwdhash, post);
                    } catch (Exception e) {
                        // Restores the thread's interrupt flag before failing.
                        if (e instanceof InterruptedException)
                            Thread.currentThread().interrupt();

                        return 25080;
                    }
                }

                case 4: {
                    byte[] data = recv.array();
                    // Absolute big-endian read of the status word at offset 0. The 32-byte
                    // challenge follows at offset 4.
                    int result = recv.getInt(0);
                    if (result != 0) {
                        return 24578;
                    }

                    // Digest input is the 32 challenge bytes followed by the first 16 bytes of
                    // pwdhash, so pwdhash must hold at least 16 bytes. The MD5 result is kept in
                    // hash, declared outside the loop, for initCipher in state 6.
                    byte[] challenge_pwdhash = new byte[32 + 16];
                    System.arraycopy(data, 4, challenge_pwdhash, 0, 32);
                    System.arraycopy(pwdhash, 0, challenge_pwdhash, 32, 16);

                    hash = Md5Utils.md5(challenge_pwdhash);
                    ByteBuffer send = ByteBuffer.allocate(16);// client md5 (16 bytes)

                    send.put(hash);
                    send.flip();
                    ret = socket.writeAll(send);
                    if (ret != OK) {
                        return 24578;
                    }

                    state = 5;
                }
                    break;

                case 5: {
                    // Clears the buffer so the parameter reply is read from offset 0, replacing
                    // the challenge.
                    recv.clear();
                    ret = socket.readOnce(recv);
                    if (ret == 0)
                        break;

                    if (ret < 0)
                        return 24578;

                    recv.flip();
                    state = 6;
                }
                    break;
                case 6: {
                    // Relative read, so it consumes the status and leaves the position at the
                    // parameter block. A nonzero status is added to the base code: status 3
                    // returns 24581.
                    int result = recv.getInt();
                    if (result != 0) {
                        return 24578 + result;
                    }

                    // Fails unless the block's declared length is consumed exactly.
                    if (!parseParams(recv))
                        return 24680;

                    // 初始化des加密
                    initCipher(pwdhash, hash);

                    // create aliveNotify package
                    keepAlivePack = buildPacket(0, (byte) 2, (byte) 1,
                            (byte) (isExtendedHead() ? 5 : 151),
                            DEFAULT_DST_ID, null, true);

                    // Switches the socket to non-blocking and registers it. From here on, I/O goes
                    // through the selector-driven poll methods.
                    if (!initSelector())
                        return 24578;

                    recvHeader = new PacketHead(isExtendedHead());
                    headBuf = ByteBuffer.allocate(isExtendedHead() ? 80 : 28);
                    return OK;
                }

            }
        }
        // Reached only when the thread is interrupted. It returns whatever the last socket call
        // left in ret.
        return ret;
    }

    /**
     * When encrypted is not 1, cipher stays null, and encryptPacket and decryptPacket leave data
     * as it is.
     */
    private void initCipher(byte[] pwdhash, byte[] hash) {
        if (encrypted == 1) {
            byte[] temp = new byte[32];
            // des key: first 8 bytes of md5(client digest + client password hash)
            System.arraycopy(hash, 0, temp, 0, 16);
            System.arraycopy(pwdhash, 0, temp, 16, 16);

            byte[] temp1 = Md5Utils.md5(temp);
            System.arraycopy(temp1, 0, desKey, 0, desKey.length);

            cipher = DES.getInstance(desKey);
        }
    }

    private void releaseCipher() {
        // Nulls the field before destroy, so later encrypt and decrypt calls, which read the field
        // into a local, skip the cipher.
        DES temp = cipher;
        if (temp != null) {
            cipher = null;
            temp.destroy();
        }
    }

    /**
     * Returns 16385 when the socket is absent or closed. Otherwise the packet is queued and the
     * write routine removes the transaction once sent, because noReply is set.
     */
    public int sendNoReply(byte[] data, byte dstIDType, byte[] dstID) {
        int ret = 16385;

        if (socket != null && socket.isOpen()) {
            Transaction tran = new Transaction();
            tran.tranNo = tranSeq++;
            tran.state = STATE_PENDING;
            tran.noReply = true;

            enqueue(tran, data, dstIDType, dstID);

            ret = OK;
        }

        return ret;
    }

    /**
     * Returns nothing; enqueue silently drops the request if the socket is closed. The reply
     * reaches rc on the poll thread, which then removes the transaction.
     */
    public void sendWithCallback(byte[] data, byte dstIDType, byte[] dstID, ResponseCallback rc) {
        Transaction tran = new Transaction();
        tran.tranNo = tranSeq++;
        tran.callback = rc;

        enqueue(tran, data, dstIDType, dstID);
    }

    /**
     * Encodes and encrypts the packet now, as a request (packType 1, msgType 1), with the cipher
     * present at this moment. The poll thread only writes the prepared bytes.
     */
    private void enqueue(Transaction tran, byte[] data, byte dstIDType, byte[] dstID) {
        if (socket == null || !socket.isOpen())
            return;

        ByteBuffer pack = buildPacket(tran.tranNo, (byte) 1, (byte) 1, dstIDType,
                dstID == null ? DEFAULT_DST_ID : dstID, data,
                false);

        tran.pending = pack;
        // 添加到待发送队列
        synchronized (sendQueue) {
            sendQueue.offer(tran);
        }
    }

    // 发送数据并等待回复
    public int sendAndWait(byte[] data, byte dstIDType, byte[] dstID, FrameBuffer response) {
        // Blocks the calling thread until the poll thread, cancelTran or close notifies on the
        // transaction, or waitTimeout passes. Must not be called on the poll thread, which is the
        // one that delivers replies.
        Transaction tran = new Transaction();
        tran.tranNo = tranSeq++;
        tran.state = STATE_PENDING;

        if (new String(data).contains("CTL_CUI_QueryOnePU")) {
            Log.d("", "");
        }

        enqueue(tran, data, dstIDType, dstID);

        // The result is taken from tran.state after the wait, not from the notification itself. A
        // wait that simply times out leaves STATE_PENDING and yields 8713.
        synchronized (tran) {
            try {
                tran.wait(waitTimeout);
            } catch (Exception e) {
                e.printStackTrace();
                tran.state = STATE_TIMEOUT;
                Thread.currentThread().interrupt();
            }
        }

        int result = OK;
        // STATE_REPLIED returns OK with response filled in. An interrupted wait or cancelTran
        // returns 24583, close returns -1699, and a plain timeout returns 8713. Every outcome
        // except close removes the transaction here.
        switch (tran.state) {
            case STATE_TIMEOUT: {
                result = 24583;
                // remove tran
                removeTran(tran);
            }
                break;
            case STATE_REPLIED: {
                // 找到了应答,获取回复数据
                response.data = tran.response.array();
                response.offset = tran.response.position();
                response.length = tran.response.remaining();

                // remove tran
                removeTran(tran);
            }
                break;
            case STATE_CANCELLED: {
                // close already removed this transaction from the queue.
                result = -1699;
            }
                break;
            case STATE_PENDING: {
                // 等待期间未收到应答
                removeTran(tran);
                result = 8713;
            }
                break;
        }

        if (tran.state == STATE_TIMEOUT) {
            result = 24583;
        }

        return result;
    }

    /**
     * Finds only transactions still in the queue. It marks the transaction STATE_TIMEOUT, calls
     * cancel on the cipher, and wakes the waiter, which then returns 24583 and removes it.
     */
    public void cancelTran(int tranNO) {
        Transaction tran = findTran(tranNO);
        if (tran != null) {
            tran.state = STATE_TIMEOUT;
            resetCipher();
            synchronized (tran) {
                tran.notify();
            }
        }
    }

    private void resetCipher() {
        if (cipher != null) {
            cipher.cancel();
        }
    }

    /**
     * Linear search under the queue lock; returns the first match, or null.
     */
    private Transaction findTran(int tranNO) {
        Transaction ret = null;
        synchronized (sendQueue) {
            for (Transaction temp : sendQueue) {
                if (temp.tranNo == tranNO) {
                    ret = temp;
                    break;
                }
            }
        }
        return ret;
    }

    private void removeTran(Transaction tran) {
        synchronized (sendQueue) {
            sendQueue.remove(tran);
        }
    }

    public void setEventCallback(EventCallback eventCallback) {
        this.eventCallback = eventCallback;
    }

    /**
     * True only when a socket exists and reports both open and connected.
     */
    public boolean isConnected() {
        boolean bRet = true;
        if (socket == null)
            bRet = false;
        if (bRet) {
            bRet = socket.isOpen();
            if (bRet)
                bRet = socket.isConnected();
        }
        return bRet;
    }

    /**
     * Closes the socket and selector first, so nothing more is sent or received. It then wakes
     * waiters: only STATE_PENDING transactions are cancelled and removed, and entries in any other
     * state stay queued.
     */
    public void close() {
        if (socket != null) {
            socket.close();
            socket = null;
        }

        if (selector != null) {
            try {
                selector.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            selector = null;
        }

        // 清理等待回复的数据
        synchronized (sendQueue) {
            Iterator<Transaction> it = sendQueue.iterator();
            while (it.hasNext()) {
                Transaction tran = it.next();
                if (tran.state == STATE_PENDING) {
                    tran.state = STATE_CANCELLED;
                    synchronized (tran) {
                        tran.notify();
                    }

                    // 同时移除无法回复的等待
                    it.remove();
                }
            }
        }

        // clean runtime data
        lastSendTime = 0;
        lastRecvTime = 0;

        releaseCipher();
    }
    
    public String getVersionString() {
        // The signed byte as a decimal string.
        return protocolVersion + "";
    }
    
    public int getProtocolVersion(){
        return protocolVersion;
    }

    // ////////////////////////////////////////////////////////////

    // 非阻塞轮询：读取完整的包并分发，发送待发送队列中的包，处理保活和接收超时
    int pollPacket() {
        // Does one non-blocking pass. It reads one complete packet per readable key, writes one
        // queued packet per writable key, then checks keep-alive and receive timeout. Timing uses
        // the wall clock here; pollRecv uses the caller's timeStamp instead.
        int nRet = OK;
        if (lastRecvTime == 0)
            lastRecvTime = System.currentTimeMillis();

        try {
            int nRead = selector.selectNow();
            if (nRead > 0) {
                Set<SelectionKey> selectedKeys = selector.selectedKeys();
                Iterator<SelectionKey> it = selectedKeys.iterator();
                while (it.hasNext()) {
                    SelectionKey keySelected = it.next();
                    it.remove();
                    if (isReadableKey(keySelected)) {
                        // 读
                        ByteBuffer recv = null;
                        ByteBuffer tem = null;
                        // Reads start with an 8 KiB buffer. When readPacket returns 16400
                        // (declared length exceeds capacity), the bytes read so far are copied
                        // into a buffer twice as large and reading resumes at the same position.
                        // For example, a 28-byte header with a 20000-byte body grows 8192 → 16384
                        // → 32768.
                        int cap = 1024 * 8;
                        do {
                            if (recv != null) {
                                recv.flip();
                                tem = ByteBuffer.allocate(recv.remaining());
                                tem.put(recv);
                                tem.clear();

                                cap *= 2;
                            }

                            recv = ByteBuffer.allocate(cap);
                            if (tem != null) {
                                recv.put(tem);
                            }

                            nRet = readPacket(recv);
                        } while (nRet == 16400);

                        if (nRet != OK)
                            return nRet;

                        lastRecvTime = System.currentTimeMillis(); // 收到消息，重置超时计数
                        // A parse failure throws, and the outer catch turns it into 28886.
                        recv.flip();
                        // 进行包头的解析
                        if (PacketHead.parseHead(recv, recvHeader) != 0)
                            throw new RuntimeException("nc parse package error !");

                        // Moves past the header, because decryptPacket works from position to
                        // limit and only the body is encrypted.
                        int positon = isExtendedHead() ? 80 : 28;
                        recv.position(positon);
                        if (recvHeader.packType == 1) {
                            if (recvHeader.msgType == 2) {
                                // 应答：唤醒等待应答的线程
                                if (recvHeader.isEncrypted())
                                    decryptPacket(recv);

                                // Rewinds so the stored response covers header and body.
                                recv.position(0);

                                Transaction tran = findTran(recvHeader.tranNO);

                                if (tran != null) {
                                    tran.response = recv;
                                    tran.state = STATE_REPLIED;
                                    synchronized (tran) {
                                        tran.notify();
                                    }

                                    // Callback transactions are removed here. Transactions owned
                                    // by sendAndWait are removed by the waiting thread.
                                    if (tran.callback != null) {
                                        FrameBuffer response = new FrameBuffer();
                                        // 找到了应答,获取回复数据
                                        response.data = tran.response.array();
                                        response.offset = tran.response.position();
                                        response.length = tran.response.remaining();

                                        tran.callback.onResponse(client, tran.tranNo, response);
                                        removeTran(tran);
                                    }

                                    try {
                                        XmlParser.getChildNodes(
                                                XmlParser.getChildNode(
                                                        NetClient.parseMsgFromClient(client, recv.array(),
                                                                recv.position(), recv.remaining()), "Cmd"),
                                                "OptID");
                                        Log.d("", "");
                                    } catch (Exception e) {
                                    }
                                }
                            } else if (recvHeader.msgType == 3) {
                                // 主动推送的数据：事件信息，需转发到app
                                EventCallback eventCallback = this.eventCallback;
                                if (eventCallback != null && eventCallback.canAcceptData()) {
                                    if (recvHeader.isEncrypted())
                                        decryptPacket(recv);

                                    recv.position(0);

                                    eventCallback.onData(client, recv.array(), recv.position(), recv.remaining(),
                                            recvHeader.tranNO);
                                }
                            }
                        } else if (recvHeader.packType != 2) {
                            throw new RuntimeException(String.format("nc recvd package with type : %d",
                                    recvHeader.packType));
                        }
                    }

                    // Writes at most one queued packet per writable key. writePending returns 1
                    // only when something was written, which restarts the keep-alive interval.
                    if (isWritableKey(keySelected)) {
                        // 写
                        nRet = writePending();
                        // 发送待发送队列中的第一个包
                        if (nRet == 1) {
                            // 之前是否有数据（包）被发送，这决定是否需要重置最后的发送时间
                            lastSendTime = System.currentTimeMillis();
                            nRet = 0;
                        }
                    }

                    // 是否需要发送保活包
                    if (System.currentTimeMillis() - lastSendTime > keepAliveSec * 1000) {
                        Transaction tran = new Transaction();
                        keepAlivePack.clear();
                        tran.pending = keepAlivePack;
                        tran.tranNo = 0;

                        synchronized (sendQueue) {
                            sendQueue.offer(tran);
                        }
                    }

                    // 处理接收超时
                    if (System.currentTimeMillis() - lastRecvTime > this.recvTimeoutMs) {
                        System.out.println("nc recv time out !");
                        nRet = 28680;
                    }
                }
            }

            return nRet;
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Any exception in the pass, including the parse errors thrown above, yields 28886.
        return 28886;
    }

    // 轮询收发：阻塞读取完整的包，返回值 bit0 表示收到数据，bit1 表示发送了数据
    int pollRecv(long timeStamp) throws InterruptedException {
        // Uses the caller's timeStamp for all timing in this pass. Header and body are read with
        // readFully, bounded by recvTimeoutMs, so a readable key blocks until the whole packet is
        // in.
        if (lastRecvTime == 0)
            lastRecvTime = timeStamp;
        if (lastSendTime == 0)
            lastSendTime = timeStamp;
        try {
            boolean rcvd = false;
            boolean send = false;
            int result;

            int nRead = selector.selectNow();
            if (nRead > 0) {
                Set<SelectionKey> selectedKeys = selector.selectedKeys();
                Iterator<SelectionKey> it = selectedKeys.iterator();
                while (it.hasNext()) {
                    SelectionKey keySelected = it.next();
                    it.remove();

                    if (isReadableKey(keySelected)) {
                        // 收包：获取包头
                        headBuf.clear();
                        result = socket.readFully(headBuf, recvTimeoutMs);
                        if (result != OK) {
                            return 28680;
                        }

                        lastRecvTime = timeStamp;
                        headBuf.flip();
                        if (PacketHead.parseHead(headBuf, recvHeader) != 0) {
                            return 28680;
                        }

                        if (!recvHeader.isValid()) {
                            return 28680;
                        }

                        // For keep-alive packets, continue also skips this key's keep-alive check
                        // and write step.
                        if (recvHeader.packType == 2) {
                            // 保活包，跳过
                            continue;
                        }

                        // read message
                        int msgLen = recvHeader.msgLen;
                        // Allocates room for header plus body. clear() on the fully read headBuf
                        // sets its position to 0 and limit to capacity, so put copies the whole
                        // header and leaves recv positioned at the body.
                        ByteBuffer recv = ByteBuffer.allocate(headBuf.capacity() + msgLen);
                        headBuf.clear();
                        recv.put(headBuf);

                        result = socket.readFully(recv, recvTimeoutMs);
                        if (result != OK) {
                            return 28680;
                        }

                        lastRecvTime = timeStamp;
                        recv.flip();

                        if (recvHeader.packType == 1) {
                            if (recvHeader.msgType == 2) {
                                // 应答：唤醒等待应答的线程
                                if (recvHeader.isEncrypted()) {
                                    // Decrypts the body in place from the end of the header, then
                                    // rewinds so consumers see the whole packet.
                                    recv.position(headBuf.capacity());
                                    decryptPacket(recv);
                                    recv.position(0);
                                }

                                Transaction tran = findTran(recvHeader.tranNO);
                                if (tran != null) {
                                    tran.response = recv;
                                    tran.state = STATE_REPLIED;
                                    synchronized (tran) {
                                        tran.notify();
                                    }

                                    if (tran.callback != null) {
                                        FrameBuffer response = new FrameBuffer();
                                        // 找到了应答,获取回复数据
                                        response.data = tran.response.array();
                                        response.offset = tran.response.position();
                                        response.length = tran.response.remaining();

                                        tran.callback.onResponse(client, tran.tranNo, response);
                                        removeTran(tran);
                                    }

                                }
                            } else if (recvHeader.msgType == 3) {
                                // 主动推送的数据：事件信息，转发给回调
                                EventCallback eventCallback = this.eventCallback;
                                if (eventCallback != null && eventCallback.canAcceptData()) {
                                    if (recvHeader.isEncrypted()) {
                                        recv.position(headBuf.capacity());
                                        decryptPacket(recv);
                                        recv.position(0);
                                    }

                                    // Passes offset 0 and the full packet length, header included.
                                    eventCallback.onData(client, recv.array(), 0, recv.remaining(), recvHeader.tranNO);
                                }
                            }
                        } else if (recvHeader.packType != 2) {
                            throw new RuntimeException(String.format("nc recvd package with type : %d",
                                    recvHeader.packType));
                        }

                        rcvd = true;
                        // 收到消息，重置超时计数
                        lastRecvTime = timeStamp;
                    } else {
                        // 处理接收超时
                        if (timeStamp - lastRecvTime > this.recvTimeoutMs) {
                            System.out.println(String.format("nc recv time out !current :%d, last:%d, threshold:%d",
                                    timeStamp, lastRecvTime, recvTimeoutMs));
                            return 28680;
                        }
                    }

                    // 是否需要发送保活包
                    if (timeStamp - lastSendTime > keepAliveSec * 1000) {
                        Transaction tran = new Transaction();
                        keepAlivePack.clear();
                        tran.pending = keepAlivePack;
                        tran.tranNo = 0;

                        synchronized (sendQueue) {
                            sendQueue.offer(tran);
                        }
                    }

                    if (isWritableKey(keySelected)) {
                        // 查看是否有待发送的包,发送它
                        result = writeQueued();

                        if (result == 28679) {
                            return 28679;
                        } else if (result == 1) {
                            // 之前是否有数据（包）被发送，这决定是否需要重置最后的发送时间
                            lastSendTime = timeStamp;
                            send = true;
                        }
                    }

                }
            }

            // Combines the flags: bit 0 for a received packet, bit 1 for a sent one. Receiving and
            // sending in one pass returns 3.
            result = 0;
            if (rcvd)
                result |= 0x01;

            if (send)
                result |= 0x02;

            return result;
        } catch (Exception e) {
            if (e instanceof InterruptedException)
                Thread.currentThread().interrupt();

            return 28885;
        }
    }

    // 尝试写pending包，返回1：有pending包被写出；0：无待发送包；28679：写出错
    private int writePending() {
        // Picks the first transaction in queue order that still has a pending packet, skipping
        // those already sent and awaiting a reply. The write happens outside the lock.
        int ret = 0; // 无待发送包

        Transaction next = null;
        synchronized (sendQueue) {
            for (Transaction temp : sendQueue) {
                if (temp.pending != null) {
                    next = temp;
                    break;
                }
            }
        }

        // 发送包
        if (next != null) {
            // 发送数据
            int rem = next.pending.remaining();

            // Calls writeOnce until every byte is out. A return of 0 on the non-blocking socket
            // just loops again, so this returns only after the whole packet is written or an error
            // occurs.
            while (rem > 0) {
                int nWritten = socket.writeOnce(next.pending);
                if (nWritten < 0) {
                    return 28679;
                } else {
                    rem -= nWritten;
                }
            }

            next.pending = null;
            // Only keep-alive (tranNo 0) and no-reply transactions leave the queue here. Others
            // stay so findTran can match their reply.
            if (next.tranNo == 0 || next.noReply)
                removeTran(next);

            ret = 1;
        }

        return ret;
    }

    // 主动写,keepAliveSec作为发送超时参数
    private int writeQueued() throws IOException, InterruptedException {
        // Same selection as writePending, but sends through writeFully with keepAliveSec as its
        // timeout argument.
        int ret = 0; // 无待发送包

        Transaction next = null;
        synchronized (sendQueue) {
            for (Transaction temp : sendQueue) {
                if (temp.pending != null) {
                    next = temp;
                    break;
                }
            }
        }

        // 发送包
        if (next != null) {
            socket.writeFully(next.pending, keepAliveSec);

            next.pending = null;
            if (next.tranNo == 0 || next.noReply)
                removeTran(next);

            ret = 1;
        }

        return ret;
    }

    // 读取一个完整的数据报文，返回0成功，16400缓冲区不足，28680网络错误，其他为包头错误
    private int readPacket(ByteBuffer recv) {
        // Works as a recursive state machine keyed on the buffer position. At 0 it limits the read
        // to the header; at header length it parses the header and extends the limit to header
        // plus msgLen; when position reaches limit it returns OK. Example with 28-byte headers and
        // msgLen 40: limit 28 → read → limit 68 → read → position 68 equals limit → OK.
        int nRet;

        int pos = recv.position();
        int lim = recv.limit();
        if (!isExtendedHead()) {
            switch (pos) {
                case 0: {
                    recv.limit(28);
                }
                    break;
                case 28: {
                    // Parses from a flipped view of the same buffer, then restores position and
                    // limit so reading continues after the header.
                    recv.flip();
                    PacketHead head = new PacketHead(false);
                    nRet = PacketHead.parseHead(recv, head);
                    recv.position(pos);
                    recv.limit(lim);
                    if (nRet != OK)
                        return nRet;

                    if (head.isValid()) {
                        // A keep-alive header ends the read right away, with no body.
                        if (head.packType == 2)
                            return 0;

                        int msgLen = head.msgLen;
                        // Asks the caller for a bigger buffer rather than reading part of the
                        // packet. pollPacket doubles the capacity and calls again with the same
                        // bytes.
                        if (28 + msgLen > recv.capacity())
                            return 16400;
                        recv.limit(28 + msgLen);
                    } else
                        return -1000;
                }
                    break;
                default: {
                    if (pos == lim)
                        return OK;
                }
            }
        } else {
            switch (pos) {
                case 0: {
                    recv.limit(80);
                }
                    break;
                case 80: {
                    recv.flip();
                    PacketHead head = new PacketHead(true);
                    nRet = PacketHead.parseHead(recv, head);
                    recv.position(pos);
                    recv.limit(lim);
                    if (nRet != OK)
                        return nRet;

                    if (head.isValid()) {
                        if (head.packType == 2)
                            return 0;

                        int msgLen = head.msgLen;
                        if (80 + msgLen > recv.capacity())
                            return 16400;
                        recv.limit(80 + msgLen);
                    } else
                        return -1000;
                }
                    break;
                default: {
                    if (pos == lim)
                        return OK;
                }
            }
        }

        // 继续读取数据，直到填满当前limit
        while (true) {
            // Once the current limit is filled, recursion handles the next stage. A negative read
            // means the connection failed.
            if (recv.remaining() <= 0) {
                nRet = readPacket(recv);
                break;
            }
            int nRead = socket.readOnce(recv);
            if (nRead < 0) {
                nRet = 28680;
                break;
            }
        }

        return nRet;
    }

    // 构建数据包，如果是保活包,isKeepAlivePackage需要为true
    private ByteBuffer buildPacket(int tranNO, byte packType, byte msgType, byte dstIDType, byte[] dstID, byte[] data,
            boolean isKeepAlivePackage) {
        // Pads the body to data length plus one, rounded up to a multiple of 8 to match DES
        // blocks. 13 bytes become 16, and 7 become 8. The padding bytes stay zero from allocate.
        // data must be non-null unless building a keep-alive, which has a header only.
        int headLen = isExtendedHead() ? 80 : 28;
        ByteBuffer pack;
        int len = 0;
        if (!isKeepAlivePackage) {
            len = data.length + 1;
            if ((len) % 8 != 0) {
                len = len + 8 - (len) % 8;
            }

            pack = ByteBuffer.allocate(headLen + len);
        } else {
            pack = ByteBuffer.allocate(headLen);
        }

        PacketHead head = new PacketHead(isExtendedHead());
        head.encodeHead(pack, encrypted == 1, packType, msgType, tranNO, len, dstIDType, dstID);

        if (!isKeepAlivePackage) {
            pack.put(data);
            encryptPacket(pack);
            // clear() sets position 0 and limit to capacity, so the whole header plus padded body
            // is ready to write. The keep-alive uses flip, limiting it to the header bytes
            // written.
            pack.clear();
        } else {
            pack.flip();
        }

        return pack;
    }

    // 数据包加密,只加密body
    private void encryptPacket(ByteBuffer pack) {
        // Reads the field once into a local, so releaseCipher can null it concurrently. Encrypts
        // in place from the header end to the limit, which covers the whole padded body because
        // the buffer was not flipped.
        DES tmp = cipher;
        if (tmp != null) {
            int pos = isExtendedHead() ? 80 : 28;
            pack.position(pos);
            tmp.encrypt(pack.array(), pos, pack.remaining());
        }
    }

    private void decryptPacket(ByteBuffer buffer) {
        // Decrypts in place from the buffer's position to its limit; callers position it at the
        // end of the header first.
        DES tmp = cipher;
        if (tmp != null) {
            tmp.decrypt(buffer.array(), buffer.position(), buffer.remaining());
        }
    }

    /**
     * 初始化选择器
     */
    private boolean initSelector() {
        // Sets a JVM-wide property before opening the selector. Returns false if any step fails,
        // closing the selector when registration is refused.
        boolean bRet = true;
        int nRet = OK;
        try {
            // 优先使用ipv4地址
            System.setProperty("java.net.preferIPv6Addresses", "false");
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            socket.configureBlocking(false);

            selector = Selector.open();

            // Registers for both read and write readiness, so each pass that sees a writable key
            // tries to send the next queued packet.
            nRet = socket.register(selector, SelectionKey.OP_WRITE | SelectionKey.OP_READ);
            if (nRet != OK) {
                selector.close();
                bRet = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            bRet = false;
        }

        return bRet;
    }

    private boolean isReadableKey(SelectionKey keySelected) throws CancelledKeyException {
        // A cancelled key throws here, and the enclosing poll method's catch converts it to its
        // error code.
        return keySelected.isReadable();
    }

    private boolean isWritableKey(SelectionKey keySelected) {
        return keySelected.isWritable();
    }

    private boolean parseParams(ByteBuffer rcvBuf) {
        // Layout is an int length, then optional fields in order: keepAliveSec (2), receive
        // timeout in seconds (2), header mode (1), encryption (1), version (1), flags (1),
        // paramCode (4) and cuid (28). Succeeds only when the length is consumed exactly. Length 6
        // stops after the encryption byte and passes; length 10 leaves 2 bytes, which paramCode
        // cannot take, and fails.
        boolean bRet = false;
        int pos = rcvBuf.position();
        int lim = rcvBuf.limit();
        do {
            if (rcvBuf.remaining() < 4)
                break;

            int paramLen = rcvBuf.getInt();
            // 参数长度和实际收到的数据量对应
            if (rcvBuf.remaining() < paramLen)
                break;

            if (paramLen >= 2) {
                keepAliveSec = rcvBuf.getShort();
                paramLen -= 2;

                if (paramLen >= 2) {
                    // Reads a signed short and multiplies it by 1000: a value of 45 gives a 45000
                    // ms receive timeout.
                    recvTimeoutMs = rcvBuf.getShort() * 1000; // 将秒转换为毫秒
                    paramLen -= 2;

                    if (paramLen >= 1) {
                        extendedHeader = rcvBuf.get();
                        paramLen -= 1;

                        if (paramLen >= 1) {
                            encrypted = rcvBuf.get();
                            paramLen -= 1;

                            if (paramLen >= 1) {
                                protocolVersion = rcvBuf.get();
                                paramLen -= 1;

                                if (paramLen >= 1) {
                                    flags = rcvBuf.get();
                                    paramLen -= 1;

                                    if (paramLen >= 4) {
                                        paramCode = rcvBuf.getInt();
                                        paramLen -= 4;

                                        if (paramLen >= 28) {
                                            byte[] cuidBytes = new byte[28];
                                            rcvBuf.get(cuidBytes);
                                            cuid = ByteFileUtils.decodeBytes(cuidBytes);
                                            paramLen -= 28;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }

            if (paramLen == 0)
                bRet = true;
        } while (false);

        // Restores position and limit, so the caller's buffer is unchanged whatever the outcome.
        rcvBuf.position(pos);
        rcvBuf.limit(lim);
        return bRet;
    }

    private int parseRedirect(byte[] data, int xmlpos, int content_length, RedirectInfo ra) {
        // Returns 24687 when the XML does not parse, or when a Redirect element has no usable
        // ErrorCode or no Addr with a colon. A nonzero ErrorCode returns OK with errorCode set and
        // host taken from Result. With no Redirect element at all, it returns OK and leaves ra
        // unchanged.
        int ret = 24687;

        NodeList nodes = XmlParser.parseNodes(data, xmlpos, content_length);
        if (nodes != null) {
            int num = nodes.getLength();
            Node node = null;
            for (int idx = 0; idx < num; idx++) {
                node = nodes.item(idx);
                short type = node.getNodeType();
                String name = node.getNodeName();

                // Takes the first element node (type 1) named Redirect; node is reset on every
                // miss, so it ends null when none matches.
                if (!name.equals("Redirect") || type != 1) {
                    node = null;
                    continue;
                }

                break;
            }

            if (node != null) {
                String error = XmlParser.getChildText(node, "ErrorCode");
                if (error != null) {
                    try {
                        int err = Integer.parseInt(error);
                        if (err != 0) {
                            ra.errorCode = err;
                            ret = OK;
                            Node nd = XmlParser.getChildNode(node, "Result");
                            if (nd != null) {
                                String reason = XmlParser.getNodeText(nd);
                                if (reason != null) {
                                    ra.host = reason;
                                }
                            }
                        } else {
                            String addr = XmlParser.getChildText(node, "Addr");
                            if (addr != null) {
                                // Splits at the first colon: "gw:9000" gives host "gw" and port
                                // 9000. A non-numeric port still returns OK, but sets errorCode
                                // 24688 so connect fails.
                                int index = addr.indexOf(":");
                                if (index != -1) {
                                    try {
                                        String host = addr.substring(0, index);
                                        String portStr = addr.substring(index + 1);

                                        ra.host = host;
                                        try {
                                            ra.port = Integer.parseInt(portStr);

                                            ret = OK;
                                        } catch (Exception e) {
                                            ra.errorCode = 24688;
                                            ret = OK;
                                        }
                                    } catch (IndexOutOfBoundsException e) {
                                    }
                                }
                            }
                        }
                    } catch (NumberFormatException e) {
                    }
                }
            } else {
                // 没有Redirect节点
                ret = OK;
            }
        }

        return ret;
    }
}
