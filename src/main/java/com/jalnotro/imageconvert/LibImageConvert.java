package com.jalnotro.imageconvert;

/**Image Format Convert (YUV, RGB...)
 * <_ul>
 * <_li>YUV
 * <_ul>
 * <_li>YUV Packed
 * <_li>YUV Planar
 * </_ul>
 * <_li>RGB
 */
public class LibImageConvert {

    static {
        // The native methods below resolve only after this library loads, so any first use of the
        // class fails if the library is not on the library path.
        System.loadLibrary("ImageConvert");
    }

//------------------------------------------------------------------------------------------------------------------------------
//::YUV::YUV Packed::YUV Planar::NV12-YUV420sp::NV21-YVU420sp::
//NV12::YUV420 semi-planar::UV packed interleaved::Cb:Cr
//NV21::YVU420 semi-planar::VU packed interleaved::Cr:Cb

    /**Convert YUV420 <code>Planar</code> &harr; YUV420 <code>SemiPlanar</code>
     *
     * @param data, source YUV data
     * @param width, frame width
     * @param height, frame height
     *
     * @note YUV420 <code>Planar</code>   : YYYY... U/V...
     *       YUV420 <code>SemiPlanar</code>: YYYY... UV/VU...
     */
    public static native void yvu420p_to_yuv420sp(byte[] data,         int width, int height);
    /**
     * Each call converts its buffer in place and returns nothing, so the caller's array holds the
     * converted frame once the call returns. The frame size is 3/2 of width*height; for example,
     * 640x480 gives 460800 bytes.
     */
    public static native void yvu420sp_to_yuv420p(byte[] data,         int width, int height);
    public static native void yuv420p_to_yvu420p (byte[] data,         int width, int height);
    public static native void yvu420p_to_yuv420p (byte[] data,         int width, int height);
    public static native void yuv420sp_to_yvu420sp(byte[] data,        int width, int height);
    public static native void yvu420sp_to_yuv420sp(byte[] data,        int width, int height);






//-----------------------------------------------------------------------------------------------------------------------------------------------
//::RGB::YUV444::YUV422::YUV420::FMT::
//::8bits16bits-RGB565::8bits32bits-RGBA8888::8bits24bits-RGB888::8bits24bits-BGR888

    /** YUV (Semi-)Planar &rarr; RGB packed
     *
     * @param inData, YUV (Semi-)Planar data
     * @param width, frame width
     * @param height, frame height
     * @param outData, RGB packed data
     * @param isRgb, 1 for RGB byte order, 0 for BGR byte order
     */
    private static native void   yuv420p_to_rgb888(byte[] inData, int width, int height, byte[] outData, int isRgb);
    /**
     * Passes 1 to the private native overload to get RGB byte order. The bgr888 variants further
     * down share the same native entry and pass 0 instead. outData takes 3 bytes per pixel, for
     * example 921600 bytes for 640x480.
     */
    public static void yuv420p_to_rgb888(byte[] inData, int width, int height, byte[] outData ){yuv420p_to_rgb888(inData, width, height, outData, 1);}






    /**
     * Same native-overload pattern as yuv420p_to_rgb888. This public wrapper fixes isRgb to 1, and
     * yuv420sp_to_bgr888 fixes it to 0.
     */
    private static native void   yuv420sp_to_rgb888(byte[] inData, int width, int height, byte[] outData, int isRgb);
    public static void yuv420sp_to_rgb888(byte[] inData, int width, int height, byte[] outData){yuv420sp_to_rgb888(inData, width, height, outData, 1);}





    /**
     * The rgb565 output uses 2 bytes per pixel and rgba8888 uses 4, so for 640x480 outData is
     * 614400 or 1228800 bytes.
     */
    public static native void yvu420p_to_rgb565(byte[] inData, int width, int height, byte[] outData);
    public static native void yvu420p_to_rgba8888(byte[] inData, int width, int height, byte[] outData);
    /**
     * The private overload is shared by yvu420p_to_rgb888 (isRgb 1) and yvu420p_to_bgr888 (isRgb
     * 0).
     */
    private static native void   yvu420p_to_rgb888(byte[] inData, int width, int height, byte[] outData, int isRgb);
    public static void yvu420p_to_rgb888(byte[] inData, int width, int height, byte[] outData){yvu420p_to_rgb888(inData, width, height, outData, 1);}









