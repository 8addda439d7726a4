package com.selravia.sdk.net.utils;

import android.util.Log;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.ByteArrayInputStream;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

/**
 * XML消息的构造与读取。
 * 实例方法在一个DOM文档上构造消息，toString()返回序列化后的文本；
 * 静态方法读取节点，节点或属性不存在时返回null。
 */
public class XmlParser {
	private static final String TAG = "XmlParser";

	private Document doc;
	private String encoding;

	public XmlParser() {
		try {
			// On failure doc stays null. Builder methods then throw NullPointerException, while
			// toString returns an empty string.
			doc = newBuilder().newDocument();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static DocumentBuilder newBuilder() throws Exception {
		return DocumentBuilderFactory.newInstance().newDocumentBuilder();
	}

	public void setEncoding(String encoding) {
		this.encoding = encoding;
	}

	/**
	 * 创建根节点，attrs为属性名、属性值交替排列
	 */
	public Node createRoot(String name, String... attrs) {
		Element root = (Element) createNode(name, attrs);
		// Replaces any earlier root, since a DOM document holds only one element child.
		Node old = doc.getDocumentElement();
		if (old != null) {
			doc.removeChild(old);
		}
		doc.appendChild(root);
		return root;
	}

	public Node createRootNode(String name, String[] attrs) {
		return createRoot(name, attrs);
	}

	/**
	 * 创建未挂接的节点，值为null的属性不写入
	 */
	public Node createNode(String name, String... attrs) {
		Element e = doc.createElement(name);
		setAttrs(e, attrs, 0);
		return e;
	}

	public Node createElement(String name, String... attrs) {
		return createNode(name, attrs);
	}

	public Node appendElement(Node parent, String name, String... attrs) {
		Node e = createNode(name, attrs);
		parent.appendChild(e);
		return e;
	}

	/**
	 * nameAndAttrs[0]为节点名，其后为属性名、属性值
	 */
	public Node appendElement(Node parent, String[] nameAndAttrs) {
		// nameAndAttrs needs at least one entry. Its pairs start at index 1.
		Element e = doc.createElement(nameAndAttrs[0]);
		setAttrs(e, nameAndAttrs, 1);
		parent.appendChild(e);
		return e;
	}

	public Node addChild(Node parent, String name, String... attrs) {
		return appendElement(parent, name, attrs);
	}

	public Node addChild(Node parent, String[] nameAndAttrs) {
		return appendElement(parent, nameAndAttrs);
	}

	public Node addChildNode(Node parent, String[] nameAndAttrs) {
		return appendElement(parent, nameAndAttrs);
	}

	public Node addParams(Node parent, String[] nameAndAttrs) {
		return appendElement(parent, nameAndAttrs);
	}

	public Node setParam(Node parent, String name, String... attrs) {
		return appendElement(parent, name, attrs);
	}

	/**
	 * 追加文本子节点 &lt;name&gt;text&lt;/name&gt;
	 */
	public Node appendLeaf(Node parent, String name, String text) {
		Node e = doc.createElement(name);
		// Null text gives an empty element, written as <name/>.
		if (text != null) {
			e.appendChild(doc.createTextNode(text));
		}
		parent.appendChild(e);
		return e;
	}

	/**
	 * 在node上设置属性，attrs为属性名、属性值交替排列
	 */
	public Node appendLeaf(Node node, String[] attrs) {
		// node must be an Element, or the cast throws ClassCastException.
		setAttrs((Element) node, attrs, 0);
		return node;
	}

	public Node addTextChild(Node parent, String name, String text) {
		return appendLeaf(parent, name, text);
	}

	public Node addElement(Node parent, String name, String text) {
		return appendLeaf(parent, name, text);
	}

	public Node addParam(Node parent, String name, String text) {
		return appendLeaf(parent, name, text);
	}

	public void setText(Node node, String text) {
		// Replaces all of node's children with this text.
		node.setTextContent(text);
	}

	private static void setAttrs(Element e, String[] attrs, int from) {
		// A trailing name without a value is ignored, and a null value skips its pair. Example:
		// {"A", "1", "B", null} writes only A="1".
		for (int i = from; i + 1 < attrs.length; i += 2) {
			if (attrs[i + 1] != null) {
				e.setAttribute(attrs[i], attrs[i + 1]);
			}
		}
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		if (encoding != null) {
			// The encoding is only named in the declaration. The result is a Java String, so the
			// caller must encode its bytes with the same charset.
			sb.append("<?xml version=\"1.0\" encoding=\"").append(encoding).append("\"?>");
		}
		Node root = doc == null ? null : doc.getDocumentElement();
		if (root != null) {
			write(sb, root);
		}
		return sb.toString();
	}

	public static String toXmlString(Node node) {
		StringBuilder sb = new StringBuilder();
		if (node != null) {
			write(sb, node);
		}
		return sb.toString();
	}

	private static void write(StringBuilder sb, Node node) {
		// Only text and element nodes are written. Comments, CDATA sections and processing
		// instructions are dropped.
		if (node.getNodeType() == Node.TEXT_NODE) {
			escape(sb, node.getNodeValue(), false);
			return;
		}
		if (node.getNodeType() != Node.ELEMENT_NODE) {
			return;
		}
		sb.append('<').append(node.getNodeName());
		NamedNodeMap attrs = node.getAttributes();
		for (int i = 0; i < attrs.getLength(); i++) {
			Node a = attrs.item(i);
			sb.append(' ').append(a.getNodeName()).append("=\"");
			escape(sb, a.getNodeValue(), true);
			sb.append('"');
		}
		Node child = node.getFirstChild();
		// An element with no children at all gets a self-closing tag.
		if (child == null) {
			sb.append("/>");
			return;
		}
		sb.append('>');
		for (; child != null; child = child.getNextSibling()) {
			write(sb, child);
		}
		sb.append("</").append(node.getNodeName()).append('>');
	}

	private static void escape(StringBuilder sb, String s, boolean attr) {
		// Quotes are escaped only in attribute values, which are always written in double quotes.
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '<') sb.append("&lt;");
			else if (c == '>') sb.append("&gt;");
			else if (c == '&') sb.append("&amp;");
			else if (attr && c == '"') sb.append("&quot;");
			else sb.append(c);
		}
	}

