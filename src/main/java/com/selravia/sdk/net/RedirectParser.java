/*
 * Cuts the <Redirect> element out of a server response, parses it as XML and reads ErrorCode from
 * a Result child and Addr from a Server child. A later child of the same name overwrites the
 * earlier value. When the error code is 0, Addr is split at its first colon into serverAddr and
 * serverPort, e.g. "host:8000" gives "host" and 8000. The method returns 0 on success or a
 * negative code, and the results stay in the public fields.
 */
package com.selravia.sdk.net;

import com.selravia.sdk.net.utils.XmlParser;

import org.w3c.dom.DOMException;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

class RedirectParser {
    public int errorCode = 0;
    public String serverAddr = null;
    public int serverPort = 0;
    private String redirectStartTag = "<Redirect>";
    private String redirectEndTag = "</Redirect>";

    public int parseRedirect(String priviousData) {
        // If either tag is missing, indexOf gives -1 and substring throws
        // StringIndexOutOfBoundsException, which is not caught here.
        String resultEx = priviousData.substring(priviousData.indexOf(redirectStartTag),
                priviousData.indexOf(redirectEndTag) + redirectEndTag.length());

        NodeList redir = XmlParser.parse(resultEx);
        int length = redir.getLength();

        if (length > 0) {
            redir = redir.item(0).getChildNodes();
            length = redir.getLength();
        } else {
            return -2;
        }

        String add_port = null;
        String errorCode = null;
        Node node;
        String nodeName;

        for (int i = 0; i < length; ++i) {
            try {
                node = redir.item(i);
                if (node != null && node.getNodeType() == Node.ELEMENT_NODE) {

                    nodeName = node.getNodeName();

                    if ("Result".equals(nodeName)) {
                        NamedNodeMap nnm = node.getAttributes();
                        if (nnm != null) {
                            node = nnm.getNamedItem("ErrorCode");
                            if (node != null) {
                                errorCode = node.getNodeValue();
                            }
                        }
                    } else if ("Server".equals(nodeName)) {
                        NamedNodeMap nnm = node.getAttributes();
                        if (nnm != null) {
                            node = nnm.getNamedItem("Addr");
                            if (node != null) {
                                add_port = node.getNodeValue();
                            }
                        }
                    }
                }
            } catch (DOMException e) {
                return -3;
            }
        }

        // A missing ErrorCode gives -4 and a non-numeric one gives -6. A non-zero code returns 0
        // with only errorCode set.
        if (errorCode != null) {

            try {
                this.errorCode = Integer.parseInt(errorCode);
            } catch (NumberFormatException e) {
                return -6;
            }

            if (this.errorCode == 0) {
                int failCode = -5;
                try {
                    // ip和端口
                    int index = add_port.indexOf(":");
                    serverAddr = add_port.substring(0, index);
                    String port = add_port.substring(index + 1);
                    // From here on, failures come from the port, so a non-numeric port yields -6
                    // after serverAddr has already been set.
                    failCode = -6;
                    serverPort = Integer.parseInt(port);
                } catch (Exception e) {
                    return failCode;
                }
            }
        } else {
            return -4;
        }

        return 0;
    }

}
