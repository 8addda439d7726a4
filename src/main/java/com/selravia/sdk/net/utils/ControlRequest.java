/*
 * A C7Message whose name is set to RPT_NAME when it is built.
 */
package com.selravia.sdk.net.utils;

public class ControlRequest extends C7Message {
	public ControlRequest() {
		name = RPT_NAME;
	}
}
