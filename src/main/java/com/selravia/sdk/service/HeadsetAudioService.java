/*
 * Tracks headset audio routing. A receiver registered in onCreate and removed in onDestroy listens
 * for Bluetooth headset audio and connection changes, SCO state updates and wired headset plug
 * events. Each event either adjusts the AudioManager mode and Bluetooth SCO, or records through
 * TalkStateManager whether a headset route is in use. useWiredHeadset and useSpeakerRoute are the
 * two paths that update TalkStateManager. On create, the service also starts SCO if Bluetooth A2DP
 * is already on.
 */
package com.selravia.sdk.service;

import android.app.Service;
import android.bluetooth.BluetoothHeadset;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.IBinder;
import android.util.Log;

import com.selravia.sdk.utils.TalkStateManager;

public class HeadsetAudioService extends Service {

	private final String logTag = "BluetoothHeadsetService";

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(BluetoothHeadset.ACTION_AUDIO_STATE_CHANGED);
		intentFilter.addAction(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED);
		intentFilter.addAction(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED);
		intentFilter.addAction(Intent.ACTION_HEADSET_PLUG);
		// Receives Bluetooth headset, SCO and wired plug events until onDestroy.
		registerReceiver(headsetReceiver, intentFilter);
		startBluetoothScoIfAvailable();
	}

	@Override
	public void onDestroy() {
		unregisterReceiver(headsetReceiver);
		super.onDestroy();
	}

	/**
	 * The receiver is created with the instance, so it already exists when onCreate registers it.
	 */
	private BroadcastReceiver headsetReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			final AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
			if (action.equals(BluetoothHeadset.ACTION_AUDIO_STATE_CHANGED)) {
				// STATE_AUDIO_DISCONNECTED（关闭蓝牙之后的状态），STATE_AUDIO_CONNECTED（打开蓝牙的状态）
				int extraData = intent.getIntExtra(BluetoothHeadset.EXTRA_STATE, -1);
				// A missing extra gives -1, which matches neither state and is only logged.
				if (extraData == BluetoothHeadset.STATE_AUDIO_CONNECTED) {
					enableBluetoothSco(audioManager);
				} else if (extraData == BluetoothHeadset.STATE_AUDIO_DISCONNECTED) {
					disableBluetoothSco(audioManager);
				}
				Log.d(logTag, "ACTION_AUDIO_STATE_CHANGED " + extraData);

			} else if (action.equals(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED)) {
				// STATE_DISCONNECTED（关闭蓝牙时的状态），STATE_CONNECTED（打开蓝牙时的状态）
				int extraData = intent.getIntExtra(BluetoothHeadset.EXTRA_STATE, -1);
				switch (extraData) {
					case BluetoothHeadset.STATE_CONNECTED:
						Log.v(logTag, "Receive BluetoothScoOn audioManager STATE_CONNECTED " + audioManager.isBluetoothScoOn() + " "
								+ audioManager.getMode());
						// A connected headset forces communication mode and requests SCO; routing
						// in TalkStateManager is left to the SCO and audio-state branches.
						audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
						audioManager.setBluetoothScoOn(true);
						audioManager.startBluetoothSco();
						break;
					case BluetoothHeadset.STATE_DISCONNECTED:
						Log.v(logTag, "Receive BluetoothScoOn audioManager STATE_DISCONNECTED " + audioManager.isBluetoothScoOn() + " "
								+ audioManager.getMode());
						audioManager.setMode(AudioManager.MODE_NORMAL);
						audioManager.setBluetoothScoOn(false);
						audioManager.stopBluetoothSco();
						// Clears the headset flag that TalkStateManager set while it was connected.
						useSpeakerRoute(audioManager);
						break;
				}
				Log.d(logTag, "ACTION_CONNECTION_STATE_CHANGED " + intent.getIntExtra(BluetoothHeadset.EXTRA_STATE, -1));

			} else if (action.equals(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED)) {
				// Only a connected SCO state is handled; other SCO states are ignored here.
				int audio_state = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, -1);
				if (audio_state == AudioManager.SCO_AUDIO_STATE_CONNECTED) {
					enableBluetoothSco(audioManager);
					Log.d(logTag, "ACTION_SCO_AUDIO_STATE_UPDATED");
				}

			} else if (action.equals(Intent.ACTION_HEADSET_PLUG)) {
				// The plug broadcast's state extra is 0 for unplugged and 1 for plugged. A missing
				// extra gives -1 and reaches the default branch.
				int extraData = intent.getIntExtra("state", -1);
				switch (extraData) {
					case 0:
						useSpeakerRoute(audioManager);
						Log.d(logTag, "Headset is unplugged");
						break;
					case 1:
						useWiredHeadset(audioManager);
						Log.d(logTag, "Headset is plugged");
						break;
					default:
						Log.d(logTag, "I have no idea what the headset state is");
				}
			}
		}
	};

	/**
	 * 打开蓝牙耳机的APP打开了蓝牙sco
	 * 
	 * @param audioManager
	 */
	private void enableBluetoothSco(final AudioManager audioManager) {
		// 设为MODE_IN_COMMUNICATION
		audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
		// Bluetooth SCO reuses the wired-headset path, so both set the same headset state in
		// TalkStateManager.
		useWiredHeadset(audioManager);
	}

	/**
	 * Returns to normal mode and, unless a wired headset is still on, clears the headset flag.
	 */
	private void disableBluetoothSco(final AudioManager audioManager) {
		audioManager.setMode(AudioManager.MODE_NORMAL);
		useSpeakerRoute(audioManager);
	}

	private void useWiredHeadset(final AudioManager audioManager) {
		// The headset flag is set before updateAudioMode is called with -1.
		TalkStateManager.getInstance().setHeadsetConnected(true);
		TalkStateManager.getInstance().updateAudioMode(-1);
	}

	private void useSpeakerRoute(final AudioManager audioManager) {
		// Stays on headset routing while a wired headset is still plugged in, even if Bluetooth
		// dropped.
		if (!audioManager.isWiredHeadsetOn()) {
			TalkStateManager.getInstance().setHeadsetConnected(false);
			TalkStateManager.getInstance().updateAudioMode(2);
		}
	}

	private void startBluetoothScoIfAvailable() {
		final AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		// Both checks must pass. This covers a headset that is already connected when the service
		// is created, since the receiver only hears changes after it registers.
		if (audioManager.isBluetoothA2dpOn() && audioManager.isBluetoothScoAvailableOffCall()) {
			// Route audio over Bluetooth SCO in communication mode
			audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
			audioManager.setBluetoothScoOn(true);
			audioManager.startBluetoothSco();
		}
	}
}
