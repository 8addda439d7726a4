/*
 * Runs one socket connection on its own handler thread, holding the channel, its selector and a
 * queue of outgoing buffers. Any thread may add buffers with enqueue, and writePending sends them
 * all in one gathering write while holding the same list lock. close tears down the channel,
 * selector and queue on the owning thread; from other threads it posts MSG_CLOSE. It also
 * unregisters from the server.
 */
package com.selravia.sdk.net;

import android.os.Handler;
import android.os.HandlerThread;

import com.selravia.sdk.net.utils.Md5Utils;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.security.SecureRandom;
import java.util.ArrayList;

/**
 * SocketThread <br/>
 * 抽像线程类,一般一个子类对应一个socket连接
 *
 */
public abstract class SocketThread extends HandlerThread {

    public abstract String getDescription();

    public SocketThread(String name) {
        super(name);
    }

    public SocketThread(String name, int processes) {
        super(name, processes);
    }

    protected SocketChannel channel;
    protected Selector selector;
    protected ArrayList<ByteBuffer> pendingBuffers;
    protected ByteBuffer readBuffer;
    protected ByteBuffer frameBuffer;
    protected ServerThread server;

    protected static final int ERROR = -1;
    protected static final int IDLE = 0;
    protected static final int READY = 1;
    protected static final int CONNECTED = 2;
    protected static final int MSG_CLOSE = -2;
    protected Handler handler = null;
    protected long lastReceiveTime, connectTime;

    /**
     * Called from another thread, close only posts MSG_CLOSE, and only once the looper exists, so
     * handler must be set by then. On the owning thread, each field is copied to a local and
     * nulled before closing, so a second close finds null and does nothing.
     */
    public void close() {
        if (Thread.currentThread() != this) {
            if (getLooper() != null) {
                handler.obtainMessage(MSG_CLOSE).sendToTarget();
            }
        } else {
            final SocketChannel socket = channel;
            if (socket != null) {
                channel = null;
                try {
                    socket.close();
                } catch (final IOException e) {
                    e.printStackTrace();
                }
            }

            final Selector sel = selector;
            if (sel != null) {
                selector = null;
                try {
                    sel.close();
                } catch (final IOException e) {
                    e.printStackTrace();
                }
            }

            // With the queue nulled, later enqueue calls drop their content and writePending
            // returns 0.
            pendingBuffers = null;

            final ServerThread sv = server;
            if (sv != null) {
                server = null;
                sv.removeChannel(this);
            }
        }
    }

    public void enqueue(ByteBuffer content) {
        // Read once into a local so a concurrent close cannot null the list between the check and
        // the add.
        final ArrayList<ByteBuffer> pends = pendingBuffers;
        if (pends != null) {
            synchronized (pends) {
                pends.add(content);
            }
        }
    }

    protected long writePending(SocketChannel channel) throws IOException {
        long sent = 0;
        final ArrayList<ByteBuffer> pends = pendingBuffers;
        if (pends != null) {
            synchronized (pends) {
                if (!pends.isEmpty()) {
                    // A buffer that is only partly written keeps its position and stays queued for
                    // the next call. For example, with three 10-byte buffers and a write that
                    // returns 15, only the first buffer is removed.
                    final ByteBuffer[] buffer2Write = new ByteBuffer[pends.size()];
                    pends.toArray(buffer2Write);
                    sent = channel.write(buffer2Write);
                    if (sent >= 0) {
                        for (int i = 0; i < buffer2Write.length; i++) {
                            final ByteBuffer buffer = buffer2Write[i];
                            if (!buffer.hasRemaining()) {
                                pends.remove(buffer);
                            }
                        }
                        return sent;
                    }
                }
            }
        }
        return sent;
    }

    protected abstract void onChannelReady(SocketChannel channel) throws IOException;

    private static final SecureRandom TOKEN_RANDOM = new SecureRandom();

    /**
     * Fills 16 bytes from the shared SecureRandom and hex-encodes them through Md5Utils.toHex.
     */
    protected static String generateToken() {
        byte[] temp = new byte[16];
        TOKEN_RANDOM.nextBytes(temp);
        String token = Md5Utils.toHex(temp);
        return token;
    }

}
