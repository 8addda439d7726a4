/*
 * Stands in for the video platform that SDK A (com.selravia, McuCsActivity) logs in to. It is not
 * a platform: it speaks only what the SDK's client sends and reads, on the stand-in host
 * (StandInServer.HOST, from powermonitor.host) at one port.
 * <ul>
 * <li>login: "POST ../CUIServer" form, a 32-byte challenge, the md5 answer checked against the
 * seeded account, then unencrypted session parameters in platform mode (80-byte headers);</li>
 * <li>XML commands, answered with the same transaction number: the domain road, the resources of
 * the seeded devices (online or offline), the stream token, the talk token, PTZ commands and the
 * PTZ speed;</li>
 * <li>the dispatch connection ("POST /DispatchServer.cgi" with the token), which sends the
 * device's video as generated H.264-shaped frames in the SDK's packet framing; with a talk token it
 * is the talk channel, which takes the phone's packets.</li>
 * </ul>
 * StandInServer starts it with the back end's devices of video class 0. Every request it handles is
 * logged in requests(), for tests.
 */
package com.evtevia.jysoft.powermonitor.stub.video;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

public class VideoPlatformStandIn {
    private static final int HEAD_LEN = 80;
    private static final int WIDTH = 352;
    private static final int HEIGHT = 288;
    static final int FRAME_INTERVAL_MS = 200;
    private static final int MAX_PACKET = 1400;

    static class Device {
        final String puid;
        final String name;
        volatile boolean online;
        volatile int ptzSpeed = 5;

        Device(String puid, String name, boolean online) {
            this.puid = puid;
            this.name = name;
            this.online = online;
        }
    }

    private final int port;
    private final String user;
    private final String password;
    private final String epid;
    private final Map<String, Device> devices = Collections.synchronizedMap(new LinkedHashMap<String, Device>());
    private final Map<String, Device> tokens = Collections.synchronizedMap(new LinkedHashMap<String, Device>());
    private final Set<String> talks = Collections.synchronizedSet(new HashSet<String>());
    private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    private final List<Socket> sockets = Collections.synchronizedList(new ArrayList<Socket>());
    private static final SecureRandom random = new SecureRandom();
    private volatile ServerSocket server;

    public VideoPlatformStandIn(int port, String user, String password, String epid) {
        this.port = port;
        this.user = user;
        this.password = password;
        this.epid = epid;
    }

    public void seedDevice(String puid, String name, boolean online) {
        devices.put(puid, new Device(puid, name, online));
    }

    public List<String> requests() {
        synchronized (requests) {
            return new ArrayList<String>(requests);
        }
    }

