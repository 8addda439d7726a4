/*
 * Stand-in for com.melraro.client.TSXMLHelper of the video SDK's client library (not in the tree):
 * small DOM helpers for the XML commands the SDK exchanges.
 */
package com.melraro.client;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class TSXMLHelper {

    /**
     * Appends a child element named name to parent; attrPairs alternate attribute name and value
     * (values are written with String.valueOf, so ints may be given).
     */
    public static Element createElement(Element parent, String name, Object... attrPairs) {
        Element e = parent.getOwnerDocument().createElement(name);
        for (int i = 0; i + 1 < attrPairs.length; i += 2) {
            e.setAttribute(String.valueOf(attrPairs[i]), String.valueOf(attrPairs[i + 1]));
        }
        parent.appendChild(e);
        return e;
    }

    public static Element getFirstChildElement(Element parent) {
        Node n = parent.getFirstChild();
        while (n != null && n.getNodeType() != Node.ELEMENT_NODE) {
            n = n.getNextSibling();
        }
        return (Element) n;
    }

    /**
     * The next sibling element, or null at the end.
     */
    public static Element getNextSibling(Element e) {
        Node n = e.getNextSibling();
        while (n != null && n.getNodeType() != Node.ELEMENT_NODE) {
            n = n.getNextSibling();
        }
        return (Element) n;
    }
}
