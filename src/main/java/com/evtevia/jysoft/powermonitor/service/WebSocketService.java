/*
 * Keeps one WebSocket connection to a fixed server address and turns each incoming JSON message
 * into a system notification that opens a matching screen. A bound client calls
 * ServiceBinder.setData, which posts message 1 to the handler after 800 ms. The handler then runs
 * init, which builds a new client carrying the access token header, connects and pings. When the
 * channel closes, onClose posts message 0 after 4 s, and the handler closes and reconnects that
 * same client. onDestroy drops pending handler messages before closing the socket.
 */
package com.evtevia.jysoft.powermonitor.service;

import com.evtevia.jysoft.powermonitor.constant.Constants;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;

import com.evtevia.jysoft.powermonitor.AppHelper;
import com.evtevia.jysoft.powermonitor.R;
import com.evtevia.jysoft.powermonitor.activity.exception.ExceptionHandlingActivity;
import com.evtevia.jysoft.powermonitor.activity.risk.RiskInfoActivity;
import com.evtevia.jysoft.powermonitor.activity.superviseManage.SceneWorkActivity;
import com.evtevia.jysoft.powermonitor.base.util.DateUtil;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Map;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.drafts.Draft_6455;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONException;
import org.json.JSONObject;

public class WebSocketService extends Service {
    /**
     * Replaced by a fresh client each time init runs. It is set to null when close or reconnect
     * throws, after which message 0 does nothing until init runs again.
     */
    private WebSocketClient mSocketClient;
    private NotificationManager notifyManager;
    /**
     * Becomes true in onOpen and false in onClose and onError; the shown code only writes it.
     */
    boolean isConncting = false;
    /**
     * Built without an explicit Looper, so it runs on the thread that created the service. Message
     * 0 reconnects the existing client and message 1 builds a new one through init.
     */
    Handler webSockethandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 0:
                    if (mSocketClient != null) {
                        try {
                            mSocketClient.close();
                            mSocketClient.reconnect();
                        } catch (Exception e) {
                            // A failed reconnect leaves no client, so later close events cannot
                            // retry on a broken instance.
                            mSocketClient = null;
                        }
                    }
                    break;
                case 1:
                    init();
                    break;
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        notifyManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {

        return new ServiceBinder();
    }

    @Override
    public void onDestroy() {
        // Pending messages are removed first, so a queued reconnect or init does not run against a
        // destroyed service.
        webSockethandler.removeCallbacksAndMessages(null);
        stop();
        mSocketClient = null;
        super.onDestroy();
    }

