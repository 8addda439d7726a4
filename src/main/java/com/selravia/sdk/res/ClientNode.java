/*
 * Models one node of a resource tree and gives it parent/child links, lookups by resource type, a
 * sort order and step-by-step navigation. Children are kept in an ArrayList owned by the node, and
 * each add or replace sets the child's parentNode back to this node. prev and next find siblings,
 * and prevStep and nextStep build a depth-first walk on top of them, so the walk follows the order
 * of the children lists. compareTo ranks nodes by kind, then by online state, then by a CJK-aware
 * name comparison in strCompare.
 */
package com.selravia.sdk.res;

import com.selravia.sdk.net.NetClient;

import java.io.Serializable;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;

public abstract class ClientNode implements Serializable, Cloneable,Comparable<ClientNode>{
	private static final long serialVersionUID = 1L;
	public static final String NULL="NULL";
	public static final String SC="SC";//存储单元
	public static final String IV="IV";//输入视频
	public static final String OA="OA";//输出音频
	public static final String GPS="GPS";//GPS单元
	public static final String PTZ="PTZ";//PTZ单元
	public static final String CSU="CSU";//数据存储单元
	public static final String SELF=("SELF");//DVR自身资源
	public static final String WM=("WM");//无线模块
	public static final String WENC=("WENC");//headphone headset下联ENC在其下的虚拟节点
	public static final String ENC=("ENC");//编码单元
	public static final String LOGIC_GROUP=("LOGICGROUP");//逻辑组
	public static final String WIFI=("WIFI");//WIFI单元
	public static final String ODL=("ODL");//域输出链路
	public static final String IDL=("IDL");//域输入链路
	public static final String DOMAIN=("DOMAIN");//域
	public static final String IA=("IA");//输入音频
	public static final String SG=("SG");
	
	public static final String ResType="ResType";
	public static final String Name="Name";
	public static final String Description = "Description";
	public static final String ResIdx="ResIdx";
	public static final String ModelName="ModelName";
	public static final String HardwareVersion="HardwareVersion";
	public static final String SoftwareVersion="SoftwareVersion";
	public static final String Longitude="Longitude";
	public static final String Latitude="Latitude";
	public static final String ModelType="ModelType";
	public static final String Enable="Enable";
	public static final String Online="Online";
	public static final String Immitted = "Immitted";
	public static final String Desc = "Desc";
	public static final String ManufactureID ="ManufactureID";
	
	/**
	 * Status codes kept as public static non-final bytes.
	 */
	public static byte STT_BEFORE_REQUESTED = 0;
	public static byte STT_ERROR = 1;
	public static byte STT_FETCHED = 2;
	
	public String mPuid = "";
	public String resType="";
	public String mName="";
	public String resIndex="0";
	public String mModelName;
	public String mHardwareVersion;
	public String mSoftwareVersion;
	public String mLongitude;
	public String mLatitude;
	public String mModelType;
	/**
	 * Enable and online state are kept as strings and count as true only when they equal "1", so a
	 * new node starts enabled and online.
	 */
	public String mEnable="1";
	public String mOnline="1";
	public String mImmitted;
	public String mDesc;
	public String mManufactureID;
	
	protected ClientNode parentNode;
	protected ArrayList<ClientNode> children = new ArrayList<ClientNode>();
	public void setOnline(String aOnline){
		mOnline = aOnline;
	}
	
	public void setName(String name){
		mName =name;
	}
	public void setDesc(String desc){
		mDesc = desc;
	}
	
	public String getModelType(){
		return mModelType;
	}
	
	public ArrayList<ClientNode> children(){
		return children;
	}
	
	/**
	 * Appends the node and sets its parentNode to this node. A null node is ignored. The node is
	 * not removed from any previous parent's list.
	 */
	public void addChild(ClientNode node){
		if (null != node){
			children.add(node);
			node.parentNode = this;
		}
	}
	
	/**
	 * Same as addChild, but puts the node at index 0, so it comes first in any walk over children.
	 */
	public void addChild_0(ClientNode node){
		if (null != node){
			children.add(0, node);
			node.parentNode = this;
		}
	}
	
	public ClientNode parent(){
		return parentNode;
	}
	
	public boolean hasParent(){
		return (parentNode != null);
	}
	
	public boolean hasChild(){
		return !children.isEmpty();
	}

