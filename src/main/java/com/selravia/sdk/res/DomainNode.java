/*
 * Keeps a tree of domains, peer units and logic groups and fills it from a NetClient. Two root
 * singletons stand for the local domain, with thisDomain true and an empty road. Child domains are
 * built from dotted roads whose first label names the node and whose rest names its parent. The
 * byte status fields let repeat fetches skip finished queries, and cleanChildren resets two of
 * them. Batched resource queries go out through sendAsync while the caller waits on a callback
 * list, and error codes come back through the static PuidResponseHandler.lastErrorCode, which is
 * reset after each wait.
 */
package com.selravia.sdk.res;

import com.selravia.sdk.base.GlobalHelper;
import com.selravia.sdk.net.FrameBuffer;
import com.selravia.sdk.net.NetClient;
import com.selravia.sdk.net.utils.Base64Util;
import com.selravia.sdk.net.utils.Constant;
import com.selravia.sdk.net.utils.XmlParser;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.w3c.dom.Node;

public class DomainNode extends ClientNode implements Serializable{
	private static final long serialVersionUID = 1L;

	/**
	 * Passed with maxValue (equal to Integer.MAX_VALUE) as the two numeric bounds of the single
	 * queryPuidSets call in getPeerUnits.
	 */
	public static final int get_peerunit_offset = 0;
	private static final int maxValue = 0x7FFFFFFF;
	/**
	 * Two independent root domains, each created by its getter on first request and the only nodes
	 * given a logicGroups list.
	 */
	private static DomainNode instance;
	private static DomainNode secondInstance;
	private boolean thisDomain = false;
	/**
	 * Each status starts at STT_BEFORE_REQUESTED. The fetch methods set the first two to
	 * STT_FETCHED only when the query returns 0, and peerUnitsResFetchStatus changes only through
	 * its setter.
	 */
	private byte childDomainFetchStatus = STT_BEFORE_REQUESTED;
	private byte peerUnitFetchStatus = STT_BEFORE_REQUESTED;

	private byte peerUnitsResFetchStatus = STT_BEFORE_REQUESTED;
	/**
	 * Stays null for nodes made by the String constructor, so the logic-group methods on those
	 * return null or do nothing.
	 */
	private ArrayList<ClientNode> logicGroups;

	/**
	 * Root form: empty name and description, and thisDomain true, so getDomainRoad returns "" and
	 * findDomainNode("") matches this node.
	 */
	private DomainNode() {
		mDesc = "";
		mName = "";
		resType = "DOMAIN";
		thisDomain = true;
	}

	/**
	 * The first dotted label becomes the name and the whole road the description. For example,
	 * "b.a" gives mName "b" and mDesc "b.a". A null info leaves every field unset.
	 */
	protected DomainNode(String info) {
		if (info != null) {
			resType = "DOMAIN";
			
			mDesc = info;
			int index = info.indexOf(".");
			if (index == -1)
				mName = info;
			else
				mName = info.substring(0, index);
		}
	}

	public static DomainNode getInstance() {
		if (instance == null) {
			instance = new DomainNode();
			instance.logicGroups = new ArrayList<ClientNode>();
		}
		return instance;
	}

	public static DomainNode getSecondInstance() {
		if (secondInstance == null) {
			secondInstance = new DomainNode();
			secondInstance.logicGroups = new ArrayList<ClientNode>();
		}
		return secondInstance;
	}

	public byte getChildDomainFetchStatus() {
		return childDomainFetchStatus;
	}

	public void setChildDomanFetch(byte status) {
		childDomainFetchStatus = status;
	}

	public byte getPeerUnitFetchStatus() {
		return peerUnitFetchStatus;
	}

	public void setChildPeerUnitFetch(byte status) {
		peerUnitFetchStatus = status;
	}

	public void setPeerUnitsResFetched(byte status) {
		peerUnitsResFetchStatus = status;
	}

	public byte getPeerUnitsResFetchStatus() {
		return peerUnitsResFetchStatus;
	}

	public boolean isThisDomain() {
		return thisDomain;
	}

	public void setThisDomain(boolean thisDomain) {
		this.thisDomain = thisDomain;
	}

