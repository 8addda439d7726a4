package com.evtevia.jysoft.powermonitor.constant;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.evtevia.jysoft.powermonitor.base.CustomPostRequest;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * With powermonitor.host set to a loopback address (the pom sets it) the app's endpoint fields lead to a
 * local server there.
 */
@RunWith(RobolectricTestRunner.class)
public class ServerHostTest {

    @Test
    public void requestToAnEndpointFieldArrivesAtTheLocalServer() throws Exception {
        final BlockingQueue<String> paths = new LinkedBlockingQueue<String>();
        // Listens on Constants.HOST at port 20003. If the endpoint field leads anywhere else, the
        // poll below times out and returns null.
        HttpServer server = HttpServer.create(new InetSocketAddress(Constants.HOST, 20003), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws java.io.IOException {
                // The handler runs on the server's own thread, so the blocking queue hands the
                // path over to the test thread.
                paths.add(exchange.getRequestURI().getPath());
                // Any reply ends the exchange. This body has the shape of a server-time answer.
                byte[] out = "{\"status\":\"0\",\"response\":{\"serverTime\":1}}".getBytes("UTF-8");
                exchange.sendResponseHeaders(200, out.length);
                OutputStream os = exchange.getResponseBody();
                os.write(out);
                os.close();
            }
        });
        server.start();
        Application app = RuntimeEnvironment.getApplication();
        RequestQueue queue = Volley.newRequestQueue(app);
        try {
            CustomPostRequest request = new CustomPostRequest(Constants.SERVICE_GET_SERVER_TIME,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                        }
                    }, new HashMap<String, String>());
            // With caching off, Volley cannot answer from its disk cache, so every run actually
            // reaches the server.
            request.setShouldCache(false);
            queue.add(request);
            // Waits up to 20 seconds of real time. If nothing arrives, path is null and the assert
            // fails.
            String path = paths.poll(20, TimeUnit.SECONDS);
            // Volley delivers its callbacks through the main looper. Idling drains them before the
            // queue is stopped.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("/ScreenAndServices/control/mobileApi/getServerTime", path);
        } finally {
            // Both are stopped in finally so port 20003 is freed for later tests even when the
            // assert fails.
            queue.stop();
            server.stop(0);
        }
    }
}
