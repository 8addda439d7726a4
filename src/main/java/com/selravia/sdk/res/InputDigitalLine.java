/*
 * Marks a ClientRes with type IDL and adds nothing else.
 */
package com.selravia.sdk.res;

/**
 * Input Digital line resource.
 * 
 */
public class InputDigitalLine extends ClientRes {
	private static final long serialVersionUID = 1L;

	public InputDigitalLine() {
		resType = "IDL";
	}
}
