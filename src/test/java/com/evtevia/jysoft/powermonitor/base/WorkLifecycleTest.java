package com.evtevia.jysoft.powermonitor.base;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.alibaba.fastjson.JSONObject;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.evtevia.jysoft.powermonitor.AppApplication;
import com.evtevia.jysoft.powermonitor.base.util.CommonUtil;
import com.evtevia.jysoft.powermonitor.base.volley.multipart.MultiPartJSONObjectRequest;
import com.evtevia.jysoft.powermonitor.base.volley.multipart.MultiPartStack;
import com.evtevia.jysoft.powermonitor.constant.Constants;
import com.evtevia.jysoft.powermonitor.stub.StandInServer;
import com.evtevia.jysoft.powermonitor.util.UrlUtil;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * A work driven from created to audited through the app's own request classes (CustomPostRequest and
 * its listener, the multipart upload), with the stand-in back end's state read at each step.
 */
@RunWith(RobolectricTestRunner.class)
public class WorkLifecycleTest {
    /**
     * One server for the whole class; its state carries across every step of the test.
     */
    private static StandInServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = StandInServer.start();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /** Sends the request as the app does and waits for the listener: the reply, or null on an HTTP error. */
    private static org.json.JSONObject send(String url, String token, String... kv) throws Exception {
        Map<String, String> params = new HashMap<>();
        params.put("accessToken", token);
        // kv holds key/value pairs. An odd length throws ArrayIndexOutOfBoundsException on the
        // last key.
        for (int i = 0; i < kv.length; i += 2) {
            params.put(kv[i], kv[i + 1]);
        }
        final Application app = RuntimeEnvironment.getApplication();
        // One-element arrays, so the anonymous listeners can write results that the waiting thread
        // reads.
        final org.json.JSONObject[] reply = {null};
        final boolean[] done = {false};
        AppApplication.getApp().addToRequestQueue(new CustomPostRequest(url, new VolleyJSONObjectListener(app, true) {
            @Override
            public void onResponse(org.json.JSONObject response) {
                reply[0] = response;
                done[0] = true;
                // The app listener still runs, so its status handling (toasts, token broadcast)
                // happens as it does in the app.
                super.onResponse(response);
            }
        }, new VolleyStrErrorListener(app, true) {
            @Override
            public void onErrorResponse(VolleyError error) {
                done[0] = true;
                super.onErrorResponse(error);
            }
        }, params), "test");
        return await(reply, done);
    }

