/*
 * Decodes compressed audio frames and plays them as 8 kHz mono 16-bit PCM through an AudioTrack,
 * and can also record the incoming frames with rebased timestamps. feedAudioData is the entry
 * point. It first rewrites the header timestamp and hands the frame to the StreamRecorder, then
 * queues the payload after the 12-byte header, stamped with its arrival time. A PlaybackThread
 * started by startPlayback polls that queue, decodes each frame, paces writes by the stamps and
 * reports to the PlaybackListener. stopPlayback nulls playbackThread to end the loop, joins the
 * thread, drops the queue and clears the singleton.
 */
package com.selravia.sdk.utils;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import com.selravia.libs.CRAudioDecoder;
import com.selravia.sdk.filemanager.StreamRecorder;
import com.selravia.sdk.net.utils.ByteFileUtils;
import com.selravia.sdk.net.utils.Frame;

import java.util.concurrent.ConcurrentLinkedQueue;

public class AudioPlayer2 {

	/**
	 * Longest sleep used for pacing; a gap of zero or less, or above this, resynchronises
	 * timeOffset instead of sleeping.
	 */
	private final static int  MAX_SYNC_DELAY_MS = 20;
	private final static  int DECODE_BUFFER_SIZE = 2048;
	private static volatile AudioPlayer2 instance = null;
	
	private final static int SAMPLE_RATE = 8000;
	private final static int CHANNEL_CONFIG = AudioFormat.CHANNEL_CONFIGURATION_MONO;
	private final static int AUDIO_FORMAT = AudioFormat.ENCODING_PCM_16BIT;
	/**
	 * Computed once at class load; if it is an error code the playback thread returns at once
	 * without playing.
	 */
	private final static int MIN_BUFFER_SIZE = AudioTrack.getMinBufferSize(SAMPLE_RATE, CHANNEL_CONFIG,
			AUDIO_FORMAT);
	
	private AudioTrack audioTrack;
	private StreamRecorder streamWriter;
	/**
	 * Offset subtracted from header timestamps before recording; 0 means not yet computed, and
	 * setStreamWriter resets it so a new recorder gets its own base.
	 */
	private long lastTimestamp;

	
	public interface PlaybackListener{
		public void onFramePlayed();
		public void onQueueEmpty();
	}
	private PlaybackListener listener;
	/**
	 * Non-null only while playback runs; the playback loop checks it on every pass, so setting it
	 * to null is the stop signal.
	 */
	private volatile Thread playbackThread;
	private ConcurrentLinkedQueue<Frame> frameQueue = null;
	
	/**
	 * The queue is created before the thread starts, so the loop never polls a null queue; calling
	 * this while already playing changes nothing, and it always returns 0.
	 */
	public synchronized int startPlayback(){
		 if(!isPlaying()){
        	 frameQueue = new ConcurrentLinkedQueue<>();
        	 playbackThread = new PlaybackThread();
        	 playbackThread.start();
        	 Thread.yield();
		 }
		 return 0;
	}
	
	public void stopPlayback() {
		Thread theThread = playbackThread;
		if (theThread != null) {
			try {
				// Cleared before the interrupt so the loop condition fails even if no sleep is
				// interrupted; join waits until the thread has released the AudioTrack and the
				// decoder.
				playbackThread = null;
				theThread.interrupt();
				theThread.join();
			} catch (Exception e1) {
				e1.printStackTrace();
			}
		}
		if(frameQueue != null){
			frameQueue.clear();
			frameQueue = null;
		}
		// The next getInstance builds a fresh player, so the listener, the stream writer and the
		// enabled flag start over.
		instance = null;
	}
	
	public boolean isPlaying(){
		return  playbackThread != null ;
	}
	

	/**
	 * Double-checked lazy creation; because instance is volatile, the unlocked first check sees a
	 * fully built object.
	 */
	public static AudioPlayer2 getInstance() {
		if(instance == null){
			synchronized (AudioPlayer2.class) {
				if(instance == null){
					instance = new AudioPlayer2();
				}
			}
		}
		return instance;
	}
	
    class PlaybackThread extends Thread {
        public PlaybackThread() {
            super("OAudioRunnable");
        }
        @Override
        public void run() {
        	android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_AUDIO);
            if (MIN_BUFFER_SIZE == AudioTrack.ERROR_BAD_VALUE || MIN_BUFFER_SIZE == AudioTrack.ERROR) {
    			return;
    		}
            // Each thread run creates its own track and releases it after the loop, so a restart
            // always gets a new AudioTrack.
            if (audioTrack == null) {
    			audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, SAMPLE_RATE, CHANNEL_CONFIG, AUDIO_FORMAT,
    					MIN_BUFFER_SIZE, AudioTrack.MODE_STREAM);
    			audioTrack.play();
    		}
        	
