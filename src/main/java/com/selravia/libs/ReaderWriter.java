/*
 * Declares a native recorder and player for stored stream files, each addressed by the int handle
 * that reader_create or writer_create returns. A writer receives video, local audio and talk audio
 * through the pump methods. A reader writes frame data into pAVPkg at pkgOff and reports frame
 * numbers, sizes and times through one-element arrays, while setCurrentPos moves its position.
 * Each handle is closed with the matching reader_close or writer_close.
 */
package com.selravia.libs;

public class ReaderWriter
{
    public static final int ERROR_END_OF_FILE = -101;
    public static final int ERROR_NO_DATA = -102;

    public native int reader_create(String lpFileName, int bPlayBack);

    public native int writer_create(String lpFileName, int fileTimeInterval, int videoExist, int hBufVideo, int localAudioExist, int remoteAudioExist);

    public native void setPrivateData(int hStream, byte[] pData);

    public native void reader_close(int hStream);
    
    public native void writer_close(int hStream);

    public native int queryStreamInfo(int hStream, StreamInfo streamInfo);

    /**
     * StreamInfo is an inner, non-static class, so creating one needs a ReaderWriter instance; it
     * is the object passed to queryStreamInfo, and privateData starts as 100 bytes.
     */
    public class StreamInfo
    {
        /**
         * 文件间隔时间
         */
        public int fileTimeInterval;
        
        /**
         * 私有数据
         */
        public byte[] privateData = new byte[100];
        
        /**
         * 对应文件是否存在视频
         */
        public boolean videoExist = false;
        
        /**
         * 对应文件是否存在本地音频
         */
        public boolean localAudioExist = false;
        
        /**
         * 对应文件是否存在对讲音频
         */
        public boolean remoteAudioExist = false;
    }
    
    public native int pumpVideo(int hStream, byte[] pData, int totalSize, int timeIntervel);
    public native int pumpLocalAudio(int hStream, byte[] pData, int totalSize, int timeIntervel);
    public native int pumpRemoteAudio(int hStream, byte[] pData, int totalSize, int timeIntervel);
    
    public native int readNextVideo(int hStream, int[] frameNum, byte[] pAVPkg, int pkgOff, 
                                    int[] frameLen, int[] frameTime);
    public native int readPrevVideoKeyFrm(int hStream, int[] frameNum, byte[] pAVPkg, int pkgOff, int[] frmSize);
    public native int readNextVideoKeyFrm(int hStream, int[] frameNum, byte[] pAVPkg, int pkgOff, int[] frmSize);
    public native int readNextLocalAudio(int hStream, int[] frameNum, byte[] pAVPkg, int pkgOff, 
                                    int[] frameLen, int[] frameTime);
    public native int readNextRemoteAudio(int hStream, int[] frameNum, byte[] pAVPkg, int pkgOff, 
                                    int[] frameLen, int[] frameTime);
    
    public native int setCurrentPos(int hStream, int seekTime);

    static {
        System.loadLibrary("CrearoStorager");
    }
}