	/**
	 * Returns 0 when either string is null. A string counts as CJK by its first character only,
	 * and CJK strings sort after non-CJK ones: strCompare("abc", "中") gives isCJK1 false and
	 * isCJK2 true, so the result is -1. Two strings of the same kind are compared
	 * case-insensitively with a China-locale Collator.
	 */
	public static int strCompare(String str1, String str2) {
		int result = 0;
		if (str1 != null && str2 != null) {
			boolean isCJK1 = isCjkText(str1);
			boolean isCJK2 = isCjkText(str2);
			if (isCJK1 == isCJK2) {
				Collator collator = Collator.getInstance(Locale.CHINA);
				result = collator.compare(str1.toLowerCase(), str2.toLowerCase());
			} else {
				result = isCJK1 ? 1 : -1;
			}

		}
		return result;
	}
	
	
	@Override
	public int compareTo(ClientNode another) {
		int rtn = 1;
		if (null == another)
			return 0;
		ClientNode node = another;

		if (node instanceof DomainNode && this instanceof DomainNode) {// 域与域比
			rtn = strCompare(mName, node.mName);
		} else if (this instanceof DomainNode) {// 域应该在任何节点前面
			rtn = -1;
		} else if (node instanceof DomainNode) {
			rtn = 1;
		} else if (node instanceof LogicGroup && this instanceof LogicGroup) {
			rtn = strCompare(mName, node.mName);
		} else if (this instanceof LogicGroup) {// 逻辑组应该在PU前面
			rtn = -1;
		} else if (node instanceof LogicGroup) {// 逻辑组应该在PU前面
			rtn = 1;
		} else if (node instanceof PeerUnit && this instanceof PeerUnit) {
			if (this.online() == node.online()) {// 在线与在线相比或非在前
				if (((PeerUnit) this).isWENC() == ((PeerUnit) node).isWENC()) {
					rtn = strCompare(mName, node.mName);
				} else if (!((PeerUnit) this).isWENC()
						&& ((PeerUnit) node).isWENC()) {
					rtn = 1;
				} else if (((PeerUnit) this).isWENC()
						&& !((PeerUnit) node).isWENC()) {
					rtn = -1;
				}
			} else if (this.online()) {
				return -1;
			} else if (!this.online()) {
				return 1;
			}
		} else{
			rtn = strCompare(mName, node.mName);
    	}
		
		return rtn;

	}
	
	/**
	 * Looks only at str.charAt(0). Ideographs and general, CJK or full-width punctuation all count
	 * as CJK. An empty or null string gives false.
	 */
	private static boolean isCjkText(String str) {
		boolean ret = false;
		if (str != null && str.length()!= 0) {
			char chr = str.charAt(0);
			Character.UnicodeBlock ub = Character.UnicodeBlock.of(chr);
			if ( ub == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS 
					|| ub == Character.UnicodeBlock.CJK_COMPATIBILITY_IDEOGRAPHS 
					|| ub == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_A 
					|| ub == Character.UnicodeBlock.GENERAL_PUNCTUATION 
					|| ub == Character.UnicodeBlock.CJK_SYMBOLS_AND_PUNCTUATION 
					|| ub == Character.UnicodeBlock.HALFWIDTH_AND_FULLWIDTH_FORMS ) {
				ret = true;
			}
		}
		return ret;
	}

	
	public String type(){
		return resType;
	}
	
	public int resIdx(){
		// A null index gives -1. A value that is not an integer makes Integer.parseInt throw
		// NumberFormatException.
		return resIndex == null ? -1 : Integer.parseInt(resIndex);
	}
	
	public void setResIdx(String index){
		resIndex = index;
	}
	
	public String name(){
		return mName;
	}
	
	public String desc() {
		return mDesc;
	}
	
	public boolean enable() {
		return "1".equals(mEnable);
	}
	
	public boolean online() {
		return "1".equals(mOnline);
	}
	
	public abstract String id();

	@Override
	public String toString() {
		return mName;
	}

	/**
	 * Follows the last child down, level by level, until isLeaf is true. The result is the deepest
	 * last descendant, which is the node just before this subtree's next sibling in depth-first
	 * order.
	 */
	protected ClientNode findLastLeaf(DomainNode root, NetClient client) {
		if (!isLeaf(root, client)) {
			return children.get(children.size() - 1).findLastLeaf(root, client);
		} else {
			return this;
		}
	}

