package com.evtevia.jysoft.powermonitor.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.evtevia.jysoft.powermonitor.util.AppFileUploadUtils;
import com.evtevia.jysoft.powermonitor.util.UpLoadListener;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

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
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

/**
 * The HTTP layer against a small server on 127.0.0.1: a form POST through CustomPostRequest and
 * VolleyJSONObjectListener, and a multipart upload through AppFileUploadUtils.
 */
@RunWith(RobolectricTestRunner.class)
public class HttpRequestTest {
    /**
     * Used to parse multipart bodies: each byte maps to exactly one char and back, so binary file
     * data survives the String round trip unchanged.
     */
    private static final Charset UTF_8 = Charset.forName("UTF-8");
    private static final Charset ISO_8859_1 = Charset.forName("ISO-8859-1");
    private static final String TOKEN_INVALID = "com.evtevia.jysoft.powermonitor.token.invalid";

    /** What the server received, one entry per request. */
    private final List<Received> received = new ArrayList<Received>();
    /** Replies the server sends, in order. */
    private final LinkedList<String> replies = new LinkedList<String>();
    private HttpServer server;
    private RequestQueue queue;
    private String baseUrl;
    private Application app;

    private static class Received {
        String method;
        String path;
        String contentType;
        byte[] body;
    }

    private static class Part {
        String name;
        String fileName;
        byte[] data;
    }

