/*
 * Runs one background StreamFetcher carrying audio for an OutputAudio in Call or Talk mode, with
 * the stream name chosen by mode. In Talk mode, received buffers go to the AudioPlayer2 singleton;
 * in Call mode they are dropped. A zero-size status of 3 sets TalkStateManager's audio mode to 2
 * and registers the fetcher's session there; stopRend removes that session before shutdown.
 * Nonzero status sizes go to the render callback, which startCall and startTalk set and stopRend
 * clears.
 */
package com.selravia.sdk.utils;

import android.os.Process;

import com.selravia.sdk.callbacks.NetStatusCallback;
import com.selravia.sdk.net.BaseChannel;
import com.selravia.sdk.net.NetClient;
import com.selravia.sdk.net.StreamFetcher;
import com.selravia.sdk.res.ClientRes;
import com.selravia.sdk.res.OutputAudio;

import java.nio.ByteBuffer;

public class OAManager  {
	
	private static final String logTag = "OAManager"; 
	
	private volatile OutputAudio outputAudio;
	protected volatile OAManagerRenderCallback renderCallback;
	public static interface OAManagerRenderCallback{		
		public int onRendError(OAManager rend, int errorSize);
		public long getLatestTimestamp();
	}
	
	public boolean isRending(){
		if(renderer!=null) return true; else return false;
	}
	
	public boolean isCall(){
        // Copies the volatile field once so the null check and the mode read see the same object.
        OutputAudio  oa= outputAudio;
        return isRending() && oa!=null && oa.rendMode==OutputAudio.RenderMode.Call;
    }
	
	public boolean isTalk(){
		OutputAudio oa = outputAudio; 
		return isRending() && oa!=null && oa.rendMode==OutputAudio.RenderMode.Talk;
    }
	
    private volatile StreamFetcher renderer;    
    public void stopRend(){
    	// Clearing the callback first stops forwarding status reports during shutdown, and nulling
    	// the field before shutdown makes isRending false at once.
    	renderCallback = null;
		StreamFetcher renderer2 = renderer;
		if(renderer2!=null){
			renderer = null;			
			TalkStateManager resManager = TalkStateManager.getInstance();
			resManager.removeIa(renderer2.getSession());
			renderer2.shutdown();
		}
    }
    

    public void startCall(NetClient client, OutputAudio oa, OAManagerRenderCallback renderCallback){
    	// The callback is replaced even when a stream is already running, because startRend then
    	// returns without starting another.
    	this.renderCallback = renderCallback;
    	startRend(client, oa, OutputAudio.RenderMode.Call);
    }
    
    
	public void startRend(NetClient client, OutputAudio oa, final OutputAudio.RenderMode mode)
	{
		if(isRending()) return;
    	
		// The mode is written onto the caller's OutputAudio, where isCall and isTalk read it back.
		oa.rendMode = mode;
		outputAudio = oa;
		String streamName = null;
		switch(mode){
		case Call:
			streamName="mpu_ia";
			break;
		case Talk:
			streamName="mpu_talk";
			break;
		default:
			break;
		}
		
		// Kept in a final local because the status callback needs this fetcher's session even
		// after stopRend has nulled the field.
		final StreamFetcher fetcher = renderer = new StreamFetcher(client, oa, streamName){
			@Override
			public void run(){
				Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
				super.run();
			}			
		};
		renderer.setDataCallback(renderer.new ChannelCallback(){
			@Override
			public int onData(BaseChannel channel, ByteBuffer data) {
				// in call mode the received audio is not played locally
				if (mode!=OutputAudio.RenderMode.Call){
					AudioPlayer2 audio = AudioPlayer2.getInstance();
					audio.feedAudioData(data.array(), data.position(), data.remaining());
				}
				return 0;
			}			
		});
		renderer.setStatusCallback(new NetStatusCallback(){
			@Override
			public int onStatusFetched(ClientRes res, byte status, int size) {				
				if(size != 0) {
					OAManagerRenderCallback cb = renderCallback;
					if(cb!=null)
						cb.onRendError(OAManager.this, size);
				} else {
					if(status == 3){						
						
						TalkStateManager audioResManager = TalkStateManager.getInstance();
						audioResManager.updateAudioMode(2);
						audioResManager.pushIa(fetcher.getSession());
					}
				}
				return 0;
			}			
		});
		renderer.start();
	}    
	
	public void startTalk(NetClient client, OutputAudio oa, OAManagerRenderCallback renderCallback){
		this.renderCallback = renderCallback;
		startRend(client, oa, OutputAudio.RenderMode.Talk);
    }
}