    public static native void yvu420sp_to_rgb565(byte[] inData, int width, int height, byte[] outData);
    public static native void yvu420sp_to_rgba8888(byte[] inData, int width, int height, byte[] outData);
    /**
     * The private overload is shared by yvu420sp_to_rgb888 (isRgb 1) and yvu420sp_to_bgr888 (isRgb
     * 0).
     */
    private static native void   yvu420sp_to_rgb888(byte[] inData, int width, int height, byte[] outData, int isRgb);
    public static void yvu420sp_to_rgb888(byte[] inData, int width, int height, byte[] outData){yvu420sp_to_rgb888(inData, width, height, outData, 1);}


//------------------
    public static void yuv420p_to_bgr888(byte[] inData, int width, int height, byte[] outData){yuv420p_to_rgb888(inData, width, height, outData, 0);}
    /**
     * The only difference from yuv420sp_to_rgb888 is the isRgb flag, 0 here, which gives BGR byte
     * order into an output array of the same size.
     */
    public static void yuv420sp_to_bgr888(byte[] inData, int width, int height, byte[] outData){yuv420sp_to_rgb888(inData, width, height, outData, 0);}
    public static void yvu420p_to_bgr888(byte[] inData, int width, int height, byte[] outData){yvu420p_to_rgb888(inData, width, height, outData, 0);}
    public static void yvu420sp_to_bgr888(byte[] inData, int width, int height, byte[] outData){yvu420sp_to_rgb888(inData, width, height, outData, 0);}




//----------------------------------------------------------------------------------------------------------------------------
//::    YUYV &rarr;	  YUV420    YUV420sp  YVU420  YVU420sp
//::    YUV420   &rarr;   YYYYYYYY, UUUU, VVVV
//::    YUV420sp &rarr;   YYYYYYYY, UVUVUVUV
//::    YVU420   &rarr;   YYYYYYYY, VVVV, UUUU
//::    YVU420sp &rarr;   YYYYYYYY, VUVUVUVU
    public static native void yuyv_to_yuv420p(byte[] inData,          int width, int height, byte[] outData);
    /**
     * YUYV input holds 2 bytes per pixel, so for 640x480 inData is 614400 bytes. The 4:2:0 output
     * is 460800 bytes.
     */
    public static native void yuyv_to_yuv420sp(byte[] inData,         int width, int height, byte[] outData);
    public static native void yuyv_to_yvu420p(byte[] inData,          int width, int height, byte[] outData);
    public static native void yuyv_to_yvu420sp(byte[] inData,         int width, int height, byte[] outData);

    /**
     * These _align variants take the same arguments as the plain yuyv_to_* methods.
     * get_y_align_offset at the end of the class takes a width and height and returns an int
     * offset.
     */
    public static native void yuyv_to_yuv420p_align(byte[] inData,     int width, int height, byte[] outData);
    public static native void yuyv_to_yuv420sp_align(byte[] inData,    int width, int height, byte[] outData);
    public static native void yuyv_to_yvu420p_align(byte[] inData,     int width, int height, byte[] outData);
    public static native void yuyv_to_yvu420sp_align(byte[] inData,    int width, int height, byte[] outData);

//----------------
    /** YUYV (Packed) &rarr; RGB
     *
     * @param inData, YUYV packed data
     * @param width, frame width
     * @param height, frame height
     * @param outData, RGB data
     */

    public static native void yuyv_to_rgb565(byte[] inData,   int width, int height, byte[] outData);
    /**
     * Output is 2 bytes per pixel for rgb565 and 4 bytes per pixel for rgba8888.
     */
    public static native void yuyv_to_rgba8888(byte[] inData, int width, int height, byte[] outData);



//---------------------------------------------------------------
//::		RGB				 	   &rarr;						YUV
//::::::::::::::::::::::::::::::::::::::::::::::::::::::::::
//:				ARGB8888	   &rarr;           YUV420P/YVU420P/NV12/NV21
//:::::::::::::::::::::::::::::::::::::::::::::::::::::::::::
    /** RGB &rarr; YUV (Planar, Semi-Planar)
     *
     * @param inData, RGB data
     * @param width, frame width
     * @param height, frame height
     * @param outData, YUV data
     */

