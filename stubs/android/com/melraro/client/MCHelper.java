/*
 * Stand-in for com.melraro.client.MCHelper of the video SDK's client library (not in the tree):
 * the static facade that logs in to the video platform (or a single device) and asks it for
 * devices, streams and PTZ moves. The platform's protocol is not shown in the tree, so this is a
 * plain stand-in: the platform is kept in memory here. StandInServer seeds it with the back end's
 * devices (seedServer, seedDevice); a test reads what was asked of it (requests()), and the data
 * channel stand-in asks which stream a token stands for (stream()).
 *
 * Result codes of the stand-in: 0 OK, E_CONNECT no server at that address, E_AUTH wrong user or
 * password, E_NO_RES unknown device or resource, E_OFFLINE device offline, E_SESSION session
 * not open.
 */
package com.melraro.client;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import com.melraro.channel.MC;
import com.melraro.channel.TSChannel;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

public class MCHelper {

    public static final int E_CONNECT = -1;
    public static final int E_AUTH = -2;
    public static final int E_NO_RES = -3;
    public static final int E_OFFLINE = -4;
    public static final int E_SESSION = -5;

    public static class ResInfo implements Parcelable {
        private final String mPuid;
        private final String mResType;
        private final int mIdx;

        public ResInfo(String puid, String resType, int idx) {
            mPuid = puid;
            mResType = resType;
            mIdx = idx;
        }

        public String getPuid() {
            return mPuid;
        }

        public int getIdx() {
            return mIdx;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(mPuid);
            dest.writeString(mResType);
            dest.writeInt(mIdx);
        }

        public static final Creator<ResInfo> CREATOR = new Creator<ResInfo>() {
            @Override
            public ResInfo createFromParcel(Parcel in) {
                return new ResInfo(in.readString(), in.readString(), in.readInt());
            }

            @Override
            public ResInfo[] newArray(int size) {
                return new ResInfo[size];
            }
        };
    }

    public static class StreamInfo {
        public String mIP;
        public int mPort;
        public String mToken;
        public String mInPrivatePassword;
    }

    public static class GPSDataInfo implements Parcelable {
        public String mPuid;
        public int mUTC;
        public double mLng, mLat;
        public float mBearing, mSpeed;
        public int mAlt;
        public char mState;
        public int mMaxSpeed, mMinSpeed;

        public GPSDataInfo() {
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(mPuid);
            dest.writeInt(mUTC);
            dest.writeDouble(mLng);
            dest.writeDouble(mLat);
            dest.writeFloat(mBearing);
            dest.writeFloat(mSpeed);
            dest.writeInt(mAlt);
            dest.writeInt(mState);
            dest.writeInt(mMaxSpeed);
            dest.writeInt(mMinSpeed);
        }

        public static final Creator<GPSDataInfo> CREATOR = new Creator<GPSDataInfo>() {
            @Override
            public GPSDataInfo createFromParcel(Parcel in) {
                GPSDataInfo d = new GPSDataInfo();
                d.mPuid = in.readString();
                d.mUTC = in.readInt();
                d.mLng = in.readDouble();
                d.mLat = in.readDouble();
                d.mBearing = in.readFloat();
                d.mSpeed = in.readFloat();
                d.mAlt = in.readInt();
                d.mState = (char) in.readInt();
                d.mMaxSpeed = in.readInt();
                d.mMinSpeed = in.readInt();
                return d;
            }

            @Override
            public GPSDataInfo[] newArray(int size) {
                return new GPSDataInfo[size];
            }
        };
    }

    // ------------------------------------------------------------------ stand-in state

    static class Device {
        String puid;
        String name;
        boolean online;
        int cameras;
    }

    private static class Server {
        String addr;
        int port;
        String user;
        String password;
        String epid;
        boolean platform;
        String name;
    }

    /**
     * The session handed out by login; logout, stopLoop and delete close it.
     */
    private static class Session extends MC {
        final Context context;
        volatile boolean closed;

        Session(Context context, String addr, int port, boolean platform) {
            super(addr, port, platform);
            this.context = context;
        }

        @Override
        public void stopLoop() {
            closed = true;
        }

        @Override
        public void delete() {
            closed = true;
        }
    }

    private static Server sServer;
    private static final LinkedHashMap<String, Device> sDevices = new LinkedHashMap<String, Device>();
    private static final HashMap<String, String> sParams = new HashMap<String, String>();
    private static final HashMap<String, String> sStreams = new HashMap<String, String>();
    private static final List<String> sRequests = Collections.synchronizedList(new ArrayList<String>());
    private static final ArrayList<Session> sSessions = new ArrayList<Session>();
    private static int sToken;

