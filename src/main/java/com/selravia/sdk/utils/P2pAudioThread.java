/*
 * Runs point-to-point audio call signalling on its own looper thread. The public send methods pack
 * their arguments into Messages, and P2pHandler carries out the matching NetClient call on that
 * thread, off the caller's thread. startAndWait must run before any send method, because the
 * handler is only created in onLooperPrepared and each send method dereferences it. For MSG_START,
 * the thread requests a token for the peer's first "OA" child, starts push mode, reports the
 * result back, and on success starts push mode on its own unit. A failure is passed to
 * P2pStateCallback.onError.
 */
package com.selravia.sdk.utils;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.selravia.sdk.net.NetClient;
import com.selravia.sdk.res.DomainNode;
import com.selravia.sdk.res.OutputAudio;
import com.selravia.sdk.res.PeerUnit;
import com.selravia.sdk.team.TeamManager;

import java.lang.ref.WeakReference;

public class P2pAudioThread extends HandlerThread {
	private NetClient client;
	private DomainNode domainNode;
	/**
	 * Set on the looper thread and read by callers; it is volatile so the wait loop in
	 * startAndWait sees it. It is null before start and after quit.
	 */
	public volatile P2pHandler handler;
	private String selfPuid;
	private String otherPuid;
	private String p2pType = "AudioP2P";
	/**
	 * Message codes switched on in handleMessage, so each value must stay distinct, including
	 * MSG_START (2) and MSG_ACCEPT (6) declared below.
	 */
	public static final int MSG_CONNECT = 0;
	public static final int MSG_DISCONNECT = 1;
	public static final int MSG_ACCEPT = 6;
	public static final int MSG_QUIT = -1;

	// P2P call state
	public static final int STATE_STOPPED = 0;
	public static final int STATE_DIALING = 1;
	public static final int STATE_RINGING = 2;
	public static final int STATE_CONNECTED = 3;

	public static final int RESULT_BUSY = 1;
	public static final int RESULT_TIMEOUT = 2;
	public static final int RESULT_REJECTED = 3;
	public static final long TIMEOUT_MS = 30000;
	public static final int MSG_START = 2;
	private P2pStateCallback stateCallback;

	private boolean caller = false;

	public P2pAudioThread(DomainNode domainNode, NetClient client, String otherpuid, String p2pType, boolean isCaller) {
		super("P2PHandlerThread");
		this.domainNode = domainNode;
		this.client = client;
		// Read once at construction; a later change to TeamManager.currentPuid does not reach this
		// thread.
		selfPuid = TeamManager.currentPuid;
		otherPuid = otherpuid;
		this.p2pType = p2pType;
		this.caller = isCaller;
	}

	public void setStateCallback(P2pStateCallback callback) {
		stateCallback = callback;
	}

	/**
	 * Prepare the loop and create the Handler instance. After quiting, the
	 * handler reference set to null.
	 */
	@Override
	protected void onLooperPrepared() {
		super.onLooperPrepared();
		handler = new P2pHandler(this);
		// Notifies on the thread object, the same monitor startAndWait waits on, to wake it once
		// the handler exists.
		synchronized (this) {
			notify();
		}
	}

	@Override
	public boolean quit() {
		// Cleared before the looper stops, so send methods called afterwards find no handler.
		handler = null;
		return super.quit();
	}

