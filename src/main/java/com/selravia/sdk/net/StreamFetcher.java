/*
 * Fetches one resource's stream on its own thread, looping until dataCallback is cleared. State 0
 * requests a token, 2 logs in through a LoginWorker session, and 3, 5 and 6 poll that session. Any
 * failure reports a status code and returns to 0, and the thread gives up after 30 consecutive
 * failures. Incoming frame headers move the state from 3 to 5 or 6 and can update the video size.
 * Each state change is reported with code 0. Pausing parks the loop on this object's monitor, and
 * shutdown clears the callbacks, interrupts and joins.
 */
package com.selravia.sdk.net;

import com.selravia.sdk.base.GlobalHelper;
import com.selravia.sdk.callbacks.NetStatusCallback;
import com.selravia.sdk.net.utils.Constant;
import com.selravia.sdk.net.utils.LoginInfo;
import com.selravia.sdk.net.utils.PacketHandler;
import com.selravia.sdk.res.ClientRes;
import com.selravia.sdk.res.InputVideo;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * States: 0 requesting a token, 2 token received, 3 logged in, 5 streaming,
 * 6 streaming after a key frame.
 */
public class StreamFetcher extends Thread {
    private static final String TAG = "NewStreamFetcher";
    private static final int MAX_RECONNECT_COUNT = 30;

    /**
     * This callback is installed with setFrameCallback, so headers are parsed only in
     * onFrameReady. Its onData returns 0 without inspecting the buffer.
     */
    public abstract class FrameCallback extends ChannelCallback implements Dc7Client.FrameCallback {
        @Override
        public int onData(BaseChannel dataChannel, ByteBuffer content) {
            return 0;
        }

        @Override
        public void onFrameReady(Dc7Client session, Dc7Client.FrameBuffer frBuff) {
            if (frBuff != null) {
                final ByteBuffer data = frBuff.buffer;
                data.order(ByteOrder.LITTLE_ENDIAN);
                // This counts every delivered frame, whatever the state.
                bytesReceived += data.remaining();

                // The header is read little-endian from the frame position: key-frame flag byte at
                // +16, width at +20, height at +22. The size is read only when the limit exceeds
                // off+23. The first frame after login chooses 6 if it is a key frame, otherwise 5.
                if (state == 3) {
                    int off = data.position();
                    if (clientRes instanceof InputVideo && data.limit() > off + 22 + 1) {
                        int w = data.getShort(off + 20);
                        int h = data.getShort(off + 22);

                        ((InputVideo) clientRes).setSize(w, h);
                    }
                    if (data.limit() > off + 16 && data.get(off + 16) == 1) {
                        setState((byte) 6);
                    } else {
                        setState((byte) 5);
                    }
                } else if (state == 5) {
                    // State 5 is waiting for a key frame. Once 6 is reached, later frames leave
                    // the state alone.
                    int off = data.position();
                    byte keyFrmFlag = data.get(off + 16);
                    if (keyFrmFlag == 1) {
                        setState((byte) 6);
                    }
                }
            }
        }

        public Dc7Client.FrameBuffer getFrame() {
            return null;
        }
    }

    /**
     * This callback is installed with setListener. Its onStarted and onStopped throw
     * unconditionally.
     */
    public abstract class ChannelCallback implements PacketHandler {
        @Override
        public int onStarted(BaseChannel dataChannel, int error) {
            throw new RuntimeException();
        }

        @Override
        public void onStopped(BaseChannel dataChannel, int error) {
            throw new RuntimeException();
        }

        @Override
        public int onData(BaseChannel dataChannel, ByteBuffer content) {
            // Buffers with zero capacity are ignored. Here the width and height come from
            // position+12 and +14, while the key flag is read at absolute index 16.
            if (content.capacity() != 0) {
                if (state == 3) {
                    if (clientRes instanceof InputVideo) {
                        content.order(ByteOrder.LITTLE_ENDIAN);
                        int w = content.getShort(content.position() + 12);
                        int h = content.getShort(content.position() + 14);
                        ((InputVideo) clientRes).setSize(w, h);
                    }
                    byte keyFrmFlag = content.get(16);
                    if (keyFrmFlag == 1) {
                        setState((byte) 6);
                    } else {
                        setState((byte) 5);
                    }
                } else if (state == 5) {
                    byte keyFrmFlag = content.get(16);
                    if (keyFrmFlag == 1) {
                        setState((byte) 6);
                    }
                }
            }
            return 0;
        }
    }