    /**
     * Puts the platform (or, with platform false, a single device whose unit is the first seeded
     * device) at addr:port with one account.
     */
    public static synchronized void seedServer(String addr, int port, String user, String password,
            String epid, boolean platform, String name) {
        Server s = new Server();
        s.addr = addr;
        s.port = port;
        s.user = user;
        s.password = password;
        s.epid = epid;
        s.platform = platform;
        s.name = name;
        sServer = s;
    }

    public static synchronized void seedDevice(String puid, String name, boolean online, int cameras) {
        Device d = new Device();
        d.puid = puid;
        d.name = name;
        d.online = online;
        d.cameras = cameras;
        sDevices.put(puid, d);
    }

    /**
     * Changes a device's online state and pushes the matching event to every open session, as
     * the platform does.
     */
    public static void setOnline(String puid, boolean online) {
        ArrayList<Session> sessions;
        synchronized (MCHelper.class) {
            Device d = sDevices.get(puid);
            if (d == null) {
                return;
            }
            d.online = online;
            sessions = new ArrayList<Session>(sSessions);
        }
        for (Session s : sessions) {
            if (!s.closed) {
                Intent i = new Intent("action_receive_event");
                i.putExtra("extra_event_body", "<Event ID=\"" + (online ? "E_PU_Online" : "E_PU_Offline")
                        + "\" SrcID=\"" + puid + "\"/>");
                LocalBroadcastManager.getInstance(s.context).sendBroadcast(i);
            }
        }
    }

    /**
     * Everything asked of the stand-in, one line per request, oldest first.
     */
    public static List<String> requests() {
        synchronized (sRequests) {
            return new ArrayList<String>(sRequests);
        }
    }

    public static synchronized void reset() {
        sServer = null;
        sDevices.clear();
        sParams.clear();
        sStreams.clear();
        sRequests.clear();
        sSessions.clear();
        sToken = 0;
    }

    static synchronized ArrayList<Device> devices() {
        return new ArrayList<Device>(sDevices.values());
    }

    static synchronized Device device(String puid) {
        return puid == null ? null : sDevices.get(puid);
    }

    static PeerUnit newPeerUnit(Device d) {
        PeerUnit pu = new PeerUnit();
        pu.mPuid = d.puid;
        pu.mName = d.name;
        pu.mOnline = d.online;
        return pu;
    }

    static void fillRes(PeerUnit pu, Device d) {
        pu.mChildren.clear();
        for (int i = 0; i < d.cameras; i++) {
            InputVideo iv = new InputVideo();
            iv.mPuid = d.puid;
            iv.mResIdx = i;
            iv.mName = d.name + "-" + i;
            iv.mOnline = d.online;
            pu.mChildren.add(iv);
        }
    }

    /**
     * Logs the request and tells whether the session may be used.
     */
    static int check(TSChannel mc, String request) {
        sRequests.add(request);
        if (!(mc instanceof Session) || ((Session) mc).closed) {
            return E_SESSION;
        }
        return 0;
    }

    private static int checkRes(TSChannel mc, String request, String puid, String resType, int idx) {
        int result = check(mc, request);
        if (result == 0) {
            Device d = device(puid);
            if (d == null || (("IV".equals(resType) && idx >= d.cameras) || idx < 0)) {
                result = E_NO_RES;
            } else if (!d.online) {
                result = E_OFFLINE;
            }
        }
        return result;
    }

    private static int openStream(TSChannel mc, String kind, ResInfo ri, StreamInfo si, boolean pullMode,
            int streamId) {
        int result = checkRes(mc, kind + " " + ri.mPuid + " " + ri.mResType + " " + ri.mIdx + " stream="
                + streamId + " pull=" + pullMode, ri.mPuid, ri.mResType, ri.mIdx);
        if (result == 0) {
            MC.Info info = ((MC) mc).getInfo();
            si.mIP = info.mAddr;
            si.mPort = info.mPort;
            synchronized (MCHelper.class) {
                si.mToken = "TOKEN-" + (++sToken);
                sStreams.put(si.mToken, kind + " " + ri.mPuid);
            }
        }
        return result;
    }

    /**
     * The stream that a token handed out by a start call stands for, as "startStream PUID" (or
     * startTalk, ...), or null: what the data channel that the token opens asks the platform.
     */
    public static synchronized String stream(String token) {
        return sStreams.get(token);
    }

    // ------------------------------------------------------------------ the facade

    public static int startUp() {
        sRequests.add("startUp");
        return 0;
    }

