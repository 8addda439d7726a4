/*
 * Delivers one result as an error code, info text and DOM node.
 */
package com.selravia.sdk.callbacks;

import org.w3c.dom.Node;

public interface NodeCallback {
	public void onNodeResult(int errorCode,String info,Node node);
}
