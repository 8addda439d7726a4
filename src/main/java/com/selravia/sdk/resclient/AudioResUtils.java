/*
 * Static helpers that pass talk and headset state queries on to the TalkStateManager singleton and
 * keep a map from key codes to audio types.
 */
package com.selravia.sdk.resclient;

import android.util.SparseIntArray;

import com.selravia.sdk.utils.TalkStateManager;

public class AudioResUtils {
	/**
	 * Maps a key code to an audio type. setKeycode overwrites any existing entry for the same
	 * code, and getKeyCode returns -1 for a code that was never set.
	 */
	private static SparseIntArray keyCodeMap = new SparseIntArray();
	/** 对讲键 */
	public static final int KEYCODE_PTT = 1;
	/** SOS键 */
	public static final int KEYCODE_SOS = 2;

	/**
	 * 是否可以说话
	 * 
	 * @return true: 可以 ；false: 不可以
	 */
	public static boolean canSpeak() {
		return TalkStateManager.getInstance().isTalking();
	}

	public static void stopTalk() {
		TalkStateManager.getInstance().removeMpuTalk();
	}

	/**
	 * @return true :有终端对终端对讲正在进行 ； false：没有。
	 */
	public static boolean isOnP2PTalking() {
		return TalkStateManager.getInstance().hasMpuTalk();
	}

	public static void setKeycode(int KeyCode, int audioType) {
		keyCodeMap.put(KeyCode, audioType);
	}

	/**
	 * 使能扬声器，（如果连着耳机，应禁用耳机，并使能扬声器）（如果没有连着耳机，应使能扬声器）
	 * 
	 * @param speekaer
	 *        true 使能；false 禁用
	 */
	public static void enableSpeeker(boolean speekaer) {
		TalkStateManager.getInstance().setHeadsetConnected(speekaer);
	}

	public static int getKeyCode(int keyCode) {
		return keyCodeMap.get(keyCode, -1);
	}

}
