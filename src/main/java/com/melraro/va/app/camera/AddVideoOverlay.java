/*
 * Draws a camera-name text overlay into raw video frames through the VideoAdd2 library. The
 * constructor loads the TSDisplay native library and copies two font files from assets into app
 * storage before handing their paths to VideoAdd2.Init. On the first onVideo call after
 * construction or onVideoStop, four overlay regions are created and the frame size is fixed. Each
 * call then places the name text near the bottom-right corner and has FrameAdd render into the
 * frame bytes, and onVideoStop closes the regions so the next frame starts fresh.
 */
package com.melraro.va.app.camera;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.os.Build;
import android.preference.PreferenceManager;

import com.melraro.android.library.VideoAdd2;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class AddVideoOverlay {
    private static final String TAG = "AddVideoOverlay";

    private final Context mContext;
    /**
     * True when both frame sides are under 1080, which selects a 16-pixel font height instead of
     * 32 pixels for placement.
     */
    private boolean isVGA = false;

    private final SharedPreferences mPreference;
    private int mTime;
    private int mCameraName;
    private int mLocationTop;
    private int mLocationBottom;
    /**
     * Guards region creation and closing so that each set of regions from CreateRegion is closed
     * once.
     */
    boolean videoStarted = false;
    private int iDataWidth;
    private int iDataHeight;
    private int mKPH;
    private int mDEG;
    private double mLatitude;
    private double mLongitude;
    /**
     * 处理后的宽高
     */
    private int[] mProcessedSize;

    public AddVideoOverlay(Context context) {
        mContext = context;
        mPreference = PreferenceManager.getDefaultSharedPreferences(mContext);
        System.loadLibrary("TSDisplay");
        InitFontLibrary(mContext);
    }


    public void setOverlayInfo(double _latitude, double _longitude, int _KPH, int _DEG){
        this.mLatitude = _latitude;
        this.mLongitude = _longitude;
        this.mKPH = _KPH;
        this.mDEG = _DEG;
    }

    /**
     * Runs its body only once per start, so later calls with another size keep the first frame's
     * width and height; always returns 0.
     */
    public int onVideoStart(int iOriginWidth, int iOriginHeight)
    {
        if (!videoStarted) {
            videoStarted = true;

            isVGA = false;

            mTime = VideoAdd2.CreateRegion();
            mCameraName = VideoAdd2.CreateRegion();
            mLocationTop = VideoAdd2.CreateRegion();
            mLocationBottom = VideoAdd2.CreateRegion();

            iDataWidth = iOriginWidth;
            iDataHeight = iOriginHeight;

            isVGA = isVGA(iDataWidth, iDataHeight);
        }

        return 0;
    }

    /**
     * Both sides must be below 1080: 640*480 gives true, while 1920*1080 and 1280*720 give false.
     */
    private boolean isVGA(int iDataWidth, int iDataHeight) {
        return iDataWidth < 1080 && iDataHeight < 1080;
    }

    public int onVideo(byte[] p, int iWidth, int iHeight)
    {

        onVideoStart(iWidth, iHeight);

        // Padding is 2% per axis; for example, 1280*720 gives 25 and 14.
        int iXPadding = iDataWidth * 2 / 100;
        int iYPadding = iDataHeight * 2 / 100;

        int iFontHeight = isVGA ? 16 : 32;

        // The text comes from a preference that defaults to the device model, and it is cut to 32
        // characters.
        String cameraName = mPreference.getString("0_F_IV_TextAdd", Build.MODEL);
        {
            if (cameraName.length() > 32) {
                cameraName = cameraName.substring(0, 32);
            }

            // The width counts 16 pixels per character and 32 per CJK character. For "Cam1" in a
            // 1280*720 frame, len is 64, x = 1280-64-25 = 1191 and y = 720-32-14 = 674; each is
            // clamped to the padding when the text would run off the left or top.
            int len = getTxtPixelLength(cameraName, true);
            int x = iDataWidth - len - iXPadding;
            if (x < iXPadding) {
                x = iXPadding;
            }
            int y = iDataHeight - iFontHeight - iYPadding;
            if (y < iYPadding) {
                y = iYPadding;
            }
            VideoAdd2.AddText(mCameraName, x, y, cameraName, 1);

        }

        VideoAdd2.FrameAdd(p, null, iWidth, iHeight, iWidth, iHeight);

        return 0;
    }

    private void eraseLine(byte[] yuv, int width, int height, int line) {
        int offset = width * height;
        int len = line * width;

        //Y
        for (int i = 0; i < len; i++) {
            yuv[i] = 0x00;
        }
        //U
        for(int i=0; i<len; i+=2){
            yuv[i + offset] = (byte) 0x80;
        }
        //V
        for(int i=0; i<len; i+=2){
            yuv[i + offset + 1] = (byte) 0x80;
        }
    }

    /**
     * Regions close in reverse order of creation, and clearing videoStarted makes the next onVideo
     * create new ones.
     */
    public void onVideoStop()
    {
        if (videoStarted) {
            VideoAdd2.CloseRegion(mLocationBottom);
            VideoAdd2.CloseRegion(mLocationTop);
            VideoAdd2.CloseRegion(mCameraName);
            VideoAdd2.CloseRegion(mTime);

            videoStarted = false;
        }
    }

    /**
     * Characters in these blocks count as double width in getTxtPixelLength.
     */
    private static boolean isChinese(char c) {
        Character.UnicodeBlock ub = Character.UnicodeBlock.of(c);
        if (ub == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS
                || ub == Character.UnicodeBlock.CJK_COMPATIBILITY_IDEOGRAPHS
                || ub == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_A
                || ub == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_B
                || ub == Character.UnicodeBlock.CJK_SYMBOLS_AND_PUNCTUATION
                || ub == Character.UnicodeBlock.HALFWIDTH_AND_FULLWIDTH_FORMS
                || ub == Character.UnicodeBlock.GENERAL_PUNCTUATION) {
            return true;
        }
        return false;
    }

    /**
     * fontBig picks 16 or 8 pixels per character, doubled for CJK; for example, "摄A" with fontBig
     * gives 32 + 16 = 48.
     */
    private int getTxtPixelLength(String txt, boolean fontBig) {
        int len = 0;
        int alphbetSize = fontBig ? 16 : 8;
        for (int i = 0; i < txt.length(); i++) {
            char c = txt.charAt(i);
            boolean isChineseChar = isChinese(c);
            if (isChineseChar) {
                len += alphbetSize * 2;
            } else {
                len += alphbetSize;
            }
        }
        return len;
    }

    public static void InitFontLibrary(Context context) {
        File fAsc = context.getFileStreamPath("Asc16.zk");
        File fHz = context.getFileStreamPath("Hz16.zk");

        // Both files are copied again, in 1 KB chunks, if either is missing; an IOException is
        // only printed, and Init still receives both paths.
        if (!fAsc.exists() || !fHz.exists()) {
            AssetManager am = context.getAssets();
            InputStream is;
            try {
                is = am.open("zk/Hz16.zk");
                FileOutputStream fos = context.openFileOutput("Hz16.zk", Context.MODE_PRIVATE);
                int r;
                byte[] b = new byte[1024];
                while ((r = is.read(b)) != -1) {
                    fos.write(b, 0, r);
                }
                fos.close();
                is.close();
                is = am.open("zk/Asc16.zk");
                fos = context.openFileOutput("Asc16.zk", Context.MODE_PRIVATE);
                while ((r = is.read(b)) != -1) {
                    fos.write(b, 0, r);
                }

                fos.close();
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        VideoAdd2.Init(fHz.getPath(), fAsc.getPath());
    }

    public static class LatLng {
        public final double lat,lng;

        public LatLng(double lat, double lng) {
            this.lat = lat;
            this.lng = lng;
        }
    }

}
