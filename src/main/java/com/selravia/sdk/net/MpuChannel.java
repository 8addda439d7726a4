/*
 * Speaks the MPU protocol over one TCP connection. initLoginInfo connects, posts the login form
 * over HTTP/1.0, then either follows an HTTP redirect by calling itself again or answers a 32-byte
 * challenge with two MD5 digests and derives an 8-byte DES session key. It then parses the
 * server's parameters, makes the socket non-blocking, starts the base-channel loop on a new thread
 * and queues the parameter datagram. send frames outgoing messages with buildPacket and queues
 * them. readData reads one incoming frame: heartbeats refresh the keep-alive clock, and other
 * frames go whole to the listener.
 */
package com.selravia.sdk.net;

import com.selravia.libs.DES;
import com.selravia.sdk.net.utils.Constant;
import com.selravia.sdk.net.utils.LoginInfo;
import com.selravia.sdk.net.utils.Md5Utils;
import com.selravia.sdk.net.utils.PUParam;
import com.selravia.sdk.net.utils.PacketHandler;
import com.selravia.sdk.res.utils.DatagramBuilder;

import java.nio.ByteBuffer;
import java.util.Date;

/**
 * MPU网络协议
 */
public class MpuChannel extends BaseChannel
{
    private static final String sessionTag = "NC7";
    private static final long keySeed = 2977093619737351817L;

    // 心跳有效期
    private static final long activeTimeoutMs = 1 * 60 * 1000;

    // MPU的数据包头长度
    public static final int HEAD_LENGTH = 28;

    public static final byte MSG_TYPE_COMMAND = 0x01;

    public static final byte MSG_TYPE_DATA = 0x02;

    // 发送的消息类型
    public static final int MSG_TYPE_CONTROL     = 0x01;
    public static final int MSG_TYPE_REPLY       = 0x02;
    public static final int MSG_TYPE_PARAM      = 0x04;

    public static String dstResEndTag = "</DstRes>";

    // 内存缓存心跳包头
    protected static ByteBuffer headBuffer;
    /**
     * Static, so all channel instances share one message; initLoginInfo writes it when a login
     * step fails.
     */
    public static String lastErrorMessage;

    private int nextTranId;
    
    /**
     * DES密钥
     */
    private ByteBuffer hashKeyBuffer = ByteBuffer.allocate(8);

    /**
     * Taken from the first two parameter bytes of the login reply and used in seconds by
     * needsWrite; it stays 0 when the server sends no parameters.
     */
    protected int heartbeatTimeoutSec = 0; // 向MPU发送心跳间隔时间
    protected int serverLimit = 0;
    protected byte serverFlag = 0;
    /**
     * Last optional parameter byte of the login reply; only the value 1 makes send DES-encrypt
     * message bodies.
     */
    protected byte cryptEnabled = 0; // 是否有加密数据

    public boolean paramSent = false;
    /**
     * Read by isKeepAlive, and refreshed by run and by each heartbeat frame that processMessage
     * receives.
     */
    private long lastHeartbeatTime; // 最近一次收到心跳的时间
    /**
     * Thread running initLoginInfo; while it is non-null isRunning reports true, and stop clears
     * and interrupts it to end the login loop.
     */
    volatile Thread workerThread = null;

    /**
     * 协议头初始化
     */
    static
    {
        // 分配内存缓存信息头的长度
        headBuffer = ByteBuffer.allocate(HEAD_LENGTH);

        // 格式化内存缓存信息头
        fillHeader(headBuffer);

        // MPU错误提示信息
        lastErrorMessage = "";
    }

    /**
     * 1、记录最新心跳时间
     * 2、启动循环方法
     */
    @Override
    public void run() {
        // Starts the keep-alive clock before the base loop runs; left at 0, isKeepAlive would
        // measure from the epoch and report the link dead at once.
        lastHeartbeatTime = System.currentTimeMillis();

        super.run();
    }