	public void startAndWait() {
		super.start();
		synchronized (this) {
			 // If the looper is already prepared before the lock is taken, the loop skips the wait
			 // entirely.
			 while (handler == null){ // NOTE: must use while!
			 try {
			 wait();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	public void sendConnect(String cuid, String puid) {
		Message msg = handler.obtainMessage(MSG_CONNECT);
		Bundle data = new Bundle();
		data.putString("CUID", cuid);
		data.putString("PUID", puid);
		msg.setData(data);
		msg.sendToTarget();
	}

	public void sendDisconnect(String cuid, String puid) {
		Message msg = handler.obtainMessage(MSG_DISCONNECT);
		Bundle data = new Bundle();
		data.putString("CUID", cuid);
		data.putString("PUID", puid);
		msg.setData(data);
		msg.sendToTarget();
	}

	public void sendAccept(String cuid, String puid, boolean accept) {
		Message msg = handler.obtainMessage(MSG_ACCEPT);
		Bundle data = new Bundle();
		data.putString("CUID", cuid);
		data.putString("PUID", puid);
		data.putBoolean("Accepted", accept);
		msg.setData(data);
		msg.sendToTarget();
	}

	public void sendQuit() {
		Message msg = handler.obtainMessage(MSG_QUIT);
		msg.sendToTarget();
	}

	public void sendStart(String cuid, String puid) {
		Message msg = handler.obtainMessage(MSG_START);
		Bundle data = new Bundle();
		data.putString("CUID", cuid);
		data.putString("PUID", puid);
		msg.setData(data);
		msg.sendToTarget();
	}

	private void negotiateCall(String cuid, String puid) {
		try {
			// Throws if the peer unit or its "OA" child is absent; the catch below only logs it,
			// and no callback fires.
			OutputAudio oa = (OutputAudio) ((PeerUnit) domainNode.findById(PeerUnit.generateId(otherPuid))).getChildren("OA").get(0);
			String[] tokenValues = new String[3];
			if (client != null) {
				// tokenValues is passed as the single row of the token array, and the same array
				// is then given to both startTalkPushMode calls.
				int result = client.requestTokens(oa.getDomainRoad(), 1, new String[][] { tokenValues });
				if (result == 0) {
					result = NetClient.startTalkPushMode(client, oa, tokenValues);
				}

				// Feedback goes to the server with the result whether it is zero or an error code.
				NetClient.startP2PTalkFeedback(client, cuid, result, puid);

				if (result == 0) {
					if (selfPuid != null) {
						PeerUnit thisPU = (PeerUnit) domainNode.findById(PeerUnit.generateId(selfPuid));
						if (thisPU != null) {
							OutputAudio oa1 = (OutputAudio) thisPU.getChildren("OA").get(0);
							NetClient.startTalkPushMode(client, oa1, tokenValues);
						}
					}
				} else {
					P2pStateCallback callback = stateCallback;
					if (callback != null) {
						callback.onError(result);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@SuppressLint("HandlerLeak")
	public class P2pHandler extends Handler {

		private WeakReference<P2pAudioThread> threadRef;

		public P2pHandler(P2pAudioThread thread) {
			threadRef = new WeakReference<P2pAudioThread>(thread);
		}

		@Override
		public void handleMessage(Message msg) {
			// Messages are dropped once the thread object has been collected.
			P2pAudioThread p2p = threadRef.get();
			if (p2p != null) {
				super.handleMessage(msg);
				switch (msg.what) {
				case MSG_CONNECT:
					String cuid = msg.getData().getString("CUID");
					String puid = msg.getData().getString("PUID");
					NetClient.startP2PTalk(client, cuid, puid, p2pType);

					break;
				case MSG_DISCONNECT:
					cuid = msg.getData().getString("CUID");
					puid = msg.getData().getString("PUID");
					NetClient.stopP2PTalk(client, cuid, puid);
					break;
				case MSG_QUIT:
					// Quits from inside the handler; the looper ends after this message returns.
					p2p.quit();
					
					break;
				case MSG_START:
					cuid = msg.getData().getString("CUID");
					puid = msg.getData().getString("PUID");
					p2p.negotiateCall(cuid, puid);

					break;
				case MSG_ACCEPT:
					cuid = msg.getData().getString("CUID");
					puid = msg.getData().getString("PUID");
					boolean accept = msg.getData().getBoolean("Accepted");
					NetClient.respondP2PTalk(client, cuid, puid, accept);

					break;
				}
			}
		}
	}

	/**
	 * Runs on whatever thread calls it, not on the looper, and reports STATE_CONNECTED whether or
	 * not this side is the caller.
	 */
	public void notifyConnected() {
		P2pStateCallback callback = stateCallback;
		if (callback != null) {
			if (caller) {
			}
			callback.onStateChanged(STATE_CONNECTED);
		}
	}

	public interface P2pStateCallback {
		public void onStateChanged(int state);

		public void onError(int result);
	}
}
