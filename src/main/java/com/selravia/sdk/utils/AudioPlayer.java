/*
 * Streams one InputAudio through a background StreamFetcher and hands each received buffer to the
 * AudioPlayer2 singleton for playback. Status reports with a nonzero size go to the registered
 * callback as an error code, while a zero-size status of 3 sets TalkStateManager's audio mode to
 * 2. play does nothing while a fetcher is held, and stop clears the callback before shutting the
 * fetcher down so late errors are dropped.
 */
package com.selravia.sdk.utils;

import android.os.Process;

import com.selravia.sdk.callbacks.NetStatusCallback;
import com.selravia.sdk.net.BaseChannel;
import com.selravia.sdk.net.NetClient;
import com.selravia.sdk.net.StreamFetcher;
import com.selravia.sdk.res.ClientRes;
import com.selravia.sdk.res.InputAudio;

import java.nio.ByteBuffer;

public class AudioPlayer {
	
	private AudioPlayerCallback callback;
	public static interface AudioPlayerCallback{
		public static final int QUIT = 0;
		public static final int SUSPEND = 1;
		public static final int CONTINUE = 2;
		
		public int onPlayError(AudioPlayer player, int errorCode);
	}
	
	private StreamFetcher player;
	public boolean isPlaying(){
		// True for as long as a fetcher reference is held, until stop clears it, even if the
		// fetcher thread has already ended.
		if(player!=null) return true; else return false;
	}
	public void play(NetClient client, InputAudio ia){
		if(isPlaying()) return;
		
		player = new StreamFetcher(client, ia){
			@Override
			public void run(){
				Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
				super.run();
			}			
		};
		player.setStatusCallback(new NetStatusCallback(){
			@Override
			public int onStatusFetched(ClientRes res, byte status, int size) {
				try {
					if(size != 0) {
						// Read once into a local so a concurrent stop, which nulls the field,
						// cannot null it between the check and the call.
						AudioPlayerCallback cb = callback;
						if(cb!=null)
							cb.onPlayError(AudioPlayer.this, size);
					} else {
						if(status == 3){
							TalkStateManager.getInstance().updateAudioMode(2);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				return 0;
			}			
		});
						
		player.setDataCallback(player.new ChannelCallback(){
			@Override
			public int onData(BaseChannel channel, ByteBuffer data) {

				try {
					AudioPlayer2 audio = AudioPlayer2.getInstance();
					// position and remaining limit the copy to the unread bytes of the backing
					// array.
					audio.feedAudioData(data.array(), data.position(), data.remaining());
				} catch (Exception e) {
					e.printStackTrace();
				}
				return 0;
			}			
		});
		player.start();	
	}
	
	public void stop(){
		callback = null;
		StreamFetcher player2 = player;
		if(player2!=null){
			player = null;
			player2.shutdown();
		}
	}
	
	public void setCallback(AudioPlayerCallback callback){
		this.callback = callback;
	}
}