    /**
     * Logs in through states 0x00 base setup, 0x01 open socket, 0x02 connect, 0x04 send the login
     * POST and 0x05 read replies and finish. It returns 0 or a Constant login code. The loop test
     * runs between states, so stop can end the login early with LOGIN_UNKOWN_ERROR.
     */
    @Override
    public int initLoginInfo(LoginInfo loginInfo) {
        int result = 0;

        workerThread = Thread.currentThread();
        byte state = 0x00;
        TcpSocket socket = null;
        while (null != workerThread && !Thread.currentThread().isInterrupted()) {
            switch (state) {

                case 0x00: {
                    super.initLoginInfo(loginInfo);
                    state = 0x01;
                    break;
                }

                // 创建TCP套接字
                case 0x01: {
                    socket = new TcpSocket();
                    socket.open();
                    state = 0x02;
                    break;
                }

                // 连接
                case 0x02: {
                    try {
                        result = socket.connect(loginInfo.addr, loginInfo.port);
                    } catch (Exception e) {
                        e.printStackTrace();
                        result = Constant.LOGIN_UNREACHABLE;
                        lastErrorMessage = "网络未连接或填写地址有误";
                    }

                    if (result != 0) {
                        socket.close();
                        lastErrorMessage = "网络未连接或填写地址有误";
                        result = Constant.LOGIN_UNREACHABLE;
                        return result;
                    }

                    state = 0x04;
                    break;
                }

                // 发送HTTP/1.0
                case 0x04: {
                    String content = loginInfo.param.toString();
                    StringBuilder sb = new StringBuilder();
                    sb.append("POST /PUIServer HTTP/1.0\r\n");
                    sb.append("Accept: */*\r\n");
                    sb.append("Content-Type: application/x-www-form-urlencoded\r\n");
                    sb.append("Connection: Keep-Alive\r\n");
                    sb.append("Host: ").append(loginInfo.addr).append("\r\n");
                    sb.append("Content-Length: ").append(content.length()).append("\r\n\r\n");
                    sb.append(content);

                    int n = socket.sendString(sb.toString());
                    if (n < 0) {
                        socket.close();
                        lastErrorMessage = "地址不可到达";
                        result = Constant.LOGIN_UNREACHABLE;
                        return result;
                    }

                    state = 0x05;
                    break;
                }

                // 接收MPU服务端返回消息
                case 0x05: {
                    ByteBuffer buffer = ByteBuffer.allocate(1024);
                    int idle = 0;
                    int n;

                    // Reads until a single read returns at least 4 bytes, which is enough to tell
                    // an HTTP redirect from a challenge. Three empty reads in a row mean no reply,
                    // and a negative count means a closed connection.
                    do {
                        n = socket.readOnce(buffer);
                        if (n > 0)
                            idle = 0;
                        else if (n == 0) {
                            // 未接收到数据
                            if (++idle >= 3) {
                                socket.close();
                                lastErrorMessage = "服务端没有回复";
                                result = Constant.LOGIN_SERVER_NO_REPLY;
                                return result;
                            }
                        } else if (n < 0) {
                            socket.close();
                            lastErrorMessage = "服务端断开连接";
                            result = Constant.LOGIN_CLOSE_BY_SERVER;
                            return result;
                        }
                    } while (n < 4 && null != workerThread && !Thread.currentThread().isInterrupted());

                    buffer.flip();

                    boolean isHttp = false;
                    if (buffer.get(0) == 'H' && buffer.get(1) == 'T' &&
                            buffer.get(2) == 'T' && buffer.get(3) == 'P')
                        isHttp = true;

                    String strRes = new String(buffer.array(), 0, n);

                    // An HTTP status line means a redirect, so this socket is closed and the login
                    // restarts against the new endpoint.
                    if (isHttp) {
                        // 应该是HTTP
                        socket.close();
                        RedirectParser hRead = new RedirectParser();
                        n = hRead.parseRedirect(strRes);
                        if (n == 0) {
                            if (hRead.errorCode != 0) {
                                lastErrorMessage = "重定向失败";
                                result = Constant.LOGIN_REDIRECT_ERROR;
                                return result;
                            }
                            // 这里开始递归调用
                            loginInfo.addr = loginInfo.isFixAddr ? loginInfo.addr : hRead.serverAddr;
                            loginInfo.port = hRead.serverPort;
                            result = initLoginInfo(loginInfo);
                        } else {
                            lastErrorMessage = "重定向失败";
                            result = Constant.LOGIN_REDIRECT_ERROR;
                        }

                        return result;
                    } else {
                        // 应该是Challenge
                        int nValue = buffer.getInt();
                        // A challenge begins with two big-endian ints: a version that must equal
                        // 0x07000000, then a status that must be 0.
                        if (nValue != 0x07000000) {
                            socket.close();
                            lastErrorMessage = "平台返回版本不正确";
                            result = Constant.LOGIN_VERSION_INVALID;
                            return result;
                        }

                        result = buffer.getInt();
                        if (result != 0) {
                            socket.close();
                            lastErrorMessage = "未知错误：" + result;
                            // Non-zero statuses are returned shifted by 4097, so a server status
                            // of 3 comes back as 4100.
                            result += 4097;
                            return result;
                        }

                        ByteBuffer buffer2 = ByteBuffer.allocate(32);
                        byte[] pb = new byte[48];
                        // The 32-byte challenge follows the 8 bytes already read, so the limit
                        // moves to byte 40.
                        buffer.limit(8 + 32);
                        byte[] authCode = new byte[32];
                        buffer.get(authCode);

                        System.arraycopy(authCode, 0, pb, 0, 32);
                        System.arraycopy(loginInfo.binPswHash, 0, pb, 32, 16);

                        // The second digest input is fixed at 96 bytes, the challenge followed by
                        // the producer password, so that password may be at most 64 bytes; any
                        // unused tail bytes stay zero.
                        byte[] pb2 = new byte[96];
                        System.arraycopy(authCode, 0, pb2, 0, 32);
                        byte[] PPrivpwd = loginInfo.param.getProducerPwd();
                        System.arraycopy(PPrivpwd, 0, pb2, 32, PPrivpwd.length);

                        byte[] ma = Md5Utils.md5(pb);
                        byte[] ma2 = Md5Utils.md5(pb2);

                        buffer2.put(ma);
                        buffer2.put(ma2);
                        buffer2.flip();

                        // A 0 from writeAll counts as success, and only then is the session key
                        // set: the first 8 bytes of MD5 over the first digest followed by the
                        // password hash.
                        if (socket.writeAll(buffer2) == 0) {
                            byte[] p = new byte[32];

                            System.arraycopy(ma, 0, p, 0, 16);
                            System.arraycopy(loginInfo.binPswHash, 0, p, 16, 16);

                            byte[] md5Out = Md5Utils.md5(p);
                            hashKeyBuffer.clear();
                            hashKeyBuffer.put(md5Out, 0, 8);
                        } else {
                            socket.close();
                            lastErrorMessage = "未知错误";
                            result = Constant.LOGIN_UNKOWN_ERROR;
                            return result;
                        }

                        buffer.clear(); // 重新初始化
                    }

                    // 接收平台账号验证后回复

                    lastSendTime = new Date().getTime();
                    // Only the challenge branch reaches this point, because the HTTP branch always
                    // returns. The reply is parsed from this one read: a status int, a
                    // parameter-length int, then up to 6 parameter bytes.
                    int n2 = socket.readOnce(buffer);
                    if (n2 <= 0) {
                        socket.close();
                        lastErrorMessage = "服务端断开连接";
                        result = Constant.LOGIN_CLOSE_BY_SERVER;
                        return result;
                    }

                    buffer.flip();

                    result = buffer.getInt();

                    if (result != 0) {
                        socket.close();
                        lastErrorMessage = "未知错误：" + result;
                        result += 4097;
                        return result;
                    }

                    // Parameters are read in order while the declared length allows: heartbeat
                    // seconds (2 bytes), limit (2), flag (1), crypt flag (1). A length of 3 reads
                    // the heartbeat, skips the limit because only 1 byte is left, then reads the
                    // flag.
                    int nParamLen = buffer.getInt();

                    if (nParamLen >= 2) {
                        heartbeatTimeoutSec = (int) buffer.getShort();
                        nParamLen -= 2;
                    }

                    if (nParamLen >= 2) {
                        serverLimit = (int)buffer.getShort();
                        nParamLen -= 2;
                    }

                    if (nParamLen >= 1) {
                        serverFlag = buffer.get();
                        nParamLen -= 1;
                    }

                    if (nParamLen >= 1) {
                        cryptEnabled = buffer.get();
                        nParamLen -= 1;
                    }

                    // The socket goes non-blocking and is handed to the channel before
                    // openSelector runs; if openSelector fails, the socket is detached and closed
                    // again.
                    socket.configureBlocking(false);
                    this.socket = socket;
                    result = openSelector() ? 0 : Constant.LOGIN_UNKOWN_ERROR;

                    if (0 == result) {
                        // The base loop gets its own thread named MPU_NC. The parameter datagram
                        // is queued after that, and clearing workerThread ends the login phase as
                        // far as isRunning is concerned.
                        this.thread = new Thread(this, "MPU_NC");
                        this.thread.start();
                        Thread.yield();

                        // 发送增值数据结构
                        sendParams(loginInfo.param);

                        workerThread = null;
                    } else {
                        this.socket = null;
                        socket.close();
                    }

                    return result;
                }
            }
        }

        // Reached only when the loop test fails, meaning workerThread was cleared or the thread
        // was interrupted between states.
        lastErrorMessage = "未知错误";
        result = Constant.LOGIN_UNKOWN_ERROR;
        return result;
    }