	@Override
	public String getDomainRoad() {
		// The local root reports an empty road; every other node reports the full dotted road kept
		// in mDesc, which findDomainNode compares against.
		return isThisDomain() ? "" : mDesc;
	}

	/**
	 * Splits off the first label and looks for the parent road from this node down. Called on the
	 * root with "c.b.a", it looks up "b.a"; if found, that node creates child "c" and the road is
	 * then restored to "c.b.a". If the parent is missing, or the road has no dot, the whole road
	 * becomes a direct child of this node. There is no check for an existing node with the same
	 * road, so a repeated call adds another node. A null road returns null.
	 */
	public DomainNode initChildDomain(String domainRoad) {
		DomainNode dn;
		if (domainRoad != null) {
			int index = domainRoad.indexOf(".");
			if (index != -1) {
				String fatherDomainRoad = domainRoad.substring(index + 1);
				dn = findDomainNode(fatherDomainRoad);
				if (dn != null) {
					String tempDomainRoad = domainRoad.substring(0, index);
					dn = dn.initChildDomain(tempDomainRoad);
					// The recursive call only saw the first label, so the full road is written
					// back to keep getDomainRoad and findDomainNode consistent.
					dn.mDesc = domainRoad;
				} else {
					dn = new DomainNode(domainRoad);
					setChild(dn);
				}
			} else {
				dn = new DomainNode(domainRoad);
				setChild(dn);
			}
		} else {
			dn = null;
		}
		return dn;
	}

	@Override
	public void cleanChildren() {
		// Resets only the two fetch flags that describe children; peerUnitsResFetchStatus and
		// thisDomain keep their values.
		childDomainFetchStatus = STT_BEFORE_REQUESTED;
		peerUnitFetchStatus = STT_BEFORE_REQUESTED;
		children.clear();
		if (logicGroups != null)
			logicGroups.clear();
	}

	public ArrayList<PeerUnit> getStorageUnits() {
		ArrayList<PeerUnit> sua = new ArrayList<PeerUnit>();
		// Direct children only. The cast assumes every child with model type CSU is a PeerUnit.
		for (ClientNode pu : children) {
			if ("CSU".equals(pu.mModelType))
				sua.add((PeerUnit) pu);
		}
		return sua;
	}

	/**
	 * Fetches the child domains of the root domain once.
	 * 
	 * @return 0 if success, otherwise an error code.
	 */
	public int getDomainNodes(NetClient client) {
		int nRet = 0;
		// Only a parentless node queries, and once it has succeeded later calls return 0 without a
		// request. A child domain always returns 0 here.
		if (this.parent() == null && childDomainFetchStatus != STT_FETCHED) {
			if (client.isPlatformMode()) {
				nRet = client.queryDomainRoad(this);
				if (nRet == 0)
					childDomainFetchStatus = STT_FETCHED;
			} else
				nRet = Constant.eUN_SUPPORT_OPERATION;
		}
		return nRet;
	}

	public void fillLogicGroups(List<ClientNode> logicGourps) {
		if (logicGroups != null) {
			logicGroups.clear();
			logicGroups.addAll(logicGourps);
		}
	}

	public int getPeerUnits(NetClient client) {
		int nRet = 0;
		if (peerUnitFetchStatus != STT_FETCHED) {
			if (!client.isPlatformMode())
				nRet = Constant.eUN_SUPPORT_OPERATION;
			else {
				List<ClientNode> pus = null;
				// For the local domain, the existing peer units are taken out of children and held
				// aside. After the query they can replace the fresh entries with the same PUID, so
				// references already held to those objects stay in the tree. If the query fails,
				// the units taken out here are not put back.
				if (thisDomain) {
					pus = new ArrayList<ClientNode>();
					for (Iterator<ClientNode> it = children.iterator(); it.hasNext();) {
						ClientNode cn = it.next();
						if (cn instanceof PeerUnit) {
							it.remove();
							PeerUnit pu = (PeerUnit) cn;
							pus.add(pu);
						}
					}
				}

				nRet = client.queryPuidSets(this, get_peerunit_offset,
						maxValue);
				if (nRet == 0) {
					peerUnitFetchStatus = STT_FETCHED;

					// For each held unit, the first child with an equal PUID is copied into it
					// with copyBasic and swapped back in place. Held units with no match are left
					// out of the tree.
					if (pus != null) {
						for (Iterator<ClientNode> it = pus.iterator(); it
								.hasNext();) {
							PeerUnit peerUnit = (PeerUnit) it.next();
							for (int i = 0; i < children.size(); i++) {
								ClientNode cn = children.get(i);
								if (cn instanceof PeerUnit) {
									PeerUnit pu = (PeerUnit) cn;
									if (pu.puid().equals(peerUnit.puid())) {
										peerUnit.copyBasic(pu);
										children.set(i, peerUnit);
										peerUnit.setParent(this);
										it.remove();
										break;
									}
								}
							}
						}
					}
				}
			}
		}
		return nRet;
	}
	
