/*
 * Wraps one java.nio SocketChannel and turns its exceptions into negative int codes, with 0 for
 * success and byte counts for reads and writes. The usual order is open or openBlocking, which
 * creates the channel with a 2000 ms timeout and 512 KiB buffers. Next comes a blocking connect
 * run on a helper thread that the caller joins, then configureBlocking(false) and register with a
 * selector. Data then moves through writeAll, writeOnce, readOnce or receive. resolveHost offers a
 * name lookup with a wait limit. Apart from open, isOpen, close and read, the methods expect open
 * to have succeeded.
 */
package com.selravia.sdk.net;

import com.selravia.sdk.net.utils.SocketBuffer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.AlreadyConnectedException;
import java.nio.channels.AsynchronousCloseException;
import java.nio.channels.CancelledKeyException;
import java.nio.channels.ClosedByInterruptException;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.ConnectionPendingException;
import java.nio.channels.IllegalBlockingModeException;
import java.nio.channels.IllegalSelectorException;
import java.nio.channels.NoConnectionPendingException;
import java.nio.channels.NotYetConnectedException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.nio.channels.UnresolvedAddressException;
import java.nio.channels.UnsupportedAddressTypeException;

public class TcpSocket {
    /**
     * Every code is negative, so callers can tell errors from byte counts by sign; end of stream,
     * -1 from the channel, matches none of them.
     */
    private static final int RET_OK = 0;
    private static final int ERR_IO = -107;
    private static final int ERR_ASYNC_CLOSED = -11;
    private static final int ERR_INTERRUPTED = -12;
    private static final int ERR_ALREADY_CONNECTED = -13;
    private static final int ERR_UNRESOLVED_ADDRESS = -14;
    private static final int ERR_UNSUPPORTED_ADDRESS = -15;
    private static final int ERR_SECURITY = -16;
    private static final int ERR_CHANNEL_CLOSED = -17;
    private static final int ERR_NOT_CONNECTED = -18;
    private static final int ERR_ILLEGAL_BLOCKING = -19;
    private static final int ERR_ILLEGAL_SELECTOR = -20;
    private static final int ERR_CANCELLED_KEY = -21;
    private static final int ERR_ILLEGAL_ARGUMENT = -22;
    private static final int ERR_NO_PENDING_CONNECT = -24;
    private static final int ERR_CONNECT_PENDING = -25;
    private static final int ERR_UNKNOWN_HOST = -26;
    /**
     * Also the catch-all result for unexpected exceptions in connectSocket and writeOnce.
     */
    private static final int ERR_TIMEOUT = -40;
    
    
    /**
     * Stays null until open succeeds or a channel is passed to the constructor.
     */
    private SocketChannel channel = null;
    
    public TcpSocket() {
    }
    
    public TcpSocket(SocketChannel sc) {
        channel = sc;
    }
    
    /**
     * On an IOException the channel is set back to null, so isOpen then reports false.
     */
    public int open() {
        try {
            channel = SocketChannel.open();
            channel.socket().setSoTimeout(CONNECT_TIMEOUT_MS);
            channel.socket().setReceiveBufferSize(512 * 1024);
            channel.socket().setSendBufferSize(512 * 1024);
            return 0;
        } catch (IOException e) {
            channel = null;
            return ERR_IO;
        }
    }
    
    public int openBlocking(boolean blocking) {
        // The blocking mode is set only after a successful open; the first non-zero code is
        // returned.
        int ret = open();
        if (ret == 0) {
            ret = configureBlocking(blocking);
        }
        return ret;
    }
    
    public boolean isOpen() {
        return channel != null && channel.isOpen();
    }
    