    protected NetClient client;
    protected Dc7Client session;
    protected ClientRes clientRes;
    protected boolean paused;
    protected volatile ChannelCallback dataCallback;
    protected volatile NetStatusCallback statusCallback;
    /**
     * Volatile because both the run loop and setPaused, called from another thread, write it.
     */
    protected volatile byte state;
    private ClientRes.RequestStreamParam streamParam;
    private String streamName;
    protected long lastAttemptTime;

    public long bytesReceived = 0;
    /**
     * The minimum gap between token requests; run raises it by 1000 before each attempt.
     */
    protected long retryDelay = 3000;
    protected long timeout = 3000;

    public void setDataCallback(ChannelCallback callback) {
        this.dataCallback = callback;
    }

    public void setClient(NetClient client) {
        this.client = client;
    }

    public ClientRes getClientRes() {
        return clientRes;
    }

    /**
     * A null param falls back to the resource's own request parameters. The client defaults to the
     * global one, and the other constructors override it.
     */
    public StreamFetcher(ClientRes res, ClientRes.RequestStreamParam param) {
        super(String.format("NewStreamFetcher[%s]", res.name()));
        this.clientRes = res;
        if (param == null) {
            param = res.getRequestStreamParam();
        }
        this.client = GlobalHelper.getClient();
        this.streamParam = param;
    }

    public StreamFetcher(NetClient client, ClientRes clientRes, String name) {
        this(clientRes, clientRes.getRequestStreamParam());
        this.client = client;
        this.streamName = name;
    }

    public StreamFetcher(NetClient client, ClientRes clientRes) {
        this(clientRes, clientRes.getRequestStreamParam());
        this.client = client;
    }

    public Dc7Client getSession() {
        return session;
    }

