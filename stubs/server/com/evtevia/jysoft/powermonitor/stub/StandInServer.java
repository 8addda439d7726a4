/*
 * Stands in for the app's back end, which can't be had: the HTTP API under
 * /ScreenAndServices/control/mobileApi/ (port 20003) and the old /supervision/rest/mobileApi/ (port 20000),
 * the file store under /ScreenAndServices/sgccFiles/ and /ScreenAndServices/exptionImg/ (port 20003), and the
 * WebSocket push (port 20020), all on 127.0.0.1. State is kept in memory, seeded from stubs/server/seed.json
 * (system property powermonitor.seed names another file); every reply is computed from that state and the
 * request. Face recognition is an outside service that is not rebuilt: a photo is recognised only when it
 * shows the same image as a registered face (compared small, within a tolerance). Run standalone with main()
 * (from the project root, or pass the seed file), or start()/stop() it from tests. A run makes it push with
 * GET :20003/stub/push?type=1001|1002|alarm&user=<userName>[&workId=..&exceptionType=0..3].
 */
package com.evtevia.jysoft.powermonitor.stub;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.evtevia.jysoft.powermonitor.base.util.PasswordUtil;
import com.evtevia.jysoft.powermonitor.mcu.McuBaseActivity;
import com.evtevia.jysoft.powermonitor.stub.video.VideoPlatformStandIn;
import com.melraro.client.MCHelper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.java_websocket.WebSocket;
import org.java_websocket.drafts.Draft;
import org.java_websocket.exceptions.InvalidDataException;
import org.java_websocket.framing.CloseFrame;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.handshake.ServerHandshakeBuilder;
import org.java_websocket.server.WebSocketServer;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

import javax.imageio.ImageIO;

public class StandInServer {
    public static final String HOST = System.getProperty("powermonitor.host", "127.0.0.1");
    public static final int PORT_API = 20003, PORT_OLD = 20000, PORT_PUSH = 20020;
    public static final String API_NEW = "/ScreenAndServices/control/mobileApi/";
    public static final String API_OLD = "/supervision/rest/mobileApi/";
    public static final String FILES = "/ScreenAndServices/sgccFiles/";
    public static final String EXCEPTION_FILES = "/ScreenAndServices/exptionImg/";

    private static final Charset UTF8 = Charset.forName("UTF-8");
    private static final String JSON_TYPE = "application/json;charset=UTF-8";
    private static final long HOUR = 3600000L, DAY = 24 * HOUR;
    private static final String[] EXCEPTION_NAMES = {"登高作业", "设备电量低", "未带安全帽", "未注册人员闯入"};

    // ---------------------------------------------------------------- state
    private final Map<String, JSONObject> orgs = new LinkedHashMap<>();
    private final List<JSONObject> orgLog = new ArrayList<>();
    private int orgVersion = 1;
    private final Map<String, JSONObject> users = new LinkedHashMap<>();
    private final Map<String, String> tokenUser = new HashMap<>();
    private final Map<String, String> userToken = new HashMap<>();
    private final Map<String, JSONObject> works = new LinkedHashMap<>();
    private final List<JSONObject> coordinates = new ArrayList<>();
    private final Map<String, JSONObject> supervisions = new LinkedHashMap<>();
    private final Map<String, JSONObject> devices = new LinkedHashMap<>();
    private final Map<String, JSONObject> usings = new LinkedHashMap<>();
    private final Map<String, JSONObject> applies = new LinkedHashMap<>();
    private final Map<String, JSONObject> rels = new LinkedHashMap<>();
    private final Map<String, JSONObject> repairs = new LinkedHashMap<>();
    private final Map<String, JSONObject> notices = new LinkedHashMap<>();
    private final Set<String> noticeReads = new LinkedHashSet<>();
    private final Map<String, JSONObject> applications = new LinkedHashMap<>();
    private final Map<String, JSONObject> idcards = new LinkedHashMap<>();
    private final Map<String, JSONObject> exceptions = new LinkedHashMap<>();
    private final List<JSONObject> help = new ArrayList<>();
    private final List<JSONObject> plans = new ArrayList<>();
    private final List<JSONObject> faultTypes = new ArrayList<>();
    private final List<JSONObject> videoLog = new ArrayList<>();
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();
    private final AtomicInteger ids = new AtomicInteger(1000);
    private String updateFlag;
    private String upgradeUrl = "";

    private HttpServer apiServer, oldServer;
    private ExecutorService executor;
    private Push push;
    private VideoPlatformStandIn video;

    // ---------------------------------------------------------------- life cycle

    public static void main(String[] args) throws Exception {
        StandInServer server = start(args.length > 0 ? new File(args[0]) : null);
        System.out.println("stand-in back end on " + HOST + ":" + PORT_API + " (API, files), :" + PORT_OLD
                + " (old API), :" + PORT_PUSH + " (push)");
        Thread.currentThread().join();
        server.stop();
    }

    /** Starts the three servers with the default seed file. */
    public static StandInServer start() throws IOException {
        return start(null);
    }

    public static StandInServer start(File seed) throws IOException {
        StandInServer s = new StandInServer();
        s.load(seed != null ? seed : new File(System.getProperty("powermonitor.seed", "stubs/server/seed.json")));
        s.executor = Executors.newCachedThreadPool();
        s.push = s.new Push();
        try {
            s.apiServer = s.http(PORT_API, false);
            s.oldServer = s.http(PORT_OLD, true);
            s.push.setReuseAddr(true);
            s.push.start();
            if (!s.push.started.await(10, TimeUnit.SECONDS) || s.push.failure != null) {
                throw new IOException("push server did not start", s.push.failure);
            }
            s.startVideo();
        } catch (IOException | InterruptedException | RuntimeException e) {
            s.stop();
            throw e instanceof IOException ? (IOException) e : new IOException(e);
        }
        return s;
    }