    private static org.json.JSONObject await(org.json.JSONObject[] reply, boolean[] done) throws Exception {
        // Gives up after 15 000 ms. Each idle runs the Volley deliveries posted to the main
        // looper.
        long end = System.currentTimeMillis() + 15000;
        while (!done[0]) {
            if (System.currentTimeMillis() > end) {
                fail("no reply");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return reply[0];
    }

    private static void assertOk(org.json.JSONObject reply) {
        // The server message becomes the assertion message, so a refused step explains itself.
        assertEquals(reply.optString("message"), "0", reply.optString("status"));
    }

    @Test
    public void workGoesFromCreatedToAudited() throws Exception {
        String worker = server.issueToken("worker1");
        String workId = CommonUtil.getUUID();
        long now = System.currentTimeMillis();

        // 上报: a plan-based work created on the phone (WorkGroupTaskDetailActivity.commitTask)
        org.json.JSONObject reply = send(Constants.SERVICE_CREATE_WORKGROUP_TASK, worker, "workId", workId,
                "workNo", "肥西-变电-一票▼-JH20240101", "ticketType", "1", "content", "1号主变冷却器检修@肥西110kV变电站",
                "planStartTime", "" + now, "planEndTime", "" + (now + 8 * 3600000L), "workerNumber", "", "teamNumber", "",
                "source", "1", "jhbh", "JH20240101", "place", "肥西110kV变电站");
        assertOk(reply);
        assertEquals(workId, reply.optJSONObject("response").optJSONObject("work").optString("id"));
        JSONObject work = server.work(workId);
        assertEquals(1, work.getIntValue("status"));
        // These ids come from the user behind the worker1 token issued above.
        assertEquals("u001", work.getString("workerUid"));
        assertEquals("o0101010101", work.getString("orgId"));

        // the missing head counts, asked for before the start
        assertOk(send(Constants.HTTP_URL_NEW + Constants.SERVICE_TYPE_MOBILEAPI_NEW + "updateWorkerNumAndTeamNum", worker,
                "workId", workId, "workerNumber", "6", "teamNumber", "1"));
        assertEquals("6", server.work(workId).getString("workerNumber"));

        // 开工: the start position (UploadGeoService), then the start itself
        assertOk(send(Constants.SERVICE_SUBMIT_WORKER_GEO, worker, "workId", workId, "longitude", "117.1612",
                "latitude", "31.7812", "lastTimeLoc", "1"));
        // Start is one minute after the planned creation time.
        long start = now + 60000;
        reply = send(Constants.SERVICE_SET_WORK_STATUS, worker, "workId", workId, "status", "2", "factTime", "" + start);
        assertOk(reply);
        assertEquals(2, reply.optJSONObject("response").optJSONObject("work").optInt("status"));
        work = server.work(workId);
        assertEquals(start, work.getLongValue("factStartTime"));
        assertEquals("117.1612,31.7812", work.getString("lastStartCoordinate"));

        // one open work at a time: the crew member's other work can't start now
        reply = send(Constants.SERVICE_SET_WORK_STATUS, worker, "workId", "W10000001", "status", "2", "factTime", "" + start);
        assertEquals("有其他任务是开工状态，不能再开工", reply.optString("message"));
        assertEquals(1, server.work("W10000001").getIntValue("status"));

        // 安全交底 photo through the multipart upload: stored, served back, and the registered face recognised
        File photo = File.createTempFile("safe", ".png");
        FileOutputStream out = new FileOutputStream(photo);
        // The photo is the server's own face/1.png, so face inspection can recognise a registered
        // person.
        out.write(server.file("face/1.png"));
        out.close();
        Map<String, String> params = new HashMap<>();
        params.put("accessToken", worker);
        params.put("id", CommonUtil.getUUID());
        params.put("createDate", "2024-05-01 09:00:00");
        params.put("fileExtend", "1");
        params.put("workId", workId);
        params.put("fileType", "2");
        params.put("uploadTime", "" + start);
        params.put("flag", "1");
        final org.json.JSONObject[] uploaded = {null};
        final boolean[] done = {false};
        Response.Listener<org.json.JSONObject> listener = new Response.Listener<org.json.JSONObject>() {
            @Override
            public void onResponse(org.json.JSONObject response) {
                uploaded[0] = response;
                done[0] = true;
            }
        };
        MultiPartJSONObjectRequest upload = new MultiPartJSONObjectRequest(Request.Method.POST,
                Constants.SERVICE_UPLOAD_WORKER_FILE, listener, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                done[0] = true;
            }
        }, params);
        upload.addFileUpload("files", photo);
        // Multipart bodies go through MultiPartStack on their own queue, not the app's request
        // queue.
        Volley.newRequestQueue(RuntimeEnvironment.getApplication(), new MultiPartStack()).add(upload);
        reply = await(uploaded, done);
        assertOk(reply);
        String original = reply.optJSONObject("response").optJSONArray("filePath").optJSONObject(0).optString("original");
        assertTrue(reply.optJSONObject("response").optString("inspectFaces").contains("张建国"));
        // The path returned as "original" is the one stored on the work and the one served back
        // below.
        assertEquals(original, server.work(workId).getJSONArray("files").getJSONObject(0).getString("fileName"));
        InputStream in = new URL(UrlUtil.getFullUrlNew(original)).openStream();
        ByteArrayOutputStream served = new ByteArrayOutputStream();
        for (int b; (b = in.read()) >= 0; ) {
            served.write(b);
        }
        in.close();
        assertArrayEquals(server.file("face/1.png"), served.toByteArray());

        // 收工 after 2 h, 复工, 完工 after 1 h more: durations add up, only the working time counts
        long stop = start + 2 * 3600000L;
        assertOk(send(Constants.SERVICE_SET_WORK_STATUS, worker, "workId", workId, "status", "3", "factTime", "" + stop,
                "duration", "" + (stop - start)));
        assertEquals(3, server.work(workId).getIntValue("status"));
        assertEquals(2 * 3600000L, server.work(workId).getLongValue("duration"));
        long resume = stop + 3600000L;
        assertOk(send(Constants.SERVICE_SET_WORK_STATUS, worker, "workId", workId, "status", "2", "factTime", "" + resume));
        long end = resume + 3600000L;
        assertOk(send(Constants.SERVICE_SET_WORK_STATUS, worker, "workId", workId, "status", "4", "factTime", "" + end,
                "duration", "" + (end - resume)));
        work = server.work(workId);
        assertEquals(4, work.getIntValue("status"));
        assertEquals(end, work.getLongValue("factEndTime"));
        assertEquals(3 * 3600000L, work.getLongValue("duration"));
        assertEquals(start, work.getLongValue("factStartTime"));

        // 审核 by the team leader (CheckingActivity.setTaskStatus)
        assertOk(send(Constants.SERVICE_SET_WORK_STATUS, server.issueToken("leader1"), "workId", workId, "status", "5"));
        assertEquals(5, server.work(workId).getIntValue("status"));
    }
}
