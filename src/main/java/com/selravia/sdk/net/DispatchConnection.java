/*
 * Opens a TCP connection, posts the client token in a small HTTP request and reads a single status
 * byte; only status 0 switches the socket to non-blocking mode and registers a selector. After
 * that, callers poll receive(). Each call reads whole packets one at a time (header first, then
 * payload). It gathers data fragments in recvQueue until the last one arrives and passes the
 * joined payload to the DataCallback. In the same pass it writes queued or keep-alive buffers from
 * sendQueue. close() interrupts the thread last seen in receive(), releases the socket and
 * selector, and clears both queues and timers.
 */
package com.selravia.sdk.net;

import com.selravia.sdk.callbacks.DataCallback;
import com.selravia.sdk.res.ClientRes;

import java.io.IOException;
import java.io.Serializable;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.Date;
import java.util.Iterator;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;

public class DispatchConnection implements Serializable {

    private static final long serialVersionUID = 6951551073391994343L;
    /**
     * A keep-alive is queued once more than this many milliseconds have passed since the last
     * write attempt.
     */
    private static final int keepAliveIntervalMs = 3000;
    /**
     * Receiving fails with 28680 once this long passes without incoming bytes, while
     * recvTimeoutEnabled is set.
     */
    private static final int recvTimeoutMs = 15000;
    private static final String tag = "DC";
    /**
     * Static, so one buffer serves every instance. It is refilled on each successful connect and
     * queued by reference, with clear() rewinding it before each queueing.
     */
    private static final ByteBuffer keepAliveBuf = ByteBuffer.allocate(PacketHeader.HEADER_SIZE);

    private ClientRes clientRes;
    private String addr;
    private int port;
    private String token;

    private long lastSendTime = 0;
    private Thread workerThread;
    private TcpSocket transport = null;
    private Selector selector = null;
    /**
     * Holds the fragments of the frame being received until the last one arrives; assembleFrames
     * empties it.
     */
    private Queue<ByteBuffer> recvQueue = new ConcurrentLinkedQueue<ByteBuffer>();
    /**
     * Outgoing buffers, written from the head. A buffer stays at the head until it is fully
     * written.
     */
    private Queue<ByteBuffer> sendQueue = new ConcurrentLinkedQueue<ByteBuffer>();
    /**
     * Zero means no receive time yet; receive() skips its per-key timeout check while it is zero.
     */
    private long lastRecvTime = 0;
    /**
     * Cleared in enqueueFragment when the frame callback returns 1, which stops the receive
     * timeout.
     */
    private boolean recvTimeoutEnabled = true;
    private DataCallback callback;

    public DispatchConnection(ClientRes res) {
        clientRes = res;

        addr = res.getAddr();
        port = res.getPort();
        token = res.getToken();
        transport = new TcpSocket();
    }

    /**
     * Must be called, and must return 0, before receive(), because only the success path creates
     * the selector. Returns 24578 if the TCP connect throws and 28679 if the request was not fully
     * written. Returns 28680 if the status byte could not be read, and a mapped code for status
     * bytes 1 to 3.
     */
    public int connect(DataCallback callback) {

        this.callback = callback;
        int nRet = 24578;

        transport.open();
        try {
            transport.connect(addr, port);
        } catch (Exception e1) {
            Thread.currentThread().interrupt();
            e1.printStackTrace();
            transport.close();
            return nRet;
        }

        // send request
        String content = "Token=" + token;
        // Content-Length counts the characters of content, and the token is appended as is,
        // without URL encoding.
        String post = ("POST /DispatchServer.cgi HTTP/1.0\r\n"
                + "Content-Type: application/x-www-form-urlencoded\r\n"
                + "Content-Length: "
                + content.length()
                + "\r\n"
                + "Connection: Keep-Alive\r\n" + "\r\n") + content;

        nRet = transport.sendString(post);
        // Only a complete write counts; a partial write yields 28679.
        if (nRet == post.length()) {
            // recv response
            ByteBuffer state = ByteBuffer.allocate(1);
            nRet = transport.readOnce(state);
            // Starting the receive clock here lets receive() time out if nothing arrives after the
            // handshake.
            lastRecvTime = System.currentTimeMillis();
            if (nRet == 1) {
                switch (state.get(0)) {
                    case 0:
                        nRet = 0;
                        // register read selector
                        transport.configureBlocking(false);
                        if (openSelector()) {
                            fillKeepAlive(keepAliveBuf);
                        } else {
                            nRet = -1699;
                        }
                        break;
                    case 1:
                        nRet = 28775;
                        break;
                    case 2:
                        nRet = -2000;
                        break;
                    case 3:
                        nRet = -2100;
                        break;
                    // An unknown status byte leaves nRet at 1, the byte count from readOnce, so
                    // for example status 7 makes connect return 1.
                    default:
                        break;
                }
            } else {
                nRet = 28680;
            }
        } else {
            nRet = 28679;
        }

        return nRet;
    }

