package com.selravia.libs;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Java front end to the native image overlay library; every overlay call writes into the caller's
 * YUV buffer in place.
 */
public class AddCharacter
{
    public static final int POSITION_TOP_LEFT     = 0;
    public static final int POSITION_TOP_RIGHT    = 1;
    public static final int POSITION_BOTTOM_LEFT  = 2;
    public static final int POSITION_BOTTOM_RIGHT = 3;

    /**
     * Expected byte sizes of the four font files; a file of any other length is treated as absent
     * and copied again from assets.
     */
    private static final long ASC16_FILE_SIZE = 8 * 1024;
    private static final long HZ16_FILE_SIZE = 256 * 1024;

    private static final long ASC16_STROKE_FILE_SIZE = 12 * 1024;
    private static final long HZ16_STROKE_FILE_SIZE = 512 * 1024;

    static {
        System.loadLibrary("CrearoImageOverlay");
    }

    /**
     * Makes sure each font file exists at its exact expected size, copying from assets when not,
     * then hands the four paths to native init. Returns -1 to -4 for the first font that could not
     * be provided, otherwise the result of globalInit.
     */
    public static int initFonts(Context context, String asc16FontFileName, String hz16FontFileName,
                                String asc16WithStrokeFontFileName, String hz16WithStrokeFontFileName) {
        int ret = 0;

        File file = new File(asc16FontFileName);
        // A file that exists but has the wrong length reaches copyAssetIfMissing, which replaces
        // it from assets before globalInit receives it.
        if(!file.exists() || file.length() != ASC16_FILE_SIZE) {
            if(!copyAssetIfMissing(context, asc16FontFileName)) {
                return -1;
            }
        }

        file = new File(hz16FontFileName);
        if(!file.exists() || file.length() != HZ16_FILE_SIZE) {
            if(!copyAssetIfMissing(context, hz16FontFileName)) {
                return -2;
            }
        }

        file = new File(asc16WithStrokeFontFileName);
        if(!file.exists() || file.length() != ASC16_STROKE_FILE_SIZE) {
            if(!copyAssetIfMissing(context, asc16WithStrokeFontFileName)) {
                return -3;
            }
        }

        file = new File(hz16WithStrokeFontFileName);
        if(!file.exists() || file.length() != HZ16_STROKE_FILE_SIZE) {
            if(!copyAssetIfMissing(context, hz16WithStrokeFontFileName)) {
                return -4;
            }
        }

        // Runs only after all four files have passed the checks above, so native init never sees a
        // path that was skipped.
        ret = globalInit(asc16FontFileName, hz16FontFileName, asc16WithStrokeFontFileName, hz16WithStrokeFontFileName);

        return ret;
    }

    public static void release() {
        globalExit();
    }

    /**
     * 给图像添加时间叠加信息.
     * @param image 原图像数据.图像格式为YUV420
     * @param imageFormat 图像格式. 0为YV12(YYY...VV...UU);1为NV12(YYY...UVUVUVUV)
     * @param imageWidth 图像宽
     * @param imageHeight 图像高
     * @param timeUtc 一个整型的UTC时间
     * @param marginInfo 叠加信息的四个边界距离信息
     * @return 0:成功
     *         非0：失败
     */
     public static int addTimeOverlay(byte[] image, int imageFormat, int imageWidth, int imageHeight,
                                      int timeUtc, MarginInfo marginInfo)
     {
         // The three wrappers below fix the same style: scale 1, no stroke, not bold, shadow along
         // the height. Use the native methods directly for other settings.
         int zoomRatio = 1;
         boolean enableStroke = false;
         boolean isBold = false;
         boolean vertical = true;  //true表示高度方向有阴影；否则宽度（字符长度）方向有阴影

         return overlayTime(image, imageFormat, imageWidth, imageHeight, timeUtc, marginInfo,
                            zoomRatio, enableStroke, isBold, vertical);
     }

     /**
      * 给图像添加GPS叠加信息.
      * @param image 原图像数据.图像格式为YUV420
      * @param imageFormat 图像格式. 0为YV12(YYY...VV...UU);1为NV12(YYY...UVUVUVUV)
      * @param imageWidth 图像宽
      * @param imageHeight 图像高
      * @param longitude gps经度
      * @param latitude gps纬度
      * @param marginInfo 叠加信息的四个边界距离信息
      * @return 0:成功
      *         非0：失败
      */
     public static int addGpsOverlay(byte[] image, int imageFormat, int imageWidth, int imageHeight,
                                     double longitude, double latitude, MarginInfo marginInfo)
     {
         int zoomRatio = 1;
         boolean enableStroke = false;
         boolean isBold = false;
         boolean vertical = true;  //true表示高度方向有阴影；否则宽度（字符长度）方向有阴影

         return overlayGPSInfo(image, imageFormat, imageWidth, imageHeight, longitude, latitude,
                               marginInfo, zoomRatio, enableStroke, isBold, vertical);
     }