    @Before
    public void startServer() throws IOException {
        app = RuntimeEnvironment.getApplication();
        // Port 0 makes the OS pick a free port; baseUrl reads the real one back after start.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                Received r = new Received();
                r.method = exchange.getRequestMethod();
                r.path = exchange.getRequestURI().getPath();
                r.contentType = exchange.getRequestHeaders().getFirst("Content-Type");
                r.body = readAll(exchange.getRequestBody());
                String reply;
                // The handler runs on the server's own thread, so logging the request and taking
                // its reply happen under one lock.
                synchronized (received) {
                    received.add(r);
                    // Each request takes the next queued reply. With nothing queued this is null
                    // and the getBytes below throws, so every test queues its reply before
                    // sending.
                    reply = replies.poll();
                }
                byte[] out = reply.getBytes(UTF_8);
                exchange.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
                // A fixed length lets the client read a complete body without chunking.
                exchange.sendResponseHeaders(200, out.length);
                OutputStream os = exchange.getResponseBody();
                os.write(out);
                os.close();
            }
        });
        server.start();
        // The path mirrors the app's mobileApi prefix, and the tests assert it back on the
        // received request.
        baseUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/ScreenAndServices/control/mobileApi/";
    }

    @After
    public void stopServer() {
        // The queue exists only once send() has run; the upload test never creates one.
        if (queue != null) {
            queue.stop();
        }
        server.stop(0);
    }

    @Test
    public void formPostSendsItsParamsAndHandsTheDecodedReplyToSuccess() throws Exception {
        replies.add("{\"status\":\"0\",\"message\":\"成功\",\"response\":{\"realName\":\"张三\"}}");
        Map<String, String> params = new HashMap<String, String>();
        params.put("accessToken", "tok-1");
        // Space, '&', '#' and non-ASCII text all need URL-encoding. An unencoded '&' would split
        // this value into a separate pair in parseForm.
        params.put("place", "城南变电站 2#&3#");
        final Result result = new Result();

        send(new CustomPostRequest(baseUrl + "getUserInfo", result.listener(), result, params));
        await(result);

        Received r = received.get(0);
        assertEquals("POST", r.method);
        assertEquals("/ScreenAndServices/control/mobileApi/getUserInfo", r.path);
        // startsWith, because a charset parameter may follow the media type.
        assertTrue(r.contentType, r.contentType.startsWith("application/x-www-form-urlencoded"));
        assertEquals(params, parseForm(new String(r.body, UTF_8)));
        assertNull(result.error);
        assertFalse(result.failed);
        assertEquals("张三", result.success.optJSONObject("response").optString("realName"));
    }

    @Test
    public void nonZeroStatusFailsWithTheServerMessageAndMinus102BroadcastsTokenInvalid() throws Exception {
        replies.add("{\"status\":\"-1\",\"message\":\"工作任务不存在\"}");
        Result notFound = new Result();
        send(new CustomPostRequest(baseUrl + "getWorkDetail", notFound.listener(), notFound, new HashMap<String, String>()));
        await(notFound);
        assertTrue(notFound.failed);
        assertNull(notFound.success);
        assertEquals("工作任务不存在", ShadowToast.getTextOfLatestToast());
        // A plain failure status shows the server message but sends no broadcast.
        assertTrue(shadowOf(app).getBroadcastIntents().isEmpty());

        replies.add("{\"status\":\"-102\",\"message\":\"令牌无效\"}");
        Result invalid = new Result();
        send(new CustomPostRequest(baseUrl + "getWorkDetail", invalid.listener(), invalid, new HashMap<String, String>()));
        await(invalid);
        assertTrue(invalid.failed);
        assertNull(invalid.success);
        // Still 1 after both requests, so the -102 reply added no toast; only the broadcast
        // follows.
        assertEquals(1, ShadowToast.shownToastCount());
        List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
        assertEquals(1, broadcasts.size());
        assertEquals(TOKEN_INVALID, broadcasts.get(0).getAction());
    }

    @Test
    public void uploadSendsParamsAndFileAsMultipartAndReportsTheReply() throws Exception {
        File photo = new File(app.getFilesDir(), "site.png");
        // A blank 64x48 PNG. Its width is checked after decoding to prove the file bytes arrived
        // intact.
        ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "png", photo);
        Map<String, String> params = new LinkedHashMap<String, String>();
        params.put("accessToken", "tok-1");
        params.put("workId", "w-1001");
        params.put("remark", "现场照片");

        // Queued before start(), since the upload runs on its own thread and may reach the server
        // at once.
        replies.add("{\"status\":\"0\",\"message\":\"\",\"response\":{\"filePath\":[{\"original\":\"work/site.png\"}]}}");
        UploadResult ok = new UploadResult();
        new AppFileUploadUtils(app, photo.getPath(), baseUrl + "uploadWorkFiles", params, ok).start();
        await(ok);
        assertNull(ok.failMessage);

        Received r = received.get(0);
        assertEquals("POST", r.method);
        assertEquals("/ScreenAndServices/control/mobileApi/uploadWorkFiles", r.path);
        assertTrue(r.contentType, r.contentType.startsWith("multipart/form-data"));
        Map<String, String> texts = new HashMap<String, String>();
        Part file = null;
        for (Part part : parseMultipart(r.contentType, r.body)) {
            if (part.fileName == null) {
                texts.put(part.name, new String(part.data, UTF_8));
            } else {
                // Exactly one part may carry a filename.
                assertNull("one file part", file);
                file = part;
            }
        }
        assertEquals(params, texts);
        assertNotNull(file);
        assertEquals("files", file.name);
        assertEquals("site.png", file.fileName);
        BufferedImage sent = ImageIO.read(new ByteArrayInputStream(file.data));
        assertNotNull("the uploaded part is an image", sent);
        assertEquals(64, sent.getWidth());
        assertEquals("work/site.png", ok.success.optJSONObject("response").optJSONArray("filePath")
                .optJSONObject(0).optString("original"));

        // Same file and params again; the server's refusal must reach onUploadFail with its
        // message.
        replies.add("{\"status\":\"-1\",\"message\":\"上传文件说明重复\"}");
        UploadResult refused = new UploadResult();
        new AppFileUploadUtils(app, photo.getPath(), baseUrl + "uploadWorkFiles", params, refused).start();
        await(refused);
        assertNull(refused.success);
        assertEquals("上传文件说明重复", refused.failMessage);
    }

    private void send(CustomPostRequest request) {
        // Every request must reach the server and consume its queued reply, not be answered from a
        // cache.
        request.setShouldCache(false);
        if (queue == null) {
            queue = Volley.newRequestQueue(app);
        }
        queue.add(request);
    }

    /** Runs the main looper (where Volley and the upload thread deliver) until the callback came. */
    private static void await(Callable<Boolean> done) throws Exception {
        // 20 000 ms overall deadline. After it, the test fails instead of hanging.
        long deadline = System.currentTimeMillis() + 20000;
        while (!done.call()) {
            if (System.currentTimeMillis() > deadline) {
                fail("no callback within 20 s");
            }
            // Callbacks are posted to the main looper. Robolectric runs them only when it is
            // idled, so the condition would never turn true otherwise.
            shadowOf(Looper.getMainLooper()).idle();
            // Gives the network and upload threads time to progress between idles.
            Thread.sleep(10);
        }
    }

    /**
     * Finishes on any of the three outcomes: decoded success, listener fail(), or a Volley error.
     */
    private class Result implements Response.ErrorListener, Callable<Boolean> {
        JSONObject success;
        boolean failed;
        VolleyError error;

        VolleyJSONObjectListener listener() {
            return new VolleyJSONObjectListener(app, true) {
                @Override
                protected void success(JSONObject response) {
                    success = response;
                }

                @Override
                protected void fail() {
                    failed = true;
                }
            };
        }

        @Override
        public void onErrorResponse(VolleyError e) {
            error = e;
        }

        @Override
        public Boolean call() {
            return success != null || failed || error != null;
        }
    }

    /**
     * A separate done flag, because either callback may hand over null and the fields alone could
     * not show completion.
     */
    private static class UploadResult implements UpLoadListener, Callable<Boolean> {
        JSONObject success;
        String failMessage;
        boolean done;

        @Override
        public void onUploadSuccess(JSONObject result) {
            success = result;
            done = true;
        }

        @Override
        public void onUploadFail(String msg) {
            failMessage = msg;
            done = true;
        }

        @Override
        public Boolean call() {
            return done;
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) != -1) {
            bos.write(buf, 0, n);
        }
        return bos.toByteArray();
    }

    /**
     * Expects every pair to contain '='. An empty body splits into one empty pair, and substring
     * then throws. With a repeated key, the last one wins.
     */
    private static Map<String, String> parseForm(String body) throws Exception {
        Map<String, String> map = new HashMap<String, String>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            map.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return map;
    }

    private static List<Part> parseMultipart(String contentType, byte[] body) {
        // The boundary parameter may be quoted or bare; the quotes are not part of it.
        Matcher m = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(contentType);
        assertTrue(contentType, m.find());
        String all = new String(body, ISO_8859_1);
        List<Part> parts = new ArrayList<Part>();
        // Splitting on "--boundary" yields the preamble first and the closing "--" last. Only real
        // parts start with CRLF.
        for (String chunk : all.split(Pattern.quote("--" + m.group(1)))) {
            if (!chunk.startsWith("\r\n")) {
                continue; // preamble or the closing "--"
            }
            int headerEnd = chunk.indexOf("\r\n\r\n");
            // Header bytes are decoded again as UTF-8 so non-ASCII field names and filenames
            // compare correctly.
            String headers = new String(chunk.substring(2, headerEnd).getBytes(ISO_8859_1), UTF_8);
            Part part = new Part();
            // The leading ';' or space keeps "filename=" from matching as the name.
            Matcher name = Pattern.compile("[; ]name=\"([^\"]*)\"").matcher(headers);
            assertTrue(headers, name.find());
            part.name = name.group(1);
            Matcher fileName = Pattern.compile("filename=\"([^\"]*)\"").matcher(headers);
            part.fileName = fileName.find() ? fileName.group(1) : null;
            // +4 skips the blank line after the headers. -2 drops the CRLF that precedes the next
            // delimiter.
            part.data = chunk.substring(headerEnd + 4, chunk.length() - 2).getBytes(ISO_8859_1);
            parts.add(part);
        }
        return parts;
    }
}
