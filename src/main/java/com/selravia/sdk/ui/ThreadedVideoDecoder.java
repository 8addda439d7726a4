package com.selravia.sdk.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

import com.selravia.libs.H264Decoder;
import com.selravia.libs.Mpeg4Decoder;
import com.selravia.libs.ReaderWriter;
import com.selravia.libs.VideoDecoder;
import com.selravia.sdk.libs.FrameDecoder;
import com.selravia.sdk.libs.H264FrameDecoder;
import com.selravia.sdk.net.utils.ByteFileUtils;
import com.selravia.sdk.net.utils.Frame;
import com.selravia.sdk.net.utils.FrameCallback;
import com.selravia.sdk.utils.ACommonMethod;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.Iterator;
import java.util.Locale;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * 视频解码Shell。<br>
 * 
 * 图像通过{@link #onFrame(Object, int, long, byte[], int, int)}<br>
 * 或{@link #enqueue(Frame)}进入解码队列，<br> 
 * 解码队列的消费者为内部的解码线程。<br>
 * 
 * 当队列帧数大于{@link #decodeCapacity}时，会自动进行丢帧，以达到追帧的目的。<br>
 * 可通过{@link #setThrottleStrategy(ThrottleStrategy)}控制是否丢帧，<br>
 * 通过{@link #setDecodeListener(DecodeResultListener)}监听单帧解码的结果。<br> 
 * 
 * 当解码结果为成功时，会通过{@link BitmapCallback#acquireBitmap(ThreadedVideoDecoder, int, int)}申请{@link Bitmap}对象， <br>
 * 并在其中填充解码像素数据，以绘制图像。<br>
 */
@SuppressLint("DefaultLocale")
public class ThreadedVideoDecoder implements FrameCallback, Runnable {
	  //视频解码过程默认分配512KB内存
	static private final int FRAME_BUFFER_SIZE = 512000;
	// 最小解码队列容量
	static private final int MIN_DECODE_CAPACITY = 8;

	static private final String DECODE_THREAD_NAME = "VideoDecodeShell";

	static public final int DECODER_H264 = 0;
	static public final int DECODER_MPEG4 = 1;
	// 墨茗1.0视频解码
	static public final int VERSION_STANDARD = 0;
	// 墨茗2.0视频解码
	static public final int VERSION_VIDEO = 1;

	/**
	 * Class-wide state that only the static thumbnail path uses: extractVideoThumbnail fills and
	 * reuses these objects across calls, and releaseSharedDecoder drops them.
	 */
	static private FrameDecoder sharedDecoder;
	static private byte[] decodedPixelsCache;
	static private Bitmap thumbnailBitmap;
	static private Frame pendingFrame = null;
	/**
	 * Single-element arrays act as out parameters for readNextVideo; frameLengthHolder carries the
	 * buffer capacity in and the byte count read back out.
	 */
	static private int[] decodedTimestamp = new int[1];
	static private int[] frameLengthHolder = new int[1];
	static private int[] frameTypeHolder = new int[]{1};

	/**
	 * Upper bound that setDelayMillis clamps to.
	 */
	static public final int MAX_DELAY_MS = 3000;
	static public final int DEFAULT_QUEUE_LIMIT = 10;

	/** 每秒毫秒数 */
	static protected final int MILLIS_PER_SECOND = 1000;

	/**
	 * run drops frames only when the throttle value equals THROTTLE_NONE; with any other value the
	 * queue is left to grow.
	 */
	static public final int THROTTLE_NONE = 0;
	static public final int THROTTLE_DROP = 1;

	//不支持的解码格式
	public static final int ERROR_UNSUPPORTED = -2;
	//解码器内部错误
	public static final int ERROR_UNKNOWN = -1;

	static public final String LOG_TAG = "VideoDecodeShell";
	static public final int READ_BUFFER_SIZE = 32*1024;

	static public final int THUMBNAIL_SIZE = 200;
	/**
	 * 位图生成回调。
	 *
	 */
	static public interface BitmapCallback {
		/** 位图管理模块空闲状态，此状态下可申请新的位图对象，用于渲染。 */
		static public final int STATUS_IDLE = 0;
		/** 位图管理模块已向渲染模块提供<em>完整的位图</em>对象，且渲染模块未释放的状态。此状态下位图管理模块不应申请新位图对象。 */
		static public final int STATUS_READY = 1;
		/** 位图管理模块申请新位图或提供<em>不完整的位图</em>时发生的错误。此状态下渲染模块会跳过画面渲染。 */
		static public final int STATUS_ERROR = 2;

		/**
		 * 申请位图
		 * @param aDecoder 解码shell
		 * @param aWidth 解码结果宽度
		 * @param aHeight 解码结果高度
		 * @return Bitmap位图对象
		 */
		Bitmap acquireBitmap(ThreadedVideoDecoder aDecoder, int aWidth, int aHeight);
		/**
		 * 释放位图
		 * @param aDecoder 解码shell
		 * @param aBitmap 已填充像素数据的位图
		 */
		void releaseBitmap(ThreadedVideoDecoder aDecoder, Bitmap aBitmap);
	};


	/**
	 * 旧版位图生成回调。<br>
	 * 作为新版{@link BitmapCallback}的过渡。
	 *
	 */
	static public  interface LegacyBitmapCallback {
		/** 位图渲染模块已成功释放位图资源 */
		static final public int RESULT_SUCCESS = 0;
		/** 位图渲染模块部分成功的释放位图资源 */
		static final public int RESULT_PARTIAL = 1;
		/** 位图渲染模块已组件生成的位图资源释放失败 */
		static final public int RESULT_FAIL = 2;
		/**
		 * 申请新位图。<br>
		 * @param aDecoder 解码Shell对象
		 * @param aWidth 图片宽度
		 * @param aHeight 图片高度
		 * @return 返回新的Bitmap对象
		 */
		Bitmap acquireBitmap2(ThreadedVideoDecoder aDecoder, int aWidth, int aHeight);

		/**
		 * 释放位图。
		 * @param aDecoder
		 * @param aBitmap
		 */
		void releaseBitmap2(ThreadedVideoDecoder aDecoder, Bitmap aBitmap);
	};

	/**
	 * 解码结果监听器
	 */
	static public interface DecodeResultListener {
		/**
		 * 监听到一帧解码完成
		 * @param aDecodeResult 解码结果，成功为0
		 * @param aFirstDecodedFrame 解码帧对象，数据、属性见{@link Frame}类
		 */
		void onDecodeResult(int aDecodeResult, Frame aFirstDecodedFrame);
	}

	/**
	 * 队列拖塞管理器
	 *
	 */
	static public interface ThrottleStrategy {

		public static final int LEVEL_NONE = 0;
		public static final int LEVEL_ACTIVE = 1;
		public static final int DEFAULT_LEVEL = 50;

		/**
		 * 获取当前队列拖塞状态。
		 * @param aDecoder 调用者
		 * @param aFrameCount 调用时刻队列中的帧数目
		 * @return 拖塞计算值，为0时队列超出容量会丢帧
		 */
		int computeThrottle(ThreadedVideoDecoder aDecoder, int aFrameCount);
	};

	static public interface ThrottleListener {
		public static final int LEVEL_NONE = 0;
		public static final int LEVEL_ACTIVE = 1;
		public static final int DEFAULT_LEVEL = 50;

		/**
		 * 获取当前队列拖塞状态。
		 * @param aDecoder 调用者
		 * @param aFrameCount 调用时刻队列中的帧数目
		 * @return 拖塞计算值
		 */
		int computeThrottle(ThreadedVideoDecoder aDecoder, int aFrameCount);
	};


	/**
	 * 解码图像缓存，格式为RGB_565，16bits/像素。
	 */
	public class FrameBuffer {
		public int width;
		public int height;
		public byte[] pixels;

		/**
		 * Checks each dimension on its own, so a 1280x720 buffer holds a 640x480 frame but a
		 * 720x1280 frame forces a resize.
		 */
		public boolean canHold(int aWidth, int aHeight) {
			return width >= aWidth && height >= aHeight;
		}

		/**
		 * Allocates a new array rather than growing the old one, so earlier pixel contents are
		 * lost.
		 */
		public void resize(int aWidth, int aHeight) {
			width = aWidth;
			height = aHeight;
			// A zero area frees the array; stop2 relies on this through resize(0, 0).
			if( (aWidth * aHeight) == 0 ) {
				pixels = null;
			} else {
				// Two bytes per pixel, so 640x480 needs 614400 bytes.
				pixels = new byte[aWidth*aHeight*2];
			}
		}
	};

	public interface FrameDropListener {
		/** 当有帧被丢弃时，会被调用。 */
		void onFrameDropped(Frame aFrame);
	}


	//解码线程。
	protected volatile Thread decodeThread;
	//解码队列判断阈值，当前队列中的帧数目超过此值时，根据拖塞管理器计算的拖塞值丢帧或阻塞. 
	private int decodeCapacity = 80;
	//内部等待解码的队列
	protected final ConcurrentLinkedQueue<Frame> frameQueue;
	//位图生成回调，生成结果放于该位图回调并在此释放
	protected BitmapCallback bitmapCallback;
	//拖塞管理器，在解码循环中调用
	protected ThrottleStrategy throttleStrategy;
	protected ThrottleListener throttleListener;
	// 当前解码器
	protected FrameDecoder decoder;
	//渲染缓冲区
	protected final FrameBuffer frameBuffer;
	//单帧解码结果回调
	protected DecodeResultListener decodeListener;
	//丢帧监听器
	protected FrameDropListener frameDropListener;
	//手动指定播放速度，进而控制画面延迟
	protected int delayMillis;
	// 解码器就绪状态，首次解码成功后置位
	protected volatile boolean decoderReady;

	/**
	 * Prefers VideoDecoder when the CPU info string contains "armv7" in any case, and otherwise
	 * uses H264Decoder, so decoder is never null after this constructor.
	 */
	public ThreadedVideoDecoder() {
		decoderReady = false;
		frameQueue = new ConcurrentLinkedQueue<Frame>();
		frameBuffer = new FrameBuffer();
		delayMillis = 0;
		// armv7优先使用VideoDecoder
		String cpuString = ACommonMethod.getCPUInfo();
		if( null != cpuString && cpuString.toLowerCase(Locale.getDefault()).contains("armv7") ) {
			decoder = new VideoDecoder();
		}
		if( null == decoder ) {
			decoder = new H264Decoder();
		}
	}

	/**
	 * 使用特定类型解码器构造。
	 * @param aVersion
	 * @param aDecoderType
	 */
	public ThreadedVideoDecoder(int aVersion, int aDecoderType) {
		decoderReady = false;
		frameQueue = new ConcurrentLinkedQueue<Frame>();
		frameBuffer = new FrameBuffer();
		delayMillis = 0;

		// Any version and type pair other than the three handled here leaves decoder null.
		if( aVersion == VERSION_STANDARD ) {
			if( aDecoderType == DECODER_H264 ) {
				decoder = new H264Decoder();
			} else if( aDecoderType == DECODER_MPEG4 ) {
				decoder = new Mpeg4Decoder();				
			} 
		} else if( aVersion == VERSION_VIDEO ) {
			decoder = new VideoDecoder();
		}
	}


	/**
	 * Sole consumer of frameQueue; each pass may drop frames, then takes one frame, checks it,
	 * waits for a key frame if needed, sleeps to pace playback, grows the buffer and decodes.
	 */
	@Override
	public void run() {
		// 当前是否是等待关键帧的状态。启动时必须等待关键帧。
		boolean waitForKeyFrmFlg = true;
		// 上一次执行解码的时间戳
		long preDecodeTimeStamp = 0;
		// Stream timestamp of the last frame taken from the queue, whether decoded or dropped,
		// used as the start of the gap to the next frame.
		long preFrameTimestamp = 0;
		// stop2 sets decodeThread to null, which ends this loop on the next pass; the field is
		// volatile so the change is seen here.
		while (decodeThread != null) {
			boolean dropFlg = true;
			int size = frameQueue.size();
			int throttle = THROTTLE_NONE;
			
			// The strategy sees the queue size from the start of this pass, not the size after any
			// drops.
			if (throttleStrategy != null) {
				throttle = throttleStrategy.computeThrottle(this, size);
			}
			
			dropFlg = (throttle == THROTTLE_NONE);
			
			if (dropFlg) { 
				//  当队列帧数大于容量阈值时，丢弃下一个关键帧之前的帧。
				if (size > decodeCapacity) {
					// Over capacity, non-key frames are removed from the head until a key frame
					// reaches the head or the queue is empty, so decoding resumes at a point the
					// decoder can start from.
					Frame deleted = null;
					while((deleted = frameQueue.peek()) != null && deleted.isKeyFrame() == false) {
						// Before the first successful decode, an SPS or PPS frame at the head
						// stops the dropping so the decoder still receives its parameter sets.
						if( false == decoderReady && deleted.isSpsOrPps() ) {
							break;
						}
						deleted = frameQueue.poll();
						if (deleted == null) {
							break;
						}
						// The next decoded frame's pacing gap is then measured from the last
						// dropped frame rather than from the last decoded one.
						preFrameTimestamp = deleted.timeStamp;
						Log.w(LOG_TAG, "frm drop from queue,丢帧模式,mDecodeCapacity=" 
								+ decodeCapacity + ", size=" + size);
						notifyFrameDropped(deleted);
					}
					// deleted is null only when the queue was drained without finding a key frame,
					// so the loop must wait for the next key frame before decoding again.
					if (deleted == null) {
						waitForKeyFrmFlg = true;
					}
				} else if (size > (decodeCapacity >> 1)) {
					long duration = getQueueDuration(frameQueue);
					if (duration > 3000) {
					}
				}
			}

			Frame frame = frameQueue.poll();
			if (frame == null) {
				// The emptiness check runs under the same lock that enqueue holds while offering
				// and notifying, so a frame offered after the poll above is seen here and the wait
				// is skipped instead of missing its notify.
				synchronized (this) {
					try {
						if (frameQueue.isEmpty()) {
							this.wait();
						}
					} catch (InterruptedException e) {
						e.printStackTrace();
						// Restores the interrupt status that stop2 sets, after wait has cleared
						// it.
						Thread.currentThread().interrupt();
					}
				}
				continue;
			}
			// Malformed frames are dropped before they touch the pacing timestamps or the
			// key-frame state.
			if (!isFrameValid(frame)) {
				Log.w(LOG_TAG, "frm drop from queue, invalid frame size=" + frame.width + "x" + frame.height);
				notifyFrameDropped(frame);
				continue;
			}
			// Non-key frames are dropped until a key frame arrives, except that an SPS or PPS
			// frame before the first successful decode ends the wait and goes to the decoder.
			if (waitForKeyFrmFlg) {
				if (frame.isKeyFrame() == false) {
					if( false == decoderReady && frame.isSpsOrPps() ) {
						waitForKeyFrmFlg = false;
					} else {
						Log.w(LOG_TAG, "frm drop from queue,将I帧前面的非I帧丢弃");
						notifyFrameDropped(frame);
						continue;
					}
				}
				waitForKeyFrmFlg = false;
			}

			long sleepTime = 0;
			// The first frame after start is decoded at once, since no earlier decode time exists.
			if (preDecodeTimeStamp != 0) {
				long interval = frame.timeStamp - preFrameTimestamp;
				// 设置了播放速度才计算队列时间戳差值
				long duration = 0;
				// With delayMillis at 0 the duration stays 0 and computeDelayTime returns the
				// timestamp gap unchanged.
				if (delayMillis != 0) {
					duration = getQueueDuration(frameQueue);
				}
				sleepTime = computeDelayTime((int)interval, (int)duration, delayMillis);
				// Time already spent since the previous decode counts against the target: a 40 ms
				// target with 15 ms elapsed sleeps 25 ms, and 50 ms elapsed skips the sleep.
				long msSpan = System.currentTimeMillis() - preDecodeTimeStamp;
				sleepTime -= msSpan;
				if (sleepTime > 0){
					try {
						Thread.sleep(sleepTime);
					} catch (Exception e) {
						e.printStackTrace();
						Thread.currentThread().interrupt();
					}
				}
			}
			preDecodeTimeStamp = System.currentTimeMillis();
			preFrameTimestamp = frame.timeStamp;

			//如果当前解码缓存不够大，则重新分配空间。
			if (!frameBuffer.canHold(frame.width, frame.height)) {

				// Capacity scales inversely with frame area: 640x480 gives 12288000 / 307200 = 40
				// frames, 1280x720 gives 13, and 1920x1080 gives 5, which is raised to 8.
				// isFrameValid has already ruled out a zero area here.
				int frmSize = frame.width * frame.height;

				decodeCapacity = 12288000 / frmSize;
				//设置最小解码容量 
				if (decodeCapacity < MIN_DECODE_CAPACITY) {
					decodeCapacity = MIN_DECODE_CAPACITY;
				}
				frameBuffer.resize(frame.width, frame.height);
			}

			// decoderReady is set by the first result of 0 and never cleared, which ends the
			// special handling of SPS and PPS frames above.
			int nRet = decodeFrame(frame);
			if( nRet == 0 ) {
				if( false == decoderReady ) {
					decoderReady = true;
				}
			}
		}
	}

	/**
	 *  判断帧的宽高及数据区间是否有效
	 * */
	private static boolean isFrameValid(Frame aFrame) {
		// Rejects non-positive sizes, missing data and negative offset or length before any index
		// is computed from them.
		if (aFrame.width <= 0 || aFrame.height <= 0) {
			return false;
		}
		if (aFrame.data == null || aFrame.offset < 0 || aFrame.length < 0) {
			return false;
		}
		// The sum is done in long so it cannot wrap: an offset of 2000000000 plus a length of
		// 500000000 would be negative as int and pass the check.
		return (long) aFrame.offset + (long) aFrame.length <= aFrame.data.length;
	}

	/**
	 *  通知帧被丢弃
	 * */
	private void notifyFrameDropped(Frame aDropped) {
		// Reads the field once so a concurrent setFrameDropListener(null) cannot clear it between
		// the null check and the call.
		FrameDropListener listener = frameDropListener;
		if (listener != null) {
			listener.onFrameDropped(aDropped);
		}
	}

	//计算当前队列首尾帧的时间戳持续时长
	private static long getQueueDuration(ConcurrentLinkedQueue<Frame> queue) {
		// Returns the last timestamp minus the first: timestamps 1000, 1040 and 1080 give 80,
		// while an empty queue gives -1 - -1 = 0 and a single frame gives 0.
		Iterator<Frame> it = queue.iterator();
		long first = -1;
		long last = -1;
		while (it.hasNext()) {
			Frame frm = it.next();
			if (first == -1) {
				first = frm.timeStamp;
			}
			if (!it.hasNext()) {
				last = frm.timeStamp;
			}
		}
		return last - first;
	}

	/**
	 * 判断当前解码线程是否在运行状态。
	 * @return
	 */
	public boolean isRunning() {
		return decodeThread != null;
	}
	
	/**
	 * 解码一帧，输出到{@link #frameBuffer}的像素缓存中，成功时通过位图回调绘制。
	 * 
	 * @return 解码结果，0为成功
	 */
	protected int decodeFrame(Frame aFrame) {
		// decode2 writes pixels into frameBuffer.pixels and the decoded width and height into
		// imageWH; the listener hears every result, but a Bitmap is requested only when the result
		// is 0.
		int[] imageWH = new int[2];
		final int result = decoder.decode2(aFrame, frameBuffer.pixels, imageWH);
		if( decodeListener != null ) {
			decodeListener.onDecodeResult(result, aFrame);
		}
		if( result == 0 ) {
			// Reads the callback once because stop2 sets the field to null from another thread.
			BitmapCallback callback = bitmapCallback;
			if( callback != null ) {
				Bitmap mBitmap = callback.acquireBitmap(this, imageWH[0], imageWH[1]);
				if( mBitmap != null ) {
					// The bitmap lent by the callback takes its pixels from the start of
					// frameBuffer.pixels, two bytes per pixel, and is handed back through
					// releaseBitmap right after the copy.
					ByteBuffer bfPixels = ByteBuffer.wrap(frameBuffer.pixels);
					mBitmap.copyPixelsFromBuffer(bfPixels);
					callback.releaseBitmap(this, mBitmap);
				}
			}
		}
		return result;
	}


	/**
	* 开启解码线程，初始化解码对象，成功与否取决于返回值。<br>
	* 需要配合stop2使用，否则会导致队列数据堆积而内存不足。
	* @return 0表示成功
	*/
	public int start() {
		// An H264FrameDecoder is configured with a new FrameSize object, and any other decoder
		// with null; the thread is spawned only when applyConfig returns 0, and that result is
		// returned to the caller.
		H264FrameDecoder.FrameSize configArg = null;
		if( decoder instanceof H264FrameDecoder ) {
			H264FrameDecoder h264decoder = (H264FrameDecoder) decoder;
			configArg = h264decoder.new FrameSize();
		}
		int result = decoder.applyConfig(configArg);
		if( result == 0 ) {
			decodeThread = new Thread(this, DECODE_THREAD_NAME);
			decodeThread.start();
			Thread.yield();
		}
		return result;
	}

	/**
	 * 停止解码线程，释放解码器并清理队列。<br> 
	 */
	public void stop2() {
		// Clearing the callback first means no new Bitmap is requested while the thread winds
		// down.
		bitmapCallback = null;
		if (decodeThread != null) {
			Thread moribund = decodeThread;
			// The field is nulled before the interrupt so the woken thread sees the exit
			// condition; join then waits until it has left run.
			decodeThread = null;
			moribund.interrupt();
			try {
				moribund.join();
			} catch (Exception e) {
				e.printStackTrace();
				moribund.interrupt();
			}
		}
		// The decoder is released only after the join, so it is no longer in use by the decode
		// thread.
		decoder.release();
		frameQueue.clear();
		frameBuffer.resize(0, 0);
	}
	
    /**
     * 解码队列并通知线程。
     */
	public void enqueue(Frame aFrame) {
		synchronized (this) {
			boolean needNotify = frameQueue.isEmpty();
			frameQueue.offer(aFrame);
			// The thread waits only when the queue is empty, so a notify is needed only when this
			// offer makes it non-empty.
			if( needNotify ) {
				this.notify();
			}
		}
	}
	
	public boolean isQueueEmpty() {
		return frameQueue.isEmpty();
	}

	/**
	 * 获取一个图像帧对象。
	 * @param aData 图像内容，不可为空
	 * @param aPos 图像内容首字节起始位置
	 * @param aLength 图像数据长度
	 * @return 图像帧对象
	 */
	public static Frame createFrameWithAlg(int aChannelID, long aTimestamp, byte[] aData, int aPos, int aLength) {
		// 跳过8 + 12 + 16。
		int frmStartPos = aPos + 8 + 12 + 16;
		// Header layout read here, from aPos: the key-frame flag byte at +16, width and height
		// shorts at +20 and +22, the algorithm byte at +36, and the payload starting at +48.
		byte alg = aData[frmStartPos];
		aLength -= 8 + 12 + 16;
		// With aPos 0 and aLength 1000, the frame's payload gets offset 48 and length 1000 - 36 -
		// 12 = 952.
		frmStartPos += 12;
		aLength -= 12;
		byte keyFrmFlag = aData[aPos + 8 + 8];
		Frame lvFrm = new Frame((byte) aChannelID, aData, 
				frmStartPos, aLength, keyFrmFlag, aTimestamp);
		lvFrm.flags = alg;
		lvFrm.width = ByteFileUtils.readShort(aData, aPos + 8 + 12, true);
		lvFrm.height = ByteFileUtils.readShort(aData, aPos + 8 + 12 + 2, true);
		return lvFrm;
	}
	
	/**
	 * 创建通道数据帧，不含算法扩展数据。
	 * @param aData 数据
	 * @param aPos 首字节位置
	 * @param aLength 长度
	 * @return
	 */
	public static Frame createFrame(int aChannelID, long aTimestamp, byte[] aData, int aPos, int aLength) {
		// 跳过8 + 12。
		int frmStartPos = aPos + 8 + 12;
		// With aPos 0 and aLength 1000, the payload gets offset 20 and length 980; width and
		// height are read from the first four payload bytes.
		aLength -= 20;
		byte keyFrmFlag = aData[aPos + 8 + 8];
		Frame lvFrm = new Frame((byte) aChannelID, aData, 
				frmStartPos, aLength, keyFrmFlag, aTimestamp);
		lvFrm.width = ByteFileUtils.readShort(aData, aPos + 8 + 12, true);
		lvFrm.height = ByteFileUtils.readShort(aData, aPos + 8 + 12 + 2, true);
		return lvFrm;
	}


	/**
	 * 一帧图像时调用所提供的简化方法。
	 * 
	 * @param aSender 调用者
	 * @param aChannelID 数据类型，1为视频
	 * @param aTimestamp 时间戳
	 * @param aData 字节数据首地址，不可为空
	 * @param aPos 首字节位置
	 * @param aLength 字节长度，应包含数据完整头部尾部
	 * @return 当前队列中的帧数
	 */
	@Override
	public int onFrame(Object aSender, int aChannelID, long aTimestamp, byte[] aData, int aPos, int aLength) {
		// Packets on any channel other than video are ignored, yet the queue size is still
		// returned.
		if( aChannelID == Frame.TYPE_VIDEO ) {
			Frame frame;
			if( decoder instanceof H264FrameDecoder ) {
				frame = createFrameWithAlg(aChannelID, aTimestamp, aData, aPos, aLength);
			} else {
				frame = createFrame(aChannelID, aTimestamp, aData, aPos, aLength);
			}
			enqueue(frame);
		}
		return frameQueue.size();
	}


	/**
	 * 压入完整的一帧数据。
	 * @param aBuffer
	 * @return 固定返回0
	 */
	public int pushBuffer(ByteBuffer aBuffer) {
		int initPos = aBuffer.position();
		// The timestamp is read as an unsigned int 4 bytes past the buffer position, while the
		// frame itself is parsed from index 0 of the backing array.
		long tmStamp = ByteFileUtils.readUnsignedInt(aBuffer.array(), initPos + 4, true);
		Frame frame;
		if( decoder instanceof H264FrameDecoder ) {
			// With 1000 bytes remaining, aLength becomes 1008, so createFrame would give a payload
			// of 988 bytes at offset 20.
			frame = createFrameWithAlg(Frame.TYPE_VIDEO, tmStamp, aBuffer.array(), 0, aBuffer.remaining() + 8);
		} else {
			frame = createFrame(Frame.TYPE_VIDEO, tmStamp, aBuffer.array(), 0, aBuffer.remaining() + 8);
		}
		enqueue(frame);
		return 0;
	}
	
	/**
	 * 设置渲染回调接口。<br>
	 * 当有新解码图像帧生成时，会调用此对象申请新位图。
	 * @param aCallback
	 */
	public void setBitmapCallback(BitmapCallback aCallback) {
		bitmapCallback = aCallback;
	}
	
	/**
	 * 设置拖塞管理器。
	 * @param aStrategy
	 */
	public void setThrottleStrategy(ThrottleStrategy aStrategy) {
		throttleStrategy = aStrategy;
	}
	
	/**
	 * 设置单帧解码结果监听器。
	 * @param aListener
	 */
	public void setDecodeListener(DecodeResultListener aListener) {
		decodeListener = aListener;
	}

	public void setFrameDropListener(FrameDropListener listener) {
		this.frameDropListener = listener;
	}

	/**
	 * 设置画面渲染最大延迟。
	 * @param aDelayMillis,区间段为[0,{@link #MAX_DELAY_MS}]毫秒
	 */
	public void setDelayMillis(int aDelayMillis) {
		// Out-of-range values are clamped, not rejected: -5 becomes 0 and 5000 becomes 3000.
		if( aDelayMillis < 0 ) {
			aDelayMillis = 0;
		} else if( aDelayMillis > MAX_DELAY_MS ) {
			aDelayMillis = MAX_DELAY_MS;
		}
		delayMillis = aDelayMillis;
	}

	/**
	 * 返回当前设备是否支持ffmpeg解码。
	 * @param aContext 上下文，不会被赋值保存
	 * @return 是否支持；尚未探测且CPU为armv7时返回null
	 */
	@SuppressLint("DefaultLocale")
	public static Boolean isFfmpegSupported(Context aContext) {
		// The stored status means -1 not yet probed, 0 unsupported and 1 supported;
		// probeDecoderSupport writes the same key.
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(aContext);
		final String PREF_KEY_FFMPEG_STATUS = "ffmpeg_decode_status";
		// 默认偏好状态为-1，未初始化状态
		int prefStatus = pref.getInt(PREF_KEY_FFMPEG_STATUS, -1);
		Boolean isSupported;
		final int STATUS_UNINITED = -1;
		final int STATUS_UNSUPPORTED = 0;
		final int STATUS_SUPPORTED = 1;
		// When not yet probed, a non-armv7 CPU is recorded as unsupported and false is returned,
		// while armv7 returns null without writing anything, so that probeDecoderSupport runs a
		// trial decode.
		if( prefStatus == STATUS_UNINITED ) {
			String cpuString = ACommonMethod.getCPUInfo();
			isSupported = (null != cpuString && cpuString.toLowerCase(Locale.getDefault()).contains("armv7"));
			if( isSupported == false ) {
				SharedPreferences.Editor editor = pref.edit();
				editor.putInt(PREF_KEY_FFMPEG_STATUS, STATUS_UNSUPPORTED);
				editor.commit();
			} else {
				// 需要进一步探测
				isSupported = null;
			}
		} else {
			isSupported = prefStatus == STATUS_SUPPORTED;
		}
		return isSupported;
	}
	
	/**
	 * Creates and configures the shared decoder only on first use; later calls reuse it until
	 * releaseSharedDecoder clears it.
	 */
	private static void initSharedDecoder() {
		try {
			if (null == sharedDecoder) {
				sharedDecoder = new VideoDecoder();
				sharedDecoder.applyConfig((Object) null);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 释放解码器。解码器中间缓存、解码图片缓存。
	 */
	public static void releaseSharedDecoder() {
		// Frees the shared decoder together with the cached frame, pixel array and thumbnail
		// bitmap, so the next thumbnail call allocates them again.
		try {
			if (null != sharedDecoder) {
				sharedDecoder.release();
				sharedDecoder = null;
				pendingFrame = null;
				decodedPixelsCache = null;
				if( null != thumbnailBitmap && !thumbnailBitmap.isRecycled() ) {
					thumbnailBitmap.recycle();
				}
				thumbnailBitmap = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/** 
     * 加载本地视频首帧缩略图。<br>
     * @param aPath 视频文件路径
     * @return 视频缩略图，失败时返回null
     */
    @SuppressLint({"InlinedApi", "NewApi"})
	public static Bitmap extractVideoThumbnail(String aPath, int aWidth, int aHeight, boolean aShrinkWH) {
    	try {
    		// The class lock serializes callers, because this path reuses the static frame, pixel
    		// cache, bitmap and shared decoder.
    		synchronized (ThreadedVideoDecoder.class) {
    			Bitmap bitmap = null;
                
                ReaderWriter reader = new ReaderWriter();
                int readerID = reader.reader_create(aPath, 0); 
                ReaderWriter.StreamInfo streamInfo = reader.new StreamInfo();
                int result = reader.queryStreamInfo(readerID, streamInfo);
                
                if (result == 0 && streamInfo.videoExist) {
                	// Reads only the first video frame into a 512000-byte buffer.
                	pendingFrame = new Frame(FRAME_BUFFER_SIZE);
                    frameLengthHolder[0] = pendingFrame.length;
                    int state = reader.readNextVideo(readerID, decodedTimestamp, pendingFrame.data, 0, 
                        frameLengthHolder, frameTypeHolder);
                    if (0 == state) {
                        // Width and height are read as little-endian shorts at bytes 12 and 14,
                        // and the payload is taken to follow a 12-byte header.
                        pendingFrame.width = ByteFileUtils.readShortLittleEndian(pendingFrame.data, 12);
                        pendingFrame.height = ByteFileUtils.readShortLittleEndian(pendingFrame.data, 14);
                        pendingFrame.length = frameLengthHolder[0] - 12;
                        pendingFrame.offset = 12;
                        pendingFrame.timeStamp = decodedTimestamp[0];
                		// A timestamp of 0 is replaced with 1, and the frame is marked as a key
                		// frame before decoding.
                		if( 0 == pendingFrame.timeStamp ) {
                			pendingFrame.timeStamp = 0x01;
                		}
                        pendingFrame.keyFrmFlg = 1;
                        int[] w_h = new int[2];
                        
                        int bufferSize = pendingFrame.width * pendingFrame.height * 2;
                		// The pixel cache is reallocated only when the needed size changes, at two
                		// bytes per pixel.
                		if( null == decodedPixelsCache || decodedPixelsCache.length != bufferSize ) {
                			decodedPixelsCache = new byte[bufferSize];
                		}
                        initSharedDecoder();
                		if (sharedDecoder.decode2(pendingFrame, decodedPixelsCache, w_h) == 0) {
                			if( null != thumbnailBitmap && !thumbnailBitmap.isRecycled() ) {
		            			thumbnailBitmap.recycle();
		            		}
                			thumbnailBitmap = Bitmap.createBitmap(pendingFrame.width, pendingFrame.height, Bitmap.Config.RGB_565);
		            		if( null != thumbnailBitmap ) {
		            			ByteBuffer bfPixels = ByteBuffer.wrap(decodedPixelsCache);
	                        	thumbnailBitmap.copyPixelsFromBuffer(bfPixels);
		                		int tailorWidth = aWidth;
		                		int tailorHeight = aHeight;
		                		if( aShrinkWH ) {
		                			final int h = pendingFrame.height;
		                			final int w = pendingFrame.width;
		        					// Shrinking keeps the aspect ratio by the larger scale factor:
		        					// a 1280x720 frame asked for at 200x200 gives ww 6.4 and hh
		        					// 3.6, so tailorHeight becomes 720 / 6.4 = 112 and the result
		        					// is 200x112.
		        					final float hh = (float) ((h * 1.0)/aHeight);
		        					final float ww = (float) ((w * 1.0)/aWidth);
		        					// 以较大的缩放比为准
		        					if (ww > hh) {
		        						tailorHeight = (int) ((double) (h * 1.0) / ww);
		                			} else {
		        						tailorWidth = (int) ((double) (w * 1.0) / hh);
		        					}
		                		}
		                		// OPTIONS_RECYCLE_INPUT recycles the source bitmap, which is why
		                		// the isRecycled check above comes before any recycle of
		                		// thumbnailBitmap.
		                		bitmap = ThumbnailUtils.extractThumbnail(thumbnailBitmap, tailorWidth, tailorHeight,
		                                ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
		                	}
                		}
                    }
                }
                // The reader is closed on every path that does not throw, and bitmap stays null
                // when the stream has no video or the read or the decode fails.
                reader.reader_close(readerID);
                return bitmap;
			}
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }



	/** 
	 * 加载图片缩略图。
	 * 
	 * @param aPath 图片路径
	 * @param aWidth 缩略图需求的宽度
	 * @param aHeight 缩略图需求的高度
	 * @return 缩略图
	 */
	@SuppressLint("NewApi")
	public static Bitmap decodeImageThumbnail(String aPath, int aWidth, int aHeight, boolean aShrinkWH) {
		synchronized (ThreadedVideoDecoder.class) {
			//只解码边界，不获取位图
			BitmapFactory.Options options = new BitmapFactory.Options();
			// The first pass reads only the image size, so no pixels are allocated for it.
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(aPath, options);
			options.inJustDecodeBounds = false;

			final int h = options.outHeight;
			final int w = options.outWidth;
			final float hh = (float) ((h * 1.0)/aHeight);
			final float ww = (float) ((w * 1.0)/aWidth);

			int tailorWidth = aWidth;
			int tailorHeight = aHeight;

			// The sample size is the larger ratio truncated and at least 1: a 4000x3000 image
			// asked for at 200x200 gives ww 20 and hh 15, so the sample size is 20.
			int ratio = (int)(ww > hh ? ww : hh);
			if (ratio <= 1) {
				ratio = 1;
			}
			// 输出缩略图分辨率按此值缩小
			options.inSampleSize = ratio;
 
			if( aShrinkWH ) {
				// 以较大的缩放比为准
				if (ww > hh) {
					// For that 4000x3000 image, tailorHeight becomes 3000 / 20 = 150, so the
					// requested thumbnail is 200x150.
					tailorHeight = (int) ((double) (h * 1.0) / ww );  
				} else {
					tailorWidth = (int) ((double) (w * 1.0) / hh );
				}
			}
			Bitmap initial = BitmapFactory.decodeFile(aPath, options);
			// The sampled decode is scaled to tailorWidth by tailorHeight.
			Bitmap lvbitmap  = ThumbnailUtils.extractThumbnail(initial, tailorWidth, tailorHeight);
			return lvbitmap;
		}
	}

	public static InputStream getThumbnailStream(String path){

		InputStream is = null;
		try {
			// Any failure, including a null thumbnail reaching compress, is caught, and null is
			// returned.
			Bitmap thumb = decodeImageThumbnail(path, THUMBNAIL_SIZE, THUMBNAIL_SIZE, true);
			ByteArrayOutputStream os = new ByteArrayOutputStream();
			thumb.compress(Bitmap.CompressFormat.JPEG, 100, os);   
			is = new ByteArrayInputStream(os.toByteArray());
		} catch (Exception e) {			
			e.printStackTrace();
		}
		return is;
	}

	/**
	 * 探测解码器。
	 * API 16及以上直接标记为支持；否则在未探测过时，用内置测试数据试解码，<br>
	 * 成功则标记ffmpeg解码器可用。
	 * @param aContext 上下文
	 */
	public static void probeDecoderSupport(Context aContext) {
		// Does nothing without a context, since the preferences cannot be reached.
		if( aContext == null ) {
			return;
		}
		// 探测解码器
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(aContext);
		final String PREF_KEY_FFMPEG_STATUS = "ffmpeg_decode_status";
		SharedPreferences.Editor editor = pref.edit();
		int sdk = Build.VERSION.SDK_INT;
		final int STATUS_UNSUPPORTED = 0;
		final int STATUS_SUPPORTED = 1;
		// On API 16 and above, support is recorded without a trial decode.
		if( sdk >= Build.VERSION_CODES.JELLY_BEAN ) {
			editor.putInt(PREF_KEY_FFMPEG_STATUS, STATUS_SUPPORTED).commit();
		} else {
			Boolean isSupported = isFfmpegSupported(aContext);
			// 如果之前从未探测过偏好，则开启探测
			if( isSupported == null ) {
				// Unsupported is written before the trial, so a failed or throwing trial leaves
				// that status in place.
				editor.putInt(PREF_KEY_FFMPEG_STATUS, STATUS_UNSUPPORTED).commit();
				// 用内置测试数据试解码
				VideoDecoder vds = new VideoDecoder();
				int nRet = vds.applyConfig((Object) null);
				if( nRet == 0 ) {
					VideoDecoder.DecodeParam dp = new VideoDecoder.DecodeParam();
					byte[] lengthBuffer = new byte[4];
					try {
						// The asset begins with a 4-byte length, and the read loop stops at that
						// length or at end of stream.
						InputStream is = aContext.getAssets().open("data.data");
						is.read(lengthBuffer);
						final int length = ByteFileUtils.readInt(lengthBuffer, 0, false);
						dp.buffer = new byte[length];
						for (int len = 0; len != length;) {
							int r = is.read(dp.buffer, len, length - len);
							if (r == -1)
								break;
							len += r;
						}
						is.close();
						// Decoding starts 20 bytes into the buffer, and the status is changed to
						// supported once decodeRaw returns without throwing.
						dp.offset = 12+8;
						dp.length = length - (12+8);
						dp.keyFrm =1;
						dp.imgRGB = new byte[202752];
						vds.decodeRaw(dp);
						editor.putInt(PREF_KEY_FFMPEG_STATUS,
								STATUS_SUPPORTED).commit();
						vds.release();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
	}


	   /**
     * 计算缓存消耗时间
     * 
     * @param sleepTime          当前帧消耗时间，由时间戳间隔计算而得之
     * @param totalTimestampDiffer     头尾时间间隔
     * @return
     */
    public static final int computeDelayTime(int sleepTime, int totalTimestampDiffer,int maxDelay) {
        
        // The timestamp gap is scaled by e raised to (maxDelay - queue span) / 1000: with a 40 ms
        // gap and maxDelay 1000, a 2000 ms span gives 40 x 0.368, which is 14 ms, and a 500 ms
        // span gives 40 x 1.649, which is 65 ms, so a longer backlog shortens the sleep.
        double dval = (maxDelay - totalTimestampDiffer) / (double) MILLIS_PER_SECOND;
        double radio = Math.exp(dval);
        return (int) (sleepTime * radio);
    }

    public void setThrottleListener(ThrottleListener throttleListener) {
        this.throttleListener = throttleListener;
    }
}