    @Override
    public boolean isRunning() {
        boolean result = super.isRunning();
        if (!result) {
            if (null != workerThread)
                result = true;
        }

        return result;
    }

    // PULL模式增值数据发送
    public void sendParams(PUParam param)
    {
        String rpt = DatagramBuilder.buildDatagram(param);
        send(rpt.getBytes(), MSG_TYPE_PARAM, -1);
        paramSent = true;
    }

    public void sendData(byte[] data)
    {
        send(data, MSG_TYPE_CONTROL, -1);
    }

    // 传递控制命令消息
    public void sendCommand(byte[] data)
    {
        send(data, 3, -1);
    }

    // MPU业务发送接口
    public void sendTransaction(int nTranId, byte[] data)
    {
        send(data, MSG_TYPE_REPLY, nTranId);
    }

    /**
     * 将数据打包后加入发送队列
     * @param data
     * @param msgType
     * @param nTranId
     */
    public void send(byte[] data, int msgType, int nTranId)
    {
        // 如果transaction ID = -1，那么使用自增加的nextTransId
        if (-1 == nTranId)
        {
            // A -1 id draws from the counter. This line raises it to 10 when it is below 10,
            // because the assignment overwrites the post-increment, so ids run 10, 11, 12. Past
            // Integer.MAX_VALUE the counter wraps negative, and the next call resets it to 10.
            nextTranId = nextTranId >= 10 ? nextTranId++ : 10;
            nTranId = nextTranId++;
        }

        // Encryption follows cryptEnabled at the time of the call and uses the 8-byte session key.
        ByteBuffer buffer = buildPacket(nTranId, msgType, 1 == cryptEnabled, data, hashKeyBuffer.array());

        // 命令入队
        sendQueue.offer(PacketBatch.of(buffer));
    }

