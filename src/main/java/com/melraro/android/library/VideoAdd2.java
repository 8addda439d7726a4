package com.melraro.android.library;

/**
 * JNI bindings for drawing text onto video frames. Init must be paired with Deinit.
 */
public class VideoAdd2 {
    /*
 * 初始化叠视频框，成功返回大于0得到值，失败返回小于0的值
 * @param: jsonPath: json路径
 *
 * @param:addJsonData: json内容
 */
    public static native int Init(String jsonPath, String addJsonData);
    /*
   * 释放视频叠加库分配的资源，要与Init成对使用
   */
    public static native void Deinit();

    /*
     * @brief 创建叠字区域，每个区域有自己独立的属性
     * @return 成功返回大于0的值，失败返回小于0的值 */
    public static native int CreateRegion();

    /*
     * @brief    关闭叠字区域
     * @param    regionID 区域ID */
    public static native void CloseRegion(int regionID);

    /*
     * @brief 在区域中添加文字
     * @param    regionID  区域ID
     * @param    x,y  文字左上角在画面中的位置
     * @param    content  文字内容
     * @param    color    文字颜色*/
    public static native void AddText(int regionID, int x, int y, String content, int color);

    /*
     * @brief 区域叠字接口
     * @return 成功返回大于0的值，失败返回小于0的值
     * @param    data 图像数据，YUV图片
     * @param    outData 图像数据，YUV图片
     * @param    width,height 图像的宽高
     * @param  stride 行跨度
     * @param  frameType 视频流帧的类型
     */
    public static native int FrameAdd(byte[] data, byte[] outData, int width, int height, int stride, int frameType);
}
