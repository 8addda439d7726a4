/*
 * Holds one result entry that is parsed from an XML node and written back as a DstRes element. The
 * entry's Type, Idx, OptID and ErrorCode attributes become public string fields, and its Param
 * child becomes a Param object.
 */
package com.selravia.sdk.net.utils;

import org.w3c.dom.Node;

public class DestinationResult {
    public String type;
    public String idx;
    public String optId;
    public String errorCode;
    public Param param = new Param();

    private static final String ERROR_CODE_TAG = "ErrorCode";
    
	@Override
	public String toString() {
		return "DstRes [type=" + type + ", idx=" + idx + ", optId=" + optId
				+ ", param=" + param + "]";
	}
	/**
	 * A null node yields null; otherwise the attributes are read through XmlParser and the Param
	 * child is handed to Param.fromNode.
	 */
	public static DestinationResult fromNode(Node node) {
		DestinationResult dstRes = null;
		if (node == null) return dstRes;
		dstRes = new DestinationResult();
		dstRes.type = XmlParser.getAttribute(node, "Type");
		dstRes.idx = XmlParser.getAttribute(node, "Idx");
		dstRes.optId = XmlParser.getAttribute(node, "OptID");
		dstRes.errorCode = XmlParser.getAttribute(node, ERROR_CODE_TAG);
		dstRes.param = Param.fromNode(XmlParser.getChild(node, "Param"));
		return dstRes;
	}
	public Node toNode(XmlParser prs) {
		Node node = null;
		// Returns null without a parser, and appends the Param child only when param is non-null.
		if (prs == null)
			return node;
		node = prs.createElement("DstRes",
				"Type", type,
	            "Idx", idx,
				"OptID", optId,
				ERROR_CODE_TAG, errorCode);
		if (param != null) {
			node.appendChild(param.toNode(prs));
		}
		return node;
	}

}