    /**
     * 给图像添加文字信息.
     * @param image 原图像数据.图像格式为YUV420
     * @param imageFormat 图像格式. 0为YV12(YYY...VV...UU);1为NV12(YYY...UVUVUVUV)
     * @param imageWidth 图像宽
     * @param imageHeight 图像高
     * @param text 文字信息
     * @param marginInfo 叠加信息的四个边界距离信息
     * @return 0:成功
     *         非0：失败
     */
     public static int addTextOverlay(byte[] image, int imageFormat, int imageWidth, int imageHeight,
                                      String text,  MarginInfo marginInfo)
     {
         int zoomRatio = 1;
         boolean enableStroke = false;
         boolean isBold = false;
         boolean vertical = true;  //true表示高度方向有阴影；否则宽度（字符长度）方向有阴影

         return overlayText(image, imageFormat, imageWidth, imageHeight, text, marginInfo, zoomRatio, enableStroke,
                 isBold, vertical);
     }

    /**
     * Same as addTextOverlay, but the caller chooses the character scale factor.
     */
    public static int addTextOverlayZoomed(byte[] image, int imageFormat, int imageWidth, int imageHeight,
                                      String text,  MarginInfo marginInfo, int zoomRatio)
    {
        boolean enableStroke = false;
        boolean isBold = false;
        boolean vertical = true;  //true表示高度方向有阴影；否则宽度（字符长度）方向有阴影

        return overlayText(image, imageFormat, imageWidth, imageHeight, text, marginInfo, zoomRatio, enableStroke,
                isBold, vertical);
    }

    // 从assets中复制同名文件到指定路径（已有文件先删除）
    private static boolean copyAssetIfMissing(Context context, String filePath) {
        // A null path fails at once, before any file access.
        if(null == filePath) {
            return false;
        }

        File file = new File(filePath);
        // An existing regular file is removed first so that it is copied again; failing to remove
        // it fails the copy.
        if(file.exists() && file.isFile() && !file.delete()) {
            return false;
        }

        // The path must contain a directory part. A bare name, or one whose only slash is at index
        // 0 such as "/font.bin", is rejected.
        int pos = filePath.lastIndexOf('/');
        if(pos <= 0) {
            return false;
        }

        String dir = filePath.substring(0, pos);
        file = new File(dir);
        if(!file.exists()) {
            if(!file.mkdirs()) {
                return false;
            }
        }

        InputStream inputStream = null;
        OutputStream fileOutputStream = null;
        // The asset name is the last path component, so the asset must have the same file name as
        // the target file.
        String assertFileName = filePath.substring(pos+ 1);
        try {
            inputStream = context.getAssets().open(assertFileName);
            fileOutputStream = new FileOutputStream(filePath);

            byte[] buffer = new byte[1024];
            int readedLen;
            while ((readedLen = inputStream.read(buffer)) != -1) {
                fileOutputStream.write(buffer, 0, readedLen);
            }
        } catch (Exception e){
            e.printStackTrace();
            return false;
        } finally {
            // Failing to close either stream also reports false, even though the copy loop
            // finished.
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
                if (fileOutputStream != null) {
                    fileOutputStream.close();
                }
            }
            catch (IOException e) {
                e.printStackTrace();
                return false;
            }
        }

