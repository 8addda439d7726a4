/*
 * Runs one non-blocking TCP connection on its own thread. run calls pollEvents until the thread
 * field is cleared or a poll returns an error code, which then goes to the listener's onStopped.
 * Each poll does a selectNow, lets the subclass read through readData, sends one queued
 * PacketBatch per writable key, and sends any extra buffer the subclass asks for through
 * needsWrite and nextSendBuffer. Producers put batches on the bounded sendQueue with enqueue while
 * the thread is alive. stop clears the listener and thread field, interrupts and joins the thread,
 * then releases queue, socket and selector.
 */
package com.selravia.sdk.net;

import android.util.Log;

import com.selravia.sdk.net.utils.LoginInfo;
import com.selravia.sdk.net.utils.Constant;
import com.selravia.sdk.net.utils.PacketHandler;

import java.io.Serializable;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

public abstract class BaseChannel implements Serializable, Runnable {
    private static final long serialVersionUID = 1L;
    private static final String TAG = "CRChannel";
    public static final int PORT = 9000;

    /**
     * One frame made of several buffers that sendFrame writes in order; of wraps a single buffer.
     */
    static class PacketBatch {
        ArrayList<ByteBuffer> buffers = new ArrayList<ByteBuffer>();

        public static PacketBatch of(ByteBuffer pack) {
            PacketBatch frame = new PacketBatch();
            frame.buffers.add(pack);
            return frame;
        }
    }
    /**
     * Serves as the loop's run flag: stop nulls it from another thread, and volatile makes run and
     * pollEvents see the change.
     */
    protected volatile Thread thread;
    /**
     * Write interest stays on, so the key is selected whenever the socket can take more data, and
     * queued frames drain without re-registering.
     */
    protected static final int INTEREST_OPS = SelectionKey.OP_READ | SelectionKey.OP_WRITE;

    public static final long IDLE_SLEEP_MS = 10;
    public static final long TIMEOUT_MS = 10000;
    protected LoginInfo loginInfo;
    protected PacketHandler listener;
    /**
     * Bounded at 50 frames; once full, pollEvents reports SOCKET_MY_SEND_QUEUE_FULL except for
     * the camera Dc7 channel.
     */
    protected BlockingQueue<PacketBatch> sendQueue = new ArrayBlockingQueue<PacketBatch>(50);
    protected Selector selector;
    protected TcpSocket socket = null;
    protected long lastSendTime;
    /**
     * Reads refresh it only when it is non-zero, so a zero value stays zero until run starts
     * again.
     */
    protected long lastActiveTime;

    public Object userData;

    public int initLoginInfo(LoginInfo info) {
        this.loginInfo = info;
        return 0;
    }

    /**
     * stop holds it so concurrent calls run one after the other; the second finds thread null and
     * release finds the resources already gone.
     */
    private Object lock = new Object();

    public void stop() {
        synchronized (this.lock) {
            // The listener is cleared first, so a loop that fails because of the coming interrupt
            // does not call onStopped.
            this.listener = null;
            Thread oldThread = this.thread;
            this.thread = null;
            if (oldThread != null) {
                oldThread.interrupt();
                try {
                    // Joining before release keeps the loop from touching a socket or selector
                    // that is being closed.
                    oldThread.join();
                } catch (final InterruptedException e) {
                    Thread.currentThread().interrupt();
                    e.printStackTrace();
                }
            }

            this.release();
        }
    }

