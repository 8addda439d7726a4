/*
 * Frames on the shared MpuChannel are decrypted when flagged, parsed as XML, and each DstRes is
 * answered by handleCommand; the edited request document goes back as the response under the same
 * transaction id. Start-stream commands open one Dc7Client per media type. Their start and stop
 * events come back through the PacketHandler methods and are posted to this Handler's thread
 * before the camera, talk and GPS managers are updated. The single instance from getInstance holds
 * the callbacks and the DES cipher, which connect must create before encrypted commands are
 * handled. It also sends events, routes shared pictures and records streams.
 */
package com.selravia.sdk.mpu;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;

import com.selravia.libs.DES;
import com.selravia.sdk.base.BaseApplication;
import com.selravia.sdk.base.GlobalHelper;
import com.selravia.sdk.callbacks.Callbacks;
import com.selravia.sdk.common.CameraUtils;
import com.selravia.sdk.filemanager.FileConfig;
import com.selravia.sdk.filemanager.StreamRecorder;
import com.selravia.sdk.focus.CameraView;
import com.selravia.sdk.net.BaseChannel;
import com.selravia.sdk.net.CREvent;
import com.selravia.sdk.net.MpuChannel;
import com.selravia.sdk.net.DataChannel;
import com.selravia.sdk.net.Dc7Client;
import com.selravia.sdk.net.NetClient;
import com.selravia.sdk.net.utils.ByteFileUtils;
import com.selravia.sdk.net.utils.Constant;
import com.selravia.sdk.net.utils.FileOperation;
import com.selravia.sdk.net.utils.LoginInfo;
import com.selravia.sdk.net.utils.MediaType;
import com.selravia.sdk.net.utils.Md5Utils;
import com.selravia.sdk.net.utils.PacketHandler;
import com.selravia.sdk.net.utils.XmlParser;
import com.selravia.sdk.res.utils.DatagramBuilder;
import com.selravia.sdk.team.TeamInfo;
import com.selravia.sdk.team.TeamManager;
import com.selravia.sdk.utils.ACommonMethod;
import com.selravia.sdk.utils.AudioCaptureThread;
import com.selravia.sdk.utils.AudioPlayer2;
import com.selravia.sdk.utils.TalkStateManager;
import com.selravia.sdk.utils.VideoParam;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

public class MPUHandler extends Handler implements PacketHandler {

    private static final String TAG = "MPUHandler";

    /**
     * Within a data frame on a talk channel, the byte at position()+TYPE_OFFSET holds the frame
     * type, and a picture's encoded image starts PAYLOAD_OFFSET bytes after position(). onData
     * ignores frames of TYPE_OFFSET bytes or fewer.
     */
    private static final int TYPE_OFFSET = 9;
    private static final int PAYLOAD_OFFSET = 20;

    private static final byte FLAG_CALL = 0x2;
    /**
     * Frame-type value that onData treats as an image for the shared-document handlers; any other
     * type byte is handed to the audio player path.
     */
    private static final byte FLAG_PICTURE = 0x6;
    /**
     * Wall-clock millisecond bounds of a recording. startRecord sets the start, and stopRecord
     * sets the end, swapping the two if the end is earlier before writing the file config.
     */
    private static long recordStartTime;
    private static long recordEndTime;

    /**
     * One control channel shared by every user of this class, including the static sendLog and
     * sendEmergentAlert paths; onData tells control traffic from media traffic by comparing
     * against this exact instance.
     */
    protected static final MpuChannel controlChannel = new MpuChannel();

    /**
     * Volatile so the double-checked locking in getInstance publishes a fully constructed handler
     * to other threads.
     */
    private volatile static MPUHandler instance = null;
    /**
     * File of the recording in progress; set by startRecord and reset to null by every return path
     * of stopRecord that gets past the recorder lookup.
     */
    public static File recordFile;

    /**
     * Base paths for recordings and pictures. An index is appended directly, so index 0 under base
     * /data/rec becomes /data/rec0, and deletion requests must resolve below one of these bases
     * followed only by digits.
     */
    public static String recordDir = null;
    public static String pictureDir = null;
    protected CameraThread cameraThread;
    public P2PConnectCallback p2pConnectCallback;

    /**
     * Told the channel thread name and whether it became active each time a stream channel starts,
     * fails or closes, and told camera or gps when push channels are added or removed in
     * handleMessage.
     */
    public CameraChannelManager.ResultCallback notificationCallback;


    public SetSystimeCallback setSystimeCallback;


    /**
     * Login info of the last group and meeting talks started through startStream, exposed through
     * getters and setters and cleared by disconnect.
     */
    private LoginInfo groupLoginInfo;
    private LoginInfo meetingLoginInfo;
    private ChannelCallback channelCallback;
    private DcErrorCallback dcErrorCallback;
    /**
     * Copy-on-write so onData can iterate the handlers on a channel thread while add or remove
     * calls run elsewhere, without a ConcurrentModificationException.
     */
    private List<ShareDocHandler> shareDocHandlers = new CopyOnWriteArrayList<ShareDocHandler>();


    /**
     * Set by a successful connect and cleared by disconnect; a control-channel close in
     * onChannelClosed does not change it.
     */
    private boolean connected = false;
    private String currentRecordId = null;
    private boolean autoReconnect = true;


    /**
     * Session cipher built from the control channel's session key in connect. onData blocks on
     * this object's monitor until it is non-null before handling an encrypted frame, and
     * disconnect destroys it.
     */
    protected DES des;
    protected Context context = null;
    /**
     * Receives media status bytes from onStreamStarted and onChannelClosed; setMPUCallback
     * installs an adapter here.
     */
    private StatusCallback statusCallback;

    private Callbacks.TeamNodeCallback notifyTeamCallback = null;

    /**
     * Parses each incoming command; created once in the constructor and used only inside the
     * Runnable that onData posts to this Handler.
     */
    @SuppressLint("SdCardPath")
    private DocumentBuilder documentBuilder;
    /**
     * Network client taken from GlobalHelper at construction; its session id answers
     * CTL_ST_GetBindedCUID, and it is passed to TeamManager when the device alias changes.
     */
    protected NetClient client;


    /**
     * Notified from startStream just before a new point-to-point talk channel is created.
     */
    public static interface P2PConnectCallback {
        public void onConnecting();
    }

    /**
     * 共享文档功能的Callback, 可通过 {@link #isActive()} 方法判断当前文档共享功能是否可以使用
     *
     */
    public interface ShareDocHandler {
        public Boolean isActive();

        public void setActive(boolean isActive);

        /**
         * Receives each decoded picture frame that onData routes to this handler; setActive(true)
         * is always called just before it.
         */
        public boolean onBitmapReceived(Bitmap bitmap);
    }