    public byte[] getSessionKey() {
        return hashKeyBuffer.array();
    }

    /**
     * 填充心跳包
     * @param buffer
     */
    protected static void fillHeader(ByteBuffer buffer)
    {
        // Copies a bare 28-byte heartbeat frame (frame type 2, id 0, length 0) into the buffer and
        // flips it so it is ready to read.
        ByteBuffer header = buildPacket(0, -1, false, null, null);
        buffer.clear();
        buffer.put(header);
        buffer.flip();
    }

    /**
     * 获取是否发送心跳
     */
    @Override
    protected boolean needsWrite() {
        // True once more than the server's heartbeat interval has passed since lastSendTime. An
        // interval of 30 seconds means after 30,000 ms; the default of 0 means after any elapsed
        // millisecond.
        return (System.currentTimeMillis() - lastSendTime) > heartbeatTimeoutSec * 1000;
    }

    /**
     * 1、读取协议头
     * 2、根据类型执行数据完整读取操作，填充到返回的内存中
     * @return
     */
    @Override
    protected int readData()
    {
        // Handles one frame per call, the 28-byte header and then the body; a non-zero code from
        // either step is returned.
        int nRet;

        // 读取数据包头
        ByteBuffer buHead = ByteBuffer.allocate(HEAD_LENGTH);
        nRet = readHeader(buHead);

        if (0 == nRet)
        {
            nRet = processMessage(buHead);
        }

        return nRet;
    }