	/**
	 * On success puOut[0] receives the new peer unit; result eParseXML means the reply had no PUID
	 * node.
	 */
	public int getOnePU(PeerUnit[] puOut, String puid, NetClient client) {
		// Sends CTL_CUI_QueryOnePU for one PUID and waits for the reply. On success it builds a
		// PeerUnit from the PUID node and its Res children, and attaches the unit to the domain
		// named by its DomainRoad. puOut needs at least one slot and is left untouched unless the
		// PUID node is found. A non-zero result from sendRequest or checkGetResponse is returned
		// as is.
		int result = 0;
		XmlParser parser = new XmlParser();
		Node cmd = NetClient.buildCmd(parser, -1, null, "CTL_CUI_QueryOnePU");
		parser.addParam(cmd, "PUID", puid);
		FrameBuffer response = new FrameBuffer();
		result = client.sendRequest(parser, response, Constant.CUI,
				null);
		if (result == 0) {
			
			Node[] param = new Node[1];
			param[0] = NetClient.parseMsgFromClient(client, response.data,
					response.offset, response.length);
			result = NetClient.checkGetResponse(param,
					"CTL_CUI_QueryOnePU");
			if (result == 0) {
				cmd = param[0];
				Node puNode = XmlParser.findChild(cmd, "PUID");
				if (puNode != null) {
					PeerUnit pu = new PeerUnit();
					pu.mPuid = XmlParser.getValue(puNode, "PUID");
					pu.resIndex = XmlParser.getValue(puNode, "ResIdx");
					pu.mName = XmlParser.getValue(puNode, "Name");
					pu.mDesc = XmlParser.getValue(puNode, "Description");
					pu.mEnable = XmlParser.getValue(puNode, "Enable");
					pu.mOnline = XmlParser.getValue(puNode, "Online");
					pu.mImmitted = XmlParser.getValue(puNode, "Immitted");
					pu.mModelName = XmlParser.getValue(puNode, "ModelName");
					pu.mModelType = XmlParser.getValue(puNode, "ModelType");
					pu.mManufactureID = XmlParser.getValue(puNode,
							"ManufactureID");
					pu.mHardwareVersion = XmlParser.getValue(puNode,
							"HardwareVersion");
					pu.mSoftwareVersion = XmlParser.getValue(puNode,
							"SoftwareVersion");
					pu.mLongitude = XmlParser.getValue(puNode, "Longitude");
					pu.mLatitude = XmlParser.getValue(puNode, "Latitude");
					
					for (Node resNode = XmlParser
							.findChild(puNode, "Res"); resNode != null; resNode = XmlParser
							.findNextSibling(resNode, "Res")) {

						NetClient.parseResourceNode(pu, resNode);
					}
					
					// A missing DomainRoad defaults to "", which matches a root whose thisDomain
					// is true. When no domain matches, the unit is still returned but sits in no
					// tree.
					String domainRoad = XmlParser.getValue(puNode, "DomainRoad", "");
					DomainNode dn = findDomainNode(domainRoad);
					if (dn != null)
						dn.addChild(pu);
					
					String remark = XmlParser.getValue(puNode, "Remark", (String)null);
					if(remark != null) {
						// The remark is Base64-decoded with the platform default charset. A decode
						// failure only leaves mRemark unset; the result stays 0.
						try {
							pu.mRemark = new String(Base64Util.decode(remark.toCharArray()));
						} catch(Exception ex) {
							ex.printStackTrace();
						}
					}
					
					puOut[0] = pu;
				}
				else
					result = Constant.eParseXML;
			}
		}
		return result;
	}
	
