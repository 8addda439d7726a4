/*
 * Handles a PUID query reply for a domain node. A nonzero status is recorded in resultCode and
 * ends handling; otherwise the body is checked as a CTL_CUI_QueryPUIDRes reply. For each PUID
 * entry, every SELF child of the domain with that puid gets each Res element parsed into it, and
 * its children are marked fetched.
 */
package com.selravia.sdk.res;

import com.selravia.sdk.net.NetClient;
import com.selravia.sdk.net.utils.XmlParser;

import java.util.Iterator;
import java.util.Vector;

import org.w3c.dom.Node;

class PuidResponseHandler implements NetClient.ResponseCallback {
	public static int lastErrorCode = 0;

	protected int resultCode;

	private DomainNode domainNode;

	public PuidResponseHandler(DomainNode domainNode) {
		this.domainNode = domainNode;
	}

	@Override
	public void onResponse(int statusCode, Node body) {
		if (statusCode != 0) {
			resultCode = statusCode;
			return;
		}

		Node resNode[] = { body };
		statusCode = NetClient.checkGetResponse(resNode, "CTL_CUI_QueryPUIDRes");

		if (statusCode != 0) {
			resultCode = statusCode;
			return;
		}
		for (Node node = XmlParser.findFirst(resNode[0], "PUID"); node != null; node = XmlParser.findNext(node,
				"PUID")) {
			String puid = XmlParser.getValue(node, "PUID");
			Iterator<ClientNode> iter = domainNode.children().iterator();
			while (iter.hasNext()) {
				ClientNode pu = iter.next();
				// Children whose type() is not "SELF" are skipped before the cast to PeerUnit, and
				// children with a null puid never match.
				if (pu.type() == "SELF") {
					if (((PeerUnit) pu).puid() != null && ((PeerUnit) pu).puid().equals(puid)) {
						Vector<Node> resList = new Vector<Node>();
						XmlParser.getChildren(node, "Res", resList);

						Iterator<Node> reslIter = resList.iterator();
						while (reslIter.hasNext()) {
							Node res = reslIter.next();
							NetClient.parseResourceNode(((PeerUnit) pu), res);
						}

						((PeerUnit) pu).setResourcesFetch(PeerUnit.STT_FETCHED);
					}
				}
			}
		}
	}

}