    public static int login(Context context, String addr, int port, String user, String password,
            String epid, boolean fixAddr, MC[] out) throws InterruptedException {
        sRequests.add("login " + user + "@" + addr + ":" + port + " " + epid);
        synchronized (MCHelper.class) {
            Server s = sServer;
            if (s == null || !s.addr.equals(addr) || s.port != port) {
                return E_CONNECT;
            }
            if (!s.user.equals(user) || !s.password.equals(password) || !s.epid.equals(epid)) {
                return E_AUTH;
            }
            Session session = new Session(context.getApplicationContext(), addr, port, s.platform);
            sSessions.add(session);
            out[0] = session;
        }
        return 0;
    }

    public static void logout(MC mc) {
        sRequests.add("logout");
        if (mc instanceof Session) {
            ((Session) mc).closed = true;
            synchronized (MCHelper.class) {
                sSessions.remove(mc);
            }
        }
    }

    public static int getDomainRoad(MC mc, DomainRoadSets out) {
        int result = check(mc, "getDomainRoad");
        if (result == 0) {
            out.mSystemName = sServer.name;
        }
        return result;
    }

    /**
     * Direct device mode: the unit behind the session is the first seeded device.
     */
    public static int initPUID(PeerUnit pu, MC mc) {
        int result = check(mc, "initPUID");
        if (result == 0) {
            ArrayList<Device> devices = devices();
            if (devices.isEmpty()) {
                result = E_NO_RES;
            } else {
                Device d = devices.get(0);
                pu.mPuid = d.puid;
                pu.mName = d.name;
                pu.mOnline = d.online;
            }
        }
        return result;
    }

    public static int initPURes(PeerUnit pu, MC mc) {
        int result = check(mc, "initPURes " + pu.mPuid);
        if (result == 0) {
            Device d = device(pu.mPuid);
            if (d == null) {
                result = E_NO_RES;
            } else {
                fillRes(pu, d);
            }
        }
        return result;
    }

    public static int queryOnePU(MC mc, String puid, PeerUnit[] out) throws IOException, SAXException,
            ParserConfigurationException, InterruptedException {
        int result = check(mc, "queryOnePU " + puid);
        if (result == 0) {
            Device d = device(puid);
            if (d == null) {
                result = E_NO_RES;
            } else {
                PeerUnit pu = newPeerUnit(d);
                fillRes(pu, d);
                out[0] = pu;
            }
        }
        return result;
    }

    public static int turnPTZ(MC mc, String puid, int resIdx, int direction, int speed) {
        return checkRes(mc, "turnPTZ " + puid + " " + resIdx + " " + direction + " " + speed, puid, "PTZ",
                resIdx);
    }

    public static int turnPTZ(TSChannel mc, String puid, int resIdx, String optId) {
        return checkRes(mc, "turnPTZ " + puid + " " + resIdx + " " + optId, puid, "PTZ", resIdx);
    }

    public static int zoomPTZ(MC mc, String puid, int resIdx, int direction) {
        return checkRes(mc, "zoomPTZ " + puid + " " + resIdx + " " + direction, puid, "PTZ", resIdx);
    }

    public static int startStream(TSChannel mc, ResInfo ri, StreamInfo si, boolean pullMode, int streamId)
            throws InterruptedException, IOException {
        return openStream(mc, "startStream", ri, si, pullMode, streamId);
    }

    public static int startTranscodeStream(TSChannel mc, ResInfo ri, StreamInfo si, int streamId)
            throws InterruptedException, IOException {
        return openStream(mc, "startTranscodeStream", ri, si, false, streamId);
    }

    public static int startCall(TSChannel mc, ResInfo ri, StreamInfo si, boolean pullMode)
            throws InterruptedException, IOException {
        return openStream(mc, "startCall", ri, si, pullMode, 0);
    }

    public static int startTalk(TSChannel mc, ResInfo ri, StreamInfo si, boolean pullMode)
            throws InterruptedException, IOException {
        return openStream(mc, "startTalk", ri, si, pullMode, 0);
    }

    /**
     * The stand-in's devices name no audio decoders, so callers fall back to their default.
     */
    public static int getAudioDecoders(TSChannel mc, String puid, int resIdx, ArrayList<String> out)
            throws InterruptedException, IOException {
        return checkRes(mc, "getAudioDecoders " + puid + " " + resIdx, puid, "OA", resIdx);
    }