    /** Stops what was started and frees the ports. */
    public void stop() {
        if (apiServer != null) {
            apiServer.stop(0);
        }
        if (oldServer != null) {
            oldServer.stop(0);
        }
        try {
            push.stop(1000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        executor.shutdownNow();
        if (video != null) {
            video.stop();
        }
    }

    /**
     * Starts the video platforms with the seeded devices, where the app's setting points: SDK A's
     * (VideoPlatformStandIn, port 8866 of McuCsBaseActivity) for clazz 0, SDK B's (the MCHelper stand-in,
     * McuBaseActivity's port) for the others; "00" is online, as the device list shows it.
     */
    private void startVideo() throws IOException {
        video = new VideoPlatformStandIn(8866, "admin", "", "system");
        MCHelper.reset();
        MCHelper.seedServer(HOST, McuBaseActivity.PORT, McuBaseActivity.USER, McuBaseActivity.PASSWORD,
                McuBaseActivity.EPID, true, "视频平台");
        for (JSONObject d : devices.values()) {
            boolean online = "00".equals(d.getString("deviceStatus"));
            if (d.getIntValue("clazz") == 0) {
                video.seedDevice(d.getString("deviceNo"), d.getString("deviceName"), online);
            } else {
                MCHelper.seedDevice(d.getString("deviceNo"), d.getString("deviceName"), online, d.getIntValue("cameraNum"));
            }
        }
        video.start();
    }

    /** SDK A's video platform, for tests. */
    public VideoPlatformStandIn videoPlatform() {
        return video;
    }

    private HttpServer http(int port, final boolean old) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(HOST, port), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws IOException {
                serve(ex, old);
            }
        });
        server.setExecutor(executor);
        server.start();
        return server;
    }

    // ---------------------------------------------------------------- accessors for tests and runs

    public synchronized JSONObject user(String userName) {
        return copy(userByName(userName));
    }

    public synchronized String tokenOf(String userName) {
        JSONObject u = userByName(userName);
        return u == null ? null : userToken.get(u.getString("uid"));
    }

    /** Issues a session for a user as a login would, without the device check. */
    public synchronized String issueToken(String userName) {
        return newToken(userByName(userName));
    }

    /** Sets the device a user is bound to ("" unbinds). */
    public synchronized void bindDevice(String userName, String mac) {
        userByName(userName).put("boundMac", mac);
    }

    public synchronized JSONObject work(String id) {
        return copy(works.get(id));
    }

    /** The work as the app receives it (with files, devices, coordinates and derived names). */
    public synchronized JSONObject workView(String id) {
        return works.containsKey(id) ? workJson(works.get(id)) : null;
    }

    public synchronized List<JSONObject> works() {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject w : works.values()) {
            out.add(copy(w));
        }
        return out;
    }

    public synchronized JSONObject supervision(String id) {
        return copy(supervisions.get(id));
    }

    public synchronized JSONObject device(int id) {
        return copy(devices.get(String.valueOf(id)));
    }

    public synchronized List<JSONObject> deviceApplies() {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject a : applies.values()) {
            out.add(copy(a));
        }
        return out;
    }

    public synchronized JSONObject org(String id) {
        return copy(orgs.get(id));
    }

    public synchronized boolean noticeRead(String userName, String noticeNum) {
        return noticeReads.contains(userByName(userName).getString("uid") + "|" + noticeNum);
    }

    public synchronized List<JSONObject> videoLog() {
        return new ArrayList<>(videoLog);
    }

    public byte[] file(String relativePath) {
        return files.get("sgccFiles/" + normalize(relativePath));
    }

    public void putFile(String relativePath, byte[] data) {
        files.put("sgccFiles/" + normalize(relativePath), data);
    }

    /** Makes updateVersion answer retMap.isUpdateFlag (null: no update answer at all). */
    public synchronized void setUpdateFlag(String flag) {
        updateFlag = flag;
    }

    /** Makes login answer this upgrade address in dizhi ("" for none). */
    public synchronized void setUpgradeUrl(String url) {
        upgradeUrl = url == null ? "" : url;
    }

    /** Adds an org (version bump, op 1). The parent is the org whose code is this code less two chars. */
    public synchronized void addOrg(String id, String code, String name, String type) {
        JSONObject parent = orgByCode(code.substring(0, Math.max(0, code.length() - 2)));
        JSONObject org = o("id", id, "orgCode", code, "orgName", name, "orgType", type,
                "parentOrgId", parent == null ? "" : parent.getString("id"));
        orgs.put(id, org);
        logOrg(org, "1");
    }

    public synchronized void renameOrg(String id, String name) {
        orgs.get(id).put("orgName", name);
        logOrg(orgs.get(id), "2");
    }

    public synchronized void deleteOrg(String id) {
        logOrg(orgs.remove(id), "3");
    }

    public synchronized int pushConnections(String userName) {
        return push.connectionsOf(userByName(userName).getString("uid")).size();
    }

    /** Pushes 1001: the level 3 and 4 risk works of today in the user's org. */
    public synchronized int pushRiskReminder(String userName) {
        JSONObject u = userByName(userName);
        long start = startOfDay(now());
        int[] n = riskCounts(org(u, "orgId"), start, start + DAY - 1);
        return push.send(u.getString("uid"), o("type", "1001", "threeRiskNum", "" + n[0], "fourRiskNum", "" + n[1],
                "startTime", start, "endTime", start + DAY - 1));
    }

    /** Pushes 1002: the daily risk report of the user's org. */
    public synchronized int pushDailyReport(String userName) {
        JSONObject u = userByName(userName);
        long start = startOfDay(now());
        int[] n = riskCounts(org(u, "orgId"), start, start + DAY - 1);
        String word = String.format("%s今日计划作业%d项，其中三级风险%d项、四级风险%d项，请加强现场安全管控。",
                org(u, "orgId").getString("orgName"), n[2], n[0], n[1]);
        return push.send(u.getString("uid"), o("type", "1002", "noticeWord", word, "startTime", start,
                "endTime", start + DAY - 1));
    }

    /** Records an alarm on a work (type 0..3, with the work's latest photo), or on the user with no work, and pushes it to the user. */
    public synchronized int pushAlarm(String userName, String workId, int exceptionType) {
        JSONObject u = userByName(userName);
        JSONObject w = workId == null ? o("workNo", "", "files", new JSONArray()) : works.get(workId);
        String id = String.valueOf(ids.incrementAndGet());
        JSONArray imgs = new JSONArray();
        for (int i = w.getJSONArray("files").size() - 1; i >= 0 && imgs.isEmpty(); i--) {
            JSONObject f = w.getJSONArray("files").getJSONObject(i);
            if (f.getIntValue("fileExtend") == 1 && files.containsKey("sgccFiles/" + f.getString("fileName"))) {
                String path = "alarm/" + id + "_" + new File(f.getString("fileName")).getName();
                files.put("exptionImg/" + path, files.get("sgccFiles/" + f.getString("fileName")));
                imgs.add(o("id", ids.incrementAndGet(), "exceptionId", Integer.parseInt(id), "exceptionPath", path,
                        "exceptionViewPath", path, "status", 0));
            }
        }
        exceptions.put(id, o("id", Integer.parseInt(id), "workId", workId, "workNo", w.getString("workNo"),
                "exceptionName", EXCEPTION_NAMES[exceptionType], "exceptionType", String.valueOf(exceptionType),
                "exceptionStatus", 0, "exceptionTime", now(), "level", "1", "remark", "", "imgList", imgs));
        if (workId == null) {
            exceptions.get(id).fluentPut("workerUid", u.getString("uid")).fluentPut("orgId", u.getString("orgId"));
        }
        return push.send(u.getString("uid"), o("type", "1003", "exceptionId", id,
                "workId", workId, "exceptionType", String.valueOf(exceptionType)));
    }

    // ---------------------------------------------------------------- HTTP plumbing

    private static final class Fail extends RuntimeException {
        Fail(String message) {
            super(message);
        }
    }

    private static final class Upload {
        final String name, fileName;
        final byte[] data;

        Upload(String name, String fileName, byte[] data) {
            this.name = name;
            this.fileName = fileName;
            this.data = data;
        }
    }

    private static final class Req {
        final String name;
        final Map<String, String> p = new HashMap<>();
        final List<Upload> uploads = new ArrayList<>();
        JSONObject user;

        Req(String name) {
            this.name = name;
        }

        String s(String k) {
            String v = p.get(k);
            return v == null || "null".equals(v) ? "" : v.trim();
        }

        long l(String k) {
            try {
                return Long.parseLong(s(k));
            } catch (NumberFormatException e) {
                return 0;
            }
        }

        int i(String k, int def) {
            try {
                return Integer.parseInt(s(k));
            } catch (NumberFormatException e) {
                return def;
            }
        }

        String need(String k) {
            if (s(k).isEmpty()) {
                throw new Fail("请求参数不完整：" + k);
            }
            return s(k);
        }

        String uid() {
            return user.getString("uid");
        }
    }

    private void serve(HttpExchange ex, boolean old) throws IOException {
        try {
            String path = URLDecoder.decode(ex.getRequestURI().getRawPath(), "UTF-8");
            if (path.startsWith(old ? API_OLD : API_NEW)) {
                api(ex, path.substring((old ? API_OLD : API_NEW).length()), old);
            } else if (!old && path.startsWith(FILES)) {
                sendFile(ex, "sgccFiles/" + normalize(path.substring(FILES.length())));
            } else if (!old && path.startsWith(EXCEPTION_FILES)) {
                sendFile(ex, "exptionImg/" + normalize(path.substring(EXCEPTION_FILES.length())));
            } else if (!old && path.equals("/stub/push")) {
                Map<String, String> q = new HashMap<>();
                parseForm(ex.getRequestURI().getRawQuery(), q);
                send(ex, 200, JSON_TYPE, ("{\"sent\":" + pushByName(q) + "}").getBytes(UTF8));
            } else {
                send(ex, 404, JSON_TYPE, "{\"error\":\"接口不存在\"}".getBytes(UTF8));
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, JSON_TYPE, "{\"error\":\"服务器错误\"}".getBytes(UTF8));
        } finally {
            ex.close();
        }
    }

    private int pushByName(Map<String, String> q) {
        String type = q.get("type"), user = q.get("user");
        if ("1001".equals(type)) {
            return pushRiskReminder(user);
        } else if ("1002".equals(type)) {
            return pushDailyReport(user);
        }
        return pushAlarm(user, q.get("workId"), q.containsKey("exceptionType") ? Integer.parseInt(q.get("exceptionType")) : 0);
    }

    private void api(HttpExchange ex, String name, boolean old) throws IOException {
        Req r = new Req(name);
        parseForm(ex.getRequestURI().getRawQuery(), r.p);
        byte[] body = readAll(ex.getRequestBody());
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.toLowerCase().startsWith("multipart/form-data")) {
            parseMultipart(body, type, r);
        } else {
            parseForm(new String(body, UTF8), r.p);
        }
        JSONObject env;
        synchronized (this) {
            try {
                Object payload;
                if (!"login".equals(name) && !"updateVersion".equals(name)
                        && (r.user = users.get(tokenUser.get(r.s("accessToken")))) == null) {
                    env = o("status", "-102", "message", "登录令牌已失效，请重新登录");
                } else if ((payload = old ? callOld(r) : call(r)) == null) {
                    env = null;
                } else {
                    env = o("status", "0", "message", "操作成功", "response", payload);
                }
            } catch (Fail f) {
                env = o("status", "-1", "message", f.getMessage(), "response", new JSONObject());
            }
        }
        if (env == null) {
            send(ex, 404, JSON_TYPE, "{\"error\":\"接口不存在\"}".getBytes(UTF8));
        } else {
            send(ex, 200, JSON_TYPE, JSON.toJSONString(env, SerializerFeature.DisableCircularReferenceDetect).getBytes(UTF8));
        }
    }

    private void sendFile(HttpExchange ex, String key) throws IOException {
        byte[] data = files.get(key);
        if (data == null) {
            send(ex, 404, JSON_TYPE, "{\"error\":\"文件不存在\"}".getBytes(UTF8));
            return;
        }
        String ext = key.substring(key.lastIndexOf('.') + 1).toLowerCase();
        String type = ext.equals("png") ? "image/png" : ext.equals("jpg") || ext.equals("jpeg") ? "image/jpeg"
                : ext.equals("pdf") ? "application/pdf" : ext.equals("mp4") ? "video/mp4" : ext.equals("amr") ? "audio/amr"
                : ext.equals("mp3") ? "audio/mpeg" : "application/octet-stream";
        send(ex, 200, type, data);
    }

    private static void send(HttpExchange ex, int code, String type, byte[] data) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, data.length);
        OutputStream out = ex.getResponseBody();
        out.write(data);
        out.close();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private static void parseForm(String text, Map<String, String> into) throws IOException {
        if (text == null || text.isEmpty()) {
            return;
        }
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                into.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
    }

    private static final Pattern NAME = Pattern.compile(";\\s*name=\"([^\"]*)\"");
    private static final Pattern FILE_NAME = Pattern.compile(";\\s*filename=\"([^\"]*)\"");

    private static void parseMultipart(byte[] body, String contentType, Req r) {
        Matcher b = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(contentType);
        if (!b.find()) {
            return;
        }
        byte[] delim = ("--" + b.group(1)).getBytes(UTF8);
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            if (start + 1 >= body.length || (body[start] == '-' && body[start + 1] == '-')) {
                break;
            }
            start += 2;
            int next = indexOf(body, delim, start);
            int headerEnd = indexOf(body, "\r\n\r\n".getBytes(UTF8), start);
            if (next < 0 || headerEnd < 0) {
                break;
            }
            String headers = new String(body, start, headerEnd - start, UTF8);
            byte[] content = Arrays.copyOfRange(body, headerEnd + 4, next - 2);
            Matcher name = NAME.matcher(headers), file = FILE_NAME.matcher(headers);
            if (name.find()) {
                if (file.find()) {
                    r.uploads.add(new Upload(name.group(1), file.group(1), content));
                } else {
                    r.p.put(name.group(1), new String(content, UTF8));
                }
            }
            pos = next;
        }
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private static String normalize(String path) {
        return path.replaceAll("/+", "/").replaceAll("^/", "");
    }

    // ---------------------------------------------------------------- dispatcher

    private Object callOld(Req r) {
        switch (r.name) {
            case "getPublishedSupervisionList": return getPublishedSupervisionList(r);
            case "findUsingHelpList": return findUsingHelpList(r);
            case "getUsingHelpDeatil": return getUsingHelpDetail(r);
            case "createSupervision": return createSupervision(r);
            case "submitCoordinate": return submitCoordinate(r);
            default: return null;
        }
    }

    private Object call(Req r) {
        switch (r.name) {
            // account and session
            case "login": return login(r);
            case "changePasswordForApp": return changePassword(r);
            case "changePhoneForApp": r.user.put("phone", r.need("phone")); return o();
            case "supervisorCheckIn": return supervisorCheckIn(r);
            case "saveUserModels": r.user.put("modelName", r.s("modelName")); return o();
            case "saveApplication": return saveApplication(r);
            case "selectApplications": return selectApplications(r);
            case "dealApplication": return dealApplication(r);
            case "updateVersion": return updateFlag == null ? o() : o("retMap", o("isUpdateFlag", updateFlag));
            case "getServerTime": return o("serverTime", now());
            // organisation
            case "getDepartOptLogByVersion": return getDepartOptLogByVersion(r);
            case "getOrgList": return getOrgList(r);
            case "findIndexSubSupervisionOrgs":
            case "findIndexDeviceManagerOrgs": return findIndexOrgs(r);
            case "findSubSupervisionOrgs": return o("subSupervisionOrgs", subOrgs(r));
            case "findSubDeviceManagerOrgs": return o("subDeviceManagerOrgs", subOrgs(r));
            case "getUserListByOrg":
            case "getSupervisiorListByOrg": return getUserListByOrg(r);
            // works
            case "getWorkGroupTaskList":
            case "getWorkGroupTaskList2":
            case "getAllocateTaskList":
            case "findWorkTaskList":
            case "findRiskyWorksList":
            case "findWorkTaskFbList":
            case "getWorkByOrgIdAndWorkNoAndOrgRel": return workList(r);
            case "findRiskWorksStatisticsList":
                if (r.s("riskLevel").isEmpty()) {
                    r.p.put("riskLevel", "03,04");
                }
                return workList(r);
            case "getWorkDetail": return o("work", workJson(work(r)));
            case "createWork": return createWork(r);
            case "updateWorkerNumAndTeamNum": return updateWorkerNumAndTeamNum(r);
            case "updateWorkWorker": return updateWorkWorker(r);
            case "setWorkStatus": return setWorkStatus(r);
            case "deleteWork": return deleteWork(r);
            case "checkWorkPlan": return checkWorkPlan(r);
            case "uploadWorkFiles": return uploadWorkFiles(r);
            case "delWorkFile": return delWorkFile(r);
            case "fileReidentification": return fileReidentification(r);
            case "submitWorkerCoordinate": return submitWorkerCoordinate(r);
            case "queryWorkerCoordinate": return o("coordinate", coordinatesOf("work", r.need("workId"), "createTime"));
            case "createDeviceAndWorkRel": return createDeviceAndWorkRel(r);
            case "unbindDevice": return unbindDevice(r);
            // supervisions
            case "getSupervisionList": return getSupervisionList(r);
            case "getSupervisionsByWorkId": return getSupervisionsByWorkId(r);
            case "createSupervision": return createSupervision(r);
            case "updateSupervision": return updateSupervision(r);
            case "updateSupervisionStatus": return updateSupervisionStatus(r);
            case "submitSupervision": return submitSupervision(r);
            case "delSupervision": return delSupervision(r);
            case "uploadFiles": return uploadSupervisionFiles(r);
            case "submitCoordinate": return submitCoordinate(r);
            case "querySupervisorCoordinate": return o("coordinate", coordinatesOf("user", r.need("supervisorUid"), "createTime"));
            case "getSupervisorsGeo":
            case "getSupervisorsGeoNew": return getSupervisorsGeo(r);
            // statistics
            case "getWorkStatisticsByCity": return getWorkStatisticsByCity(r);
            case "findRiskWorksStatistics": return findRiskWorksStatistics(r);
            case "countWorkNumbers": return countWorkNumbers(r);
            case "countWorkTimeRanking": return countWorkTimeRanking(r);
            case "myAppraise": return myAppraise(r);
            case "getWorksRanking": return getWorksRanking(r);
            // notices
            case "getUnReadNoticeList": return noticeList(r, true);
            case "getNoticeList": return noticeList(r, false);
            case "getNoticeDetail": return o("notice", notice(r));
            case "updateUserReadNoticNum": noticeReads.add(r.uid() + "|" + notice(r).getString("noticeNum")); return o();
            // devices
            case "findDeviceList":
            case "getDeviceList": return findDeviceList(r);
            case "getDiviceDetail": return o("device", deviceJson(device(r.need("deviceId"))));
            case "createDevice": return createDevice(r);
            case "getMyDeviceList": return getMyDeviceList(r);
            case "getMessage": return getMessage(r);
            case "deviceApply": return deviceApply(r);
            case "deviceBackApply": return deviceBackApply(r);
            case "getMyApplyList": return applyList(r, true);
            case "getDeviceApplyList": return applyList(r, false);
            case "deviceApplyApprove": return deviceApplyApprove(r);
            case "getDeviceGZ": return getDeviceGZ();
            case "saveDeviceRepair": return saveDeviceRepair(r);
            case "getDeviceRepairList": return getDeviceRepairList(r);
            case "getDeviceRepaireInfo": return o("devicegz", repairJson(repair(r)));
            case "saveDeviceRepairInfo": return saveDeviceRepairInfo(r);
            case "recordVideoOperation": return recordVideoOperation(r);
            // personnel, faces, alarms
            case "findIDCardListByCreator":
            case "findIDCardListByName": return idcardList(r);
            case "uploadIdcard":
            case "uploadUserIdcard": return uploadIdcard(r);
            case "uploadFaceImg": return o("faceImg", storeUpload(r, "face"));
            case "saveUserIdcardForApp": return saveUserIdcard(r);
            case "registFace": return registFace(r);
            case "findUserExceptionPage": return findUserExceptionPage(r);
            default: return null;
        }
    }

    // ---------------------------------------------------------------- account and session

    private Object login(Req r) {
        JSONObject u = userByName(r.s("userName"));
        if (u == null) {
            throw new Fail("账号不存在");
        }
        String pwd = PasswordUtil.encrypt(u.getString("userName"), u.getString("password"), PasswordUtil.getStaticSalt());
        if (pwd == null || !pwd.equals(r.s("pwd"))) {
            throw new Fail("密码错误");
        }
        if (r.p.containsKey("mac")) {
            String mac = r.s("mac"), bound = u.getString("boundMac");
            if (bound.isEmpty()) {
                if (!"1".equals(r.s("flag"))) {
                    return o("flag", 1);
                }
                for (JSONObject other : users.values()) {
                    if (other != u && mac.equals(other.getString("boundMac"))) {
                        throw new Fail("该设备已绑定其他账号，如需解绑请联系管理员");
                    }
                }
                u.put("boundMac", mac);
                u.put("mobileInfo", mac + "," + r.s("mobileVersion") + "," + r.s("osVersion") + "," + r.s("os"));
            } else if (!bound.equals(mac)) {
                throw new Fail("该账号已绑定其他设备，如需解绑请联系管理员");
            }
        }
        JSONObject info = userInfo(u);
        info.put("accessToken", newToken(u));
        return o("flag", 0, "dizhi", upgradeUrl, "modelName", u.getString("modelName"), "userInfo", info);
    }

    private String newToken(JSONObject u) {
        String old = userToken.get(u.getString("uid"));
        if (old != null) {
            tokenUser.remove(old);
            push.closeToken(old);
        }
        String token = UUID.randomUUID().toString().replace("-", "");
        tokenUser.put(token, u.getString("uid"));
        userToken.put(u.getString("uid"), token);
        return token;
    }

    private Object changePassword(Req r) {
        if (!r.user.getString("userName").equals(r.s("userName")) || !r.user.getString("password").equals(r.s("oldPassword"))) {
            throw new Fail("原密码错误");
        }
        r.user.put("password", r.need("newPassword"));
        return o();
    }

    private Object supervisorCheckIn(Req r) {
        int status = r.i("checkInStatus", 0);
        if (status != 1 && status != 2) {
            throw new Fail("参数非法");
        }
        r.user.put("checkInStatus", status);
        r.user.put("checkInTime", now());
        return o("checkInTime", r.user.getLongValue("checkInTime"));
    }

    private Object saveApplication(Req r) {
        String id = String.valueOf(ids.incrementAndGet());
        JSONObject org = org(r.user, "orgId");
        applications.put(id, o("id", Integer.parseInt(id), "sqrid", r.uid(), "sqrxm", r.user.getString("realName"),
                "orgid", org.getString("id"), "orgcode", org.getString("orgCode"), "orgname", org.getString("orgName"),
                "sqsy", r.need("sqsy"), "sqsj", format(now(), "yyyy-MM-dd HH:mm:ss"), "sprid", "", "sprxm", "",
                "spsj", "", "spsy", "", "sfty", 0, "mobileInfo", r.user.getString("mobileInfo")));
        return o();
    }

    private Object selectApplications(Req r) {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject a : applications.values()) {
            if (a.getString("orgcode").startsWith(r.s("orgcode")) && a.getString("sqrxm").contains(r.s("sqrxm"))
                    && inCsv(r.s("clzt"), a.get("sfty"))) {
                out.add(a);
            }
        }
        Collections.reverse(out);
        return o("list", page(out, r));
    }

    private Object dealApplication(Req r) {
        JSONObject a = applications.get(r.need("id"));
        if (a == null || a.getIntValue("sfty") != 0) {
            throw new Fail("该申请不存在或已处理");
        }
        int sfty = r.i("sfty", 0);
        if (sfty != 1 && sfty != 2) {
            throw new Fail("参数非法");
        }
        a.put("sfty", sfty);
        a.put("sprid", r.uid());
        a.put("sprxm", r.user.getString("realName"));
        a.put("spsj", format(now(), "yyyy-MM-dd HH:mm:ss"));
        a.put("spsy", r.s("spsy"));
        if (sfty == 1) {
            users.get(a.getString("sqrid")).put("boundMac", "");
        }
        return o();
    }

    private JSONObject userInfo(JSONObject u) {
        JSONObject org = org(u, "orgId"), city = ancestor(org, 4), county = ancestor(org, 6);
        return o("uid", u.getString("uid"), "userName", u.getString("userName"), "realName", u.getString("realName"),
                "orgId", org.getString("id"), "orgCode", org.getString("orgCode"), "orgName", org.getString("orgName"),
                "cityOrgId", idOf(city), "cityOrgName", nameOf(city), "countyOrgId", idOf(county), "countyOrgName", nameOf(county),
                "idcard", u.getString("idcard"), "roleCode", u.getString("roleCode"), "phone", u.getString("phone"),
                "major", u.getString("major"), "checkInStatus", u.getIntValue("checkInStatus"),
                "checkInTime", u.getLongValue("checkInTime"));
    }

    private JSONObject userItem(JSONObject u) {
        JSONObject j = userInfo(u), org = org(u, "orgId"), area = ancestor(org, 8), team = ancestor(org, 10);
        return j.fluentPut("workAreaOrgId", idOf(area)).fluentPut("workAreaName", nameOf(area))
                .fluentPut("teamOrgId", idOf(team)).fluentPut("teamOrgName", nameOf(team))
                .fluentPut("createDate", u.getLongValue("createDate"));
    }

    private Object getUserListByOrg(Req r) {
        JSONObject scope = r.s("orgId").isEmpty() ? org(r.user, "orgId") : orgs.get(r.s("orgId"));
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject u : users.values()) {
            if (under(u.getString("orgId"), scope, !"0".equals(r.s("subCompanyFlg")))
                    && (r.s("roleCodes").isEmpty() || hasRole(u, r.s("roleCodes").split(",")))) {
                out.add(userItem(u));
            }
        }
        return o("userList", page(out, r));
    }

    // ---------------------------------------------------------------- organisation

    private void logOrg(JSONObject org, String op) {
        orgVersion++;
        orgLog.add(o("version", orgVersion, "orgId", org.getString("id"), "operatType", op, "orgName", org.getString("orgName"),
                "orgCode", org.getString("orgCode"), "parentOrgId", org.getString("parentOrgId"), "orgType", org.getString("orgType")));
    }

    private Object getDepartOptLogByVersion(Req r) {
        int version = r.i("version", 0);
        JSONArray out = new JSONArray();
        if (version <= 0 || version > orgVersion) {
            for (JSONObject org : orgs.values()) {
                out.add(o("id", org.getString("id"), "orgName", org.getString("orgName"), "orgCode", org.getString("orgCode"),
                        "parentOrgId", org.getString("parentOrgId"), "orgType", org.getString("orgType")));
            }
        } else {
            for (JSONObject op : orgLog) {
                if (op.getIntValue("version") > version) {
                    out.add(op);
                }
            }
        }
        return o("version", String.valueOf(orgVersion), "departOperateLog", out);
    }

    private Object getOrgList(Req r) {
        JSONObject parent = orgs.get(r.need("queryQrgId"));
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject org : orgs.values()) {
            boolean child = parent != null && ("1".equals(r.s("nextLevel")) ? org.getString("parentOrgId").equals(idOf(parent))
                    : org != parent && under(org.getString("id"), parent, true));
            if (child && (r.s("orgType").isEmpty() || r.s("orgType").equals(org.getString("orgType")))) {
                out.add(o("id", org.getString("id"), "orgName", org.getString("orgName"), "orgCode", org.getString("orgCode"),
                        "parentOrgId", org.getString("parentOrgId"), "orgType", org.getString("orgType")));
            }
        }
        return o("orgList", out);
    }

    private Object findIndexOrgs(Req r) {
        JSONObject org = org(r.user, "orgId"), out = o();
        String[] keys = {"provence", "city", "county", "gongqu", "banzu"};
        for (int i = 0; i < keys.length; i++) {
            JSONObject level = ancestor(org, 2 * i + 2);
            if (level != null) {
                out.put(keys[i], o("id", level.getString("id"), "orgCode", level.getString("orgCode"), "orgName", level.getString("orgName")));
            }
        }
        return out;
    }

    private JSONArray subOrgs(Req r) {
        JSONArray out = new JSONArray();
        for (JSONObject child : children(orgByCode(r.need("orgCode")))) {
            out.add(o("id", child.getString("id"), "orgCode", child.getString("orgCode"), "orgName", child.getString("orgName")));
        }
        return out;
    }

    // ---------------------------------------------------------------- works

    private JSONObject work(Req r) {
        JSONObject w = works.get(r.need("workId"));
        if (w == null) {
            throw new Fail("工作任务不存在");
        }
        return w;
    }

    private static JSONObject newWork() {
        JSONObject w = o();
        for (String k : new String[]{"workNo", "ticketType", "workerUid", "orgId", "content", "place", "startCoordinate",
                "endCoordinate", "lastStartCoordinate", "lastStopCoordinate", "workerNumber", "teamNumber", "insideStatus",
                "teamWorkers", "riskLevel", "poweroff", "jhbh"}) {
            w.put(k, "");
        }
        for (String k : new String[]{"planStartTime", "planEndTime", "factStartTime", "factEndTime", "lastStartTime",
                "lastStopTime", "duration", "createTime", "modifyTime"}) {
            w.put(k, 0L);
        }
        return w.fluentPut("maxDistance", 0.0).fluentPut("status", 1).fluentPut("source", 3)
                .fluentPut("files", new JSONArray()).fluentPut("inspectFaces", new JSONArray());
    }

    private JSONObject workJson(JSONObject w) {
        JSONObject j = copy(w), org = org(w, "orgId"), worker = users.get(w.getString("workerUid"));
        JSONObject city = ancestor(org, 4), county = ancestor(org, 6), area = ancestor(org, 8), team = ancestor(org, 10);
        j.put("workerName", worker == null ? w.getString("workerName") : worker.getString("realName"));
        j.put("workerPhone", worker == null ? "" : worker.getString("phone"));
        j.put("cityId", idOf(city));
        j.put("cityName", nameOf(city));
        j.put("countyId", idOf(county));
        j.put("countyName", nameOf(county));
        j.put("workAreaName", nameOf(area));
        j.put("teamName", nameOf(team));
        j.put("sfbdc", supervised(w) ? "1" : "");
        j.put("bzxz", bzxz(w));
        JSONArray relList = new JSONArray();
        for (JSONObject rel : rels.values()) {
            if (rel.getString("workId").equals(w.getString("id"))) {
                relList.add(relJson(rel));
            }
        }
        j.put("deviceWorkRels", relList);
        JSONArray coords = coordinatesOf("work", w.getString("id"), "createTime");
        j.put("coordinates", coords.isEmpty() ? coords : new JSONArray(Collections.<Object>singletonList(coords.get(0))));
        return j;
    }

    private static String bzxz(JSONObject w) {
        int s = w.getIntValue("status");
        return s == 2 ? "001" : s == 3 || s == 4 || s == 5 || s == 7 ? "002" : "000";
    }

    private boolean supervised(JSONObject w) {
        for (JSONObject s : supervisions.values()) {
            if (w.getString("id").equals(s.getString("workId"))) {
                return true;
            }
        }
        return false;
    }

    private JSONObject activeRel(String deviceId, String workId) {
        for (JSONObject rel : rels.values()) {
            if ("00".equals(rel.getString("overStatus")) && (deviceId == null || rel.getString("deviceId").equals(deviceId))
                    && (workId == null || rel.getString("workId").equals(workId))) {
                return rel;
            }
        }
        return null;
    }

    /** The filter of every work list: org subtree (own works for a crew member with no org), status, risk, source, ... */
    private Object workList(Req r) {
        String orgId = r.s("orgId");
        boolean own = orgId.isEmpty() && hasRole(r.user, "teamWorker", "opworker");
        JSONObject scope = orgId.isEmpty() ? org(r.user, "orgId") : orgs.get(orgId);
        boolean sub = orgId.isEmpty() || !"0".equals(r.s("subCompanyFlg"));
        long from = r.l("startTime"), to = r.l("endTime");
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject w : works.values()) {
            if (own ? !r.uid().equals(w.getString("workerUid")) : !under(w.getString("orgId"), scope, sub)) {
                continue;
            }
            boolean ok = inCsv(r.s("status"), w.get("status")) && inCsv(r.s("riskLevel"), w.get("riskLevel"))
                    && inCsv(r.s("source"), w.get("source")) && inCsv(r.s("bzxz"), bzxz(w))
                    && (r.s("deviceFlag").isEmpty() || "1".equals(r.s("deviceFlag")) == (activeRel(null, w.getString("id")) != null))
                    && (r.s("sfbdc").isEmpty() || "1".equals(r.s("sfbdc")) == supervised(w))
                    && (from == 0 || w.getLongValue("planEndTime") >= from) && (to == 0 || w.getLongValue("planStartTime") <= to);
            JSONObject view = workJson(w);
            for (String k : new String[]{"workNo", "content", "place", "workerName"}) {
                ok &= view.getString(k).contains(r.s(k));
            }
            if (ok) {
                out.add(view);
            }
        }
        sortDesc(out, "modifyTime");
        return o("workList", page(out, r));
    }

    private Object createWork(Req r) {
        String id = r.need("workId");
        if (works.containsKey(id)) {
            if (!r.uid().equals(works.get(id).getString("workerUid"))) {
                throw new Fail("该工作任务已经存在，不能重复创建");
            }
            return o("work", workJson(works.get(id)));
        }
        String workNo = r.s("workNo");
        if (r.i("source", 3) == 3) {
            // 计划编号由系统自动生成: a temporary task comes with its prefix and ticket type and gets the next free number
            Set<String> taken = new TreeSet<>();
            for (JSONObject other : works.values()) {
                taken.add(other.getString("workNo"));
            }
            String prefix = workNo.substring(0, workNo.lastIndexOf('-') + 1);
            int n = works.size();
            do {
                workNo = prefix + String.format("%04d", ++n);
            } while (taken.contains(workNo));
        }
        for (JSONObject other : works.values()) {
            if (!workNo.isEmpty() && workNo.equals(other.getString("workNo")) && other.getIntValue("status") != 8) {
                throw new Fail("该工作票号已经有其他工作任务在使用");
            }
        }
        JSONObject w = newWork();
        for (String k : new String[]{"workNo", "ticketType", "content", "place", "workerNumber", "teamNumber", "jhbh", "riskLevel", "poweroff"}) {
            if (!r.s(k).isEmpty()) {
                w.put(k, r.s(k));
            }
        }
        w.put("id", id);
        w.put("workNo", workNo);
        w.put("source", r.i("source", 3));
        w.put("planStartTime", r.l("planStartTime"));
        w.put("planEndTime", r.l("planEndTime"));
        w.put("workerUid", r.uid());
        w.put("orgId", r.user.getString("orgId"));
        w.put("createTime", now());
        w.put("modifyTime", now());
        works.put(id, w);
        return o("work", workJson(w));
    }

    private Object updateWorkerNumAndTeamNum(Req r) {
        JSONObject w = work(r);
        for (String k : new String[]{"workerNumber", "teamNumber", "workNo", "ticketType"}) {
            if (r.p.containsKey(k)) {
                w.put(k, r.s(k));
            }
        }
        w.put("modifyTime", now());
        return o();
    }

    private Object updateWorkWorker(Req r) {
        JSONObject w = work(r), worker = users.get(r.need("workerId"));
        if (worker == null) {
            throw new Fail("工作负责人不存在");
        }
        if (w.getIntValue("status") != 1) {
            throw new Fail("该工作已开展，不能重新分配");
        }
        w.put("workerUid", worker.getString("uid"));
        w.put("modifyTime", now());
        return o();
    }

    /** 2 start/resume, 3 stop, 4 complete (worker); 5 pass, 7 fail (team leader audit). */
    private Object setWorkStatus(Req r) {
        JSONObject w = work(r);
        int from = w.getIntValue("status"), to = r.i("status", 0);
        long t = r.l("factTime") > 0 ? r.l("factTime") : now();
        JSONArray latest = coordinatesOf("work", w.getString("id"), "createTime");
        String here = latest.isEmpty() ? "" : latest.getJSONObject(0).getString("longitude") + "," + latest.getJSONObject(0).getString("latitude");
        if (to == 2) {
            if (from != 1 && from != 3) {
                throw new Fail("该工作任务当前状态不能开工");
            }
            for (JSONObject other : works.values()) {
                if (other != w && other.getIntValue("status") == 2 && other.getString("workerUid").equals(w.getString("workerUid"))) {
                    throw new Fail("有其他任务是开工状态，不能再开工");
                }
            }
            if (w.getLongValue("factStartTime") == 0) {
                w.put("factStartTime", t);
                w.put("startCoordinate", here);
            }
            w.put("lastStartTime", t);
            w.put("lastStartCoordinate", here);
        } else if (to == 3 || to == 4) {
            if (from != 2 && !(to == 4 && from == 3)) {
                throw new Fail("该工作任务未开工");
            }
            if (from == 2) {
                w.put("duration", w.getLongValue("duration") + (r.l("duration") > 0 ? r.l("duration") : t - w.getLongValue("lastStartTime")));
                w.put("lastStopTime", t);
                w.put("lastStopCoordinate", here);
            }
            if (to == 4) {
                w.put("factEndTime", t);
                w.put("endCoordinate", w.getString("lastStopCoordinate"));
                for (JSONObject rel; (rel = activeRel(null, w.getString("id"))) != null; ) {
                    rel.put("endTime", t);
                    rel.put("overStatus", "01");
                }
            }
        } else if (to == 5 || to == 7) {
            if (from != 4 && from != 6) {
                throw new Fail("该工作任务不是待审核状态");
            }
        } else {
            throw new Fail("参数非法");
        }
        w.put("status", to);
        w.put("modifyTime", now());
        return o("work", workJson(w));
    }

    private Object deleteWork(Req r) {
        JSONObject w = work(r);
        if (w.getIntValue("status") != 1) {
            throw new Fail("该工作已开展，不能删除");
        }
        if (supervised(w)) {
            throw new Fail("该工作任务已开始督查，不能删除");
        }
        works.remove(w.getString("id"));
        return o();
    }

    private Object checkWorkPlan(Req r) {
        for (JSONObject plan : plans) {
            if (plan.getString("jhbh").equals(r.need("jhbh"))) {
                return o("workPlan", plan);
            }
        }
        throw new Fail("未查询到该计划编号");
    }

    private Object uploadWorkFiles(Req r) {
        JSONObject w = work(r);
        long uploadTime = r.l("uploadTime") > 0 ? r.l("uploadTime") : now();
        JSONObject paths = storeFile(r, w.getJSONArray("files"), r.i("fileType", 1), uploadTime);
        if (r.i("fileType", 1) == 2) {
            recognise(w);
        }
        w.put("modifyTime", now());
        return o("filePath", new JSONArray(Collections.<Object>singletonList(paths)), "inspectFaces", w.getJSONArray("inspectFaces"));
    }

    /** Supervision photos, or (with deviceid, no supervisionId) repair photos kept under device/. */
    private Object uploadSupervisionFiles(Req r) {
        if (r.s("supervisionId").isEmpty() && !r.s("deviceid").isEmpty()) {
            device(r.s("deviceid"));
            String name = storeUpload(r, "device").substring("device/".length());
            return o("filePath", new JSONArray(Collections.<Object>singletonList(o("original", name, "thumbnail", name))));
        }
        JSONObject s = supervisionOf(r);
        JSONObject paths = storeFile(r, s.getJSONArray("files"), 1, now());
        s.put("modifyTime", now());
        return o("filePath", new JSONArray(Collections.<Object>singletonList(paths)));
    }

    /** Stores the part "files" (a repeated file id keeps its first copy) and appends its File entry to the list. */
    private JSONObject storeFile(Req r, JSONArray list, int fileType, long uploadTime) {
        String id = r.need("id");
        for (int i = 0; i < list.size(); i++) {
            JSONObject f = list.getJSONObject(i);
            if (f.getString("id").equals(id)) {
                return o("original", f.getString("fileName"), "thumbnail", f.getString("thumbnail"), "face", f.getString("face"));
            }
        }
        Upload up = upload(r);
        int fileExtend = r.i("fileExtend", 1);
        String ext = up.fileName.contains(".") ? up.fileName.substring(up.fileName.lastIndexOf('.'))
                : fileExtend == 2 ? ".mp4" : fileExtend == 3 ? ".amr" : ".jpg";
        String dir = "upload/" + format(now(), "yyyyMMdd") + "/";
        String original = dir + id + ext, thumbnail = dir + id + "_thumb" + ext, face = fileType == 2 ? dir + id + "_face" + ext : "";
        files.put("sgccFiles/" + original, up.data);
        // the thumbnail and the face-marked copy are the photo itself: no image processing here
        files.put("sgccFiles/" + thumbnail, up.data);
        if (!face.isEmpty()) {
            files.put("sgccFiles/" + face, up.data);
        }
        long created;
        try {
            created = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(r.s("createDate")).getTime();
        } catch (Exception e) {
            created = now();
        }
        list.add(o("id", id, "createDate", created, "fileType", fileType, "fileStatus", 0, "fileName", original,
                "thumbnail", thumbnail, "face", face, "fileExtend", fileExtend, "uploadTime", uploadTime, "timeFlag", r.i("flag", 0)));
        return o("original", original, "thumbnail", thumbnail, "face", face);
    }

    private static Upload upload(Req r) {
        for (Upload up : r.uploads) {
            if ("files".equals(up.name)) {
                return up;
            }
        }
        throw new Fail("请求参数不完整：files");
    }

    /** Face recognition stand-in: the people whose registered face image a safety-briefing photo shows. */
    private void recognise(JSONObject w) {
        JSONArray faces = new JSONArray();
        Set<String> seen = new TreeSet<>();
        for (Object o : w.getJSONArray("files")) {
            JSONObject f = (JSONObject) o;
            byte[] photo = files.get("sgccFiles/" + f.getString("fileName"));
            if (f.getIntValue("fileType") != 2 || f.getIntValue("fileStatus") != 0 || photo == null) {
                continue;
            }
            for (JSONObject card : idcards.values()) {
                byte[] face = files.get("sgccFiles/" + card.getString("faceImg"));
                if (card.getIntValue("faceId") > 0 && sameImage(photo, face) && seen.add(card.getString("idcardNumber"))) {
                    faces.add(o("id", card.getString("id"), "workId", w.getString("id"), "facename", card.getString("name"),
                            "idcard", card.getString("idcardNumber")));
                }
            }
        }
        w.put("inspectFaces", faces);
    }

    /** Whether two pictures show the same image: drawn at 8x8, each colour within 16 of 255 on average. */
    private static boolean sameImage(byte[] a, byte[] b) {
        int[] x = small(a), y = small(b);
        if (x == null || y == null) {
            return false;
        }
        long diff = 0;
        for (int i = 0; i < x.length; i++) {
            for (int shift = 0; shift < 24; shift += 8) {
                diff += Math.abs((x[i] >> shift & 0xff) - (y[i] >> shift & 0xff));
            }
        }
        return diff <= 16L * x.length * 3;
    }

    /** The picture's pixels drawn at 8x8, or null when the bytes are no picture. */
    private static int[] small(byte[] data) {
        try {
            BufferedImage image = data == null ? null : ImageIO.read(new ByteArrayInputStream(data));
            if (image == null) {
                return null;
            }
            BufferedImage small = new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = small.createGraphics();
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            g.drawImage(image, 0, 0, 8, 8, null);
            g.dispose();
            return small.getRGB(0, 0, 8, 8, null, 0, 8);
        } catch (IOException e) {
            return null;
        }
    }

    private JSONObject fileOwner(String fileName) {
        for (JSONObject w : works.values()) {
            for (Object f : w.getJSONArray("files")) {
                if (((JSONObject) f).getString("fileName").equals(fileName)) {
                    return w;
                }
            }
        }
        throw new Fail("文件不存在");
    }

    private Object delWorkFile(Req r) {
        JSONObject w = fileOwner(r.need("fileName"));
        for (Object f : w.getJSONArray("files")) {
            if (((JSONObject) f).getString("fileName").equals(r.s("fileName"))) {
                ((JSONObject) f).put("fileStatus", 1);
            }
        }
        recognise(w);
        w.put("modifyTime", now());
        return o();
    }

    private Object fileReidentification(Req r) {
        JSONObject w = work(r);
        if (fileOwner(r.need("fileName")) != w) {
            throw new Fail("文件不存在");
        }
        recognise(w);
        return o("work", workJson(w));
    }

    private Object submitWorkerCoordinate(Req r) {
        JSONObject w = work(r);
        int status = w.getIntValue("status");
        if (status != 2 && !("1".equals(r.s("lastTimeLoc")) && (status == 1 || status == 3))) {
            throw new Fail("该工作状态不接受位置信息");
        }
        double lat = Double.parseDouble(r.need("latitude")), lng = Double.parseDouble(r.need("longitude"));
        coordinates.add(o("ownerType", "work", "ownerId", w.getString("id"), "latitude", lat, "longitude", lng, "createTime", now()));
        String[] start = w.getString("startCoordinate").split(",");
        if (start.length == 2) {
            w.put("maxDistance", Math.max(w.getDoubleValue("maxDistance"),
                    distance(Double.parseDouble(start[1]), Double.parseDouble(start[0]), lat, lng)));
        }
        return o();
    }

    private Object submitCoordinate(Req r) {
        coordinates.add(o("ownerType", "user", "ownerId", r.uid(), "latitude", Double.parseDouble(r.need("latitude")),
                "longitude", Double.parseDouble(r.need("longitude")), "createTime", now()));
        return o();
    }

    /** Newest first; the time key is createTime for work/supervisor queries, createDate for the geo lists. */
    private JSONArray coordinatesOf(String ownerType, String ownerId, String timeKey) {
        JSONArray out = new JSONArray();
        for (int i = coordinates.size() - 1; i >= 0; i--) {
            JSONObject c = coordinates.get(i);
            if (c.getString("ownerType").equals(ownerType) && c.getString("ownerId").equals(ownerId)) {
                out.add(o("latitude", c.getDoubleValue("latitude"), "longitude", c.getDoubleValue("longitude"),
                        timeKey, c.getLongValue("createTime")));
            }
        }
        return out;
    }

    private Object createDeviceAndWorkRel(Req r) {
        JSONObject w = work(r), device = null;
        for (JSONObject d : devices.values()) {
            if (d.getString("macId").equals(r.need("macId")) || d.getString("deviceNo").equals(r.s("macId"))) {
                device = d;
            }
        }
        if (device == null) {
            throw new Fail("该设备不存在");
        }
        if (activeRel(device.getString("id"), null) != null) {
            throw new Fail("该设备已经被绑定");
        }
        String id = String.valueOf(ids.incrementAndGet());
        JSONObject rel = o("id", Integer.parseInt(id), "deviceId", device.getString("id"), "workId", w.getString("id"),
                "startTime", now(), "endTime", 0L, "overStatus", "00");
        rels.put(id, rel);
        w.put("modifyTime", now());
        return o("deviceWorkRel", relJson(rel));
    }

    private Object unbindDevice(Req r) {
        JSONObject rel = activeRel(r.need("deviceId"), work(r).getString("id"));
        if (rel == null) {
            throw new Fail("该设备未绑定此工作任务");
        }
        rel.put("endTime", now());
        rel.put("overStatus", "01");
        return o();
    }

    private JSONObject relJson(JSONObject rel) {
        int count = 0;
        for (JSONObject other : rels.values()) {
            count += other.getString("deviceId").equals(rel.getString("deviceId")) ? 1 : 0;
        }
        return copy(rel).fluentPut("deviceId", rel.getString("deviceId")).fluentPut("count", count)
                .fluentPut("device", deviceJson(devices.get(rel.getString("deviceId"))));
    }

    // ---------------------------------------------------------------- supervisions

    private JSONObject supervisionOf(Req r) {
        JSONObject s = supervisions.get(r.need("supervisionId"));
        if (s == null) {
            throw new Fail("督察任务不存在");
        }
        return s;
    }

    private JSONObject supervisionJson(JSONObject s) {
        JSONObject j = copy(s), supervisor = users.get(s.getString("supervisorUid")), org = org(s, "orgId");
        JSONObject workerOrg = org(s, "workerOrgId");
        int len = org == null ? 6 : org.getString("orgCode").length();
        j.put("supervisorName", supervisor == null ? "" : supervisor.getString("realName"));
        j.put("orgName", nameOf(org));
        j.put("supervisionLevel", len <= 2 ? 1 : len <= 4 ? 2 : 3);
        j.put("workerOrgName", nameOf(workerOrg));
        j.put("workerCityName", nameOf(ancestor(workerOrg, 4)));
        j.put("workerCountyName", nameOf(ancestor(workerOrg, 6)));
        return j;
    }

    private void linkSupervision(JSONObject s, Req r) {
        if (!r.s("workId").isEmpty()) {
            JSONObject w = work(r);
            s.put("workId", w.getString("id"));
            s.put("workNo", w.getString("workNo"));
            s.put("workerUid", w.getString("workerUid"));
            JSONObject worker = users.get(w.getString("workerUid"));
            s.put("workerName", worker == null ? "" : worker.getString("realName"));
            s.put("workerOrgId", w.getString("orgId"));
            s.put("workContent", r.s("workContent").isEmpty() ? w.getString("content") + "@" + w.getString("place") : r.s("workContent"));
        } else {
            s.put("workId", "");
            for (String k : new String[]{"workNo", "workerName", "workerUid", "workerOrgId", "workContent"}) {
                s.put(k, r.s(k));
            }
        }
    }

    private Object createSupervision(Req r) {
        String id = r.need("supervisionId");
        if (supervisions.containsKey(id)) {
            return o();
        }
        for (JSONObject other : supervisions.values()) {
            if (!r.s("workId").isEmpty() && r.s("workId").equals(other.getString("workId"))
                    && r.uid().equals(other.getString("supervisorUid")) && other.getIntValue("supervisionStatus") < 4) {
                throw new Fail("该工作任务的督查任务已经存在，不能重复创建！");
            }
        }
        JSONObject s = o("supervisionId", id, "supervisorUid", r.uid(), "orgId", r.user.getString("orgId"),
                "address", r.s("address"), "planSuperviseDate", r.l("planSuperviseDate"), "supervisionStatus", r.i("status", 1),
                "createTime", now(), "modifyTime", now(), "arriveTime", 0L, "leaveTime", 0L, "acceptDate", 0L, "star", 0,
                "praise", "", "peccancy", "", "dctype", "现场督察", "supervisionSource", "移动终端",
                "files", new JSONArray(), "supervisionAppraises", new JSONArray());
        linkSupervision(s, r);
        supervisions.put(id, s);
        return o();
    }

    private Object updateSupervision(Req r) {
        JSONObject s = supervisionOf(r);
        if (s.getIntValue("supervisionStatus") != 1) {
            throw new Fail("督察任务已执行，不能修改");
        }
        s.put("address", r.s("address"));
        s.put("planSuperviseDate", r.l("planSuperviseDate"));
        linkSupervision(s, r);
        s.put("modifyTime", now());
        return o("supervision", supervisionJson(s));
    }

    private Object updateSupervisionStatus(Req r) {
        JSONObject s = supervisionOf(r);
        int status = r.i("status", 0);
        if (status < 2 || status > 3 || s.getIntValue("supervisionStatus") >= 4) {
            throw new Fail("督察任务状态不正确");
        }
        s.put("supervisionStatus", status);
        if (r.l("arriveTime") > 0) {
            s.put("arriveTime", r.l("arriveTime"));
        }
        s.put("modifyTime", now());
        return o();
    }

    private Object submitSupervision(Req r) {
        JSONObject s = supervisionOf(r);
        if (s.getIntValue("supervisionStatus") < 2 || s.getIntValue("supervisionStatus") > 3) {
            throw new Fail("督察任务未开始执行");
        }
        String[] stars = r.need("star").split(","), types = r.need("appraiseType").split(",");
        if (stars.length != types.length) {
            throw new Fail("参数非法");
        }
        JSONArray appraises = new JSONArray();
        int sum = 0;
        for (int i = 0; i < stars.length; i++) {
            int star = Integer.parseInt(stars[i].trim());
            sum += star;
            appraises.add(o("id", s.getString("supervisionId") + "_" + types[i].trim(), "supervisionId", s.getString("supervisionId"),
                    "supervisionType", types[i].trim(), "star", star, "totalStar", 5));
        }
        s.put("supervisionAppraises", appraises);
        s.put("star", Math.round((float) sum / stars.length));
        s.put("acceptDate", r.l("acceptDate"));
        s.put("leaveTime", r.l("leaveTime"));
        s.put("praise", r.s("praise"));
        s.put("peccancy", r.s("peccancy"));
        s.put("supervisionStatus", 4);
        s.put("modifyTime", now());
        return o("supervision", supervisionJson(s));
    }

    private Object delSupervision(Req r) {
        JSONObject s = supervisionOf(r);
        if (s.getIntValue("supervisionStatus") != 1) {
            throw new Fail("督察任务已执行，不能删除");
        }
        supervisions.remove(s.getString("supervisionId"));
        return o();
    }

    private Object getSupervisionList(Req r) {
        JSONObject scope = orgs.get(r.s("orgId"));
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject s : supervisions.values()) {
            boolean mine = !r.s("supervisorUid").isEmpty() ? r.s("supervisorUid").equals(s.getString("supervisorUid"))
                    : scope != null ? under(s.getString("orgId"), scope, !"0".equals(r.s("subCompanyFlg")))
                    : r.uid().equals(s.getString("supervisorUid"));
            if (mine && inCsv(r.s("status"), s.get("supervisionStatus"))) {
                out.add(supervisionJson(s));
            }
        }
        sortDesc(out, "modifyTime");
        return o("supervision", page(out, r));
    }

    private Object getSupervisionsByWorkId(Req r) {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject s : supervisions.values()) {
            if (s.getString("workId").equals(r.need("workId"))) {
                out.add(supervisionJson(s));
            }
        }
        return o("supervision", out);
    }

    private Object getPublishedSupervisionList(Req r) {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject s : supervisions.values()) {
            if (s.getString("workId").equals(r.need("workId")) && s.getIntValue("supervisionStatus") >= 4) {
                JSONObject j = supervisionJson(s);
                out.add(o("supervisionId", j.get("supervisionId"), "acceptDate", j.get("acceptDate"), "star", j.get("star"),
                        "supervisionLevel", j.get("supervisionLevel"), "peccancy", j.get("peccancy"), "praise", j.get("praise")));
            }
        }
        return o("supervisionList", out);
    }

    /** On-duty supervisors of the org subtree that have a position, with the supervision they are carrying out. */
    private Object getSupervisorsGeo(Req r) {
        JSONObject scope = r.s("orgId").isEmpty() ? org(r.user, "orgId") : orgs.get(r.s("orgId"));
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject u : users.values()) {
            JSONArray coords = coordinatesOf("user", u.getString("uid"), "createDate");
            if (!hasRole(u, "supervisor", "supervisionLeader") || u.getIntValue("checkInStatus") != 1 || coords.isEmpty()
                    || !under(u.getString("orgId"), scope, true)) {
                continue;
            }
            JSONObject item = o("supervisorUid", u.getString("uid"), "supervisorName", u.getString("realName"),
                    "orgId", u.getString("orgId"), "orgName", nameOf(org(u, "orgId")),
                    "coordinates", new JSONArray(Collections.<Object>singletonList(coords.get(0))));
            for (JSONObject s : supervisions.values()) {
                int status = s.getIntValue("supervisionStatus");
                if (s.getString("supervisorUid").equals(u.getString("uid")) && (status == 2 || status == 3)) {
                    item.put("supervision", supervisionJson(s));
                }
            }
            out.add(item);
        }
        return o("supervisors", page(out, r));
    }

    // ---------------------------------------------------------------- statistics

    /** [level 3, level 4, all] works of the org subtree planned in the window and not finished. */
    private int[] riskCounts(JSONObject scope, long from, long to) {
        int[] n = new int[3];
        for (JSONObject w : works.values()) {
            int s = w.getIntValue("status");
            if (under(w.getString("orgId"), scope, true) && s >= 1 && s <= 3
                    && (from == 0 || w.getLongValue("planEndTime") >= from) && (to == 0 || w.getLongValue("planStartTime") <= to)) {
                n[0] += "03".equals(w.getString("riskLevel")) ? 1 : 0;
                n[1] += "04".equals(w.getString("riskLevel")) ? 1 : 0;
                n[2]++;
            }
        }
        return n;
    }

    private Object findRiskWorksStatistics(Req r) {
        JSONObject scope = r.s("orgId").isEmpty() ? org(r.user, "orgId") : orgs.get(r.s("orgId"));
        long from = r.l("startTime"), to = r.l("endTime");
        int[] total = riskCounts(scope, from, to);
        JSONArray list = new JSONArray();
        for (JSONObject child : children(scope)) {
            int[] n = riskCounts(child, from, to);
            list.add(o("orgId", child.getString("id"), "orgCode", child.getString("orgCode"), "orgName", child.getString("orgName"),
                    "threeRiskNum", n[0], "fourRiskNum", n[1]));
        }
        return o("risk", o("threeRiskNum", total[0], "fourRiskNum", total[1]), "list", list);
    }

    private Object getWorkStatisticsByCity(Req r) {
        JSONObject scope = r.s("cityId").isEmpty() ? org(r.user, "orgId") : orgs.get(r.s("cityId"));
        long day;
        try {
            day = new SimpleDateFormat("yyyy-MM-dd").parse(r.need("createDate")).getTime();
        } catch (java.text.ParseException e) {
            throw new Fail("参数非法");
        }
        List<JSONObject> rows = children(scope);
        if (rows.isEmpty() && scope != null) {
            rows.add(scope);
        }
        JSONArray out = new JSONArray();
        for (JSONObject org : rows) {
            int plan = 0, in = 0, done = 0, workers = 0, teams = 0;
            for (JSONObject w : works.values()) {
                if (!under(w.getString("orgId"), org, true) || w.getLongValue("planStartTime") >= day + DAY
                        || w.getLongValue("planEndTime") < day) {
                    continue;
                }
                int s = w.getIntValue("status");
                plan += s == 1 ? 1 : 0;
                done += s == 4 || s == 5 || s == 7 ? 1 : 0;
                if (s == 2 || s == 3) {
                    in++;
                    workers += parseInt(w.getString("workerNumber"));
                    teams += parseInt(w.getString("teamNumber"));
                }
            }
            out.add(o("orgid", org.getString("id"), "orgname", org.getString("orgName"), "statisticsCount", plan + in + done,
                    "planwork", plan, "inwork", in, "worked", done, "workernumber", workers, "teamnumber", teams,
                    "createDate", r.s("createDate")));
        }
        return o("retMap", out);
    }

    /** Per worker since the range start (timeRangeFlg 0/1/2 = 1/3/6 months): works, hours, days, stars. */
    private Map<String, JSONObject> workerStats(int timeRangeFlg, long since) {
        if (since == 0) {
            Calendar c = Calendar.getInstance();
            c.setTimeInMillis(startOfDay(now()));
            c.add(Calendar.MONTH, timeRangeFlg == 2 ? -6 : timeRangeFlg == 1 ? -3 : -1);
            since = c.getTimeInMillis();
        }
        Map<String, JSONObject> stats = new LinkedHashMap<>();
        Map<String, Set<Long>> days = new HashMap<>();
        for (JSONObject w : works.values()) {
            long start = w.getLongValue("factStartTime");
            if (start < since || w.getIntValue("status") < 2 || w.getIntValue("status") == 8 || !users.containsKey(w.getString("workerUid"))) {
                continue;
            }
            String uid = w.getString("workerUid");
            JSONObject st = stats.get(uid);
            if (st == null) {
                stats.put(uid, st = o("workerUid", uid, "workerName", users.get(uid).getString("realName"), "works", 0, "hours", 0L,
                        "stars", new JSONArray()));
                days.put(uid, new TreeSet<Long>());
            }
            st.put("works", st.getIntValue("works") + 1);
            long running = w.getIntValue("status") == 2 ? now() - w.getLongValue("lastStartTime") : 0;
            st.put("hours", st.getLongValue("hours") + w.getLongValue("duration") + running);
            long end = w.getLongValue("factEndTime") > 0 ? w.getLongValue("factEndTime")
                    : w.getIntValue("status") == 2 ? now() : Math.max(start, w.getLongValue("lastStopTime"));
            for (long d = startOfDay(start); d <= end; d += DAY) {
                days.get(uid).add(d);
            }
            for (JSONObject s : supervisions.values()) {
                if (s.getString("workId").equals(w.getString("id")) && s.getIntValue("supervisionStatus") >= 4) {
                    st.getJSONArray("stars").add(s.getIntValue("star"));
                }
            }
        }
        for (Map.Entry<String, JSONObject> e : stats.entrySet()) {
            e.getValue().put("days", days.get(e.getKey()).size());
        }
        return stats;
    }

    /** Rank (1-based) of each worker by the key, highest first. */
    private static List<JSONObject> ranked(Map<String, JSONObject> stats, final String key, String rankKey) {
        List<JSONObject> list = new ArrayList<>(stats.values());
        Collections.sort(list, new Comparator<JSONObject>() {
            @Override
            public int compare(JSONObject a, JSONObject b) {
                return Double.compare(b.getDoubleValue(key), a.getDoubleValue(key));
            }
        });
        for (int i = 0; i < list.size(); i++) {
            list.get(i).put(rankKey, i + 1);
        }
        return list;
    }

    private static String hours(long ms) {
        return String.format("%.1f", ms / (double) HOUR);
    }

    private Object countWorkNumbers(Req r) {
        JSONArray out = new JSONArray();
        for (JSONObject st : ranked(workerStats(r.i("timeRangeFlg", 0), 0), "works", "ranking")) {
            out.add(o("workerUid", st.get("workerUid"), "workerName", st.get("workerName"), "workNum", st.get("works"),
                    "ranking", st.get("ranking")));
        }
        return o("workNumberCounts", page(out, r));
    }

    private Object countWorkTimeRanking(Req r) {
        JSONArray out = new JSONArray();
        String key = "dayCounts".equals(r.s("countType")) ? "days" : "hours";
        for (JSONObject st : ranked(workerStats(r.i("timeRangeFlg", 0), 0), key, "ranking")) {
            out.add(o("workerUid", st.get("workerUid"), "workerName", st.get("workerName"), "hourCounts", hours(st.getLongValue("hours")),
                    "dayCounts", String.valueOf(st.getIntValue("days")), "ranking", st.get("ranking")));
        }
        return o("workTimeRankingCounts", page(out, r));
    }

    private Object myAppraise(Req r) {
        Map<String, JSONObject> stats = workerStats(r.i("timeRangeFlg", 0), 0);
        ranked(stats, "works", "workNumRanking");
        ranked(stats, "days", "dayCountsRanking");
        JSONObject me = stats.containsKey(r.uid()) ? stats.get(r.uid()) : o("stars", new JSONArray());
        JSONArray stars = me.getJSONArray("stars");
        double sum = 0;
        for (Object s : stars) {
            sum += ((Number) s).doubleValue();
        }
        return o("myAppraise", o("scoreAvg", stars.isEmpty() ? "0" : String.format("%.1f", sum / stars.size()),
                "workNum", String.valueOf(me.getIntValue("works")), "workNumRanking", me.getIntValue("workNumRanking"),
                "dayCounts", String.valueOf(me.getIntValue("days")), "hourCounts", hours(me.getLongValue("hours")),
                "dayCountsRanking", me.getIntValue("dayCountsRanking")));
    }

    /** This month's figures of the user among all workers. */
    private Object getWorksRanking(Req r) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(startOfDay(now()));
        c.set(Calendar.DAY_OF_MONTH, 1);
        Map<String, JSONObject> stats = workerStats(0, c.getTimeInMillis());
        for (JSONObject st : stats.values()) {
            int[] n = new int[6];
            for (Object s : st.getJSONArray("stars")) {
                n[((Number) s).intValue()]++;
            }
            st.fluentPut("oneStars", n[1]).fluentPut("twoStars", n[2]).fluentPut("fourStars", n[4]).fluentPut("fiveStars", n[5]);
        }
        for (String k : new String[]{"hours", "works", "oneStars", "twoStars", "fourStars", "fiveStars"}) {
            ranked(stats, k, k + "Ranking");
        }
        if (!stats.containsKey(r.uid())) {
            throw new Fail("暂无您的绩效排行数据");
        }
        JSONObject me = stats.get(r.uid());
        me.remove("stars");
        me.put("statisticTime", format(now(), "yyyy-MM"));
        me.put("statisticRange", nameOf(ancestor(org(r.user, "orgId"), 6)));
        return o("statisticsData", me);
    }

    // ---------------------------------------------------------------- notices, help, alarms

    private JSONObject notice(Req r) {
        for (JSONObject n : notices.values()) {
            if (n.getString("id").equals(r.s("id")) || n.getString("noticeNum").equals(r.s("noticeNum"))) {
                return n;
            }
        }
        throw new Fail("公告不存在");
    }

    private Object noticeList(Req r, boolean unreadOnly) {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject n : notices.values()) {
            if (!unreadOnly || !noticeReads.contains(r.uid() + "|" + n.getString("noticeNum"))) {
                JSONObject j = copy(n);
                if (!"1".equals(r.s("needDetailsFlg"))) {
                    j.remove("noticeDetails");
                }
                out.add(j);
            }
        }
        sortDesc(out, "createTime");
        return o("noticeList", page(out, r));
    }

    private Object findUsingHelpList(Req r) {
        JSONArray out = new JSONArray();
        for (JSONObject h : help) {
            out.add(o("versionName", h.getString("versionName"), "filePath", h.getString("filePath")));
        }
        return o("usingHelpList", out);
    }

    private Object getUsingHelpDetail(Req r) {
        for (JSONObject h : help) {
            if (h.getString("filePath").equals(r.need("filePath"))) {
                return o("fileArry", h.getJSONArray("images"));
            }
        }
        throw new Fail("帮助文档不存在");
    }

    private Object findUserExceptionPage(Req r) {
        boolean own = hasRole(r.user, "teamWorker", "opworker");
        int range = r.i("timeRangeFlg", 0);
        Calendar since = Calendar.getInstance();
        since.add(range == 0 ? Calendar.DATE : Calendar.MONTH, range == 0 ? -7 : range == 1 ? -1 : -3);
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject e : exceptions.values()) {
            JSONObject w = e.getString("workId") == null ? e : works.get(e.getString("workId"));
            if (w != null && (own ? r.uid().equals(w.getString("workerUid")) : under(w.getString("orgId"), org(r.user, "orgId"), true))
                    && e.getLongValue("exceptionTime") >= since.getTimeInMillis() && r.s("exceptionType").equals(e.getString("exceptionType"))) {
                out.add(e);
            }
        }
        sortDesc(out, "exceptionTime");
        return o("userExceptionList", page(out, r));
    }

    // ---------------------------------------------------------------- devices

    private JSONObject device(String id) {
        JSONObject d = devices.get(id);
        if (d == null) {
            throw new Fail("该设备不存在");
        }
        return d;
    }

    private JSONObject activeUsing(String deviceId) {
        for (JSONObject u : usings.values()) {
            if (u.getString("deviceId").equals(deviceId) && u.getIntValue("usingStatus") != 0) {
                return u;
            }
        }
        return null;
    }

    private JSONObject deviceJson(JSONObject d) {
        JSONObject j = copy(d), org = org(d, "orgId"), city = ancestor(org, 4), county = ancestor(org, 6);
        JSONObject depart = org != null && org.getString("orgCode").length() > 6 ? org : null;
        JSONObject using = activeUsing(d.getString("id")), user = using == null ? null : users.get(using.getString("userId"));
        int count = 0;
        for (JSONObject rel : rels.values()) {
            count += rel.getString("deviceId").equals(d.getString("id")) ? 1 : 0;
        }
        return j.fluentPut("orgName", nameOf(org)).fluentPut("cityId", idOf(city)).fluentPut("cityName", nameOf(city))
                .fluentPut("countyId", idOf(county)).fluentPut("countyName", nameOf(county))
                .fluentPut("departId", idOf(depart)).fluentPut("departName", nameOf(depart))
                .fluentPut("jindu", d.getString("longtitude")).fluentPut("weidu", d.getString("latitude"))
                .fluentPut("dliang", parseInt(d.getString("electric"))).fluentPut("count", count)
                .fluentPut("instockUserName", users.containsKey(d.getString("instockUserId")) ? users.get(d.getString("instockUserId")).getString("realName") : "")
                .fluentPut("usingStatus", using == null ? 0 : using.getIntValue("usingStatus"))
                .fluentPut("usingRealName", user == null ? "" : user.getString("realName"))
                .fluentPut("usingMobilePhone", user == null ? "" : user.getString("phone"));
    }

    private boolean deviceMatches(JSONObject d, Req r) {
        JSONObject scope = r.s("orgId").isEmpty() ? org(r.user, "orgId") : orgs.get(r.s("orgId"));
        return under(d.getString("orgId"), scope, r.s("orgId").isEmpty() || !"0".equals(r.s("branchFlag")))
                && d.getString("deviceName").contains(r.s("deviceName")) && inCsv(r.s("onlineStatus"), d.get("deviceStatus"))
                && inCsv(r.s("batteryFlag"), d.get("batteryFlag"));
    }

    /** Devices of the org (getDeviceList: the devices related to deviceId, i.e. the others of its org). */
    private Object findDeviceList(Req r) {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject d : devices.values()) {
            if (deviceMatches(d, r) && !d.getString("id").equals(r.s("deviceId"))) {
                out.add(deviceJson(d));
            }
        }
        return o("deviceList", page(out, r));
    }

    private Object createDevice(Req r) {
        for (JSONObject d : devices.values()) {
            if (d.getString("macId").equals(r.need("macId")) || d.getString("deviceNo").equals(r.need("deviceNo"))) {
                throw new Fail("该设备已经被录入，不能重复录入");
            }
        }
        String id = String.valueOf(ids.incrementAndGet());
        JSONObject d = o("id", Integer.parseInt(id), "deviceNo", r.s("deviceNo"), "macId", r.s("macId"),
                "deviceName", r.need("deviceName"), "deviceType", r.s("deviceType"), "cameraNum", r.i("cameraNum", 1),
                "deviceStatus", "01", "clazz", r.i("clazz", 1), "orgId", r.s("orgId").isEmpty() ? r.user.getString("orgId") : r.s("orgId"),
                "electric", "", "longtitude", "", "latitude", "", "batteryFlag", 1, "status", 1, "isNeedRepaire", 0,
                "instockTime", now(), "instockUserId", r.uid(), "companyName", r.s("companyName"), "companyTelnum", r.s("companyTelnum"),
                "startOptTime", 0L, "stopOptTime", 0L);
        devices.put(id, d);
        return o("device", deviceJson(d));
    }

    private JSONObject usingJson(JSONObject u) {
        JSONObject user = users.get(u.getString("userId"));
        return deviceJson(devices.get(u.getString("deviceId"))).fluentPut("id", u.getIntValue("id"))
                .fluentPut("deviceId", u.getIntValue("deviceId")).fluentPut("userId", u.getString("userId"))
                .fluentPut("usingTime", u.getLongValue("usingTime")).fluentPut("backTime", u.getLongValue("backTime"))
                .fluentPut("usingStatus", u.getIntValue("usingStatus"))
                .fluentPut("usingRealName", user == null ? "" : user.getString("realName"))
                .fluentPut("usingMobilePhone", user == null ? "" : user.getString("phone"));
    }

    /** Battery alerts: a message for each device whose battery is low (batteryFlag 2), as of now. */
    private Object getMessage(Req r) {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject d : devices.values()) {
            if (d.getIntValue("batteryFlag") == 2) {
                out.add(o("puid", d.getString("deviceNo"), "deviceName", d.getString("deviceName"),
                        "electric", d.getString("electric"), "createTime", format(now(), "yyyy-MM-dd HH:mm:ss")));
            }
        }
        return o("messageList", page(out, r));
    }

    private Object getMyDeviceList(Req r) {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject u : usings.values()) {
            if (u.getString("userId").equals(r.uid()) && inCsv(r.s("usingStatus"), u.get("usingStatus"))) {
                out.add(usingJson(u));
            }
        }
        return o("deviceUsingList", page(out, r));
    }

    private JSONObject newApply(Req r, JSONObject device, int type, int usingId) {
        String id = String.valueOf(ids.incrementAndGet());
        JSONObject a = o("id", Integer.parseInt(id), "deviceId", device.getIntValue("id"), "usingId", usingId, "applyerId", r.uid(),
                "approverId", "", "content", r.s("content"), "approveMsg", "", "applyTime", now(), "approveTime", 0L,
                "cancelTime", 0L, "applyType", type, "applyStatus", 0);
        applies.put(id, a);
        return a;
    }

    private Object deviceApply(Req r) {
        JSONObject d = null;
        for (JSONObject each : devices.values()) {
            if (each.getString("macId").equals(r.s("macId")) || each.getString("deviceNo").equals(r.s("macId"))
                    || each.getString("id").equals(r.s("deviceId"))) {
                d = each;
            }
        }
        if (d == null) {
            throw new Fail("该设备不存在");
        }
        if (activeUsing(d.getString("id")) != null) {
            throw new Fail("该设备已被领用");
        }
        for (JSONObject a : applies.values()) {
            if (a.getString("deviceId").equals(d.getString("id")) && a.getString("applyerId").equals(r.uid())
                    && a.getIntValue("applyType") == 1 && a.getIntValue("applyStatus") == 0) {
                throw new Fail("已提交领用申请，请等待审核");
            }
        }
        newApply(r, d, 1, 0);
        return o();
    }

    private Object deviceBackApply(Req r) {
        JSONObject u = usings.get(r.need("usingId"));
        if (u == null || !u.getString("userId").equals(r.uid()) || u.getIntValue("usingStatus") != 1) {
            throw new Fail("该设备不在您的领用中");
        }
        u.put("usingStatus", 2);
        newApply(r, devices.get(u.getString("deviceId")), 2, u.getIntValue("id"));
        return o();
    }

    private Object applyList(Req r, boolean mine) {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject a : applies.values()) {
            JSONObject d = devices.get(a.getString("deviceId"));
            if ((mine ? a.getString("applyerId").equals(r.uid()) : deviceMatches(d, r))
                    && inCsv(r.s("applyType"), a.get("applyType")) && inCsv(r.s("applyStatus"), a.get("applyStatus"))) {
                JSONObject applyer = users.get(a.getString("applyerId"));
                out.add(deviceJson(d).fluentPut("id", a.getIntValue("id")).fluentPut("deviceId", a.getIntValue("deviceId"))
                        .fluentPut("usingId", a.getIntValue("usingId")).fluentPut("applyerId", a.getString("applyerId"))
                        .fluentPut("approverId", a.getString("approverId")).fluentPut("content", a.getString("content"))
                        .fluentPut("approveMsg", a.getString("approveMsg")).fluentPut("applyTime", a.getLongValue("applyTime"))
                        .fluentPut("approveTime", a.getLongValue("approveTime")).fluentPut("cancelTime", a.getLongValue("cancelTime"))
                        .fluentPut("applyType", a.getIntValue("applyType")).fluentPut("applyStatus", a.getIntValue("applyStatus"))
                        .fluentPut("applyerName", applyer.getString("realName")).fluentPut("applyerMobilePhone", applyer.getString("phone")));
            }
        }
        sortDesc(out, "applyTime");
        return o("deviceApplyList", page(out, r));
    }

    /** result 1 approves (a borrow starts a using, a return ends it), 2 rejects (a return goes back to in use). */
    private Object deviceApplyApprove(Req r) {
        JSONObject a = applies.get(r.need("applyId"));
        int result = r.i("result", 0);
        if (a == null || a.getIntValue("applyStatus") != 0) {
            throw new Fail("该申请不存在或已处理");
        }
        if (result != 1 && result != 2) {
            throw new Fail("参数非法");
        }
        if (a.getIntValue("applyType") == 1 && result == 1) {
            if (activeUsing(a.getString("deviceId")) != null) {
                throw new Fail("该设备已被领用");
            }
            String id = String.valueOf(ids.incrementAndGet());
            usings.put(id, o("id", Integer.parseInt(id), "deviceId", a.getIntValue("deviceId"), "userId", a.getString("applyerId"),
                    "usingTime", now(), "backTime", 0L, "usingStatus", 1));
            a.put("usingId", Integer.parseInt(id));
        } else if (a.getIntValue("applyType") == 2) {
            JSONObject u = usings.get(a.getString("usingId"));
            u.put("usingStatus", result == 1 ? 0 : 1);
            if (result == 1) {
                u.put("backTime", now());
            }
        }
        a.put("applyStatus", result);
        a.put("approverId", r.uid());
        a.put("approveTime", now());
        a.put("approveMsg", r.s("approveMsg"));
        return o();
    }

    /** Fault types, each with its example photos (served under example/). */
    private Object getDeviceGZ() {
        JSONArray out = new JSONArray();
        for (JSONObject type : faultTypes) {
            JSONArray examples = new JSONArray();
            for (Object name : type.getJSONArray("examples")) {
                examples.add(o("thumbnail", name));
            }
            out.add(o("id", type.getString("id"), "name", type.getString("name"), "examples", examples));
        }
        return o("gzList", out);
    }

    private JSONObject repair(Req r) {
        JSONObject rep = repairs.get(r.need("id"));
        if (rep == null) {
            throw new Fail("维修记录不存在");
        }
        return rep;
    }

    /** name is the fault type's name; imgs the photos (under device/), comma-separated. */
    private JSONObject repairJson(JSONObject rep) {
        String name = "";
        for (JSONObject type : faultTypes) {
            name = type.getString("id").equals(rep.getString("repairtype")) ? type.getString("name") : name;
        }
        return copy(rep).fluentPut("devicename", devices.get(rep.getString("deviceid")).getString("deviceName")).fluentPut("name", name);
    }

    private Object saveDeviceRepair(Req r) {
        JSONObject d = device(r.need("deviceid"));
        for (String img : r.s("imgs").split(",")) {
            if (!img.isEmpty() && !files.containsKey("sgccFiles/device/" + img)) {
                throw new Fail("报修照片不存在");
            }
        }
        String id = String.valueOf(ids.incrementAndGet());
        repairs.put(id, o("id", id, "deviceid", d.getString("id"), "repairtype", r.need("repairtype"), "repairdesc", r.s("repairdesc"),
                "createdate", now(), "userid", r.uid(), "isrepaired", "0", "imgs", r.s("imgs")));
        d.put("isNeedRepaire", 1);
        return o("id", id);
    }

    private Object getDeviceRepairList(Req r) {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject rep : repairs.values()) {
            if (rep.getString("deviceid").equals(r.need("deviceid"))) {
                out.add(repairJson(rep));
            }
        }
        sortDesc(out, "createdate");
        return o("devicegzList", out);
    }

    private Object saveDeviceRepairInfo(Req r) {
        JSONObject rep = repair(r);
        rep.put("isrepaired", r.need("isrepaired"));
        if (r.p.containsKey("repairdesc")) {
            rep.put("repairdesc", r.s("repairdesc"));
        }
        boolean open = false;
        for (JSONObject other : repairs.values()) {
            open |= other.getString("deviceid").equals(rep.getString("deviceid")) && "0".equals(other.getString("isrepaired"));
        }
        devices.get(rep.getString("deviceid")).put("isNeedRepaire", open ? 1 : 0);
        return o();
    }

    private Object recordVideoOperation(Req r) {
        for (JSONObject d : devices.values()) {
            if (d.getString("deviceNo").equals(r.need("deviceNo"))) {
                d.put("on".equals(r.s("operateFlag")) ? "startOptTime" : "stopOptTime", now());
            }
        }
        videoLog.add(o("deviceNo", r.s("deviceNo"), "operateFlag", r.s("operateFlag"), "uid", r.uid(), "time", now()));
        return o();
    }

    // ---------------------------------------------------------------- personnel

    /** Stores the part "files" under dir and answers its path relative to sgccFiles/. */
    private String storeUpload(Req r, String dir) {
        Upload up = upload(r);
        String path = dir + "/" + ids.incrementAndGet() + (up.fileName.contains(".") ? up.fileName.substring(up.fileName.lastIndexOf('.')) : ".jpg");
        files.put("sgccFiles/" + path, up.data);
        return path;
    }

    /** uploadIdcard for a new person; uploadUserIdcard (with id) also sets the stored person's ID-card photo. */
    private Object uploadIdcard(Req r) {
        JSONObject card = "uploadUserIdcard".equals(r.name) ? idcard(r) : null;
        String path = storeUpload(r, "idcard");
        if (card != null) {
            card.put("idcardImg", path);
        }
        return o("idcardImg", path);
    }

    private JSONObject idcard(Req r) {
        JSONObject card = idcards.get(r.need("id"));
        if (card == null) {
            throw new Fail("人员信息不存在");
        }
        return card;
    }

    private Object idcardList(Req r) {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject c : idcards.values()) {
            boolean match = "findIDCardListByName".equals(r.name) ? c.getString("name").contains(r.need("name"))
                    : c.getString("creatorId").equals(r.uid());
            if (match) {
                JSONObject creator = users.get(c.getString("creatorId"));
                out.add(copy(c).fluentPut("creator", creator == null ? "" : creator.getString("realName")));
            }
        }
        sortDesc(out, "createDate");
        return o("idcardList", page(out, r));
    }

    /** Creates a person, or (with id) updates one. */
    private Object saveUserIdcard(Req r) {
        JSONObject card = r.s("id").isEmpty() ? null : idcard(r);
        for (JSONObject c : idcards.values()) {
            if (c != card && c.getString("idcardNumber").equals(r.need("idcardNumber"))) {
                throw new Fail("该身份证信息已存在");
            }
        }
        if (card == null) {
            String id = String.valueOf(ids.incrementAndGet());
            card = o("id", Integer.parseInt(id), "createDate", now(), "creatorId", r.uid(), "faceId", 0);
        }
        if (!r.s("faceImg").equals(card.getString("faceImg"))) {
            card.put("faceId", 0);
        }
        for (String k : new String[]{"name", "gender", "race", "address", "idcardNumber", "inssuedBy", "idcardImg", "faceImg"}) {
            card.put(k, r.s(k));
        }
        card.put("validDateStart", r.l("validDateStart"));
        card.put("validDateEnd", r.l("validDateEnd"));
        idcards.put(card.getString("id"), card);
        return o("id", card.getIntValue("id"));
    }

    /** Registers the person's face photo (faceImg, or the one saved with the person) for recognition. */
    private Object registFace(Req r) {
        JSONObject card = idcard(r);
        if (!r.s("faceImg").isEmpty() && !r.s("faceImg").equals(card.getString("faceImg"))) {
            card.put("faceImg", r.s("faceImg"));
            card.put("faceId", 0);
        }
        if (!files.containsKey("sgccFiles/" + card.getString("faceImg"))) {
            throw new Fail("未找到人脸照片");
        }
        int faceId = 0;
        for (JSONObject c : idcards.values()) {
            faceId = Math.max(faceId, c.getIntValue("faceId"));
        }
        if (card.getIntValue("faceId") == 0) {
            card.put("faceId", faceId + 1);
        }
        return o("faceId", card.getIntValue("faceId"));
    }

    // ---------------------------------------------------------------- helpers

    private JSONObject userByName(String userName) {
        for (JSONObject u : users.values()) {
            if (u.getString("userName").equals(userName)) {
                return u;
            }
        }
        return null;
    }

    private static boolean hasRole(JSONObject u, String... roles) {
        List<String> own = Arrays.asList(u.getString("roleCode").split(","));
        for (String role : roles) {
            if (own.contains(role.trim())) {
                return true;
            }
        }
        return false;
    }

    private JSONObject org(JSONObject holder, String key) {
        return holder == null ? null : orgs.get(holder.getString(key));
    }

    private JSONObject orgByCode(String code) {
        for (JSONObject org : orgs.values()) {
            if (org.getString("orgCode").equals(code)) {
                return org;
            }
        }
        return null;
    }

    /** The org's ancestor (or itself) whose code has this length: 2 province, 4 city, 6 county, 8 work area, 10 team. */
    private JSONObject ancestor(JSONObject org, int len) {
        return org == null || org.getString("orgCode").length() < len ? null : orgByCode(org.getString("orgCode").substring(0, len));
    }

    private boolean under(String orgId, JSONObject scope, boolean subtree) {
        JSONObject org = orgs.get(orgId);
        if (org == null || scope == null) {
            return false;
        }
        return subtree ? org.getString("orgCode").startsWith(scope.getString("orgCode")) : org == scope;
    }

    private List<JSONObject> children(JSONObject parent) {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject org : orgs.values()) {
            if (parent != null && org.getString("parentOrgId").equals(parent.getString("id"))) {
                out.add(org);
            }
        }
        return out;
    }

    private static String idOf(JSONObject o) {
        return o == null ? "" : o.getString("id");
    }

    private static String nameOf(JSONObject o) {
        return o == null ? "" : o.getString("orgName");
    }

    private static boolean inCsv(String csv, Object value) {
        if (csv.isEmpty()) {
            return true;
        }
        for (String v : csv.split(",")) {
            if (v.trim().equals(String.valueOf(value))) {
                return true;
            }
        }
        return false;
    }

    private static JSONArray page(List<JSONObject> all, Req r) {
        int start = Math.max(0, r.i("startNo", 0)), max = r.i("maxNum", 20);
        JSONArray out = new JSONArray();
        for (int i = start; i < all.size() && i < start + (max > 0 ? max : 20); i++) {
            out.add(all.get(i));
        }
        return out;
    }

    private static JSONArray page(JSONArray all, Req r) {
        List<JSONObject> list = new ArrayList<>();
        for (Object o : all) {
            list.add((JSONObject) o);
        }
        return page(list, r);
    }

    private static void sortDesc(List<JSONObject> list, final String key) {
        Collections.sort(list, new Comparator<JSONObject>() {
            @Override
            public int compare(JSONObject a, JSONObject b) {
                return Long.compare(b.getLongValue(key), a.getLongValue(key));
            }
        });
    }

    private static int parseInt(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (Exception e) {
            return 0;
        }
    }

    private static double distance(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    private static long now() {
        return System.currentTimeMillis();
    }

    private static long startOfDay(long t) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(t);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    private static String format(long t, String pattern) {
        return new SimpleDateFormat(pattern).format(t);
    }

    private static JSONObject o(Object... kv) {
        JSONObject j = new JSONObject(true);
        for (int i = 0; i < kv.length; i += 2) {
            j.put((String) kv[i], kv[i + 1]);
        }
        return j;
    }

    private static JSONObject copy(JSONObject j) {
        return j == null ? null : JSON.parseObject(JSON.toJSONString(j, SerializerFeature.DisableCircularReferenceDetect));
    }

    // ---------------------------------------------------------------- seed

    private static final Pattern TIME = Pattern.compile("(now|today)((?:[+-]\\d+[dhm])*)");
    private static final Pattern OFFSET = Pattern.compile("([+-]\\d+)([dhm])");

    /** Turns "now-2h" / "today+1d+8h" strings anywhere in the seed into epoch milliseconds. */
    private static Object resolveTimes(Object v) {
        if (v instanceof JSONObject) {
            for (Map.Entry<String, Object> e : ((JSONObject) v).entrySet()) {
                e.setValue(resolveTimes(e.getValue()));
            }
        } else if (v instanceof JSONArray) {
            JSONArray a = (JSONArray) v;
            for (int i = 0; i < a.size(); i++) {
                a.set(i, resolveTimes(a.get(i)));
            }
        } else if (v instanceof String && TIME.matcher((String) v).matches()) {
            Matcher m = TIME.matcher((String) v);
            m.matches();
            long t = "now".equals(m.group(1)) ? now() : startOfDay(now());
            for (Matcher off = OFFSET.matcher(m.group(2)); off.find(); ) {
                t += Long.parseLong(off.group(1).replace("+", "")) * ("d".equals(off.group(2)) ? DAY : "h".equals(off.group(2)) ? HOUR : 60000L);
            }
            return t;
        }
        return v;
    }

    private void load(File seedFile) throws IOException {
        JSONObject seed = (JSONObject) resolveTimes(JSON.parseObject(new String(Files.readAllBytes(seedFile.toPath()), UTF8)));
        for (Object o : seed.getJSONArray("orgs")) {
            JSONObject org = (JSONObject) o;
            orgs.put(org.getString("id"), org);
        }
        for (JSONObject org : orgs.values()) {
            String code = org.getString("orgCode");
            org.put("parentOrgId", idOf(code.length() > 2 ? orgByCode(code.substring(0, code.length() - 2)) : null));
        }
        for (Object o : seed.getJSONArray("users")) {
            JSONObject u = o("boundMac", "", "mobileInfo", "", "modelName", "", "checkInStatus", 2, "checkInTime", 0L, "createDate", now());
            u.putAll((JSONObject) o);
            u.put("orgId", orgByCode(u.getString("orgCode")).getString("id"));
            users.put(u.getString("uid"), u);
        }
        for (Object o : seed.getJSONArray("works")) {
            JSONObject w = newWork();
            w.putAll((JSONObject) o);
            works.put(w.getString("id"), w);
        }
        for (Object o : seed.getJSONArray("coordinates")) {
            coordinates.add((JSONObject) o);
        }
        for (Object o : seed.getJSONArray("supervisions")) {
            JSONObject s = o("workId", "", "workNo", "", "workerUid", "", "workerName", "", "workerOrgId", "", "arriveTime", 0L,
                    "leaveTime", 0L, "acceptDate", 0L, "star", 0, "praise", "", "peccancy", "", "files", new JSONArray(),
                    "supervisionAppraises", new JSONArray());
            s.putAll((JSONObject) o);
            JSONObject w = works.get(s.getString("workId"));
            if (w != null) {
                s.put("workNo", w.getString("workNo"));
                s.put("workerUid", w.getString("workerUid"));
                s.put("workerName", users.get(w.getString("workerUid")).getString("realName"));
                s.put("workerOrgId", w.getString("orgId"));
            }
            supervisions.put(s.getString("supervisionId"), s);
        }
        for (Object o : seed.getJSONArray("devices")) {
            JSONObject d = o("isNeedRepaire", 0, "startOptTime", 0L, "stopOptTime", 0L);
            d.putAll((JSONObject) o);
            devices.put(d.getString("id"), d);
        }
        putAllById(seed.getJSONArray("usings"), usings, "id");
        putAllById(seed.getJSONArray("rels"), rels, "id");
        putAllById(seed.getJSONArray("notices"), notices, "id");
        putAllById(seed.getJSONArray("exceptions"), exceptions, "id");
        putAllById(seed.getJSONArray("idcards"), idcards, "id");
        for (Object o : seed.getJSONArray("help")) {
            help.add((JSONObject) o);
        }
        for (Object o : seed.getJSONArray("plans")) {
            plans.add((JSONObject) o);
        }
        for (Object o : seed.getJSONArray("faultTypes")) {
            faultTypes.add((JSONObject) o);
        }
        for (Map.Entry<String, Object> e : seed.getJSONObject("files").entrySet()) {
            String spec = (String) e.getValue();
            files.put("sgccFiles/" + e.getKey(), spec.startsWith("pdf:") ? pdf(spec.substring(4)) : png(e.getKey()));
        }
    }

    private static void putAllById(JSONArray list, Map<String, JSONObject> into, String key) {
        for (Object o : list) {
            into.put(((JSONObject) o).getString(key), (JSONObject) o);
        }
    }

    /** A small one-colour PNG; the name goes into a text chunk so that every generated image differs. */
    static byte[] png(String name) {
        try {
            ByteArrayOutputStream raw = new ByteArrayOutputStream();
            int h = name.hashCode();
            for (int y = 0; y < 16; y++) {
                raw.write(0);
                for (int x = 0; x < 16; x++) {
                    raw.write(h >> 16);
                    raw.write(h >> 8);
                    raw.write(h);
                }
            }
            ByteArrayOutputStream idat = new ByteArrayOutputStream();
            DeflaterOutputStream z = new DeflaterOutputStream(idat);
            z.write(raw.toByteArray());
            z.close();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
            chunk(out, "IHDR", new byte[]{0, 0, 0, 16, 0, 0, 0, 16, 8, 2, 0, 0, 0});
            chunk(out, "tEXt", ("Comment\0" + name).getBytes(UTF8));
            chunk(out, "IDAT", idat.toByteArray());
            chunk(out, "IEND", new byte[0]);
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        byte[] t = type.getBytes(UTF8);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        out.write(new byte[]{(byte) (data.length >> 24), (byte) (data.length >> 16), (byte) (data.length >> 8), (byte) data.length});
        out.write(t);
        out.write(data);
        long c = crc.getValue();
        out.write(new byte[]{(byte) (c >> 24), (byte) (c >> 16), (byte) (c >> 8), (byte) c});
    }

    /** A one-page PDF showing one line of (ASCII) text. */
    static byte[] pdf(String text) {
        String content = "BT /F1 18 Tf 72 770 Td (" + text.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)") + ") Tj ET";
        String[] objects = {
                "<< /Type /Catalog /Pages 2 0 R >>",
                "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
                "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Resources << /Font << /F1 4 0 R >> >> /Contents 5 0 R >>",
                "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>",
                "<< /Length " + content.length() + " >>\nstream\n" + content + "\nendstream"};
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
        StringBuilder xref = new StringBuilder("xref\n0 " + (objects.length + 1) + "\n0000000000 65535 f \n");
        for (int i = 0; i < objects.length; i++) {
            xref.append(String.format("%010d 00000 n \n", pdf.length()));
            pdf.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
        }
        int start = pdf.length();
        pdf.append(xref).append("trailer\n<< /Size ").append(objects.length + 1).append(" /Root 1 0 R >>\nstartxref\n")
                .append(start).append("\n%%EOF\n");
        return pdf.toString().getBytes(Charset.forName("ISO-8859-1"));
    }

    // ---------------------------------------------------------------- push

    /** The WebSocket push: a handshake needs a live token in its "token" header; pings are answered by the library. */
    private final class Push extends WebSocketServer {
        final CountDownLatch started = new CountDownLatch(1);
        volatile Exception failure;
        final Map<WebSocket, String> tokens = new ConcurrentHashMap<>();

        Push() {
            super(new InetSocketAddress(HOST, PORT_PUSH));
        }

        @Override
        public ServerHandshakeBuilder onWebsocketHandshakeReceivedAsServer(WebSocket conn, Draft draft, ClientHandshake request)
                throws InvalidDataException {
            ServerHandshakeBuilder builder = super.onWebsocketHandshakeReceivedAsServer(conn, draft, request);
            synchronized (StandInServer.this) {
                if (!tokenUser.containsKey(request.getFieldValue("token"))) {
                    throw new InvalidDataException(CloseFrame.POLICY_VALIDATION, "登录令牌已失效");
                }
            }
            return builder;
        }

        @Override
        public void onOpen(WebSocket conn, ClientHandshake handshake) {
            tokens.put(conn, handshake.getFieldValue("token"));
        }

        @Override
        public void onClose(WebSocket conn, int code, String reason, boolean remote) {
            tokens.remove(conn);
        }

        @Override
        public void onMessage(WebSocket conn, String message) {
        }

        @Override
        public void onError(WebSocket conn, Exception ex) {
            if (conn == null) {
                failure = ex;
                started.countDown();
            }
        }

        @Override
        public void onStart() {
            started.countDown();
        }

        List<WebSocket> connectionsOf(String uid) {
            List<WebSocket> out = new ArrayList<>();
            for (Map.Entry<WebSocket, String> e : tokens.entrySet()) {
                if (uid.equals(tokenUser.get(e.getValue())) && e.getKey().isOpen()) {
                    out.add(e.getKey());
                }
            }
            return out;
        }

        int send(String uid, JSONObject message) {
            List<WebSocket> conns = connectionsOf(uid);
            for (WebSocket conn : conns) {
                conn.send(message.toJSONString());
            }
            return conns.size();
        }

        void closeToken(String token) {
            for (Map.Entry<WebSocket, String> e : tokens.entrySet()) {
                if (token.equals(e.getValue())) {
                    e.getKey().close(CloseFrame.POLICY_VALIDATION, "登录令牌已失效");
                }
            }
        }
    }
}
