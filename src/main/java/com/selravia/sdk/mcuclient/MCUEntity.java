/*
 * Wraps the shared NetClient as one process-wide entry point: login and logout go through
 * LoginHandler, and stream settings are held as fields clamped by their setters. Remote file
 * queries resolve a peer unit and camera, collect storage resources from the platform's storage
 * units or from the unit's own storagers, forward to NetClient and tag each new file with the
 * resource that held it. Guard state is read and written as one IDL parameter. The audio toggles
 * need initAudioResource first, which binds the video input's audio siblings. Network callbacks
 * and task shutdowns are posted to mHandler.
 */
package com.selravia.sdk.mcuclient;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.widget.Toast;

import com.selravia.sdk.base.BaseApplication;
import com.selravia.sdk.base.GlobalHelper;
import com.selravia.sdk.callbacks.ConnectStateCallback;
import com.selravia.sdk.callbacks.NetStatusCallback;
import com.selravia.sdk.common.ErrorCode;
import com.selravia.sdk.net.BaseChannel;
import com.selravia.sdk.net.CREvent;
import com.selravia.sdk.net.LoginHandler;
import com.selravia.sdk.net.NetClient;
import com.selravia.sdk.net.PullDownloadTask;
import com.selravia.sdk.net.utils.Constant;
import com.selravia.sdk.net.utils.LoginInfo;
import com.selravia.sdk.net.utils.XmlParser;
import com.selravia.sdk.res.ClientNode;
import com.selravia.sdk.res.ClientRes;
import com.selravia.sdk.res.DomainNode;
import com.selravia.sdk.res.InputAudio;
import com.selravia.sdk.res.InputVideo;
import com.selravia.sdk.res.OperationInfo;
import com.selravia.sdk.res.OutputAudio;
import com.selravia.sdk.res.PeerUnit;
import com.selravia.sdk.res.StorageCell;
import com.selravia.sdk.res.StorageRes;
import com.selravia.sdk.res.Storager;
import com.selravia.sdk.res.StoredFileInfo;
import com.selravia.sdk.res.utils.ResUtils;
import com.selravia.sdk.utils.ACommonMethod;
import com.selravia.sdk.utils.AudioPlayer;
import com.selravia.sdk.utils.OAManager;

import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * 中心服务
 *
 */
public final class MCUEntity {
    /**
     * 返回此码时表示可继续后续查询
     */
    public static final int ERROR_SHOULD_CONTINUE = 0x4051;
    private static final String TAG = "MCUEntity";
    /**
     * Every character is f; setGuard sends this whole string to arm, and isGuard treats any
     * returned value other than NO_GUARD_FILTER as armed.
     */
    private static final String GUARD_FILTER =
            "ffffffffffffffffffffffff" +
                    "ffffffffffffffffffffffff" +
                    "ffffffffffffffffffffffff" +
                    "ffffffffffffffffffffffff" +
                    "ffffffffffffffffffffffff" +
                    "ffffffffffffffffffffffff" +
                    "ffffffffffffffffffffffff";
    /**
     * Every character is 0; setGuard sends it to disarm, and isGuard also uses it as the default
     * when the reply has no Value, so a missing value reads as not armed.
     */
    private static final String NO_GUARD_FILTER =
            "000000000000000000000000" +
                    "000000000000000000000000" +
                    "000000000000000000000000" +
                    "000000000000000000000000" +
                    "000000000000000000000000" +
                    "000000000000000000000000" +
                    "000000000000000000000000";
    /**
     * Created lazily by getInstance and cleared by logout; volatile makes the new or cleared
     * reference visible to other threads.
     */
    private static volatile MCUEntity instance;
    /**
     * This setting is static, so it outlives logout() clearing instance and is shared by all
     * callers.
     */
    private static boolean loginRepeat = true;
    private List<PeerUnit> peerUnits;
    /**
     * Taken from NetClient.getInstance in the constructor and not reassigned here; every query and
     * guard operation goes through it.
     */
    private NetClient mClient;
    private Context context;
    private AudioPlayer mAudioPlayer;
    private OAManager mOaManager;
    private InputVideo inputVideo;
    private OutputAudio outputAudio;
    private InputAudio inputAudio;
    /**
     * Both user callbacks are read by the listeners installed on mClient when an event arrives, so
     * replacing them affects only later events.
     */
    private NotifyCallback mCallback;
    private EventCallback mEventCallback;
    public String mResolution;     // 视频图像分辨率
    public int mBps;         // 码率
    public int mFps;           // 帧率
    public String mStreamType;    // 流类型
    /**
     * Milliseconds, kept within 0 to 3000 by setDelayMillis although the field is a long.
     */
    public long mDelayMillis;
    boolean mHWAccelerationEnable;
    //AudioPlayer.callback对象
    private AudioPlayer.AudioPlayerCallback mAudioPlayerCallback;
    //OAManager.callback对象
    private OAManager.OAManagerRenderCallback mOaManagerCallback;
    /**
     * Created in the constructor, so it is bound to the Looper of the thread whose getInstance
     * call built this instance; that thread must have a Looper, and every posted notification and
     * task shutdown runs there.
     */
    Handler mHandler = new Handler();

