/*
 * Marks a ClientRes with type IA and adds nothing else.
 */
package com.selravia.sdk.res;

/**
 * Input audio resource.
 */
public class InputAudio extends ClientRes {
	private static final long serialVersionUID = -6518664105073621256L;

	public InputAudio() {
		resType = "IA";
	}
	
	
}