	public boolean isLeaf(DomainNode root, NetClient client) {
		// In this class a node is a leaf when its children list is empty. The root and client
		// arguments are not used here.
		return isLeafNode(this);
	}
	
	public static boolean isLeafNode(ClientNode node) {
		return node != null ? node.children().isEmpty() : false;
	}

	public abstract void cleanChildren();

	public void setParent(ClientNode parent) {
		parentNode = parent;
	}

	/**
	 * When parent is null it falls back to pre's own parentNode. If there is still no parent, only
	 * a LogicGroup gets a sibling, which it gets through root.findPrevLogicGroup. Otherwise it
	 * returns the child just before pre in the parent's list, or null when pre is first. pre is
	 * expected to be in that list.
	 */
	public static ClientNode prev(DomainNode root, ClientNode pre, ClientNode parent) {
		if (parent == null) parent = pre.parentNode;

		ClientNode ret = null;
		if (parent == null) {
			if (pre instanceof LogicGroup) {
				ret = root.findPrevLogicGroup(pre);
			}
		} else {
			int idx = parent.children().indexOf(pre);
			if (idx != 0) {
				ret = parent.children().get(idx - 1);
			}
		}
		return ret;
	}

	/**
	 * The mirror of prev: it returns the child after pre, or null when pre is last. A parentless
	 * LogicGroup gets its sibling through root.findNextLogicGroup.
	 */
	public static ClientNode next(DomainNode root, ClientNode pre, ClientNode parent) {
		if (parent == null) parent = pre.parentNode;

		ClientNode ret = null;
		if (parent == null) {
			if (pre instanceof LogicGroup) {
				ret = root.findNextLogicGroup(pre);
			}
		} else {
			int idx = parent.children().indexOf(pre);
			if (idx != parent.children().size() - 1) {
				ret = parent.children().get(idx + 1);
			}
		}
		return ret;
	}

	/**
	 * Steps back one place in depth-first order. If there is a previous sibling, the result is
	 * that sibling's last leaf; if not, it is the parent. In the main window an InputVideo takes
	 * its logic-group parent as its parent, so the walk follows the logic-group tree.
	 */
	public ClientNode prevStep(DomainNode root, NetClient client, boolean under_main_window) {
		ClientNode parent = parentNode;
		if (under_main_window && this instanceof InputVideo){
			InputVideo inputVideo = (InputVideo) this;
			parent = inputVideo.getLogicGroupParent();
		}

		ClientNode prev = prev(root, this, parent);
		if (prev != null) {
			return prev.findLastLeaf(root, client);
		} else {
			return parent;
		}
	}

	/**
	 * Steps forward one place in depth-first order. A node that is not a leaf returns its first
	 * child. A leaf returns its next sibling, and the last child climbs through its ancestors
	 * until one of them has a next sibling. The result is null at the end of the tree or when the
	 * thread is interrupted while climbing.
	 */
	public ClientNode nextStep(DomainNode root, NetClient client, boolean under_main_window) {
		ClientNode ret = null;
		if (!isLeaf(root, client)) {
			return children.get(0);
		} else {
			ClientNode node = parentNode;
			if (under_main_window && this instanceof InputVideo){
				InputVideo inputVideo = (InputVideo) this;
				node = inputVideo.getLogicGroupParent();
			}

			if (node != null) {
				int idx = node.children().indexOf(this);
				if (idx == node.children().size() - 1) {
					ret = next(root, node, null);
					while (ret == null) {
						if ((node = node.parent()) == null)
							break;
						if (Thread.currentThread().isInterrupted())
							return null;
						ret = next(root, node, null);
					}
					return ret;
				} else {
					return node.children().get(idx + 1);
				}
			}
		}
		return ret;
	}
	
	/**
	 * A null type gives null, not an empty list. Any exception during the scan is printed and also
	 * gives null.
	 */
	public ArrayList<ClientNode> getChildren(String type){
		try{
			if (type != null) {
				ArrayList<ClientNode> nodes = new ArrayList<ClientNode>();
				for (ClientNode node : children){
					if (node.type().equals(type))
						nodes.add(node);
				}
				return nodes;
			}
		}catch (Exception e){
			e.printStackTrace();
		}

		return null;
	}
	