    /**
     * Returns 12289 for a wrong sync or version byte, a negative body length, or a frame larger
     * than Integer.MAX_VALUE bytes. Returns SOCKET_RECV_ERROR when the socket is gone or a read
     * fails, and 0 otherwise.
     */
    private int processMessage(ByteBuffer head) {
        int nRet = 12289;

        // 判断包头解析是否OK
        if (!isSyncValid(head))
            return nRet;

        // 确认心跳包
        if (isHeartbeat(head)) {
            lastHeartbeatTime = System.currentTimeMillis();
            return 0;
        }

        // 消息体长度
        int bodyLen = getBodyLength(head);
        if (bodyLen < 0)
            return nRet;

        // =================================================
        // 读取消息体
        // =================================================
        long total = (long) HEAD_LENGTH + bodyLen;
        // The sum is a long, so a body length near Integer.MAX_VALUE cannot wrap before this
        // check.
        if (total > Integer.MAX_VALUE)
            return nRet;

        // 按实际到达的数据逐步扩展缓冲区
        ByteBuffer data = ByteBuffer.allocate((int) Math.min(total, HEAD_LENGTH + 64 * 1024));
        // The read left the header at position 28; flipping it lets the whole header be copied
        // first, so listeners get the full frame.
        head.flip();
        data.put(head);

        TcpSocket sock = socket;
        if (sock == null)
            return Constant.SOCKET_RECV_ERROR;

        int result = 0;

        // Starts with at most 64 KiB of body and doubles, capped at the frame size, only when a
        // read fills the buffer. A 200,000-byte body (total 200,028) grows through 65,564, 131,128
        // and 200,028, then stops. The loop also stops on a read error or on a read that leaves
        // room.
        while (true) {
            try {
                result = sock.readFully(data, -1L);
            } catch (Exception e) {
                e.printStackTrace();

                if (e instanceof InterruptedException)
                    Thread.currentThread().interrupt();
                result = -1;
                break;
            }

            if (result < 0 || data.capacity() >= total || data.hasRemaining())
                break;

            ByteBuffer grown = ByteBuffer.allocate((int) Math.min(total, (long) data.capacity() * 2));
            data.flip();
            grown.put(data);
            data = grown;
        }

        if (result < 0)
            return Constant.SOCKET_RECV_ERROR;

        // =================================================
        // 消息体解析
        // =================================================
        PacketHandler l = listener;
        if (null != l) {
            // The listener sees position 0 and the received bytes with the header first, so
            // isCryptFrame and getTranId apply to it; encrypted bodies are passed on as received.
            data.flip();
            // 向消息处理类发送到回调通知
            l.onData(this, data);
        }

        return 0;
    }

    /**
     * 读取消息头
     * @param head
     * @return
     */
    private int readHeader(ByteBuffer head) {
        // Returns 0 only when all 28 header bytes arrived; an empty first read, a missing socket
        // or a failed read gives SOCKET_RECV_ERROR.
        int nRet = Constant.SOCKET_RECV_ERROR;

        head.clear();
        head.limit(HEAD_LENGTH);

        TcpSocket sock = socket;
        if (sock != null) {

            // 读取HEAD_LEN字节数据
            int nRcv = sock.readOnce(head);
            if (nRcv > 0 && head.hasRemaining()) {
                try {
                    nRcv = sock.readFully(head, -1L);
                } catch (Exception e) {
                    e.printStackTrace();

                    if (e instanceof InterruptedException)
                        Thread.currentThread().interrupt();
                    nRcv = -1;
                }
            }
            if (nRcv >= 0 && !head.hasRemaining())
                nRet = 0;
        }

        return nRet;
    }