    public void start() throws IOException {
        ServerSocket ss = new ServerSocket();
        ss.setReuseAddress(true);
        ss.bind(new java.net.InetSocketAddress(InetAddress.getByName(com.evtevia.jysoft.powermonitor.stub.StandInServer.HOST), port));
        server = ss;
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                acceptLoop();
            }
        }, "VideoPlatformStandIn");
        t.setDaemon(true);
        t.start();
    }

    public void stop() {
        ServerSocket ss = server;
        server = null;
        try {
            if (ss != null) {
                ss.close();
            }
        } catch (IOException e) {
            // closing
        }
        synchronized (sockets) {
            for (Socket s : sockets) {
                try {
                    s.close();
                } catch (IOException e) {
                    // closing
                }
            }
            sockets.clear();
        }
    }

    private void acceptLoop() {
        ServerSocket ss;
        while ((ss = server) != null) {
            try {
                final Socket s = ss.accept();
                sockets.add(s);
                Thread t = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            serve(s);
                        } catch (Exception e) {
                            // the peer went away
                        } finally {
                            try {
                                s.close();
                            } catch (IOException e) {
                                // closing
                            }
                            sockets.remove(s);
                        }
                    }
                }, "VideoPlatformStandIn-conn");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket s) throws Exception {
        DataInputStream in = new DataInputStream(s.getInputStream());
        OutputStream out = s.getOutputStream();
        String head = readHttpHead(in);
        Map<String, String> form = parseForm(readBody(in, head));
        String requestLine = head.substring(0, head.indexOf("\r\n"));
        if (requestLine.contains("/CUIServer")) {
            if (login(in, out, form)) {
                session(in, out);
            }
        } else if (requestLine.contains("/DispatchServer.cgi")) {
            dispatch(in, out, form);
        }
    }

    // ---------------------------------------------------------------- login

    private boolean login(DataInputStream in, OutputStream out, Map<String, String> form) throws Exception {
        requests.add("login " + form.get("UserID") + " " + form.get("EPID"));
        byte[] challenge = new byte[32];
        random.nextBytes(challenge);
        ByteBuffer hello = ByteBuffer.allocate(36);
        hello.putInt(0).put(challenge);
        out.write(hello.array());
        out.flush();

        byte[] answer = new byte[16];
        in.readFully(answer);
        byte[] expected = md5(concat(challenge, md5(password.getBytes(StandardCharsets.UTF_8))));
        boolean ok = MessageDigest.isEqual(expected, answer) && user.equals(form.get("UserID"))
                && epid.equals(form.get("EPID"));
        if (!ok) {
            ByteBuffer refused = ByteBuffer.allocate(4);
            refused.putInt(1);
            out.write(refused.array());
            out.flush();
            return false;
        }
        // result, parameter length, then: keep-alive 10 s, receive timeout 30 s, platform mode,
        // not encrypted, protocol version 1, flags, parameter code, 28-byte CUID.
        ByteBuffer params = ByteBuffer.allocate(8 + 40);
        params.putInt(0).putInt(40);
        params.putShort((short) 10).putShort((short) 30);
        params.put((byte) 1).put((byte) 0).put((byte) 1).put((byte) 0);
        params.putInt(0);
        byte[] cuid = ("CU" + (100000 + random.nextInt(900000))).getBytes(StandardCharsets.UTF_8);
        params.put(cuid).put(new byte[28 - cuid.length]);
        out.write(params.array());
        out.flush();
        return true;
    }

    private void session(DataInputStream in, OutputStream out) throws Exception {
        byte[] head = new byte[HEAD_LEN];
        while (true) {
            in.readFully(head);
            ByteBuffer h = ByteBuffer.wrap(head);
            if (h.get(0) != 37 || h.get(1) != 7) {
                return;
            }
            byte packType = h.get(3);
            byte msgType = h.get(4);
            int tranNo = h.getInt(8);
            int msgLen = h.getInt(12);
            byte[] body = new byte[msgLen];
            in.readFully(body);
            if (packType == 2) {
                write(out, packet((byte) 2, (byte) 1, 0, null));
                continue;
            }
            if (packType != 1 || msgType != 1) {
                continue;
            }
            String dstId = new String(head, 32, 48, StandardCharsets.UTF_8).trim();
            int end = body.length;
            while (end > 0 && body[end - 1] == 0) {
                end--;
            }
            Document reply = handle(parse(body, end), dstId);
            if (reply != null) {
                write(out, packet((byte) 1, (byte) 2, tranNo, toBytes(reply)));
            }
        }
    }

    private static synchronized void write(OutputStream out, byte[] data) throws IOException {
        out.write(data);
        out.flush();
    }

    private static byte[] packet(byte packType, byte msgType, int tranNo, byte[] xml) {
        int len = 0;
        if (xml != null) {
            len = xml.length + 1;
            if (len % 8 != 0) {
                len += 8 - len % 8;
            }
        }
        ByteBuffer b = ByteBuffer.allocate(HEAD_LEN + len);
        b.put((byte) 37).put((byte) 7).put((byte) 0).put(packType).put(msgType);
        b.position(8);
        b.putInt(tranNo).putInt(len);
        b.position(HEAD_LEN);
        if (xml != null) {
            b.put(xml);
        }
        return b.array();
    }

    // ---------------------------------------------------------------- commands

    private Document handle(Document req, String dstId) throws Exception {
        Element msg = req.getDocumentElement();
        Element cmd = child(msg, "Cmd");
        if (cmd == null) {
            return null;
        }
        Document rsp = newDocument();
        Element rmsg = rsp.createElement("Msg");
        rsp.appendChild(rmsg);
        String name = msg.getAttribute("Name");
        rmsg.setAttribute("Name", name.endsWith("Req") ? name.substring(0, name.length() - 3) + "Rsp" : name);
        Element rcmd = rsp.createElement("Cmd");
        rmsg.appendChild(rcmd);
        rcmd.setAttribute("Type", cmd.getAttribute("Type"));
        rcmd.setAttribute("NUErrorCode", "0");

        String cmdOpt = cmd.getAttribute("OptID");
        if ("CTL_CUI_QueryDomainRoad".equals(cmdOpt)) {
            requests.add("QueryDomainRoad");
            rcmd.setAttribute("OptID", cmdOpt);
            Element sets = rsp.createElement("DomainRoadSets");
            sets.setAttribute("SystemName", "视频平台");
            sets.setAttribute("SystemDescription", "");
            rcmd.appendChild(sets);
            return rsp;
        }
        if ("CTL_CUI_QueryPUIDRes".equals(cmdOpt)) {
            rcmd.setAttribute("OptID", cmdOpt);
            for (Element p = child(cmd, "PUID"); p != null; p = next(p, "PUID")) {
                String puid = p.getTextContent();
                requests.add("QueryPUIDRes " + puid);
                Device d = devices.get(puid);
                if (d != null) {
                    rcmd.appendChild(resources(rsp, d));
                }
            }
            return rsp;
        }

        Element objSets = child(msg, "ObjSets");
        Element obj = objSets == null ? null : child(objSets, "Res");
        for (Element dst = child(cmd, "DstRes"); dst != null; dst = next(dst, "DstRes")) {
            String opt = dst.getAttribute("OptID");
            Element rdst = rsp.createElement("DstRes");
            rcmd.appendChild(rdst);
            rdst.setAttribute("Type", dst.getAttribute("Type"));
            rdst.setAttribute("Idx", dst.getAttribute("Idx"));
            rdst.setAttribute("OptID", opt);
            String error = "0";
            if (("CTL_SCHEDULER_StartStream".equals(opt) || "CTL_SCHEDULER_StartTalk".equals(opt)) && obj != null) {
                String puid = obj.getAttribute("ObjID");
                requests.add(opt.substring("CTL_SCHEDULER_".length()) + " " + puid + " " + obj.getAttribute("Type") + " "
                        + obj.getAttribute("Idx"));
                Device d = devices.get(puid);
                if (d == null || !d.online) {
                    error = "-1";
                } else {
                    String token = Long.toHexString(random.nextLong() & Long.MAX_VALUE);
                    tokens.put(token, d);
                    if (opt.endsWith("Talk")) {
                        talks.add(token);
                    }
                    Element param = rsp.createElement("Param");
                    param.setAttribute("IP", com.evtevia.jysoft.powermonitor.stub.StandInServer.HOST);
                    param.setAttribute("Port", String.valueOf(port));
                    param.setAttribute("Token", token);
                    rdst.appendChild(param);
                }
            } else if (opt.startsWith("CTL_PTZ_") || "CFG_PTZ_Speed".equals(opt)) {
                Device d = devices.get(dstId);
                if (d == null || !d.online) {
                    error = "-1";
                } else if ("CFG_PTZ_Speed".equals(opt)) {
                    String type = cmd.getAttribute("Type");
                    Element p = child(dst, "Param");
                    if ("SET".equals(type) && p != null) {
                        d.ptzSpeed = Integer.parseInt(p.getAttribute("Value"));
                    }
                    requests.add("PTZSpeed " + type + " " + dstId + " " + d.ptzSpeed);
                    Element param = rsp.createElement("Param");
                    param.setAttribute("Value", String.valueOf(d.ptzSpeed));
                    rdst.appendChild(param);
                } else {
                    requests.add("PTZ " + dstId + " " + dst.getAttribute("Idx") + " " + opt);
                }
            } else {
                requests.add("unsupported " + opt);
                error = "-1";
            }
            rdst.setAttribute("ErrorCode", error);
        }
        return rsp;
    }

    private Element resources(Document doc, Device d) {
        Element pu = doc.createElement("PUID");
        pu.setAttribute("PUID", d.puid);
        pu.setAttribute("Enable", "1");
        pu.setAttribute("Online", d.online ? "1" : "0");
        String[][] res = {{"SELF", d.name}, {"IV", "摄像头"}, {"IA", "伴音"}, {"OA", "喊话"}, {"PTZ", "云台"}};
        for (String[] r : res) {
            Element e = doc.createElement("Res");
            e.setAttribute("Type", r[0]);
            e.setAttribute("Idx", "0");
            e.setAttribute("Name", r[1]);
            e.setAttribute("Desc", r[1]);
            e.setAttribute("Enable", "1");
            pu.appendChild(e);
        }
        return pu;
    }

    // ---------------------------------------------------------------- dispatch

    private void dispatch(final InputStream in, OutputStream out, Map<String, String> form) throws Exception {
        Device d = tokens.remove(form.get("Token"));
        if (d == null) {
            requests.add("dispatch refused");
            out.write(1);
            out.flush();
            return;
        }
        requests.add("dispatch " + d.puid);
        out.write(0);
        out.flush();
        if (talks.remove(form.get("Token"))) {
            // The talk channel: the phone's packets (its voice when it sends, heartbeats) are read and dropped.
            requests.add("talk " + d.puid);
            byte[] buf = new byte[256];
            while (in.read(buf) >= 0) {
                // dropped
            }
            return;
        }
        // The client's 8-byte heartbeats are read and dropped.
        Thread drain = new Thread(new Runnable() {
            @Override
            public void run() {
                byte[] buf = new byte[256];
                try {
                    while (in.read(buf) >= 0) {
                        // heartbeat
                    }
                } catch (IOException e) {
                    // closed
                }
            }
        }, "VideoPlatformStandIn-drain");
        drain.setDaemon(true);
        drain.start();
        long start = System.currentTimeMillis();
        for (int n = 0; server != null && d.online; n++) {
            boolean key = n % 10 == 0;
            write(out, packets(frame(n, System.currentTimeMillis() - start, key), key));
            Thread.sleep(FRAME_INTERVAL_MS);
        }
    }

    /**
     * One video frame as the client reassembles it: control head, time head, video head (width,
     * height), algorithm head (id 9, H.264), then the elementary stream. Little-endian.
     */
    static byte[] frame(int n, long ts, boolean key) {
        ByteArrayOutputStream es = new ByteArrayOutputStream();
        if (key) {
            nal(es, 0x67, 16);
            nal(es, 0x68, 4);
            nal(es, 0x65, 1500);
        } else {
            nal(es, 0x41, 400);
        }
        byte[] stream = es.toByteArray();
        ByteBuffer b = ByteBuffer.allocate(48 + stream.length).order(ByteOrder.LITTLE_ENDIAN);
        b.put((byte) 0).put((byte) 0xFF).putShort((short) n).put((byte) 1).put((byte) 0).putShort((short) 0);
        b.putInt((int) (System.currentTimeMillis() / 1000)).putInt((int) ts);
        b.put((byte) (key ? 1 : 0)).put((byte) 0).putShort((short) 0);
        b.putShort((short) WIDTH).putShort((short) HEIGHT);
        b.position(36);
        b.put((byte) 9);
        b.position(48);
        b.put(stream);
        return b.array();
    }

    private static void nal(ByteArrayOutputStream es, int type, int size) {
        byte[] payload = new byte[size];
        random.nextBytes(payload);
        for (int i = 0; i < payload.length; i++) {
            if (payload[i] == 0) {
                payload[i] = 1;
            }
        }
        es.write(0);
        es.write(0);
        es.write(0);
        es.write(1);
        es.write(type);
        es.write(payload, 0, payload.length);
    }

    /** Splits a frame into packets: 8-byte head (3, 0, length, BOF, EOF, key, 0) and payload. */
    private static byte[] packets(byte[] frame, boolean key) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int max = MAX_PACKET - 8;
        for (int off = 0; off < frame.length; off += max) {
            int len = Math.min(max, frame.length - off);
            ByteBuffer h = ByteBuffer.allocate(8);
            h.put((byte) 3).put((byte) 0).putShort((short) len);
            h.put((byte) (off == 0 ? 1 : 0)).put((byte) (off + len == frame.length ? 1 : 0));
            h.put((byte) (key ? 1 : 0)).put((byte) 0);
            out.write(h.array(), 0, 8);
            out.write(frame, off, len);
        }
        return out.toByteArray();
    }

    // ---------------------------------------------------------------- helpers

    private static String readHttpHead(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) >= 0) {
            b.write(c);
            String s = b.toString("UTF-8");
            if (s.endsWith("\r\n\r\n")) {
                return s;
            }
        }
        throw new IOException("closed");
    }

    private static String readBody(DataInputStream in, String head) throws IOException {
        int i = head.indexOf("Content-Length:");
        if (i < 0) {
            return "";
        }
        int len = Integer.parseInt(head.substring(i + 15, head.indexOf("\r\n", i)).trim());
        byte[] body = new byte[len];
        in.readFully(body);
        return new String(body, StandardCharsets.UTF_8);
    }

    private static Map<String, String> parseForm(String body) {
        Map<String, String> form = new LinkedHashMap<String, String>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(pair.substring(0, eq), pair.substring(eq + 1));
            }
        }
        return form;
    }

    private static Document newDocument() throws Exception {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
    }

    private static Document parse(byte[] body, int len) throws Exception {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(body, 0, len));
    }

    private static byte[] toBytes(Document doc) throws Exception {
        Transformer t = TransformerFactory.newInstance().newTransformer();
        t.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
        StringWriter w = new StringWriter();
        t.transform(new DOMSource(doc), new StreamResult(w));
        return w.toString().getBytes(StandardCharsets.UTF_8);
    }

    private static Element child(Node parent, String name) {
        for (Node c = parent.getFirstChild(); c != null; c = c.getNextSibling()) {
            if (c instanceof Element && name.equals(c.getNodeName())) {
                return (Element) c;
            }
        }
        return null;
    }

    private static Element next(Node node, String name) {
        for (Node c = node.getNextSibling(); c != null; c = c.getNextSibling()) {
            if (c instanceof Element && name.equals(c.getNodeName())) {
                return (Element) c;
            }
        }
        return null;
    }

    private static byte[] md5(byte[] data) throws Exception {
        return MessageDigest.getInstance("MD5").digest(data);
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] r = new byte[a.length + b.length];
        System.arraycopy(a, 0, r, 0, a.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }
}
