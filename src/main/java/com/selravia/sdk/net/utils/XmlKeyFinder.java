package com.selravia.sdk.net.utils;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.lang.reflect.Field;
import java.util.ArrayList;

/**
 * 按节点路径在XML回复中查找元素
 */
public class XmlKeyFinder {

	/**
	 * 路径中的一步：spec[0]为元素名，spec[1]为要取值的属性名（可为null），
	 * 其后为属性名、属性值交替排列的过滤条件
	 */
	public static class XmlPathStep {
		final String name;
		final String key;
		final String[] filters;

		public XmlPathStep(String[] spec) {
			name = spec[0];
			key = spec.length > 1 ? spec[1] : null;
			// filters keeps the whole spec. matches starts at index 2, so name and key are
			// skipped.
			filters = spec;
		}

		boolean matches(Node node) {
			if (node.getNodeType() != Node.ELEMENT_NODE || !name.equals(node.getNodeName())) {
				return false;
			}
			// Example: {"Res", "Idx", "Type", "IV"} matches only Res elements whose Type is IV. A
			// trailing name without a value is ignored.
			for (int i = 2; i + 1 < filters.length; i += 2) {
				// A missing attribute gives null, which never equals the wanted value.
				if (!filters[i + 1].equals(XmlParser.getAttr(node, filters[i]))) {
					return false;
				}
			}
			return true;
		}
	}

	/**
	 * 路径最后一步匹配到的所有元素的属性
	 */
	public static ArrayList<NamedNodeMap> findAll(byte[] data, int offset, int length, XmlPathStep[] path) {
		ArrayList<NamedNodeMap> result = new ArrayList<NamedNodeMap>();
		ArrayList<Node> found = new ArrayList<Node>();
		NodeList roots = parse(data, offset, length);
		if (roots != null) {
			for (int i = 0; i < roots.getLength(); i++) {
				// Step 0 is matched against the document's own children, so it must name the root
				// element.
				match(roots.item(i), path, 0, found);
			}
		}
		for (Node node : found) {
			result.add(node.getAttributes());
		}
		return result;
	}

	/**
	 * 路径最后一步第一个匹配元素上spec[1]属性的值
	 */
	public static String findValue(byte[] data, int offset, int length, XmlPathStep[] path) {
		ArrayList<NamedNodeMap> all = findAll(data, offset, length, path);
		// The path must have at least one step.
		String key = path[path.length - 1].key;
		if (all.isEmpty() || key == null) {
			return null;
		}
		Node attr = all.get(0).getNamedItem(key);
		return attr == null ? null : attr.getNodeValue();
	}

	/**
	 * 按属性名（不区分大小写）给对象的同名字段赋值
	 */
	public static void fillFields(Object bean, NamedNodeMap attrs) {
		for (int i = 0; i < attrs.getLength(); i++) {
			Node attr = attrs.item(i);
			for (Field f : bean.getClass().getDeclaredFields()) {
				// Only String fields declared on the bean's own class are set. When two attributes
				// differ only in case, the later one wins.
				if (f.getType() == String.class && f.getName().equalsIgnoreCase(attr.getNodeName())) {
					try {
						f.setAccessible(true);
						f.set(bean, attr.getNodeValue());
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

	private static void match(Node node, XmlPathStep[] path, int step, ArrayList<Node> found) {
		if (!path[step].matches(node)) {
			return;
		}
		if (step == path.length - 1) {
			found.add(node);
			return;
		}
		for (Node c = node.getFirstChild(); c != null; c = c.getNextSibling()) {
			match(c, path, step + 1, found);
		}
	}

	// 消息体末尾以0补齐到8字节
	private static NodeList parse(byte[] data, int offset, int length) {
		// Example: "<a/>\0\0\0\0" of length 8 parses as length 4. An all-zero body leaves length
		// 0.
		while (length > 0 && data[offset + length - 1] == 0) {
			length--;
		}
		return XmlParser.parseNodes(data, offset, length);
	}
}