    protected void release() {
        // Each field is nulled before its close, so a second release sees null and closes nothing
        // twice.
        if (this.sendQueue != null) {
            this.sendQueue.clear();
        }
        final TcpSocket sock = this.socket;
        if (sock != null) {
            this.socket = null;
            sock.close();
        }
        Selector sel = this.selector;
        if (sel != null) {
            try {
                this.selector = null;
                sel.close();
            } catch (final Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void run() {
        int nRet = -1;

        this.lastActiveTime = System.currentTimeMillis();

        while (this.thread != null) {
            nRet = this.pollEvents();
            // 0 means nothing happened, so the loop sleeps; 2 means data moved, so it polls again
            // at once.
            if (nRet == 0) {
                try {
                    Thread.sleep(IDLE_SLEEP_MS);
                } catch (final Exception e) {
                    e.printStackTrace();
                }
            } else if (nRet == 2) {
                continue;
            } else {
                // The listener is read once into a local, so a concurrent stop that clears it
                // cannot cause a call on null.
                final PacketHandler callback = this.listener;
                if (callback != null) {
                    callback.onStopped(this, nRet);
                }
                break;
            }
        }
    }

    /**
     * Returns 0 when idle, 2 after data was sent, otherwise an error code.
     */
    public int pollEvents() {
        try {
            int nRet = 0;
            Set<SelectionKey> selectedKeys = null;
            SelectionKey keySelected = null;
            boolean isReadable = false;
            boolean isWritable = false;
            // With no selector or no ready keys, the poll only checks for a full queue and
            // otherwise reports idle unless keep-alive fails.
            if (this.selector == null || this.selector.selectNow() <= 0) {
                if (this.sendQueue.remainingCapacity() <= 0) {

                    if (this instanceof Dc7Client) {
                        // The camera channel only logs a full queue and keeps running; every other
                        // channel fails with SOCKET_MY_SEND_QUEUE_FULL.
                        if ("camera".equals(((Dc7Client) this).getThreadName()))
                            Log.w("CRChannel", "camera dc7 send queue is full");
                        else
                            return Constant.SOCKET_MY_SEND_QUEUE_FULL;
                    } else {
                        return Constant.SOCKET_MY_SEND_QUEUE_FULL;
                    }
                }
            } else {
                selectedKeys = this.selector.selectedKeys();
                Iterator<SelectionKey> it = selectedKeys.iterator();

                while ((this.thread != null) && it.hasNext()) {
                    keySelected = it.next();

                    isReadable = false;
                    isWritable = false;

                    // Removing the key from the selected set lets the next selectNow report it
                    // again.
                    it.remove();

                    // A cancelled key throws here; both flags then stay false and the key is
                    // skipped.
                    try {
                        isReadable = keySelected.isReadable();
                        isWritable = keySelected.isWritable();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // 1. process receive event
                    if (isReadable) {
                        nRet = readData();

                        // Any read result other than 0 or 2 becomes SOCKET_RECV_ERROR and ends the
                        // poll at once.
                        if ((nRet != 0) && (nRet != 2)) {
                            nRet = Constant.SOCKET_RECV_ERROR;
                            return nRet;
                        }

                        if (this.lastActiveTime != 0) {
                            this.lastActiveTime = System.currentTimeMillis();
                        }
                    }

                    // At most one batch is sent per writable key, so a poll with one ready key
                    // sends one frame.
                    if (isWritable) {
                        PacketBatch batch = this.sendQueue.poll();
                        if (batch != null) {
                            nRet = sendFrame(batch);
                        }
                    }

                    // Checked whether or not the key is writable; a subclass that returns true
                    // must override nextSendBuffer, since the base version returns null.
                    if (needsWrite()) {
                        ByteBuffer sendBuf = this.nextSendBuffer();

                        nRet = sendBuffer(sendBuf);
                    }
                }
            }

            // A failed keep-alive overrides any earlier result with SOCKET_KEEP_ALIVE_FAILURE.
            if (!this.isKeepAlive()) {
                Log.v(TAG, "Not isKeepAliveOn");
                nRet = Constant.SOCKET_KEEP_ALIVE_FAILURE;
            }

            // The result comes from the last read or send of the last key handled, unless a
            // keep-alive failure replaced it.
            return nRet;
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Any unexpected exception becomes SOCKET_UNKOWN_ERROR, which stops the loop.
        return Constant.SOCKET_UNKOWN_ERROR;
    }

    protected abstract int readData();

    protected abstract boolean needsWrite();

    protected ByteBuffer nextSendBuffer() {
        return null;
    }

    public BaseChannel setListener(final PacketHandler callback) {
        this.listener = callback;
        return this;
    }

    /**
     * @return true if the selector was opened and the socket registered with it.
     */
    protected boolean openSelector() {
        boolean ret = false;

        try {
            // Asks the platform to prefer IPv4 addresses in later lookups; a failure here is only
            // logged.
            System.setProperty("java.net.preferIPv6Addresses", "false");
        } catch (final Exception e) {
            e.printStackTrace();
        }

        try {
            if (this.selector != null) {
                this.selector.close();
                this.selector = null;
            }
            this.selector = Selector.open();

            TcpSocket skt = this.socket;
            // Without a socket, the new selector stays open and the method reports failure.
            if (skt == null)
                return false;

            // The socket must already be non-blocking, or registration fails with
            // ERR_ILLEGAL_BLOCKING; only 0 counts as success.
            int nRet = skt.register(this.selector, INTEREST_OPS);
            if (nRet == 0)
                ret = true;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return ret;
    }

    abstract boolean isKeepAlive();

    public void setQueueCapacity(int capacity) {
        // Replaces the queue, so any batches waiting in the old one are dropped.
        this.sendQueue = new ArrayBlockingQueue<>(capacity);
    }

    /**
     * @return 2 if every buffer of the frame was sent, otherwise the error code of the failed send.
     */
    protected int sendFrame(PacketBatch frame) {

        int nRet = 2;

        // With three buffers where the second fails, that error code is returned and the third is
        // never sent; an empty batch returns 2.
        for (ByteBuffer pack : frame.buffers) {
            nRet = this.sendBuffer(pack);
            if ((nRet == 0) || (nRet == 2)) {
                // continue
            } else {
                return nRet;
            }
        }

        return 2;

    }

    /**
     * @return 2 if the buffer was written, SOCKET_SEND_ERROR otherwise.
     */
    protected int sendBuffer(ByteBuffer buf) {
        int nRet = Constant.SOCKET_SEND_ERROR;

        TcpSocket skt = this.socket;
        if (null != skt) {
            // writeAll returns 0 or a negative code, so any non-negative result counts as a full
            // write; the send time is stamped either way.
            int iRet = skt.writeAll(buf);
            this.lastSendTime = System.currentTimeMillis();
            if (iRet >= 0) {
                nRet = 2;
            }
        }

        return nRet;
    }

    public boolean isRunning() {
        // Needs both a non-null thread field and a live thread, so it turns false when stop clears
        // the field or when run ends after an error.
        return (thread != null) && thread.isAlive();
    }

    public LoginInfo getLoginInfo() {
        return this.loginInfo;
    }

    public boolean enqueue(PacketBatch frame) throws InterruptedException {
        // offer never waits: a full queue and a stopped thread both give false.
        if (isRunning()) {
            return this.sendQueue.offer(frame);
        }
        return false;
    }

    public boolean isQueueFull() {
        return this.sendQueue.remainingCapacity() <= 0;
    }
}
