/*
 * Looks up peer units in the DomainNode tree and collects a peer unit's video input resources.
 * getCameraResources first refreshes that unit's resources through the application's domain node,
 * then reads its IV children.
 */
package com.selravia.sdk.res.utils;

import com.selravia.sdk.base.BaseApplication;
import com.selravia.sdk.base.GlobalHelper;
import com.selravia.sdk.res.ClientNode;
import com.selravia.sdk.res.DomainNode;
import com.selravia.sdk.res.InputVideo;
import com.selravia.sdk.res.PeerUnit;

import java.util.ArrayList;

public class ResUtils {

	/**
	 * GetPeerUnitObject.
	 * 
	 * @param peerId
	 *            Peer unit ID. PUID
	 * @return Peer unit object.
	 */
	public static PeerUnit getPeerUnit(String peerId) {
		String nodeId = PeerUnit.generateId(peerId);
		DomainNode domainNode = DomainNode.getInstance();
		// Returns null when no node has the generated ID; a node of another type here would fail
		// the cast.
		PeerUnit peerUnit = (PeerUnit) domainNode.findById(nodeId);
		return peerUnit;
	}

	public static ArrayList<InputVideo> getCameraResources(String destPuid) {
		// Stays null when the peer unit is missing or has no IV children, so callers get null
		// rather than an empty list.
		ArrayList<InputVideo> cameraList = null;
		PeerUnit pu = getPeerUnit(destPuid);
		if (pu != null) {
			BaseApplication.getDomainNode().getOnePeerUnitsResources(GlobalHelper.getClient(), destPuid, false);
			ArrayList<ClientNode> nodes = pu.getChildren("IV");
			if (nodes != null && nodes.size() != 0) {
				cameraList = new ArrayList<InputVideo>();
				for (ClientNode node : nodes) {
					InputVideo camera = (InputVideo) node;
					cameraList.add(camera);
				}
			}
		}
		return cameraList;
	}

}