    public static int requestTokenPair(TSChannel mc, Bundle out) throws InterruptedException, IOException {
        int result = check(mc, "requestTokenPair");
        if (result == 0) {
            MC.Info info = ((MC) mc).getInfo();
            out.putString("IP", info.mAddr);
            out.putInt("Port", info.mPort);
            synchronized (MCHelper.class) {
                out.putString("Token1", "TOKEN-" + (++sToken));
                out.putString("Token2", "TOKEN-" + (++sToken));
            }
        }
        return result;
    }

    public static int voidFile(TSChannel mc, StoredFileInfo sfi, StreamInfo si, boolean pullMode)
            throws InterruptedException, IOException {
        return openStream(mc, "voidFile " + sfi.mID, new ResInfo(sfi.mSrcPuid, "ST", sfi.mSrcResIdx), si,
                pullMode, 0);
    }

    public static int setPlayCMD(TSChannel mc, String fileId, String optId, ResInfo ri)
            throws InterruptedException, IOException {
        return checkRes(mc, "setPlayCMD " + fileId + " " + optId, ri.mPuid, ri.mResType, ri.mIdx);
    }

    private static Element generateRoot(TSChannel mc, String type, String optId, ResInfo ri)
            throws ParserConfigurationException {
        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        Element msg = doc.createElement("Msg");
        doc.appendChild(msg);
        Element cmd = TSXMLHelper.createElement(msg, "Cmd", "Type", type, "PUID", ri.mPuid);
        return TSXMLHelper.createElement(cmd, "Res", "Type", ri.mResType, "Idx", ri.mIdx, "OptID", optId);
    }

    /**
     * The returned element is the resource's request; its parent is the command, to which further
     * resources may be added.
     */
    public static Element generateCommonGETRoot(TSChannel mc, String optId, ResInfo ri)
            throws ParserConfigurationException {
        return generateRoot(mc, "GET", optId, ri);
    }

    public static Element generateCommonSETRoot(TSChannel mc, String optId, ResInfo ri)
            throws ParserConfigurationException {
        return generateRoot(mc, "SET", optId, ri);
    }

    public static Element generateCommonCTLRoot(TSChannel mc, String optId, ResInfo ri, int streamId)
            throws ParserConfigurationException {
        Element res = generateRoot(mc, "CTL", optId, ri);
        res.setAttribute("StreamID", String.valueOf(streamId));
        return res;
    }

    /**
     * Answers a command built by generateCommon*Root. inOut[0] is the command or one of its
     * resources; on 0 it becomes the first answer's Param, whose parent is that answer
     * (Res Idx Error) followed by the other answers.
     */
    public static int requestCommonResp(Element[] inOut, byte dstType, String puid, Object extra, TSChannel mc)
            throws IOException, SAXException, ParserConfigurationException, InterruptedException {
        Element cmd = inOut[0];
        if ("Res".equals(cmd.getNodeName())) {
            cmd = (Element) cmd.getParentNode();
        }
        int result = checkRes(mc, "request " + cmd.getAttribute("Type") + " " + puid, puid, "", 0);
        if (result != 0) {
            return result;
        }
        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        Element reply = doc.createElement("Cmd");
        doc.appendChild(reply);
        Element first = null;
        for (Element r = TSXMLHelper.getFirstChildElement(cmd); r != null; r = TSXMLHelper.getNextSibling(r)) {
            String key = puid + "/" + r.getAttribute("Type") + "/" + r.getAttribute("Idx") + "/"
                    + r.getAttribute("OptID");
            sRequests.add(cmd.getAttribute("Type") + " " + key);
            Element answer = TSXMLHelper.createElement(reply, "Res", "Type", r.getAttribute("Type"),
                    "Idx", r.getAttribute("Idx"), "OptID", r.getAttribute("OptID"));
            Element param = TSXMLHelper.createElement(answer, "Param");
            synchronized (MCHelper.class) {
                if ("SET".equals(cmd.getAttribute("Type"))) {
                    Element p = TSXMLHelper.getFirstChildElement(r);
                    sParams.put(key, p == null ? "" : p.getAttribute("Value"));
                    answer.setAttribute("Error", "0");
                } else if (sParams.containsKey(key)) {
                    param.setAttribute("Value", sParams.get(key));
                    answer.setAttribute("Error", "0");
                } else {
                    answer.setAttribute("Error", String.valueOf(E_NO_RES));
                }
            }
            if (first == null) {
                first = param;
            }
        }
        inOut[0] = first;
        return first == null ? E_NO_RES : 0;
    }

    public static int requestNoResp(Element request, byte dstType, String puid, TSChannel mc)
            throws IOException, SAXException {
        return checkRes(mc, "request " + request.getAttribute("OptID") + " " + puid, puid, "", 0);
    }
}
