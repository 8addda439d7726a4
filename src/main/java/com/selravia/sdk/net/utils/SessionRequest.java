/*
 * A C7Message whose name is set to REQ_NAME when it is built.
 */
package com.selravia.sdk.net.utils;

public class SessionRequest extends C7Message {
	public SessionRequest() {
		name = REQ_NAME;
	}
}