    /**
     * 中断登录线程，重置密钥缓存
     */
    @Override
    public void stop()
    {
        // workerThread is cleared before the interrupt, so the login loop test fails even if a
        // blocking call swallows the interrupt.
        Thread thread = workerThread;

        if (null != thread) {
            workerThread = null;
            thread.interrupt();
        }

        super.stop();
        hashKeyBuffer.clear();
    }

    public abstract class DefaultCallback implements com.selravia.sdk.net.utils.PacketHandler {

        @Override
        public void onStopped(BaseChannel dataChannel, int errorCode)
        {
        }
    }

    /**
     * 获取心跳包
     * @return
     */
    @Override
    protected ByteBuffer nextSendBuffer()
    {
        // Returns a fresh copy of the static heartbeat header at position 0 with limit 28, so
        // sending it never consumes headBuffer.
        headBuffer.clear();
        ByteBuffer heartbeat = ByteBuffer.allocate(headBuffer.capacity());
        heartbeat.put(headBuffer);
        heartbeat.clear();
        return heartbeat;
    }

    /**
     * Byte 0 must be the sync flag 0x23 and byte 1 the version 0x07, the same values buildPacket
     * writes.
     */
    private static boolean isSyncValid(ByteBuffer head) {
        byte syncFlg = head.get(0);
        byte ver = head.get(1);

        return (0x23 == syncFlg && 0x07 == ver);
    }

    private static boolean isHeartbeat(ByteBuffer head) {
        return head.get(3) == 0x02;
    }

    private static int getBodyLength(ByteBuffer head) {
        return head.getInt(12);
    }

    /**
     * A msgType of -1 builds a heartbeat: header only, flipped for reading. Otherwise the body is
     * the data plus at least one zero byte, rounded up to a multiple of 8 so DES sees whole
     * blocks; 13 data bytes give 16 and 7 give 8. The header holds sync, version, crypt flag,
     * frame type, message type, three reserved bytes, the id at 8, the body length at 12, and
     * zeros up to byte 28.
     */
    private static ByteBuffer buildPacket(int nTranId, int msgType, boolean crypt, byte[] data, byte[] pbKey) {
        int nNeedSize = 0;
        if (-1 != msgType) {
            nNeedSize = data.length + 1;
            if (nNeedSize % 8 != 0)
            {
                nNeedSize += 8 - nNeedSize % 8;
            }
        }

        // 消息实体
        ByteBuffer buffer = ByteBuffer.allocate(nNeedSize + HEAD_LENGTH);
        // 协议头
        buffer.put((byte) 0x23);                     // 同步标志
        buffer.put((byte) 0x07);                     // 版本
        buffer.put((byte) (crypt ? 1 : 0));         // 是否加密
        buffer.put((byte) (msgType == -1 ? 2 : 1)); // 帧类型：1数据，2心跳
        buffer.put((byte) (msgType == -1 ? 0 : msgType));  // 消息类型
        buffer.putShort((short) 0x0000);             // 保留
        buffer.put((byte) 0);                        // 保留
        buffer.putInt(nTranId);                     // 事务号
        buffer.putInt(0);                           // 消息体长度

        buffer.position(HEAD_LENGTH);
        // 消息是否负载？
        if (-1 != msgType) {
            buffer.put(data);
            // The length is written in after the body, then clear() sets position 0 and the limit
            // to capacity so the whole frame is ready.
            buffer.putInt(12, nNeedSize);

            buffer.clear();

            if (crypt)
            {
                DES des = DES.getInstance(pbKey);

                des.encrypt(buffer.array(), HEAD_LENGTH, buffer.capacity() - HEAD_LENGTH);
            }
        } else {
            buffer.flip();
        }

        return buffer;
    }

    public static boolean isCryptFrame(ByteBuffer header)
    {
        return header.get(0x02) == 0x01;
    }

    public static int getTranId(ByteBuffer header)
    {
        return header.getInt(0x08);
    }

    /**
     * 最近一次心跳是否在有效期内
     */
    @Override
    boolean isKeepAlive() {
        // True while the last heartbeat, or the start of run, is less than 60,000 ms old.
        return System.currentTimeMillis() - lastHeartbeatTime < activeTimeoutMs;
    }
}