	/**
	 * Depth-first search that returns this node on an exact road match, otherwise the first match
	 * under its DOMAIN children, or null. For example, root("").findDomainNode("b.a") checks "a"
	 * and then finds "b.a" beneath it. A null road throws NullPointerException.
	 */
	public DomainNode findDomainNode(String domainRoad) {
		DomainNode dn = this;
		if (!domainRoad.equals(getDomainRoad())) {
			List<ClientNode> children = getChildren("DOMAIN");
			dn = null;
			for (Iterator<ClientNode> it = children.iterator(); it.hasNext();) {
				dn = (DomainNode) it.next();
				dn = dn.findDomainNode(domainRoad);
				if (dn != null)
					break;
			}
			if(dn == null)
				return null;
		}
		return dn;
	}

	/**
	 * Gets the peer units of this domain and of its direct child domains.
	 * 
	 * @return 0 if success,otherwise error code.
	 */
	public int getAllPeerUnits(NetClient client) {
		// Goes one level deep only: this domain and its direct child domains. It stops at the
		// first child that returns a non-zero code and returns that code.
		int result = getPeerUnits(client);
		if (result == 0) {
			// fetch the peer units of each child domain
			List<ClientNode> children = children();
			for (Iterator<ClientNode> it = children.iterator(); it.hasNext();) {
				ClientNode cn = it.next();
				if (cn instanceof DomainNode) {
					DomainNode dn = (DomainNode) cn;
					result = dn.getPeerUnits(client);
					if (result != 0)
						break;
				}
			}
		}

		return result;
	}

	public int getPeerUnitsResources(NetClient client) {
		return getPeerUnitsResources(client, false);
	}

	/**
	 * Queries resources for peer units whose children are not yet fetched, in batches of at most
	 * 200 PUIDs. onlineOnly also skips offline units. The method blocks until every batch answers
	 * or one fails, and returns 0 or the first recorded error.
	 */
	public int getPeerUnitsResources(NetClient client, boolean onlineOnly) {
		final List<PuidResponseHandler> callbacks = new ArrayList<PuidResponseHandler>();
		List<ClientNode> children = children();
		// A single iterator is shared by all batches, so each batch picks up where the previous
		// one stopped.
		Iterator<ClientNode> it = children.iterator();

		while (true) {
			int count = 0;
			XmlParser parser = new XmlParser();
			Node Cmd = NetClient.buildCmd(parser, -1, null,
					"CTL_CUI_QueryPUIDRes");
			while (it.hasNext()) {
				ClientNode clientNode = it.next();
				if (clientNode.type() != "SELF")
					continue;
				PeerUnit peerUnit = (PeerUnit) clientNode;
				if (onlineOnly && !peerUnit.online())
					continue;

				if (peerUnit.getChildrenFetchedStatus() != STT_FETCHED) {
					parser.addParam(Cmd, "PUID", peerUnit.puid());
					++count;
					// Caps a batch at 200. For example, 450 pending units go out as 200, 200 and
					// 50, and the next pass counts 0 and ends the loop.
					if (count == 200)
						break;
				}
			}

			// With nothing pending, no request is sent, the wait loop ends at once, and the
			// current lastErrorCode is returned.
			if (count == 0)
				break;
			final DomainNode self = this;
			// On a transport error, or a non-zero resultCode after the base handler parses the
			// message, the code is stored and the whole list is cleared so the waiter wakes at
			// once. A successful batch removes only itself.
			PuidResponseHandler callback = new PuidResponseHandler(self) {
				@Override
				public void onResponse(int errorCode, Node msg) {
					if (errorCode != 0) {
						PuidResponseHandler.lastErrorCode = errorCode;
						synchronized (callbacks) {
							callbacks.clear();
							callbacks.notify();
						}
					} else {
						super.onResponse(errorCode, msg);
						if (resultCode != 0) {
							PuidResponseHandler.lastErrorCode = resultCode;
							synchronized (callbacks) {
								callbacks.clear();
								callbacks.notify();
							}
						} else {
							synchronized (callbacks) {
								callbacks.remove(this);
								callbacks.notify();
							}
						}
					}
				}
			};
			// Registered before sendAsync so a fast reply always finds its handler in the list.
			// Otherwise the handler would be added after its reply and never removed, and the wait
			// below would not end.
			synchronized (callbacks) {
				callbacks.add(callback);
			}
			client.sendAsync(parser, Constant.CUI, null,
					callback);
		}

		// Blocks until every batch has answered or one has failed; an interrupt returns
		// eManualStopReceive.
		synchronized (callbacks) {
			// Rechecks after every notify, because each successful batch wakes the waiter while
			// others may still be pending.
			while (!callbacks.isEmpty()) {
				try {
					callbacks.wait();
				} catch (Exception e) {
					e.printStackTrace();
					return Constant.eManualStopReceive;
				}
			}
		}
		// lastErrorCode is static and shared by all calls, so it is read and then reset to 0 for
		// the next call. The interrupt path above returns before this reset.
		int nRet = PuidResponseHandler.lastErrorCode;
		PuidResponseHandler.lastErrorCode = 0;
		return nRet;
	}

