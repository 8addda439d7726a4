package com.selravia.sdk.ui;

import com.selravia.sdk.net.NetClient;
import com.selravia.sdk.net.utils.Frame;
import com.selravia.sdk.res.StoredFileInfo;

import java.io.IOException;

/**
 * 视频播放控件抽象。使用时需要完成如下操作:
 * <pre>
 * <code>
 * public class MyVideoView extends View implements FrameSink {
 *   // 收到数据帧后调用
 *   public void onFrame(Frame f) {
 *   }
 *
 *   // 处理解码
 *   public void feed(Frame f, long period, long deadline) throws InterruptedException {
 *     // step 0. decode
 *
 *     // step 1. sync
 *
 *     // step 2. post a re-draw for new rgb frame
 *   }
 * }
 * </code>
 * </pre>
 */
public interface FrameSink {
    /**
     * The helper steps through IDLE, CONNECTING and PREFETCH in order; STREAMING is the phase in
     * which every video frame is forwarded.
     */
    int STATE_IDLE = 0;
    int STATE_CONNECTING = 1;
    int STATE_PREFETCH = 2;
    int STATE_STREAMING = 3;
    int STATE_FINISHED = 4;

    byte SCALE_FIT = 0;
    byte SCALE_FILL = 1;
    int FIXED_SIZE_FLAG = 1;

    void onFrame(Frame f);
    int nextStep() throws IOException, InterruptedException;
    /**
     * period is the most recently received frame timestamp minus this frame's timestamp. An empty
     * frame signals that the stream has ended.
     */
    void feed(Frame f, long period, long deadline) throws InterruptedException;
    int getStep();
    void stop();
    void setFixedSize(int width, int height, boolean resizeFitC);
    void setScaleMode(byte centerFlag);
    int getFrameWidth();
    int getFrameHeight();
	void start(String objectId, int resourceIndex, NetClient netClient);
    void start(StoredFileInfo info, NetClient netClient);

    boolean lazySnap(Frame f, String... lazyFiles);
}
