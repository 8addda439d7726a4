/*
 * Implements a client that talks XML over a NetConnection, either to a platform or directly to a
 * peer unit. login creates and connects the connection and starts a worker thread. Most query and
 * control methods build a request with XmlParser, send it through sendRequest and wait, then hand
 * the response bytes to a parse or handle helper. That helper fills the caller's ClientNode tree,
 * OperationInfo list or output arrays. The parse and head-length rules follow isPlatformMode,
 * which comes from the live connection, so calls made before login or after logout find no
 * connection and take the 16385 path. The worker polls packets in run and reports failures to a
 * ResultCallback. Pushed messages arrive through onData and reach the CREvent listener only when
 * named Event.
 */
package com.selravia.sdk.net;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.util.Xml;

import com.selravia.sdk.net.utils.Base64Util;
import com.selravia.sdk.net.utils.ByteFileUtils;
import com.selravia.sdk.net.utils.Constant;
import com.selravia.sdk.net.utils.LoginInfo;
import com.selravia.sdk.net.utils.Md5Utils;
import com.selravia.sdk.net.utils.XmlKeyFinder;
import com.selravia.sdk.net.utils.XmlParser;
import com.selravia.sdk.res.ClientNode;
import com.selravia.sdk.res.ClientRes;
import com.selravia.sdk.res.DomainNode;
import com.selravia.sdk.res.FrameHeader;
import com.selravia.sdk.res.GPS;
import com.selravia.sdk.res.InputAudio;
import com.selravia.sdk.res.InputDigitalLine;
import com.selravia.sdk.res.InputVideo;
import com.selravia.sdk.res.LogicGroup;
import com.selravia.sdk.res.LoginUser;
import com.selravia.sdk.res.OperationInfo;
import com.selravia.sdk.res.OutputAudio;
import com.selravia.sdk.res.OutputDigitalLine;
import com.selravia.sdk.res.PTZ;
import com.selravia.sdk.res.PeerUnit;
import com.selravia.sdk.res.RawHeader;
import com.selravia.sdk.res.StorageCell;
import com.selravia.sdk.res.StorageRes;
import com.selravia.sdk.res.Storager;
import com.selravia.sdk.res.StoredFileInfo;
import com.selravia.sdk.res.TerminalParams;
import com.selravia.sdk.res.Wireless;
import com.selravia.sdk.team.BindingUser;
import com.selravia.sdk.team.MeetingUser;

import java.io.Serializable;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xmlpull.v1.XmlSerializer;

/**
 * Implements NetConnection.EventCallback so the connection can call onData and canAcceptData on
 * it, and Runnable so the same object is the body of the worker thread that login starts.
 */
public class NetClient implements NetConnection.EventCallback, Runnable {
    /**
     * Passed to NetConnection.setTimeout after every successful connect and by setTimeout; a value
     * set before login is therefore applied to the next connection as well.
     */
    private long timeout = 30000;

    /**
     * Address from the last LoginInfo given to connect; handleIpPortResponse uses it in place of
     * the reply's IP when fixAddr is set.
     */
    private String serverAddr;

    /**
     * Copied from LoginInfo in connect and sent through getEpid as the EPID attribute of most Cmd
     * elements.
     */
    private String epid;

    /**
     * Assigned only after a successful connect and cleared by logout or a failed login; every
     * reader copies it to a local first, so one call works on one connection object even if
     * another thread clears the field meanwhile.
     */
    private NetConnection connection;

    /**
     * Holds the caller's own thread while login is connecting, then the CRClient worker; run loops
     * only while this is non-null, and syncTime refuses to poll while it is set.
     */
    private volatile Thread worker;

    // callback notified by the worker thread when polling fails
    private volatile ResultCallback resultCallback;

    /**
     * Listener for pushed Event messages; canAcceptData reports whether it is set, and logout
     * clears it before stopping the worker.
     */
    private volatile CREvent.EventListener eventCallback;

    /**
     * Created lazily by getInstance under the class lock; getSecondInstance keeps a separate
     * client with its own connection, flags and callbacks.
     */
    private static NetClient instance = null;

    private static NetClient secondInstance = null;

    private static final int LIMIT = 100;

    /**
     * isWorkerRunning and isOtherThreadRunning compare the recorded thread's name with this to
     * tell the started worker from a caller blocked in login.
     */
    public static final String THREAD_NAME = "CRClient";

    /**
     * Copied from LoginInfo.isFixAddr in connect; when true, stream replies keep serverAddr as the
     * media address instead of the IP they carry.
     */
    boolean fixAddr = false;

    /**
     * Set to true by login once the worker starts and changed by setLogined; loginWithVersions
     * does not touch it.
     */
    volatile boolean logined = false;

    /**
     * Only reported as true by isPeerUnitsReady while logined is also true, and setLogined(false)
     * clears it.
     */
    volatile boolean peerUnitsReady = false;

    public boolean isFixAddr() {
        return fixAddr;
    }

    public String getServerAddr() {
        return serverAddr;
    }

    /**
     * Called from run with a nonzero pollPacket result; returning true ends the worker loop,
     * returning false parks the worker in wait() on this client.
     */
    public interface ResultCallback {
        public boolean onResult(int result);
    }

    /**
     * Receives the parsed Msg node for requests sent through sendAsync; the node is null when the
     * response holds no Msg element.
     */
    public interface ResponseCallback {
        // resultCode is 0 when the response has been received
        public void onResponse(int resultCode, Node msg);
    }

    /**
     * Bridges NetConnection's byte-level response callback to ResponseCallback; it parses with the
     * head length of the client the connection passes in and does nothing when built with a null
     * callback.
     */
    class ResponseAdapter implements NetConnection.ResponseCallback {
        private ResponseCallback callback;

        public ResponseAdapter(ResponseCallback callback) {
            this.callback = callback;
        }

        @Override
        public void onResponse(NetClient client, int tranNO, FrameBuffer response) {
            if (callback != null) {
                Node msg = parseMsgFromClient(client, response.data, response.offset,
                        response.length);
                // Code 0 is reported for every delivered response whatever error attributes the
                // reply carries, so the receiver must inspect msg itself.
                callback.onResponse(0, msg);
            }
        }
    }

    /**
     * Private so instances come only from getInstance or getSecondInstance.
     */
    private NetClient() {
        super();
    }

    /**
     * Synchronized on the class, so concurrent first calls still create a single instance.
     */
    public static synchronized NetClient getInstance() {
        if (instance == null) {
            instance = new NetClient();
        }
        return instance;
    }

    public static synchronized NetClient getSecondInstance() {
        if (secondInstance == null) {
            secondInstance = new NetClient();
        }
        return secondInstance;
    }

    /**
     * Connects synchronously on the calling thread and, on success, starts the polling worker;
     * returns connect's code, or -1 for a null info.
     */
    public int login(LoginInfo info, String clientType) {
        int ret = -1;
        if (info != null) {
            // Records the caller as worker so isOtherThreadRunning is true while connect blocks,
            // and so a logout during connect can be noticed by finding the field cleared.
            worker = Thread.currentThread();
            ret = connect(info, clientType);
            // worker is checked again because logout may have nulled it while connect ran; then
            // even a 0 from connect leads to the close branch, yet the 0 is still returned.
            if (ret == 0 && worker != null) {
                worker = new Thread(this, THREAD_NAME);
                logined = true;
                worker.start();
                // Only hints the scheduler to run the new worker; login does not wait for it.
                Thread.yield();
            } else {
                // Failure path: closes whatever connection the field holds and clears worker, so
                // isOtherThreadRunning turns false again.
                NetConnection conn = connection;
                if (conn != null) {
                    connection = null;
                    conn.close();
                }
                worker = null;
            }
        }

        return ret;
    }

    /**
     * Builds the TerminalParams handshake, opens a new NetConnection and stores it in connection
     * only when its connect returns 0; on failure the new connection is closed and the field keeps
     * its old value.
     */
    private int connect(LoginInfo info, String clientType) {
        // init epid
        serverAddr = info.addr;
        epid = info.epid;
        fixAddr = info.isFixAddr;
        // Optional fields in post keep their TerminalParams defaults when clientType or the
        // versions in info.param are null.
        TerminalParams post = new TerminalParams();
        post.userId = info.user;
        post.epid = info.epid;
        if (clientType != null) {
            post.clientType = clientType;
        }
        if (info.param.softwareVer != null) {
            post.softwareVer = info.param.softwareVer;
        }
        if (info.param.hardwareVer != null) {
            post.hardwareVer = info.param.hardwareVer;
        }
        // md5
        byte[] src = (String.valueOf(Math.random())).getBytes();
        // random is the hex of an MD5 over the text of a Math.random() value, so each connect
        // sends a fresh one; cryptAuthKey is then the hex MD5 of the decimal dvcId followed by
        // that hex, e.g. dvcId 7 and random r give md5 of "7" + r.
        src = Md5Utils.md5(src);
        post.random = ByteFileUtils.bytesToHex(src);
        String temp = String.valueOf(info.dvcId) + post.random;
        post.cryptAuthKey = ByteFileUtils.bytesToHex(Md5Utils.md5(temp.getBytes()));
        NetConnection conn = new NetConnection(this);
        conn.setEventCallback(this);
        conn.setAddrFixed(info.isFixAddr);
        // A null password is replaced in the caller's LoginInfo itself, so the MD5 below always
        // receives a string.
        if (info.password == null) {
            info.password = "";
        }
        // The password goes out as raw MD5 digest bytes, not hex text, unlike random and
        // cryptAuthKey above.
        int nRet = conn.connect(info.addr, info.port, Md5Utils.md5(info.password.getBytes()), post);
        if (nRet == 0) {
            // The stored timeout is applied only after a successful connect; a failed connection
            // is closed and never stored.
            conn.setTimeout(timeout);
            connection = conn;
        } else {
            conn.close();
        }
        return nRet;
    }

    /**
     * 连接服务器，但不启动工作线程。
     * 
     * @param info
     *            user login parameters
     * @param clientType
     *            client type
     */
    public int loginWithVersions(LoginInfo info, String softWareVer, String hardWareVer,
            String clientType) throws InterruptedException {
        // Unlike login it neither records worker nor sets logined, so the connection is driven by
        // syncTime, which only polls while worker is null.
        int ret = -1;
        if (info != null) {
            ret = connect(info, clientType);
            if (ret != 0) {
                NetConnection conn = connection;
                if (conn != null) {
                    connection = null;
                    conn.close();
                }
            }
        }
        return ret;
    }