	/**
	 * 解析XML文本，返回文档的子节点；解析失败返回null
	 */
	public static NodeList parse(String xml) {
		if (xml == null) {
			return null;
		}
		try {
			// The text is parsed as UTF-8 bytes, so a declaration in xml naming another encoding
			// would be read with the wrong charset.
			byte[] data = xml.getBytes("UTF-8");
			return parseNodes(data, 0, data.length);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	public static NodeList parseNodes(String xml) {
		return parse(xml);
	}

	public static NodeList parseNodes(byte[] data, int offset, int length) {
		try {
			// The default factory is not namespace-aware, so names keep their prefixes as written.
			Document d = newBuilder().parse(new ByteArrayInputStream(data, offset, length));
			// Returns the document's children rather than the root element, so comments or
			// processing instructions before the root show up too.
			return d.getChildNodes();
		} catch (Exception e) {
			// Any failure, malformed XML or otherwise, is logged and returns null.
			Log.w(TAG, "parse error: " + e.getMessage());
		}
		return null;
	}

	/**
	 * 属性值，节点或属性不存在时返回null
	 */
	public static String getAttr(Node node, String name) {
		// hasAttribute tells a missing attribute (null) from an empty one. DOM getAttribute
		// returns "" for both.
		if (!(node instanceof Element) || !((Element) node).hasAttribute(name)) {
			return null;
		}
		return ((Element) node).getAttribute(name);
	}

	public static String getAttr(Node node, String name, String def) {
		String value = getAttr(node, name);
		return value == null ? def : value;
	}

	public static String getAttribute(Node node, String name) {
		return getAttr(node, name);
	}

	public static String getValue(Node node, String name) {
		return getAttr(node, name);
	}

	public static String getNodeValue(Node node, String name) {
		return getAttr(node, name);
	}

	public static String getValue(Node node, String name, String def) {
		return getAttr(node, name, def);
	}

	public static String getValueOrDefault(Node node, String name, String def) {
		return getAttr(node, name, def);
	}

	public static String getString(Node node, String name, String def) {
		return getAttr(node, name, def);
	}

	/**
	 * 第一个名为name的子元素
	 */
	public static Node findChild(Node node, String name) {
		// A null node gives null.
		if (node == null) {
			return null;
		}
		for (Node c = node.getFirstChild(); c != null; c = c.getNextSibling()) {
			// Only direct children are searched. Text and deeper elements are skipped.
			if (c.getNodeType() == Node.ELEMENT_NODE && name.equals(c.getNodeName())) {
				return c;
			}
		}
		return null;
	}

	public static Node firstChildNamed(Node node, String name) {
		return findChild(node, name);
	}

	public static Node getChild(Node node, String name) {
		return findChild(node, name);
	}

	public static Node getChildNode(Node node, String name) {
		return findChild(node, name);
	}

	public static Node findChildNode(Node node, String name) {
		return findChild(node, name);
	}

	public static Node findFirst(Node node, String name) {
		return findChild(node, name);
	}

	/**
	 * 下一个名为name的兄弟元素
	 */
	public static Node nextSiblingNamed(Node node, String name) {
		if (node == null) {
			return null;
		}
		// The search starts after node, never at node itself.
		for (Node c = node.getNextSibling(); c != null; c = c.getNextSibling()) {
			if (c.getNodeType() == Node.ELEMENT_NODE && name.equals(c.getNodeName())) {
				return c;
			}
		}
		return null;
	}

	public static Node findNextSibling(Node node, String name) {
		return nextSiblingNamed(node, name);
	}

	public static Node findNext(Node node, String name) {
		return nextSiblingNamed(node, name);
	}

	/**
	 * 收集名为name的子元素，返回个数
	 */
	public static int collect(Node node, String name, Vector<Node> out) {
		int count = 0;
		// Appends to out without clearing it. The count covers only this call's additions, and a
		// null node adds nothing.
		for (Node c = findChild(node, name); c != null; c = nextSiblingNamed(c, name)) {
			out.add(c);
			count++;
		}
		return count;
	}

	public static int findChildNodes(Node node, String name, Vector<Node> out) {
		return collect(node, name, out);
	}

	public static void getChildren(Node node, String name, Vector<Node> out) {
		collect(node, name, out);
	}

	public static Vector<Node> getChildNodes(Node node, String name) {
		Vector<Node> out = new Vector<Node>();
		collect(node, name, out);
		return out;
	}

	public static String textOf(Node node) {
		// The text of all descendants, joined in document order.
		return node == null ? null : node.getTextContent();
	}

	public static String getNodeText(Node node) {
		return textOf(node);
	}

	public static String getChildValue(Node node, String name) {
		return textOf(findChild(node, name));
	}

	public static String getChildText(Node node, String name) {
		return getChildValue(node, name);
	}

	public static void dump(Node node) {
		// One verbose log entry holding the whole subtree.
		Log.v(TAG, toXmlString(node));
	}
}
