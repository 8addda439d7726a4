/*
 * Holds the stream parameters of a message and converts them to and from XML nodes through
 * XmlParser. fromNode reads seven child values and keeps the source node, while toNode writes five
 * name/value pairs back.
 */
package com.selravia.sdk.net.utils;

import org.w3c.dom.Node;

public class Param {
	public String ip;
	public String port;
	public String streamType;
	public String token;
	public int framePerSec;
	public String value;
	public String packageName;
	// /////////////xml parser////////////
	public Node node;

	@Override
	public String toString() {
		return "Param [ip=" + ip + ", port=" + port + ", streamType="
				+ streamType + ", token=" + token + "]";
	}

	public static Param fromNode(Node node) {
		Param p = null;
		if (node == null) {
			p = null;
		} else {
			p = new Param();
			p.ip = XmlParser.getValue(node, "IP");
			p.port = XmlParser.getValue(node, "Port");
			p.streamType = XmlParser.getValue(node, "StreamType");
			p.token = XmlParser.getValue(node, "Token");
			// A missing FramePerSec defaults to "-1", so framePerSec becomes -1. A non-numeric
			// value makes parseInt throw NumberFormatException.
			String framePerSec = XmlParser.getValueOrDefault(node, "FramePerSec", "-1");
			p.framePerSec = Integer.parseInt(framePerSec);
			p.value = XmlParser.getValueOrDefault(node, "Value", null);
			p.packageName = XmlParser.getValueOrDefault(node, "Package", null);
			p.node = node;
		}
		return p;
	}

	public Node toNode(XmlParser parser) {
		Node node = parser.createNode("Param", "IP", ip,  "Port", port,
				 "StreamType", streamType, "Token", token,
				"Value", value);
		return node;
	}
}