    /**
     * If the DocumentBuilder cannot be created, the field stays null; the parse in onData then
     * throws inside its try block, and commands go unanswered.
     */
    private MPUHandler() {
        context = BaseApplication.appContext;

        try {
            documentBuilder = DocumentBuilderFactory.newInstance()
                    .newDocumentBuilder();
            // 不解析外部实体
            documentBuilder.setEntityResolver(new EntityResolver() {
                @Override
                public InputSource resolveEntity(String publicId, String systemId) {
                    return new InputSource(new StringReader(""));
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
        // use the GlobalHelper to get the NetClient
        client = GlobalHelper.getClient();
    }

    /**
     * Adds a handler unless an equal one is already registered, so repeated registration does not
     * deliver the same picture twice.
     */
    public void addShareDocHandler(ShareDocHandler shareDocHandler) {
        for (ShareDocHandler item : shareDocHandlers) {
            if (item.equals(shareDocHandler)) {
                return;
            }
        }
        shareDocHandlers.add(shareDocHandler);
    }

    /**
     * Removes by equals; a handler that was never added is ignored.
     */
    public void removeShareDocHandler(ShareDocHandler shareDocHandler) {
        shareDocHandlers.remove(shareDocHandler);
    }

    /**
     * Fills in the response for one DstRes element in place. It reads OptID, Type and Idx,
     * performs the action, and writes ErrorCode, Setable and Param children back onto dstRes
     * through the setResult helpers. The two OptIDs checked first are handled for any command
     * type; other SET commands change settings, while GET and CTL commands query state or start
     * work. Exceptions not caught here propagate to onData's catch, and then no response is sent
     * for the whole message.
     */
    private void handleCommand(String type, Document doc, Element dstRes) {

        String optID = dstRes.getAttribute("OptID");
        String resType = dstRes.getAttribute("Type");
        String resIdx = dstRes.getAttribute("Idx");
        if (optID.equals("CTL_ST_SetTime")) {
            // 设置系统时间
            NodeList nodeList = dstRes.getElementsByTagName("Param");
            if (nodeList != null && nodeList.getLength() > 0) {
                Element paramElement = (Element) nodeList.item(0);
                String time = XmlParser.getValue(paramElement, "Time");
                Date date = new Date();
                if (time != null) {

                    // Time is in seconds, and multiplying by 1000 gives the milliseconds passed to
                    // the callback, so Time 60 becomes 60000. When getValue yields null nothing is
                    // reported, and this branch writes no ErrorCode onto dstRes.
                    date = new Date(Long.parseLong(time) * 1000);
                    if (setSystimeCallback != null) {
                        setSystimeCallback.onSetSystime(date.getTime());
                    }
                }

            }

        } else if (optID.equals("CTL_Extender_NotifyUserJoinMeeting")) {
            // 用户已加入会议
            NodeList nodeList = dstRes.getElementsByTagName("Param");
            // Only the first Param element is parsed into conference info, and the result goes to
            // the registered team-node callback.
            if (nodeList != null && nodeList.getLength() > 0) {
                TeamManager.parseConferenceInfo(context, nodeList.item(0),
                        notifyTeamCallback);
            }
        } else if (type.equals("SET")) {
            // Every SET branch needs at least one Param element. Its first occurrence anywhere
            // under dstRes holds the new value, in most branches as a Value attribute.
            NodeList nodeList = dstRes.getElementsByTagName("Param");
            if (nodeList != null && nodeList.getLength() > 0) {
                Element paramElement = (Element) nodeList.item(0);
                if (optID.equals("CFG_COMMONRES_Desc")) {
                    // 编辑设备别名
                    NodeList resList = paramElement.getElementsByTagName("Res");
                    if (resList != null && resList.getLength() > 0) {

                        Element resElement = (Element) resList.item(0);
                        String resTypString = resElement
                                .getAttribute("ResType");
                        String idxString = resElement.getAttribute("ResIdx");
                        String name = resElement.getAttribute("Name");
                        String desc = resElement.getAttribute("Desc");

                        // The ResIdx could be 0 and 1 designating camera 0 and
                        // camera 1, other resource types only accept 0
                        int index;
                        try {
                            index = Integer.parseInt(idxString);
                        } catch (Exception e) {
                            e.printStackTrace();
                            setErrorResult(doc, dstRes, Constant.ERROR_REOURCE_INVALID_PARAM);
                            return;
                        }


                        // Example: ResType IV with ResIdx 1 passes, while IA with ResIdx 1 is
                        // answered with ERROR_REOURCE_INVALID_PARAM; a non-numeric ResIdx was
                        // already rejected above.
                        boolean isIv = resTypString.equals("IV");
                        if ((!isIv && index != 0) || (isIv && index > 1)) {
                            setErrorResult(doc, dstRes, Constant.ERROR_REOURCE_INVALID_PARAM);
                        } else {
                            // 编辑成功
                            int nErrorCode = 0;
                            // nErrorCode stays 0 for every known type and becomes
                            // ERROR_REOURCE_UNSUPPORT for an unknown one. Either way, one
                            // setErrorResult call below writes the reply, with 0 meaning success.
                            SharedPreferences.Editor editor = PreferenceManager
                                    .getDefaultSharedPreferences(context)
                                    .edit();
                            // For the device itself, the name and description are persisted, the
                            // name goes to DatagramBuilder.pendingText, and it is passed to
                            // TeamManager.setUserAlias with the client and this device's PUID.
                            if ("SELF".equals(resTypString)) {
                                // 设备名称
                                if (name != null) {
                                    editor.putString("pu_name", name).commit();
                                }
                                // 设备描述
                                if (desc != null) {
                                    editor.putString("pu_desc", desc).commit();
                                }

                                DatagramBuilder.pendingText = name;

                                TeamManager.setUserAlias(client, ACommonMethod.getPuid(context), name,
                                        null);

                            } else if ("IV".equals(resTypString)) {
                                // 相机名称
                                DatagramBuilder.pendingFilePath = name;
                                editor.putString("camera_name", name)
                                        .commit();
                            } else if ("IA".equals(resTypString)) {
                                // 声音采集设备名称
                                editor.putString("ia_name", name).commit();
                            } else if ("OA".equals(resTypString)) {
                                // 声音输出设备名称
                                editor.putString("oa_name", name).commit();
                            } else if ("GPS".equals(resTypString)) {
                                // GPS设备名称
                                editor.putString("gps_name", name).commit();
                            } else if ("SG".equals(resTypString)) {
                                // 存储设备名称
                                editor.putString("sg_name", name).commit();
                            } else {
                                // 未知设备类型
                                nErrorCode = Constant.ERROR_REOURCE_UNSUPPORT;
                            }

                            setErrorResult(doc, dstRes, nErrorCode);
                        }
                    } else {
                        setErrorResult(doc, dstRes, Constant.ERROR_REOURCE_INVALID_FORMAT);
                    }

                } else if (optID.equals("CFG_IV_FrameRate")) {
                    // 相机帧率设置
                    String attribute = paramElement.getAttribute("FramePerSec");
                    // The frame rate is only checked to parse as an integer before the reply with
                    // code 0.
                    try {
                        Integer.parseInt(attribute);
                    } catch (Exception e) {
                        e.printStackTrace();
                        setErrorResult(doc, dstRes, Constant.ERROR_REOURCE_INVALID_PARAM);
                        return;
                    }
                    setErrorResult(doc, dstRes, 0);
                } else if (optID.equals("CFG_IV_BitRate")) {
                    // 相机码率设置
                    String attribute = paramElement.getAttribute("Value");
                    int bitRate;
                    try {
                        bitRate = Integer.parseInt(attribute);
                    } catch (Exception e) {
                        e.printStackTrace();
                        setErrorResult(doc, dstRes, Constant.ERROR_REOURCE_INVALID_PARAM);
                        return;
                    }
                    setErrorResult(doc, dstRes, 0);
                    SharedPreferences.Editor editor = PreferenceManager
                            .getDefaultSharedPreferences(context)
                            .edit();
                    // The value goes to the camera0 key when the current camera id is 0 and to the
                    // camera1 key for any other id, stored as its decimal string; the reply is
                    // written before the preference is saved.
                    if (CameraChannelManager.getCurrentCameraId(context) == 0) {
                        editor.putString(
                                "camera" + (0) + "_userinterface_bit_rate",
                                bitRate + "").commit();
                    } else {
                        editor.putString(
                                "camera" + (1) + "_userinterface_bit_rate",
                                bitRate + "").commit();
                    }
                } else if (optID.equals("CFG_IA_Encoder")) {

                    // 音频采集设备编码器设置
                    String iaEncoder = paramElement.getAttribute("Value");
                    setErrorResult(doc, dstRes, 0);
                    SharedPreferences.Editor editor = PreferenceManager
                            .getDefaultSharedPreferences(context)
                            .edit();
                    editor.putString("audio_encoder", iaEncoder).commit();
                } else if (optID.equals("CFG_OA_Encoder")) {

                    // 音频输出设备编码器设置
                    String oaEncoder = paramElement.getAttribute("Value");
                    setErrorResult(doc, dstRes, 0);
                    SharedPreferences.Editor editor = PreferenceManager
                            .getDefaultSharedPreferences(context)
                            .edit();
                    editor.putString("audio_encoder", oaEncoder).commit();
                } else if (optID.equals("CFG_OA_Decoder")) {

                    // 音频输出解码器设置
                    String oaDecoder = paramElement.getAttribute("Value");
                    setErrorResult(doc, dstRes, 0);
                    SharedPreferences.Editor editor = PreferenceManager
                            .getDefaultSharedPreferences(context)
                            .edit();
                    editor.putString("audio_decoder", oaDecoder).commit();
                } else if (optID.equals("CFG_IV_AddText")) {
                    // 水印文字开关, "0" 表示关闭, 其他值表示开启
                    String ivAddText = paramElement.getAttribute("Value");
                    // Any Value other than exactly "0" enables the overlay, including a missing
                    // attribute, which DOM reports as an empty string. The flag is applied to
                    // DatagramBuilder at once and persisted under g_addText.
                    DatagramBuilder.addText = !ivAddText.equals("0") ? true
                            : false;
                    setErrorResult(doc, dstRes, 0);
                    SharedPreferences.Editor editor = PreferenceManager
                            .getDefaultSharedPreferences(context)
                            .edit();
                    editor.putBoolean("g_addText",
                            DatagramBuilder.addText).commit();
                } else if (optID.equals("CFG_IV_TextAdd")) {
                    // 水印文字内容
                    String ivTextAdd = paramElement.getAttribute("Value");
                    // Applied to DatagramBuilder immediately and saved under g_textAdd so the
                    // setting survives a restart.
                    DatagramBuilder.textToAdd = ivTextAdd;
                    setErrorResult(doc, dstRes, 0);
                    SharedPreferences.Editor editor = PreferenceManager
                            .getDefaultSharedPreferences(context)
                            .edit();
                    editor.putString("g_textAdd", ivTextAdd).commit();
                } else if (optID.equals("CFG_IV_AddGPS")) {
                    // 水印GPS开关, "0" 表示关闭, 其他值表示开启
                    String value = paramElement.getAttribute("Value");
                    // Same rule as CFG_IV_AddText: only "0" disables; the flag is stored under
                    // g_addGPS.
                    DatagramBuilder.addGps = !value.equals("0") ? true : false;
                    setErrorResult(doc, dstRes, 0);
                    SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
                    editor.putBoolean("g_addGPS",
                            DatagramBuilder.addGps).commit();

                } else if (optID.equals("CFG_IV_AddTime")) {
                    // 水印时间开关, "0" 表示不显示, 其他值表示显示
                    String value = paramElement.getAttribute("Value");
                    // Same rule again for the time overlay, stored under g_addTime.
                    DatagramBuilder.addTime = !value.equals("0") ? true : false;
                    setErrorResult(doc, dstRes, 0);
                    SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
                    editor.putBoolean("g_addTime",
                            DatagramBuilder.addTime).commit();

                } else if (optID.equals("CFG_IV_SnapResolution")) {
                    // 设置定时抓拍的分辨率
                    String attribute = paramElement.getAttribute("Value");
                    // The resolution string is passed to SnapshotScheduler unchecked. The numeric
                    // snapshot and GPS settings below use Integer.parseInt without a catch, so a
                    // non-numeric Value throws out of handleCommand and onData sends no response.
                    SnapshotScheduler.getInstance(context)
                            .setSnapshotSize(attribute);
                    setErrorResult(doc, dstRes, 0);
                } else if (optID.equals("CFG_IV_SnapQuality")) {
                    // 设置定时抓拍的质量
                    int quality = Integer.parseInt(paramElement
                            .getAttribute("Value"));
                    SnapshotScheduler.getInstance(context).setQuality(quality);
                    setErrorResult(doc, dstRes, 0);
                } else if (optID.equals("CFG_IV_SnapInterval")) {
                    // 设置定时拍照的间隔
                    int interval1 = Integer.parseInt(paramElement
                            .getAttribute("Value"));
                    SnapshotScheduler.getInstance(context)
                            .setInterval1(interval1);
                    setErrorResult(doc, dstRes, 0);
                } else if (optID.equals("CFG_IV_NumberPerEachSnap")) {
                    // 设置连拍的张数
                    int snapTimes = Integer.parseInt(paramElement
                            .getAttribute("Value"));
                    SnapshotScheduler.getInstance(context).setTimes(snapTimes);
                    setErrorResult(doc, dstRes, 0);
                } else if (optID.equals("CFG_IV_IntervalPerEachSnap")) {
                    // 设置连拍的间隔
                    int interval2 = Integer.parseInt(paramElement
                            .getAttribute("Value"));
                    SnapshotScheduler.getInstance(context)
                            .setInterval2(interval2);
                    setErrorResult(doc, dstRes, 0);
                } else if (optID.equals("CFG_IV_Resolution")) {
                    // Named resolutions map to sizes; for example, 720P becomes 1280x720, and any
                    // other name keeps VideoParam's default. The chosen size and the bitrate
                    // derived from it are saved under the current camera's keys before the camera
                    // thread is told about the change.
                    String resolutionString = paramElement
                            .getAttribute("Value");
                    String resolution = VideoParam.default_userinterface_resolution;

                    if (resolutionString.equals("1080P")) {
                        resolution = "1920x1080";
                    } else if (resolutionString.equals("720P")) {
                        resolution = "1280x720";
                    } else if (resolutionString.equals("VGA")) {
                        resolution = "640x480";
                    } else if (resolutionString.equals("CIF")) {
                        resolution = "352x288";
                    }
                    int bitRate = CameraUtils
                            .bitrateForResolution(resolution);
                    int cameraId = CameraChannelManager
                            .getCurrentCameraId(context);
                    SharedPreferences.Editor editor = PreferenceManager
                            .getDefaultSharedPreferences(context)
                            .edit();
                    editor.putString("camera" + (cameraId)
                            + "_userinterface_resolution", resolution)
                            .commit();
                    editor.putString("camera" + (cameraId) + "_preview_bit_rate",
                            bitRate + "").commit();
                    // onCameraIdChanged is given parameters re-read from the preferences just
                    // written, so it sees the new size and bitrate.
                    CameraThread cameraThread = CameraThread.getInstance();
                    VideoParam videoParam = VideoParam.getCameraParam(context, cameraId);
                    cameraThread.onCameraIdChanged(videoParam);
                    setErrorResult(doc, dstRes, 0);
                } else if (optID.equals("CFG_GPS_SendCycle")) {
                    // set GPS sending interval
                    int value = Integer.parseInt(paramElement
                            .getAttribute("Value"));
                    GpsHandler.setGpsInterval(value);
                    setErrorResult(doc, dstRes, 0);
                } else {
                    // Unsupported operation
                    setErrorResult(doc, dstRes, Constant.ERROR_REOURCE_UNSUPPORT);
                }
            }
            // 参数缺失
            else {
                setErrorResult(doc, dstRes, Constant.ERROR_REOURCE_INVALID_FORMAT);
            }
        }
        // GET / CTL
        else {
            // Single-slot array used as an out-parameter: setResultWithParamOut stores the new
            // empty Param element in paramOut[0] so the caller can add attributes to it.
            Element[] paramOut = new Element[1];
            // Answers with a fixed IV resource at index 0 whose Name is the last camera name set
            // through CFG_COMMONRES_Desc, wrapped in a Param element.
            if (optID.equals("CFG_COMMONRES_Desc")) {
                Element res = doc.createElement("Res");
                res.setAttribute("Desc", "");
                res.setAttribute("Enable", "1");
                res.setAttribute("Name", DatagramBuilder.pendingFilePath);
                res.setAttribute("ResIdx", "0");
                res.setAttribute("ResType", "IV");
                setResultWithChild(doc, dstRes, 0, res);

            } else if (optID.equals("CFG_IV_EnableStreamType")) {
                // get the enabled stream type
                setResultWithValue(doc, dstRes, 0, "1");
            } else if (optID.equals("CTL_COMMONRES_StartStream_PushMode")
                    || optID.equals("CTL_OA_StartGroupTalk_PushMode")
                    || optID.equals("CTL_OA_StartMeetingTalk_PushMode")
                    || optID.equals("CTL_OA_StartTalk_PushMode")
                    || optID.equals("CTL_OA_StartCall_PushMode")) {
                // start stream

                NodeList nodeList = dstRes.getElementsByTagName("Param");

                // Exactly one Param element is required; zero or several are answered with
                // ERROR_REOURCE_INVALID_FORMAT.
                if (nodeList != null && nodeList.getLength() == 1) {

                    Element param = (Element) nodeList.item(0);
                    int nErrorCode = 0;
                    // Only the generic StartStream OptID carries a StreamType to check. REALTIME
                    // and PICTURE are accepted in any letter case, and anything else is
                    // ERROR_REOURCE_UNSUPPORT; the talk and call OptIDs skip this check.
                    if (optID.equals("CTL_COMMONRES_StartStream_PushMode")) {
                        String streamType = param.getAttribute("StreamType");
                        if (streamType.equalsIgnoreCase("REALTIME")
                                || streamType.equalsIgnoreCase("PICTURE")) {

                        } else {
                            nErrorCode = Constant.ERROR_REOURCE_UNSUPPORT;
                        }
                    }

                    if (nErrorCode == 0) {
                        // 启动流
                        LoginInfo info = new LoginInfo();
                        // The DstRes Idx must be an integer; startStream later accepts only index
                        // 0 for IV and JPG.
                        try {
                            info.idx = Integer.parseInt(resIdx);
                        } catch (Exception e) {
                            e.printStackTrace();
                            nErrorCode = Constant.ERROR_REOURCE_INVALID_PARAM;
                        }
                        if (nErrorCode == 0) {
                            info.addr = param.getAttribute("IP");
                            // A PICTURE stream is opened as a JPG channel; otherwise the DstRes
                            // Type names the media type, so Type IV starts video and Type OA
                            // starts audio output.
                            if (param.getAttribute("StreamType").equals(
                                    "PICTURE")) {
                                info.resType = MediaType.JPG;
                            } else {
                                info.resType = MediaType.valueOf(resType);
                            }
                            // A missing or malformed Port becomes -1 through parseIntSafe.
                            info.port = ByteFileUtils.parseIntSafe(
                                    param.getAttribute("Port"), -1);
                            info.token = param.getAttribute("Token");

                            SharedPreferences prf = PreferenceManager
                                    .getDefaultSharedPreferences(context);
                            // The PUID comes from the stored preference, with ACommonMethod as
                            // fallback. The channel id joins PUID, media type and 0, so PUID P
                            // with resType IV gives P:IV:0.
                            String puid = prf.getString("puid", null);
                            if (puid == null) {
                                puid = ACommonMethod.getPuid(context);
                            }

                            info.chID = String.format("%s:%s:%d", puid,
                                    info.resType, 0);

                            // Only the talk and call OptIDs get channel data from buildChData; for
                            // the others it returns null. object keeps the OptID so later events
                            // can tell talk, call, group and meeting channels apart.
                            info.chData = buildChData(optID, 1, "ADPCM");
                            info.object = optID;

                            // With a fixed address on the control login, the IP from the command
                            // is replaced by the control channel's address.
                            boolean isFixAddr = controlChannel.getLoginInfo().isFixAddr;
                            if (isFixAddr) {
                                info.addr = controlChannel.getLoginInfo().addr;
                            }
                            // startStream's code becomes the reply: 0 once the channel thread is
                            // launched, or an overlap error. The outcome of the connection itself
                            // arrives later through onStarted.
                            nErrorCode = startStream(info, null);

                        }
                    }

                    setErrorResult(doc, dstRes, nErrorCode);
                }
                // 参数缺失
                else {
                    setErrorResult(doc, dstRes, Constant.ERROR_REOURCE_INVALID_FORMAT);
                }

            } else if (optID.equals("CTL_IV_StartKeyFrame")) {
                // do nothing
            } else if (optID.equals("CFG_OA_DecoderProducerID")) {
                // setResultWithParamOut with code 0 always fills paramOut[0], so the attribute can
                // be set on it right away.
                setResultWithParamOut(doc, dstRes, paramOut, 0);
                Element param = paramOut[0];
                param.setAttribute("Value", "1");
            } else if (optID.equals("CTL_ST_GetBindedCUID")) {
                // The client's session id is reported as the bound CUID; a null id gets
                // ERROR_REOURCE_UNSUPPORT.
                if (client != null) {
                    String cuid = client.getSessionId();
                    if (cuid != null) {
                        setResultWithParamOut(doc, dstRes, paramOut, 0);
                        Element param = paramOut[0];
                        param.setAttribute("CUID", cuid);
                    } else {
                        setErrorResult(doc, dstRes, Constant.ERROR_REOURCE_UNSUPPORT);
                    }
                }
            } else if (optID.equals("CFG_SG_FileSystemType")) {
                setResultWithParamOut(doc, dstRes, paramOut, 0);
                Element param = paramOut[0];
                param.setAttribute("Value", "FAT32");
            } else if (optID.equals("CTL_SG_QueryRecordDate")) {
                NodeList nodeList = dstRes.getElementsByTagName("Param");

                // Idx, Offset and Cnt must all parse. A negative Idx or Offset, or a Cnt of zero
                // or less, is ERROR_REOURCE_INVALID_PARAM, and a StreamType other than PICTURE
                // queries the recording folder.
                if (nodeList != null && nodeList.getLength() == 1) {

                    String ivIdxString = "";
                    String offsetString = "";
                    String countString = "";

                    Element param = (Element) nodeList.item(0);
                    ivIdxString = param.getAttribute("Idx");
                    offsetString = param.getAttribute("Offset");
                    countString = param.getAttribute("Cnt");
                    boolean isPicture = param.getAttribute("StreamType").equals(
                            "PICTURE");
                    int ivIdx;
                    long offset;
                    long count;
                    try {
                        ivIdx = Integer.parseInt(ivIdxString);
                        offset = Long.parseLong(offsetString);
                        count = Long.parseLong(countString);
                    } catch (Exception e) {
                        e.printStackTrace();
                        setErrorResult(doc, dstRes, Constant.ERROR_REOURCE_INVALID_PARAM);
                        return;
                    }
                    if (ivIdx < 0 || offset < 0 || count <= 0) {
                        setErrorResult(doc, dstRes, Constant.ERROR_REOURCE_INVALID_PARAM);

                    } else {
                        // Each entry becomes a Date element whose text is a day's local midnight
                        // in epoch seconds, ascending, starting at position Offset and holding at
                        // most Cnt entries.
                        List<Long> dateList = getDateRange(ivIdx, !isPicture,
                                offset, count);
                        setResultWithParamOut(doc, dstRes, paramOut, 0);
                        Element paramRsp = paramOut[0];
                        for (Long date : dateList) {
                            Element dateElement = doc.createElement("Date");
                            Text text = doc.createTextNode(date + "");
                            dateElement.appendChild(text);
                            paramRsp.appendChild(dateElement);
                        }
                    }
                } else {
                    // params are insufficient
                    setErrorResult(doc, dstRes, Constant.ERROR_REOURCE_INVALID_FORMAT);
                }

            } else if (optID.equals("CTL_SG_FAT32DownLoadFile_PushMode")) {
                NodeList nodeList = dstRes.getElementsByTagName("Param");

                if (nodeList != null && nodeList.getLength() == 1) {
                    Element param = (Element) nodeList.item(0);
                    String nameString = param.getAttribute("Name");
                    String ipString = param.getAttribute("IP");
                    String portString = param.getAttribute("Port");
                    String tokenString = param.getAttribute("Token");
                    String offsetString = param.getAttribute("Offset");
                    String lengthString = param.getAttribute("Length");

                    // All six attributes must be non-empty. A Name that is not an existing regular
                    // file gets 0x1806, the same code CTL_SG_DelRecordFiles uses for a missing
                    // file.
                    if (nameString.length() > 0 && ipString.length() > 0
                            && portString.length() > 0
                            && tokenString.length() > 0
                            && offsetString.length() > 0
                            && lengthString.length() > 0) {
                        File file = new File(nameString);
                        if (!file.exists() || !file.isFile()) {
                            setErrorResult(doc, dstRes, 0x1806);
                        } else {
                            int port = -1;
                            long offset = -1;
                            long length = -1;
                            try {
                                port = Integer.parseInt(portString);
                                offset = Long.parseLong(offsetString);
                                length = Long.parseLong(lengthString);
                            } catch (NumberFormatException e) {
                                e.printStackTrace();
                            }
                            // Parse failures leave port, offset or length at -1. Port must be
                            // positive and offset non-negative; length may be -1 or positive, so 0
                            // and values below -1 are rejected.
                            if (port <= 0 || offset < 0 || length == 0
                                    || length < -1) {
                                setErrorResult(doc, dstRes, Constant.ERROR_REOURCE_INVALID_PARAM);
                            }
                        }
                    } else {
                        // invalid params
                        setErrorResult(doc, dstRes, Constant.ERROR_REOURCE_INVALID_PARAM);

                    }

                } else {
                    // params are insufficient
                    setErrorResult(doc, dstRes, Constant.ERROR_REOURCE_INVALID_FORMAT);
                }

            } else if (optID.equals("CTL_SG_DelRecordFiles")) {
                NodeList nodeList = dstRes.getElementsByTagName("Param");

                if (nodeList != null && nodeList.getLength() == 1) {
                    Element resParam = (Element) nodeList.item(0);
                    NodeList fileNodeList = resParam
                            .getElementsByTagName("File");
                    int nErrorCode = 0;
                    if (fileNodeList != null) {
                        for (int i = 0; i < fileNodeList.getLength(); ++i) {
                            Element fileElement = (Element) fileNodeList
                                    .item(i);
                            String fileName = fileElement.getAttribute("Name");
                            String filePath = fileElement.getAttribute("Path");
                            // Path and Name are joined with no separator, so Path must end with
                            // one; for example, Path /data/rec0/ and Name a.mp4 give
                            // /data/rec0/a.mp4.
                            String storageFile = filePath + fileName;
                            File file = new File(storageFile);
                            // Files are handled in order, and processing stops at the first one
                            // that is outside the storage folders, missing or not deletable. Files
                            // deleted before that stay deleted, the reply carries only the failing
                            // code, and an empty list replies 0.
                            if (!isInStorageDir(file)) {
                                nErrorCode = Constant.ERROR_REOURCE_INVALID_PARAM;
                                break;
                            }
                            if (!file.exists()) {
                                // requested file does not exist
                                nErrorCode = 0x1806;
                                break;
                            }
                            if (!file.delete()) {
                                nErrorCode = 0xFFFF;
                                break;
                            }
                        }
                    }
                    setErrorResult(doc, dstRes, nErrorCode);
                } else {
                    // params are insufficient
                    setErrorResult(doc, dstRes, Constant.ERROR_REOURCE_INVALID_FORMAT);
                }

            } else if (optID.equals("CFG_IV_AddText")) {
                // Fixed answers for the text overlay queries, built with the value and param
                // helpers.
                String value = "1";
                setResultWithValue(doc, dstRes, 0, value);
            } else if (optID.equals("CFG_IV_TextAdd")) {
                String value = "user12345";
                setResultWithValue(doc, dstRes, 0, value);
            } else if (optID.equals("CFG_IV_TextAddPosition")) {
                Element res = doc.createElement("Param");
                res.setAttribute("XPos", "20");
                res.setAttribute("YPos", "16");
                setResultWithParam(doc, dstRes, 0, res);
            } else {
                // unsupported command
                setErrorResult(doc, dstRes, Constant.ERROR_REOURCE_UNSUPPORT);

            }
        }
    }

    /**
     * Lazily creates the single instance with double-checked locking. The first call also binds
     * this Handler to the calling thread's Looper, as Android's no-argument Handler constructor
     * does, so that thread must have one; every post runs there.
     */
    public static MPUHandler getInstance() {
        if (instance == null) {
            synchronized (MPUHandler.class) {
                if (instance == null) {
                    instance = new MPUHandler();
                }
            }
        }
        return instance;
    }

    public void setP2PConnectCallback(P2PConnectCallback p2pConnectCallback) {
        this.p2pConnectCallback = p2pConnectCallback;
    }

    /**
     * Clears the RENDERING bit when it is set, otherwise the IDLE bit, and keeps the remaining
     * flags. Examples: 0x11 (RENDERING|TALK_START) gives 0x10, 0x01 gives 0, and 0x12
     * (IDLE|TALK_START) gives 0x10. setMPUCallback uses a non-zero result to tell talk from call.
     */
    public static byte updateStatusBit(byte status) {
        return (byte) (status & ~(isRendering(status) ? StatusCallback.STATUS_RENDERING
                : StatusCallback.STATUS_IDLE));
    }

    /**
     * True when the RENDERING bit is set, whatever other bits are present.
     */
    public static boolean isRendering(byte status) {
        return (status & StatusCallback.STATUS_RENDERING) == StatusCallback.STATUS_RENDERING;
    }

    /**
     * Starts the control channel with info and returns its init code, or -1 without touching the
     * channel when address, port or param is missing. On success it creates the DES cipher from
     * the session key, wakes onData waiting for it, marks the handler connected and clears the
     * channel's last error message.
     */
    public int connect(LoginInfo info) {
        int result = -1;
        if (info.addr == null || info.port == -1 || info.param == null) {

        } else {
            controlChannel.setListener(this);

            info.binPswHash = Md5Utils.md5("".getBytes());
            // 初始化控制管道
            result = controlChannel.initLoginInfo(info);

            if (result != 0) {

                // 初始化控制管道失败
            } else {
                des = DES.getInstance(controlChannel.getSessionKey());
                // Must hold this object's monitor, the same one onData waits on while des is null;
                // onData re-checks des in a loop after waking.
                synchronized (this) {
                    notify();
                }
            }

            if (result == 0) {
                connected = true;
                MpuChannel.lastErrorMessage = "";
            }

        }
        return result;
    }

    /**
     * Reports the status of the video, audio and talk channels to the given callback.
     *
     * @param callback
     */
    public void setMPUCallback(final MPUCallback callback) {
        setStatusCallback(new StatusCallback() {

            @Override
            public void onStatusChanged(MediaType mime, byte status) {

                // IV and IA statuses are passed through unchanged, IA as TYPE_PLAY_AUDIO. OA is
                // reduced to start or stop by the RENDERING bit, and to call or talk by
                // updateStatusBit: 0x11 from a started talk gives TYPE_TALK with STT_START, and
                // 0x02 from a closed call gives TYPE_CALL with STT_STOP.
                switch (mime) {
                    case IV:
                        callback.onStatusFetched(MPUCallback.TYPE_IV, status);
                        break;
                    case IA:

                        callback.onStatusFetched(MPUCallback.TYPE_PLAY_AUDIO, status);

                        break;
                    case OA:
                        int type = MPUCallback.TYPE_CALL;
                        boolean on = (status & StatusCallback.STATUS_RENDERING) != 0;
                        if (updateStatusBit(status) != 0) {
                            type = MPUCallback.TYPE_TALK;
                        }
                        callback.onStatusFetched(type,
                                on ? MPUCallback.STT_START : MPUCallback.STT_STOP);
                        break;
                    default:
                        break;
                }
            }
        });
    }

    public boolean isConnected() {
        return connected;
    }

    /**
     * Clears connection state and every callback except the notification, P2P and system-time
     * ones, destroys the cipher, and stops the control channel. It then closes all camera
     * channels, clears talk state and closes the GPS data channel, so those callbacks must be set
     * again after a later connect.
     */
    public void disconnect() {
        connected = false;
        groupLoginInfo = null;
        meetingLoginInfo = null;
        statusCallback = null;
        channelCallback = null;
        dcErrorCallback = null;
        notifyTeamCallback = null;
        // Once des is null again, an encrypted frame makes onData wait until the next successful
        // connect.
        if (des != null) {
            des.destroy();
            des = null;
        }
        if (controlChannel != null) {
            controlChannel.stop();
        }

        CameraChannelManager videoResManager = CameraChannelManager
                .getInstance();

        videoResManager.closeAllChannels();
        TalkStateManager audioResManager = TalkStateManager.getInstance();
        audioResManager.clearAll();

        GpsHandler.closeDataChannel();

    }

    public void setNotificationCallback(CameraChannelManager.ResultCallback notificationCallback) {
        this.notificationCallback = notificationCallback;
    }

    public void setSystimeCallback(SetSystimeCallback setSystetimeCallBack) {
        this.setSystimeCallback = setSystetimeCallBack;

    }

    /**
     * Opens a Dc7Client for the requested media and returns 0 once its thread starts, or
     * ERROR_REOURCE_OVERLAP when the slot is taken; for group and meeting talk with a TeamInfo, it
     * instead returns that TeamInfo's connectResult. Registration with the camera or talk managers
     * happens later, in onStreamStarted.
     */
    public int startStream(LoginInfo info, TeamInfo teamInfo) {
        if (info.resType == MediaType.OA) {
            // 启动音频
            if (info.object.equals("CTL_OA_StartTalk_PushMode")) {
                // 双向语音
                TalkStateManager rm = TalkStateManager.getInstance();
                // Only one point-to-point talk may exist; the P2P callback fires before the
                // channel is created.
                if (!rm.hasMpuTalk()) {
                    if (p2pConnectCallback != null) {
                        p2pConnectCallback.onConnecting();
                    }

                    Dc7Client dc = new Dc7Client("mpu_talk");
                    dc.setListener(MPUHandler.this).initLoginInfo(info);
                    dc.startThread();
                } else // 已经有一个语音了
                {
                    return Constant.ERROR_REOURCE_OVERLAP;
                }
            } else if (info.object
                    .equals("CTL_OA_StartGroupTalk_PushMode")) {
                // 团组语音
                TalkStateManager rm = TalkStateManager.getInstance();
                // A new group talk replaces any previous one: the old output and input entries are
                // removed first, and the login info is kept for getGroupLoginInfo.
                Dc7Client group_talk_oa_dc7 = rm.findOaByType("group_talk");
                if (group_talk_oa_dc7 != null) {
                    rm.removeOa(group_talk_oa_dc7);
                }
                Dc7Client group_talk_ia_dc7 = rm.findIaByType("group_talk");
                if (group_talk_ia_dc7 != null) {
                    rm.removeIa(group_talk_ia_dc7);
                }
                groupLoginInfo = info;
                // connectResult is reset to -1 before the thread starts so the check below can
                // tell whether a result arrived. The caller's thread then waits on teamInfo for at
                // most 2000 ms and returns connectResult as it stands, still -1 when nothing set
                // it in time.
                if (teamInfo != null) {
                    teamInfo.connectResult = -1;
                }
                Dc7Client dc = new Dc7Client("group_talk", teamInfo);
                dc.setListener(MPUHandler.this).initLoginInfo(info);
                dc.startThread();
                // Without a TeamInfo there is nothing to wait on, and 0 is returned at once.
                if (teamInfo == null) {
                    return 0;
                }
                if (teamInfo.connectResult == -1) {
                    synchronized (teamInfo) {
                        try {
                            teamInfo.wait(2000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
                return teamInfo.connectResult;

            } else if (info.object
                    .equals("CTL_OA_StartMeetingTalk_PushMode")) {
                // Same sequence as group talk under the meetting_talk type, with the login info
                // kept for getMeetingLoginInfo.
                TalkStateManager rm = TalkStateManager.getInstance();
                Dc7Client meetting_talk_oa_dc7 = rm
                        .findOaByType("meetting_talk");
                if (meetting_talk_oa_dc7 != null) {
                    rm.removeOa(meetting_talk_oa_dc7);
                }
                Dc7Client meetting_talk_ia_dc7 = rm
                        .findIaByType("meetting_talk");
                if (meetting_talk_ia_dc7 != null) {
                    rm.removeIa(meetting_talk_ia_dc7);
                }


                meetingLoginInfo = info;
                if (teamInfo != null) {
                    teamInfo.connectResult = -1;
                }
                Dc7Client dc = new Dc7Client("meetting_talk", teamInfo);
                dc.setListener(MPUHandler.this).initLoginInfo(info);

                dc.startThread();
                if (teamInfo == null) {
                    return 0;
                }

                if (teamInfo.connectResult == -1) {
                    synchronized (teamInfo) {
                        try {
                            teamInfo.wait(2000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
                return teamInfo.connectResult;
            } else {
                // Any other OA OptID, such as a call, uses the single mpu_oa slot; a second one is
                // refused.
                if (TalkStateManager.getInstance().findOaByType("mpu_oa") != null) {
                    return Constant.ERROR_REOURCE_OVERLAP;
                }

                Dc7Client dc = new Dc7Client("mpu_oa");
                dc.setListener(MPUHandler.this).initLoginInfo(info);
                dc.startThread();
            }
        } else if (info.resType == MediaType.IA) {
            // 启动音频采集

            if (TalkStateManager.getInstance().findIaByType("mpu_ia") != null) {
                return Constant.ERROR_REOURCE_OVERLAP;
            }

            // Audio capture has a single mpu_ia slot, checked just above.
            Dc7Client dc = new Dc7Client("mpu_ia");
            dc.setListener(MPUHandler.this).initLoginInfo(info);
            dc.startThread();
        } else if (info.resType == MediaType.GPS) {
            Log.v(TAG, "GPSHandler handleStartStream");

            // GPS channels are opened without an overlap check.
            Dc7Client dc = new Dc7Client("gps");
            dc.setListener(MPUHandler.this).initLoginInfo(info);
            dc.startThread();
        } else if (info.resType == MediaType.IV) {
            // 启动相机
            CameraChannelManager rm = CameraChannelManager.getInstance();
            int idx = info.idx;
            // Only camera index 0 can stream. A non-null result from removeChannelByType is
            // answered with ERROR_REOURCE_OVERLAP, and no new channel is opened; the picture
            // branch below follows the same rule.
            if (idx != 0) {
                return Constant.ERROR_REOURCE_OVERLAP;
            }
            if (rm.removeChannelByType("camera") != null) {
                return Constant.ERROR_REOURCE_OVERLAP;
            }
            Dc7Client dc = new Dc7Client("camera");
            dc.setListener(MPUHandler.this).initLoginInfo(info);
            dc.startThread();
        } else if (info.resType == MediaType.JPG) {
            CameraChannelManager rm = CameraChannelManager.getInstance();
            int idx = info.idx;
            if (idx != 0) {
                return Constant.ERROR_REOURCE_OVERLAP;
            }
            if (rm.removeChannelByType("picture") != null) {
                return Constant.ERROR_REOURCE_OVERLAP;
            }
            Dc7Client dc = new Dc7Client("picture");
            dc.setListener(MPUHandler.this).initLoginInfo(info);
            dc.startThread();

            // Picture streams also start the snapshot schedule configured through the CFG_IV_Snap
            // settings.
            SnapshotScheduler.getInstance(context).scheduleSnapshots();
        }
        return 0;
    }

    /**
     * The work is posted to this Handler so manager updates and callbacks run on its Looper
     * thread, and 0 is returned at once. A failed start stops the channel; success registers it
     * through onStreamStarted. The notification callback gets the channel's thread name, such as
     * camera or mpu_talk, and whether it started.
     */
    @Override
    public int onStarted(final BaseChannel channel,
                                       final int errorCode) {
        final Dc7Client dc = (Dc7Client) channel;

        post(new Runnable() {

            @Override
            public void run() {
                boolean isShow = false;
                if (errorCode != 0) {
                    dc.stop();

                } else {
                    isShow = true;
                    onStreamStarted(dc);
                }
                if (dc != null && notificationCallback != null) {
                    notificationCallback.onResult(dc.getThreadName(), isShow);
                }


            }
        });

        return 0;
    }

    /**
     * Registers a started channel with its consumer: video and picture with CameraChannelManager,
     * capture with TalkStateManager, GPS as the GCJ handler's data channel. Talk, group and
     * meeting channels are pushed as both output and input, a call as output only. The status
     * callback then gets RENDERING, plus TALK_START (0x11) for talk or ERROR (0x09) for group and
     * meeting.
     */
    protected void onStreamStarted(Dc7Client dc) {
        LoginInfo info = dc.getLoginInfo();
        switch (info.resType) {
            case IV:
            case JPG: {
                CameraChannelManager rm = CameraChannelManager.getInstance();
                rm.addChannel(dc);
                break;
            }
            case IA: {
                TalkStateManager rm = TalkStateManager.getInstance();
                rm.pushIa(dc);
                break;
            }

            case GPS: {
                GpsHandler gpsHandler = GpsHandler.getGcjInstance();
                gpsHandler.setDataChannel(dc);
                break;
            }

            case OA:
                TalkStateManager rm = TalkStateManager.getInstance();
                if (info.object.equals("CTL_OA_StartTalk_PushMode")) {
                    rm.pushOa(dc);
                    rm.pushIa(dc);
                } else if (info.object.equals("CTL_OA_StartCall_PushMode")) {
                    rm.pushOa(dc);
                } else if (info.object
                        .equals("CTL_OA_StartGroupTalk_PushMode")
                        || info.object
                        .equals("CTL_OA_StartMeetingTalk_PushMode")) {
                    rm.pushOa(dc);
                    rm.pushIa(dc);
                }
                break;
            default:
                break;
        }
        if (statusCallback != null) {
            byte status = StatusCallback.STATUS_RENDERING;
            if (info.object.equals("CTL_OA_StartTalk_PushMode")) {
                status = StatusCallback.STATUS_RENDERING
                        | StatusCallback.STATUS_TALK_START;
            } else if (info.object.equals("CTL_OA_StartGroupTalk_PushMode")
                    || info.object
                    .equals("CTL_OA_StartMeetingTalk_PushMode")) {
                status = StatusCallback.STATUS_RENDERING
                        | StatusCallback.STATUS_ERROR;
            }
            statusCallback.onStatusChanged(info.resType, status);
        }
    }

    /**
     * Control frames are decrypted and answered on the Handler thread. Media frames are handled
     * directly on the calling thread, where only audio output channels are used.
     */
    @Override
    public int onData(final BaseChannel dataChannel,
                                        final ByteBuffer buffer) {
        if (dataChannel == controlChannel) {

            // The buffer is positioned at 28 before the crypt flag is read, and the posted
            // Runnable decrypts and decodes from there to the limit.
            buffer.position(28);

            final boolean crypt = MpuChannel.isCryptFrame(buffer);

            // des 有可能还没有初始化, 此时我们应该等待
            if (crypt) {
                // Blocks the calling thread, not the Handler thread, until connect has published
                // the cipher; the loop re-checks after every wake-up.
                synchronized (this) {
                    while (des == null) {

                        try {
                            wait();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }

            post(new Runnable() {
                @Override
                public void run() {
                    if (crypt) {
                        // DES works on 8-byte blocks, so only the largest multiple of 8 is
                        // decrypted in place: 45 remaining bytes decrypt 40 and leave the last 5
                        // untouched. The string is then decoded over the full remaining range.
                        int rem = buffer.remaining();
                        int i = rem % 8;
                        if (i != 0) {
                            rem -= i;
                        }
                        // 解密
                        DES currentDes = des;
                        if (currentDes == null)
                            return;

                        currentDes.decrypt(buffer.array(), buffer.position(), rem);
                    }

                    String req = ByteFileUtils.decodeStringSafe(buffer.array(),
                            buffer.position(), buffer.remaining());

                    Log.v(TAG, "handleResponse req length=" + req.length());
                    try {
                        // Only a root named CUCommonMsgReq with exactly one Cmd and at least one
                        // DstRes gets a reply. The request document itself becomes the response:
                        // the root is renamed CUCommonMsgRsp, NUErrorCode is set to 0, and
                        // handleCommand edits each DstRes using the Cmd's Type.
                        int transID = MpuChannel.getTranId(buffer);
                        // invoke the mpu-specific MPU handler
                        Document doc = documentBuilder
                                .parse(new ByteArrayInputStream(req.getBytes()));
                        Element root = doc.getDocumentElement();
                        if (root != null) {
                            String Name = root.getAttribute("Name");
                            if ("CUCommonMsgReq".equals(Name)) {
                                NodeList nodeList = root
                                        .getElementsByTagName("Cmd");

                                if (nodeList != null && nodeList.getLength() == 1) {

                                    Element cmd = (Element) nodeList.item(0);

                                    nodeList = cmd
                                            .getElementsByTagName("DstRes");

                                    if (nodeList != null
                                            && nodeList.getLength() >= 1) {
                                        String type = cmd.getAttribute("Type");
                                        root.setAttribute("Name",
                                                "CUCommonMsgRsp");

                                        cmd.setAttribute("NUErrorCode", "0");
                                        for (int i = 0; i < nodeList
                                                .getLength(); ++i) {
                                            Element dstRes = (Element) nodeList
                                                    .item(i);
                                            handleCommand(type, doc, dstRes);
                                        }
                                        // The whole root is serialized and sent back under the
                                        // request's transaction id; any exception before this
                                        // point drops the reply.
                                        String resp = nodeToString(root);
                                        controlChannel.sendTransaction(
                                                transID, resp.getBytes());
                                    }
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }



            });


        } else {

            // Media data is used only from channels registered as audio output, which includes
            // talk, call, group and meeting channels after onStreamStarted.
            if (TalkStateManager.getInstance().containsOa(dataChannel)) {
                Dc7Client dc7 = (Dc7Client) dataChannel;
                if (buffer.remaining() > TYPE_OFFSET) {
                    byte[] buf = buffer.array();

                    if (buf[buffer.position() + TYPE_OFFSET] == FLAG_PICTURE) {
                        // Group-talk pictures go to active handlers and meeting-talk pictures to
                        // inactive ones, which are then marked active, so afterwards they take
                        // group pictures instead. The image is decoded separately for each
                        // matching handler, from PAYLOAD_OFFSET to the end of the frame.
                        for (ShareDocHandler item : shareDocHandlers) {
                            if ((item.isActive()
                                    && dc7.getThreadName().equals("group_talk"))
                                    || (!item.isActive() && dc7.getThreadName()
                                    .equals("meetting_talk"))) {
                                Bitmap bitmap = BitmapFactory.decodeByteArray(
                                        buf, buffer.position() + PAYLOAD_OFFSET,
                                        buffer.remaining() - PAYLOAD_OFFSET);

                                item.setActive(true);
                                item.onBitmapReceived(bitmap);
                            }
                        }
                    } else {
                        // could be voice or call frame
                        if (TalkStateManager.getInstance().isTopOa(dataChannel)) {
                            AudioPlayer2.getInstance().feedAudioData(buffer.array(), buffer.position(), buffer.remaining());
                        }

                    }
                }

            }
        }
        return 0;
    }

    @Override
    public void onStopped(final BaseChannel channel, final int errorCode) {
        // Defers close handling to the Handler thread, like onStarted.
        post(new Runnable() {

            @Override
            public void run() {
                onChannelClosed(channel, errorCode);
            }
        });
    }

    /**
     * For the control channel, it stops the channel and informs the channel callback. For a media
     * channel, it reports the thread name as stopped, removes the channel from its manager by
     * type, and reports an IDLE status: 0x12 with TALK_START for a talk, 0x0A with ERROR for group
     * and meeting, and 0x02 otherwise.
     */
    public void onChannelClosed(BaseChannel channel, int errorCode) {

        if (channel == controlChannel) {
            channel.stop();
            if (channelCallback != null) {
                channelCallback.onStopped(channel, errorCode);
            }
        } else {
            LoginInfo info = channel.getLoginInfo();
            // stop the stream
            Dc7Client dc7 = (Dc7Client) channel;
            if (dc7 != null && notificationCallback != null) {
                notificationCallback.onResult(dc7.getThreadName(), false);
            }

            switch (info.resType) {
                case IV: {

                    CameraChannelManager rm = CameraChannelManager
                            .getInstance();

                    rm.removeChannel(dc7);
                    break;
                }
                case IA: {
                    TalkStateManager rm = TalkStateManager.getInstance();
                    rm.removeIa(dc7);
                    break;
                }
                case GPS: {

                    dc7.stop();
                    GpsHandler.closeDataChannel();
                    break;
                }
                case OA:
                    TalkStateManager rm = TalkStateManager.getInstance();
                    rm.removeOa(dc7);

                    // A closed point-to-point talk is reopened at once with the same login info as
                    // a new mpu_talk channel; that channel is registered again only after
                    // onStarted reports success.
                    if ("CTL_OA_StartTalk_PushMode"
                            .equals(info.object)) {
                        rm.removeIa(dc7);
                        Dc7Client dc = new Dc7Client("mpu_talk");
                        dc.setListener(MPUHandler.this).initLoginInfo(info);
                        dc.startThread();

                        rm = TalkStateManager.getInstance();
                        rm.removeIa(dc7);

                    } else if ("CTL_OA_StartGroupTalk_PushMode".equals(info.object)
                            || "CTL_OA_StartMeetingTalk_PushMode".equals(info.object)) {
                        // Group and meeting closures pass the close error code and the TeamInfo
                        // the channel was created with to the DcErrorCallback.
                        TeamInfo teamInfo = dc7.teamInfo;
                        rm.removeIa(dc7);

                        if (dcErrorCallback != null) {
                            dcErrorCallback.onDcError(errorCode, teamInfo);
                        }

                        rm = TalkStateManager.getInstance();
                        rm.removeIa(dc7);
                    }
                    break;
                default:
                    break;
            }

            byte status = StatusCallback.STATUS_IDLE;
            if (info.resType == MediaType.OA) {
                if ("CTL_OA_StartTalk_PushMode".equals(info.object)) {
                    status = StatusCallback.STATUS_IDLE
                            | StatusCallback.STATUS_TALK_START;
                } else if ("CTL_OA_StartGroupTalk_PushMode".equals(info.object)
                        || "CTL_OA_StartMeetingTalk_PushMode".equals(info.object)) {
                    status = StatusCallback.STATUS_IDLE
                            | StatusCallback.STATUS_ERROR;
                }
            }
            if (statusCallback != null) {
                statusCallback.onStatusChanged(info.resType, status);
            }
        }
    }

    /**
     * Replaces any callback set earlier, including the adapter installed by setMPUCallback.
     */
    public void setStatusCallback(StatusCallback rc) {
        statusCallback = rc;
    }

    public StatusCallback getStatusCallback() {
        return statusCallback;
    }

    public void setChannelCallback(ChannelCallback channelCallback) {
        this.channelCallback = channelCallback;
    }

    public void setDcErrorCallback(DcErrorCallback dcErrorCallback) {
        this.dcErrorCallback = dcErrorCallback;
    }

    /**
     * Writes the code onto dstRes. Only for code 0 does it mark Setable 0, replace the Param
     * children with one empty Param, and return that element through paramOut[0]; with a non-zero
     * code, paramOut is left unchanged.
     */
    private void setResultWithParamOut(Document doc, Element dstRes, Element[] paramOut, int errorCode) {
        dstRes.setAttribute("ErrorCode", String.valueOf(errorCode));
        if (errorCode == 0) {
            dstRes.setAttribute("Setable", String.valueOf(0));
            if (paramOut != null) {
                NodeList nodeList = dstRes.getElementsByTagName("Param");
                for (int i = 0; i < nodeList.getLength(); i++) {
                    dstRes.removeChild(nodeList.item(i));
                }
                Element param = doc.createElement("Param");
                dstRes.appendChild(param);
                paramOut[0] = param;
            }
        }
    }

    /**
     * Reply without data: sets the code and Setable 1, and leaves an empty Param where the
     * request's Param elements were. handleCommand also uses code 0 here as its plain success
     * reply.
     */
    private void setErrorResult(Document doc, Element dstRes, int errorCode) {
        dstRes.setAttribute("ErrorCode", String.valueOf(errorCode));
        dstRes.setAttribute("Setable", "1");
        NodeList nodeList = dstRes.getElementsByTagName("Param");
        for (int i = 0; i < nodeList.getLength(); i++) {
            dstRes.removeChild(nodeList.item(i));
        }
        Element param = doc.createElement("Param");
        dstRes.appendChild(param);
    }

    /**
     * Like setErrorResult, but the new Param carries the answer in its Value attribute; for
     * example, Value 1 for CFG_IV_EnableStreamType.
     */
    private void setResultWithValue(Document doc, Element dstRes, int errorCode, String paramValue) {
        dstRes.setAttribute("ErrorCode", String.valueOf(errorCode));
        dstRes.setAttribute("Setable", "1");
        NodeList nodeList = dstRes.getElementsByTagName("Param");
        for (int i = 0; i < nodeList.getLength(); i++) {
            dstRes.removeChild(nodeList.item(i));
        }
        Element param = doc.createElement("Param");
        param.setAttribute("Value", paramValue);
        dstRes.appendChild(param);
    }

    /**
     * Like setErrorResult, but appends the caller's own element as the Param, such as one with
     * XPos and YPos.
     */
    private void setResultWithParam(Document doc, Element dstRes, int errorCode, Element param) {
        dstRes.setAttribute("ErrorCode", String.valueOf(errorCode));
        dstRes.setAttribute("Setable", "1");
        NodeList nodeList = dstRes.getElementsByTagName("Param");
        for (int i = 0; i < nodeList.getLength(); i++) {
            dstRes.removeChild(nodeList.item(i));
        }
        dstRes.appendChild(param);
    }

    /**
     * Wraps the caller's element, such as a Res, inside a new Param.
     */
    private void setResultWithChild(Document doc, Element dstRes, int errorCode, Element paramChild) {
        dstRes.setAttribute("ErrorCode", String.valueOf(errorCode));
        dstRes.setAttribute("Setable", "1");
        NodeList nodeList = dstRes.getElementsByTagName("Param");
        for (int i = 0; i < nodeList.getLength(); i++) {
            dstRes.removeChild(nodeList.item(i));
        }
        Element param = doc.createElement("Param");
        param.appendChild(paramChild);
        dstRes.appendChild(param);
    }

    /**
     * Builds the ChData XML for opening a talk or call channel. Talk and team talk get a ChData
     * with Type PU and a RecvAudio block naming the audio algorithm, a call gets only a Type
     * element, and any other OptID gets null.
     */
    public static String buildChData(String optID, int producerID, String alg) {
        String chDataString;
        if (optID.equals("CTL_OA_StartTeamTalk_PushMode") || optID.equals("CTL_OA_StartTalk_PushMode")) {
            XmlParser xml = new XmlParser();
            Node chData = xml.createNode("ChData", new String[0]);
            Node type = xml.addChild(chData, new String[]{"Type"});
            xml.setText(type, "PU");
            Node recvAudio = xml.addChild(chData, new String[]{"RecvAudio"});
            Node pID = xml.addChild(recvAudio, new String[]{"ProducerID"});
            xml.setText(pID, "1");
            Node algName = xml.addChild(recvAudio, new String[]{"AlgName"});
            xml.setText(algName, alg);
            chDataString = XmlParser.toXmlString(chData);
        } else if (optID.equals("CTL_OA_StartCall_PushMode")) {
            XmlParser xml = new XmlParser();
            Node type = xml.createNode("Type", new String[0]);
            xml.setText(type, "PU");
            chDataString = XmlParser.toXmlString(type);
        } else {
            chDataString = null;
        }
        return chDataString;
    }

    /**
     * Returns the slice of the sorted dates that starts at index beginIndex and holds at most
     * count entries. Example: with 5 dates, beginIndex 3 and count 10 return the dates at 3 and 4,
     * and beginIndex 7 returns an empty list.
     */
    private List<Long> getDateRange(int idx, boolean isRecord, long beginIndex, long count) {
        List<Long> subDateList = new ArrayList<Long>();
        List<Long> allDateList = getRecordDates(idx, isRecord);
        for (long i = beginIndex; i < allDateList.size() && subDateList.size() < count; i++) {
            subDateList.add(allDateList.get((int) i));
        }
        return subDateList;
    }

    // 目录名为 yyyy-MM-dd 且非空的子目录, 返回以秒计的日期, 升序
    private List<Long> getRecordDates(int idx, boolean isRecord) {
        List<Long> dateList = new ArrayList<Long>();
        String dir;
        if (isRecord) {
            dir = recordDir;
        } else {
            dir = pictureDir;
        }
        // The index is appended to the base directly, so base /data/rec and index 1 scan
        // /data/rec1.
        dir = dir + idx;
        if (dir != null) {
            File rootFile = new File(dir);
            File[] subFileList = rootFile.listFiles();
            if (subFileList != null) {
                for (File subFile : subFileList) {
                    // Only non-empty folders count whose name has 10 characters and splits on '-'
                    // into three positive integers; the time of day is set to 00:00:00 in the
                    // local time zone.
                    if (subFile.isDirectory() && subFile.list().length > 0) {
                        String fileName = subFile.getName();
                        if (fileName.length() == 10) {
                            String[] dateParts = fileName.split("-");
                            if (dateParts != null && dateParts.length == 3) {
                                int year = -1;
                                int month = -1;
                                int day = -1;
                                try {
                                    year = Integer.parseInt(dateParts[0]);
                                    month = Integer.parseInt(dateParts[1]);
                                    day = Integer.parseInt(dateParts[2]);
                                } catch (NumberFormatException e) {
                                    e.printStackTrace();
                                }
                                if (year > 0 && month > 0 && day > 0) {
                                    Calendar calendar = Calendar.getInstance();
                                    // Calendar months start at 0, hence month - 1. The
                                    // milliseconds left over from getInstance are dropped by
                                    // dividing by 1000, so each value is whole epoch seconds.
                                    calendar.set(year, month - 1, day, 0, 0, 0);
                                    dateList.add(calendar.getTimeInMillis() / 1000);
                                }
                            }
                        }
                    }
                }
            }
            Collections.sort(dateList);
        }
        return dateList;
    }

    // 文件须位于 recordDir + idx 或 pictureDir + idx 目录下
    private static boolean isInStorageDir(File file) {
        try {
            // Canonical paths resolve .. segments and symbolic links, so a name like ../x is
            // checked at the place it really points to; any IOException counts as outside.
            String path = file.getCanonicalPath();
            return isUnderDir(path, recordDir) || isUnderDir(path, pictureDir);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * True when path is the canonical base followed by zero or more digits and then a separator.
     * With base /data/rec, /data/rec12/a.mp4 and /data/rec/a.mp4 pass, while /data/recX/a.mp4 and
     * /data/rec12 do not; a null dir never matches.
     */
    private static boolean isUnderDir(String path, String dir) throws IOException {
        if (dir == null) {
            return false;
        }
        String base = new File(dir).getCanonicalPath();
        if (!path.startsWith(base)) {
            return false;
        }
        String rest = path.substring(base.length());
        int i = 0;
        while (i < rest.length() && Character.isDigit(rest.charAt(i))) {
            i++;
        }
        return rest.startsWith(File.separator, i);
    }

    public void sendMessage(XmlParser parser) {
        // Encodes the parser's XML with the platform default charset and sends it as a command on
        // the shared control channel.
        byte[] request = parser.toString().getBytes();
        MpuChannel nc = controlChannel;
        if (nc != null) {
            nc.sendCommand(request);
        }
    }

    @SuppressLint({"InlinedApi", "NewApi"})
    @TargetApi(8)
    private static String nodeToString(Node node) throws TransformerException {
        StringWriter sw = new StringWriter();
        Transformer transformer = TransformerFactory.newInstance().newTransformer();
        transformer.setOutputProperty("encoding", "utf-8");
        transformer.setOutputProperty("omit-xml-declaration", "yes");
        transformer.setOutputProperty("indent", "yes");
        transformer.transform(new DOMSource(node), new StreamResult(sw));
        return sw.toString();
    }

    /**
     * Builds an EVT_ST_EmergentAlert event at Alarm level for the device's SELF resource 0,
     * stamped with the current time in seconds, and sends it through the singleton's control
     * channel; failures are only printed.
     */
    public static void sendEmergentAlert(String puid, String resName, String resDesc) {
        try {
            XmlParser parser = new XmlParser();
            parser.setEncoding("utf-8");
            Node msg = parser.createRootNode("Msg", new String[]{"Name", "Event"});
            parser.addTextChild(msg, "ID", "EVT_ST_EmergentAlert");
            long time = System.currentTimeMillis() / 1000;
            parser.addTextChild(msg, "Time", time + "");
            parser.addTextChild(msg, "IgnoreFlag", "0");
            parser.addTextChild(msg, "Level", CREvent.EventLevel.Alarm.toString());
            parser.addChild(msg, "Src", "SrcIDType", "151", "SrcID", puid, "ResType", "SELF", "ResIdx", "0", "ResName",
                    resName, "ResDesc", resDesc);
            parser.addChild(msg, new String[]{"Description"});
            parser.toString();
            getInstance().sendMessage(parser);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * params 为 Description 节点的属性名和属性值, 成对出现
     */
    public void sendEvent(String puid, String resName, String resDesc, String optID, String... params) {
        try {
            XmlParser parser = new XmlParser();
            parser.setEncoding("utf-8");
            Node msg = parser.createRootNode("Msg", new String[]{"Name", "Event"});
            parser.addTextChild(msg, "ID", optID);
            long time = System.currentTimeMillis() / 1000;
            parser.addTextChild(msg, "Time", time + "");
            parser.addTextChild(msg, "IgnoreFlag", "0");
            parser.addTextChild(msg, "Level", CREvent.EventLevel.Notify.toString());
            parser.addChild(msg, "Src", "SrcIDType", "151", "SrcID", puid, "ResType", "SELF", "ResIdx", "0", "ResName",
                    resName, "ResDesc", resDesc);
            // An odd number of params drops the Description element entirely. Otherwise the array
            // is shifted by one so the tag name leads: (Key, V) becomes (Description, Key, V). The
            // event level is Notify.
            if (params.length % 2 == 0) {
                String[] param = new String[params.length + 1];
                System.arraycopy(params, 0, param, 1, params.length);
                param[0] = "Description";
                parser.addChild(msg, param);
            }
            parser.toString();
            sendMessage(parser);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // msg.what: 13824 添加推流通道, 13825 移除推流通道; msg.arg1: 0 视频, 1 音频, 3 GPS
    @Override
    public void handleMessage(Message msg) {
        super.handleMessage(msg);
        if (msg.what == 13824 || msg.what == 13825) {
            int resType = msg.arg1;
            DataChannel pdc = (DataChannel) msg.obj;
            // Video: when a channel is added, capture starts with the current camera's parameters
            // only if the capture thread is not alive; otherwise the channel joins the running
            // capture. Removal clears the primary consumer and releases the camera asynchronously
            // when the thread is not running.
            if (resType == 0) {
                CameraThread cameraThread = CameraThread.getInstance();
                if (msg.what == 13824) {
                    cameraThread.addChannel(pdc);
                    VideoParam videoParam = VideoParam.getCameraParam(context,
                            CameraChannelManager.getCurrentCameraId(context));
                    if (!cameraThread.isAlive()) {
                        cameraThread.startCapture(videoParam);
                    }
                    if (notificationCallback != null) {
                        notificationCallback.onResult("camera", true);
                    }
                } else {
                    cameraThread.removeChannel(pdc);
                    cameraThread.setPrimaryConsumer(null);
                    if (!cameraThread.isRunning()) {
                        cameraThread.releaseAsync();
                    }
                    if (notificationCallback != null) {
                        notificationCallback.onResult("camera", false);
                    }
                }
            } else if (resType == 1) {
                // Audio: the first channel starts encoding, and while encoding runs, later
                // channels call resumeRecording instead; removal only detaches the channel.
                AudioCaptureThread audioCapture = AudioCaptureThread.getInstance();
                if (msg.what == 13824) {
                    audioCapture.addChannel(pdc);
                    if (!audioCapture.isRunning()) {
                        audioCapture.startEncoding();
                    } else {
                        audioCapture.resumeRecording();
                    }
                } else {
                    audioCapture.removeChannel(pdc);
                }
            } else if (resType != 2 && resType == 3) {
                if (msg.what == 13824) {
                    GpsHandler gpsHandler = GpsHandler.getGcjInstance();
                    gpsHandler.addChannel(pdc);
                    GpsHandler.getBdInstance().addChannel(pdc);
                    if (notificationCallback != null) {
                        notificationCallback.onResult("gps", true);
                    }
                } else {
                    GpsHandler gpsHandler = GpsHandler.getGcjInstance();
                    gpsHandler.removeChannel(pdc);
                    GpsHandler.getBdInstance().removeChannel(pdc);
                    if (notificationCallback != null) {
                        notificationCallback.onResult("gps", false);
                    }
                }
            }
        }
    }

    /**
     * Bit flags OR-ed into one byte, so a status carries RENDERING or IDLE together with
     * TALK_START or ERROR; this class reports 0x01, 0x11, 0x09, 0x02, 0x12 and 0x0A.
     */
    public static interface StatusCallback {
        public static final byte STATUS_RENDERING = 0x01;
        public static final byte STATUS_IDLE = 0x02;
        public static final byte STATUS_PAUSED = 0x04;
        public static final byte STATUS_ERROR = 0x08;
        public static final byte STATUS_TALK_START = 0x10;
        public static final byte STATUS_TALK_END = 0x20;

        public void onStatusChanged(MediaType mime, byte status);
    }

    /**
     * Receives control-channel stops; this class calls only onStopped on it, and the start and
     * data methods default to no-ops returning 0.
     */
    public static abstract class ChannelCallback implements PacketHandler {
        @Override
        public int onStarted(BaseChannel channel, int errorCode) {
            return 0;
        }

        @Override
        public int onData(BaseChannel dataChannel,
                                           ByteBuffer buffer) {
            return 0;
        }
    }

    /**
     * Called on the Handler thread when a group or meeting talk channel closes, with the close
     * error code and the channel's TeamInfo.
     */
    public static interface DcErrorCallback {
        public void onDcError(int errorCode, TeamInfo teamInfo);
    }


    /**
     * Set up a callback method to handle the status of the camera and microphone among the IV and IA
     */
    public interface MPUCallback {

        /**
         * Values passed for TYPE_CALL and TYPE_TALK; TYPE_IV and TYPE_PLAY_AUDIO receive the raw
         * status byte instead.
         */
        int STT_START = 1;

        int STT_STOP = 2;
        /**
         * Video type
         */
        int TYPE_IV = 0;

        /**
         * Audio type for playing audio
         */
        int TYPE_PLAY_AUDIO = 1;

        /**
         * Audio type for call
         */
        int TYPE_CALL = 2;
        /**
         * Audio type for talk based in the input and output of audio simultaneously.
         */
        int TYPE_TALK = 3;


        /**
         * Callback will be called every new update its value.
         *
         * @param type  Type the the status for next variable.
         *              <p></p>
         * @param value The new value for this type.
         */
        void onStatusFetched(int type, int value);
    }

    /**
     * 设置系统时间的回调
     */
    public interface SetSystimeCallback {
        /**
         * Receives the requested time in milliseconds since the epoch from CTL_ST_SetTime.
         */
        public boolean onSetSystime(long timeStamp);
    }

    public LoginInfo getGroupLoginInfo() {
        return groupLoginInfo;
    }

    public void setGroupLoginInfo(LoginInfo loginInfoGroup) {
        this.groupLoginInfo = loginInfoGroup;
    }

    public LoginInfo getMeetingLoginInfo() {
        return meetingLoginInfo;
    }

    public void setMeetingLoginInfo(LoginInfo loginInfoMeeting) {
        this.meetingLoginInfo = loginInfoMeeting;
    }

    /**
     * Sends text on the control channel only after its parameters have been sent; earlier calls
     * are dropped.
     */
    public static void sendLog(String content) {

        if (controlChannel != null) {
            if (controlChannel.paramSent) {
                controlChannel.send(content.getBytes(), 4, -1);
            }
        }
    }

    /**
     * Starts recording to path unless a recorder is already open or path is null. The recorder's
     * error callback unregisters itself and calls stopRecord. When start returns 0, the camera
     * thread and talk manager get the writer.
     */
    public void startRecord(String path) {
        try {
            final StreamRecorder streamWriter = StreamRecorder.getInstance();

            if (streamWriter.isOpen() || path == null) {
                return;
            }


            recordFile = new File(path);
            recordFile.createNewFile();
            if (recordFile.exists()) {
                int nRet = streamWriter.start(path, Integer.MAX_VALUE);

                streamWriter.setCallback(new StreamRecorder.ErrorCallback() {

                    @Override
                    public void onError(int errorCode) {
                        streamWriter.setCallback(null);
                        MPUHandler.this.stopRecord();
                    }
                });


                if (nRet == 0) {
                    CameraThread cameraThread = CameraThread
                            .getInstance();
                    cameraThread.setStreamWriter(streamWriter);

                    TalkStateManager rm = TalkStateManager.getInstance();
                    rm.setStreamWriter(streamWriter);
                }

                recordStartTime = System.currentTimeMillis();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stops recording and returns false only when no video frame reached the file, in which case
     * the file is deleted. Otherwise it writes a config entry with the PUID, path, encoder size,
     * location and time span, and returns true; with no open recorder it also returns true.
     */
    public boolean stopRecord() {
        try {
            StreamRecorder streamWriter = StreamRecorder.getInstance();
            if (!streamWriter.isOpen()) {
                recordFile = null;
                return true;
            }
            // Writers are detached from the camera and talk sources before close, so no frame is
            // handed to a closed recorder.
            CameraThread cameraThread = CameraThread.getInstance();

            if (cameraThread != null) {
                cameraThread.setStreamWriter(null);
            }
            TalkStateManager rm = TalkStateManager.getInstance();
            rm.setStreamWriter(null);

            streamWriter.close();
            if (!streamWriter.firstVideoWritten) {
                long timeout = StreamRecorder.DEFAULT_TIMEOUT
                        - (System.currentTimeMillis() - streamWriter.elapsed);
                if (timeout > 0) {
                    timeout = StreamRecorder.DEFAULT_TIMEOUT;
                }

                FileOperation.deleteFile(streamWriter.filePath);

                recordFile = null;
                return false;
            }

            if (recordFile != null && recordFile.getPath() != null) {

                recordEndTime = System.currentTimeMillis();

                // Keeps start no later than end in the config, even if the clock moved backward
                // during recording.
                if ((recordStartTime - recordEndTime) > 0) {
                    long temp = recordStartTime;
                    recordStartTime = recordEndTime;
                    recordEndTime = temp;
                }

                FileConfig
                        .writeFileConfig(ACommonMethod.getPuid(context), recordFile
                                .getPath(), cameraThread.encoderSize.width,
                                cameraThread.encoderSize.height,
                                cameraThread.latitude, cameraThread.longitude,
                                recordStartTime, recordEndTime, 0);
            }

            recordFile = null;

            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    /**
     * Attaches the preview view, then starts capture with param, or restarts the preview if the
     * capture thread is already alive; param is used only in the first case.
     */
    public void startPreview(CameraView surfaceView, VideoParam param) {
        CameraThread cameraThread = CameraThread
                .getInstance();
        cameraThread.setCameraView(surfaceView);
        if (!cameraThread.isAlive()) {
            cameraThread.startCapture(param);
        } else {
            cameraThread.restartPreview();
        }
    }

    /**
     * Team-node callback used when a user-joined-meeting notification arrives; disconnect clears
     * it.
     */
    public void setNotifyTeamCallback(Callbacks.TeamNodeCallback notifyTeamCallback) {
        this.notifyTeamCallback = notifyTeamCallback;
    }
}