    // trigger the worker thread to exit
    // and waits for it to terminate.
    public void logout() {
        // Callbacks are cleared first, so a packet arriving during shutdown is dropped in onData
        // and a failing poll in run stops instead of parking in wait().
        this.eventCallback = null;
        this.resultCallback = null;

        Thread thread = worker;
        if (thread != null) {
            // Clearing worker before the interrupt makes run's loop condition false; join waits at
            // most 200, and the connection is closed afterwards either way.
            worker = null;
            thread.interrupt();
            try {
                // A worker parked in run's wait() receives InterruptedException, sets its
                // interrupt flag again and then leaves the loop.
                thread.join(200);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        NetConnection conn = connection;
        if (conn != null) {
            connection = null;
            conn.close();
        }
    }

    /**
     * 是否已经登录
     */
    public boolean isLogined() {
        return logined;
    }

    /**
     * 是否对端单元列表已经完成
     * 
     */
    public boolean isPeerUnitsReady() {
        return logined && peerUnitsReady;
    }

    /**
     * 工作线程是否启动
     * 
     */
    public boolean isWorkerRunning() {
        // True only for the thread login started, since during connect worker holds the caller's
        // own thread, which is told apart by its name.
        return (worker != null && worker.isAlive() && THREAD_NAME.equals(worker.getName()));
    }

    /**
     * 是否有调用线程正在登录
     * 
     */
    public boolean isOtherThreadRunning() {
        return (worker != null && worker.isAlive() && !THREAD_NAME.equals(worker.getName()));
    }

    /**
     * 设置登录状态，未登录时同时清除对端单元列表完成标志
     * 
     * @param isLogined
     */
    public void setLogined(boolean isLogined) {
        this.logined = isLogined;
        if (!isLogined) {
            this.peerUnitsReady = false;
        }
    }

    /**
     * 设置对端单元列表已经完成
     * 
     */
    public void setPeerUnitsReady(boolean isPeerUnitsRetrieved) {
        this.peerUnitsReady = isPeerUnitsRetrieved;
    }

    /**
     * 设置工作线程收包失败时的回调
     * 
     * @param callback
     */
    public void setResultCallback(ResultCallback callback) {
        // Read by run on every failed poll, so a new callback takes effect on the next failure.
        resultCallback = callback;
    }

    /**
     * Cancels transaction tranSeq - 1 on the current connection, e.g. 11 when tranSeq is 12;
     * without a connection nothing happens.
     */
    public void shrinkWindow() {
        NetConnection conn = connection;
        if (conn != null) {
            conn.cancelTran(conn.tranSeq - 1);
        }
    }

    /**
     * Clears father's children, asks CUI for CTL_CUI_QueryDomainRoad and lets
     * handleDomainRoadResponse set father's name, description and child domains; returns -1 for a
     * null father, else the send or parse code.
     */
    public int queryDomainRoad(DomainNode father) {
        int nRet = -1;
        if (father != null) {
            father.cleanChildren();
            // message
            XmlParser parser = new XmlParser();
            parser.setEncoding("utf-8");
            Node node = parser.createRoot("Msg", "Name", "CUCustomMsgReq");
            parser.appendElement(node, "Cmd", "Type", "CTL", "OptID",
                    "CTL_CUI_QueryDomainRoad");

            FrameBuffer response = new FrameBuffer();
            nRet = sendRequest(parser, response, Constant.CUI, null);
            if (nRet == 0) {
                nRet = handleDomainRoadResponse(this, father, response.data, response.offset,
                        response.length);
            }
        }
        return nRet;
    }

    /**
     * Peer-unit mode only: in platform mode or with a null skeleton it returns 8707 without
     * sending. It makes two round trips, CFG_COMMONRES_Desc to fill the skeleton's name and state,
     * then CFG_ST_PUID whose Param Value becomes skeleton.mPuid; a missing Value gives 16388.
     */
    public int queryPuid(PeerUnit skeleton) {
        int nRet = 8707;
        if (isPlatformMode()) {
            return nRet;
        }

        if (skeleton == null) {
            return nRet;
        }

        // 发送终端单元描述的获取到服务器
        XmlParser parser = new XmlParser();
        parser.setEncoding("utf-8");
        Node Msg = parser.createRoot("Msg",
                new String[] { "Name", "CUCommonMsgReq", "DomainRoad", "" });
        Node Cmd = parser.appendElement(Msg, "Cmd",
                new String[] { "Type", "GET", "Prio", getPrio(), "EPID", getEpid() });
        parser.appendElement(Cmd, "DstRes", new String[] { "Type", "SELF", "OptID", "CFG_COMMONRES_Desc",
                "Idx", "0" });

        FrameBuffer response = new FrameBuffer();
        nRet = sendRequest(parser, response, Constant.CUI, null);
        if (nRet != 0) {
            return nRet;
        }
        // Outside platform mode this helper casts the node to PeerUnit and fills mName, mDesc and
        // mEnable, and mPuid only while it is still null.
        nRet = handlePuidSetsResponse(this, skeleton,
                response.data, response.offset, response.length);
        if (nRet != 0) {
            return nRet;
        }

        // 从发送终端获取到说有资源以后，需要将计算出来的PUID同步到对象里面
        // 发送获取数据到服务器
        XmlParser parser1 = new XmlParser();
        parser1.setEncoding("utf-8");
        Node node1 = parser1.createRoot("Msg", new String[] { "Name", "CUCommonMsgReq",
                "DomainRoad", "" });
        Node cmd = parser1.appendElement(node1, "Cmd", new String[] { "Prio", getPrio(), "Type",
                "GET", "EPID", epid });
        parser1.appendElement(cmd, "DstRes",
                new String[] { "Type", "SELF", "Idx", "0", "OptID",
                        "CFG_ST_PUID" });

        FrameBuffer response1 = new FrameBuffer();
        nRet = sendRequest(parser1, response1, Constant.CUI, null);
        if (nRet != 0) {
            return nRet;
        }
        Node[] result = new Node[1];
        // false selects the peer-unit head length, matching the mode this method requires; on
        // success result[0] is the DstRes Param whose Value is read below.
        nRet = parseResponse(false, response1.data, response1.offset, response1.length,
                result, "CFG_ST_PUID");
        if (nRet != 0) {
            return nRet;
        }

        String puid = XmlParser.getAttr(result[0], "Value");
        if (puid != null) {
            skeleton.mPuid = puid;
        } else {
            nRet = 16388;
        }
        return nRet;
    }

    // 从服务器获取到资源的当前参数状态
    public int fetchResourceParams(List<OperationInfo> opInfos, String puid) {
        // Returns 0 without sending for a null puid or a null or empty list. All operations go to
        // the unit in one GET Cmd with one DstRes each; the reply's DstRes entries are matched
        // back to operations by the id from OperationInfo.generateId.
        int nRet = 0;
        if (opInfos == null || puid == null) {
            return nRet;
        }

        if (opInfos.isEmpty()) {
            return nRet;
        }

        // 构造一条请求数据到服务器
        XmlParser parser = new XmlParser();
        parser.setEncoding("utf-8");
        Node Msg = parser.createRoot("Msg", new String[] { "Name", "CUCommonMsgReq",
                "DomainRoad", "" });
        Node Cmd = parser.appendElement(Msg, "Cmd", new String[] { "Type", "GET", "Prio", getPrio(),
                "EPID", getEpid() });
        for (int i = 0; i < opInfos.size(); i++) {
            OperationInfo opInfo = opInfos.get(i);
            Node dstRes = parser.appendElement(Cmd, "DstRes", new String[] {
                    "Type", opInfo.resType, "Idx", opInfo.resIdx, "OptID", opInfo.optId });
        }

        FrameBuffer response = new FrameBuffer();
        nRet = sendRequest(parser, response, (byte) Constant.PU, puid);
        if (nRet != 0) {
            return nRet;
        }

        Node msg = NetClient.parseMsgFromClient(this, response.data, response.offset, response.length);
        Node cmd = XmlParser.findChild(msg, "Cmd");
        String nu_error = XmlParser.getAttr(cmd, "NUErrorCode");
        nRet = Integer.parseInt(nu_error);
        // A nonzero NUErrorCode fails the whole batch and leaves every OperationInfo untouched.
        if (nRet != 0) {
            return nRet;
        }

        for (Node dstRes = XmlParser.firstChildNamed(cmd, "DstRes"); dstRes != null; dstRes = XmlParser
                .nextSiblingNamed(dstRes, "DstRes")) {

            // A DstRes without ErrorCode counts as success, because "0" is the default.
            String strErrorCode = XmlParser
                    .getAttr(dstRes, "ErrorCode", String.valueOf(0));
            int errorCode = Integer.parseInt(strErrorCode);
            String resType = XmlParser.getAttr(dstRes, "Type");
            String resIdx = XmlParser.getAttr(dstRes, "Idx");
            String optID = XmlParser.getAttr(dstRes, "OptID", null);
            String id = OperationInfo.generateId(puid, resType, resIdx, optID);
            // The inner loop keeps going after a match, so duplicate operations with the same id
            // all get the same result and Param node.
            for (Iterator<OperationInfo> opIt = opInfos.iterator(); opIt.hasNext();) {
                OperationInfo opInfo = opIt.next();
                if (opInfo.id().equals(id)) {
                    opInfo.result = errorCode;
                    if (errorCode == 0) {
                        Node param = XmlParser.firstChildNamed(dstRes, "Param");
                        // Only a zero ErrorCode stores the Param; a failed operation keeps
                        // whatever node it had, and readDecoderConfig relies on a null node here.
                        opInfo.node = param;
                    }
                }
            }
        }

        return nRet;
    }

    // 设置资源参数到终端
    public int setResourceParams(List<OperationInfo> opInfos, String puid) {
        // Same shape as fetchResourceParams but with Cmd Type SET and a Param carrying Value per
        // operation; only result is written back, and a DstRes with no ErrorCode counts as 0.
        int nRet = 0;
        if (opInfos == null || puid == null) {
            return nRet;
        }

        if (opInfos.isEmpty()) {
            return nRet;
        }

        // 构造数据到服务器
        XmlParser parser = new XmlParser();
        parser.setEncoding("utf-8");
        Node Msg = parser.createRoot("Msg", new String[] { "Name", "CUCommonMsgReq",
                "DomainRoad", "" });
        Node Cmd = parser.appendElement(Msg, "Cmd", new String[] { "Type", "SET", "Prio", getPrio(),
                "EPID", getEpid() });
        for (int i = 0; i < opInfos.size(); i++) {
            OperationInfo opInfo = opInfos.get(i);
            Node dstRes = parser.appendElement(Cmd, "DstRes", new String[] {
                    "Type", opInfo.resType, "Idx", opInfo.resIdx, "OptID", opInfo.optId });
            Node param = parser.appendElement(dstRes, "Param", new String[] { "Value", opInfo.value });
        }

        FrameBuffer response = new FrameBuffer();
        nRet = sendRequest(parser, response, (byte) Constant.PU, puid);
        if (nRet != 0) {
            return nRet;
        }

        Node msg = NetClient.parseMsgFromClient(this, response.data, response.offset,
                response.length);
        Node cmd = XmlParser.findChild(msg, "Cmd");
        String nu_error = XmlParser.getAttr(cmd, "NUErrorCode");
        nRet = Integer.parseInt(nu_error);
        if (nRet != 0) {
            return nRet;
        }

        for (Node dstRes = XmlParser.firstChildNamed(cmd, "DstRes"); dstRes != null; dstRes = XmlParser
                .nextSiblingNamed(dstRes, "DstRes")) {
            String resType = XmlParser.getAttr(dstRes, "Type");
            String resIdx = XmlParser.getAttr(dstRes, "Idx");
            String optID = XmlParser.getAttr(dstRes, "OptID", null);
            String errorCode = XmlParser
                    .getAttr(dstRes, "ErrorCode", String.valueOf(0));
            String id = OperationInfo.generateId(puid, resType, resIdx, optID);
            for (Iterator<OperationInfo> opIt = opInfos.iterator(); opIt.hasNext();) {
                OperationInfo opInfo = opIt.next();
                if (opInfo.id().equals(id)) {
                    opInfo.result = Integer.parseInt(errorCode);
                }
            }
        }
        return nRet;
    }

    // 从服务器上面获取到所有的终端
    public int queryPuidSets(ClientNode tempNode, int offset, int count) {
        // Replaces tempNode's SELF children with one page (offset, count) from
        // CTL_CUI_QueryPUIDSets, then, for a DomainNode, fetches storage units' resources again
        // and swaps the fuller copies into the tree.
        int nRet = -1;
        if (tempNode == null) {
            return nRet;
        }

        // Earlier SELF children are removed first so a new page does not keep stale units; other
        // child types stay.
        tempNode.removeChildren("SELF");

        // 发送终端单元描述的获取到服务器
        XmlParser parser = new XmlParser();
        parser.setEncoding("utf-8");
        Node Cmd = buildCmd(parser, -1, getEpid(), "CTL_CUI_QueryPUIDSets");
        String domainroad = tempNode.getDomainRoad();
        Node Param = parser.appendElement(Cmd, "PUIDSets", new String[] { "DomainRoad", domainroad,
                "Offset", "" + offset, "Count", "" + count });

        FrameBuffer response = new FrameBuffer();
        nRet = sendRequest(parser, response, Constant.CUI, null);
        if (nRet != 0) {
            return nRet;
        }

        // This parse code is what the method returns; the merge below runs even when it failed,
        // and its own code nRet2 only gates the swap.
        nRet = handlePuidSetsResponse(this, tempNode, response.data, response.offset,
                response.length);

        // 进行数据的合并
        if (tempNode instanceof DomainNode) {
            DomainNode domain = (DomainNode) tempNode;
            // it.remove() empties the list returned by getStorageUnits while their puids are
            // collected; queryPuidRes then replaces each matched String in params with a filled
            // PeerUnit.
            List<PeerUnit> pus = domain.getStorageUnits();

            List<Serializable> params = new ArrayList<Serializable>(pus.size());
            for (Iterator<PeerUnit> it = pus.iterator(); it.hasNext();) {
                PeerUnit su = it.next();
                it.remove();
                params.add(su.puid());
            }

            int nRet2 = queryPuidRes(params);
            if (nRet2 == 0) {
                // Only entries turned into PeerUnit are merged: the old child with the same id is
                // removed, its basic fields are copied onto the new unit with copyBasic and the
                // new unit is added; a new unit with no old child is dropped.
                for (Iterator<Serializable> it = params.iterator(); it.hasNext();) {
                    Serializable ser = it.next();
                    if (ser instanceof PeerUnit) {
                        PeerUnit newUnit = (PeerUnit) ser;
                        String id = PeerUnit.generateId(newUnit.puid());
                        PeerUnit oldUnit = (PeerUnit) domain.findById(id);
                        if (oldUnit != null) {
                            domain.children().remove(oldUnit);
                            newUnit.copyBasic(oldUnit);
                            domain.addChild(newUnit);
                        }
                    }
                }
            }
        }

        if (nRet == 0) {
            // Children are sorted only when the page parse succeeded.
            Collections.sort(tempNode.children());
        }
        return nRet;
    }

    /**
     * Finds the unit by puid in the domain tree and asks it for its bound CUID; any exception,
     * including a failing lookup, yields null.
     */
    public static String queryBindedCuidByPuid(DomainNode domainNode, NetClient client,
            String puid) {

        String cuid = null;
        try {
            PeerUnit pu = DomainNode.getPeerUnitByPUID(domainNode, puid);
            cuid = queryBindedCuid(client, pu);
        } catch (Exception e) {
            cuid = null;
            e.printStackTrace();
        }

        return cuid;
    }

    /**
     * Turns any exception from fetchBindedCuid into null; a null client also ends as null through
     * the caught exception.
     */
    public static String queryBindedCuid(NetClient client, PeerUnit peerUnit) {

        String cuid = null;
        try {
            String temp = client.fetchBindedCuid(peerUnit);
            if (temp != null) {
                cuid = temp;
            }
        } catch (Exception e) {
            cuid = null;
            e.printStackTrace();
        }

        return cuid;
    }

    /**
     * Sends CTL_ST_BindCUID with the CUID to the unit's PU address and returns checkResponse's
     * code; -1 for a null unit or an exception thrown before the send returns.
     */
    public int bindCuid(PeerUnit pu, String cuid) {
        int nRet = -1;
        if (pu != null) {
            try {
                XmlParser parser = new XmlParser();
                parser.setEncoding("utf-8");
                // buildResNode parses the connection's Prio string and the unit's resIndex as
                // integers, so a non-numeric value throws and is caught below.
                Node node = buildResNode(this, parser, "CTL_ST_BindCUID", pu);
                parser.appendElement(node, "Param", new String[] { "CUID", cuid });

                FrameBuffer response = new FrameBuffer();
                nRet = sendRequest(parser, response, (byte) Constant.PU, pu.puid());
                if (nRet == 0) {
                    Node msg = parseMsgFromClient(this, response.data, response.offset, response.length);
                    if (msg != null) {
                        Node[] result = new Node[] { msg };
                        nRet = checkResponse(result, "CTL_ST_BindCUID");
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return nRet;
    }

    /**
     * Returns the CUID attribute of the reply's Param for CTL_ST_GetBindedCUID, or null on a null
     * unit, any failed check or any exception.
     */
    public String fetchBindedCuid(PeerUnit pu) {
        String cuid = null;
        if (pu != null) {
            try {
                XmlParser parser = new XmlParser();
                parser.setEncoding("utf-8");
                Node node = null;
                if (isPlatformMode()) {// 只有在扩展模式时才在编码中考虑CUID的绑定与同步问题
                    node = buildResNode(this, parser, "CTL_ST_GetBindedCUID", pu);
                }

                FrameBuffer response = new FrameBuffer();
                int nRet = sendRequest(parser, response, (byte) Constant.PU, pu.puid());
                if (nRet == 0) {
                    Node msg = parseMsgFromClient(this, response.data, response.offset, response.length);
                    if (msg != null) {
                        Node[] result = new Node[] { msg };
                        nRet = checkResponse(result, "CTL_ST_GetBindedCUID");
                        if (nRet == 0) {
                            cuid = XmlParser.getAttr(result[0], "CUID", null);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return cuid;
    }

    /**
     * Fills info[0] with NetworkSubMode and info[1] with SignalDegree from CTL_WM_GetNetworkInfo;
     * on failure the slots keep their values. A null info is replaced by a local array, so the
     * caller receives nothing then.
     */
    public void fetchNetworkInfo(PeerUnit pu, String[] info) {
        if (pu != null) {
            try {
                if (info == null) {
                    info = new String[2];
                }

                XmlParser parser = new XmlParser();
                parser.setEncoding("utf-8");
                // 设定无线模块节点为无线节点
                String oldResType = pu.resType;
                // resType is switched to WM only while buildResNode reads it, so the request
                // targets the unit's wireless resource; it is restored before sending.
                pu.resType = "WM";
                Node node = buildResNode(this, parser, "CTL_WM_GetNetworkInfo", pu);
                pu.resType = oldResType;

                FrameBuffer response = new FrameBuffer();
                int nRet = sendRequest(parser, response, (byte) Constant.PU, pu.puid());
                if (nRet == 0) {
                    Node msg = parseMsgFromClient(this, response.data, response.offset, response.length);
                    if (msg != null) {
                        Node[] result = new Node[] { msg };
                        nRet = checkResponse(result, "CTL_WM_GetNetworkInfo");
                        if (nRet == 0) {
                            info[0] = XmlParser.getAttr(result[0], "NetworkSubMode", null);
                            info[1] = XmlParser.getAttr(result[0], "SignalDegree", null);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    // 查询所有的逻辑分组信息
    public int queryLogicGroups(List<ClientNode> array) {
        // Appends one LogicGroup per LogicGroup element of the reply to array without clearing it;
        // returns -1 for a null array and 16388 when no Msg parses.
        int nRet = -1;
        if (array != null) {
            // 发送终端单元描述的获取到服务器
            XmlParser parser = new XmlParser();
            parser.setEncoding("utf-8");
            Node Cmd = buildCmd(parser, -1, null, "CTL_CUI_QueryLogicGroupInfo");

            FrameBuffer response = new FrameBuffer();
            nRet = sendRequest(parser, response, Constant.CUI, null);
            if (nRet == 0) {
                Node msg = parseMsgFromClient(this, response.data, response.offset, response.length);
                if (msg != null) {
                    Node[] result = new Node[] { msg };
                    // checkGetResponse leaves the Cmd node in result[0], and the groups are read
                    // directly beneath it.
                    nRet = checkGetResponse(result, "CTL_CUI_QueryLogicGroupInfo");
                    if (nRet == 0) {
                        for (Node node1 = XmlParser
                                .firstChildNamed(result[0], "LogicGroup"); node1 != null; node1 = XmlParser
                                        .nextSiblingNamed(node1, "LogicGroup")) {
                            LogicGroup lgTemp = new LogicGroup();
                            lgTemp.setNode(false);
                            lgTemp.index = XmlParser.getAttr(node1, "Index");
                            lgTemp.mName = XmlParser.getAttr(node1, "Name");
                            lgTemp.lastRefreshTime = XmlParser.getAttr(node1, "LastRefreshTime");
                            lgTemp.refreshInterval = XmlParser.getAttr(node1, "RefreshInterval");
                            array.add(lgTemp);
                        }
                    }
                } else {
                    nRet = 16388;
                }
            }
        }

        return nRet;
    }

    // 查询所有逻辑分组节点信息
    public int queryLogicGroupNodes(LogicGroup root, int offset, int count, boolean fetchAll) {
        // Removes root's LOGICGROUP children and refills them from CTL_CUI_QueryLogicGroupNode.
        // Without fetchAll the request carries root.node_index; with fetchAll NodeIndex is left
        // out. root must be non-null, as it is used before any check.
        root.removeChildren("LOGICGROUP");

        XmlParser parser = new XmlParser();
        parser.setEncoding("utf-8");
        Node node = parser.createRoot("Msg", "Name", "CUCustomMsgReq");
        Node cmd = parser.appendElement(node, "Cmd", "Type", "CTL", "OptID",
                "CTL_CUI_QueryLogicGroupNode");
        if (!fetchAll) {
            Node param = parser.appendElement(cmd, "LogicGroup", new String[] { "Index",
                    "" + root.index, "NodeIndex", "" + root.node_index, "Offset", "" + offset, "Count",
                    "" + count });
        } else {
            Node param = parser.appendElement(cmd, "LogicGroup", new String[] { "Index",
                    "" + root.index, "Offset", "" + offset, "Count", "" + count });
        }

        FrameBuffer response = new FrameBuffer();
        int nRet = sendRequest(parser, response, Constant.CUI, null);
        if (nRet == 0) {
            // handleLogicGroupNodes places each returned node under the group found by its
            // ParentNode_Index.
            nRet = handleLogicGroupNodes(this, root, response.data, response.offset, response.length);
        }

        return nRet;
    }

    /**
     * Only for a group node (isLogicGroupNode true): replaces root's IV children with one page of
     * video resources; any other root returns -1 without sending.
     */
    public int queryLogicGroupResources(LogicGroup root, int offset, int count) {
        int nRet = -1;
        if (root == null || !root.isLogicGroupNode()) {
            return nRet;
        }

        // 清空IV下的数据
        root.removeChildren("IV");

        XmlParser parser = new XmlParser();
        parser.setEncoding("utf-8");
        Node node = parser.createRoot("Msg", "Name", "CUCustomMsgReq");
        Node cmd = parser.appendElement(node, "Cmd", "Type", "CTL", "OptID",
                "CTL_CUI_QueryLogicGroupResource");
        Node param = parser.appendElement(cmd, "LogicGroup", new String[] { "Index",
                "" + root.index, "NodeIndex", "" + root.node_index, "Offset", "" + offset, "Count",
                "" + count });

        FrameBuffer response = new FrameBuffer();
        nRet = sendRequest(parser, response, Constant.CUI, null);
        if (nRet == 0) {
            nRet = handleLogicGroupResources(this, root, response.data, response.offset,
                    response.length);
        }
        return nRet;
    }

    /**
     * Counterpart for a root that is not a group node, returning -1 for null or for a group node;
     * the client argument sets the head length for parsing, while the request still uses this
     * instance's connection.
     */
    public int queryLogicGroupResourcesOf(NetClient client, LogicGroup root, int offset, int count,
            boolean fetchAll) {
        int nRet = -1;
        if (root == null || root.isLogicGroupNode()) {
            return nRet;
        }

        // 清空IV下的数据
        root.removeChildren("IV");

        XmlParser parser = new XmlParser();
        parser.setEncoding("utf-8");
        Node node = parser.createRoot("Msg", "Name", "CUCustomMsgReq");
        Node cmd = parser.appendElement(node, "Cmd", "Type", "CTL", "OptID",
                "CTL_CUI_QueryLogicGroupResource");
        if (!fetchAll) {
            Node param = parser.appendElement(cmd, "LogicGroup", new String[] { "Index",
                    "" + root.index, "NodeIndex", "" + root.node_index, "Offset", "" + offset, "Count",
                    "" + count });
        } else {
            Node param = parser.appendElement(cmd, "LogicGroup", new String[] { "Index",
                    "" + root.index, "Offset", "" + offset, "Count", "" + count });
        }

        FrameBuffer response = new FrameBuffer();
        nRet = sendRequest(parser, response, Constant.CUI, null);
        if (nRet == 0) {
            nRet = handleLogicGroupResources(client, root, response.data, response.offset,
                    response.length);
        }
        return nRet;
    }

    // 服务器注册模式与独立一体机模式下的查询操作
    public int queryResourceDescs(PeerUnit father) {
        // Clears father's children and rebuilds them from the unit's resource list. Platform mode
        // asks CUI with CTL_CUI_QueryPUIDRes for father.mPuid; otherwise the request is
        // CFG_ST_ResDescSets for SELF. The handler chooses its parse branch from isPlatformMode in
        // the same way.
        int nRet = -1;
        if (father != null) {
            father.cleanChildren();
            // 发送终端单元描述的获取到服务器
            XmlParser parser = new XmlParser();
            parser.setEncoding("utf-8");
            if (isPlatformMode()) { // 在服务器注册模式下使用
                Node Msg = parser.createRoot("Msg", "Name", "CUCustomMsgReq");
                Node Cmd = parser.appendElement(Msg, "Cmd", "Type", "CTL", "OptID",
                        "CTL_CUI_QueryPUIDRes");
                parser.appendLeaf(Cmd, "PUID", father.mPuid);
            } else {
                Node Msg = parser.createRoot("Msg", "Name", "CUCommonMsgReq", "DomainRoad", "");
                Node Cmd = parser.appendElement(Msg, "Cmd", "Type", "GET", "Prio", getPrio(),
                        "EPID", getEpid());
                parser.appendElement(Cmd, "DstRes", "Type", "SELF", "OptID", "CFG_ST_ResDescSets",
                        "Idx", "0");
            }

            FrameBuffer response = new FrameBuffer();
            nRet = sendRequest(parser, response, Constant.CUI, null);
            if (nRet == 0) {
                nRet = handleResourceDescsResponse(this, father, response.data, response.offset,
                        response.length);
            }
        }
        return nRet;
    }

    /**
     * Fills dst's stored-file list with records or snapshots of src between beginTime and endTime.
     * A StorageCell is asked once through queryScStoredFiles; other storage is paged through
     * querySgStoredFiles until it stops returning ERROR_SHOULD_CONTINUE.
     */
    public int queryStoredFiles(ClientRes src, StorageRes dst, boolean queryRecords,
            long beginTime, long endTime, int offset, int count) {
        // Starting at ERROR_SHOULD_CONTINUE makes the paging loop run at least once, and it is
        // also what a null src or dst returns.
        int nRet = Constant.ERROR_SHOULD_CONTINUE;

        // The do/while(true) ends with a break on every path, so it runs once and serves as a
        // block that can be left early.
        do {
            // param test.
            if (src == null || dst == null) {
                break;
            }

            // begin.
            boolean is_SC = (dst instanceof StorageCell);
            // The list is cleared before either path, so results never mix with a previous query.
            dst.getStoredFiles().clear();

            if (is_SC) {
                nRet = queryScStoredFiles(src.puid(), src.resIdx(), beginTime, endTime,
                        queryRecords, dst.puid(), dst.resIdx(), dst.getStoredFiles());
                break;
            }

            long[] nextBeginTime = new long[1];
            nextBeginTime[0] = beginTime;
            // Each pass appends to the same list and starts at the time the previous reply
            // reported in nextBeginTime[0]; any other nonzero code ends the loop and the partial
            // list is cleared below.
            while (nRet == Constant.ERROR_SHOULD_CONTINUE) {
                nRet = querySgStoredFiles(src.puid(), src.resIdx(), nextBeginTime[0],
                        endTime, dst.resIdx(), dst.getStoredFiles(), nextBeginTime,
                        queryRecords ? Constant.CMDID_QUERY_CEFS_RECORD : Constant.CMDID_QUERY_CEFS_PICTURE);
            }
            if (nRet != 0) {
                dst.getStoredFiles().clear();
            }
            break;
        } while (true);

        return nRet;
    }

    /**
     * Sends CTL_SC_QueryFiles to the storage cell scPUID for the files of IV resource (puid,
     * resIdx) in the time range and appends one StoredFileInfo per File element; a reply without
     * Param or Res is success with nothing added.
     */
    public int queryScStoredFiles(String puid, int resIdx, long beginTime,
            long endTime, boolean queryRecords, String scPUID,
            int scIdx, List<StoredFileInfo> files) {

        // 创建命令
        XmlParser parser = new XmlParser();
        // getPrio must hold an integer here, so a connection is required.
        int prio = Integer.parseInt(getPrio());
        Node dstRes = buildCtlDstRes(parser, "", prio, getEpid(), "CTL_SC_QueryFiles",
                "SC", scIdx);

        // setup Param
        String streamType = "PICTURE";
        if (queryRecords) {
            streamType = String.format("%s|%s|%s|%s", "REALTIME", "STORAGE", "HD", "MOBILE3G");
        }

        String strBeginTime = String.valueOf(beginTime);
        // Asks for every match from offset 0 in one call with Cnt Integer.MAX_VALUE; unlike the SG
        // path, nothing here pages.
        parser.appendElement(dstRes, "Param", new String[] {
                "Offset", String.valueOf(0),
                "Cnt", String.valueOf(Integer.MAX_VALUE),
                "StreamType", streamType,
                "BeginTime", "" + strBeginTime,
                "EndTime", String.valueOf(endTime),
                "LogicMode", "OR"
        });

        // setup res info.
        Node cmd = dstRes.getParentNode();
        Node msg = cmd.getParentNode();
        Node objSets = parser.appendElement(msg, new String[] { "ObjSets" });
        parser.appendElement(objSets, "Res", new String[] {
                "ObjType", String.valueOf(151),
                "ObjID", puid,
                "Type", "IV",
                "Idx", String.valueOf(resIdx)
        });

        FrameBuffer response = new FrameBuffer();
        int result = sendRequest(parser, response, (byte) Constant.PU, scPUID);
        if (result != 0) {
            return result;
        }

        Node[] out = new Node[1];
        // The head length follows isPlatformMode, and on success out[0] is the DstRes Param, which
        // may still be null.
        result = parseResponse(isPlatformMode(), response.data, response.offset,
                response.length, out, "CTL_SC_QueryFiles");
        if (result != 0) {
            return result;
        }

        Node param = out[0];
        if (param == null) {
            return 0;
        }

        Node res = XmlParser.firstChildNamed(param, "Res");
        if (res == null) {
            return 0;
        }

        for (Node file = XmlParser.firstChildNamed(res, "File"); file != null; file = XmlParser
                .nextSiblingNamed(file, "File")) {
            parseStoredFileNode(puid, "IV", resIdx, files, file);
        }
        return 0;
    }

    /**
     * Asks a storager through CTL_SG_TransparenceCom, carrying a binary request as Base64 in
     * ReqData, and decodes the Base64 RspData into StoredFileInfo entries. Returns 0 when the list
     * is complete, ERROR_SHOULD_CONTINUE with nextBeginTime[0] set when more remain, and 16388 for
     * any missing, mismatched or failed reply.
     */
    public int querySgStoredFiles(String resPUID, int resIdx,
            long beginTime, long endTime, int storagerIdx, List<StoredFileInfo> files,
            long[] nextBeginTime, int commandID) {

        XmlParser parser = new XmlParser();
        int prio = Integer.parseInt(getPrio());
        String toQueryDomain = "";

        Node dstRes = buildCtlDstRes(parser, toQueryDomain, prio, getEpid(),
                "CTL_SG_TransparenceCom", "SG", storagerIdx);

        // 请求数据以BASE64编码
        String reqStr;
        // Two header layouts: picture queries use RawHeader with a bit for the resource index in
        // flags (resIdx 2 gives 4), record queries use FrameHeader with the index in tail. Both
        // put the begin and end times, cast to int, in length and sequence, and 31 in the
        // remaining field.
        if (commandID == Constant.CMDID_QUERY_CEFS_PICTURE) {
            RawHeader temp = new RawHeader();
            temp.code = Constant.CMDID_QUERY_CEFS_PICTURE;
            temp.flags = 1 << resIdx;
            temp.length = (int) beginTime;
            temp.sequence = (int) endTime;
            temp.extra = 31;
            reqStr = new String(Base64Util.encode(temp.toBytes()));
        } else {
            FrameHeader temp = new FrameHeader();
            temp.code = Constant.CMDID_QUERY_CEFS_RECORD;
            temp.tail = (byte) resIdx;
            temp.length = (int) beginTime;
            temp.sequence = (int) endTime;
            temp.flags = 31;
            reqStr = new String(Base64Util.encode(temp.toBytes()));
        }

        parser.appendElement(dstRes, "Param", new String[] { "ReqData", reqStr });

        FrameBuffer response = new FrameBuffer();
        int result = sendRequest(parser, response, (byte) Constant.PU, resPUID);
        if (result != 0) {
            return result;
        }

        Node[] out = new Node[1];
        result = parseResponse(isPlatformMode(), response.data, response.offset,
                response.length, out, "CTL_SG_TransparenceCom");
        if (result != 0) {
            return result;
        }

        Node param = out[0];
        XmlParser.dump(param);

        if (param == null) {
            return 16388;
        }

        String respData = XmlParser.getAttr(param, "RspData", null);
        if (respData == null) {
            return 16388;
        }

        byte[][] resps = new byte[1][];
        result = decodeRespData(respData, resps);
        if (result != 0) {
            return 16388;
        }

        byte[] resp = resps[0];
        // The decoded reply holds the command id at byte 0 and the command result at byte 4; an id
        // other than the one sent, or a nonzero result, is reported as 16388.
        int nCmdId = getCmdId(resp);
        if (nCmdId != commandID) {
            return 16388;
        }

        int cmdRet = getCmdResult(resp);
        if (cmdRet != 0) {
            return 16388;
        }

        // parseStoredFiles reads the entries after the 12-byte header and reports whether the
        // storager marked the list finished.
        boolean end = parseStoredFiles(resPUID, "IV", resIdx, files, nCmdId, resp,
                nextBeginTime);
        return end ? 0 : Constant.ERROR_SHOULD_CONTINUE;
    }

    /**
     * Fetches resources for each String puid in param with one CTL_CUI_QueryPUIDRes and replaces
     * each matched String in place with a filled PeerUnit; non-String entries are not requested.
     * Returns 0 for a null or empty list.
     */
    public int queryPuidRes(List<Serializable> param) {
        if (param == null || param.isEmpty()) {
            return 0;
        }

        XmlParser parser = new XmlParser();
        // prio -1 makes buildCmd pass null as the Prio value, and EPID is null as well.
        Node cmd = buildCmd(parser, -1, null, "CTL_CUI_QueryPUIDRes");
        for (Iterator<Serializable> it = param.iterator(); it.hasNext();) {
            Serializable obj = it.next();
            if (obj instanceof String) {
                String puid = (String) obj;
                parser.appendLeaf(cmd, "PUID", puid);
            }
        }

        FrameBuffer response = new FrameBuffer();
        int nRet = sendRequest(parser, response, Constant.CUI, null);
        if (nRet != 0) {
            return nRet;
        }

        Node msg = parseMsgFromClient(this, response.data, response.offset, response.length);
        Node[] result = new Node[1];
        result[0] = msg;
        nRet = checkGetResponse(result, "CTL_CUI_QueryPUIDRes");
        if (nRet != 0) {
            return nRet;
        }

        cmd = result[0];
        for (Node puNode = XmlParser.firstChildNamed(cmd, "PUID"); puNode != null; puNode = XmlParser
                .nextSiblingNamed(puNode, "PUID")) {
            PeerUnit pu = new PeerUnit();

            // 从puNode获取到所有相关数据
            pu.mOnline = XmlParser.getAttr(puNode, "Online", null);
            pu.mPuid = XmlParser.getAttr(puNode, "PUID", null);
            pu.mImmitted = XmlParser.getAttr(puNode, "Immitted", null);

            // 解析这些资源单元。
            for (Node res = XmlParser.firstChildNamed(puNode, "Res"); res != null; res = XmlParser
                    .nextSiblingNamed(res, "Res")) {
                parseResourceNode(pu, res);
            }
            // Marks the unit's resources as loaded before it is placed into param.
            pu.setResourcesFetch(PeerUnit.STT_FETCHED);

            // 修改原先数据列表
            for (int index = 0; index < param.size(); index++) {
                Serializable serializable = param.get(index);
                if (serializable instanceof String) {
                    String puid = (String) serializable;
                    if (puid.equals(pu.puid())) {
                        // A puid listed twice is replaced at each position by the same PeerUnit
                        // object, and the unit's children are sorted each time.
                        Collections.sort(pu.children());
                        param.set(index, pu);
                    }
                }
            }

            // 把尚未解析的PUID移到前面
            for (int i = param.size() - 1; i > -1; i--) {
                Serializable serializable = param.get(i);
                if (serializable instanceof String) {
                    param.remove(i);
                    param.add(0, serializable);
                }
            }
        }

        return nRet;
    }

    /**
     * Collects the puid of every SELF child whose children are not fetched yet and requests them
     * in one CTL_CUI_QueryPUIDRes; returns 0 without sending for a null or childless domain or
     * when nothing is missing. The client argument sets the reply's head length.
     */
    public int fetchPuidResources(NetClient client, DomainNode domain) {
        int nRet = 0;
        if (domain == null) {
            return nRet;
        }

        Iterator<ClientNode> it = domain.children().iterator();
        if (!it.hasNext()) {
            return nRet;
        }

        // 发送终端单元描述的获取到服务器
        XmlParser parser = new XmlParser();
        parser.setEncoding("utf-8");

        Node Msg = parser.createRoot("Msg", "Name", "CUCustomMsgReq");
        Node Cmd = parser.appendElement(Msg, "Cmd", "Type", "CTL", "OptID",
                "CTL_CUI_QueryPUIDRes");

        boolean need2get = false;
        while (it.hasNext()) {
            ClientNode clientNode = it.next();
            if (clientNode.type() == "SELF") {
                PeerUnit peerUnit = (PeerUnit) clientNode;
                if (peerUnit.getChildrenFetchedStatus() != ClientNode.STT_FETCHED) {
                    need2get = true;
                    parser.appendLeaf(Cmd, "PUID", peerUnit.puid());
                }
            }
        }
        if (!need2get) {
            return 0;
        }

        FrameBuffer response = new FrameBuffer();
        nRet = sendRequest(parser, response, Constant.CUI, null);
        if (nRet == 0) {
            nRet = handlePuidResResponse(client, domain,
                    response.data, response.offset, response.length);
        }
        return nRet;
    }

    /**
     * Asks the scheduler for tokenNum tokens and writes IP, Port and token text into tokens[i][0],
     * [1] and [2], stopping when either the reply or the array runs out; a missing IP becomes ""
     * and a missing Port "0". Each row needs three slots; null arguments return 0 without sending.
     */
    public int requestTokens(String domainRoad, int tokenNum, String[][] tokens) {
        int result = 0;
        if (domainRoad == null || tokens == null) {
            return result;
        }

        XmlParser parser = new XmlParser();
        Node dstRes = buildCtlDstRes(parser, domainRoad, Integer.parseInt(getPrio()), getEpid(),
                "CTL_SCHEDULER_RequestTokenSets", "SELF", 0);
        parser.appendElement(dstRes, "Param", new String[] { "TokenNum", String.valueOf(tokenNum) });

        FrameBuffer response = new FrameBuffer();
        result = sendRequest(parser, response, Constant.Dispatcher_Scheduler, null);
        if (result != 0) {
            return result;
        }

        Node[] param = new Node[1];
        param[0] = parseMsgFromClient(this, response.data, response.offset, response.length);
        result = checkResponse(param, "CTL_SCHEDULER_RequestTokenSets");
        if (result != 0) {
            return result;
        }

        Node token = XmlParser.firstChildNamed(param[0], "Token");
        for (int i = 0; token != null && i < tokens.length; i++, token = XmlParser.nextSiblingNamed(token, "Token")) {
            tokens[i][0] = XmlParser.getAttr(token, "IP", "");
            tokens[i][1] = XmlParser.getAttr(token, "Port", "0");
            tokens[i][2] = XmlParser.textOf(token);
        }
        return result;
    }

    /**
     * Starts playback of a stored file. SC targets get CTL_SC_VODFile with full path, stream
     * address and token; SG targets use pull or push mode by the request param's audioEnabled and
     * offset the file's BeginTime by startTime. Other types return -1699; null arguments return 0
     * without sending.
     */
    public int startVodFile(StorageRes storager, StoredFileInfo file,
            String addr, int port, String token, int speed, int direction,
            int startTime, ArrayList<String> params) {
        int nRet = 0;
        if (storager == null || file == null || addr == null
                || token == null || params == null) {
            return nRet;
        }

        // 构造数据到服务器
        XmlParser parser = new XmlParser();
        parser.setEncoding("utf-8");

        Node Msg = parser.createRoot("Msg", "Name", "CUCommonMsgReq", "DomainRoad",
                storager.getDomainRoad());
        Node Cmd = parser.appendElement(Msg, "Cmd", "Type", "CTL", "Prio", getPrio(),
                "EPID", getEpid());
        if (storager.type().equals("SC")) {
            Node dstRes = parser.appendElement(Cmd, "DstRes", "Type", storager.type(), "Idx",
                    storager.resIndex, "OptID", "CTL_SC_VODFile");
            Node param = parser.appendElement(dstRes, "Param", "Name", file.path + file.name,
                    "IP", addr, "Port", "" + port, "Token", token, "Speed", "" + speed,
                    "Direction", "" + direction, "StartTime", "" + startTime);
        } else if (storager.type().equals("SG")) {
            ClientRes.RequestStreamParam param = storager.getRequestStreamParam();
            Node dstRes = parser.appendElement(Cmd, "DstRes", "Type", storager.type(), "Idx",
                    storager.resIndex, "OptID", (param.audioEnabled ? "CTL_SG_CEFSVODFile_PullMode"
                            : "CTL_SG_CEFSVODFile_PushMode"));
            if (param.audioEnabled) {
                parser.appendElement(dstRes, "Param", new String[] {
                        "Speed", "" + speed,
                        "Direction", "" + direction,
                        "BeginTime", String.valueOf(Integer.parseInt(file.beginTime) + startTime),
                        "EndTime", file.endTime,
                        "ResIdx", String.valueOf(file.objResIdx)
                });
            } else {
                parser.appendElement(dstRes, "Param",
                        new String[] { "IP", addr, "Port", "" + port, "Token", token,
                                "Speed", "" + speed, "Direction", "" + direction,
                                "BeginTime", String.valueOf(Integer.parseInt(file.beginTime)
                                        + startTime),
                                "EndTime", file.endTime,
                                "ResIdx", String.valueOf(file.objResIdx)
                        });
            }
        } else
            return -1699;

        FrameBuffer response = new FrameBuffer();
        nRet = sendRequest(parser, response, (byte) Constant.PU, storager.puid());
        if (nRet == 0) {
            // handleVodResponse either stores IP, port and token on the storager in pull mode or
            // appends Length, VideoFlag and AudioFlag to params.
            nRet = handleVodResponse(this, storager,
                    response.data, response.offset, response.length, params);
        }
        return nRet;
    }

    /**
     * Only StorageCell targets are handled: CTL_SC_UploadFile carries the stream address, token,
     * the file's name, reason, type and times, one ExtendReason per extra reason, and an ObjSets
     * entry naming the source resource. Other storage returns 16388; null arguments return 0.
     */
    @TargetApi(8)
    @SuppressLint("NewApi")
    public int uploadStoredFile(StorageRes storageRes, StoredFileInfo file,
            String addr, int port, String token) {
        int nRet = 0;
        if (storageRes == null || file == null || addr == null || token == null) {
            return nRet;
        }

        // 构造数据到服务器
        XmlParser parser = new XmlParser();
        parser.setEncoding("utf-8");
        Node Msg = parser.createRoot("Msg", "Name", "CUCommonMsgReq", "DomainRoad",
                storageRes.getDomainRoad());
        Node Cmd = parser.appendElement(Msg, "Cmd", "Type", "CTL", "Prio", getPrio(),
                "EPID", getEpid());

        String type = storageRes.type();
        if (storageRes instanceof StorageCell) {
            Node dstRes = parser.appendElement(Cmd, "DstRes", "Type", type, "Idx",
                    storageRes.resIndex, "OptID", "CTL_SC_UploadFile");
            Node param = parser.appendElement(dstRes, "Param",
                    new String[] {
                            "IP", addr,
                            "Port", "" + port,
                            "Token", token,
                            "Name", file.name,
                            "Reason", file.reason,
                            "Type", file.type,
                            "Session", token,
                            "BeginTime", file.beginTime,
                            "EndTime", file.endTime,
                    });
            if (file.extendReasonsList != null && file.extendReasonsList.size() > 0) {
                for (int i = 0; i < file.extendReasonsList.size(); i++) {
                    String reason = file.extendReasonsList.get(i);
                    Node extendReason = parser.appendElement(param,
                            new String[] { "ExtendReason" });
                    extendReason.setTextContent(reason);
                }
            }
            Node objSets = parser.appendElement(Msg, new String[] { "ObjSets" });
            parser.appendElement(objSets, "Res", new String[] {
                    "ObjType", "151",
                    "ObjID", file.objPuid,
                    "Type", file.objResType,
                    "Idx", String.valueOf(file.objResIdx),
            });

            FrameBuffer response = new FrameBuffer();
            nRet = sendRequest(parser, response, (byte) Constant.PU, storageRes.puid());
            if (nRet == 0) {
                // nRet is preset to 16388 so each early return for a missing Cmd or DstRes or a
                // different OptID reports it; only a full match resets it to 0.
                nRet = 16388;
                Node msg = parseMsgFromClient(this, response.data, response.offset, response.length);
                if (msg != null) {
                    Node cmd1 = XmlParser.findChild(msg, "Cmd");
                    if (cmd1 == null) {
                        return nRet;
                    }

                    String nu_error = XmlParser.getAttr(cmd1, "NUErrorCode");
                    if (nu_error == null || !nu_error.equals("0")) {
                        nRet = ByteFileUtils.parseIntSafe(nu_error, 16388);
                        return nRet;
                    }

                    dstRes = XmlParser.findChild(cmd1, "DstRes");
                    if (dstRes == null) {
                        return nRet;
                    }

                    String optID = XmlParser.getAttr(dstRes, "OptID");
                    if (!"CTL_SC_UploadFile".equals(optID)) {
                        return nRet;
                    }

                    String errorCode = XmlParser.getAttr(dstRes, "ErrorCode");
                    if (errorCode == null
                            || !errorCode.equals("0")) {
                        nRet = ByteFileUtils.parseIntSafe(errorCode, 16388);
                        return nRet;
                    }
                    nRet = 0;
                }
            }
        } else {
            nRet = 16388;
        }
        return nRet;
    }

    /**
     * SC targets get CTL_SC_DownLoadFile with path, stream address, token and a byte range; SG
     * targets request a snapshot at the file's BeginTime, pull or push by audioEnabled, with push
     * mode also carrying address and token. Other types return -1699; null res, file or addr
     * return 0.
     */
    public int downloadStoredFile(StorageRes res, StoredFileInfo file,
            String addr, int port, String token, int offset, int length) {
        int nRet = 0;
        if (res == null || file == null || addr == null) {
            return nRet;
        }

        // 构造数据到服务器
        XmlParser parser = new XmlParser();
        parser.setEncoding("utf-8");

        Node Msg = parser.createRoot("Msg", "Name", "CUCommonMsgReq", "DomainRoad",
                res.getDomainRoad());
        Node Cmd = parser.appendElement(Msg, "Cmd", "Type", "CTL", "Prio", getPrio(),
                "EPID", getEpid());

        String type = res.type();
        if (type.equals("SC")) {
            Node dstRes = parser.appendElement(Cmd, "DstRes", "Type", type, "Idx",
                    res.resIndex, "OptID", "CTL_SC_DownLoadFile");
            Node param = parser.appendElement(dstRes, "Param", "Name", file.path + file.name,
                    "IP", addr, "Port", "" + port, "Token", token, "Offset", "" + offset,
                    "Length", "" + length);
        } else if (type.equals("SG")) {
            ClientRes.RequestStreamParam param = res.getRequestStreamParam();
            Node dstRes = parser.appendElement(Cmd, "DstRes", "Type", type, "Idx",
                    res.resIndex, "OptID", (param.audioEnabled
                            ? "CTL_SG_CEFSDownLoadSnapshot_PullMode"
                            : "CTL_SG_CEFSDownLoadSnapshot_PushMode"));
            if (param.audioEnabled) {
                parser.appendElement(dstRes, "Param", new String[] {
                        "Time", file.beginTime, "NoInSecond", "0",
                        "ResIdx", String.valueOf(file.objResIdx)
                });
            } else {
                parser.appendElement(dstRes, "Param", new String[] {
                        "Time", file.beginTime, "NoInSecond", "0",
                        "ResIdx", String.valueOf(file.objResIdx),
                        "IP", addr, "Port", "" + port, "Token", token
                });
            }
        } else
            return -1699;

        FrameBuffer response = new FrameBuffer();
        nRet = sendRequest(parser, response, (byte) Constant.PU, res.puid());
        if (nRet == 0) {
            // handleStreamResponse stores IP, port and token on the resource only in pull mode.
            nRet = handleStreamResponse(this, res,
                    response.data, response.offset, response.length);
        }
        return nRet;
    }

    /**
     * Sends CTL_SC_DelFile naming the file by Name and Path and returns handleDeleteResponse's
     * code; sc and file must be non-null.
     */
    public int deleteStoredFile(StorageCell sc, StoredFileInfo file) {
        XmlParser parser = new XmlParser();
        parser.setEncoding("utf-8");
        Node Msg = parser.createRoot("Msg", "Name", "CUCommonMsgReq", "DomainRoad",
                sc.getDomainRoad());
        Node Cmd = parser.appendElement(Msg, "Cmd", "Type", "CTL", "Prio", getPrio(),
                "EPID", getEpid());
        Node dstRes = parser.appendElement(Cmd, "DstRes", "Type", sc.resType, "Idx",
                sc.resIndex, "OptID", "CTL_SC_DelFile");
        Node param = parser.appendElement(dstRes, "Param");
        Node File = parser.appendElement(param, "File", "Name", file.name, "Path", file.path);

        FrameBuffer response = new FrameBuffer();
        int nRet = sendRequest(parser, response, (byte) Constant.PU, sc.puid());
        if (nRet == 0) {
            nRet = handleDeleteResponse(this, file,
                    response.data, response.offset, response.length);
        }
        return nRet;
    }

    /**
     * Builds a start request for an audio input, GPS or audio output. In platform mode without
     * audioEnabled it goes to the scheduler with an ObjSets entry naming the resource; otherwise
     * the unit is asked directly in pull mode. With no callback it waits and stores the returned
     * IP, port and token on res; with one it sends asynchronously.
     */
    public int startStream(NetClient client, ClientRes res, String streamType,
            String streamTranMode, String Resolution, int bitRate,
            int frmRate, String szAlg, ResponseCallback callback) {
        int nRet = 0;
        // 构造数据到palteform
        XmlParser parser = new XmlParser();
        parser.setEncoding("utf-8");

        Node Msg = parser.createRoot("Msg", "Name", "CUCommonMsgReq", "DomainRoad",
                res.getDomainRoad());
        Node Cmd = parser.appendElement(Msg, "Cmd", "Type", "CTL", "Prio", getPrio(),
                "EPID", getEpid());

        Node dstRes;
        boolean puMode = false;

        // 输入视频需通过startVideoStream请求
        if (res instanceof InputVideo) {
            // Video inputs are started through startVideoStream, reached from
            // startStreamWithCallback or startStreamByParam.
            throw new RuntimeException("use requestIVToken");
        } else if (res instanceof InputAudio) {

            ClientRes.RequestStreamParam param = res.getRequestStreamParam();

            if (isPlatformMode() && !param.audioEnabled) {
                dstRes = parser.appendElement(Cmd, "DstRes", "Type", "SELF", "Idx",
                        res.resIndex, "OptID", "CTL_SCHEDULER_StartStream");
                parser.appendElement(dstRes, "Param", "StreamType", streamType,
                        "StreamTranMode", streamTranMode);
                Node ObjSets = parser.appendElement(Msg, new String[] { "ObjSets" });
                parser.appendElement(ObjSets, "Res", "ObjType", "151",
                        "ObjID", res.puid(), "Type", res.type(), "Idx", res.resIndex);
            } else {
                puMode = true;
                dstRes = parser.appendElement(Cmd, "DstRes", "Type", "IA", "Idx",
                        res.resIndex, "OptID", "CTL_COMMONRES_StartStream_PullMode");
                parser.appendElement(dstRes, "Param", "StreamType", streamType);
            }

        } else if (res instanceof GPS) {
            if (isPlatformMode()) {
                dstRes = parser.appendElement(Cmd, "DstRes", "Type", "SELF", "Idx",
                        res.resIndex, "OptID", "CTL_SCHEDULER_StartStream");
                parser.appendElement(dstRes, "Param", "StreamType", streamType,
                        "StreamTranMode", streamTranMode);
                Node ObjSets = parser.appendElement(Msg, new String[] { "ObjSets" });
                parser.appendElement(ObjSets, "Res", "ObjType", "151",
                        "ObjID", res.puid(), "Type", res.type(), "Idx", res.resIndex);
            } else {
                dstRes = parser.appendElement(Cmd, "DstRes", "Type", res.resType, "Idx",
                        res.resIndex, "OptID", "CTL_COMMONRES_StartStream_PullMode");
                parser.appendElement(dstRes, "Param", "StreamType", streamType);
            }
        } else if (res instanceof OutputAudio) {
            ClientRes.RequestStreamParam param = res.getRequestStreamParam();

            OutputAudio oa = (OutputAudio) res;
            if (isPlatformMode() && !param.audioEnabled) {
                // Call or Talk is chosen from the output's rendMode in both the scheduler and the
                // pull-mode forms.
                dstRes = parser.appendElement(Cmd, "DstRes", "Type", "SELF", "Idx",
                        res.resIndex, "OptID",
                        (oa.rendMode == OutputAudio.RenderMode.Call ? "CTL_SCHEDULER_StartCall"
                                : "CTL_SCHEDULER_StartTalk"));
                Node ObjSets = parser.appendElement(Msg, new String[] { "ObjSets" });
                parser.appendElement(ObjSets, "Res", "ObjType", "151",
                        "ObjID", res.puid(), "Type", res.type(), "Idx", res.resIndex);
            } else {
                puMode = true;
                dstRes = parser.appendElement(Cmd, "DstRes", "Type", "OA", "Idx",
                        res.resIndex, "OptID",
                        (oa.rendMode == OutputAudio.RenderMode.Call ? "CTL_OA_StartCall_PullMode"
                                : "CTL_OA_StartTalk_PullMode"));
                parser.appendElement(dstRes, "Param", "StreamType", streamType);
            }
        }

        FrameBuffer response = new FrameBuffer();
        // dst starts at 9 with no id and switches to -105 with the resource's puid when the
        // request was built for the unit directly.
        byte dst = 9;
        String dstId = null;
        if (puMode) {
            dst = -105;
            dstId = res.puid();
        }
        if (callback == null) { // 同步
            nRet = sendRequest(parser, response, dst, dstId);
            if (nRet == 0) {
                nRet = handleIpPortResponse(client, res,
                        response.data, response.offset, response.length);
            }
        } else { // 异步
            // With a callback nRet stays 0 and the real outcome arrives later through
            // ResponseAdapter.
            sendAsync(parser, dst, dstId, callback);
        }
        return nRet;
    }

    /**
     * Platform mode without audioEnabled goes through the scheduler; otherwise the unit is asked
     * directly in pull mode. Unlike startStream, ObjSets is appended in both cases, and a null
     * param falls back to the input's own request-stream param.
     */
    private int startVideoStream(NetClient client, InputVideo inputVideo,
            ClientRes.RequestStreamParam param, ResponseCallback callback) {
        if (param == null) {
            param = inputVideo.getRequestStreamParam();
        }
        int nRet = 0;
        // 构造数据到Palteform
        XmlParser parser = new XmlParser();
        parser.setEncoding("utf-8");

        Node Msg = parser.createRoot("Msg", "Name", "CUCommonMsgReq", "DomainRoad",
                inputVideo.getDomainRoad());
        Node Cmd = parser.appendElement(Msg, "Cmd", "Type", "CTL", "Prio", getPrio(),
                "EPID", getEpid());

        Node dstRes;
        boolean isP2P = param.audioEnabled;
        if (isPlatformMode() && !isP2P) {// 扩展模式且从服务器获取下来取流的参数不是P2P取流
            dstRes = parser.appendElement(Cmd, "DstRes", "Type", "SELF", "Idx",
                    inputVideo.resIndex, "OptID", "CTL_SCHEDULER_StartStream");
            // Only TRANSCODE requests carry encoding settings; resolution and the input's profile
            // are sent through toString.
            if (param.streamType.equals("TRANSCODE")) {
                parser.appendElement(dstRes, "Param", new String[] {
                        "StreamType", param.streamType,
                        "StreamTranMode", "AUTO",
                        "Resolution", param.resolution.toString(),
                        "BitRate", "" + param.bitrate,
                        "FrameRate", "" + param.frameRate,
                        "Alg", param.codec,
                        "Profile", inputVideo.getProfile().toString()
                });
            } else {
                parser.appendElement(dstRes, "Param",
                        new String[] { "StreamType", param.streamType, "StreamTranMode", "AUTO" });
            }
        } else {
            dstRes = parser.appendElement(Cmd, "DstRes", "Type", "IV", "Idx",
                    inputVideo.resIndex, "OptID",
                    "CTL_COMMONRES_StartStream_PullMode");
            parser.appendElement(dstRes, "Param",
                    new String[] { "StreamType", param.streamType, "StreamTranMode", "AUTO" });
        }

        Node ObjSets = parser.appendElement(Msg, new String[] { "ObjSets" });
        parser.appendElement(ObjSets, "Res", "ObjType", "151",
                "ObjID", inputVideo.puid(), "Type", inputVideo.type(), "Idx",
                inputVideo.resIndex);

        FrameBuffer response = new FrameBuffer();
        byte dst = 9;
        String dstId = null;
        // The routing mirrors the branch above: -105 with the puid exactly when the DstRes is the
        // direct IV request.
        if (param.audioEnabled || !isPlatformMode()) {
            dst = -105;
            dstId = inputVideo.puid();
        }
        if (callback == null) {
            nRet = sendRequest(parser, response, dst, dstId);
            if (nRet == 0) {
                nRet = handleIpPortResponse(client, inputVideo,
                        response.data, response.offset, response.length);
            }
        } else {
            sendAsync(parser, dst, dstId, callback);
        }
        return nRet;
    }

    /**
     * Reads the output's CFG_OA_Decoder through fetchResourceParams and appends the Param Value to
     * decoder; oa's parent must be a PeerUnit, whose mPuid is passed as the puid.
     */
    public int readDecoderConfig(OutputAudio oa, StringBuffer decoder) {
        List<OperationInfo> opInfos = new ArrayList<OperationInfo>();
        OperationInfo cfgInfo = new OperationInfo();
        cfgInfo.puid = oa.puid();
        cfgInfo.optId = "CFG_OA_Decoder";
        cfgInfo.resType = oa.resType;
        cfgInfo.resIdx = String.valueOf(oa.resIdx());
        opInfos.add(cfgInfo);
        int result = fetchResourceParams(opInfos, ((PeerUnit) oa.parent()).mPuid);
        if (result != 0) {
            return result;
        }

        Node param = cfgInfo.node;
        // A nonzero ErrorCode leaves cfgInfo.node null, which also ends in 16388; a Param without
        // Value appends the empty default.
        if (param == null) {
            return 16388;
        }
        String vaule = XmlParser.getAttr(param, "Value", "");
        decoder.append(vaule);
        return result;
    }

    // 直接发送XML到服务器,然后执行操作即可
    public int ptzControl(PTZ ptz, String optId) {
        // Sent without waiting: the four turn operations get a Param with Degree 0, others go
        // bare, and the result only tells whether sendNoReply accepted it, or 16385 without a
        // connection.
        XmlParser parser = new XmlParser();
        parser.setEncoding("utf-8");
        Node Msg = parser.createRoot("Msg", "Name", "CUCommonMsgReq", "DomainRoad",
                ptz.getDomainRoad());
        Node Cmd = parser.appendElement(Msg, "Cmd", "Type", "CTL", "Prio", getPrio(),
                "EPID", getEpid());
        Node dstRes = parser.appendElement(Cmd, "DstRes", "Type", "PTZ", "Idx", ptz.resIndex,
                "OptID", optId);

        // 转动指令需附加Param
        if (optId.equals("CTL_PTZ_StartTurnDown") || optId.equals("CTL_PTZ_StartTurnUp")
                || optId.equals("CTL_PTZ_StartTurnLeft") || optId.equals("CTL_PTZ_StartTurnRight")) {
            Node param = parser.appendElement(dstRes, "Param", "Degree", "0");
        }

        return sendRaw(parser, (byte) Constant.PU, ptz.puid());
    }

    /**
     * Reads CFG_PTZ_Speed of PTZ 0 on the unit and returns its value, or -1 when the send fails or
     * parseIntValue finds none; Prio is fixed at 1 and DomainRoad is empty here.
     */
    public int queryPtzSpeed(PTZ ptz) {
        XmlParser parser = new XmlParser();
        parser.setEncoding("utf-8");
        Node msg = parser.createRoot("Msg", new String[] { "Name", "CUCommonMsgReq",
                "DomainRoad", "" });
        Node cmd = parser.appendElement(msg, "Cmd", new String[] { "Type", "GET" });
        parser.appendLeaf(cmd, new String[] { "Prio", String.valueOf(1) });
        parser.appendLeaf(cmd, new String[] { "EPID", getEpid() });
        Node dstRes = parser.appendElement(cmd, "DstRes", new String[] {
                "Type", "PTZ", "Idx", "0",
                "OptID", "CFG_PTZ_Speed" });
        parser.appendElement(dstRes, "Param", new String[] { "Length", "1" });

        FrameBuffer response = new FrameBuffer();
        int nRet = sendRequest(parser, response, (byte) Constant.PU, ptz.puid());
        return nRet == 0
                ? parseIntValue(this, response.data, response.offset, response.length)
                : -1;

    }

    /**
     * Sends a SET of CFG_PTZ_Speed on PTZ 0 without waiting; speed is written in decimal as Value.
     */
    public int setPtzSpeed(PTZ ptz, int speed) {
        XmlParser parser = new XmlParser();
        parser.setEncoding("utf-8");
        Node msg = parser.createRoot("Msg", new String[] { "Name", "CUCommonMsgReq",
                "DomainRoad", "" });
        Node cmd = parser.appendElement(msg, "Cmd", new String[] { "Type", "SET" });
        parser.appendLeaf(cmd, new String[] { "Prio", String.valueOf(1) });
        parser.appendLeaf(cmd, new String[] { "EPID", getEpid() });
        Node dstRes = parser.appendElement(cmd, "DstRes", new String[] {
                "Type", "PTZ", "Idx", "0",
                "OptID", "CFG_PTZ_Speed" });
        parser.appendElement(dstRes, "Param", new String[] { "Value", "" + speed });

        return sendRaw(parser, (byte) Constant.PU, ptz.puid());
    }

    /**
     * Returns the integer Value of the first DstRes Param only in platform mode; in peer-unit
     * mode, or when there is no Msg, Cmd or Value, it returns -1, and a non-numeric Value throws.
     */
    public int parseIntValue(NetClient client, byte[] data, int offset, int length) {
        int nRet = -1;

        Node msg = parseMsgFromClient(client, data, offset, length);
        if (msg != null) {
            Node cmd = XmlParser.findChild(msg, "Cmd");
            if (cmd != null && client.isPlatformMode()) {
                Node dstRes = XmlParser.findChild(cmd, "DstRes");
                Node param = XmlParser.findChild(dstRes, "Param");
                String value = XmlParser.getAttr(param, "Value");
                if (value != null) {
                    nRet = Integer.parseInt(value);
                }
            }
        }
        return nRet;
    }

    /**
     * Sends the SQL text as ExecSQLReq to CUSTOM_DBI and, when Result's ErrorCode is "0", puts the
     * SQLResult node into result[0]. A missing Msg or Result returns -1300; a nonzero ErrorCode is
     * returned as a number, or -1300 when it does not parse.
     */
    public int execSql(NetClient client, String strSQL, Node[] result) {
        // build xml message.
        XmlParser parser = new XmlParser();
        parser.setEncoding("utf-8");
        Node Msg = parser.createRoot("Msg", new String[] { "Name", "ExecSQLReq" });
        parser.appendLeaf(Msg, "SQL", strSQL);

        // send xml.
        final byte Command = Constant.CUSTOM_DBI;
        FrameBuffer response = new FrameBuffer();
        int nRet = sendRequest(parser, response, Command, null);
        if (nRet == 0) {

            // parse message head
            Node msg = parseMsgFromClient(client, response.data, response.offset, response.length);
            if (msg == null) {
                return -1300;
            }

            // parse error code.
            Node resultNode = XmlParser.findChild(msg, "Result");
            if (resultNode == null) {
                return -1300;
            }

            // test error code.
            final String errorCode = XmlParser.getAttr(resultNode, "ErrorCode");
            if (!"0".equals(errorCode)) {
                nRet = -1300;
                try {
                    nRet = Integer.parseInt(errorCode);
                } catch (Exception e) {
                }
            } else {
                result[0] = XmlParser.findChild(msg, "SQLResult");
            }
        }
        return nRet;
    }

    /**
     * Moves to preset nPos without waiting; the code reflects only the send.
     */
    public int gotoPresetPos(PTZ ptz, int nPos) {
        XmlParser parser = new XmlParser();
        parser.setEncoding("utf-8");
        Node Msg = parser.createRoot("Msg", "Name", "CUCommonMsgReq", "DomainRoad",
                ptz.getDomainRoad());
        Node Cmd = parser.appendElement(Msg, "Cmd", "Type", "CTL", "Prio", getPrio(),
                "EPID", getEpid());
        Node dstRes = parser.appendElement(Cmd, "DstRes", "Type", "PTZ", "Idx", ptz.resIndex,
                "OptID", "CTL_PTZ_MoveToPresetPos");
        parser.appendElement(dstRes, "Param", "PresetPos", "" + nPos);

        return sendRaw(parser, (byte) Constant.PU, ptz.puid());
    }

    /**
     * Stores preset pos under posName. Without isBlock it returns after sending; with it, it waits
     * and requires NUErrorCode 0, the matching Cmd OptID and a DstRes with ErrorCode 0.
     */
    public int setPresetPos(PTZ ptz, String posName, int pos, boolean isBlock) {
        // build request.
        XmlParser parser = new XmlParser();
        parser.setEncoding("utf-8");
        Node Msg = parser.createRoot("Msg", new String[] { "Name", "CUCommonMsgReq",
                "DomainRoad", ptz.getDomainRoad() });
        Node cmd = parser.appendElement(Msg, "Cmd", new String[] { "Type", "CTL", "Prio", getPrio(),
                "EPID", getEpid() });
        Node dstRes = parser.appendElement(cmd, "DstRes", new String[] {
                "Type", ptz.type(), "Idx", ptz.resIndex,
                "OptID", "CTL_PTZ_SetPresetPos" });
        parser.appendElement(dstRes, "Param",
                new String[] { "Name", posName, "PresetPos", "" + pos });

        int nRet = 0;
        if (!isBlock) {
            nRet = sendRaw(parser, (byte) Constant.PU, ptz.puid());
        } else { // block for result.
            FrameBuffer response = new FrameBuffer();
            nRet = sendRequest(parser, response, (byte) Constant.PU, ptz.puid());
            if (nRet == 0) {
                nRet = 16388;
                Node msg = parseMsgFromClient(this, response.data, response.offset, response.length);
                if (msg != null) {
                    Node[] result = new Node[] { msg };
                    // checkGetResponse leaves Cmd in result[0], so DstRes is looked up beneath it.
                    nRet = checkGetResponse(result, "CTL_PTZ_SetPresetPos");
                    if (nRet == 0) {
                        dstRes = XmlParser.firstChildNamed(result[0], "DstRes");
                        if (dstRes == null) {
                            return 16388;
                        }
                        String errorCode = XmlParser.getAttr(dstRes, "ErrorCode");
                        if (errorCode == null || !errorCode.equals("0")) {
                            nRet = ByteFileUtils.parseIntSafe(errorCode, 16388);
                            return nRet;
                        }
                        nRet = 0;
                    }
                }
            }
        }
        return nRet;
    }

    public String getEpid() {
        return epid;
    }

    /**
     * The Prio attribute is the connection's version string; it is null before login, so callers
     * that parse it as an int need a connection.
     */
    public String getPrio() {
        NetConnection conn = connection;
        return (conn != null ? conn.getVersionString() : null);
    }

    /**
     * The connection's extended-head flag, false without a connection; it selects the message head
     * length for every parse and the shape of many requests.
     */
    public boolean isPlatformMode() {
        NetConnection conn = connection;
        return (conn != null ? conn.isExtendedHead() : false);
    }

    /**
     * Drops everything while no listener is set and any message other than a Msg named Event. Time
     * and SrcIDType must parse as integers; an unknown Level maps to Unkown, and the Description
     * node is passed through unparsed.
     */
    @Override
    public void onData(NetClient client, byte[] data, int offset, int length, int tran) {
        CREvent.EventListener listener = eventCallback;
        if (listener == null) {
            return;
        }

        // parse message.
        Node msg = parseMsgFromClient(client, data, offset, length);
        if (msg == null) {
            return;
        }

        String msgName = XmlParser.getAttr(msg, "Name", null);
        if (!("Event".equals(msgName))) {
            return;
        }

        // data push to event listener.
        CREvent event = new CREvent();
        Node id = XmlParser.findChild(msg, "ID");
        event.id = XmlParser.textOf(id);
        Node time = XmlParser.findChild(msg, "Time");
        String strTime = XmlParser.textOf(time);
        // A missing or non-numeric Time throws here, and that event is not delivered.
        event.time = Integer.parseInt(strTime);
        Node levelNode = XmlParser.findChild(msg, "Level");
        String strLevel = XmlParser.textOf(levelNode);
        try {
            event.level = CREvent.EventLevel.valueOf(strLevel);
        } catch (Exception e) {
            event.level = CREvent.EventLevel.Unkown;
        }
        Node srcNode = XmlParser.findChild(msg, "Src");
        event.srcIDType = Integer.parseInt(XmlParser.getAttr(srcNode, "SrcIDType"));
        event.srcID = XmlParser.getAttr(srcNode, "SrcID");
        event.resType = XmlParser.getAttr(srcNode, "ResType");
        event.resIndex = XmlParser.getAttr(srcNode, "ResIdx");
        event.resName = XmlParser.getAttr(srcNode, "ResName");
        event.resDesc = XmlParser.getAttr(srcNode, "ResDesc");
        Node descNode = XmlParser.findChild(msg, "Description");
        event.mDesc = descNode;
        listener.onEvent(this, event);
    }

    /**
     * Dispatches by resource class: video to startVideoStream with the input's own param; audio
     * input, GPS and audio output to startStream with REALTIME and AUTO; any other class throws.
     */
    public int startStreamWithCallback(NetClient client, ClientRes res,
            ResponseCallback callback) {
        int nRet = 0;
        if (res instanceof InputVideo) {
            InputVideo inputVideo = (InputVideo) res;
            nRet = startVideoStream(client, inputVideo, null, callback);
        } else if (res instanceof InputAudio) {
            nRet = startStream(client, res, "REALTIME", "AUTO", null, 0, 0, null, callback);
        } else if (res instanceof GPS) {
            nRet = startStream(client, res, "REALTIME", "AUTO", null, 0, 0, null, callback);
        } else if (res instanceof OutputAudio) {
            nRet = startStream(client, res, "REALTIME", "AUTO", null, 0, 0, null, callback);
        } else
            throw new RuntimeException();
        return nRet;
    }

    /**
     * Only video inputs use param; other resources go through startStreamWithCallback with their
     * own settings.
     */
    public int startStreamByParam(ClientRes res, ClientRes.RequestStreamParam param,
            ResponseCallback callback) {
        if (res instanceof InputVideo) {
            return startVideoStream(this, (InputVideo) res, param, callback);
        } else
            return startStreamWithCallback(this, res, callback);
    }

    /**
     * Sends a custom event to CUI without waiting, with the ignore flag set and Notify level;
     * desc_attr_values are name/value pairs for the Description element, and an odd count leaves
     * Description out.
     */
    public int sendEvent(int dstType, String dstId, String evtID, String... desc_attr_values) {
        XmlParser parser = new XmlParser();
        parser.setEncoding("utf-8");
        buildEventXml(parser, String.valueOf(dstType), dstId, evtID, true, null,
                desc_attr_values);
        return sendRaw(parser, Constant.CUI, null);
    }

    /**
     * 邀请cuid用户p2p对讲。
     * 
     * @param cuid
     *            邀请用户cuid。
     * @param puid
     *            单兵puid
     */
    public int inviteP2PTalk(String cuid, String puid) {
        return sendEvent(Constant.CU, cuid, "EVT_CUSTOM_CMD_InviteToP2PTalkRequest", "PUID", puid);
    }

    /**
     * 响应cuid用户的p2p对讲邀请。
     * 
     * @param cuid
     * @param puid
     *            响应接收方。
     * @param accept
     *            是否接受cuid用户对讲。true为同意，反之拒绝对讲。
     */
    public static int respondP2PTalk(NetClient client, String cuid, String puid, boolean accept) {
        return client.sendEvent(Constant.CU, cuid, "EVT_CUSTOM_CMD_InviteToP2PTalkResponse",
                "Accepted", String.valueOf(accept ? 1 : 0), "PUID", puid);
    }

    /**
     * Tells the connection whether pushed data has anywhere to go: true exactly when an event
     * listener is set.
     */
    @Override
    public boolean canAcceptData() {
        return (eventCallback != null);
    }

    /**
     * Until a listener is set, canAcceptData reports false and onData returns at once.
     */
    public void setEventCallback(CREvent.EventListener callback) {
        this.eventCallback = callback;
    }

    /**
     * Blocking request: the XML is encoded with the platform default charset, the destination id
     * likewise, and the reply lands in response; 16385 when there is no connection.
     */
    public int sendRequest(XmlParser parser, FrameBuffer response, byte dstType, String dstID) {
        String text = parser.toString();
        byte[] request = text.getBytes();
        byte[] dstId = (dstID == null ? null : dstID.getBytes());
        NetConnection conn = connection;
        return (conn != null ? conn.sendAndWait(request, dstType, dstId, response)
                : 16385);
    }

    /**
     * On success result[0] holds the reply's DstRes Param; null is passed as ctrlID, so any OptID
     * is accepted. A reply with no Msg gives 16388.
     */
    public int sendRequestForNode(Node[] result, XmlParser parser, byte dstType, String dstID) {
        // 发送命令到指定的目的地
        FrameBuffer response = new FrameBuffer();
        int ret = sendRequest(parser, response, dstType, dstID);
        if (ret == 0) {
            Node msg = parseMsgFromClient(this, response.data, response.offset, response.length);
            if (msg == null) {
                ret = 16388;
            }
            else {
            	result[0] = msg;
            	ret = checkResponse(result, null);
            }
        }
        return ret;
    }

    /**
     * Same encoding as sendRequest, but uses sendNoReply and awaits no response.
     */
    private int sendRaw(XmlParser parser, byte dstType, String dstID) {
        String text = parser.toString();
        byte[] request = text.getBytes();
        byte[] dstId = (dstID == null ? null : dstID.getBytes());
        NetConnection conn = connection;
        return (conn != null ? conn.sendNoReply(request, dstType, dstId)
                : 16385);
    }

    /**
     * Returns whether a connection existed; the response reaches callback through ResponseAdapter,
     * and a null callback sends with no response handler.
     */
    public boolean sendAsync(XmlParser parser, byte dstType, String dstID,
            ResponseCallback callback) {
        String text = parser.toString();
        byte[] request = text.getBytes();
        byte[] dstId = (dstID == null ? null : dstID.getBytes());
        NetConnection.ResponseCallback responseCb = null;
        if (callback != null) {
            responseCb = new ResponseAdapter(callback);
        }
        NetConnection conn = connection;
        if (conn != null) {
            conn.sendWithCallback(request, dstType, dstId, responseCb);
        }
        return (conn != null);
    }

    /**
     * Lists online users via CTL_CUI_QueryOnlineUsers and appends each to users. The filter
     * compares clientType with user.cuid, which parseOnlineUser fills from the ClientType
     * attribute; a null clientType keeps all.
     */
    public int queryOnlineUsers(List<LoginUser> users, String clientType) {
        // 发送查询请求
        XmlParser parser = new XmlParser();
        parser.setEncoding("utf-8");
        NetClient.buildCmd(parser, -1, null,
                "CTL_CUI_QueryOnlineUsers");

        FrameBuffer response = new FrameBuffer();
        final byte dst = Constant.CUI;
        String dstId = null;
        int result = sendRequest(parser, response, dst, dstId);
        if (result != 0) {
            return result;
        }

        Node msg = parseMsgFromClient(this, response.data, response.offset, response.length);
        if (msg == null) {
            return 16388;
        }

        Node[] nodes = new Node[] { msg };
        result = checkGetResponse(nodes, "CTL_CUI_QueryOnlineUsers");
        if (result != 0) {
            return result;
        }

        // 解析得到ID的信息

        Node cmd = nodes[0];
        Vector<Node> usrs = new Vector<Node>();
        // collect gathers the OnlineUser elements under Cmd and returns how many it found.
        int count = XmlParser.collect(cmd, "OnlineUser", usrs);
        for (int i = 0; i < count; i++) {
            LoginUser user = parseOnlineUser(usrs.get(i));
            if (clientType == null || clientType.equals(user.cuid)) {
                users.add(user);
            }
        }
        return result;
    }

    /**
     * The session id is the connection's CUID; null without a connection.
     */
    public String getSessionId() {
        NetConnection conn = connection;
        return (conn != null ? conn.getCuid() : null);
    }

    /**
     * Manual polling for a client connected with loginWithVersions: 16385 without a connection or
     * while worker holds a thread, otherwise the code from pollRecv(timeStamp).
     */
    public int syncTime(long timeStamp) throws InterruptedException {
        int result = 16385;
        NetConnection conn = connection;
        if (conn == null) {
            return result;
        }
        if (worker != null) {
            return result;
        }
        return conn.pollRecv(timeStamp);
    }

    /**
     * Polls one packet at a time and sleeps 100 after each zero result. A nonzero result goes to
     * resultCallback; no callback, or one returning true, ends the loop, otherwise the thread
     * waits on this client. The loop also stops once logout clears worker or the thread is
     * interrupted.
     */
    @Override
    public void run() {
        while (worker != null && !Thread.currentThread().isInterrupted()) {
            int result = 16385;
            NetConnection conn = connection;
            if (conn != null) {
                result = conn.pollPacket();
            }
            if (result == 0) {
                // sleep
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    // Restore the interrupted status
                    Thread.currentThread().interrupt();
                    e.printStackTrace();
                }
                continue;
            }

            // break from thread loop if no callback or the callback asks to stop.
            ResultCallback callback = resultCallback;
            if (callback == null || callback.onResult(result)) {
                break;
            }

            // wait if handler is abandoned.
            synchronized (this) {
                try {
                    // logout's interrupt wakes this wait, and the restored flag then ends the
                    // loop.
                    wait();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    Thread.currentThread().interrupt();
                }
            }
        }
    }

    /**
     * Stored for later connects and applied at once to a live connection.
     */
    public void setTimeout(long timeout) {
        this.timeout = timeout;
        NetConnection conn = connection;
        if (conn != null) {
            conn.setTimeout(this.timeout);
        }
    }

    /**
     * -1 for a null client; otherwise execSql's code.
     */
    public static int querySql(NetClient client, Node[] result, String sql_query) {
        int nRet = -1;
        if (client != null) {
            nRet = client.execSql(client, sql_query, result);
        }
        return nRet;
    }

    /**
     * Joins the non-empty descriptions with '|', e.g. ("a", "", "b") gives "a|b", and sends an
     * EVT_CUSTOM_CMD_SyncMediaInfo event; destination type is 0 for a null cuid, CU otherwise.
     */
    public static int syncMediaInfo(NetClient client, String cuid,
            String puid, String... mediaDesc) {
        boolean first = true;
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < mediaDesc.length; i++) {
            if (mediaDesc[i].equals("")) {
                continue;
            }
            if (first) {
                first = false;
            } else {
                sb.append('|');
            }
            sb.append(mediaDesc[i]);
        }
        return client.sendEvent(cuid == null ? 0
                : Constant.CU, cuid,
                "EVT_CUSTOM_CMD_SyncMediaInfo", "Media", sb.toString(), "PUID", puid);
    }

    /**
     * Same addressing rule as syncMediaInfo: type 0 with a null cuid.
     */
    public static int syncTeamTalkInfo(NetClient client, String cuid,
            String puid, int teamIndex, int mode) {
        return client.sendEvent(cuid == null ? 0
                : Constant.CU, cuid,
                "EVT_CUSTOM_CMD_SyncTeamTalkInfo", "TeamIdx", teamIndex + "", "Mode",
                String.valueOf(mode), "PUID", puid);
    }

    /**
     * Reports errorCode as the ErrorCode of a StartTeamTalkFeedback event, addressed like
     * syncMediaInfo.
     */
    public static int startTeamTalkFeedback(NetClient client, String cuid,
            String puid, int errorCode) {
        return client.sendEvent(cuid == null ? 0
                : Constant.CU, cuid,
                "EVT_CUSTOM_CMD_StartTeamTalkFeedback", "ErrorCode",
                String.valueOf(errorCode), "PUID", puid);
    }

    /**
     * Destination type is 0 when cuid is null and CU otherwise, as in the sync events.
     */
    public static int uploadVideo(NetClient client, String cuid, String puid) {
        return client.sendEvent((cuid != null ? Constant.CU : 0),
                cuid, "EVT_CUSTOM_CMD_UploadVideo", "PUID", puid);
    }

    public static int switchCamera(NetClient client, String cuid, String puid) {
        return client.sendEvent((cuid != null ? Constant.CU : 0),
                cuid, "EVT_CUSTOM_CMD_SwitchCamera", "PUID", puid);
    }

    /**
     * Nothing is sent without a client and cuid; HangUp is always "0".
     */
    public static void stopP2PTalk(NetClient client, String cuid, String puid) {
        if (client != null && cuid != null) {
            client.sendEvent(Constant.CU, cuid, "EVT_CUSTOM_CMD_StopP2PTalk", "HangUp", String
                    .valueOf(0), "PUID", puid);
        }
    }

    /**
     * Nothing is sent unless client, cuid and puid are all non-null.
     */
    public static void startP2PTalk(NetClient client, String cuid,
            String puid, String p2pRequesType) {
        if (client != null && cuid != null && puid != null) {
            client.sendEvent(Constant.CU, cuid, "EVT_CUSTOM_CMD_InviteToP2PTalkRequest", "PUID",
                    puid, "P2PRequestType", p2pRequesType);
            if (p2pRequesType == "VideoP2P") {
                uploadVideo(client, cuid, puid);
            }
        }
    }

    /**
     * Reports result as the ErrorCode of a StartP2PTalkFeedback event; skipped without a client or
     * cuid.
     */
    public static void startP2PTalkFeedback(NetClient client, String cuid,
            int result, String puid) {
        if (client != null && cuid != null) {
            client.sendEvent(Constant.CU, cuid, "EVT_CUSTOM_CMD_StartP2PTalkFeedback", "ErrorCode",
                    String.valueOf(result), "PUID", puid);
        }
    }

    /**
     * Sent with destination type 0 and no DstID; a null client sends nothing.
     */
    public static void caseSwitch(NetClient client, String caseNum, String puid) {
        if (client != null) {
            client.sendEvent(0, null, "EVT_CUSTOM_HC_CaseSwitch", "CaseNum",
                    caseNum, "PUID", puid);
        }
    }

    public static void executorOnline(NetClient client, String executor, String puid) {
        if (client != null) {
            client.sendEvent(0, null, "EVT_CUSTOM_HC_ExecutorOnline", "Executor",
                    executor, "PUID", puid);
        }
    }

    // 发送请求并解析响应中的Param
    public static int requestAndParse(NetClient client, XmlParser request, byte dstType,
            String dstID, Node[] response) {
        // ctrlID null accepts any OptID; on success response[0] holds the Param.
        FrameBuffer dw = new FrameBuffer();
        int result = client.sendRequest(request, dw, dstType, dstID);
        if (result == 0) {
            result = parseResponse(client.isPlatformMode(), dw.data, dw.offset, dw.length,
                    response, null);
        }
        return result;
    }

    // tokenValus: IP, Port, Token
    public static int startTalkPushMode(NetClient client, OutputAudio oa, String[] tokenValus) {
        // param[0] first holds the Param just built, but sendRequestForNode overwrites it with the
        // reply, so only the returned code is used.
        XmlParser parser = new XmlParser();
        Node dstRes = buildCtlDstRes(parser, oa.getDomainRoad(), Integer.parseInt(client.getPrio()),
                client.getEpid(), "CTL_OA_StartTalk_PushMode", "OA", oa.resIdx());
        Node[] param = { parser.appendElement(dstRes, "Param", "IP", tokenValus[0], "Port",
                tokenValus[1], "Token", tokenValus[2]) };
        return client.sendRequestForNode(param, parser, (byte) Constant.PU, oa.puid());
    }

    // 设置终端的平台地址、注册密码并启用平台
    public static void registerPlatform(NetClient client, String puid, String addr, int port,
            String password, String epid, boolean isFixAddr) {
        // Four settings go to the unit in one SET batch: the platform address as "addr:port" (e.g.
        // host and 9000 give "host:9000"), the registration password, NetKeeper set to "1" when
        // isFixAddr, and the platform enabled.
        try {
            List<OperationInfo> opInfos = new ArrayList<OperationInfo>();
            OperationInfo opInfo = new OperationInfo();
            opInfo.puid = puid;
            opInfo.resIdx = "0";
            opInfo.resType = "SELF";
            opInfo.optId = "CFG_ST_PlatformAddr";
            opInfo.value = addr + ":" + port;
            opInfos.add(opInfo);
            OperationInfo opInfo1 = new OperationInfo();
            opInfo1.puid = puid;
            opInfo1.resIdx = "0";
            opInfo1.resType = "SELF";
            opInfo1.optId = "CFG_ST_RegPsw";
            // The password is sent as the hex text of its MD5, unlike connect, which passes raw
            // digest bytes.
            String password2 = new String(Md5Utils.toHex(Md5Utils.md5(password.getBytes())));
            opInfo1.value = password2;
            opInfos.add(opInfo1);
            OperationInfo opInfo2 = new OperationInfo();
            opInfo2.puid = puid;
            opInfo2.resIdx = "0";
            opInfo2.resType = "SELF";
            opInfo2.optId = "CFG_ST_EnableNetKeeper";
            opInfo2.value = isFixAddr ? "1" : "0";
            opInfos.add(opInfo2);
            OperationInfo opInfo3 = new OperationInfo();
            opInfo3.puid = puid;
            opInfo3.resIdx = "0";
            opInfo3.resType = "SELF";
            opInfo3.optId = "CFG_ST_EnablePlatform";
            opInfo3.value = "1";
            opInfos.add(opInfo3);
            client.setResourceParams(opInfos, puid);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 停用终端的平台注册
    public static void disablePlatform(NetClient client, String puid) {
        // A single SET of CFG_ST_EnablePlatform to "0" on the unit's SELF resource.
        try {
            List<OperationInfo> opInfos = new ArrayList<OperationInfo>();
            OperationInfo opInfo = new OperationInfo();
            opInfo.puid = puid;
            opInfo.resIdx = "0";
            opInfo.resType = "SELF";
            opInfo.optId = "CFG_ST_EnablePlatform";
            opInfo.value = "0";
            opInfos.add(opInfo);
            client.setResourceParams(opInfos, puid);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Converts one File element of an SC query into a StoredFileInfo tagged with the source puid,
     * type and index; Reason is read from a child element's text, not an attribute. A null list or
     * node adds nothing.
     */
    public static void parseStoredFileNode(String puid, String resType, int resIdx,
            List<StoredFileInfo> files, Node file) {
        if (files != null && file != null) {
            StoredFileInfo sfi = new StoredFileInfo();
            sfi.name = XmlParser.getAttr(file, "Name");
            sfi.path = XmlParser.getAttr(file, "Path");
            sfi.size = XmlParser.getAttr(file, "Size");
            sfi.beginTime = XmlParser.getAttr(file, "BeginTime");
            sfi.endTime = XmlParser.getAttr(file, "EndTime");
            sfi.objPuid = puid;
            sfi.objResIdx = resIdx;
            sfi.objResType = resType;
            Node reason = XmlParser.findChild(file, "Reason");
            if (reason != null) {
                sfi.reason = XmlParser.textOf(reason);
            }
            files.add(sfi);
        }
    }

    /**
     * Adds a PeerUnit to father only for a SELF entry whose ModelType is ENC, WENC or CSU; others
     * are ignored. The puid is the element's text, and Remark is Base64 decoded with the platform
     * charset, becoming "" if decoding throws.
     */
    public static void parseSelfPeerUnit(DomainNode father, Node pu) {
        if (father != null && pu != null) {
            String resType = XmlParser.getAttr(pu, "ResType");
            if (resType != null && resType.equals("SELF")) {
                String modelType = XmlParser.getAttr(pu, "ModelType");
                if (modelType != null
                        && (modelType.equals("ENC") || modelType.equals("WENC") || modelType.equals("CSU"))) {
                    PeerUnit self = new PeerUnit();
                    if (modelType.equals("ENC")) {
                        modelType = "ENC";
                    } else if (modelType.equals("WENC")) {
                        modelType = "WENC";
                    } else if (modelType.equals("CSU")) {
                        modelType = "CSU";
                    }
                    self.mPuid = XmlParser.textOf(pu);
                    self.resIndex = XmlParser.getAttr(pu, "ResIdx");
                    self.mName = XmlParser.getAttr(pu, "Name");
                    self.mDesc = XmlParser.getAttr(pu, "Description");
                    self.mEnable = XmlParser.getAttr(pu, "Enable");
                    self.mOnline = XmlParser.getAttr(pu, "Online");
                    self.mImmitted = XmlParser.getAttr(pu, "Immitted");
                    self.mModelName = XmlParser.getAttr(pu, "ModelName");
                    self.mModelType = modelType;
                    self.mManufactureID = XmlParser.getAttr(pu, "ManufactureID");
                    self.mHardwareVersion = XmlParser.getAttr(pu, "HardwareVersion");
                    self.mSoftwareVersion = XmlParser.getAttr(pu, "SoftwareVersion");
                    self.mLongitude = XmlParser.getAttr(pu, "Longitude");
                    self.mLatitude = XmlParser.getAttr(pu, "Latitude");
                    // 备注以BASE64编码
                    String remark = XmlParser.getAttr(pu, "Remark", null);
                    if (remark != null) {
                        try {
                            self.mRemark = new String(Base64Util.decode(remark.toCharArray()));
                        } catch (Exception e) {
                            self.mRemark = "";
                            e.printStackTrace();
                        }
                    }
                    father.addChild(self);
                }
            }
        }
    }

    /**
     * Accepts either attribute spelling (Type or ResType, Description or Desc, Idx or ResIdx). A
     * SELF entry updates the unit itself; the listed types become children that inherit the unit's
     * online state and puid; unknown types are skipped.
     */
    public static void parseResourceNode(PeerUnit father, Node resource) {
        if (father != null && resource != null) {
            String resType = XmlParser.getAttr(resource, "Type");
            if (resType == null) {
                resType = XmlParser.getAttr(resource, "ResType");
            }
            if (resType != null) {
                String name = XmlParser.getAttr(resource, "Name");
                String desc = XmlParser.getAttr(resource, "Description");
                if (desc == null) {
                    desc = XmlParser.getAttr(resource, "Desc");
                }
                String resIdx = XmlParser.getAttr(resource, "Idx");
                if (resIdx == null) {
                    resIdx = XmlParser.getAttr(resource, "ResIdx");
                }
                String enable = XmlParser.getAttr(resource, "Enable");
                if (resType.equals("SELF")) {
                    father.mName = name;
                    father.mDesc = desc;
                    father.resIndex = resIdx;
                    father.mEnable = enable;
                } else {
                    ClientNode res = null;
                    if (resType.equals("PTZ")) {
                        res = new PTZ();
                    } else if (resType.equals("IV")) {
                        res = new InputVideo();
                    } else if (resType.equals("IA")) {
                        res = new InputAudio();
                    } else if (resType.equals("OA")) {
                        res = new OutputAudio();
                    } else if (resType.equals("SC")) {
                        res = new StorageCell();
                    } else if (resType.equals("SG")) {
                        res = new Storager();
                    } else if (resType.equals("GPS")) {
                        res = new GPS();
                    } else if (resType.equals("ODL")) {
                        res = new OutputDigitalLine();
                    } else if (resType.equals("IDL")) {
                        res = new InputDigitalLine();
                    } else if (resType.equals("WM")) {
                        res = new Wireless();
                    }
                    if (res != null) {
                        res.mName = name;
                        res.mDesc = desc;
                        res.resIndex = resIdx;
                        res.mEnable = enable;
                        res.mOnline = father.mOnline;
                        res.mPuid = father.mPuid;
                        father.addChild(res);
                    }
                }
            }
        }
    }

    // 解析存储器返回的录像或抓拍记录，返回是否已查询完毕
    public static boolean parseStoredFiles(String puid, String resType, int resIdx,
            List<StoredFileInfo> files, int cmdId, byte[] resp, long[] startTime) {
        // Reads a 12-byte header whose int at byte 8 is the entry length, then fixed-size entries.
        // An entry with start time 0 is a continuation marker whose next int goes into
        // startTime[0]. Returns true when no marker was found; a non-positive entry length or
        // short buffer returns true with nothing added.
        boolean isEnd = true;
        try {
            if (files != null && resp != null) {
                int length = resp.length - 12;
                int unitLen = ByteFileUtils.readInt(resp, 8, false);
                if (unitLen <= 0 || length < 0) {
                    return isEnd;
                }
                // count = (resp.length - 12) / unitLen; e.g. a 112-byte reply with unitLen 20
                // holds 5 entries and leaves no remainder.
                int count = length / unitLen;
                int noInSecond = 0;
                int lastSecond = 0;
                if (cmdId == Constant.CMDID_QUERY_CEFS_RECORD) {
                    for (int index = 0; index < count; index++) {
                        int pos = index * unitLen + 12;
                        int sttTm = ByteFileUtils.readInt(resp, pos, false);
                        if (sttTm == 0) {
                            isEnd = false;
                            startTime[0] = ByteFileUtils.readInt(resp, pos + 4, false);
                            break;
                        }
                        pos += 4;
                        int endTm = ByteFileUtils.readInt(resp, pos, false);
                        pos += 4;
                        int stmRate = ByteFileUtils.readShort(resp, pos, false);
                        pos += 2;
                        byte reason = resp[pos];
                        int i = pos + 1 + 1;
                        // Seconds become milliseconds for the %t formats, which use the default
                        // time zone; the name is yy, month, day, hour, minute, second plus ".avi",
                        // and %tk gives an unpadded hour, so 9 appears as "9".
                        long ltime = sttTm * 1000L;
                        String month = String.format("%tm", Long.valueOf(ltime));
                        String day = String.format("%td", Long.valueOf(ltime));
                        String year = String.format("%tY", Long.valueOf(ltime));
                        String hour = String.format("%tk", Long.valueOf(ltime));
                        String minute = String.format("%tM", Long.valueOf(ltime));
                        String second = String.format("%tS", Long.valueOf(ltime));
                        StoredFileInfo sfi = new StoredFileInfo();
                        sfi.beginTime = String.valueOf(sttTm);
                        sfi.endTime = String.valueOf(endTm);
                        sfi.name = new StringBuilder(String.valueOf(year.substring(2))).append(month).append(day)
                                .append(hour).append(minute).append(second).append(".avi").toString();
                        sfi.reason = reasonText(cmdId, reason);
                        // Size is (endTm - sttTm) * 128 * stmRate in int arithmetic, e.g. a span
                        // of 10 and rate 4 give "5120".
                        sfi.size = "" + (endTm - sttTm) * 128 * stmRate;
                        sfi.objPuid = puid;
                        sfi.objResIdx = resIdx;
                        sfi.objResType = resType;
                        files.add(sfi);
                    }
                    // A 4- or 8-byte remainder is a trailer whose first int, when 0, means more
                    // data: with 4 bytes startTime[0] becomes 1, with 8 it is the trailing
                    // unsigned int. Any other remainder returns the flag as the loop left it.
                    int mod = length % unitLen;
                    if (mod != 4 && mod != 8) {
                        return isEnd;
                    }
                    int end = ByteFileUtils.readInt(resp, resp.length - mod, false);
                    if (end == 0) {
                        isEnd = false;
                        if (length % unitLen == 4) {
                            startTime[0] = 1L;
                            return isEnd;
                        }
                        startTime[0] = ByteFileUtils.readUnsignedInt(resp, resp.length - 4, false);
                    }
                    return isEnd;
                }
                // Pictures sharing a start time are numbered through mNoInSecond: 0 for the first,
                // then 1, 2 for later ones; the name adds "_", the picture index and ".jpg", and
                // size is fixed at "96256".
                if (cmdId == Constant.CMDID_QUERY_CEFS_PICTURE) {
                    for (int index = 0; index < count; index++) {
                        int pos = index * unitLen + 12;
                        int sttTm = ByteFileUtils.readInt(resp, pos, false);
                        if (sttTm == 0) {
                            isEnd = false;
                            startTime[0] = ByteFileUtils.readInt(resp, pos + 4, false);
                            return isEnd;
                        }
                        if (lastSecond == sttTm && lastSecond != 0) {
                            noInSecond++;
                        } else {
                            noInSecond = 0;
                        }
                        lastSecond = sttTm;
                        pos += 4;
                        byte pic_index = resp[pos];
                        pos = pos + 1 + 1;
                        byte reason = resp[pos];
                        int i = pos + 1 + 1;
                        long ltime = sttTm * 1000L;
                        String month = String.format("%tm", Long.valueOf(ltime));
                        String day = String.format("%td", Long.valueOf(ltime));
                        String year = String.format("%tY", Long.valueOf(ltime));
                        String hour = String.format("%tk", Long.valueOf(ltime));
                        String minute = String.format("%tM", Long.valueOf(ltime));
                        String second = String.format("%tS", Long.valueOf(ltime));
                        StoredFileInfo sfi = new StoredFileInfo();
                        sfi.mNoInSecond = noInSecond;
                        sfi.beginTime = String.valueOf(sttTm);
                        sfi.endTime = "" + sfi.beginTime;
                        sfi.name = new StringBuilder(String.valueOf(year.substring(2))).append(month).append(day)
                                .append(hour).append(minute).append(second).append("_").append(pic_index).append(".jpg")
                                .toString();
                        sfi.reason = reasonText(cmdId, reason);
                        sfi.size = "96256";
                        sfi.objPuid = puid;
                        sfi.objResIdx = resIdx;
                        sfi.objResType = resType;
                        files.add(sfi);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isEnd;
    }

    /**
     * Maps reason bytes 0 to 4 to text: fixed escaped strings when the default locale language is
     * zh, English text otherwise; any other byte or command id gives null.
     */
    private static String reasonText(int cmdId, byte reason) {
        if (Locale.getDefault().getLanguage().equals("zh")) {
            if (cmdId == Constant.CMDID_QUERY_CEFS_RECORD) {
                switch (reason) {
                    case 0:
                        return "\u524d\u7aef\u8ba1\u5212\u5f55\u50cf";
                    case 1:
                        return "\u624b\u52a8\u5f55\u50cf";
                    case 2:
                        return "\u8054\u52a8\u5f55\u50cf(\u53d1\u751f\u62a5\u8b66)";
                    case 3:
                        return "\u8054\u52a8\u5f55\u50cf(\u4fa6\u6d4b\u5230\u79fb\u52a8)";
                    case 4:
                        return "\u8054\u52a8\u5f55\u50cf(\u89c6\u9891\u4fe1\u53f7\u4e22\u5931)";
                    default:
                        break;
                }
            } else if (cmdId == Constant.CMDID_QUERY_CEFS_PICTURE) {
                switch (reason) {
                    case 0:
                        return "\u524d\u7aef\u8ba1\u5212\u6293\u62cd";
                    case 1:
                        return "\u624b\u52a8\u6293\u62cd";
                    case 2:
                        return "\u8054\u52a8\u6293\u62cd(\u53d1\u751f\u62a5\u8b66)";
                    case 3:
                        return "\u8054\u52a8\u6293\u62cd(\u4fa6\u6d4b\u5230\u79fb\u52a8)";
                    case 4:
                        return "\u8054\u52a8\u6293\u62cd(\u89c6\u9891\u4fe1\u53f7\u4e22\u5931)";
                    default:
                        break;
                }
            }
        } else if (cmdId == Constant.CMDID_QUERY_CEFS_RECORD) {
            switch (reason) {
                case 0:
                    return "front-end schedule record";
                case 1:
                    return "manual record";
                case 2:
                    return "alarm occurs";
                case 3:
                    return "motion detected";
                case 4:
                    return "video signal lost";
                default:
                    break;
            }
        } else if (cmdId == Constant.CMDID_QUERY_CEFS_PICTURE) {
            switch (reason) {
                case 0:
                    return "front-end schedule snapshot";
                case 1:
                    return "manual snapshot";
                case 2:
                    return "alarm occurs";
                case 3:
                    return "motion detected";
                case 4:
                    return "video signal lost";
                default:
                    break;
            }
        }
        return null;
    }

    /**
     * A decoded storager reply starts with the command id at byte 0 and the result at byte 4.
     */
    public static int getCmdId(byte[] resp) {
        return ByteFileUtils.readInt(resp, 0, false);
    }

    public static int getCmdResult(byte[] resp) {
        return ByteFileUtils.readInt(resp, 4, false);
    }

    /**
     * Depth-first search below logicGroup for the group whose node_index equals parentNode_index.
     * "0" means the top: the root is returned unless it is itself a group node, which gives null.
     * Null arguments or no match also give null.
     */
    public static LogicGroup findLogicGroupParent(LogicGroup logicGroup, String parentNode_index) {
        if (logicGroup != null && parentNode_index != null) {
            if (parentNode_index.equals("0")) {
                if (logicGroup.isLogicGroupNode()) {
                    logicGroup = null;
                }
            } else if (!parentNode_index.equals(logicGroup.node_index)) {
                Iterator<ClientNode> it = logicGroup.children().iterator();
                while (it.hasNext()) {
                    ClientNode clientNode = it.next();
                    if (clientNode instanceof LogicGroup) {
                        LogicGroup lg = (LogicGroup) clientNode;
                        LogicGroup theParent = findLogicGroupParent(lg, parentNode_index);
                        if (theParent != null) {
                            logicGroup = theParent;
                            return logicGroup;
                        }
                    }
                }
                logicGroup = null;
                return logicGroup;
            }
        } else {
            logicGroup = null;
        }
        return logicGroup;
    }

    // build command xml like this:
    // <Msg Name="CUCustomMsgReq">
    // <Cmd
    // Type="CTL"
    // OptID="CTL_CUI_SendCustomEvent">
    // <Event DstType="xx" DstID = "yyy">
    // <ID>abc</ID>
    // <IgnoreFlag>0</IgnoreFlag>
    // <Level>Notify</Level>
    // <Description
    // ... />
    // </Event>
    // </Cmd>
    // </Msg>
    public static void buildEventXml(XmlParser parser, String dstType, String dstID,
            String evtID, boolean ignore, CREvent.EventLevel level, String... desc_attr_values) {
        // Nothing is built for a null parser, dstType, evtID or attribute array; level defaults to
        // Notify.
        if (parser == null || dstType == null || evtID == null || desc_attr_values == null) {
            return;
        }
        Node cmd = NetClient.buildCmd(parser, -1, null,
                "CTL_CUI_SendCustomEvent");
        Node event = parser.appendElement(cmd, "Event",
                new String[] { "DstType", String.valueOf(dstType),
                        "DstID", dstID == null ? "" : dstID });
        parser.appendLeaf(event, "ID", evtID);
        parser.appendLeaf(event, "IgnoreFlag", ignore ? "1" : "0");
        parser.appendLeaf(event, "Level", (level == null ? CREvent.EventLevel.Notify
                : level).toString());
        // The pairs are copied after a leading "Description", e.g. ("PUID", "x") becomes
        // {"Description", "PUID", "x"}, the element name followed by attribute pairs.
        if (desc_attr_values.length % 2 == 0) {
            String[] param = new String[desc_attr_values.length + 1];
            System.arraycopy(desc_attr_values, 0, param, 1,
                    desc_attr_values.length);
            param[0] = "Description";
            parser.appendElement(event, param);
        }
    }

    // <Msg Name="CUCommonMsgReq" DomainRoad = "">
    // <Cmd Type="CTL" Prio = "0" EPID = "0">
    // <DstRes Type="" Idx = "" OptID = "">.
    //
    // domainRoad	- domain road of the dest res;
    // prio			- command priority;
    // optType		- one of GET/SET/CTL;
    // resType		- resource type, e.g. SELF/IV/SC/SG
    public static Node buildDstRes(XmlParser parser, String domainRoad, int prio,
            String epid, String optType, String optID, String resType, int resIdx) {
        // Builds Msg, Cmd and DstRes in parser and returns DstRes so callers can append Param; a
        // null parser, domain road, operation type, OptID or resource type returns null with
        // nothing built.
        Node node = null;
        do {
            if (parser == null) {
                break;
            }
            if (domainRoad == null || optType == null || optID == null || resType == null) {
                break;
            }

            Node Msg = parser.createRoot("Msg", "Name", "CUCommonMsgReq",
                    "DomainRoad", domainRoad);
            Node Cmd = parser.appendElement(Msg, "Cmd", "Type", optType,
                    "Prio", "" + prio, "EPID", epid);
            node = parser.appendElement(Cmd, "DstRes", "Type", resType,
                    "Idx", "" + resIdx, "OptID", optID);
        } while (false);

        return node;
    }

    // set param method
    public static Node buildSetDstRes(XmlParser parser, String domainRoad, int prio, String epid,
            String cfgID, String resType, int resIdx) {
        // The three wrappers differ only in the Cmd Type they pass: SET, GET or CTL.
        return buildDstRes(parser, domainRoad, prio, epid, "SET", cfgID, resType, resIdx);
    }

    // get param method
    public static Node buildGetDstRes(XmlParser parser, String domainRoad, int prio, String epid,
            String cfgID, String resType, int resIdx) {
        return buildDstRes(parser, domainRoad, prio, epid, "GET", cfgID, resType, resIdx);
    }

    // ctrl param method
    public static Node buildCtlDstRes(XmlParser parser, String domainRoad, int prio, String epid,
            String ctlID, String resType, int resIdx) {
        return buildDstRes(parser, domainRoad, prio, epid, "CTL", ctlID, resType, resIdx);
    }

    /**
     * Parses the Msg after the mode's head and runs checkResponse; on success out[0] is the DstRes
     * Param, which may be null, otherwise out[0] stays at Msg. No Msg gives 16388.
     */
    public static int parseResponse(boolean isPlatform, byte[] data, int offset,
            int length, Node[] out, String ctrlID) {
        int headLen = isPlatform ? Constant.MSG_HEAD_LEN_PLATFORM : Constant.MSG_HEAD_LEN_PEERUNIT;
        Node msg = parseMsgNode(headLen, data, offset, length);
        XmlParser.dump(msg);
        if (msg == null) {
            return 16388;
        }
        out[0] = msg;
        return checkResponse(out, ctrlID);
    }

    /**
     * Checks in order: Cmd present, NUErrorCode present and "0", DstRes present, OptID equal to
     * ctrlID when given, ErrorCode present and "0". Then nodes[0] becomes the Param and 0 is
     * returned. Nonzero codes come back as numbers when they parse, e.g. ErrorCode "17" returns
     * 17; every other failure gives 16388.
     */
    public static int checkResponse(Node[] nodes, String ctrlID) {
        int nRet = 16388;
        String[] ctrlIDArray = { ctrlID };
        Node cmd = XmlParser.findChild(nodes[0], "Cmd");
        if (cmd == null) {
            return nRet;
        }

        String nu_error = XmlParser.getAttr(cmd, "NUErrorCode");
        if (nu_error == null) {
            return nRet;
        }
        if (!nu_error.equals("0")) {
            try {
                nRet = Integer.parseInt(nu_error);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return nRet;
        }

        Node dstRes = XmlParser.findChild(cmd, "DstRes");
        if (dstRes == null) {
            return nRet;
        }

        String optID = XmlParser.getAttr(dstRes, "OptID");
        // A null ctrlID accepts whatever OptID the reply carries.
        if (ctrlIDArray[0] != null) {
            if (!ctrlIDArray[0].equals(optID)) {
                return nRet;
            }
        } else {
            ctrlIDArray[0] = optID;
        }

        String errorCode = XmlParser.getAttr(dstRes, "ErrorCode");
        if (errorCode == null) {
            return nRet;
        }
        if (!errorCode.equals("0")) {
            try {
                nRet = Integer.parseInt(errorCode);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return nRet;
        }
        // Param may be absent, so a caller can get 0 with a null node; queryScStoredFiles treats
        // that as an empty result.
        nodes[0] = XmlParser.findChild(dstRes, "Param");
        return 0;
    }

    /**
     * Starts a CUCustomMsgReq with a CTL Cmd carrying OptID; prio -1 passes null as the Prio
     * value.
     */
    public static Node buildCmd(XmlParser parser, int prio, String epid,
            String ctrlID) {
        // <Cmd Type="CTL" Prio="1"  OptID="CTL_CUI_Login" EPID="xxxx">
        Node msg = parser.createRoot("Msg", new String[] { "Name",
                "CUCustomMsgReq" });
        Node cmd = parser.appendElement(msg, "Cmd", new String[] { "Type",
                "CTL", "OptID", ctrlID });
        parser.appendLeaf(cmd, new String[] { "Prio", (prio == -1) ? null
                : String.valueOf(prio), "EPID", epid });
        return cmd;
    }

    /**
     * Lighter check for replies whose data sits directly under Cmd: NUErrorCode must be present
     * and "0" and OptID must match ctrlID when given; on success nodes[0] becomes Cmd itself.
     */
    public static int checkGetResponse(Node[] nodes, String ctrlID) {
        int nRet = 16388;

        Node cmd = XmlParser.firstChildNamed(nodes[0], "Cmd");
        if (cmd == null) {
            return nRet;
        }

        String nu_error = XmlParser.getAttr(cmd, "NUErrorCode");
        if (nu_error == null) {
            return nRet;
        }
        if (!nu_error.equals("0")) {
            try {
                nRet = Integer.parseInt(nu_error);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return nRet;
        }

        String optID = XmlParser.getAttr(cmd, "OptID");
        if (ctrlID != null && !ctrlID.equals(optID)) {
            return nRet;
        }
        nodes[0] = cmd;
        return 0;
    }

    /**
     * Marks each user authorized and reads each field from the attribute named beside it, so cuid
     * holds ClientType; SourcePort must parse as an integer.
     */
    private LoginUser parseOnlineUser(Node node) {
        LoginUser user = null;
        if (node != null) {
            user = new LoginUser();
            user.authorized = true;
            user.userId = XmlParser.getAttr(node, "CUID");
            user.password = XmlParser.getAttr(node, "Identity");
            user.clientType = XmlParser.getAttr(node, "Identity");
            user.cuid = XmlParser.getAttr(node, "ClientType");
            user.random = XmlParser.getAttr(node, "OnlineDateTime");
            user.validationType = XmlParser.getAttr(node, "SourceIP");
            user.level = Integer.parseInt(XmlParser.getAttr(node, "SourcePort"));
            user.identity = XmlParser.getAttr(node, "ValidationType");

        }

        return user;
    }

    /**
     * Puts the decoded bytes in resp[0]; -1 for null text and -2 when decoding throws.
     */
    private int decodeRespData(String respData, byte[][] resp) {
        if (respData == null) {
            return -1;
        }
        try {
            resp[0] = Base64Util.decode(respData.toCharArray());
        } catch (Exception e) {
            e.printStackTrace();
            return -2;
        }
        return 0;
    }

    /**
     * Skips headLen bytes, decodes the message length PacketHead reports, parses it as XML and
     * returns the first top-level element named Msg; null data, unparsable text or no Msg give
     * null.
     */
    public static Node parseMsgNode(int headLen, byte[] data, int offset,
            int length) {
        Node node = null;

        if (data == null) {
            return node; // test error;
        }

        // parse child nodes.
        int len = PacketHead.getMsgLength(data, offset, length);
        String sTemp = ByteFileUtils.decodeStringSafe(data, offset + headLen, len);
        NodeList nodes = XmlParser.parse(sTemp);

        // parse root error.
        if (nodes == null) {
            return node;
        }
        int num = nodes.getLength();
        for (int i = 0; i < num; i++) {
            node = nodes.item(i);
            short type = node.getNodeType();
            // Only an element node named Msg qualifies; other top-level nodes are skipped.
            if (node.getNodeName().equals("Msg") && type == Node.ELEMENT_NODE) {
                return node;
            }
            node = null;
        }

        // returns Node object.
        return node;
    }

    /**
     * CTL request aimed at the node's own type and index in its domain; Prio and resIndex must
     * parse as integers.
     */
    public static Node buildResNode(NetClient client, XmlParser parser, String ctrlID, ClientNode node) {
        String sprio = client.getPrio();
        int prio = Integer.parseInt(sprio);
        int resIdx = Integer.parseInt(node.resIndex);
        return NetClient.buildCtlDstRes(parser, node.getDomainRoad(), prio,
                client.getEpid(), ctrlID, node.resType, resIdx);
    }

    /**
     * The head length comes from the given client's mode, so the bytes must come from that
     * client's connection for the Msg start to line up.
     */
    public static Node parseMsgFromClient(NetClient client, byte[] data, int offset,
            int length) {
        return parseMsgNode(client.isPlatformMode() ? Constant.MSG_HEAD_LEN_PLATFORM : Constant.MSG_HEAD_LEN_PEERUNIT,
                data, offset, length);
    }

    /**
     * Checks NUErrorCode, DstRes, ErrorCode, and that the DstRes Type equals the storager's
     * resType. In pull mode IP, Port and Token go onto the storager; otherwise Length, VideoFlag
     * and AudioFlag are appended to params as a triple when Length is present. A reply without Cmd
     * returns 0.
     */
    private int handleVodResponse(NetClient client, StorageRes res,
            byte[] data, int offset, int length, ArrayList<String> params) {
        int nRet = 0;
        if (res == null || data == null || params == null) {
            return nRet;
        }

        do {
            Node msg = parseMsgFromClient(client, data, offset, length);
            if (msg == null) {
                nRet = 16388;
                break;
            }

            Node cmd = XmlParser.findChild(msg, "Cmd");
            if (cmd == null) {
                break;
            }

            String nu_error = XmlParser.getAttr(cmd, "NUErrorCode");
            if (nu_error == null || !nu_error.equals("0")) {
                nRet = ByteFileUtils.parseIntSafe(nu_error, 16388);
                break;
            }

            Node dstRes = XmlParser.findChild(cmd, "DstRes");
            if (dstRes == null) {
                nRet = -1300;
                break;
            }

            String errorCode = XmlParser.getAttr(dstRes, "ErrorCode");
            if (errorCode == null || !errorCode.equals("0")) {
                nRet = Integer.parseInt(errorCode);
                break;
            }

            String type = XmlParser.getAttr(dstRes, "Type");
            if (type == null || !type.equals(res.resType)) {
                nRet = -1300;
                break;
            }

            Node param = XmlParser.findChild(dstRes, "Param");
            if (param == null) {
                nRet = 16388;
                break;
            }

            ClientRes.RequestStreamParam rsp = res.getRequestStreamParam();
            if (rsp.audioEnabled) {
                String ip = XmlParser.getAttr(param, "IP");
                String port = XmlParser.getAttr(param, "Port");
                String token = XmlParser.getAttr(param, "Token");
                res.setIpPortToken(ip, Integer.parseInt(port), token);
                break;
            }

            String len = XmlParser.getAttr(param, "Length");
            String vdoFlg = XmlParser.getAttr(param, "VideoFlag");
            String adoFlg = XmlParser.getAttr(param, "AudioFlag");
            if (len != null) {
                params.add(len);
                params.add(vdoFlg);
                params.add(adoFlg);
            }
        } while (false);
        // return error code.
        return nRet;
    }

    /**
     * Same checks as handleVodResponse without the Type match; in push mode nothing is recorded.
     */
    private int handleStreamResponse(NetClient client, ClientRes res,
            byte[] data, int offset, int length) {
        int nRet = 0;
        if (res == null || data == null) {
            return nRet;
        }

        do {
            Node msg = parseMsgFromClient(client, data, offset, length);
            if (msg == null) {
                nRet = 16388;
                break;
            }

            Node cmd = XmlParser.findChild(msg, "Cmd");
            if (cmd == null) {
                break;
            }

            String nu_error = XmlParser.getAttr(cmd, "NUErrorCode");
            if (nu_error == null || !nu_error.equals("0")) {
                nRet = ByteFileUtils.parseIntSafe(nu_error, 16388);
                break;
            }

            Node dstRes = XmlParser.findChild(cmd, "DstRes");
            if (dstRes == null) {
                nRet = -1300;
                break;
            }

            String errorCode = XmlParser.getAttr(dstRes, "ErrorCode");
            if (errorCode == null || !errorCode.equals("0")) {
                nRet = Integer.parseInt(errorCode);
                break;
            }

            Node param = XmlParser.findChild(dstRes, "Param");
            if (param == null) {
                nRet = 16388;
                break;
            }

            ClientRes.RequestStreamParam rsp = res.getRequestStreamParam();
            if (rsp.audioEnabled) {
                String ip = XmlParser.getAttr(param, "IP");
                String port = XmlParser.getAttr(param, "Port");
                String token = XmlParser.getAttr(param, "Token");
                res.setIpPortToken(ip, Integer.parseInt(port), token);
            }
        } while (false);
        // return error code.
        return nRet;
    }

    /**
     * Success needs NUErrorCode "0", a DstRes with ErrorCode "0" and OptID CTL_SC_DelFile; a reply
     * without Cmd also returns 0.
     */
    private int handleDeleteResponse(NetClient client, StoredFileInfo file,
            byte[] data, int offset, int length) {
        int nRet = 0;
        do {
            Node msg = parseMsgFromClient(client, data, offset, length);
            if (msg == null) {
                nRet = 16388;
                break;
            }

            Node cmd = XmlParser.findChild(msg, "Cmd");
            if (cmd == null) {
                break;
            }

            String nu_error = XmlParser.getAttr(cmd, "NUErrorCode");
            if (nu_error == null || !nu_error.equals("0")) {
                nRet = ByteFileUtils.parseIntSafe(nu_error, 16388);
                break;
            }

            Node dstRes = XmlParser.findChild(cmd, "DstRes");
            if (dstRes == null) {
                nRet = -1300;
                break;
            }

            String errorCode = XmlParser.getAttr(dstRes, "ErrorCode");
            if (errorCode == null || !errorCode.equals("0")) {
                nRet = Integer.parseInt(errorCode);
                break;
            }

            String optID = XmlParser.getAttr(dstRes, "OptID");
            if (!optID.equals("CTL_SC_DelFile")) {
                nRet = -1300;
                break;
            }
        } while (false);
        // return error code.
        return nRet;
    }

    /**
     * Each Node under Cmd becomes a LogicGroup with the root's group index and is added under the
     * group whose node_index matches its ParentNode_Index. Parents must come first: nodes 5
     * (parent 0) then 7 (parent 5) nest fine, while 7 before 5 stops with 16388, keeping those
     * already added.
     */
    private int handleLogicGroupNodes(NetClient client, LogicGroup logicGroup,
            byte[] data, int offset, int length) {
        int nRet = 0;
        do {
            Node msg = parseMsgFromClient(client, data, offset, length);
            if (msg == null) {
                nRet = 16388;
                break;
            }

            Node cmd = XmlParser.findChild(msg, "Cmd");
            if (cmd == null) {
                break;
            }

            String optID = XmlParser.getAttr(cmd, "OptID");
            if (optID == null || !optID.equals("CTL_CUI_QueryLogicGroupNode")) {
                nRet = -1300;
                break;
            }

            String nu_error = XmlParser.getAttr(cmd, "NUErrorCode");
            if (nu_error == null || !nu_error.equals("0")) {
                nRet = ByteFileUtils.parseIntSafe(nu_error,
                        16388);
                break;
            }

            Vector<Node> lgns = new Vector<Node>();
            int totalNum = XmlParser.collect(cmd, "Node", lgns);
            for (int num = 0; num < totalNum; num++) {
                Node lgn = lgns.get(num);
                LogicGroup lgTemp = new LogicGroup();
                lgTemp.index = logicGroup.index;
                lgTemp.node_index = XmlParser.getAttr(lgn, "Index");
                lgTemp.mName = XmlParser.getAttr(lgn, "Name");
                String parentNode_index = XmlParser.getAttr(lgn, "ParentNode_Index");
                LogicGroup lgParent = findLogicGroupParent(logicGroup, parentNode_index);
                if (lgParent == null) {
                    nRet = 16388;
                    break;
                }
                lgParent.addChild(lgTemp);
            }
        } while (false);
        // return error code.
        return nRet;
    }

    /**
     * Builds an InputVideo per Res under Cmd; every ParentNode_Index must equal the group's
     * node_index, otherwise a RuntimeException ends the call.
     */
    private int handleLogicGroupResources(NetClient client, LogicGroup logicGroup, byte[] data,
            int offset, int length) {
        int nRet = 0;
        do {
            Node msg = parseMsgFromClient(client, data, offset, length);
            if (msg == null) {
                nRet = 16388;
                break;
            }

            Node cmd = XmlParser.findChild(msg, "Cmd");
            if (cmd == null) {
                break;
            }

            String optID = XmlParser.getAttr(cmd, "OptID");
            if (optID == null || !optID.equals("CTL_CUI_QueryLogicGroupResource")) {
                nRet = -1300;
                break;
            }

            String nu_error = XmlParser.getAttr(cmd, "NUErrorCode");
            if (nu_error == null || !nu_error.equals("0")) {
                nRet = ByteFileUtils.parseIntSafe(nu_error,
                        16388);
                break;
            }

            Vector<Node> ivs = new Vector<Node>();
            int count = XmlParser.collect(cmd, "Res", ivs);
            List<InputVideo> aVideos = new ArrayList<InputVideo>();
            for (int index = 0; index != count; index++) {
                Node lgn = ivs.get(index);
                String parentNode_index = XmlParser.getAttr(lgn, "ParentNode_Index");
                if (!parentNode_index.equals(logicGroup.node_index)) {
                    throw new RuntimeException();
                }
                InputVideo iv = new InputVideo();
                iv.mPuid = XmlParser.getAttr(lgn, "PUID");
                iv.mName = XmlParser.getAttr(lgn, "Name");
                iv.resIndex = XmlParser.getAttr(lgn, "Idx");
                iv.mDesc = XmlParser.getAttr(lgn, "Description");
                iv.mEnable = XmlParser.getAttr(lgn, "Enable");
                aVideos.add(iv);
            }
            // InputVideo's own ordering decides the order, and inserting at increasing indexes
            // keeps it while placing the videos ahead of existing children.
            Collections.sort(aVideos);
            int index = 0;
            for (Iterator<InputVideo> it = aVideos.iterator(); it.hasNext();) {
                InputVideo iv = it.next();
                logicGroup.addChildAt(index++, iv);
            }
        } while (false);
        // return error code.
        return nRet;
    }

    /**
     * Sets father's name and description from DomainRoadSets and calls initChildDomain once per
     * DomainRoad Name; a wrong OptID gives -1300 and a missing DomainRoadSets 16388.
     */
    private int handleDomainRoadResponse(NetClient client, DomainNode father,
            byte[] data, int offset, int length) {
        int nRet = 0;
        do {
            Node msg = parseMsgFromClient(client, data, offset, length);
            if (msg == null) {
                nRet = 16388;
                break;
            }

            Node cmd = XmlParser.findChild(msg, "Cmd");
            if (cmd == null) {
                break;
            }

            String optID = XmlParser.getAttr(cmd, "OptID");
            if (optID == null || !optID.equals("CTL_CUI_QueryDomainRoad")) {
                nRet = -1300;
                break;
            }

            String nu_error = XmlParser.getAttr(cmd, "NUErrorCode");
            if (nu_error == null || !nu_error.equals("0")) {
                nRet = ByteFileUtils.parseIntSafe(nu_error, 16388);
                break;
            }

            Node domainroadSets = XmlParser.findChild(cmd, "DomainRoadSets");
            if (domainroadSets == null) {
                nRet = 16388;
                break;
            }

            String name = XmlParser.getAttr(domainroadSets, "SystemName");
            String desc = XmlParser.getAttr(domainroadSets, "SystemDescription");
            father.mName = name;
            father.mDesc = desc;

            for (Node child = XmlParser.firstChildNamed(domainroadSets, "DomainRoad"); child != null; child = XmlParser
                    .nextSiblingNamed(child, "DomainRoad")) {
                String domain = XmlParser.getAttr(child, "Name");
                father.initChildDomain(domain);
            }
        } while (false);
        // return error code.
        return nRet;
    }

    /**
     * In platform mode each PUID under PUIDSets is offered to parseSelfPeerUnit, so tempNode must
     * be a DomainNode; in peer-unit mode the SELF Res of a CFG_COMMONRES_Desc reply fills tempNode
     * as a PeerUnit, marked ENC and online. Missing optional parts end the parse with 0.
     */
    private int handlePuidSetsResponse(NetClient client, ClientNode tempNode, byte[] data, int offset, int length) {
        int nRet = 0;
        do {
            Node msg = parseMsgFromClient(client, data, offset, length);
            if (msg == null) {
                nRet = 16388;
                break;
            }

            Node cmd = XmlParser.findChild(msg, "Cmd");
            if (cmd == null) {
                break;
            }

            if (client.isPlatformMode()) {
                String optID = XmlParser.getAttr(cmd, "OptID");
                if (optID == null || !optID.equals("CTL_CUI_QueryPUIDSets")) {
                    nRet = -1300;
                    break;
                }

                String nu_error = XmlParser.getAttr(cmd, "NUErrorCode");
                if (nu_error == null || !nu_error.equals("0")) {
                    nRet = ByteFileUtils.parseIntSafe(nu_error, 16388);
                    break;
                }

                Node puidSets = XmlParser.findChild(cmd, "PUIDSets");
                if (puidSets == null) {
                    break;
                }

                Vector<Node> puids = new Vector<Node>();
                XmlParser.collect(puidSets, "PUID", puids);
                for (Iterator<Node> it = puids.iterator(); it.hasNext();) {
                    Node pu = it.next();
                    parseSelfPeerUnit((DomainNode) tempNode, pu);
                }
            } else {
                String nu_error = XmlParser.getAttr(cmd, "NUErrorCode");
                if (nu_error == null || !nu_error.equals("0")) {
                    if (nu_error != null) {
                        nRet = Integer.parseInt(nu_error);
                    } else {
                        nRet = -1300;
                    }
                    break;
                }

                Node dstRes = XmlParser.findChild(cmd, "DstRes");
                if (dstRes == null) {
                    break;
                }

                String optID = XmlParser.getAttr(dstRes, "OptID");
                if (optID == null || !optID.equals("CFG_COMMONRES_Desc")) {
                    break;
                }

                String error = XmlParser.getAttr(dstRes, "ErrorCode");
                if (error == null || !error.equals("0")) {
                    if (error != null) {
                        nRet = Integer.parseInt(error);
                    } else {
                        nRet = -1300;
                    }
                    break;
                }

                Node param = XmlParser.findChild(dstRes, "Param");
                if (param == null) {
                    break;
                }

                Node res = XmlParser.findChild(param, "Res");
                if (res == null) {
                    break;
                }

                String resType = XmlParser.getAttr(res, "ResType");
                if (resType == null || !resType.equals("SELF")) {
                    break;
                }

                PeerUnit pu = (PeerUnit) tempNode;

                // 标记为ENC
                pu.mModelType = "ENC";

                // 标记为在线
                pu.mOnline = "1";
                pu.mName = XmlParser.getAttr(res, "Name");
                pu.mDesc = XmlParser.getAttr(res, "Desc");
                pu.mEnable = XmlParser.getAttr(res, "Enable");

                // mPuid is filled only while null: from the Res text, or else with the string
                // "null" that String.valueOf gives for a null Object.
                if (pu.mPuid == null) {
                    pu.mPuid = XmlParser.textOf(res);
                    if (pu.mPuid == null) {
                        pu.mPuid = String.valueOf((Object) null);
                    }
                }
            }
        } while (false);
        return nRet;
    }

    /**
     * Walks the reply's PUID elements from last to first; for each, every SELF child with that
     * puid gets its Res elements parsed and is marked fetched. Units not in the domain are
     * ignored.
     */
    private int handlePuidResResponse(NetClient client, DomainNode domain, byte[] data, int offset,
            int length) {
        int nRet = 0;
        do {
            Node msg = parseMsgFromClient(client, data, offset, length);
            if (msg == null) {
                nRet = 16388;
                break;
            }

            Node cmd = XmlParser.findChild(msg, "Cmd");
            if (cmd == null) {
                break;
            }

            String optID = XmlParser.getAttr(cmd, "OptID");
            if (optID == null || !optID.equals("CTL_CUI_QueryPUIDRes")) {
                nRet = -1300;
                break;
            }

            String nu_error = XmlParser.getAttr(cmd, "NUErrorCode");
            if (nu_error == null || !nu_error.equals("0")) {
                nRet = ByteFileUtils.parseIntSafe(nu_error,
                        -1300);
                break;
            }

            Vector<Node> puids = new Vector<Node>();
            int num = XmlParser.collect(cmd, "PUID", puids);
            while (num != 0) {
                num--;
                Node puNode = puids.get(num);
                String puid = XmlParser.getAttr(puNode, "PUID");

                // 从domain中查找所有数据
                for (Iterator<ClientNode> it = domain.children().iterator(); it.hasNext();) {
                    ClientNode clientNode = it.next();
                    if (clientNode.type() == "SELF") {
                        PeerUnit peerUnit = (PeerUnit) clientNode;
                        if (peerUnit.puid().equals(puid)) {
                            Vector<Node> reses = new Vector<Node>();
                            XmlParser.collect(puNode, "Res", reses);
                            for (Iterator<Node> itRes = reses.iterator(); itRes.hasNext();) {
                                Node res = itRes.next();
                                parseResourceNode(peerUnit, res);
                            }
                            peerUnit.setResourcesFetch(ClientNode.STT_FETCHED);
                        }
                    }
                }
            }
        } while (false);
        return nRet;
    }

    /**
     * Platform mode reads Enable, Online and the Res list of the first PUID under Cmd; peer-unit
     * mode reads name, description and Res list of the Station under the CFG_ST_ResDescSets Param.
     * Each Res goes through parseResourceNode onto father.
     */
    private int handleResourceDescsResponse(NetClient client, PeerUnit father, byte[] data, int offset,
            int length) {
        int nRet = 0;
        do {
            Node msg = parseMsgFromClient(client, data, offset, length);
            if (msg == null) {
                nRet = 16388;
                break;
            }

            Node cmd = XmlParser.findChild(msg, "Cmd");
            if (cmd == null) {
                break;
            }

            if (client.isPlatformMode()) {
                String optID = XmlParser.getAttr(cmd, "OptID");
                if (optID == null || !optID.equals("CTL_CUI_QueryPUIDRes")) {
                    nRet = -1300;
                    break;
                }

                String nu_error = XmlParser.getAttr(cmd, "NUErrorCode");
                if (nu_error == null || !nu_error.equals("0")) {
                    nRet = ByteFileUtils.parseIntSafe(nu_error, 16388);
                    break;
                }

                Node puid = XmlParser.findChild(cmd, "PUID");
                if (puid != null) {
                    father.mEnable = XmlParser.getAttr(puid, "Enable");
                    father.mOnline = XmlParser.getAttr(puid, "Online");
                }

                Vector<Node> resources = new Vector<Node>();
                XmlParser.collect(puid, "Res", resources);
                // num starts at -1 and is raised before use, so indexes 0 through size - 1 are
                // visited and an empty list skips the loop.
                int num = -1;
                while (num != resources.size() - 1) {
                    num++;
                    Node resource = resources.get(num);
                    parseResourceNode(father, resource);
                }
            } else {
                String nu_error = XmlParser.getAttr(cmd, "NUErrorCode");
                if (nu_error == null || !nu_error.equals("0")) {
                    if (nu_error != null) {
                        nRet = Integer.parseInt(nu_error);
                    } else {
                        nRet = -1300;
                    }
                    break;
                }

                Node dstRes = XmlParser.findChild(cmd, "DstRes");
                if (dstRes == null) {
                    break;
                }

                String optID = XmlParser.getAttr(dstRes, "OptID");
                if (optID == null || !optID.equals("CFG_ST_ResDescSets")) {
                    break;
                }

                String error = XmlParser.getAttr(dstRes, "ErrorCode");
                if (error == null || !error.equals("0")) {
                    if (error != null) {
                        nRet = Integer.parseInt(error);
                    } else {
                        nRet = -1300;
                    }
                    break;
                }

                Node param = XmlParser.findChild(dstRes, "Param");
                if (param == null) {
                    break;
                }

                Node stt = XmlParser.findChild(param, "Station");
                String fname = XmlParser.getAttr(stt, "Name");
                String fdesc = XmlParser.getAttr(stt, "Desc");
                father.mName = fname;
                father.mDesc = fdesc;

                Vector<Node> resources = new Vector<Node>();
                XmlParser.collect(stt, "Res", resources);
                int num = -1;
                while (num != resources.size() - 1) {
                    num++;
                    Node resource = resources.get(num);
                    parseResourceNode(father, resource);
                }
            }
        } while (false);

        return nRet;
    }

    /**
     * Stores the reply's Port and Token on the resource; the IP is the reply's unless the client
     * uses a fixed address, when its server address is used instead. -1 is passed as the fallback
     * for a missing or bad Port.
     */
    private int handleIpPortResponse(NetClient client, ClientRes resource,
            byte[] data, int offset, int length) {
        Node[] params = new Node[1];
        int result = parseResponse(client.isPlatformMode(), data, offset,
                length, params, null);
        if (result == 0) {
            Node param = params[0];
            String s = client.isFixAddr() ? client.getServerAddr() : XmlParser.getAttr(param, "IP");
            int port = ByteFileUtils.parseIntSafe(XmlParser.getAttr(param, "Port"), -1);
            String token = XmlParser.getAttr(param, "Token");
            resource.setIpPortToken(s, port, token);
        }
        return result;
    }

    /**
     * Writes the request with Android's XmlSerializer rather than XmlParser: a CTL to resource SP
     * 0 with Prio 255 and no EPID or DomainRoad. Serializer errors are printed and whatever was
     * written so far is returned.
     */
    private static String buildConferenceStatusXml(int conferenceIndex) {
        XmlSerializer serializer = Xml.newSerializer();
        StringWriter writer = new StringWriter();
        try {
            serializer.setOutput(writer);
            serializer.startDocument("UTF-8", null);
            serializer.startTag("", "Msg");
            serializer.attribute("", "Name", "CUCommonMsgReq");

            serializer.startTag("", "Cmd");
            serializer.attribute("", "Type", "CTL");
            serializer.attribute("", "Prio", "255");

            serializer.startTag("", "DstRes");
            serializer.attribute("", "Type", "SP");
            serializer.attribute("", "Idx", "0");
            serializer.attribute("", "OptID", "CTL_Extender_GetConferenceUserStatus");

            serializer.startTag("", "Param");
            serializer.attribute("", "ConferenceIndex", Integer.toString(conferenceIndex));
            serializer.endTag("", "Param");

            serializer.endTag("", "DstRes");
            serializer.endTag("", "Cmd");
            serializer.endTag("", "Msg");
            serializer.endDocument();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return writer.toString();
    }

    /**
     * Same envelope as buildConferenceStatusXml, asking for CTL_Extender_GetUsersStatus from the
     * given offset.
     */
    private static String buildUsersStatusXml(int offset) {
        XmlSerializer serializer = Xml.newSerializer();
        StringWriter writer = new StringWriter();
        try {
            serializer.setOutput(writer);
            serializer.startDocument("UTF-8", null);
            serializer.startTag("", "Msg");
            serializer.attribute("", "Name", "CUCommonMsgReq");

            serializer.startTag("", "Cmd");
            serializer.attribute("", "Type", "CTL");
            serializer.attribute("", "Prio", "255");

            serializer.startTag("", "DstRes");
            serializer.attribute("", "Type", "SP");
            serializer.attribute("", "Idx", "0");
            serializer.attribute("", "OptID", "CTL_Extender_GetUsersStatus");

            serializer.startTag("", "Param");
            serializer.attribute("", "Offset", Integer.toString(offset));
            serializer.endTag("", "Param");

            serializer.endTag("", "DstRes");
            serializer.endTag("", "Cmd");
            serializer.endTag("", "Msg");
            serializer.endDocument();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return writer.toString();
    }

    /**
     * Sends to CommandExtender, then XmlKeyFinder collects the attributes of each User along Msg,
     * Cmd, the DstRes with the matching OptID, Param and ConferenceUserStatus; each attribute map
     * fills one MeetingUser appended to list.
     */
    public int queryConferenceUsers(int conferenceIndex, ArrayList<MeetingUser> list) {
        String sendXml = buildConferenceStatusXml(conferenceIndex);

        FrameBuffer response = new FrameBuffer();
        int result = sendXmlRequest(sendXml, response, Constant.CommandExtender, null);
        if (result != 0) {
            return result;
        }

        XmlKeyFinder.XmlPathStep[] nodeArr = new XmlKeyFinder.XmlPathStep[] {
                new XmlKeyFinder.XmlPathStep(new String[] { "Msg" }),
                new XmlKeyFinder.XmlPathStep(new String[] { "Cmd" }),
                new XmlKeyFinder.XmlPathStep(new String[] { "DstRes", null, "OptID",
                        "CTL_Extender_GetConferenceUserStatus" }),
                new XmlKeyFinder.XmlPathStep(new String[] { "Param" }),
                new XmlKeyFinder.XmlPathStep(new String[] { "ConferenceUserStatus" }),
                new XmlKeyFinder.XmlPathStep(new String[] { "User" })
        };

        int offsetResponse = 0;
        if (isPlatformMode()) {
            offsetResponse = Constant.MSG_HEAD_LEN_PLATFORM;
        } else {
            offsetResponse = Constant.MSG_HEAD_LEN_PEERUNIT;
        }
        // The window moves past the head for the current mode, e.g. offset 0 and length 300 with a
        // head of H bytes become offset H and length 300 - H.
        response.offset = response.offset + offsetResponse;
        response.length = response.length - offsetResponse;

        ArrayList<NamedNodeMap> listNamedNodeMap = XmlKeyFinder.findAll(response.data,
                response.offset, response.length, nodeArr);
        if (listNamedNodeMap != null && listNamedNodeMap.size() > 0) {
            for (int i = 0; i < listNamedNodeMap.size(); i++) {
                MeetingUser meetingUser = new MeetingUser();
                XmlKeyFinder.fillFields(meetingUser, listNamedNodeMap.get(i));
                list.add(meetingUser);
            }
        }
        return result;
    }

    /**
     * Same flow as queryConferenceUsers with the UserStatus path, filling BindingUser objects.
     */
    public int queryUsersStatus(int offset, List<BindingUser> list) {
        String sendXml = buildUsersStatusXml(offset);

        FrameBuffer response = new FrameBuffer();
        int result = sendXmlRequest(sendXml, response, Constant.CommandExtender, null);
        if (result != 0) {
            return result;
        }

        XmlKeyFinder.XmlPathStep[] nodeArr = new XmlKeyFinder.XmlPathStep[] {
                new XmlKeyFinder.XmlPathStep(new String[] { "Msg" }),
                new XmlKeyFinder.XmlPathStep(new String[] { "Cmd" }),
                new XmlKeyFinder.XmlPathStep(new String[] { "DstRes", null, "OptID",
                        "CTL_Extender_GetUsersStatus" }),
                new XmlKeyFinder.XmlPathStep(new String[] { "Param" }),
                new XmlKeyFinder.XmlPathStep(new String[] { "UserStatus" }),
                new XmlKeyFinder.XmlPathStep(new String[] { "User" })
        };

        int offsetResponse = 0;
        if (isPlatformMode()) {
            offsetResponse = Constant.MSG_HEAD_LEN_PLATFORM;
        } else {
            offsetResponse = Constant.MSG_HEAD_LEN_PEERUNIT;
        }
        response.offset = response.offset + offsetResponse;
        response.length = response.length - offsetResponse;

        ArrayList<NamedNodeMap> listNamedNodeMap = XmlKeyFinder.findAll(response.data,
                response.offset, response.length, nodeArr);
        if (listNamedNodeMap != null && listNamedNodeMap.size() > 0) {
            for (int i = 0; i < listNamedNodeMap.size(); i++) {
                BindingUser bindingUser = new BindingUser();
                XmlKeyFinder.fillFields(bindingUser, listNamedNodeMap.get(i));
                list.add(bindingUser);
            }
        }
        return result;
    }

    /**
     * Builds CTL_Extender_CreateConference with the conference fields as Param attributes, the
     * password as lowercase MD5 hex, and one User with empty Operator per name in users.
     */
    private static String buildCreateConferenceXml(String conferenceName,
            String conferencePwd, String creator, String appointTime, String beginTime,
            int maxDuration, int level, boolean record, int orgIndex, String[] users) {
        XmlSerializer serializer = Xml.newSerializer();
        StringWriter writer = new StringWriter();
        try {
            serializer.setOutput(writer);
            serializer.startDocument("UTF-8", null);
            serializer.startTag("", "Msg");
            serializer.attribute("", "Name", "CUCommonMsgReq");

            serializer.startTag("", "Cmd");
            serializer.attribute("", "Type", "CTL");
            serializer.attribute("", "Prio", "255");

            serializer.startTag("", "DstRes");
            serializer.attribute("", "Type", "SP");
            serializer.attribute("", "Idx", "0");
            serializer.attribute("", "OptID", "CTL_Extender_CreateConference");

            serializer.startTag("", "Param");

            serializer.attribute("", "Name", conferenceName);
            String strMD5Psw = Md5Utils.md5HexLower(conferencePwd);
            serializer.attribute("", "Password", strMD5Psw);
            serializer.attribute("", "AppointTime", appointTime);
            serializer.attribute("", "BeginTime", beginTime);
            serializer.attribute("", "Creator", creator);
            serializer.attribute("", "MaxDuration", Integer.toString(maxDuration));
            serializer.attribute("", "Level", Integer.toString(level));
            serializer.attribute("", "Record", record ? "1" : "0");
            serializer.attribute("", "OrgIndex", Integer.toString(orgIndex));

            serializer.startTag("", "Users");
            for (int i = 0; i < users.length; i++) {
                serializer.startTag("", "User");
                serializer.attribute("", "Name", users[i]);
                serializer.attribute("", "Operator", "");
                serializer.endTag("", "User");
            }
            serializer.endTag("", "Users");

            serializer.endTag("", "Param");

            serializer.endTag("", "DstRes");
            serializer.endTag("", "Cmd");
            serializer.endTag("", "Msg");
            serializer.endDocument();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return writer.toString();
    }

    /**
     * Unlike creation, the password is sent exactly as given.
     */
    private static String buildInviteConferenceXml(int conferenceIndex,
            String conferencePwd, String userName, String operator) {
        XmlSerializer serializer = Xml.newSerializer();
        StringWriter writer = new StringWriter();
        try {
            serializer.setOutput(writer);
            serializer.startDocument("UTF-8", null);
            serializer.startTag("", "Msg");
            serializer.attribute("", "Name", "CUCommonMsgReq");

            serializer.startTag("", "Cmd");
            serializer.attribute("", "Type", "CTL");
            serializer.attribute("", "Prio", "255");

            serializer.startTag("", "DstRes");
            serializer.attribute("", "Type", "SP");
            serializer.attribute("", "Idx", "0");
            serializer.attribute("", "OptID", "CTL_Extender_Invite2Conference");

            serializer.startTag("", "Param");
            serializer.attribute("", "ConferenceIndex", String.valueOf(conferenceIndex));
            serializer.attribute("", "Password", conferencePwd);
            serializer.attribute("", "UserName", userName);
            serializer.attribute("", "Operator", operator);
            serializer.endTag("", "Param");
            serializer.endTag("", "DstRes");
            serializer.endTag("", "Cmd");
            serializer.endTag("", "Msg");
            serializer.endDocument();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return writer.toString();
    }

    /**
     * Writes the new index into pConferenceIndex[0], or -1 when the send fails or ConferenceIndex
     * is missing or not a number; the returned code reflects only the send.
     */
    public int createConference(String conferenceName, String conferencePwd,
            String creator, String appointTime, String beginTime, int maxDuration,
            int level, boolean record, int orgIndex, String[] users, int[] pConferenceIndex) {
        String sendXml = buildCreateConferenceXml(conferenceName, conferencePwd,
                creator, appointTime, beginTime, maxDuration, level, record,
                orgIndex, users);

        FrameBuffer response = new FrameBuffer();
        int result = sendXmlRequest(sendXml, response, Constant.CommandExtender, null);
        if (result != 0) {
            pConferenceIndex[0] = -1;
            return result;
        }

        XmlKeyFinder.XmlPathStep[] nodeArr = new XmlKeyFinder.XmlPathStep[] {
                new XmlKeyFinder.XmlPathStep(new String[] { "Msg" }),
                new XmlKeyFinder.XmlPathStep(new String[] { "Cmd" }),
                new XmlKeyFinder.XmlPathStep(new String[] { "DstRes", null, "OptID",
                        "CTL_Extender_CreateConference" }),
                new XmlKeyFinder.XmlPathStep(new String[] { "Param", "ConferenceIndex" })
        };

        int offsetResponse = 0;
        if (isPlatformMode()) {
            offsetResponse = Constant.MSG_HEAD_LEN_PLATFORM;
        } else {
            offsetResponse = Constant.MSG_HEAD_LEN_PEERUNIT;
        }
        response.offset = response.offset + offsetResponse;
        response.length = response.length - offsetResponse;

        String receiveKeyValue = XmlKeyFinder.findValue(response.data,
                response.offset, response.length, nodeArr);
        if (receiveKeyValue != null) {
            try {
                pConferenceIndex[0] = Integer.parseInt(receiveKeyValue);
            } catch (Exception e1) {
                pConferenceIndex[0] = -1;
            }
            return result;
        } else {
            pConferenceIndex[0] = -1;
            return result;
        }
    }

    /**
     * Returns the DstRes ErrorCode of the CTL_Extender_Invite2Conference reply, or -1 when the
     * send fails or no ErrorCode is found; a non-numeric code throws.
     */
    public int inviteToConference(int conferenceIndex, String conferencePwd,
            String userName, String operator) {
        int backValue = -1;
        String sendXml = buildInviteConferenceXml(conferenceIndex, conferencePwd,
                userName, operator);

        FrameBuffer response = new FrameBuffer();
        int result = sendXmlRequest(sendXml, response, Constant.CommandExtender, null);
        if (result != 0) {
            return backValue;
        }

        XmlKeyFinder.XmlPathStep[] nodeArr = new XmlKeyFinder.XmlPathStep[] {
                new XmlKeyFinder.XmlPathStep(new String[] { "Msg" }),
                new XmlKeyFinder.XmlPathStep(new String[] { "Cmd" }),
                new XmlKeyFinder.XmlPathStep(new String[] { "DstRes", "ErrorCode", "OptID",
                        "CTL_Extender_Invite2Conference" })
        };

        int offsetResponse = 0;
        if (isPlatformMode()) {
            offsetResponse = Constant.MSG_HEAD_LEN_PLATFORM;
        } else {
            offsetResponse = Constant.MSG_HEAD_LEN_PEERUNIT;
        }
        response.offset = response.offset + offsetResponse;
        response.length = response.length - offsetResponse;

        String receiveKeyValue = XmlKeyFinder.findValue(response.data,
                response.offset, response.length, nodeArr);
        if (receiveKeyValue == null) {
            return -1;
        } else {
            backValue = Integer.parseInt(receiveKeyValue);
            return backValue;
        }
    }

    /**
     * Like sendRequest but takes ready XML text, encoded with the platform default charset; 16385
     * without a connection.
     */
    public int sendXmlRequest(String xmlString, FrameBuffer response, byte dstType, String dstID) {
        byte[] request = xmlString.getBytes();
        byte[] dstId = (dstID == null ? null : dstID.getBytes());
        NetConnection conn = connection;
        return (conn != null ? conn.sendAndWait(request, dstType, dstId, response)
                : 16385);
    }
}