    public static native void argb8888_to_yuv420p(int[] inData, int width, int height, byte[] outData);
    /**
     * Input is an int array with one packed ARGB pixel per element, so it needs width*height
     * elements. Output is 4:2:0 at 3/2 of width*height bytes.
     */
    public static native void argb8888_to_yvu420p(int[] inData, int width, int height, byte[] outData);
    /**
     * Same input as argb8888_to_yuv420p. Only the chroma layout differs: NV12 interleaves U then
     * V, and NV21 interleaves V then U.
     */
    public static native void argb8888_to_yuv420sp(int[] inData, int width, int height, byte[] outData);
    public static native void argb8888_to_yvu420sp(int[] inData, int width, int height, byte[] outData);

//--------------------------------------------------------------------------
//::		SCALE＿YUV420P
//------------------------------------------------------------
    /** Scale down by get the nearest point of ROI (Region of Interesting)
     *
     * @param inData, input data
     * @param inWidth, input frame width
     * @param inHeight, input frame height
     * @param outData, output data
     * @param outWidth, output frame width
     * @param outheight, output frame height
     *
     * @note YUV420 <code>Planar</code>: YYYY... U/V...
     */
    public static native void y420p_scale_nearest(byte[] inData, int inWidth, int inHeight, byte[] outData, int outWidth, int outheight);

    /** Scale down by  bilinear
     * @brief same funciton as y420p_scale_nearest
     *
     * @param inData, input data
     * @param inWidth, input frame width
     * @param inHeight, input frame height
     * @param outData, output data
     * @param outWidth, output frame width
     * @param outheight, output frame height
     *
     * @note   YUV420 <code>Planar</code>: YYYY... U/V...
     */
    public static native void y420p_scale_linear(byte[] inData, int inWidth, int inHeight, byte[] outData, int outWidth, int outheight);
//---------SCALE＿SP-----------------------------------------------------------------------------------------------------

    /** Scale down by get the nearest point of ROI (Region of Interesting)
     *
     * @param inData, input data
     * @param inWidth, input frame width
     * @param inHeight, input frame height
     * @param outData, output data
     * @param outWidth, output frame width
     * @param outheight, output frame height
     *
     * @note YUV420 <code>SemiPlanar</code>: YYYY... UV/VU...
     */
    public static native void y420sp_scale_nearest(byte[] inData, int inWidth, int inHeight, byte[] outData, int outWidth, int outheight);

    /** Scale down by  bilinear
     * @brief same funciton as y420sp_scale_nearest
     *
     * @param inData, input data
     * @param inWidth, input frame width
     * @param inHeight, input frame height
     * @param outData, output data
     * @param outWidth, output frame width
     * @param outheight, output frame height
     *
     * @note   YUV420 <code>SemiPlanar</code>: YYYY... UV/VU...
     */
    public static native void y420sp_scale_linear(byte[] inData, int inWidth, int inHeight, byte[] outData, int outWidth, int outheight);

//-------------------------------------------------------------------------------


//-------------------------------------------
//::	ROTATE:: YUV420P
//::ROTATE＿90＿270
//:::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::
    /** Image rotate function - Planar
     *
     *
     * @param data, input data and output data
     * @param width, frame width
     * @param height, frame height
     * angle, the degree of rotate
     *
     * @note YUV420 Planar    : YYYY... U/V...
     */
    public static native void y420p_rotate(byte[] data,int width, int height, int angle);
    /** Image rotate funciton - Semi-Planar
     *
     *
     * @param data, input data and output data
     * @param width, frame width
     * @param height, frame height
     * angle, the degree of rotate
     *
     * @note YUV420 Semi-Planar: YYYY... UV/VU...
     */
    public static native void y420sp_rotate(byte[] data, int width, int height, int angle);


//-----------------------------------------------------------------------------
    public static native int  get_y_align_offset(int width, int height);

}