    /**
     * The field is kept after closing, so isOpen turns false through channel.isOpen rather than
     * through a null check.
     */
    public void close() {
        try {
            if (channel != null) {
                channel.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Call with false before register, and only after connectSocket, whose timed connect needs
     * blocking mode.
     */
    public int configureBlocking(boolean blocking) {
        try {
            channel.configureBlocking(blocking);
            return RET_OK;
        } catch (ClosedChannelException e) {
            return ERR_CHANNEL_CLOSED;
        } catch (IOException e) {
            return ERR_IO;
        }
    }
    
    /**
     * Serves both as the socket timeout set in open and as the limit on each connect attempt.
     */
    public static final int CONNECT_TIMEOUT_MS = 2000;

    public int connect(String address, int port) {
        // The caller blocks until the helper thread finishes; the name lookup has no limit set
        // here, while the connect itself waits at most CONNECT_TIMEOUT_MS.
        ConnectThread conn = new ConnectThread(address, port);
        conn.start();
        try {
            conn.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
            Thread.currentThread().interrupt();
        }
        return conn.result;
    }

    /**
     * The join in connect gives the caller a consistent view of result even though the field is
     * not volatile.
     */
    class ConnectThread extends Thread {
        public int result = 0;
        private String host = null;
        private int port = 0;
        
        public ConnectThread(String addr, int port) {
            this.host = addr;
            this.port = port;
        }

        @Override
        public void run() {
            super.run();
            result = ERR_TIMEOUT;

            InetAddress ia;
            try {
                ia = InetAddress.getByName(host);
            } catch (UnknownHostException e) {
                e.printStackTrace();
                // A lookup failure ends the thread with ERR_UNKNOWN_HOST before any connect is
                // tried.
                result = ERR_UNKNOWN_HOST;
                return;
            }
            SocketAddress serAddr = new InetSocketAddress(ia, port);
            result = connectSocket(serAddr);
        }
    }
    
    
    private static class HostResolver extends Thread {
        private String host;
        private InetAddress address;
        
        public HostResolver(String name) {
            this.host = name;
        }
        
        @Override
        public void run() {
            try {
                this.address = InetAddress.getByName(this.host);
            } catch (UnknownHostException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * A negative timeout waits without limit, and so does 0, because Thread.join(0) means wait
     * forever. With 500, the call returns after about 500 ms at most, giving null if the lookup
     * failed or is still running, and the lookup thread is left to finish on its own.
     */
    public static InetAddress resolveHost(String hostname, long timeout) throws InterruptedException {
        HostResolver thread = new HostResolver(hostname);
        thread.start();
        if (timeout < 0) {
            thread.join();
        } else {
            thread.join(timeout);
        }
        return thread.address;
    }
    
    /**
     * Uses the socket adaptor's timed connect, which needs blocking mode; on a non-blocking
     * channel it throws IllegalBlockingModeException, which falls to the generic catch and gives
     * ERR_TIMEOUT.
     */
    public int connectSocket(SocketAddress serAddr) {
        int ret = RET_OK;
        try {
            channel.socket().connect(serAddr, CONNECT_TIMEOUT_MS);
        } catch (SocketTimeoutException e) {
            e.printStackTrace();
            ret = ERR_TIMEOUT;
        } catch (ClosedByInterruptException e) {
            ret = ERR_INTERRUPTED;
            e.printStackTrace();
            // The interrupt that closed the channel is set again on the current thread, so callers
            // can still see it.
            Thread.currentThread().interrupt();
        } catch (AsynchronousCloseException e) {
            ret = ERR_ASYNC_CLOSED;
        } catch (ClosedChannelException e) {
            ret = ERR_CHANNEL_CLOSED;
        } catch (IOException e) {
            System.out.println(e.getMessage());
            ret = ERR_IO;
        } catch (AlreadyConnectedException e) {
            ret = ERR_ALREADY_CONNECTED;
        } catch (ConnectionPendingException e) {
            ret = ERR_CONNECT_PENDING;
        } catch (UnresolvedAddressException e) {
            ret = ERR_UNRESOLVED_ADDRESS;
        } catch (UnsupportedAddressTypeException e) {
            ret = ERR_UNSUPPORTED_ADDRESS;
        } catch (SecurityException e) {
            ret = ERR_SECURITY;
        } catch (Exception e) {
            ret = ERR_TIMEOUT;
        } catch (AssertionError e) {
            e.printStackTrace();
        }
        
        return ret;
    }
    
    /**
     * For a connect started in non-blocking mode: a still-pending connect (finishConnect returns
     * false) and a finished but unconnected channel both give ERR_NOT_CONNECTED.
     */
    public int finishConnect() {
        try {
            if (channel.finishConnect()) {
                if (channel.isConnected()) {
                    return RET_OK;
                } else {
                    return ERR_NOT_CONNECTED;
                }
            } else {
                return ERR_NOT_CONNECTED;
            }
        } catch (NoConnectionPendingException e1) {
            return ERR_NO_PENDING_CONNECT;
        } catch (ClosedByInterruptException e1) {
            Thread.currentThread().interrupt();
            return ERR_INTERRUPTED;
        } catch (AsynchronousCloseException e) {
            return ERR_ASYNC_CLOSED;
        } catch (ClosedChannelException e) {
            return ERR_CHANNEL_CLOSED;
        } catch (IOException e) {
            return ERR_IO;
        }
    }
    
    public boolean isConnected() {
        return channel.isConnected();
    }
    
    /**
     * Loops writeOnce until the bytes remaining at entry are written; 100 bytes written as 60 then
     * 40 return 0, and the first negative code stops the loop and is returned. A zero-byte write,
     * possible on a non-blocking channel with a full send buffer, repeats at once.
     */
    public int writeAll(ByteBuffer send) {
        int nRet = 0;
        int send_index = 0;
        final int size = send.remaining();
        
        while (send_index != size) {
            int cur_size = writeOnce(send);
            if (cur_size >= 0) {
                send_index += cur_size;
            } else {
                nRet = cur_size;
                break;
            }
        }

        return nRet;
    }
    
    public int writeOnce(ByteBuffer send) {
        // AsynchronousCloseException has an empty handler, so it returns this preset
        // ERR_ASYNC_CLOSED.
        int ret = ERR_ASYNC_CLOSED;
        try {
            ret = channel.write(send);
        } catch (ClosedByInterruptException e1) {
            ret = ERR_INTERRUPTED;
            Thread.currentThread().interrupt();
        } catch (AsynchronousCloseException e) {
        } catch (ClosedChannelException e) {
            ret = ERR_CHANNEL_CLOSED;
        } catch (IOException e) {
            ret = ERR_IO;
        } catch (NotYetConnectedException e) {
            ret = ERR_NOT_CONNECTED;
        } catch (Exception e) {
            ret = ERR_TIMEOUT;
        }
        return ret;
    }
    
    /**
     * Encodes with the platform default charset; an empty string returns 0 without writing, and
     * otherwise a single writeOnce may send only part, returning its count or error.
     */
    public int sendString(String toServer) {
        int ret = toServer.getBytes().length;
        if(ret == 0) {
            ret = 0;
        } else {
            ByteBuffer sendBuffer = ByteBuffer.allocate(ret);
            sendBuffer.put(toServer.getBytes());
            ((Buffer) sendBuffer).flip();
            ret = writeOnce(sendBuffer);
        }
        return ret;
    }
    
    public int receive(SocketBuffer recv) {
        // recv is cleared before each read; an IOException leaves the result at ERR_IO.
        recv.clear();
        int ret = ERR_IO;
        try {
            ret = recv.readFrom(channel);
        } catch (IOException e) {
        } catch (NotYetConnectedException e) {
            ret = ERR_NOT_CONNECTED;
        }
        return ret;
    }
    
    public int readOnce(ByteBuffer rcvBuf) {
        // Returns the byte count, -1 at end of stream, or a code; an AsynchronousCloseException
        // keeps the preset ERR_ASYNC_CLOSED.
        int ret = ERR_ASYNC_CLOSED;
        try {
            ret = channel.read(rcvBuf);
        } catch (ClosedByInterruptException e1) {
            ret = ERR_INTERRUPTED;
            Thread.currentThread().interrupt();
        } catch (AsynchronousCloseException e) {
        } catch (ClosedChannelException e) {
            ret = ERR_CHANNEL_CLOSED;
        } catch (IOException e) {
            ret = ERR_IO;
        } catch (NotYetConnectedException e) {
            ret = ERR_NOT_CONNECTED;
        }
        return ret;
    }

    /**
     * No channel gives -1, the same value as end of stream; I/O exceptions reach the caller.
     */
    public int read(ByteBuffer buffer) throws IOException {
        SocketChannel skt = this.channel;
        if (skt == null) {
            return -1;
        } else {
            return skt.read(buffer);
        }
    }
    
    /**
     * Reads until the buffer is full, sleeping 1 ms after each empty read; returns 0 when full, or
     * the negative read result at end of stream.
     */
    public int readFully(ByteBuffer buffer, long timeoutMillis) throws IOException, InterruptedException {
        SocketChannel skt = this.channel;
        while (buffer.hasRemaining()) {
            int nRead = skt.read(buffer);
            if (nRead < 0) {
                
                return nRead;
            } else if (nRead == 0) {
                Thread.sleep(1);
            }
        }
        return 0;
    }

    /**
     * Writes until the buffer is drained, sleeping 1 ms after each zero-byte write, then returns
     * 0; exceptions reach the caller.
     */
    public int writeFully(ByteBuffer buffer, long timeoutMillis) throws IOException, InterruptedException {
        SocketChannel skt = this.channel;
        while (buffer.hasRemaining()) {
            int nWrite = skt.write(buffer);
            if (nWrite < 0) {
                return nWrite;
            } else if (nWrite == 0) {
                Thread.sleep(1);
            }
        }
        return 0;
    }

    /**
     * Registers the channel exactly as register does and returns the same codes.
     */
    public int registerKey(SelectionKey key, Selector sel, int ops) {
        try {
            channel.register(sel, ops);
            return 0;
        } catch (ClosedChannelException e) {
            return ERR_CHANNEL_CLOSED;
        } catch (IllegalBlockingModeException e) {
            return ERR_ILLEGAL_BLOCKING;
        } catch (IllegalSelectorException e) {
            return ERR_ILLEGAL_SELECTOR;
        } catch (CancelledKeyException e) {
            return ERR_CANCELLED_KEY;
        } catch (IllegalArgumentException e) {
            return ERR_ILLEGAL_ARGUMENT;
        }
    }

    /**
     * Returns 0 on success; a channel still in blocking mode gives ERR_ILLEGAL_BLOCKING, and
     * BaseChannel.openSelector accepts only 0.
     */
    public int register(Selector sel, int ops) {
        try {
            channel.register(sel, ops);
            return 0;
        } catch (ClosedChannelException e) {
            return ERR_CHANNEL_CLOSED;
        } catch (IllegalBlockingModeException e) {
            return ERR_ILLEGAL_BLOCKING;
        } catch (IllegalSelectorException e) {
            return ERR_ILLEGAL_SELECTOR;
        } catch (CancelledKeyException e) {
            return ERR_CANCELLED_KEY;
        } catch (IllegalArgumentException e) {
            return ERR_ILLEGAL_ARGUMENT;
        }
    }
}