        return true;
    }

    public static native int globalInit(String Asc16FontFileName, String HzFontFileName,
                                         String asc16WithStrokeFontFileName, String hz16WithStrokeFontFileName);

    public static native void globalExit();

    /**
     * 在图像上添加上一张图片（边缘为白色）.
     * @param mainBuf 原图像数据.
     * @param mainPixFmt 原图像数据格式. 0为YV12(YYY...VV...UU); 1为NV12(YYY...UVUVUVUV)
     * @param mainWidth 原图象宽度
     * @param mainHeight 原图象高度
     * @param overlayBuf 要叠加的图像数据
     * @param overlayWidth 要叠加图像的宽度
     * @param overlayHeight 要叠加图像的高度
     * @param overlayPixFmt 要叠加图像格式. 0为YV12(YYY...VV...UU); 1为NV12(YYY...UVUVUVUV); 2为RGB
     * @param position 叠加图像的四个边界距离信息
     * @return 0:成功. 非0:失败
     */
    public static native int overlayImage(byte[] mainBuf, int mainPixFmt, int mainWidth, int mainHeight,
                                           byte[] overlayBuf, int overlayWidth, int overlayHeight, int overlayPixFmt, MarginInfo position);

    /**
     * 在图像上添加上一张彩色图片（必须是能被4整除的宽度）.
     * @param mainBuf 原图像数据
     * @param mainPixFmt 原图像数据格式. 0为YV12(YYY...VV...UU); 1为NV12(YYY...UVUVUVUV)
     * @param mainWidth 原图象宽度
     * @param mainHeight 原图象高度
     * @param overlayRGB 要叠加的彩色图像数据（32位ARGB）
     * @param overlayWidth 要叠加图像的宽度（必须能被4整除）
     * @param overlayHeight 要叠加图像的高度
     * @param lineSpan 有效数据行间隔（[0,overlayWidth]内都是有效数据；[overlayWidth, lineSpan)内为无效数据）.
     * @param position 叠加图像的四个边界距离信息
     * @return 0:成功. 非0：失败
     */
    public static native int overlayArgbImage(byte[] mainBuf, int mainPixFmt, int mainWidth, int mainHeight,
                                                int[] overlayRGB, int overlayWidth, int overlayHeight, int lineSpan, MarginInfo position);

    /**
     * 在视频的图像中添加标准UTC时间.
     * @param mainBuf 视频中一帧图像数据. 0为图像格式为YV12(YYY...VV...UU); 1为图像格式为NV12(YYY...UVUVUVUV)
     * @param mainPixFmt 原图像数据格式
     * @param mainWidth 原图象宽度
     * @param mainHeight 原图象高度
     * @param utcTime 要添加的一个整型的UTC时间
     * @param marginInfo 叠加图像的四个边界距离信息
     * @param zoomRatio 字符缩放倍数
     * @param enableStroke 是否增加字符边缘点.
     * @param bold 是否加粗.
     * @param vertical true表示高度方向有阴影；否则宽度（字符长度）方向有阴影
     * @return 0:成功. 非0:失败
     */
    public static native int overlayTime(byte[] mainBuf, int mainPixFmt, int mainWidth, int mainHeight,
                                          int utcTime, MarginInfo marginInfo, int zoomRatio, boolean enableStroke,
                                          boolean bold, boolean vertical);

    /**
     * 在图像上添加gps信息.
     * @param mainBuf 原图像数据.0为YV12(YYY...VV...UU); 1为NV12(YYY...UVUVUVUV)
     * @param mainPixFmt 原图像数据格式
     * @param mainWidth 原图象宽度
     * @param mainHeight 原图象高度
     * @param lon gps经度
     * @param lat gps纬度
     * @param marginInfo 叠加图像的四个边界距离信息
     * @param zoomRatio 字符缩放倍数
     * @param enableStroke 是否增加字符边缘点.
     * @param bold 是否加粗.
     * @param vertical true表示高度方向有阴影；否则宽度（字符长度）方向有阴影
     * @return 0:成功. 非0：失败
     */
    public static native int overlayGPSInfo(byte[] mainBuf, int mainPixFmt, int mainWidth, int mainHeight,
                                             double lon, double lat, MarginInfo marginInfo, int zoomRatio, boolean enableStroke,
                                             boolean bold, boolean vertical);

    /**
    * 在图像上添加字符串.
    * @param mainBuf 原图像数据.0为YV12(YYY...VV...UU); 1为NV12(YYY...UVUVUVUV)
    * @param mainPixFmt 原图像数据格式
    * @param mainWidth 原图象宽度
    * @param mainHeight 原图象高度
    * @param s 字符串
    * @param marginInfo 叠加图像的四个边界距离信息
    * @param zoomRatio 字符缩放倍数
    * @param enableStroke 是否增加字符边缘点.
    * @param bold 是否加粗.
    * @param vertical true表示高度方向有阴影；否则宽度（字符长度）方向有阴影
    * @return 0:成功. 非0：失败
     */
    public static native int overlayText(byte[] mainBuf, int mainPixFmt, int mainWidth, int mainHeight,
                                          String s, MarginInfo marginInfo, int zoomRatio, boolean enableStroke,
                                          boolean bold, boolean vertical);

    /**
     * Distances of the overlay from the four image edges. -1 is the default for every side; its
     * meaning to native code is not visible here.
     */
    public static class MarginInfo {
        public int left = -1;
        public int top = -1;
        public int right = -1;
        public int bottom = -1;

        public MarginInfo() {

        }

        public MarginInfo(int l, int t, int r, int b) {
            left = l;
            top = t;
            right = r;
            bottom = b;
        }
    }
}