    @Override
    public void run() {
        int waitTime = 0;
        int reconnCnt = 0;

        // Zero makes the first token request pass the delay check at once.
        lastAttemptTime = 0;
        setState((byte) 0);
        // A fetcher started without setDataCallback exits immediately.
        while (dataCallback != null) {
            final ClientRes reso = clientRes;
            switch (state) {
                case 0: {
                    if (System.currentTimeMillis() - lastAttemptTime < retryDelay) {
                        waitTime = 500;
                        break;
                    }

                    // Starting at 3000, successive attempts set gaps of 4000 through 9000. At
                    // 10000 it wraps to 3000, so the cycle repeats.
                    retryDelay += 1000;
                    if (retryDelay == 10000) {
                        retryDelay = 3000;
                    }

                    lastAttemptTime = System.currentTimeMillis();

                    final int nRet = reso.requestToken(client, streamParam, null);
                    if (nRet != 0) {
                        this.reportStatus(reso, nRet);
                        // running out of data flow or time is not retried
                        if (reconnCnt >= MAX_RECONNECT_COUNT || nRet == Constant.eDATA_FLOW_OR_TIME_INSUFFICIENT) {
                            return;
                        }
                        reconnCnt++;
                        // Skipping the sleep is harmless, because the next pass finds the delay
                        // unexpired and sets waitTime to 500.
                        continue;
                    } else {
                        reconnCnt = 0;
                        setState((byte) 2);
                    }
                }
                break;

                case 2: {
                    final LoginInfo li = new LoginInfo();
                    li.addr = reso.getAddr();
                    li.port = reso.getPort();
                    li.token = reso.getToken();

                    // The name is generated once and reused on every reconnect.
                    if (streamName == null) {
                        streamName = System.currentTimeMillis() + "";
                    }

                    final Dc7Client dc7 = new LoginWorker(streamName);
                    dc7.initLoginInfo(li);

                    // On failure the new session is stopped and any previous session stays in
                    // place while the state drops to 0.
                    if (dc7.connectDispatch() != 0) {
                        dc7.stop();
                        this.reportStatus(reso, Constant.eUNREACHABLE);
                        if (reconnCnt >= MAX_RECONNECT_COUNT) {
                            return;
                        }
                        reconnCnt++;
                        setState((byte) 0);
                    } else {
                        reconnCnt = 0;
                        dc7.userData = reso;

                        final ChannelCallback callback = dataCallback;
                        if (callback instanceof FrameCallback) {
                            dc7.setFrameCallback((Dc7Client.FrameCallback) (FrameCallback) callback);
                        } else {
                            dc7.setListener(callback);
                        }
                        // The old session is replaced only after the new one connects.
                        final Dc7Client oldSession = session;
                        if (oldSession != null) {
                            oldSession.stop();
                        }
                        session = dc7;
                        setState((byte) 3);
                    }
                }
                break;

                case 3:
                case 5:
                case 6: {
                    // A missing session counts as eInvalidDC, which is handled like any other
                    // failure status and forces a fresh token request.
                    int stat = Constant.eInvalidDC;
                    final Dc7Client dc7 = session;
                    if (dc7 != null) {
                        stat = dc7.pollEvents();
                    }
                    // 0 is a normal poll and sleeps 1 ms, 2 polls again at once, and anything else
                    // counts as a receive failure.
                    if (stat == 0) {
                        reconnCnt = 0;
                        waitTime = 1;
                    } else if (stat != 2) {
                        this.reportStatus(reso, Constant.eRECV);
                        if (reconnCnt >= MAX_RECONNECT_COUNT) {
                            return;
                        }
                        reconnCnt++;
                        setState((byte) 0);
                    } else {
                        // status 2: poll again without waiting
                        continue;
                    }
                }
                break;
            }

            // The sleep is skipped while paused. Re-setting the interrupt flag makes later sleeps
            // throw at once, so after shutdown the loop stops sleeping.
            if (!this.paused && waitTime != 0) {
                try {
                    Thread.sleep(waitTime);
                } catch (final InterruptedException e1) {
                    e1.printStackTrace();
                    this.interrupt();
                }
            }

            // Pausing takes effect here, after the current step. shutdown's interrupt breaks the
            // wait, and the recheck of dataCallback then ends the loop.
            synchronized (this) {
                while (this.paused && dataCallback != null) {
                    try {
                        wait();
                    } catch (final InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        // Reached when dataCallback becomes null.
        final Dc7Client dc7 = session;
        if (dc7 != null) {
            dc7.stop();
            session = null;
        }
    }

    /**
     * Passes the current state with the error code. It returns true only when the callback answers
     * 1, and false when no callback is set.
     */
    protected boolean reportStatus(ClientRes resptr, int errCode) {
        boolean backValue = false;
        NetStatusCallback cb = statusCallback;
        if (cb != null) {
            int retval = cb.onStatusFetched(resptr, state, errCode);
            if (retval == 1) {
                backValue = true;
            } else {
                backValue = false;
            }
        }
        return backValue;
    }

    /**
     * Clearing dataCallback first makes the loop condition fail, and interrupt wakes a pending
     * sleep or wait. join then blocks until run exits, so a call from the fetcher thread itself
     * would wait forever.
     */
    public void shutdown() {
        dataCallback = null;
        statusCallback = null;
        this.interrupt();
        client.shrinkWindow();
        try {
            this.join();
        } catch (Exception e) {
            e.printStackTrace();
        }

        session = null;
    }

    /**
     * Only a real change acts. Resuming resets to state 0, so a fresh token is requested, and
     * wakes the waiting loop. Pausing does not interrupt a sleep in progress.
     */
    public void setPaused(boolean p) {
        if (this.paused != p) {
            this.paused = p;
            if (!p) {
                this.setState((byte) 0);
                synchronized (this) {
                    notify();
                }
            }
        }
    }

    public void setStatusCallback(NetStatusCallback callback) {
        statusCallback = callback;
    }

    /**
     * Repeated values are not reported. A change is reported with error code 0.
     */
    public void setState(byte state) {
        if (this.state != state) {
            this.state = state;
            NetStatusCallback cb = statusCallback;
            if (cb != null) {
                cb.onStatusFetched(clientRes, state, 0);
            }
        }
    }

}
