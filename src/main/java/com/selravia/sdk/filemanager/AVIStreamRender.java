/*
 * Plays a recorded file: an AsyncTask worker reads frames from a native reader and two consumer
 * threads decode and present them. On each pass the worker picks the enabled stream whose last
 * timestamp is lowest and fills a pooled buffer with one frame. It puts the buffer on a bounded
 * video or audio queue, and each consumer hands it back to the cache queue once used. The seek
 * bar, pause button and setCurrentPos steer both sides through volatile flags, thread interrupts
 * and queue draining. One renderer exists per path, and start must run first because it opens the
 * reader and stream info that seeking and stream checks use.
 */
package com.selravia.sdk.filemanager;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;

import com.selravia.libs.CRAudioDecoder;
import com.selravia.libs.H264Decoder;
import com.selravia.libs.ReaderWriter;
import com.selravia.libs.VideoDecoder;
import com.selravia.sdk.libs.FrameDecoder;
import com.selravia.sdk.libs.H264FrameDecoder;
import com.selravia.sdk.net.utils.ByteFileUtils;
import com.selravia.sdk.net.utils.Frame;
import com.selravia.sdk.ui.MySurfaceView;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

@SuppressLint("InlinedApi")
public class AVIStreamRender implements View.OnClickListener,
		SeekBar.OnSeekBarChangeListener {

	/**
	 * Only video reads use these modes, and the worker sets NORMAL again after every read, so a
	 * seek yields one key frame followed by sequential frames.
	 */
	public static final byte STATUS_READ_PREV_KEY_FRAME = -1;
	public static final byte STATUS_READ_NORMAL_FRAME = 0;
	public static final byte STATUS_READ_NEXT_KEY_FRAME = 1;
	/**
	 * Stream indexes into streamTimestamps, also accepted by hasStream, setStreamEnable and
	 * isStreamTypeEnable.
	 */
	public static final int IV = 0;
	public static final int IA = 1;
	public static final int OA = 2;
	private static final int FLAG_UNUSED_0 = 0;
	private static final int FLAG_UNUSED_1 = 1;
	private static final String TAG = AVIStreamRender.class.getSimpleName();
	/**
	 * Shared by getInstance so that repeated calls with the same path return the same renderer and
	 * its state.
	 */
	private static Map<String, AVIStreamRender> instances = new HashMap<String, AVIStreamRender>();
	public Context mContext;
	private MySurfaceView surfaceView;
	private SurfaceHolder.Callback surfaceCallback;
	private VideoThread videoThread;
	private AudioThread audioThread;
	private ReaderWriter reader;
	/**
	 * Handle returned by reader_create, passed to every reader call and set back to 0 on close.
	 */
	private int readerHandle;
	private int streamStatus;
	/**
	 * While true the video consumer drops every frame it takes instead of decoding it.
	 */
	private volatile boolean seeking;
	private volatile byte readMode = STATUS_READ_NORMAL_FRAME;
	private ReaderWriter.StreamInfo streamInfo;
	private AsyncTask<Object, Integer, Integer> renderTask;
	private String path;
	/**
	 * put blocks the worker once 30 frames wait here, so reading never runs more than a queue
	 * ahead of the consumers.
	 */
	public BlockingQueue<FrameBuffer> mVideoQueues = new ArrayBlockingQueue<FrameBuffer>(
			30);
	public BlockingQueue<FrameBuffer> mAudioQueues = new ArrayBlockingQueue<FrameBuffer>(
			30);
	/**
	 * Pool of reusable buffers; offer drops a buffer once 60 are pooled, leaving it to the garbage
	 * collector.
	 */
	public BlockingQueue<FrameBuffer> mCacheQueues = new ArrayBlockingQueue<FrameBuffer>(
			60);
	private Object videoLock = new Object();
	private Object audioLock = new Object();
	/**
	 * Last timestamp read per stream; MAX_VALUE marks a stream as off, so pickNextStream only
	 * chooses it when every stream is at MAX_VALUE.
	 */
	private volatile int[] streamTimestamps = new int[] { 0, Integer.MAX_VALUE,
			Integer.MAX_VALUE };
	private SeekBar seekBar;
	private ImageButton controlButton = null;
	/**
	 * Timestamp of the first frame read, or -1 before it; seek bar values are offsets from it.
	 */
	private int startTime = -1;
	private RenderCallback2 renderCallback;
	private boolean paused = false;
	/**
	 * True while the user drags the seek bar, which makes the worker idle.
	 */
	private boolean tracking = false;

	private AVIStreamRender(String path) {
		this.path = path;
	}

	/**
	 * Listeners and views are replaced on every call, but a new task is created only when none is
	 * running.
	 */
	public void start(final Context context, final MySurfaceView surface,
			SurfaceHolder.Callback surfaceCb, SeekBar seek, ImageButton button,
			RenderCallback2 renderCb) {
		mContext = context;
		surfaceView = surface;
		seekBar = seek;
		controlButton = button;
		surfaceCallback = surfaceCb;
		renderCallback = renderCb;
		if (renderTask == null) {
			renderTask = new AsyncTask<Object, Integer, Integer>() {

				View.OnClickListener clickListener = null;

				@Override
				protected Integer doInBackground(Object... params) {
					return doWork(params);
				}

				@Override
				protected void onPostExecute(Integer result) {
					finishTask(result);
				}

				@Override
				protected void onProgressUpdate(Integer... values) {
					updateProgress(values);
				}

				@Override
				protected void onPreExecute() {
					// Kept so finishTask can hand the button back to the context once playback
					// ends.
					if (context instanceof View.OnClickListener) {
						clickListener = (View.OnClickListener) context;
					}
					if (seekBar != null) {
						seekBar.setEnabled(true);
						seekBar.setProgress(0);
						seekBar.setOnSeekBarChangeListener(AVIStreamRender.this);
					}
					if (controlButton != null) {
						controlButton.setEnabled(true);
						controlButton.setOnClickListener(AVIStreamRender.this);
					}
					// The reader becomes the field only when the query succeeds and the file has
					// video; otherwise doWork returns 0 at once and finishTask reports 0.
					ReaderWriter reader = new ReaderWriter();
					readerHandle = reader.reader_create(path, 0);
					streamInfo = reader.new StreamInfo();
					if (streamInfo != null) {
						streamStatus = reader.queryStreamInfo(readerHandle,
								streamInfo);
						if (streamStatus == 0 && streamInfo.videoExist) {
							resetTimestamps();
							AVIStreamRender.this.reader = reader;
							readMode = STATUS_READ_NORMAL_FRAME;
							startTime = -1;
							super.onPreExecute();
						}
					}
				}

				@Override
				protected void onCancelled() {
					if (renderTask == null) {
						releaseResources();
						resetSurface();
					} else {
						// Restarted meanwhile: the reader is the new task's, the consumers are still this task's.
						for (Thread consumer : new Thread[] { videoThread, audioThread }) {
							if (consumer != null) {
								consumer.interrupt();
								try {
									consumer.join();
								} catch (Exception ex) {
									ex.printStackTrace();
								}
							}
						}
						videoThread = null;
						audioThread = null;
					}
					super.onCancelled();
				}

				// Runs on the UI thread after doWork; renderTask is cleared before the callback so
				// isRending already reports false inside it.
				protected void finishTask(Integer result) {
					releaseResources();
					resetSurface();
					super.onPostExecute(result);
					renderTask = null;
					RenderCallback2 callback = AVIStreamRender.this.renderCallback;
					if (callback != null) {
						callback.onRenderFinished(AVIStreamRender.this, result);
					}
					if (clickListener != null && controlButton != null) {
						controlButton.setOnClickListener(clickListener);
					}
				}

				// Code 0 comes with the first frame: the seek bar spans the file length minus
				// startTime, e.g. 60000 - 1000 = 59000, and the consumers start; code 1 moves the
				// bar to values[1].
				protected void updateProgress(Integer... values) {
					super.onProgressUpdate(values);
					switch (values[0]) {
					case 0:
						if (seekBar != null) {
							seekBar.setMax(streamInfo.fileTimeInterval
									- startTime);
						}
						if (streamInfo.videoExist) {
							videoThread = new VideoThread();
							videoThread.start();
						}
						if (streamInfo.localAudioExist
								|| streamInfo.remoteAudioExist) {
							audioThread = new AudioThread();
							audioThread.start();
						}
						break;
					case 1:
						int progress = values[1];
						seekBar.setProgress(progress);
						break;
					}
				}

				protected Integer doWork(Object... params) {
					int result = 0;
					int[] timeStamp = new int[1];
					int[] length = new int[1];
					int[] keyFrm = new int[1];
					try {
						if (streamStatus == 0 && streamInfo != null
								&& streamInfo.videoExist) {
							// Each pass reads exactly one frame from the chosen stream.
							while (!isCancelled()) {// 读取视频文件中的数据
								if (tracking) {
									Thread.sleep(500);
									continue;
								}
								int streamType = pickNextStream();
								// A pooled buffer is reused when available, otherwise a 100 KiB
								// one is allocated.
								FrameBuffer frame = mCacheQueues.poll();
								if (frame == null) {
									frame = new FrameBuffer(100 * 1024);
								} else {
									frame.reset();
								}
								frame.type = getFrameType(streamType);
								do {
									// -9: buffer too small, grow it and read again
									if (result == -9) {
										frame.expand();
									}
									// length[0] carries the buffer capacity in and is read back as
									// the frame size on success.
									length[0] = frame.length;
									switch (streamType) {
									case IV:
										switch (readMode) {
										case STATUS_READ_NEXT_KEY_FRAME:
											keyFrm[0] = 1;
											result = reader
													.readNextVideoKeyFrm(
															readerHandle,
															timeStamp,
															frame.data, 0,
															length);
											// -102 means no key frame in this direction, so the
											// read falls back to the opposite direction.
											if (result == -102) {
												readMode = STATUS_READ_PREV_KEY_FRAME;
												result = reader
														.readPrevVideoKeyFrm(
																readerHandle,
																timeStamp,
																frame.data, 0,
																length);
											}
											break;
										case STATUS_READ_NORMAL_FRAME:
											keyFrm[0] = 0;
											result = reader.readNextVideo(
													readerHandle, timeStamp,
													frame.data, 0, length,
													keyFrm);
											break;
										case STATUS_READ_PREV_KEY_FRAME:
											keyFrm[0] = 1;
											result = reader
													.readPrevVideoKeyFrm(
															readerHandle,
															timeStamp,
															frame.data, 0,
															length);
											if (result == -102) {
												readMode = STATUS_READ_NEXT_KEY_FRAME;
												result = reader
														.readNextVideoKeyFrm(
																readerHandle,
																timeStamp,
																frame.data, 0,
																length);
											}
											break;
										}
										if (result == 0) {
											// Frame width and height are stored as little-endian
											// shorts at byte offsets 12 and 14.
											frame.width = ByteFileUtils
													.readShortLittleEndian(
															frame.data, 12);
											frame.height = ByteFileUtils
													.readShortLittleEndian(
															frame.data, 14);
										}
										break;
									case OA:
										result = reader.readNextLocalAudio(
												readerHandle, timeStamp,
												frame.data, 0, length, keyFrm);
										break;
									case IA:
										result = reader.readNextRemoteAudio(
												readerHandle, timeStamp,
												frame.data, 0, length, keyFrm);
										break;
									}
								} while (!isCancelled()
										&& result == -9);
								readMode = STATUS_READ_NORMAL_FRAME;
								if (result == 0) {
									frame.length = length[0];
									frame.timeStamp = timeStamp[0];
									// 0 is reserved: the video consumer treats a last timestamp of
									// 0 as the state right after a seek.
									if (frame.timeStamp == 0) {
										frame.timeStamp = 1;
									}
									frame.keyFrmFlg = (byte) keyFrm[0];
									if (startTime == -1) {
										startTime = timeStamp[0];
										publishProgress(0);
									}
									if (frame.type == 1) {
										mVideoQueues.put(frame);
									} else {
										mAudioQueues.put(frame);
									}
									// A stream turned off during the read stays at MAX_VALUE
									// instead of being re-enabled here.
									if (streamTimestamps[streamType] != Integer.MAX_VALUE) {
										streamTimestamps[streamType] = timeStamp[0];
									}
									if (seekBar != null
											&& frame.type == 1) {
										// The bar moves only after playback advances more than 1%
										// of its range, e.g. max 59000 gives steps of 590; a max
										// below 100 gives 0, so any advance updates it.
										int lengthPerStep = seekBar.getMax() / 100;
										int currentTime = (int) (frame.timeStamp - startTime);
										int currentMovLength = currentTime
												- seekBar.getProgress();
										if (!seekBar.isPressed()
												&& currentMovLength > lengthPerStep) {
											publishProgress(1,
													Integer.valueOf(currentTime));
										}
									}
								} else {
									if (streamType == IV) {
										// -8: end of the video stream
										if (result == -8) {
											// End of video: the worker waits for both queues to
											// drain so queued frames still play, then returns 0.
											while (!isCancelled()
													&& (!mVideoQueues.isEmpty() || !mAudioQueues.isEmpty())) {
												Thread.sleep(100);
											}
											return 0;
										}
									} else {
										// Any failed audio read turns that stream off; a failed
										// video read other than -8 is simply retried.
										streamTimestamps[streamType] = Integer.MAX_VALUE;
									}
								}
							}
						}
					} catch (Exception ex) {
						ex.printStackTrace();
					}
					// Reached after cancellation or an exception, returning the last reader
					// result.
					return result;
				}

			};
			renderTask.execute();
		}
	}

	public void stop() {
		if (renderTask != null) {
			// Cancelling interrupts a worker blocked in put or sleep; because renderTask is nulled
			// here, onCancelled later does the full release unless start ran again in between.
			renderTask.cancel(true);
			renderTask = null;
		}
	}

	public static AVIStreamRender getInstance(String path) {
		AVIStreamRender render;
		if (instances.containsKey(path)) {
			render = instances.get(path);
		} else {
			render = new AVIStreamRender(path);
			instances.put(path, render);
		}
		return render;
	}

	/**
	 * True from start until stop or the end of the task.
	 */
	public boolean isRending() {
		return renderTask != null;
	}

	/**
	 * Present streams that are on restart at 0 and all others stay at MAX_VALUE, so audio, which
	 * starts off, is read only after setStreamEnable turns it on.
	 */
	private void resetTimestamps() {
		for (int i = 0; i != streamTimestamps.length; i++) {
			if (hasStream(i) && streamTimestamps[i] != Integer.MAX_VALUE) {
				streamTimestamps[i] = 0;
			} else {
				streamTimestamps[i] = Integer.MAX_VALUE;
			}
		}
	}

	public boolean hasStream(int streamType) {
		boolean result = false;
		switch (streamType) {
		case IV:
			result = streamInfo.videoExist;
			break;
		case OA:
			result = streamInfo.localAudioExist;
			break;
		case IA:
			result = streamInfo.remoteAudioExist;
			break;
		}
		return result;
	}

	/**
	 * Returns the stream with the lowest timestamp, preferring video, then the remote audio index
	 * IA, on ties; e.g. IV 400, IA 380, OA MAX gives IA.
	 */
	private int pickNextStream() {
		int result = OA;
		if (streamTimestamps[IV] <= streamTimestamps[IA]) {
			if (streamTimestamps[IV] <= streamTimestamps[OA]) {
				result = IV;
			}
		} else if (streamTimestamps[IA] <= streamTimestamps[OA]) {
			result = IA;
		}
		return result;
	}

	/**
	 * Only type 1 goes to the video queue; both audio types share the audio queue.
	 */
	private byte getFrameType(int streamType) {
		int result = 0;
		switch (streamType) {
		case IV:
			result = 1;
			break;
		case IA:
			result = 6;
			break;
		case OA:
			result = 5;
			break;
		}
		return (byte) result;
	}

	public class FrameBuffer extends Frame {
		private static final long serialVersionUID = -74972443931886721L;

		public FrameBuffer(int length) {
			super();
			this.data = new byte[length];
			this.offset = 0;
			this.length = length;
		}

		/**
		 * Old contents are discarded, which is fine because the caller repeats the read; e.g.
		 * 102400 becomes 204800 bytes.
		 */
		public void expand() {
			this.data = new byte[this.length * 2];
			this.length = this.length * 2;
		}

	}

	/**
	 * A no-op when the target equals the last video timestamp; queued frames are dropped before
	 * and after the direction choice so nothing from before the seek gets decoded.
	 */
	public int setCurrentPos(int offsetTime) {
		int result = 0;
		if (offsetTime != streamTimestamps[IV]) {
			seeking = true;
			if (videoThread != null) {
				videoThread.recycleVideoFrames();
			}
			if (audioThread != null) {
				audioThread.recycleAudioFrames();
			}
			synchronized (reader) {
				if (offsetTime < streamTimestamps[IV]) {
					readMode = STATUS_READ_PREV_KEY_FRAME;
				} else {
					readMode = STATUS_READ_NEXT_KEY_FRAME;
				}
				resetTimestamps();
				if (videoThread != null) {
					videoThread.recycleVideoFrames();
					// Interrupts wake consumers blocked in take or in the pacing sleep, so they
					// return to their loop without a stale frame.
					videoThread.interrupt();
				}
				if (audioThread != null) {
					audioThread.recycleAudioFrames();
					audioThread.interrupt();
				}
				// Cleared before the reader is repositioned so frames read from the new position
				// are decoded.
				seeking = false;
				result = reader.setCurrentPos(readerHandle, offsetTime);
			}
		}
		return result;
	}

	public void setStreamEnable(int streamType, boolean enable) {
		// Enabling sets 0, the lowest value, so that stream is read next; disabling drains the
		// shared audio queue, dropping frames of both audio streams.
		streamTimestamps[streamType] = enable ? 0 : Integer.MAX_VALUE;
		if (!enable && audioThread != null) {
			audioThread.recycleAudioFrames();
		}
	}

	public boolean isStreamTypeEnable(int streamType) {
		return hasStream(streamType)
				&& streamTimestamps[streamType] != Integer.MAX_VALUE;
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		// Seeks only when the drag also started on this bar, then lets the worker resume.
		if (tracking) {
			setCurrentPos(seekBar.getProgress());
			tracking = false;
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		tracking = true;
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
	}

	/**
	 * Each thread field is nulled before the interrupt so the woken consumer sees null and exits
	 * instead of blocking in take again; join waits for its decoder teardown before the reader
	 * closes.
	 */
	private void releaseResources() {
		Thread tmpThread = videoThread;
		if (tmpThread != null) {
			videoThread = null;
			tmpThread.interrupt();
			try {
				tmpThread.join();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		tmpThread = audioThread;
		if (tmpThread != null) {
			audioThread = null;
			tmpThread.interrupt();
			try {
				tmpThread.join();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
			seekBar.setEnabled(false);
		}
		if (reader != null) {
			reader.reader_close(readerHandle);
			reader = null;
			readerHandle = 0;
			streamInfo = null;
		}
		mVideoQueues.clear();
		mAudioQueues.clear();
		mCacheQueues.clear();
	}

	private void resetSurface() {
		if (surfaceView != null) {
			surfaceView.getHolder().removeCallback(surfaceCallback);
			surfaceView.setVisibility(View.INVISIBLE);
			surfaceView.setVisibility(View.VISIBLE);
			surfaceView.getHolder().addCallback(surfaceCallback);
		}
	}

	/**
	 * Pausing makes each consumer wait on its lock at the top of its next loop; resuming notifies
	 * both locks.
	 */
	@Override
	public void onClick(View v) {
		ImageButton button = (ImageButton) v;
		if (isRending()) {
			if (paused) {
				paused = false;
				synchronized (audioLock) {
					audioLock.notify();
				}
				synchronized (videoLock) {
					videoLock.notify();
				}
			} else {
				paused = true;
			}
		}
	}

	/**
	 * lastTimestamp is -1 when no decoder is active and 0 right after frames were recycled by a
	 * seek.
	 */
	class VideoThread extends Thread {

		private static final String THREAD_NAME = "VideoThread";
		private FrameDecoder decoder;
		private volatile long lastDecodeTime;
		private volatile long lastTimestamp = -1;
		private Bitmap bitmap = null;
		private byte[] pixelBuffer;
		/**
		 * Fixed when the thread is created, so a change on the view applies only to the next
		 * playback.
		 */
		private boolean hwDecode = surfaceView.hwDecodeEnable();

		public VideoThread() {
			super("VideoConsumer");
		}

		@Override
		public void run() {
			android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
			while (true) {
				// An empty buffer makes decodeFrame release any decoder created for this playback
				// before the thread ends.
				if (videoThread == null) {
					try {
						decodeFrame(new AVIStreamRender.FrameBuffer(0));
					} catch (Exception ex) {
						ex.printStackTrace();
					}
					return;
				}
				FrameBuffer frame = null;
				if (paused) {
					synchronized (videoLock) {
						try {
							videoLock.wait();
						} catch (InterruptedException e1) {
							e1.printStackTrace();
							// A stop interrupts the wait: back to the loop's check, not into take().
							continue;
						}
					}
				}
				try {
					frame = mVideoQueues.take();
					// The dropped frame still returns to the cache in the finally block.
					if (seeking) {
						continue;
					}
					// Skips the 12-byte header that holds the frame size fields.
					frame.offset += 12;
					frame.length -= 12;
					decodeFrame(frame);
				} catch (Exception ex) {
					ex.printStackTrace();
				} finally {
					if (frame != null) {
						mCacheQueues.offer(frame);
					}
				}
			}
		}

		private void decodeFrame(Frame frame) throws InterruptedException {
			if (frame.length == 0) {
				if (lastTimestamp != -1) {
					lastTimestamp = -1;
					if (!hwDecode) {
						decoder.release();
						decoder = null;
					} else {
						surfaceView.releaseMediaCodec();
					}
				}
			} else {
				if (hwDecode) {
					// The hardware path skips a further 28 bytes before pumping the data.
					frame.offset += 28;
					frame.length -= 28;
				}
				if (lastTimestamp == -1) {
					if (!hwDecode) {
						SharedPreferences sp = PreferenceManager
								.getDefaultSharedPreferences(mContext);
						int defaultDecodeStatus = 1;
						// A stored value of 0 selects H264Decoder; the default 1 or any other
						// value selects VideoDecoder.
						int ffmpegDecode = sp.getInt("ffmpeg_decode_status",
								defaultDecodeStatus);
						if (ffmpegDecode == 0) {
							H264Decoder decoder = new H264Decoder();
							H264FrameDecoder.FrameSize info = decoder.new FrameSize();
							decoder.applyConfig(info);
							this.decoder = decoder;
						} else {
							this.decoder = new VideoDecoder();
							decoder.applyConfig(null);
						}
					} else {
						surfaceView.initMediaCodecs(frame);
					}
					final int width = frame.width;
					final int height = frame.height;
					// Resizing a view must happen on the UI thread, so it is posted there.
					surfaceView.post(new Runnable() {
						@Override
						public void run() {
							surfaceView.setFixedSize(width, height, false);
						}
					});
				}
				if (hwDecode) {
					// Right after a seek lastTimestamp is 0, which sends -1 as the last argument
					// instead of 0.
					if (lastTimestamp == 0) {
						surfaceView.pumpVideoFrame(frame, 0, -1);
					} else {
						surfaceView.pumpVideoFrame(frame, 0, 0);
					}
				} else {
					renderFrame(frame);
					// Sleeps for the timestamp gap minus the wall time since the last frame,
					// treating both as milliseconds; e.g. a 40 gap with 15 elapsed sleeps 25, and
					// the first frame after a seek is not delayed.
					if (lastDecodeTime != 0 && lastTimestamp != 0) {
						long decodeInterval = System.currentTimeMillis()
								- lastDecodeTime;
						long stampInteval = frame.timeStamp - lastTimestamp;
						int sleepTime = (int) (stampInteval - decodeInterval);
						if (sleepTime > 0) {
							Thread.sleep(sleepTime);
						}
					}
					lastDecodeTime = System.currentTimeMillis();
				}
				lastTimestamp = frame.timeStamp;
			}
		}

		private void renderFrame(Frame frame) {
			int[] size = new int[2];
			// Sized once from the first frame at 2 bytes per pixel, e.g. 640x480 gives 614400
			// bytes, then reused.
			if (pixelBuffer == null) {
				pixelBuffer = new byte[frame.width * frame.height * 2];
			}
			if (!(decoder.decode2(frame, pixelBuffer, size) == 0)) {
				return;
			}
			bitmap = surfaceView.acquireBitmap(null, size[0], size[1]);
			if (bitmap != null) {
				ByteBuffer bfPixels = ByteBuffer.wrap(pixelBuffer);
				bitmap.copyPixelsFromBuffer(bfPixels);
				surfaceView.releaseBitmap(null, bitmap);
			}
		}

		/**
		 * Resets pacing state so the next frame is decoded without delay and marked as the first
		 * after a seek.
		 */
		public void recycleVideoFrames() {
			while (true) {
				FrameBuffer frame = mVideoQueues.poll();
				if (frame == null) {
					lastTimestamp = 0;
					lastDecodeTime = 0;
					break;
				}
				mCacheQueues.offer(frame);
			}
		}
	}

	class AudioThread extends Thread {
		
		public AudioThread() {
			super("AudioConsumer");
		}

		@Override
		public void run() {
			android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_AUDIO);
			// Fixed output format: 8000 Hz mono 16-bit PCM on a streaming track of the minimum
			// buffer size.
			int sampleRateInHz = 8000;
			int channelConfig = AudioFormat.CHANNEL_CONFIGURATION_MONO;
			int audioFormat = AudioFormat.ENCODING_PCM_16BIT;
			int bfSize = AudioTrack.getMinBufferSize(sampleRateInHz, channelConfig, audioFormat);
			// No audio is played when the buffer size query fails.
			if (bfSize != AudioTrack.ERROR_BAD_VALUE && bfSize != AudioTrack.ERROR) {
				AudioTrack audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRateInHz, 
						channelConfig, audioFormat, bfSize, AudioTrack.MODE_STREAM);
				CRAudioDecoder decoder = new CRAudioDecoder();
				decoder.createDecoder();
				audioTrack.play();
				// outLen passes this 2048-sample capacity to the decoder and gets back the number
				// of samples produced.
				short []mBufferReuse = new short[1024 * 2];
				while (true) {
					// The thread ends only when releaseResources has nulled the field, freeing the
					// decoder and the track.
					if (audioThread == null) {
						decoder.destroy();
						audioTrack.release();
						return;
					}
					FrameBuffer frame = null;
					if (paused) {
						synchronized (audioLock) {
							try {
								audioLock.wait();
							} catch (InterruptedException e1) {
								e1.printStackTrace();
								// A stop interrupts the wait: back to the loop's check, not into take().
								continue;
							}
						}
					}
					try {
						frame = mAudioQueues.take();
						frame.offset += 12;
						frame.length -= 12;
						int []outLen = new int[]{mBufferReuse.length};
						int nRet = decoder.decode(frame.data, 
								frame.offset, frame.length, 
								mBufferReuse, 0, outLen);
						if (nRet == 0) {
							nRet = audioTrack.write(mBufferReuse, 0, outLen[0]);
							if (nRet != AudioTrack.ERROR_BAD_VALUE  && nRet != AudioTrack.ERROR_INVALID_OPERATION) {
								continue;
							}
						}
					} catch(Exception ex) {
						ex.printStackTrace();
					} finally {
						if (frame != null) {
							mCacheQueues.offer(frame);
						}
					}
				}
			}
		}

		/**
		 * Moves every queued audio buffer back to the cache without playing it.
		 */
		public void recycleAudioFrames() {
			while (true) {
				FrameBuffer frame = mAudioQueues.poll();
				if (frame == null) {
					break;
				}
				mCacheQueues.offer(frame);
			}
		}

	}

	/**
	 * Called on the UI thread with doWork's result: 0 at the end of the video, or the last reader
	 * result.
	 */
	public interface RenderCallback2 {

		void onRenderFinished(AVIStreamRender render, int result);

	}

}