    private void init() {
        try {
            Map<String, String> headers = new HashMap<>();
            headers.put("token", AppHelper.getAccessToken());
            // The token travels as an HTTP header on the handshake; 5000 is the connect timeout in
            // milliseconds.
            mSocketClient = new WebSocketClient(new URI(Constants.WEB_SOCKET_IP), new Draft_6455(), headers, 5000) {
                @Override
                public void onOpen(ServerHandshake handshakedata) {
                    Log.e("websocket", "打开通道" + handshakedata.getHttpStatus());
                    isConncting = true;
                }

                @Override
                public void onMessage(String message) {
                    Log.e("websocket", "接收消息" + message);
                    try {
                        JSONObject object = new JSONObject(message);
                        // Routing by type: "1001" gives the risk-count notice with id 2, "1002"
                        // gives the daily notice with id 1, and any other value gives the generic
                        // alarm with id 3. Because the ids are fixed, a newer message of the same
                        // kind replaces the notification already shown.
                        String type=object.optString("type");
                        if("1001".equals(type)){
                            String threeRiskNum = object.optString("threeRiskNum");
                            String fourRiskNum = object.optString("fourRiskNum");
                            // optLong returns 0 for a missing or non-numeric field, so the
                            // activity then receives the string "0".
                            long startTime = object.optLong("startTime");
                            long endTime = object.optLong("endTime");
                            Intent mainIntent = new Intent(WebSocketService.this, SceneWorkActivity.class);
                            mainIntent.putExtra("startTime", startTime+"");
                            mainIntent.putExtra("endTime", endTime+"");
                            mainIntent.putExtra("fromType",2);
                            // FLAG_UPDATE_CURRENT overwrites the extras of an existing
                            // PendingIntent for this activity, so tapping an older notification
                            // still opens with the newest start and end times.
                            PendingIntent mainPendingIntent = PendingIntent.getActivity(WebSocketService.this, 0, mainIntent,
                                    PendingIntent.FLAG_UPDATE_CURRENT);
                            NotificationCompat.Builder builder = new NotificationCompat.Builder(WebSocketService.this)
                                    .setSmallIcon(R.mipmap.ic_launcher)
                                    .setAutoCancel(true)
                                    .setContentTitle("风险提醒")
                                    .setContentText("您有三级风险" + threeRiskNum + "条，四级风险" + fourRiskNum + "条，请关注")
                                    .setContentIntent(mainPendingIntent)
                                    .setDefaults(Notification.DEFAULT_ALL);
                            notifyManager.notify(2, builder.build());
                        }else if("1002".equals(type)){
                            String noticeWord = object.optString("noticeWord");
                            long startTime = object.optLong("startTime");
                            long endTime = object.optLong("endTime");
                            // An empty or missing noticeWord skips the notification completely.
                            if (!TextUtils.isEmpty(noticeWord)) {
                                Intent mainIntent = new Intent(WebSocketService.this, RiskInfoActivity.class);
                                mainIntent.putExtra("noticeWord", noticeWord);
                                mainIntent.putExtra("startTime", startTime+"");
                                mainIntent.putExtra("endTime", endTime+"");
                                PendingIntent mainPendingIntent = PendingIntent.getActivity(WebSocketService.this, 0, mainIntent,
                                        PendingIntent.FLAG_UPDATE_CURRENT);
                                NotificationCompat.Builder builder = new NotificationCompat.Builder(WebSocketService.this)
                                        .setSmallIcon(R.mipmap.ic_launcher)
                                        .setAutoCancel(true)
                                        .setContentTitle("安全风险日报")
                                        .setContentText(noticeWord)
                                        .setContentIntent(mainPendingIntent)
                                        .setDefaults(Notification.DEFAULT_ALL);
                                notifyManager.notify(1, builder.build());
                            }
                        }else{
                            Intent mainIntent = new Intent(WebSocketService.this, ExceptionHandlingActivity.class);
                            PendingIntent mainPendingIntent = PendingIntent.getActivity(WebSocketService.this, 0, mainIntent,
                                    PendingIntent.FLAG_UPDATE_CURRENT);
                            // The current time is placed in the title. This branch does not call
                            // setDefaults, so it sets no default sound or vibration.
                            long when = System.currentTimeMillis();
                            NotificationCompat.Builder builder = new NotificationCompat.Builder(WebSocketService.this)
                                    .setSmallIcon(R.mipmap.ic_launcher)
                                    .setAutoCancel(true)
                                    .setContentTitle("作业信息   " + DateUtil.formatMs2String(when, "yyyy-MM-dd HH:mm"))
                                    .setContentText("您有新的报警信息，请点击查看")
                                    .setContentIntent(mainPendingIntent);
                            notifyManager.notify(3, builder.build());
                        }

                    }catch (JSONException e){
                        e.printStackTrace();
                    }
                }

                @Override
                public void onClose(int code, String reason, boolean remote) {
                    Log.e("websocket", "通道关闭" + reason);
                    Message ms = new Message();
                    ms.what = 0;
                    // Posted on every close, remote or local, so the handler retries 4000 ms
                    // later.
                    webSockethandler.sendMessageDelayed(ms, 4000);
                    isConncting = false;
                }

                @Override
                public void onError(Exception ex) {
                    Log.e("websocket", "链接错误" + ex);
                    isConncting = false;
                }
            };

            // Sets the library's lost-connection check interval to 3 seconds.
            mSocketClient.setConnectionLostTimeout(3);
            mSocketClient.connect();
            // Any exception raised here, including from sendPing, is only logged by the generic
            // catch below. mSocketClient still holds the newly built client.
            mSocketClient.sendPing();
        } catch (URISyntaxException e) {
            Log.e("websocket", "URISyntaxException" + e);
        } catch (Exception e) {
            Log.e("websocket", "Exception" + e);
        }
    }

    /**
     * Closes the socket but keeps the reference; onDestroy nulls it afterwards.
     */
    private void stop() {
        if (mSocketClient != null) {
            mSocketClient.close();
        }
    }

    /**
     * A new instance is returned on every bind.
     */
    public class ServiceBinder extends Binder {
        public WebSocketService getService() {
            return WebSocketService.this;
        }

        /**
         * In the shown code this is the only path into init. Each call queues another init after
         * 800 ms, and that init replaces mSocketClient with a new client.
         */
        public void setData() {
            Message ms = new Message();
            ms.what = 1;
            webSockethandler.sendMessageDelayed(ms, 800);
        }
    }
}