    // fills the keep-alive packet header
    private void fillKeepAlive(ByteBuffer keepalive) {
        // clear() first so the four header bytes start at position 0 whatever the buffer held
        // before.
        keepalive.clear();
        keepalive.put((byte) 3);
        keepalive.put((byte) 1);
        keepalive.putShort((short) 0);
    }

    /**
     * Polls once without blocking and returns 0 when no key is ready, so it is meant to be called
     * repeatedly. Records the calling thread so close() can interrupt it, which also ends the
     * wait() below.
     */
    public int receive() {
        workerThread = Thread.currentThread();
        clientRes.hashCode();
        int nRet = 0;
        try {
            int nReady = selector.selectNow();
            if (nReady > 0) {
                Set<SelectionKey> keys = selector.selectedKeys();
                Iterator<SelectionKey> iterator = keys.iterator();
                while (iterator.hasNext()) {
                    SelectionKey keySelected = iterator.next();
                    // The key must leave the selected set by hand, or the selector would report it
                    // again on the next select.
                    iterator.remove();

                    if (lastRecvTime != 0 && recvTimeoutEnabled && System.currentTimeMillis() - lastRecvTime > recvTimeoutMs) {
                        nRet = 28680;
                        return nRet;
                    }

                    if (isReadableKey(keySelected)) {
                        ByteBuffer recv = ByteBuffer.allocate(PacketHeader.MAX_PACKET_SIZE);
                        // readInto fills recv up to header plus payload; flip then exposes exactly
                        // the bytes read, starting at 0.
                        nRet = readInto(recv);
                        recv.flip();
                        if (nRet == 0) {
                            PacketHeader head = new PacketHeader();
                            nRet = PacketHeader.parseHeader(recv, head);
                            if (nRet == 0) {
                                // Reserved 0 carries data, 1 is a keep-alive and is ignored, and
                                // other values are dropped.
                                if (head.reserved == 0) {
                                    // A zero-length data packet asks the callback whether to stop.
                                    // If checkReady is true the result is 28680. Otherwise this
                                    // thread blocks on the instance monitor until a notify or an
                                    // interrupt, for example from close().
                                    if (head.length == 0) {
                                        DataCallback frameProccessCallback = callback;
                                        if (frameProccessCallback != null) {
                                            if (frameProccessCallback.checkReady(clientRes)) {
                                                nRet = 28680;
                                                return nRet;
                                            }
                                            // wait until notified
                                            synchronized (this) {
                                                try {
                                                    wait();
                                                } catch (Exception e) {
                                                    // InterruptedException clears the interrupt flag, so
                                                    // setting it again lets the caller still see the
                                                    // interrupt.
                                                    Thread.currentThread().interrupt();
                                                    e.printStackTrace();
                                                }
                                            }
                                            return nRet;
                                        } else {
                                            nRet = 28680;
                                            return nRet;
                                        }
                                    } else {
                                        enqueueFragment(recv, head);
                                    }
                                } else if (head.reserved == 1) {
                                    // keepalive
                                } else {
                                    // discard
                                }
                            } else {
                                // invalid
                                nRet = 28680;
                            }
                        } else if (nRet == -1) {
                            // After the flip, zero remaining means the close came before any byte
                            // of this packet. Any partial packet means the peer closed mid-packet.
                            if (recv.remaining() == 0) {
                                // 无消息
                                nRet = 28681;
                            } else {
                                // peer closed
                                nRet = 28680;
                            }
                        }
                    }

                    // send
                    if (isKeepAliveDue()) {
                        // The keep-alive check runs once per selected key; clear() rewinds the
                        // shared buffer so all HEADER_SIZE bytes go out.
                        sendQueue.offer((ByteBuffer) keepAliveBuf.clear());
                    }
                    if (!sendQueue.isEmpty()) {
                        // Only one write from the head buffer happens per key. A broken pipe
                        // overrides whatever the read step produced.
                        int nSend = flushSendQueue();
                        if (nSend == 28679) {
                            nRet = nSend;
                        }
                    }
                }
            }
        } catch (IOException e) {
            nRet = 28885;
            e.printStackTrace();
        }
        return nRet;
    }