	public int getOnePeerUnitsResources(NetClient client, String puid,
			boolean onlineOnly) {
		// Same register, send and wait pattern as the batched version, for one PUID. The request
		// is sent regardless of that unit's fetched or online state.
		final List<PuidResponseHandler> callbacks = new ArrayList<PuidResponseHandler>();
		XmlParser parser = new XmlParser();
		Node Cmd = NetClient.buildCmd(parser, -1, null, "CTL_CUI_QueryPUIDRes");
		parser.addParam(Cmd, "PUID", puid);
		final DomainNode self = this;
		PuidResponseHandler callback = new PuidResponseHandler(self) {
			@Override
			public void onResponse(int errorCode, Node msg) {
				if (errorCode != 0) {
					PuidResponseHandler.lastErrorCode = errorCode;
					synchronized (callbacks) {
						callbacks.clear();
						callbacks.notify();
					}
				} else {
					super.onResponse(errorCode, msg);
					if (resultCode != 0) {
						PuidResponseHandler.lastErrorCode = resultCode;
						synchronized (callbacks) {
							callbacks.clear();
							callbacks.notify();
						}
					} else {
						synchronized (callbacks) {
							callbacks.remove(this);
							callbacks.notify();
						}
					}
				}
			}
		};
		synchronized (callbacks) {
			callbacks.add(callback);
		}
		client.sendAsync(parser, Constant.CUI, null, callback);
		synchronized (callbacks) {
			while (!callbacks.isEmpty()) {
				try {
					callbacks.wait();
				} catch (Exception e) {
					e.printStackTrace();
					return Constant.eManualStopReceive;
				}
			}
		}
		int nRet = PuidResponseHandler.lastErrorCode;
		PuidResponseHandler.lastErrorCode = 0;
		return nRet;
	}

	public int getPeerUnitsResources(List<Serializable> params) {
		// Uses the client held by GlobalHelper.
		return getPeerUnitsResources(params, GlobalHelper.getClient());
	}

	public int getPeerUnitsResources(List<Serializable> params, NetClient cli) {
		// After a successful queryPuidRes, String entries in params are skipped and every other
		// entry is treated as a PeerUnit. A matching child by PUID has its resources replaced by
		// that entry's children. An unmatched entry is added as a new child only on the local
		// domain.
		int nRet = cli.queryPuidRes(params);
		if (nRet == 0) {
			for (Iterator<Serializable> iterator = params.iterator(); iterator
					.hasNext();) {
				boolean bFind = false;
				Serializable obj = iterator.next();
				if (obj instanceof String)
					continue;

				PeerUnit peerunit = (PeerUnit) obj;
				Iterator<ClientNode> it = this.children().iterator();
				while (it.hasNext()) {
					ClientNode clientNode = it.next();
					// Assumes every child is a PeerUnit; a child domain here would throw
					// ClassCastException.
					PeerUnit pu = (PeerUnit) clientNode;
					if (pu.puid() != null && pu.puid().equals(peerunit.puid())) {
						bFind = true;
						pu.cleanChildren();
						this.copyChildren(pu, peerunit.children());
						break;
					}
				}
				if (!bFind && this.isThisDomain()) {
					this.addChild(peerunit);
				}
			}
		}
		return nRet;
	}
	
