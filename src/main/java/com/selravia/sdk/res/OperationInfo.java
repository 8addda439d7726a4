/*
 * Carries one resource-parameter operation and its result code. Its id is the ClientRes id of the
 * resource, followed by a colon and the operation id.
 */
package com.selravia.sdk.res;

import org.w3c.dom.Node;

public class OperationInfo {
	public String optId;
	public String puid;
	public String resType;
	public String resIdx;
	public String value;
	public int result;
	public Node node;
	
	public static String generateId(String puid, String resType, String resIdx, String optID) {
		return String.format("%s:%s", ClientRes.generateId(puid, resType, resIdx), optID);
	}
	
	public String id() {
		return generateId(puid, resType, resIdx, optId);
	}
}
