/*
 * Camera, encoder and frame helpers. They fill static resolution strings from the device cameras,
 * pick an AVC encoder and its input color format, and convert, rotate and encode preview frames.
 * In encodeFrame a preview frame is converted to the encoder's layout, rotated, watermarked
 * through CameraThread, padded to 16-pixel alignment for certain encoders and queued; every ready
 * output buffer is then drained, prefixed with a fixed header (plus stored config data on key
 * frames) and passed to sendFrame, which packs it and hands it to recordFrame. State lives in the
 * static fields here and in the CameraThread singleton (bufferInfo, encodedBuffer, outputBuffer,
 * configBuffer, frameCounter, headerSent). findAvcEncoder must run before encoderName and
 * encoderColorFormat hold a result.
 */
package com.selravia.sdk.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

import com.selravia.libs.JNIUtil;
import com.selravia.sdk.base.BaseApplication;
import com.selravia.sdk.mpu.CameraThread;
import com.selravia.sdk.mpu.MPUHandler;
import com.selravia.sdk.net.Dc7Client;
import com.selravia.sdk.net.FramePacker;
import com.selravia.sdk.net.Packet;
import com.selravia.sdk.net.utils.Frame;
import com.selravia.sdk.net.utils.Size;
import com.selravia.sdk.filemanager.StreamRecorder;
import com.selravia.sdk.utils.VideoParam;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;

public class CameraUtils {

    /**
     * Plane-layout codes passed to rotateYuvFrame and used as compareType in encodeFrame; in this
     * file only FORMAT_YUV420P and FORMAT_NV21 change what the code does.
     */
    public static final int FORMAT_YUV420P = 0;
    public static final int FORMAT_NV21 = 1;
    public static final int FORMAT_YUV422 = 2;
    public static final int FORMAT_YUV444 = 3;
    public static final int FORMAT_RGB = 4;

    public static final String MIME_AVC = "video/avc";
    /**
     * encodeFrame pads the frame width and height of special encoders up to a multiple of this,
     * and alignVideoSize rounds the header dimensions the same way, so the two stay consistent.
     */
    public static final int ALIGNMENT = 16;
    public static final int PAD_SIZE = 12;

    private static final String TAG = "CameraUtils";

    /**
     * Comma-separated "WxH" lists; initCameraResolutions first sets fixed defaults, then
     * overwrites the back fields from camera 0 and the front fields from camera 1 when querying
     * that camera succeeds.
     */
    public static String backPreviewSizes = null;
    public static String backPictureSizes = null;
    public static String frontPreviewSizes = null;
    public static String frontPictureSizes = null;
    public static String supportedResolutions = null;
    public static String defaultResolutions = null;

    /**
     * Written only by findAvcEncoder; they keep -1 and null until it finds a suitable encoder, and
     * a later call that finds none leaves the earlier values in place.
     */
    public static int encoderColorFormat = -1;
    public static String encoderName = null;


    /**
     * apply preview size
     */
    public static void applyPreviewSize(Camera mCamera, int iWidth, int iHeight) {
        // Does nothing unless the manufacturer string matches exactly and both sizes are nonzero;
        // inside the branch it also turns the flash mode on, and mCamera must be non-null.
        if ("cr_chip".equals(Build.MANUFACTURER) && iWidth != 0 && iHeight != 0) {

            Camera.Parameters mParameters = mCamera.getParameters();
            mCamera.getParameters().getPreviewSize();

            // setParameters can throw a RuntimeException when the camera rejects the size or flash
            // mode, and nothing in this method catches it.
            mParameters.setPreviewSize(iWidth, iHeight);
            mParameters.setFlashMode(Camera.Parameters.FLASH_MODE_ON);
            mCamera.setParameters(mParameters);
            mCamera.getParameters().getPreviewSize();
        }
    }