	/**
	 * Always returns a list, which is empty for a null type. Children are matched by type, then
	 * filtered by enable(), then by online(), as the flags ask.
	 */
	public ArrayList<ClientNode> getChildren(String type, boolean onlineOnly, boolean enableOnly){
		ArrayList<ClientNode> nodes = new ArrayList<ClientNode>();
		
		Iterator<ClientNode> it = children.iterator();
		if (type != null) {
			while(it.hasNext()){
				ClientNode node = it.next();
				if(node.type().equals(type)){
					boolean accept = true;
					if (accept && enableOnly) {
						accept = node.enable();
					}
					
					if (accept && onlineOnly) {
						accept = node.online();
					}

					if (accept){
						nodes.add(node);
					}
				}
			}
		}
		
		return nodes;
	}
	
	public ClientNode getRoot(){
		ClientNode node = this;
		ClientNode parent;
		while((parent = node.parent()) != null)
			node = parent;
		return node;
	}
	
	/**
	 * Passes the call up the parent chain. A node with no parent that does not override this
	 * returns null.
	 */
	public String getDomainRoad(){
		ClientNode node = this.parentNode;
		return node != null ? node.getDomainRoad() : null;
	}
	
	/**
	 * Replaces the child whose id() equals node.id() and returns 1, or appends node and returns 0
	 * if none matches. A null node returns -1. In both cases node's parent is set to this node.
	 */
	public int setChild(ClientNode node){
		int ret = -1;
		if(node != null){
			int length = children.size();
			ClientNode tempNode;
			int i = 0;
			for(;i < length;i ++){
				tempNode = children.get(i);
				if(tempNode.id().equals(node.id())){
					node.parentNode = this;
					children.set(i, node);
					return 1;
				}else{
					continue;
				}
			}
			if(i == length){
				children.add(node);
				node.parentNode = this;
				return 0;
			}
		}
		return ret;
	}
	
	/**
	 * Returns the parent's other children whose resType equals type. It returns null when there is
	 * no parent or type is null.
	 */
	public ArrayList<ClientNode> getBrothers(String type){
		ClientNode parent = parent();
		if(parent != null && type != null){
			ArrayList<ClientNode> brothers = new ArrayList<ClientNode>();
			ArrayList<ClientNode> children = parent.children();
			int count = children.size();
			for(int i = 0;i < count;i ++){
				ClientNode node = children.get(i);
				if(node.resType.equals(type) && node != this)
					brothers.add(node);
			}
			return brothers;
		}
		return null;
	}
	
	/**
	 * Unlike the other getBrothers, this matches siblings whose resType is SELF and whose
	 * mModelType equals type, and it never returns null. When isDependent is true, offline
	 * siblings are left out. Each match is cast to PeerUnit.
	 */
	public ArrayList<PeerUnit> getBrothers(String type,boolean isDependent){
		ClientNode parent = parent();
		ArrayList<PeerUnit> brothers = new ArrayList<PeerUnit>();
		if(parent != null && type != null){
			ArrayList<ClientNode> children = parent.children();
			int count = children.size();
			for(int i = 0; i < count; i++){
				ClientNode node = children.get(i);
				if(node.resType.equals(SELF) && node.mModelType.equals(type) && node != this){
					if(isDependent && !node.online()){
						continue;
					}
					brothers.add((PeerUnit)node);
				}
			}
			return brothers;
		}
		return brothers;
	}
	
	public void removeChildren(String type){
		if(type != null){
			// Removal goes through the iterator so that the list can be changed while it is being
			// scanned. Removed nodes keep their parentNode.
			Iterator<ClientNode> it = children.iterator();
			while(it.hasNext()){
				ClientNode node = it.next();
				if(node.resType.equals(type))
					it.remove();
			}
		}
	}
	
	public boolean hasChild(String type){
		boolean ret = false;
		if(type != null){
			Iterator<ClientNode> it = children().iterator();
			while (it.hasNext()) {
				ClientNode node = it.next();
				if (node.type().equals(type)) {
					ret = true;
				}
			}
		}
		return ret;
	}
	public abstract ClientNode findById(String id);
	/**
	 * Builds the same id string that ClientRes.id() produces, for example "IV(P1-0)", and casts
	 * whatever findById returns. A miss gives null.
	 */
	public InputVideo findInputVideo(String puid, String resIndex){
		String id = ClientRes.generateId(puid, ClientRes.IV, resIndex);
		return (InputVideo)findById(id);
	}
}