	/**
	 * Returns child domains plus peer units with model type ENC or WENC. onlineOnly filters peer
	 * units only; child domains are always included.
	 */
	public ArrayList<ClientNode> getEncoder(boolean onlineOnly) {
		ArrayList<ClientNode> encoders = new ArrayList<ClientNode>();
		Iterator<ClientNode> it = this.children().iterator();
		while(it.hasNext()) {
			ClientNode clientNode = it.next();
			if(clientNode instanceof PeerUnit) {
				if(onlineOnly && !clientNode.online())
					continue;
				if("ENC".equals(clientNode.mModelType) || "WENC".equals(clientNode.mModelType))
				encoders.add(clientNode);
			}
			else if(clientNode instanceof DomainNode)
				encoders.add(clientNode);
		}
		return encoders;
	}

	@Override
	public String id() {
		// For example "DOMAIN(b.a)", or "DOMAIN()" for the local root.
		return String.format("%s(%s)", resType, getDomainRoad());
	}

	@Override
	public ClientNode findById(String id) {
		ClientNode node;
		if (id != null) {
			int index = id.indexOf('(');
			String resType = id.substring(0, index);
			if (resType.equals("DOMAIN")) {
				List<ClientNode> subNodes = getChildren("DOMAIN");
				for (Iterator<ClientNode> it = subNodes.iterator(); it
						.hasNext();) {
					DomainNode domain = (DomainNode) it.next();
					if (domain.id().equals(id)) {
						node = domain;
						return node;
					}
				}
				for (Iterator<ClientNode> it = subNodes.iterator(); it
						.hasNext();) {
					DomainNode domain = (DomainNode) it.next();
					DomainNode theDomain = (DomainNode) domain.findById(id);
					if (theDomain != null) {
						node = theDomain;
						return node;
					}
				}
			} else if (resType.equals("SELF")) {
				List<ClientNode> subNodes = getChildren("SELF");
				for (Iterator<ClientNode> it = subNodes.iterator(); it
						.hasNext();) {
					PeerUnit peerUnit = (PeerUnit) it.next();
					if (peerUnit.id() != null && peerUnit.id().equals(id)) {
						node = peerUnit;
						return node;
					}
				}
				subNodes = getChildren("DOMAIN");
				for (Iterator<ClientNode> it = subNodes.iterator(); it
						.hasNext();) {
					DomainNode domain = (DomainNode) it.next();
					PeerUnit thePu = (PeerUnit) domain.findById(id);
					if (thePu != null) {
						node = thePu;
						return node;
					}
				}
			} else if (resType.equals("LOGICGROUP")) {
				// An id holding "digits_digits" belongs inside a logic group. For
				// "LOGICGROUP(12_3)" the match is "12_3", and its leading 12 builds the parent
				// group id through generateId(false, 12, -1), which is resolved and asked to
				// search further. Ids without that form are matched exactly against logicGroups.
				Pattern p = Pattern.compile("\\d+_\\d+");
				Matcher m = p.matcher(id);
				if (m.find() == false) {
					if (logicGroups != null) {
						List<ClientNode> subNodes = logicGroups;

						for (Iterator<ClientNode> it = subNodes.iterator(); it
								.hasNext();) {
							node = it.next();
							if (node.id().equals(id)) {
								return node;
							}
						}
					}
				} else {
					String matchedId = m.group();
					m = Pattern.compile("\\d+").matcher(matchedId);
					boolean bResult = m.lookingAt();
					if (bResult) {
						String logicGroupId = LogicGroup.generateId(false,
								Integer.valueOf(m.group()), -1);
						LogicGroup logicGroup = (LogicGroup) findById(logicGroupId);
						if (logicGroup != null) {
							node = logicGroup.findById(id);
							return node;
						}
					}
				}
			} else {
				String puid = ClientRes.puidFromId(id);
				String peerUnitId = PeerUnit.generateId(puid);
				PeerUnit peerUnit = (PeerUnit) findById(peerUnitId);
				if (peerUnit != null) {
					node = peerUnit.findById(id);
					return node;
				}
			}
		}
		return null;
	}

