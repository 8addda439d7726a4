package com.selravia.libs;

/**
 * Native coordinate conversion working in place on a 6-element array.
 */
public class LngLatOffset {
    /**
     * GPS的坐标变换为gcj（高德）或者bd09（百度）.
     * @param argdouble double型数组，共6个元素. 0,1分别为输入的纬度、经度；后面4个作为返回参数
     */
    public final static native void getOffsetD(double[] argdouble);

    /**
     * GPS的坐标变换为gcj（高德）或者bd09（百度）.
     * @param argfloat float型数组，共6个元素. 0,1分别为输入的纬度、经度；后面4个作为返回参数
     */
    public final static native void getOffset(float[] argfloat);
    static {
        System.loadLibrary("CrearoLngLatOffset");
    }
}