    		CRAudioDecoder decoder = new CRAudioDecoder();
    		decoder.createDecoder();
    		
    		short[] bufferReuse = new short[DECODE_BUFFER_SIZE];//分配的内存大小，至少要等于压缩的内存大小
    		int nRet = -1;
    		long timeOffset = 0;
    		while (playbackThread != null &&  audioTrack != null) {
    			Frame frame = null;
    			// With an empty queue the loop does not wait, so onQueueEmpty fires on every pass
    			// until a frame arrives.
    			if(frameQueue.isEmpty()){
    				PlaybackListener cb = listener;
    				if(cb != null ){
    					cb.onQueueEmpty();
    				}
    			}else{
    				frame = frameQueue.poll();
    			}
    			if(frame != null && frame.length != 0){
    				// outLen carries the buffer capacity into decode and the decoded sample count
    				// back out, which bounds the write below.
    				int[] outLen = new int[1];
    				outLen[0] = bufferReuse.length;
    				nRet = decoder.decode(frame.data, frame.offset, frame.length, bufferReuse, 0, outLen);
    				if (nRet == 0) {
						// timeOffset maps a frame stamp onto the current clock. For example, stamp
						// 1020 with timeOffset 5 at now 1010 sleeps 15 ms; a result of 0 or less,
						// or above 20, sets timeOffset = now - stamp so later frames are paced
						// from this one.
						long sleepTime = frame.timeStamp + timeOffset - System.currentTimeMillis();
						if(sleepTime > 0 && sleepTime <= MAX_SYNC_DELAY_MS){//防止Idle耗光时间
							try {
								Thread.sleep(sleepTime);
							} catch (InterruptedException e) {
								e.printStackTrace();
								// An interrupt from stopPlayback during the sleep ends the loop,
								// and this frame is not written.
								break;
							}
						}else{
							timeOffset = System.currentTimeMillis() - frame.timeStamp;
						}
						audioTrack.write(bufferReuse, 0, outLen[0]);
						PlaybackListener decodeCallback = listener;
						if(decodeCallback != null ){
							decodeCallback.onFramePlayed();
						}
					}
    			}
    		}
    		if(audioTrack != null){
    			audioTrack.release();
    			audioTrack = null;
    		}
    		if(decoder != null){
    			decoder.destroy();
    		}
    		super.run();
        }

    }

	public void feedAudioData(byte[] data, int offset, int length) {
		StreamRecorder streamWriter = this.streamWriter;
		if (streamWriter != null) {
			// set PTS zero
			if (lastTimestamp == 0) {
				// On the first recorded frame, base = header stamp minus the recorder's last stamp
				// of type 1. For example, header 5000 and recorder 200 give 4800, so this frame is
				// recorded as 200. While the recorder returns 0, no frame is recorded.
				final long tmOff = streamWriter.getLastTimestamp((byte) 1);
				if (tmOff != 0) {
					long tm = ByteFileUtils.readUnsignedInt(data, offset + 4, true);
					lastTimestamp = tm - tmOff;
				}
			}
			if (lastTimestamp != 0) {
				final long timeStamp = ByteFileUtils.readUnsignedInt(data, offset + 4, true);
				final long fixedTimeStamp = timeStamp - lastTimestamp;
				// Overwrites the caller's array in place, truncated to 32 bits; the playback frame
				// below skips these header bytes.
				ByteFileUtils.writeIntBytes((int) fixedTimeStamp, true, data, offset + 4);
				streamWriter.writeFrame((byte) 3, data, offset, length);
			}
		}
		
		// Playback frames are stamped with their wall-clock arrival time.
		final long arrivalTime = System.currentTimeMillis();
		if (enabled && isPlaying()) {
			// skip the 12-byte frame header
			final Frame frame = new Frame(data, offset + 12, length - 12);
			// The playback stamp is the arrival time, not the header time, so pacing follows
			// arrival gaps.
			frame.timeStamp = arrivalTime;
			frameQueue.offer(frame);
		}
	}
	
	public StreamRecorder getStreamWriter() {
		return streamWriter;
	}
	
	public void setStreamWriter(StreamRecorder sw) {
		streamWriter = sw;
		lastTimestamp = 0;
	}

	public volatile boolean enabled = true;

	/**
	 * Drops queued frames, and feedAudioData queues nothing until resume; the playback thread
	 * keeps running.
	 */
	public void pause() {
		enabled = false;
		if(frameQueue != null ){
			frameQueue.clear();
		}
	}
	
	public void resume() {
		enabled = true;
	}

	public void setPlaybackListener(PlaybackListener callback) {
		listener = callback;
	}

}