    /**
     * 构造函数
     *
     * @param contex
     */
    private MCUEntity(Context contex) {
        // Defaults used until the setters run; each new instance built after logout starts again
        // from these values.
        mResolution = "QVGA";
        mBps = 300;
        mFps = 15;
        mStreamType = "REALTIME";
        mHWAccelerationEnable = false;
        mClient = NetClient.getInstance();
        context = contex;
        peerUnits = new ArrayList<>();
    }

    /**
     * 获取一个MCUEntity的实例
     *
     * @param context
     * @return
     */
    public static MCUEntity getInstance(Context context) {
        // With no instance yet, a null context returns null; once an instance exists, later
        // contexts are ignored and the first one stays in use.
        if (instance == null && context != null) {
            instance = new MCUEntity(context);
        }
        return instance;
    }

    /**
     * 登录
     *
     * @param info
     */
    public void login(LoginInfo info) {
        // Does nothing while already logged in with a valid connection, so calling it again during
        // a session is a no-op.
        if (!isValid()) {
            LoginHandler.loginMcu(context, info);
        }
    }

    /**
     * 仅登录
     *
     * @param info
     */
    public void onlyLogin(LoginInfo info) {
        // Same guard as login, but hands off to loginMcuOnly.
        if (!isValid()) {
            LoginHandler.loginMcuOnly(context, info);
        }
    }

    /**
     * 离开
     */
    public void logout() {
        // After this, the next getInstance builds a fresh object with default settings and empty
        // callback fields; the static loginRepeat is not reset.
        LoginHandler.logoutMcu(true);
        instance = null;
    }

