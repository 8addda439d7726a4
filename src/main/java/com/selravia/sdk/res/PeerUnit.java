/*
 * Models a remote peer unit whose child resources are fetched lazily from the server and cached,
 * with childrenFetchedStatus recording whether the list is loaded. getPeerUnitRes or a handled
 * PUID response marks the list fetched, and cleanChildren resets it. setGuard works only on a
 * fetched list. Coordinates are strings read through latitude() and longitude(), which fall back
 * to 91 and 181 so that isFixedPoint can detect a missing position.
 */
package com.selravia.sdk.res;

import com.selravia.sdk.net.NetClient;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * 对端节点
 */
public class PeerUnit extends ClientNode implements Serializable{
	
	private static final long serialVersionUID = 3095387448586917831L;

	// 备注信息
	public String mRemark = "";

	private byte childrenFetchedStatus;
	
	public PeerUnit(){
		resType = "SELF";
	}
	
	/**
	 * Returns -1 unless the children are already fetched, and 0 if there is no input digital line
	 * child. Otherwise it returns the request result or the first nonzero per-operation result.
	 */
	public int setGuard(boolean guard, NetClient netClient) {
		if (childrenFetchedStatus == STT_FETCHED) {
			Iterator<ClientNode> iter = children.iterator();
			ArrayList<OperationInfo> optArray = new ArrayList<OperationInfo>();
			while (iter.hasNext()) {
				ClientNode res = iter.next();
				if (res instanceof InputDigitalLine) {
					InputDigitalLine idl = (InputDigitalLine) res;
					OperationInfo opt = new OperationInfo();
					opt.optId = "CFG_IDL_GuardMap";
					opt.resType = "IDL";
					opt.resIdx = idl.resIndex;
					opt.puid = mPuid;

					// Each IDL child gets a CFG_IDL_GuardMap operation whose value is one of two
					// fixed strings, chosen by guard.
					if (guard) {
						opt.value = "ffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffff";
					} else {
						opt.value = "000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000";
					}
					optArray.add(opt);
				}
			}

			if (optArray.isEmpty()) {
				return 0;
			}

			int nRet = netClient.setResourceParams(optArray, mPuid);
			// A zero overall return is followed by a check of each operation, so the first
			// operation with a nonzero result decides the return value.
			if (nRet == 0) {
				Iterator<OperationInfo> iterator = optArray.iterator();
				while (iterator.hasNext()) {
					OperationInfo optInfo = iterator.next();
					if (optInfo.result != 0) {
						return optInfo.result;
					}
				}
			}
			return nRet;
		}
		return -1;
	}

	public String puid() {
		return mPuid;
	}
	
	@Override
	public void cleanChildren() {
		childrenFetchedStatus = STT_BEFORE_REQUESTED;
		children.clear();
	}

	public boolean gpsEnable() {
		return online() && enable() && hasChild("GPS");
	}

	public boolean isFixedPoint() {
		float x = latitude(), y = longitude();
		// Example: a null or unparsable mLatitude gives 91, so the point is not fixed even if the
		// longitude parses.
		return !(x == 91F || y == 181F);
	}

	public boolean isEnc() {
		return "WENC".equals(mModelType) || "ENC".equals(mModelType);
	}
	
	public boolean isWENC() {
		return "WENC".equals(mModelType);
	}

	/**
	 * Scans the children in order and returns the first whose resType compares == to "GPS", cast
	 * to GPS, or null when none matches.
	 */
	public GPS getGps() {
		Iterator<ClientNode> resIter = children.iterator();
		while (resIter.hasNext()) {
			ClientNode chdNode = resIter.next();
			if (chdNode.resType == "GPS") {
				return (GPS) chdNode;
			}
		}
		return null;
	}
	
	
	
	/**
	 * Queries once: a zero result marks the children fetched so later calls return 0 without a
	 * request, while a failure leaves the state unchanged so the next call retries.
	 */
	public int getPeerUnitRes(NetClient netClient){
		if (childrenFetchedStatus == STT_FETCHED) {
			return 0;
		}

		int nRet = netClient.queryResourceDescs(this);
		if (nRet == 0) {
			childrenFetchedStatus = STT_FETCHED;
		}
		return nRet;
	}
	
	@Override
	public boolean isLeaf(DomainNode networkNode, NetClient netClient) {
		// 是否从服务器获取
		if (childrenFetchedStatus != STT_FETCHED && online()) {
			getPeerUnitRes(netClient);
			return super.isLeaf(networkNode, netClient);
		}else{
			return super.isLeaf(networkNode, netClient);
		}
	}
	
	public byte getChildrenFetchedStatus(){
		return childrenFetchedStatus;
	}

	public void setResourcesFetch(byte fetchStatus){
		childrenFetchedStatus = fetchStatus;
	}
	
	//////////////// Searching /////////////////

	
	public static ClientNode skeleton(){
		return new PeerUnit();
	}
	
	/**
	 * Example: puid "abc" gives "SELF(abc)"; a null puid gives null.
	 */
	public static String generateId(String puid) {
		if (puid != null) {
			return String.format("%s(%s)", "SELF", puid);
		}
		return null;
	}

	@Override
	public String id() {
		return generateId(mPuid);
	}
	
	@Override
	public ClientNode findById(String id) {
		// Searches only this unit's children: the puid parsed from id must equal mPuid, and then
		// each child is compared by its full id.
		if (null != id) {
			String puid = ClientRes.puidFromId(id);
			if (mPuid.equals(puid)) {
				Iterator<ClientNode> iter = children().iterator();
				while (iter.hasNext()) {
					ClientRes res = (ClientRes) iter.next();
					if (res.id().equals(id)) {
						return res;
					}
				}
			}
		}
		return null;
	}
	
	public void copyBasic(PeerUnit other) {
		copyFields(other, this);
	}

	public float longitude() {
		if (mLongitude == null)
			return 181f;

		try {
			return Float.parseFloat(mLongitude);
		} catch (Exception e) {
			return 181F;
		}
	}

	public float latitude() {
		if (mLatitude == null)
			return 91f;

		try {
			return Float.parseFloat(mLatitude);
		} catch (Exception e) {
			return 91F;
		}
	}
	
	/**
	 * Copies only identity, location, state and model fields; dest keeps its own children and
	 * childrenFetchedStatus.
	 */
	protected static void copyFields(PeerUnit src, PeerUnit dest) {
		dest.mImmitted = src.mImmitted;
		dest.mLongitude = src.mLongitude;
		dest.mLatitude = src.mLatitude;

		dest.resType = src.resType;
		dest.resIndex = src.resIndex;
		dest.mName = src.mName;
		dest.mDesc = src.mDesc;
		dest.mEnable = src.mEnable;
		dest.mOnline = src.mOnline;

		dest.mModelName = src.mModelName;
		dest.mModelType = src.mModelType;
		dest.mManufactureID = src.mManufactureID;
		dest.mHardwareVersion = src.mHardwareVersion;
		dest.mSoftwareVersion = src.mSoftwareVersion;
	}
	
	public void setOnline(boolean online) {
		mOnline = String.valueOf(online ? 1 : 0);
	}
	
	public int initByCommonDesc(NetClient netClient) {
		int nRet = netClient.queryPuid(this);	
		return nRet;
	}
	
}