    /**
     * Sets the fallback lists first, so every field is non-null even when the hardware query is
     * skipped or throws. VideoParam.initCameraResolution is called at the end in every case.
     */
    @SuppressWarnings("deprecation")
    public static void initCameraResolutions(Context context) {
        backPreviewSizes="352x288,640x480,1280x720,1920x1080";
        backPictureSizes="1600x1200,640x480,320x240";

        frontPreviewSizes="352x288,640x480,1280x720,1920x1080";
        frontPictureSizes=frontPreviewSizes;
        supportedResolutions="640x480,1280x720,1920x1080";
        defaultResolutions=supportedResolutions;

        // On the device with the matching manufacturer string no camera is opened and the fixed
        // defaults are kept.
        if (!"cr_chip".equals(Build.MANUFACTURER)) {
            int CAMERA_MAX_NUM = Camera.getNumberOfCameras();
            // At most camera ids 0 and 1 are opened, even when more are reported.
            for (int i = 0; i < CAMERA_MAX_NUM && i <= 1; i++) {
                Camera camera = null;
                try {
                    // Camera.open throws when the camera is busy or unavailable; the catch below
                    // logs it, and the fields for that id keep their earlier values because they
                    // are assigned only after both lists are built.
                    camera = Camera.open(i);
                    Camera.Parameters parameters = camera.getParameters();
                    List<Camera.Size> list = parameters
                            .getSupportedPreviewSizes();
                    String sizes = "";

                    for (int j = 0; j < list.size(); j++) {
                        sizes += list.get(j).width + "x" + list.get(j).height
                                + ",";
                    }
                    // Drops the trailing comma, e.g. "640x480,1280x720," becomes
                    // "640x480,1280x720"; an empty size list makes substring(0, -1) throw, which
                    // the catch handles and the defaults stay.
                    sizes = sizes.substring(0, sizes.length() - 1);
                    list = parameters.getSupportedPictureSizes();

                    String sizes2 = "";

                    for (int j = 0; j < list.size(); j++) {
                        sizes2 += list.get(j).width + "x" + list.get(j).height
                                + ",";
                    }
                    sizes2 = sizes2.substring(0, sizes2.length() - 1);
                    if (i == 0) {
                        backPreviewSizes = sizes;
                        backPictureSizes = sizes2;
                    } else {
                        frontPreviewSizes = sizes;
                        frontPictureSizes = sizes2;
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // Releasing in finally frees the camera even when a query throws; without it a
                    // later Camera.open of the same id would fail.
                    if (camera != null) {

                        camera.release();
                        camera = null;
                    }
                }
            }
        }
        VideoParam.initCameraResolution(context);
    }

    /**
     * Returns a new bitmap rotated 90 degrees clockwise with filtering, so a 640x480 input gives
     * 480x640; the input bitmap is not recycled.
     */
    public static Bitmap rotateBitmap90(Bitmap bitmap) {
        Matrix matrix = new Matrix();
        matrix.postRotate(90);
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        bitmap = Bitmap
                .createBitmap(bitmap, 0, 0, width, height, matrix, true);
        return bitmap;
    }

    /**
     * Calls JNIUtil native methods in place on each plane, passing the plane's offset and
     * dimensions plus type unchanged. For YUV420P the Y plane is w*h bytes and U and V are
     * (w/2)*(h/2) each, so for 640x480 the offsets are 0, 307200 and 384000. For NV21 the single
     * interleaved chroma plane starts at w*h and goes to JNIUtil.b. Any other format code leaves
     * data untouched.
     */
    public static void rotateYuvFrame(byte[] data, int iYuvFormat, int width, int height, int type) {
        int pos = 0;
        if (iYuvFormat == CameraUtils.FORMAT_YUV420P) {
            JNIUtil.a(data, pos, width, height, type);
            pos += width * height;
            JNIUtil.a(data, pos, width / 2, height / 2, type);
            pos += width * height / 4;
            JNIUtil.a(data, pos, width / 2, height / 2, type);
        } else if (iYuvFormat == CameraUtils.FORMAT_NV21) {
            JNIUtil.a(data, pos, width, height, type);
            pos += width * height;
            JNIUtil.b(data, pos, width / 2, height / 2, type);
        }
    }

    /**
     * After JNIUtil.a on the Y plane, the w*h/2-byte interleaved chroma plane is reversed in
     * two-byte pairs, so each chroma pair keeps its inner byte order. For a 4x4 frame, pos is 16
     * and lenth is 8; i takes 0 and 2, swapping bytes 16-17 with 22-23 and 18-19 with 20-21.
     */
    public static void flipYuv180(byte[] data, int width, int height) {
        JNIUtil.a(data, 0, width, height, 180);
        int pos = width * height;
        int lenth = width * height / 2;
        byte tmpIXY;
        for (int i = 0; i <= lenth / 2 - 2; i += 2) {
            tmpIXY = data[pos + i];
            data[pos + i] = data[pos + lenth - i - 2];
            data[pos + lenth - i - 2] = tmpIXY;

            tmpIXY = data[pos + i + 1];
            data[pos + i + 1] = data[pos + lenth - i - 1];
            data[pos + lenth - i - 1] = tmpIXY;
        }
    }

    /**
     * Synchronized on the class. It picks the first supported mode in this fixed order: continuous
     * video, continuous picture, infinity, fixed, macro, auto; if none match, the parameters are
     * written back unchanged. Below API 14, or when the list is null or empty, it does nothing,
     * and any exception, such as a rejected setParameters, is printed and swallowed.
     */
    public static synchronized void setAutoFocusMode(Camera camera) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                Camera.Parameters parameters = camera.getParameters();
                List<String> fcousModeList = parameters.getSupportedFocusModes();
                if (fcousModeList == null || fcousModeList.size() == 0) {
                    return;
                }
                if (fcousModeList.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
                    parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
                } else if (fcousModeList.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                    parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                } else if (fcousModeList.contains(Camera.Parameters.FOCUS_MODE_INFINITY)) {
                    parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_INFINITY);
                } else if (fcousModeList.contains(Camera.Parameters.FOCUS_MODE_FIXED)) {
                    parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_FIXED);
                } else if (fcousModeList.contains(Camera.Parameters.FOCUS_MODE_MACRO)) {
                    parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_MACRO);
                } else if (fcousModeList.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
                    parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
                }
                camera.setParameters(parameters);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Expects NV21 data of previewWidth*previewHeight*3/2 bytes. It goes through an in-memory JPEG
     * at quality 100 and decodes that as RGB_565, then rotates about the center; createBitmap
     * recomputes the bounds, so a 90-degree turn of 640x480 yields 480x640.
     */
    public static Bitmap yuvToBitmap(byte[] data, int previewWidth, int previewHeight, int displayOrientationDegree) {
        YuvImage yuvimage = new YuvImage(data, ImageFormat.NV21, previewWidth,
                previewHeight, null);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        yuvimage.compressToJpeg(new Rect(0, 0, previewWidth, previewHeight),
                100, baos);
        byte[] jdata = baos.toByteArray();
        BitmapFactory.Options bitmapFatoryOptions = new BitmapFactory.Options();
        bitmapFatoryOptions.inPreferredConfig = Bitmap.Config.RGB_565;
        Bitmap mBitmap = BitmapFactory.decodeByteArray(jdata, 0, jdata.length,
                bitmapFatoryOptions);

        if (displayOrientationDegree != 0) {
            Matrix matrix = new Matrix();
            matrix.postRotate(displayOrientationDegree, (float) (mBitmap.getWidth() / 2.0), (float) (mBitmap.getHeight() / 2.0));
            mBitmap = Bitmap.createBitmap(mBitmap, 0, 0, mBitmap.getWidth(), mBitmap.getHeight(), matrix, true);
        }
        return mBitmap;
    }


    /**
     * Scans codecs in MediaCodecList order and keeps the first encoder that lists video/avc and
     * whose name does not end with ".avc.enc". It then takes that codec's first reported color
     * format among the five handled ones; the listed encoder names are finally forced to
     * semi-planar input.
     */
    public static void findAvcEncoder() {
        MediaCodecInfo mediaCodecInfo = null;
        for (int i = 0; i < MediaCodecList.getCodecCount(); i++) {
            MediaCodecInfo codecInfo = MediaCodecList.getCodecInfoAt(i);
            if (!codecInfo.isEncoder()) {
                continue;
            }
            String[] types = codecInfo.getSupportedTypes();
            boolean find = false;
            for (int j = 0; j < types.length && !find; j++) {
                if (types[j].equals(MIME_AVC)) {
                    // A codec with this suffix is passed over: the break ends its type scan
                    // without setting find, and the outer loop moves on to the next codec.
                    if (!codecInfo.getName().endsWith(".avc.enc")) {
                        find = true;
                        mediaCodecInfo = codecInfo;
                    }
                    break;
                }
            }
            if (find) {
                break;
            }
        }

        // With no match, encoderName and encoderColorFormat keep whatever they held before.
        if (mediaCodecInfo == null) {
            return;
        }
        encoderName = mediaCodecInfo.getName();
        MediaCodecInfo.CodecCapabilities capabilities = mediaCodecInfo
                .getCapabilitiesForType(MIME_AVC);
        // The winner is the first handled format in the codec's own reported order, not the case
        // order: a codec reporting [semi-planar, planar] gets semi-planar. default's continue
        // skips unhandled entries, and the break after the switch stops at the first handled one.
        for (int i = 0; i < capabilities.colorFormats.length; i++) {
            switch (capabilities.colorFormats[i]) {
                case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar:
                    encoderColorFormat = MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar;
                    break;
                case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedPlanar:
                    encoderColorFormat = MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedPlanar;
                    break;
                case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar:
                    encoderColorFormat = MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar;
                    break;
                case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedSemiPlanar:
                    encoderColorFormat = MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedSemiPlanar;
                    break;
                case MediaCodecInfo.CodecCapabilities.COLOR_TI_FormatYUV420PackedSemiPlanar:
                    encoderColorFormat = MediaCodecInfo.CodecCapabilities.COLOR_TI_FormatYUV420PackedSemiPlanar;
                    break;
                default:
                    continue;
            }
            break;
        }

        // these encoders are always fed semi-planar input
        if (encoderName.equals("OMX.Exynos.AVC.Encoder")
                || encoderName.equals("OMX.SEC.AVC.Encoder")
                || encoderName.equals("OMX.IMG.TOPAZ.VIDEO.Encoder")
                || encoderName.equals("OMX.rk.video_encoder.avc")
                ) {
            encoderColorFormat = MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar;
        }
    }

    /**
     * Maps the four exact sizes to short labels and returns any other string unchanged, e.g.
     * "800x600" stays "800x600"; a null argument throws.
     */
    public static String resolutionLabel(String resolution) {
        if (resolution.equals("1920x1080")) {
            resolution = "1080P";
        } else if (resolution.equals("1280x720")) {
            resolution = "720P";
        } else if (resolution.equals("640x480")) {
            resolution = "VGA";
        } else if (resolution.equals("352x288")) {
            resolution = "CIF";
        }
        return resolution;
    }

    /**
     * The VideoParam default user-interface resolution always gets VideoParam.default_bite_rate;
     * other sizes are tiered by pixel count. E.g. "800x600" is 480000 pixels, above 307200 and at
     * most 921600, so it gets 3500. Exactly 1920x1080 gets 6500 because the last test is strict. A
     * string without "x" or with non-numeric parts throws.
     */
    public static int bitrateForResolution(String resolution) {
        int bit_rate = 0;
        if (resolution.equals(VideoParam.default_userinterface_resolution)) {
            bit_rate = VideoParam.default_bite_rate;
        } else {
            String[] arr = resolution.split("x");
            int pixels = Integer.parseInt(arr[0]) * Integer.parseInt(arr[1]);
            if (pixels <= 352 * 288) {
                bit_rate = 400;
            } else if (pixels <= 640 * 480) {
                bit_rate = 1500;
            } else if (pixels <= 1280 * 720) {
                bit_rate = 3500;
            } else if (pixels < 1920 * 1080) {
                bit_rate = 5000;
            } else {
                bit_rate = 6500;
            }
        }
        return bit_rate;
    }

    /**
     * Reads the stored resolution under "camera<id>_userinterface_resolution", falling back to the
     * VideoParam default, turns it into a label and puts it in the Param Value attribute of a
     * fixed XML report sent through MPUHandler.sendLog. For example, camera 0 storing "1280x720"
     * sends Value="720P".
     */
    public static void sendResolutionToMpu(int cameraID) {
        SharedPreferences mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(BaseApplication.appContext);
        String resolutionName = "camera"+cameraID+"_userinterface_resolution";
        String format = mSharedPreferences.getString(resolutionName,
                VideoParam.default_userinterface_resolution);
        format = CameraUtils.resolutionLabel(format);

        String xmlFormat = "<?xml version=\"1.0\" encoding=\"utf-8\"?><Msg Name=\"PUCommonMsgRpt\"><DstRes Type=\"IV\" StreamType=\"REALTIME\" OptID=\"CFG_IV_Resolution\" Idx=\"0\" Setable=\"1\" ErrorCode=\"0\"><Param Value=\"%s\" /></DstRes></Msg>";
        String data = String.format(xmlFormat, format);
        MPUHandler.sendLog(data);
    }


    /**
     * Rounds up to the next multiple of 16 only for special encoders, and only on API 17 or lower
     * or when switchSize is true. E.g. 1080 leaves 8 as remainder, so it becomes 1088, while 720
     * is returned unchanged. encodeFrame uses it so the header dimensions match the padded input.
     */
    public static short alignVideoSize(String encoderName, short videoSize, boolean switchSize) {
        short w = videoSize;

        if (CameraUtils.isSpecialEncoder(encoderName) &&
                (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR1 || (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR1 && switchSize))) {
            int res = w % ALIGNMENT;
            if (res != 0) {
                res = ALIGNMENT - res;
                w += res;
            }
            Log.e(TAG, "modifyVideoWidthHeight " + w + " " + res);
        }
        return w;
    }

    /**
     * True for the two exact encoder names or for any name isMtkEncoder accepts; null gives false.
     */
    public static boolean isSpecialEncoder(String encoderName) {
        boolean isSpeicalEncoder =
                encoderName != null
                        && (encoderName.equals("OMX.qcom.video.encoder.avc")
                        || encoderName.equals("OMX.k3.video.encoder.avc")
                        || CameraUtils.isMtkEncoder(encoderName));
        return isSpeicalEncoder;
    }

    /**
     * Substring match, so any name containing "OMX.MTK" anywhere counts; null gives false.
     */
    public static boolean isMtkEncoder(String encoderName) {
        boolean isMTKEncoder =
                encoderName != null
                        && (encoderName.contains("OMX.MTK"));
        return isMTKEncoder;
    }

    /**
     * Expects data to hold one full w*h*3/2 frame in previewFormat and mediaCodec to be configured
     * and started. It converts and rotates data in place, so the caller's array is changed. One
     * call queues at most one input frame but may send zero or several encoded frames.
     */
    public static void encodeFrame(byte[] data, MediaCodec mediaCodec, String encoderName, Size size, int rotationDegree, int previewFormat, int colorFormat) {
        if (mediaCodec == null) {
            Log.e(TAG, "handleMTKData mediaCodec=null");
            return;
        }

        try {
            // Wall-clock milliseconds at entry, stamped on every frame sent by this call; the
            // codec itself receives System.nanoTime()/1000 microseconds as presentation time.
            long timeStamp = System.currentTimeMillis();
            CameraThread cameraThread = CameraThread.getInstance();
            // Created once on the CameraThread singleton; encodedBuffer starts at w*h bytes and is
            // grown below when a frame does not fit.
            if (cameraThread.bufferInfo == null) {
                cameraThread.bufferInfo = new MediaCodec.BufferInfo();
                cameraThread.encodedBuffer = new byte[size.width * size.height];
            }
            // compareType tells rotation and watermarking the plane layout the data has after
            // conversion. A planar encoder gets YV12 swapped to I420 in place; a semi-planar one
            // gets NV21 turned into NV12. Any other color format leaves data as is, with
            // compareType left at YUV420P.
            int compareType = CameraUtils.FORMAT_YUV420P;
            if (colorFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar) {
                compareType = CameraUtils.FORMAT_YUV420P;
                if (previewFormat == ImageFormat.YV12) {
                    JNIUtil.yv12ToI420(data, size.width, size.height);
                }
            } else if (colorFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar) {
                compareType = CameraUtils.FORMAT_NV21;
                if (previewFormat == ImageFormat.NV21) {
                    JNIUtil.nv21ToNv12(data, size.width, size.height);
                }
            }

            // Only 90 and 270 rotate the pixels here, swapping width and height; 180 is not
            // rotated but marked by the last header byte written below.
            if (rotationDegree % 180 != 0) {
                rotateYuvFrame(data, compareType, size.width, size.height, rotationDegree);
            }
            cameraThread.addWatermark(data, compareType, size, false);

            ByteBuffer[] encoderInputBuffers = mediaCodec.getInputBuffers();
            // Waits up to 1000 microseconds for an input buffer; if none is free this frame is
            // dropped, but the output drain below still runs.
            int inputBufIndex = mediaCodec.dequeueInputBuffer(1000);
            if (inputBufIndex >= 0) {
                ByteBuffer inputBuf = encoderInputBuffers[inputBufIndex];
                inputBuf.clear();
                // Frames for non-special encoders, and frames for special encoders whose
                // dimensions are already multiples of 16, are copied unchanged.
                if (isSpecialEncoder(encoderName)) {
                    // After a 90 or 270 rotation the frame is height by width, so 1280x720 becomes
                    // 720 wide and 1280 high, both multiples of 16.
                    int mVideoWidth = rotationDegree % 180 != 0 ? size.height : size.width;
                    int mVideoHeight = rotationDegree % 180 != 0 ? size.width : size.height;
                    int xAlignment = mVideoWidth % CameraUtils.ALIGNMENT;
                    int yAlignment = mVideoHeight % CameraUtils.ALIGNMENT;
                    if (xAlignment == 0 && yAlignment == 0) {
                        inputBuf.put(data);
                        mediaCodec.queueInputBuffer(inputBufIndex, 0, data.length, System.nanoTime() / 1000, 0);
                    } else {
                        int yAlignOffset = 0;
                        int padSize = 0;
                        int widthAlignOffset = 0;
                        int heightAlignOffset = 0;
                        if (xAlignment != 0) {
                            // E.g. a 1920x1080 frame rotated 90 gives mVideoWidth 1080, whose
                            // remainder 8 gives padSize 8 and, with height 1920 aligned,
                            // heightPadSize 0.
                            padSize = CameraUtils.ALIGNMENT - xAlignment;
                            yAlignOffset = size.width * size.height;
                            int heightPadSize = yAlignment != 0 ? CameraUtils.ALIGNMENT - yAlignment : 0;
                            // Bytes added by the extra rows: heightPadSize rows of padded width
                            // for luma plus half that for chroma, hence the 3/2 factor.
                            heightAlignOffset = heightPadSize * 3 * (mVideoWidth + padSize) / 2;
                            // Created once on CameraThread and reused across frames as the row of
                            // fill bytes appended to each line.
                            if (cameraThread.outputBuffer == null) {
                                cameraThread.outputBuffer = new byte[padSize];
                            }
                            // Bytes added by widening: padSize per luma row plus half as many
                            // chroma bytes; for padSize 8 and height 1920 that is 8*3*1920/2 =
                            // 23040.
                            widthAlignOffset = padSize * 3 * mVideoHeight / 2;
                            // pad every Y row with its last pixel
                            for (int i = 0; i < mVideoHeight; i++) {
                                inputBuf.put(data, mVideoWidth * i, mVideoWidth);
                                for (int j = 0; j < padSize; j++) {
                                    cameraThread.outputBuffer[j] = data[mVideoWidth * (i + 1) - 1];
                                }
                                inputBuf.put(cameraThread.outputBuffer);
                            }
                            // repeat the last padded Y row when the height is misaligned too
                            for (int j = 0; j < heightPadSize; j++) {
                                inputBuf.put(data, mVideoWidth * (mVideoHeight - 1), mVideoWidth);
                                inputBuf.put(cameraThread.outputBuffer);
                            }

                            // Each of the two quarter-size chroma planes is walked as mVideoHeight
                            // strips of mVideoWidth/4 bytes, which together cover (w/2)*(h/2)
                            // bytes; each strip gets padSize/4 copies of its last byte, matching
                            // the chroma share of widthAlignOffset.
                            if (previewFormat == ImageFormat.YV12) {
                                int offset = yAlignOffset;
                                int padSizeLittle = padSize / 4;
                                for (int vw = 0; vw < mVideoHeight; vw++) {
                                    inputBuf.put(data, offset + vw * mVideoWidth / 4, mVideoWidth / 4);
                                    for (int j = 0; j < padSizeLittle; j++) {
                                        cameraThread.outputBuffer[j] = data[offset + mVideoWidth * (vw + 1) / 4 - 1];
                                    }
                                    inputBuf.put(cameraThread.outputBuffer, 0, padSizeLittle);
                                }
                                for (int j = 0; j < heightPadSize; j++) {
                                    inputBuf.put(data, offset + mVideoWidth * (mVideoHeight - 1) / 4, mVideoWidth / 4);
                                    inputBuf.put(cameraThread.outputBuffer, 0, padSizeLittle);
                                }
                                // The second chroma plane starts a quarter of the luma size after
                                // the first.
                                offset += yAlignOffset / 4;
                                for (int vw = 0; vw < mVideoHeight; vw++) {
                                    inputBuf.put(data, offset + vw * mVideoWidth / 4, mVideoWidth / 4);
                                    for (int j = 0; j < padSizeLittle; j++) {
                                        cameraThread.outputBuffer[j] = data[offset + mVideoWidth * (vw + 1) / 4 - 1];
                                    }
                                    inputBuf.put(cameraThread.outputBuffer, 0, padSizeLittle);
                                }
                                for (int j = 0; j < heightPadSize; j++) {
                                    inputBuf.put(data, offset + mVideoWidth * (mVideoHeight - 1) / 4, mVideoWidth / 4);
                                    inputBuf.put(cameraThread.outputBuffer, 0, padSizeLittle);
                                }
                            } else {

                                // The interleaved chroma plane is walked as mVideoHeight strips of
                                // mVideoWidth/2 bytes. Each strip is extended by repeating its
                                // last two-byte pair padSize/4 times, padSize/2 bytes in all, so
                                // pairs stay aligned; padSize 8 appends the last pair twice.
                                int offset = yAlignOffset;
                                int padSizeLittle = padSize / 2;
                                int padSizeLittle2 = padSize / 4;
                                for (int vw = 0; vw < mVideoHeight; vw++) {
                                    inputBuf.put(data, offset + vw * mVideoWidth / 2, mVideoWidth / 2);
                                    for (int j = 0; j < padSizeLittle2; j++) {
                                        cameraThread.outputBuffer[2 * j] = data[offset + mVideoWidth * (vw + 1) / 2 - 2];
                                        cameraThread.outputBuffer[2 * j + 1] = data[offset + mVideoWidth * (vw + 1) / 2 - 1];
                                    }
                                    inputBuf.put(cameraThread.outputBuffer, 0, padSizeLittle);
                                }
                                for (int j = 0; j < heightPadSize; j++) {
                                    inputBuf.put(data, offset + mVideoWidth * (mVideoHeight - 1) / 2, mVideoWidth / 2);
                                    inputBuf.put(cameraThread.outputBuffer, 0, padSizeLittle);
                                }
                            }

                        }

                        // When both width and height are misaligned, the width branch above also
                        // adds the height padding, so this branch handles height-only padding.
                        if (yAlignment != 0 && xAlignment == 0) {
                            // Height-only case: luma and chroma rows are copied as they are and
                            // only the last row of each plane is repeated heightPadSize times.
                            int heightPadSize = CameraUtils.ALIGNMENT - yAlignment;
                            yAlignOffset = size.width * size.height;
                            heightAlignOffset = heightPadSize * 3 * mVideoWidth / 2;
                            for (int i = 0; i < mVideoHeight; i++) {
                                inputBuf.put(data, mVideoWidth * i, mVideoWidth);
                            }

                            // repeat the last Y row
                            for (int j = 0; j < heightPadSize; j++) {
                                inputBuf.put(data, mVideoWidth * (mVideoHeight - 1), mVideoWidth);
                            }

                            if (previewFormat == ImageFormat.YV12) {
                                int offset = yAlignOffset;
                                for (int vw = 0; vw < mVideoHeight; vw++) {
                                    inputBuf.put(data, offset + vw * mVideoWidth / 4, mVideoWidth / 4);
                                }

                                for (int j = 0; j < heightPadSize; j++) {
                                    inputBuf.put(data, offset + mVideoWidth * (mVideoHeight - 1) / 4, mVideoWidth / 4);
                                }
                                offset += yAlignOffset / 4;

                                for (int vw = 0; vw < mVideoHeight; vw++) {
                                    inputBuf.put(data, offset + vw * mVideoWidth / 4, mVideoWidth / 4);
                                }

                                for (int j = 0; j < heightPadSize; j++) {
                                    inputBuf.put(data, offset + mVideoWidth * (mVideoHeight - 1) / 4, mVideoWidth / 4);
                                }
                            } else {
                                int offset = yAlignOffset;

                                for (int vw = 0; vw < mVideoHeight; vw++) {
                                    inputBuf.put(data, offset + vw * mVideoWidth / 2, mVideoWidth / 2);
                                }

                                for (int j = 0; j < heightPadSize; j++) {
                                    inputBuf.put(data, offset + mVideoWidth * (mVideoHeight - 1) / 2, mVideoWidth / 2);
                                }
                            }

                        }
                        // Queued length is the original size plus both paddings. For an unrotated
                        // 1920x1080 frame, 3110400 + 8*3*1920/2 = 3133440 bytes, exactly 1920x1088
                        // at 3/2 bytes per pixel.
                        mediaCodec.queueInputBuffer(inputBufIndex, 0, data.length + widthAlignOffset + heightAlignOffset, System.nanoTime() / 1000, 0);


                    }

                } else {
                    inputBuf.put(data);
                    mediaCodec.queueInputBuffer(inputBufIndex, 0, data.length, System.nanoTime() / 1000, 0);
                }
            }

                ByteBuffer[] encoderOutputBuffers;
                MediaCodec.BufferInfo info = (MediaCodec.BufferInfo) cameraThread.bufferInfo;

                int i_dequeueOutputBuffer = 0;
                // Timeout 0 makes each dequeue return at once; any negative index, including the
                // try-again and format or buffer change codes, ends the drain.
                for (; ; i_dequeueOutputBuffer++) {
                    int outputBufferIndex = mediaCodec.dequeueOutputBuffer(info, 0);

                    if (outputBufferIndex >= 0) {
                        encoderOutputBuffers = mediaCodec.getOutputBuffers();
                        ByteBuffer buf = encoderOutputBuffers[outputBufferIndex];
                        // Reads the fifth byte without consuming it; restoring the position lets
                        // the whole buffer be copied below.
                        int pos = buf.position();
                        buf.position(pos + 4);
                        byte type = buf.get();
                        buf.position(pos);
                        // Config output is saved as configBuffer, replacing any earlier one, and
                        // is not sent by itself; it is copied in front of each later key frame.
                        if (info.flags == MediaCodec.BUFFER_FLAG_CODEC_CONFIG) {
                            // handle stream header
                            byte[] outData = new byte[info.size];
                            buf.get(outData);
                            cameraThread.configBuffer = ByteBuffer.wrap(outData);
                            Log.v(TAG, "sps pps ! ");
                            mediaCodec.releaseOutputBuffer(outputBufferIndex, false);
                        } else {
                            // A frame counts as key when its flags equal the key-frame flag
                            // exactly or when the peeked fifth byte is 0x65.
                            boolean keyFrame = info.flags == MediaCodec.BUFFER_FLAG_KEY_FRAME
                                    || type == (byte) 0x65;
                            int keyFrameSize = 0;
                            if (keyFrame) {
                                Log.v(TAG, "key frm !");
                                keyFrameSize = cameraThread.configBuffer != null ? cameraThread.configBuffer.capacity() : 0;
                            }

                            // 28-byte frame header precedes sps/pps and the frame data
                            int frameLen = 28 + keyFrameSize;
                            // Grows the reused buffer when header, config and payload do not fit;
                            // it never shrinks.
                            if (cameraThread.encodedBuffer.length < frameLen + info.size) {
                                cameraThread.encodedBuffer = new byte[frameLen + info.size];
                            }
                            ByteBuffer bu = ByteBuffer.wrap(cameraThread.encodedBuffer, 0, 28);
                            bu.order(ByteOrder.LITTLE_ENDIAN);

                            boolean switchSize = rotationDegree % 180 != 0;

                            short w = (short) (rotationDegree % 180 != 0 ? size.height : size.width);
                            short h = (short) (rotationDegree % 180 != 0 ? size.width : size.height);

                            // Rounds the header dimensions like the padded input, so a rotated
                            // 1080-wide frame is reported as 1088 when alignVideoSize's conditions
                            // hold.
                            w = CameraUtils.alignVideoSize(encoderName, w, switchSize);
                            h = CameraUtils.alignVideoSize(encoderName, h, switchSize);

                            bu.putShort(w);
                            bu.putShort(h);
                            bu.putShort((short) 1);
                            bu.put((byte) 30);
                            bu.put((byte) 0);
                            bu.putInt(0);
                            bu.putInt(0);
                            bu.put((byte) 9);
                            bu.put(rotationDegree == 180 ? (byte) 1 : (byte) 0);

                            if (keyFrameSize != 0) {
                                // clear() resets the config buffer's position to 0 so each key
                                // frame copies it from the start.
                                cameraThread.configBuffer.clear();
                                cameraThread.configBuffer.get(cameraThread.encodedBuffer,
                                        28, keyFrameSize);
                            }
                            // The payload follows the header and config, so with 30 config bytes
                            // and a 5000-byte payload the frame is 28 + 30 + 5000 = 5058 bytes.
                            buf.get(cameraThread.encodedBuffer, keyFrameSize + 28, info.size);

                            buf.clear();
                            mediaCodec.releaseOutputBuffer(outputBufferIndex, false);
                            // Covers the header, any config bytes and the payload; the last
                            // argument is 1 for a key frame, 0 otherwise.
                            Frame frame = new Frame((byte) 1,
                                    cameraThread.encodedBuffer, 0, frameLen + info.size, keyFrame ? (byte) 1 : (byte) 0);
                            frame.timeStamp = timeStamp;
                            CameraUtils.sendFrame(frame);
                        }

                    } else {
                        break;
                    }
                }
        } catch (Exception e) {
            // Any exception in the encode path, codec state errors included, is printed and the
            // rest of this call is skipped.
            e.printStackTrace();
        }
    }


    /**
     * Stamps the counter into frame.channels, then packs the frame: with a primary consumer
     * FramePacker.sendFrame both packs and sends it, otherwise only a buffer is built. The packed
     * buffer then goes to recordFrame; an interrupt while sending returns before recording.
     */
    private static void sendFrame(Frame frame) {
        if (frame == null) {
            return;
        }

        Dc7Client primaryConsumer = CameraThread.getInstance().getPrimaryConsumer();
        ByteBuffer packedFrameBuffer;
        // Post-increment: the frame takes the current counter value and the counter then advances
        // by one.
        frame.channels = CameraThread.getInstance().frameCounter++;
        try {
            if (primaryConsumer != null) {
                Packet framePacket;
                framePacket = FramePacker.sendFrame(frame, primaryConsumer, true);
                packedFrameBuffer = framePacket.buffer;
            } else {
                packedFrameBuffer = FramePacker.buildFrameBuffer(frame);
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
            return;
        }

        recordFrame(frame, packedFrameBuffer);
    }

    /**
     * Writes only when a stream writer exists. headerSent latches true on the first key frame, so
     * the recording begins at a key frame and every later frame is written. A null packed buffer
     * is built here, and array() requires a heap-backed buffer.
     */
    private static void recordFrame(Frame frame, ByteBuffer packedFrameBuffer) {
        StreamRecorder recorder = CameraThread.getInstance().getStreamWriter();
        if (recorder != null) {
            if (!CameraThread.getInstance().headerSent) {
                CameraThread.getInstance().headerSent = frame.isKeyFrame();
            }
            if (CameraThread.getInstance().headerSent) {
                if (packedFrameBuffer == null) {
                    packedFrameBuffer = FramePacker.buildFrameBuffer(frame);
                }
                byte[] dataBuffer = packedFrameBuffer.array();
                // Skips the first 8 bytes of the packed array, so a 1000-byte array writes bytes 8
                // to 999, 992 bytes in all.
                recorder.writeFrame((byte) 1, dataBuffer, 8, dataBuffer.length - 8);
            }
        }
    }
}