    /**
     * 设置通知回调
     *
     * @param callback
     */
    public void setNotifyCallback(NotifyCallback callback) {
        // The result code from NetClient is ignored: every result is posted to mHandler as
        // notifyError and reported handled by returning true. Passing null installs nothing new;
        // an earlier listener then finds mCallback null and does nothing.
        mCallback = callback;
        if (mCallback != null) {
            mClient.setResultCallback( new NetClient.ResultCallback() {
                @Override
                public boolean onResult( int i) {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (mCallback != null) {
                                mCallback.notifyError();
                            }
                        }
                    });
                    return true;
                }
            });
        }
    }

    /**
     * 设置事件回调
     *
     * @param callback
     */
    public void setEventCallback(EventCallback callback) {
        // Without a client the callback is not stored either.
        if (mClient == null) {
            return;
        }

        mEventCallback = callback;
        // A null callback passes null to NetClient, removing the listener; otherwise each event
        // goes to the user callback first, then through the online bookkeeping below.
        mClient.setEventCallback(mEventCallback != null ?
                new CREvent.EventListener() {
                    @Override
                    public void onEvent( NetClient client, CREvent event) {
                        // Copied to a local so the null check and the call see the same reference
                        // even if the field changes between them.
                        EventCallback cb = mEventCallback;
                        if (cb != null) {
                            cb.onEventCallback(MCUEntity.this, event);
                        }
                        // Only presence events update peer-unit state; srcID holds the PUID of the
                        // unit whose state changed.
                        if (event.id.equals("EVT_PU_Online")
                                || event.id.equals("EVT_PU_Offline")) {
                            String evePuid = event.srcID;
                            PeerUnit pu = LoginHandler.findPeerUnitByPuid(evePuid);
                            String myPuid = ACommonMethod.getPuid(context);
                            if (pu == null && myPuid != null && !myPuid.equals(evePuid)) {
                                PeerUnit[] fetched = new PeerUnit[1];
                                pu = fetched[0];
                                if (pu != null) {
                                    pu.setOnline(true);
                                    LoginHandler.addPeerUnit(pu);
                                }
                            } else if (pu != null && myPuid != null && !myPuid.equals(evePuid)) {
                                if (event.id.equals("EVT_PU_Online")) {
                                    pu.setOnline(true);
                                } else {
                                    pu.setOnline(false);
                                }
                            }
                        }
                    }
                }
                : null);

    }

    /**
     * 是否已登录且连接有效
     *
     * @return
     */
    public boolean isValid() {
        // Null-checks the client first; login, onlyLogin, getStorageRes and the stored-file
        // queries all gate on this.
        return (mClient != null && mClient.isLogined());
    }

    /**
     * 已登录
     *
     * @return
     */
    public boolean isLogined() {
        return mClient.isLogined();
    }

    /**
     * 是否获取到资源
     *
     * @return
     */
    public boolean isPeerUnitsRetrieved() {
        return mClient.isPeerUnitsReady();
    }

    /**
     * 设置视频分辨率
     *
     * @param res
     */
    public void setResolution(String res) {
        this.mResolution = res;
    }

    /**
     * 设置码率
     *
     * @param bps
     */
    public void setBps(int bps) {
        // Clamped to 0..300; for example 500 stores 300 and -20 stores 0.
        if (bps > 300) bps = 300;
        if (bps < 0) bps = 0;
        mBps = bps;
    }

    /**
     * 帧率
     *
     * @param fps
     */
    public void setFps(int fps) {
        // Clamped to 1..15, so 0 becomes 1 and 30 becomes 15.
        if (fps > 15) fps = 15;
        if (fps < 1) fps = 1;
        mFps = fps;
    }

    /**
     * 延时时间
     *
     * @param millisecond
     */
    public void setDelayMillis(int millisecond) {
        // Clamped to 0..3000 ms; for example 5000 stores 3000 and -1 stores 0.
        if (millisecond < 0) millisecond = 0;
        else if (millisecond > 3000) millisecond = 3000;
        mDelayMillis = millisecond;
    }

    /**
     * 硬件加速器
     *
     * @param enable
     */
    public void setHWAccelerationEnable(boolean enable) {
        mHWAccelerationEnable = enable;
    }

    /**
     * 流类型
     *
     * @param streamType
     */
    public void setStreamType(String streamType) {
        this.mStreamType = streamType;
    }

    /**
     * 获取存储资源
     *
     * @param storagerCells
     */
    public void getStorageRes( List<StorageRes> storagerCells) {
        // Appends to the caller's list without clearing it, and adds nothing when not logged in.
        if (!isValid()) {
            return;
        }

        DomainNode root = DomainNode.getInstance();
        List<PeerUnit> pus = root.getStorageUnits();
        for ( PeerUnit pu : pus) {
            // Only direct children of each storage unit are checked, and only those that are
            // StorageRes are kept.
            for (ClientNode sc : pu.children()) {
                if (sc instanceof StorageRes) {
                    storagerCells.add((StorageRes) sc);
                }
            }
        }
    }

    /**
     * 设置布防
     *
     * @param puid
     * @param resIdx
     * @param guard
     * @return
     */
    public int setGuard(String puid, int resIdx, boolean guard) {
        // Returns -1 without a client; otherwise the transport result, which is replaced by the
        // operation's own result when the transport reports 0.
        int res = -1;
        if (mClient == null) {
            return res;
        }

        OperationInfo ci = new OperationInfo();
        ci.optId = "CFG_IDL_GuardMap";
        ci.resType = "IDL";
        ci.resIdx = String.valueOf(resIdx);
        ci.puid = puid;
        // Arming or disarming always writes the whole filter string at once.
        ci.value = guard ? GUARD_FILTER : NO_GUARD_FILTER;

        List<OperationInfo> array = new ArrayList<>();
        array.add(ci);
        // The operation list holds one entry, addressed to the same puid as the call.
        res = mClient.setResourceParams(array, puid);
        if (res == 0) {
            res = ci.result;
        }
        return res;
    }

    /**
     * 是否已布防
     *
     * @param puid
     * @param resIdx
     * @param guardOut
     * @return
     */
    public int isGuard(String puid, int resIdx, boolean[] guardOut) {
        int res = -1;
        if (mClient == null) {
            return res;
        }

        OperationInfo ci = new OperationInfo();
        ci.optId = "CFG_IDL_GuardMap";
        ci.resType = "IDL";
        ci.resIdx = String.valueOf(resIdx);
        ci.puid = puid;

        List<OperationInfo> array = new ArrayList<>();
        array.add(ci);
        // Fills ci from the device; ci.node is parsed below only when both the transport and
        // operation codes are 0.
        res = mClient.fetchResourceParams(array, puid);
        if (res == 0) {
            res = ci.result;
        }

        // guardOut is written only on success and only when the caller passes an array with room;
        // otherwise it keeps its old value.
        if (res == 0 && guardOut != null && guardOut.length > 0) {
            String guardFilter = XmlParser.getString(ci.node, "Value", NO_GUARD_FILTER);
            guardOut[0] = !NO_GUARD_FILTER.equals(guardFilter);
        }
        return res;
    }

    /**
     * 根据Peerunit获取存储资源
     *
     * @param storageRes
     * @param pu
     */
    public void getStorageRes( List<StorageRes> storageRes, PeerUnit pu) {
        // Precondition: each SG child of the unit is a StorageRes, since every one is cast; the
        // list is appended to, not cleared.
        if (pu == null || !isValid()) {
            return;
        }

        List<ClientNode> sgs = pu.getChildren("SG");
        for ( ClientNode sg : sgs) {
            StorageRes r = (StorageRes) sg;
            storageRes.add(r);
        }
    }

    /**
     * 服务器端远程文件查询
     * @param isPlatform 是否平台或者设备端
     * @param isRecord 是否为视频
     * @param puid
     * @param cameraIdx
     * @param beginTime
     * @param endTime
     * @param files
     * @return
     */
    public int queryRemoteFiles(boolean isPlatform, boolean isRecord,
                                String puid, int cameraIdx,
                                long beginTime, long endTime,
                                 List<StoredFileInfo> files) {
        // Returns ERROR_RES_EMPTY when the unit is unknown or cameraIdx is not below its count of
        // IV children; cameraIdx picks the camera by list position, while the queries use its
        // resIdx.
        PeerUnit pu = ResUtils.getPeerUnit(puid);
        if(pu == null){
            return ErrorCode.ERROR_RES_EMPTY;
        }
        ArrayList<ClientNode> cameras = pu.getChildren("IV");
        if (cameras == null || cameras.size() <= cameraIdx) {
            return ErrorCode.ERROR_RES_EMPTY;
        }
        InputVideo iv = (InputVideo) cameras.get(cameraIdx);

        List<StorageRes> storageRes = new ArrayList<StorageRes>();
        // The platform path takes storage cells from every storage unit in the domain; the device
        // path takes the storagers under this unit.
        if (isPlatform) {
            getStorageRes(storageRes);
        } else {
            getStorageRes(storageRes, puid);
        }

        for (StorageRes res : storageRes) {
            // Size before this resource's query; entries appended from here on are tagged with res
            // below.
            int len = files.size();
            // Only StorageCell resources are queried on the platform path and only Storager
            // resources on the device path; others add no files.
            if (isPlatform && res instanceof StorageCell) {
                if (isRecord) {
                    queryRecordsInStorageCell(puid, iv.resIdx(),
                            beginTime, endTime, res.puid(), res.resIdx(), files);
                } else {
                    queryPicturesInStorageCell(puid, iv.resIdx(),
                            beginTime, endTime, res.puid(), res.resIdx(), files);
                }
            } else if (!isPlatform && res instanceof Storager) {
                if (isRecord) {
                    long b_time[] = new long[1];
                    int ret = queryRecordsInStorager(puid, iv.resIdx(),
                            beginTime, endTime, res.resIdx(), files, b_time);
                    // A continue code means more records remain, so the query repeats from the
                    // returned begin time, appending to the same list; a returned time of 1 is
                    // replaced by beginTime + 1, so beginTime 1000 gives 1001.
                    if (ret == ERROR_SHOULD_CONTINUE) {
                        if (b_time[0] == 1) {
                            b_time[0] = beginTime + 1L;
                        }
                        // The recursive call scans all of the unit's storagers again and tags its
                        // own finds; the loop below then tags everything appended since len,
                        // including those, with res.
                        queryRemoteFiles(isPlatform, isRecord, puid,
                                cameraIdx, b_time[0], endTime, files);
                    }
                } else {
                    // The picture query gets a throwaway array, so its next begin time is dropped
                    // and no continuation happens.
                    queryPicturesInStorager(puid, iv.resIdx(),
                            beginTime, endTime, res.resIdx(), files, new long[1]);
                }
            }

            // For example, with len 3 and two files added, the entries at indices 3 and 4 get res.
            for (int i = len; i < files.size(); i++) {
                files.get(i).storageRes = res;
            }
        }

        // Results of the individual queries are not returned; 0 means only that the unit and
        // camera were found.
        return 0;
    }

    /**
     * 根据PUID获取存储资源
     *
     * @param storageRes
     * @param puid
     */
    public void getStorageRes( List<StorageRes> storageRes,  String puid) {
        // An unknown PUID leaves the list unchanged.
        PeerUnit pu = ResUtils.getPeerUnit(puid);
        if (pu != null) {
            getStorageRes(storageRes, pu);
        }
    }

    /**
     * 查询文件存储单元中的录像文件
     *
     * @param resPUID   查询的远程端设备的PUID
     * @param resIdx    查询的远程端设备的资源ID
     * @param beginTime 起始时间
     * @param endTime   终止时间
     * @param scPUID    存储单元puid
     * @param scIdx     存储单元资源ID
     * @param files     查询结果的列表
     * @return
     */
    public int queryRecordsInStorageCell(String resPUID, int resIdx,
                                          long beginTime, long endTime,
                                          String scPUID, int scIdx,
                                          List<StoredFileInfo> files) {
        // Selects record files by passing true as queryRecords; the picture variant passes false.
        return queryInStorageCell(resPUID, resIdx, beginTime, endTime, true, scPUID, scIdx, files);
    }

    /**
     * 查询文件存储单元中的截图文件
     *
     * @param resPUID   查询的远程端设备的PUID
     * @param resIdx    查询的远程端设备的资源ID
     * @param beginTime 起始时间
     * @param endTime   终止时间
     * @param scPUID    存储单元puid
     * @param scIdx     存储单元资源ID
     * @param files     查询结果的列表
     * @return
     */
    public int queryPicturesInStorageCell(String resPUID, int resIdx,
                                           long beginTime, long endTime,
                                           String scPUID, int scIdx,
                                           List<StoredFileInfo> files) {
        return queryInStorageCell(resPUID, resIdx, beginTime, endTime, false, scPUID, scIdx, files);
    }

    /**
     * 查询文件存储器中的录像文件
     *
     * @param resPUID   查询的远程端设备的PUID
     * @param resIdx    查询的远程端设备的资源ID
     * @param beginTime 起始时间
     * @param endTime   终止时间
     * @param sgIdx     查询的存储器的资源ID
     * @param files     查询结果的列表
     * @return
     */
    public int queryRecordsInStorager(String resPUID, int resIdx,
                                       long beginTime, long endTime,
                                       int sgIdx,
                                       List<StoredFileInfo> files, long[] nextBeginTime) {
        // This command ID selects record files. queryPicturesInStorager passes
        // CMDID_QUERY_CEFS_PICTURE instead; the two methods are otherwise the same.
        return queryInStorager(resPUID, resIdx, beginTime, endTime, sgIdx, files, nextBeginTime,
                Constant.CMDID_QUERY_CEFS_RECORD);
    }

    /**
     * 查询文件存储器中的截图文件
     *
     * @param resPUID   查询的远程端设备的PUID
     * @param resIdx    查询的远程端设备的资源ID
     * @param beginTime 起始时间
     * @param endTime   终止时间
     * @param sgIdx     查询的存储器的资源ID
     * @param files     查询结果的列表
     * @return
     */
    public int queryPicturesInStorager(String resPUID, int resIdx,
                                        long beginTime, long endTime,
                                        int sgIdx,
                                        List<StoredFileInfo> files, long[] nextBeginTime) {
        return queryInStorager(resPUID, resIdx, beginTime, endTime, sgIdx, files, nextBeginTime,
                Constant.CMDID_QUERY_CEFS_PICTURE);
    }

    /**
     * 下载截图文件
     *
     * @param path
     * @param sfi      文件信息
     * @param callback 显示回调
     * @return
     */
    public int downLoadPictures( String path,
                                StoredFileInfo sfi,
                                ProgressCallback callback) {
        try {
            // Creates or overwrites the file at path; an exception here or while setting up the
            // task returns -1.
            FileOutputStream fos = new FileOutputStream(path);
            PullDownloadTask task = new PullDownloadTask(sfi);
            task.setDataCallback( task.new ChannelCallback() {
                // Per-download state kept in the callback: bytes written so far, the expected size
                // from the file info, and a flag after which further buffers are ignored.
                long bytesReceived = 0;
                ProgressCallback progressCallback = callback;
                final long totalBytes = sfi.length();
                boolean finished = false;

                @Override
                public int onData( BaseChannel dataChannel, ByteBuffer data) {
                    if (!finished) {
                        // A zero-capacity buffer marks the end: the file is closed and full
                        // progress is reported once.
                        if (data.capacity() == 0) {
                            try {
                                fos.close();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            if (progressCallback != null) {
                                progressCallback.onProgressFetched((int) totalBytes, (int) totalBytes);
                            }
                            finished = true;
                            // shutdown is posted so it runs later on mHandler's thread rather than
                            // inside onData.
                            mHandler.post( new Runnable() {
                                 final PullDownloadTask t = task;

                                @Override
                                public void run() {
                                    t.shutdown();
                                }
                            });
                        } else {
                            try {
                                // The byte at absolute index 4 decides how many leading bytes to
                                // skip: type 3 writes after 12 bytes, type 6 after 20, and any
                                // other type ends the download.
                                byte payloadType = data.get(4);
                                if (payloadType == 3) {
                                    fos.write(data.array(),
                                            data.position() + 12, data.remaining() - 12);
                                    // For example, a 1036-byte type-3 buffer writes and counts
                                    // 1024 bytes; the count can use remaining() because writing
                                    // from array() does not move the buffer's position.
                                    bytesReceived += data.remaining() - 12;
                                } else if (payloadType == 6) {
                                    fos.write(data.array(),
                                            data.position() + 12 + 8, data.remaining() - 12 - 8);
                                    bytesReceived += data.remaining() - 12 - 8;
                                } else {
                                    finished = true;
                                    mHandler.post( new Runnable() {
                                         final PullDownloadTask t = task;

                                        @Override
                                        public void run() {
                                            t.shutdown();
                                        }
                                    });
                                }
                                if (progressCallback != null) {
                                    // Progress stays one short of the total until the end marker:
                                    // with totalBytes 1000 and 1000 received it reports 999 of
                                    // 1000, and only the empty buffer reports 1000 of 1000.
                                    if (totalBytes <= bytesReceived) {
                                        progressCallback.onProgressFetched((int) (totalBytes - 1), (int) totalBytes);
                                    } else {
                                        progressCallback.onProgressFetched((int) bytesReceived, (int) totalBytes);
                                    }
                                }
                            } catch (Exception e) {
                                // A write error stops the task the same way and makes later
                                // buffers ignored.
                                finished = true;
                                mHandler.post( new Runnable() {
                                     final PullDownloadTask t = task;

                                    @Override
                                    public void run() {
                                        t.shutdown();
                                    }
                                });
                                e.printStackTrace();
                            }
                        }
                    }
                    return 0;
                }
            });
            task.setStatusCallback( new NetStatusCallback() {
                @Override
                public int onStatusFetched( ClientRes sgRes, byte status, int errCode) {
                    // A nonzero error code shuts the task down; no progress is reported for it.
                    if (errCode != 0) {
                        mHandler.post( new Runnable() {
                             final PullDownloadTask t = task;

                            @Override
                            public void run() {
                                t.shutdown();
                            }
                        });
                    }
                    return 0;
                }
            });
            // Data arrives asynchronously through the callbacks above; 0 means only that the task
            // was started.
            task.start();
            return 0;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return -1;
    }

    private int queryInStorageCell(String puid, int resIdx,
                                    long beginTime, long endTime, boolean queryRecords,
                                    String scPUID, int scIdx,
                                    List<StoredFileInfo> files) {
        // Without a valid login nothing is queried and 0 is returned, the same code as a
        // successful query.
        return isValid() ? mClient.queryScStoredFiles(puid, resIdx,
                beginTime, endTime, queryRecords, scPUID, scIdx, files) : 0;
    }

    private int queryInStorager(String resPUID, int resIdx,
                                 long beginTime, long endTime,
                                 int sgIdx,
                                 List<StoredFileInfo> files, long[] nextBeginTime, int commandID) {
        // Same login rule as queryInStorageCell; commandID chooses record or picture files.
        return isValid() ? mClient.querySgStoredFiles(resPUID, resIdx,
                beginTime, endTime, sgIdx,
                files, nextBeginTime, commandID) : 0;
    }

    /**
     * 初始化音频资源，音频监听先初始化音频资源
     * @param mAudioPlayerCallback
     * @param mOaManagerCallback
     */
    public void initAudioResource(InputVideo v,
                                  AudioPlayer.AudioPlayerCallback mAudioPlayerCallback,
                                  OAManager.OAManagerRenderCallback mOaManagerCallback
    ) {

        inputVideo = v;
        // A null video drops the audio player and returns, so handlePlay then fails its check; the
        // other audio fields keep their earlier values.
        if (inputVideo == null) {
            mAudioPlayer = null;
            return;
        }
        // Input and output audio are looked up as siblings of the video input and cast; checkIARes
        // and checkOARes later reject a null field.
        inputAudio = (InputAudio) inputVideo.getRelativeBrother("IA");
        //初始化播放器
        if (mAudioPlayer == null) {
            mAudioPlayer = new AudioPlayer();
        }
        mAudioPlayer.setCallback(mAudioPlayerCallback);
        //初始化talk
        if (mOaManager == null) {
            mOaManager = new OAManager();
        }
        this.mOaManagerCallback = mOaManagerCallback;
        outputAudio = (OutputAudio) inputVideo.getRelativeBrother("OA");
    }

    /**
     * 开启监听
     * @return
     */
    public int handlePlay() {
        // Returns 8754 without a toast when no player or input audio is bound; otherwise toggles
        // playback and returns 0.
        if (!checkIARes()) {
            return 8754;
        }
        if (mAudioPlayer.isPlaying()) {
            mAudioPlayer.stop();
            Toast.makeText(BaseApplication.appContext, "伴音已停止", Toast.LENGTH_LONG).show();
        } else {
            // Playback uses GlobalHelper's client rather than mClient.
            mAudioPlayer.play(GlobalHelper.getClient(), inputAudio);
            Toast.makeText(BaseApplication.appContext, "伴音已开启", Toast.LENGTH_LONG).show();
        }
        return 0;
    }

    /**
     * 开启喊话
     */
    public void handleCall() {
        if (!checkOARes()) {
            return;
        }
        // Toggles calling; stopRend ends the current render.
        if (mOaManager.isCall()) {
            mOaManager.stopRend();
            Toast.makeText(BaseApplication.appContext, "喊话已停止", Toast.LENGTH_LONG).show();
        } else {
            mOaManager.startCall(GlobalHelper.getClient(), outputAudio, mOaManagerCallback);
            Toast.makeText(BaseApplication.appContext, "喊话已开启", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * 开启对讲
     */
    public void handleTalk() {
        if (!checkOARes()) {
            return;
        }
        // Unlike handleCall, starting talk shows no toast.
        if (mOaManager.isTalk()) {
            mOaManager.stopRend();
            Toast.makeText(BaseApplication.appContext, "对讲已停止", Toast.LENGTH_LONG).show();
        } else {
            mOaManager.startTalk(GlobalHelper.getClient(), outputAudio, mOaManagerCallback);
        }
    }

    private boolean checkOARes() {
        // Shows a toast and returns false until initAudioResource has created the manager and
        // bound an output audio.
        if (mOaManager == null || outputAudio == null) {
            Toast.makeText(BaseApplication.appContext,
                    "音频资源不存在，请先初始化音频资源", Toast.LENGTH_LONG).show();
            return false;
        }
        return true;
    }

    private boolean checkIARes() {
        if (mAudioPlayer == null || inputAudio == null) {
            return false;
        }
        return true;
    }

    /**
     * 设置链接状态回调
     * @param connectStateCallback
     */
    public void setConnectStateCallback(ConnectStateCallback connectStateCallback){
        LoginHandler.setConnectStateCallback(connectStateCallback);
    }

    /**
     * 获取peerunits
     * @param callback
     */
    public void getPeerUnits(com.selravia.sdk.callbacks.ProgressCallback callback){
        // Registers the callback first; if peer units are cached and a callback is given, their
        // count is reported at once, if none are cached a refresh starts, and cached units with a
        // null callback trigger nothing more.
        LoginHandler.setResourceCallback(callback);
        if(BaseApplication.peerUnits.size() > 0 && callback != null){
            callback.onProgress(BaseApplication.peerUnits.size());
        }else if(BaseApplication.peerUnits.size() == 0){
            LoginHandler.refreshPeerUnits();
        }
    }

    /**
     * 获取是否可以重复登录
     * @return
     */
    public static boolean isLoginRepeat() {
        return loginRepeat;
    }

    /**
     * 设置是否可以重复登录
     * @param loginRepeat
     */
    public static void setLoginRepeat(boolean loginRepeat) {
        MCUEntity.loginRepeat = loginRepeat;
    }

    /**
     * 设置是否为软解
     * @param isSoftwareEncode
     */
    public static void setSoftwareEncode(boolean isSoftwareEncode) {
        SharedPreferences sp = BaseApplication.preferences;
        // commit() writes synchronously on the calling thread before returning.
        sp.edit().putBoolean("use_soft_decoder", isSoftwareEncode).commit();
    }

    /**
     * 是否为软解
     * @return
     */
    public static boolean isSoftwareEncode(){
        // False until setSoftwareEncode has stored a value.
        return BaseApplication.preferences.getBoolean("use_soft_decoder",false);
    }

    /**
     * 发送通知至上层使用
     */
    public interface NotifyCallback {
        /**
         * 用于上层使用的回调
         */
        void notifyError();
    }

    /**
     * 处理事件回调
     */
    public interface EventCallback {
        /**
         * 用于处理事件的回调
         * @param client
         * @param event
         */
        void onEventCallback( MCUEntity client,  CREvent event);
    }

    /**
     * 进度回调，用于显示下载进度
     */
    public interface ProgressCallback {
        /**
         * 记录进度
         * @param index 进度条位置
         * @param length 总长度
         */
        void onProgressFetched(int index, int length);
    }
}
