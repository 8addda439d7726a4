/*
 * A C7Message named RSP_NAME, with its Cmd, DestinationResult and Param chain built in advance.
 */
package com.selravia.sdk.net.utils;

public class StreamRequest extends C7Message {
	public StreamRequest() {
		name = RSP_NAME;

		cmd = new Cmd();
		cmd.dstRes = new DestinationResult();
		cmd.dstRes.param = new Param();
	}
}