    /**
     * Trims the packet to header plus declared payload before queuing it. When the header marks
     * the last packet, the whole queue is assembled and delivered.
     */
    private void enqueueFragment(ByteBuffer recv, PacketHeader head) {
        recv.limit(PacketHeader.HEADER_SIZE + head.length);
        recvQueue.offer(recv);

        if (head.isLastPacket()) {
            int assembleResult = assembleFrames(recvQueue);
            // 码流正常
            if (assembleResult == 1) {
                // 关闭超时,等待渲染界面
                recvTimeoutEnabled = false;
            }
        }
    }

    /**
     * Sizes the target for every fragment at full payload size, e.g. 3 fragments give 3 *
     * (MAX_PACKET_SIZE - HEADER_SIZE) bytes, then copies each payload after skipping its header. A
     * fragment shorter than a header drops the whole queue. The result is the callback's return
     * value, or 0 for a short fragment or any caught exception such as a null callback.
     */
    private int assembleFrames(Queue<ByteBuffer> recvList) {
        int result = 0; // 0 on error
        try {
            ByteBuffer frmData = ByteBuffer.allocate(recvList.size() * (PacketHeader.MAX_PACKET_SIZE - PacketHeader.HEADER_SIZE));
            for (ByteBuffer pack : recvList) {
                if (pack.remaining() >= PacketHeader.HEADER_SIZE) {
                    pack.position(pack.position() + PacketHeader.HEADER_SIZE);
                    frmData.put(pack);
                } else {
                    recvList.clear();
                    return result;
                }
            }
            recvList.clear();
            frmData.flip();
            result = callback.onFrameData(clientRes, frmData);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    private boolean isReadableKey(SelectionKey keySelected) {
        return keySelected.isReadable();
    }

    /**
     * A three-stage reader keyed on recv's position: at 0 it reads a header, at HEADER_SIZE it
     * checks the header and extends the limit over the payload, and otherwise it returns 0 once
     * position reaches the limit. Each stage reads until its part is full, then recurses into the
     * next, so depth stays at most three. Example: a header length of 100 sets the limit to
     * HEADER_SIZE + 100, and once that is filled the recursion reaches the default case and
     * returns 0.
     */
    private int readInto(ByteBuffer recv) {
        int nRec = 0;
        int pos = recv.position();
        int lim = recv.limit();
        switch (pos) {
            case 0:
                // read packet header
                recv.limit(PacketHeader.HEADER_SIZE);
                break;
            case PacketHeader.HEADER_SIZE:
                // Parsing works on a flipped view; position and limit are then restored so reading
                // resumes right after the header.
                recv.flip();
                PacketHeader head = new PacketHeader();
                nRec = PacketHeader.parseHeader(recv, head);
                recv.position(pos);
                recv.limit(lim);
                if (nRec == 0) {
                    if (head.isSmallData() && head.length <= recv.capacity() - PacketHeader.HEADER_SIZE) {
                        // full packet: header & data
                        if (head.reserved != 1 && head.length > 0) {
                            recv.limit(PacketHeader.HEADER_SIZE + head.length);
                        } else {
                            return 0;
                        }
                    } else {
                        // Returns -1000 when the header is not small data or its payload would not
                        // fit in recv.
                        return -1000;
                    }
                } else {
                    return nRec;
                }
                break;
            default:
                if (pos == lim) {
                    return 0;
                }
                break;
        }

        // A zero return from readOnce keeps this loop spinning until bytes arrive, the peer
        // closes, or 15 seconds pass since the last received byte.
        while (true) {
            if (recv.remaining() <= 0) {
                // current part complete, continue with the next one
                return readInto(recv);
            }
            nRec = transport.readOnce(recv);
            if (nRec < 0) {
                // peer closed
                return nRec;
            }
            if (nRec > 0) {
                lastRecvTime = System.currentTimeMillis();
            }
            if (System.currentTimeMillis() - lastRecvTime > recvTimeoutMs) {
                return 28680;
            }
        }
    }

    /**
     * Writes at most once from the head buffer. A partial write leaves the buffer queued with its
     * position advanced, so the next call resumes there. A buffer with nothing remaining is
     * removed without a write. lastSendTime is updated after every write attempt, failed ones
     * included, which postpones the next keep-alive.
     */
    private int flushSendQueue() {
        int nReturn = 0;
        ByteBuffer bfSend = sendQueue.peek();
        int length = bfSend.remaining();
        if (length > 0) {
            nReturn = transport.writeOnce(bfSend);
            lastSendTime = System.currentTimeMillis();
            if (nReturn < 0) {
                // broken pipe
                nReturn = 28679;
            }
        }
        if (!bfSend.hasRemaining()) {
            sendQueue.poll();
        }
        return nReturn;
    }

    private boolean isKeepAliveDue() {
        // lastSendTime starts at 0, so the first check after connecting is due at once.
        return new Date().getTime() - lastSendTime > keepAliveIntervalMs;
    }

    private boolean openSelector() {
        try {
            try {
                // Sets a JVM-wide system property, so it affects address handling in the whole
                // process, not just this connection.
                System.setProperty("java.net.preferIPv6Addresses", "false");
            } catch (Exception e) {
                e.printStackTrace();
            }

            selector = Selector.open();
            // Write interest makes the key ready whenever the socket can take data, so receive()
            // reaches its send step on most polls. Success is reported only when register returns
            // 0.
            if (transport.register(selector, SelectionKey.OP_READ | SelectionKey.OP_WRITE) == 0) {
                return true;
            }
        } catch (IOException e) {
            return false;
        }

        return false;
    }

    /**
     * Interrupts the thread last seen in receive() so a wait() there ends, then closes the socket
     * and selector. selectNow before close lets the selector drop cancelled keys. If connect never
     * opened a selector, the resulting NullPointerException is caught and printed.
     */
    public void close() {
        if (workerThread != null) {
            workerThread.interrupt();
        }
        transport.close();
        try {
            selector.selectNow();
            selector.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        recvQueue.clear();
        sendQueue.clear();
        lastSendTime = 0;
        lastRecvTime = 0;
    }

    public boolean isConnected() {
        // Reports only whether the socket is open, not whether the handshake in connect succeeded.
        return transport != null && transport.isOpen();
    }

    // returns the queue size before adding, or -1 if the queue is full
    public int send(ByteBuffer buffer) {
        // Rejection starts only above 10 queued buffers, so up to 11 fit. The buffer is queued by
        // reference and sending advances its position.
        int size = sendQueue.size();
        if (size > 10) {
            size = -1;
        } else {
            sendQueue.offer(buffer);
        }
        return size;
    }

    public boolean isSendQueueEmpty() {
        return sendQueue.isEmpty();
    }

}
