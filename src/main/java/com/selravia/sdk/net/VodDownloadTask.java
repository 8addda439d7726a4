/*
 * Fetches one stored media file in pull mode through a state machine in run. State 0 requests a
 * token, or calls requestVODFile outside platform mode, at a throttled rate; state 2 requests the
 * file with voidFile; state 8 connects a LoginWorker to the storage source; states 3, 5 and 6 poll
 * it. Failures go through reportStatus, which chooses between a restart at state 0 and leaving
 * run, and pausing parks the loop on this object's monitor.
 */
package com.selravia.sdk.net;

import com.selravia.sdk.base.GlobalHelper;
import com.selravia.sdk.net.utils.Constant;
import com.selravia.sdk.net.utils.LoginInfo;
import com.selravia.sdk.res.StorageRes;
import com.selravia.sdk.res.StoredFileInfo;

/**
 * <p>拉模式拉取云端媒体文件（图片或视频）</p>
 * 流程：请求令牌 -> 请求指定文件 -> 连接存储源 -> 下载回调，注意状态处理
 */
public class VodDownloadTask extends StreamFetcher {

    private StoredFileInfo fileInfo;

    /**
     * The client from GlobalHelper and the file's storage resource go to the base class, and run
     * casts clientRes to StorageRes on every pass.
     */
    public VodDownloadTask(StoredFileInfo sfi) {
        super(GlobalHelper.getClient(), sfi.storageRes);
        fileInfo = sfi;
    }

    public StoredFileInfo getFileInfo()
    {
        return fileInfo;
    }

    @Override
    public void run() {
        int nRet = 0;
        int sleepMilis = 0;

        // With lastAttemptTime at 0 the first state-0 pass always clears the timeout check, so the
        // first request goes out at once.
        lastAttemptTime = 0;

        // 首先为未登录状态
        setState((byte) 0);

        while (null != dataCallback) {
            StorageRes res = (StorageRes) clientRes;

            switch (state) {
                // 未登录状态
                case 0: {
                    // Requests are spaced by timeout, which grows by 1000 ms per attempt and drops
                    // back to 3000 when it reaches exactly 10000, so 8000 is followed by 9000 and
                    // then 3000. Between attempts the loop sleeps 500 ms per pass.
                    if (System.currentTimeMillis() - lastAttemptTime >= timeout) {

                        // 重试
                        timeout += 1000;
                        if (timeout == 10000)
                            timeout = 3000;

                        lastAttemptTime = System.currentTimeMillis();

                        NetClient client = GlobalHelper.getClient();

                        if(client.isPlatformMode()) {
                            nRet = res.requestOneToken(client);
                        } else {
                            nRet = res.requestVODFile("CTL_SG_CEFSVODFile_PullMode", client);
                        }

                        if(0 != nRet)
                        {
                            boolean retry = reportStatus(res, nRet);

                            // Insufficient data flow or time ends the task even when reportStatus
                            // allows a retry.
                            if(retry && (Constant.eDATA_FLOW_OR_TIME_INSUFFICIENT != nRet))
                                setState((byte) 0);
                            else return;
                        }
                        else
                        {
                            setState((byte) 2);
                            if(null != statusCallback)
                            {
                                statusCallback.onStatusFetched(res, (byte) 2, 0);
                            }
                        }
                    } else sleepMilis = 500;
                }
                break;

                // 请求媒体文件
                case 2: {
                    nRet = res.voidFile(fileInfo, GlobalHelper.getClient());

                    if (0 != nRet) {
                        boolean retry = reportStatus(res, nRet);

                        if (retry)
                            setState((byte) 0);
                        else return;
                    } else {
                        setState((byte) 8);
                        if (null != statusCallback)
                            statusCallback.onStatusFetched(res, (byte) 8, 0);
                    }
                }
                break;

                // 下发媒体文件指令无异常，处理文件数据
                case 3:
                case 5:
                case 6: {

                    // States 3, 5 and 6 share one polling step. A result of 0 sets a 100 ms sleep;
                    // 2 continues at once, skipping the sleep and the pause check; any other code
                    // stops the session and reports eRECV.
                    nRet = session.pollEvents();
                    if (0 != nRet) {
                        if (2 != nRet) {
                            session.stop();
                            session = null;

                            boolean retry = reportStatus(res, Constant.eRECV);

                            if (retry)
                                setState((byte) 0);
                            else return;
                        } else continue;
                    } else sleepMilis = 100;
                }
                break;

                // 存储源连接登陆，请求文件成功，连接TCP请求数据
                case 8: {

                    // 这里通过存储源URL连接登录
                    LoginInfo loginInfo = new LoginInfo();
                    // The storage source's address, port and token from the earlier request log a
                    // new LoginWorker in; a failed connectDispatch is reported as eUNREACHABLE.
                    loginInfo.addr = res.getAddr();
                    loginInfo.port = res.getPort();
                    loginInfo.token = res.getToken();

                    // 创建
                    session = new LoginWorker(getName());
                    session.initLoginInfo(loginInfo);

                    nRet = session.connectDispatch();
                    if (0 != nRet) {
                        session.stop();
                        session = null;

                        boolean retry = reportStatus(res, Constant.eUNREACHABLE);

                        if (retry)
                            setState((byte) 0);
                        else return;
                    } else {
                        // 登录成功
                        setState((byte) 3);
                        // 绑定Dc7连接
                        session.userData = res;

                        // A data callback that is a StreamFetcher.FrameCallback is attached as the
                        // session's frame callback, cast to Dc7Client.FrameCallback; any other
                        // callback becomes the session's packet listener.
                        if (dataCallback instanceof StreamFetcher.FrameCallback)
                            session.setFrameCallback((Dc7Client.FrameCallback) dataCallback);
                        else
                            session.setListener(dataCallback);

                        if (null != statusCallback)
                            statusCallback.onStatusFetched(res, (byte) 3, 0);
                    }
                }
                break;

                default:
                    break;
            }

            // sleepMilis is never reset, so after the first throttled or idle pass every later
            // pass also sleeps.
            if (!paused && 0 != sleepMilis) {
                try {
                    Thread.sleep(sleepMilis);
                } catch (InterruptedException ex) {
                    ex.printStackTrace();
                    interrupt();
                }
            }

            // A paused loop waits on this object's monitor until setPaused(false) calls notify.
            synchronized (this) {
                if (paused) {
                    try {
                        wait();
                    } catch (InterruptedException ex) {
                        ex.printStackTrace();
                        interrupt();
                    }
                }
            }
        }
    }

    @Override
    public void setPaused(boolean flg) {
        // Only an actual change acts: pausing is noticed at the end of the current pass, and
        // unpausing wakes the waiting loop.
        if (paused != flg) {
            paused = flg;

            if (!flg) {
                synchronized (this) {
                    notify();
                }
            }
        }
    }
}