	public List<ClientNode> getInputVideos(boolean onlineOnly, boolean enableOnly) {
		return getInputVideos(this, onlineOnly, enableOnly);
	}
	
	/**
	 * Collects input videos from this domain's direct peer units only, not from sub-domains. The
	 * enable filter is applied before the online filter. A null domain returns null.
	 */
	public static List<ClientNode> getInputVideos(DomainNode domain, boolean onlineOnly, boolean enableOnly) {
		if(domain != null) {
			List<ClientNode> list = new ArrayList<ClientNode>();
			List<ClientNode> puList = domain.getChildren("SELF");
			for(Iterator<ClientNode> itPu=puList.iterator(); itPu.hasNext();) {
				PeerUnit pu = (PeerUnit)itPu.next();
				List<ClientNode> ivList = pu.getChildren("IV");
				for(Iterator<ClientNode> itIv=ivList.iterator(); itIv.hasNext();) {
					InputVideo iv = (InputVideo)itIv.next();
					boolean add = true;
					if(add && enableOnly)
						add = iv.enable();
					if(add && onlineOnly)
						add = iv.online();
					if(add)
						list.add(iv);
				}
			}
			return list;
		}
		return null;
	}

	private void copyChildren(PeerUnit pu, ArrayList<ClientNode> children) {
		if (pu == null || children == null)
			return;
		// Appends without clearing; the caller in getPeerUnitsResources calls cleanChildren on the
		// unit first.
		Iterator<ClientNode> it = children.iterator();
		while (it.hasNext()) {
			ClientNode node = it.next();
			pu.addChild(node);
		}
	}

	public ClientNode findNextLogicGroup(ClientNode node) {
		int i = -1;
		ClientNode next = null;
		if (this.logicGroups != null) {
			// Returns null when the node is absent, is the last group, or no list exists.
			i = logicGroups.indexOf(node);
			if (i != -1 && i != logicGroups.size() - 1)
				next = logicGroups.get(i + 1);
		}
		return next;
	}

	public ClientNode findPrevLogicGroup(ClientNode node) {
		int i = -1;
		ClientNode prev = null;
		
		if (this.logicGroups != null && node != null) {
			i = logicGroups.indexOf(node);
			// Returns null when the node is absent, is the first group, is null, or no list
			// exists.
			if (i != -1 && i != 0)
				prev = logicGroups.get(i - 1);
		}
		return prev;
	}

	public ClientNode getLastLogicGroup() {
		ClientNode node = null;
		if (this.logicGroups != null) {
			if (!logicGroups.isEmpty()) {
				node = logicGroups.get(logicGroups.size() - 1);
			}
		}
		return node;
	}

	/**
	 * get peerunit by PUID
	 */
	public static PeerUnit getPeerUnitByPUID(DomainNode domainNode, String puid) {
		PeerUnit unit;
		// Any exception, such as a null domain or a non-PeerUnit result, is printed and turned
		// into null.
		try {
			unit = (PeerUnit) domainNode
					.findById(PeerUnit.generateId(puid));
		} catch (Exception e) {
			e.printStackTrace();
			unit = null;
		}
		return unit;
	}

	/**
	 * get the first storage cell
	 */
	public static StorageCell getStorageCell(DomainNode domainNode) {
		StorageCell storageCell = null;
		List<PeerUnit> sus = domainNode.getStorageUnits();
		if (sus != null) {
			// Takes the first SC child of the first CSU unit that has one, in child order, or null
			// if none does.
			for (PeerUnit storageUnit : sus) {
				ArrayList<ClientNode> scs = storageUnit.getChildren("SC");
				if (!scs.isEmpty()) {
					storageCell = (StorageCell) scs.get(0);
					break;
				}
			}
		}
		return storageCell;
	}
}
