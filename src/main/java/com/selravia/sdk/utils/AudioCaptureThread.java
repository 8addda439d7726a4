/*
 * Captures 8 kHz mono 16-bit PCM on one background thread, encodes it one frame at a time, and
 * sends each encoded frame to network clients, data channels and an optional stream recorder.
 * startEncoding creates the thread. run then reads one encoder frame of samples, encodes it and
 * paces each pass to about FRAME_MS, and sendFrame picks the buffer and delivers it. The thread
 * field is also the stop signal that every loop polls, while running only controls whether encoded
 * frames are sent.
 */
package com.selravia.sdk.utils;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Process;
import android.util.Log;

import com.selravia.libs.CRAudioEncoder;
import com.selravia.sdk.base.BaseApplication;
import com.selravia.sdk.filemanager.StreamRecorder;
import com.selravia.sdk.net.DataChannel;
import com.selravia.sdk.net.Dc7Client;
import com.selravia.sdk.net.Packet;
import com.selravia.sdk.net.utils.ByteOrderUtils;
import com.selravia.sdk.net.utils.Frame;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class AudioCaptureThread implements Runnable {
	private final static String TAG = "IAudioRunnable";

	/**
	 * Volatile so that the double-checked locking in getInstance publishes a fully constructed
	 * object.
	 */
	private static volatile AudioCaptureThread instance = null;
	protected StreamRecorder streamWriter;
	/**
	 * 音频采集参数
	 */
	private AudioManager audioManager;
	/**
	 * startEncoder and stopThread reset this to 0, and sendFrame pre-increments it, so the first
	 * frame sent after a start is numbered 1.
	 */
	private int frameSeq;
	// 采样频率
	private static final int SAMPLE_RATE = 8000;
	// 声道配置
	private static final int CHANNEL_CONFIG = AudioFormat.CHANNEL_CONFIGURATION_MONO;
	// 音频格式
	private static final int AUDIO_FORMAT = AudioFormat.ENCODING_PCM_16BIT;
	// 最小录音 buf
	private static final int MIN_BUFFER_SIZE = AudioRecord.getMinBufferSize(SAMPLE_RATE, CHANNEL_CONFIG, AUDIO_FORMAT);
	/**
	 * Target length of one loop pass. If reading and encoding took 7 ms, run sleeps the remaining
	 * 13 ms.
	 */
	private static final int FRAME_MS = 20;
	private static final int ENCODED_BUFFER_SIZE = 1024;

	private int algId;
	/**
	 * Non-null while capture is active. run, its inner read loop and the wait after a rebuild all
	 * poll it, and setting it to null is what ends them.
	 */
	private volatile Thread thread;
	private AudioRecord audioRecord = null;
	private int audioSource = MediaRecorder.AudioSource.MIC;
	/**
	 * When false, encoded frames are dropped but capture goes on, so resumeRecording continues on
	 * the same thread and recorder.
	 */
	private volatile boolean running = true;
	/**
	 * Reused for every frame and passed to Frame.data by reference, so the next encode overwrites
	 * what the last frame pointed at.
	 */
	public byte[] encodedBuffer = new byte[ENCODED_BUFFER_SIZE];
	/**
	 * Single-element in/out slot: run writes the capacity here before encoding, then reads the
	 * encoder's result back as the frame length.
	 */
	public int[] encodedLength = new int[1];

	/**
	 * When false, sendFrame packs the frame for no client and falls back to
	 * Dc7Client.buildFrameBuffer.
	 */
	private boolean sendFlag = true;

	protected List<DataChannel> channels = new ArrayList<DataChannel>();

	public static AudioCaptureThread getInstance() {
		if (instance == null) {
			synchronized (AudioCaptureThread.class) {
				if (instance == null) {
					instance = new AudioCaptureThread();
				}
			}
		}
		return instance;
	}

	private AudioCaptureThread() {
	}

	public void setStreamWriter(StreamRecorder sw) {
		this.streamWriter = sw;
	}

	public StreamRecorder getStreamWriter() {
		return streamWriter;
	}

	@Override
	public void run() {
		// Fetched only once the thread starts, so enableBluetoothSco does nothing until run has
		// begun.
		audioManager = (AudioManager) BaseApplication.appContext.getSystemService(Context.AUDIO_SERVICE);
		Process.setThreadPriority(Process.THREAD_PRIORITY_AUDIO);
		setupAudioRecord();
		if (audioRecord != null) {
			CRAudioEncoder encoder = new CRAudioEncoder();
			encoder.setAlgorithm(algId);
			// Samples per frame come from the encoder's table entry for algId; startEncoding
			// always selects entry 5.
			int pcmLen = CRAudioEncoder.FRAME_SIZE_TABLE[algId];
			int len;
			short[] pcm = new short[pcmLen];
			long startTime;
			long sleepTime;
			int clen;

			while (thread != null) {
				len = 0;
				startTime = System.currentTimeMillis();
				// A read may return fewer samples than asked for, so partial reads build up at
				// offset len until the frame is full or capture stops.
				while (len != pcmLen && thread != null) {
					enableBluetoothSco();
					clen = audioRecord.read(pcm, len, pcmLen - len);
					// A negative result is an error code, so the recorder is released and rebuilt.
					// If the rebuild fails, the encoder is released and thread is cleared, so
					// isRunning reports false.
					if (clen < 0) {
						audioRecord.release();
						audioRecord = null;
						setupAudioRecord();
						if (audioRecord == null) {
							Log.e(TAG, "trySetupAudioRecord() fail!");
							encoder.release();
							thread = null;
							return;
						} else {
							// wait until the recreated recorder is initialized
							while (thread != null) {
								if (audioRecord.getState() == AudioRecord.STATE_INITIALIZED) {
									break;
								} else {
									try {
										Thread.sleep(2);
									} catch (InterruptedException e) {
										e.printStackTrace();
									}
								}
							}
						}
						try {
							Thread.sleep(2);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						// len is kept, so samples already read into this frame survive the retry.
						continue;
					}
					len += clen;
				}

				int encodeResult = -1;
				// Frames whose samples all equal 0, as reported by allShortsEqual, are not
				// encoded; encodeResult stays -1 and nothing is sent for them.
				if (thread != null && !ByteOrderUtils.allShortsEqual(pcm, 0, pcmLen, 0)) {
					// Reset every time because encode leaves the output length in this slot.
					encodedLength[0] = ENCODED_BUFFER_SIZE;
					encodeResult = encoder.encode(pcm, 0, pcmLen, encodedBuffer, 0, encodedLength);
					if (encodeResult != 0) {
						encodedLength[0] = 0;
					}
				}
				if (running && thread != null) {
					if (encodeResult == 0) {
						Frame frame = new Frame();
						frame.timeStamp = System.currentTimeMillis();
						frame.data = encodedBuffer;
						frame.offset = 0;
						frame.length = encodedLength[0];
						frame.keyFrmFlg = (byte) 1;
						frame.type = Frame.TYPE_AUDIO;
						sendFrame(frame);
					}
				}
				// Time left in the FRAME_MS period; if the pass ran over, there is no sleep.
				sleepTime = FRAME_MS - (System.currentTimeMillis() - startTime);
				if (sleepTime > 0) {
					try {
						Thread.sleep(sleepTime);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}

			// Teardown runs on the capture thread after the loop sees thread cleared, which is why
			// stopThread joins before it returns.
			if (encoder != null) {
				encoder.release();
			}
			if (audioRecord != null) {
				audioRecord.stop();
				audioRecord.release();
				audioRecord = null;
			}
		} else {
			Log.e(TAG, "trySetupAudioRecord() fail!");
			thread = null;
		}
	}

	public int startEncoding() {
		return startEncoder(5);
	}

	/**
	 * Creates the thread only if none exists, but always resets frameSeq and running. Calling it
	 * while capture is live therefore resumes sending and restarts numbering. algId is stored
	 * before the thread starts so that run picks it up.
	 */
	private int startEncoder(int algId) {
		this.algId = algId;
		if (thread == null) {
			synchronized (AudioCaptureThread.class) {
				if (thread == null) {
					thread = new Thread(this, getClass().getName());
					thread.start();
				}
			}
		}
		frameSeq = 0;
		running = true;
		return 0;
	}

	/**
	 * Clears thread first so every loop in run exits, interrupts to cut short any sleep, and joins
	 * so the recorder and encoder are released before it returns. Clearing instance makes the next
	 * getInstance build a new object.
	 */
	public void stopThread() {
		Thread theThread = thread;
		thread = null;
		if (theThread != null) {
			try {
				theThread.interrupt();
				theThread.join();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		frameSeq = 0;

		instance = null;
	}

	public boolean isRunning() {
		return thread != null;
	}

	public void pauseRecording() {
		running = false;
	}

	public void resumeRecording() {
		running = true;
	}

	/**
	 * Stamps the sequence number, then walks iaStack. Every client allowed by canSend while
	 * sendFlag is set packs the frame, and the last such packet is used. If there is no packet or
	 * the stack is empty, a generic buffer is built.
	 */
	private void sendFrame(Frame frame) {
		try {
			Packet packet = null;
			frame.channels = ++frameSeq;
			TalkStateManager audioResManager = TalkStateManager.getInstance();
			ByteBuffer bf;
			if (!audioResManager.iaStack.isEmpty()) {
				for (int i = 0; i < audioResManager.iaStack.size(); i++) {
					Dc7Client dc7 = audioResManager.iaStack.get(i);
					if (audioResManager.canSend(dc7) && sendFlag) {
						packet = Dc7Client.packFrame(frame, audioResManager.iaStack.get(i));
					}
				}
				if (packet != null) {
					bf = packet.buffer;
				} else {
					bf = Dc7Client.buildFrameBuffer(frame);
				}
			} else {
				bf = Dc7Client.buildFrameBuffer(frame);
			}

			if (!channels.isEmpty()) {
				// Limit and position are restored after each channel so every channel gets the
				// same window of the buffer, whatever sendPayload does to them.
				int lim = bf.limit();
				int pos = bf.position();
				for (DataChannel channel : channels) {
					channel.sendPayload(bf);
					bf.limit(lim);
					bf.position(pos);
				}
			}
			StreamRecorder sw = streamWriter;
			if (sw != null) {
				// Writes the backing array from byte 8 up to its capacity, using capacity rather
				// than limit as the end.
				sw.writeFrame((byte) 2,
						bf.array(),
						8,
						bf.capacity() - 8);
			}

		} catch (Exception e) {
			e.printStackTrace();
			// Sets the capture thread's interrupt flag, so its next Thread.sleep throws and the
			// exception is caught in run.
			Thread.currentThread().interrupt();
		}
	}

	public void setSendFlag(boolean sendFlag) {
		this.sendFlag = sendFlag;
	}

	public boolean isSending() {
		return sendFlag ;
	}
	
	public void addChannel(DataChannel channel) {
		channels.add(channel);
	}
	
	public void removeChannel(DataChannel channel) {
		channels.remove(channel);
	}

	/**
	 * Called before every read. It acts only when a Bluetooth headset is connected and SCO is off:
	 * it switches to communication mode and starts SCO.
	 */
	public void enableBluetoothSco() {
		if (audioManager != null && TalkStateManager.isBluetoothHeadsetConnected() && !audioManager.isBluetoothScoOn()) {
			audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
			audioManager.setBluetoothScoOn(true);
			audioManager.startBluetoothSco();
		}
	}

	/**
	 * Builds and starts the recorder only when none exists. Argument and state exceptions are
	 * printed, and run checks audioRecord for null to detect failure.
	 */
	private void setupAudioRecord() {
		try {
			if (audioRecord == null) {
				enableBluetoothSco();
				audioRecord = new AudioRecord(audioSource, SAMPLE_RATE, CHANNEL_CONFIG, AUDIO_FORMAT, MIN_BUFFER_SIZE);
				audioRecord.startRecording();
			}
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		}
	}
}
