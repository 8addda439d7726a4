/*
 * Models a leaf resource that hangs under a PeerUnit and gets its identity, enable state and
 * online state from that parent. Streaming follows a status field: requestToken asks the NetClient
 * to start a stream (status 1 or 2), createChannel or createUploadChannel opens a
 * DispatchConnection (status 3), pump or read calls move data through it, and closeDC resets
 * everything to 0. Connection fields are transient, so after deserialization they hold default
 * values, and requestStreamParam is null. Static helpers build and parse ids and read header bytes
 * from frame buffers.
 */
package com.selravia.sdk.res;

import android.util.Log;

import com.selravia.sdk.base.GlobalHelper;
import com.selravia.sdk.callbacks.DataCallback;
import com.selravia.sdk.net.Dc7Client;
import com.selravia.sdk.net.DispatchConnection;
import com.selravia.sdk.net.NetClient;
import com.selravia.sdk.net.utils.ByteFileUtils;
import com.selravia.sdk.net.utils.Frame;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Queue;

public abstract class ClientRes extends ClientNode{
	private static final long serialVersionUID = 1L;

	/**
	 * A new requestToken is allowed 10 s after the last attempt, as checked by isReadyToReconnect.
	 */
	private static final long RECONNECT_INTERVAL_MS = 10*1000;
	
	private static final String LOG_TAG = "ClientRes";

	protected transient String addr;
	protected transient int port;
	protected transient String token;

	protected transient DispatchConnection dataChannel;
	/**
	 * 0 = idle, 1 = token requested with a callback, 2 = requested without a callback, 3 = data
	 * channel connected.
	 */
	public transient byte status = 0;
	
	public transient long lastConnectTime = 0;
	public ClientRes(){	}

	public String puid() {
		// Returns the string "NULL" when the parent is not a PeerUnit.
		return parentNode instanceof PeerUnit ? ((PeerUnit) parentNode).puid()
				: NULL;
	}
	
	@Override
	public String id() {
		return generateId(puid(), resType, resIndex);
	}
	
	@Override
	public ClientNode findById(String id) {
		return null;
	}
	
	@Override
	public boolean enable() {
		// Needs parentNode to be set. A resource is enabled only when both it and its parent are
		// enabled. Its online state, below, comes from the parent alone.
		return parentNode.enable() && mEnable.equals("1");
	}
	
	@Override
	public boolean online() {
		return parentNode.online();
	}
	
	@Override
	public boolean isLeaf(DomainNode root, NetClient client) {
		return true;
	}
	
	@Override
	public void cleanChildren() {

	}

	public static String generateId(String puid, String resType,
			String resIdx) {
		// generateId("P1", "IV", "0") gives "IV(P1-0)".
		return String.format("%s(%s-%s)", resType, puid, resIdx);
	}
	
	/**
	 * Takes the text between the first '(' and the first ')' and splits it on '-'. "IV(P1-0)"
	 * gives "P1". A puid that itself contains '-' gives more than two parts, so the result is
	 * null.
	 */
	public static String puidFromId(String id) {
		if (id != null) {
			int idx1 = id.indexOf('(');
			int idx2 = id.indexOf(')');
			String s = id.substring(idx1 + 1, idx2);
			String[] arr = s.split("-");
			if (arr.length == 2) {
				return arr[0];
			}
		}

		return null;
	}
	
	@Override
	public boolean equals(Object obj) {
		boolean bTrue = false;
		ClientNode o = (ClientNode) obj;
		if (o != null) {
			bTrue = resType.equals(o.resType);
			if (bTrue) {
				bTrue = id().equals(((ClientRes) o).id());
			}
		}
		return bTrue;
	}
	
	public boolean isReconnect(){
		return this instanceof GPS;
	}
	
	/**
	 * Returns the first sibling whose resType equals type. Unless isIgnoredIndex is set, the
	 * sibling must also share this resource's resIndex. If type is this resource's own type, the
	 * result can be this resource itself.
	 */
	public ClientRes getRelativeBrother(String type, boolean isIgnoredIndex) {
		ClientNode parent = parent();
		ClientRes aRes = null;
		if (parent != null && type != null) {
			ClientNode aClientNode = null;
			ArrayList<ClientNode> children = parent.children();
			Iterator<ClientNode> it = children.iterator();
			for (; it.hasNext();) {
				aClientNode = it.next();

				if (aClientNode.resType.equals(type)) {
					if (isIgnoredIndex) {
						aRes = (ClientRes) aClientNode;
						break;
					} else if (aClientNode.resIndex.equals(this.resIndex)) {
						aRes = (ClientRes) aClientNode;
						break;
					}
				}
			}
		}

		return aRes;
	}

	public ClientRes getRelativeBrother(String type) {
		return getRelativeBrother(type, false);
	}

	public String getAddr() {
		return addr;
	}

	public int getPort() {
		return port;
	}

	public String getToken() {
		return token;
	}

	/**
	 * At each ancestor from the parent to the root, collects the SC children of that ancestor's
	 * CSU sibling units, which are the sibling units getBrothers finds with model type CSU.
	 */
	public ArrayList<ClientNode> getStorageCells() {
		ClientNode parent = parent();
		ArrayList<ClientNode> stcs = new ArrayList<ClientNode>();
		while (parent != null) {
			ArrayList<PeerUnit> sus = parent.getBrothers(CSU, false);
			if (sus != null) {
				Iterator<PeerUnit> suIt = sus.iterator();
				while (suIt.hasNext()) {
					PeerUnit aSu = suIt.next();
					Iterator<ClientNode> it = aSu.children().iterator();
					while (it.hasNext()) {
						ClientRes aNode = (ClientRes) it.next();
						if (aNode.resType.equals(SC))
							stcs.add((StorageCell) aNode);
					}
				}
			}

			parent = parent.parent();
		}
		return stcs;
	}

	public byte getStatus() {
		return status;
	}

	public boolean isChannelActive() {
		return (status == 3);
	}

	/**
	 * Reads header fields at fixed offsets: stream type at byte 4, timestamp at byte 12, key-frame
	 * flag at byte 16. If the read fails, for example on a short buffer, the helper returns -1, 0
	 * or false.
	 */
	public static int getStreamType(ByteBuffer framedata) {
		int ret = -1;
		try {
			ret = framedata.get(4);
		} catch (Exception e) {
		}
		return ret;
	}

	public static long getTimeStamp(ByteBuffer framedata) {
		return getTimeStamp(framedata.array());
	}

	public static long getTimeStamp(byte[] framedata) {
		long ret = 0;
		try {
			ret = ByteFileUtils.readInt(framedata, 12, true);
		} catch (Exception e) {
		}
		return ret;
	}

	public static boolean isKeyFrm(ByteBuffer framedata) {
		boolean ret = false;
		try {
			ret = (framedata.get(16) == 1);
		} catch (Exception e) {
		}
		return ret;
	}

	/**
	 * An inner, non-static class, so each instance belongs to a ClientRes. The defaults are a
	 * realtime H264 CIF stream at 2000 bitrate and 25 fps, with no audio.
	 */
	public class RequestStreamParam {
		public String streamType;
		public boolean audioEnabled;

		public String codec;
		public InputVideo.Resolution resolution;
		public int bitrate;
		public int frameRate;

		public RequestStreamParam() {
			streamType = "REALTIME";
			audioEnabled = false;
			codec = "H264";
			resolution = InputVideo.Resolution.CIF;
			bitrate = 2000;
			frameRate = 25;
		}
	}
	
	private transient RequestStreamParam requestStreamParam = new RequestStreamParam();
	
	public void setReqestStreamParam(RequestStreamParam parma){
		requestStreamParam = parma;
	}
	
	public RequestStreamParam getRequestStreamParam() {
		return requestStreamParam;
	}
	

	public int requestToken(final NetClient netClient,
			NetClient.ResponseCallback callback) {
		return requestToken(netClient, null, callback);
	}
	public int requestToken(final NetClient netClient, RequestStreamParam param,
			NetClient.ResponseCallback callback) {
		try {
			// The time is stamped before the call, so a failed attempt also starts the 10 s wait.
			lastConnectTime = System.currentTimeMillis();
			int nRet = netClient.startStreamByParam(this, param, callback);
			if (nRet == 0) {
				// Only a 0 result changes the status. The no-argument overload passes no callback,
				// so a success there sets status 2.
				status = callback == null ? (byte) 2 : (byte) 1;
			}
			return nRet;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return -1;

	}

	public int requestToken() {
		return requestToken(GlobalHelper.getClient(), null);
	}

	public int createChannel(DataCallback dataCallback) {
		DispatchConnection theDc = new DispatchConnection(this);
		int nRet = theDc.connect(dataCallback);
		if (nRet == 0) {
			status = 3;
		}
		// The connection is stored even when connect fails, but status becomes 3 only on success.
		dataChannel = theDc;
		return nRet;
	}

	public int createUploadChannel() {
		DispatchConnection theDc = new DispatchConnection(this);
		int nRet = theDc.connect((DataCallback) null);

		if (nRet == 0) {
			status = 3;
		}
		dataChannel = theDc;
		return nRet;
	}

	public int pumpPackage(final byte[] data, final int offset,
			final int length, final long timeStamp, final byte type,
			final int channels) {
		int nRet = 0;
		ByteBuffer tempBf;
		Frame frame = new Frame(data, offset, length);
		frame.timeStamp = timeStamp;
		frame.type = type;
		frame.channels = channels;

		// A zero length gives an empty buffer in place of a built frame.
		if (length == 0) {
			tempBf = ByteBuffer.allocate(0);
		} else {
			tempBf = Dc7Client.buildFrameBuffer(frame);
		}
		Queue<ByteBuffer> packets = Dc7Client
				.splitPackets(tempBf, (byte) 1, false);
		// Data is sent only when the frame fits in one packet. Otherwise nothing is sent and 0 is
		// returned.
		if (packets.size() == 1) {
			DispatchConnection theDc = dataChannel;
			if (theDc != null) {
				nRet = theDc.send(packets.poll());
			}
		}
		return nRet;
	}

	/**
	 * Sends the first split packet with no size check and needs dataChannel to be set.
	 */
	public int punmpPackage(final byte[] data, final int offset,
			final int length, final long timeStamp, final byte type,
			final int channels, Frame frame) {
		ByteBuffer tempBf;

		Frame aFrame = new Frame(data, offset, length);
		aFrame.timeStamp = timeStamp;
		aFrame.type = type;
		aFrame.channels = channels;

		if (length == 0) {
			tempBf = ByteBuffer.allocate(0);
		} else {
			tempBf = Dc7Client.buildFrameBuffer(aFrame);
		}

		Queue<ByteBuffer> packets = Dc7Client
				.splitPackets(tempBf, (byte) 1, false);
		return dataChannel.send(packets.poll());
	}

	public int readWriteStream() {
		int nRet = -1;
		try{
			// An exception is logged and -1 is returned. A 0 result marks the channel active
			// again.
			nRet = dataChannel.receive();
		}
		catch(Exception e){
			Log.e(LOG_TAG, "readWriteStream() " + e.getMessage());
			e.printStackTrace();
			return nRet;
		}

		if (nRet == 0) {
			status = 3;
		}
		return nRet;
	}

	public void closeDC() {
  		// Only status 3 closes and drops dataChannel. Every path leaves status at 0.
  		switch (status) {
			case 0:
				status = 0;
				break;
			case 1:
				status = 0;
				break;
			case 2:
				status = 0;
				break;
			case 3:
				if (dataChannel != null) {
					dataChannel.close();
					dataChannel = null;
				}
				break;
			default:
				break;
		}

  		status = 0;
	}

	public void setIpPortToken(String ipAddr, int port, String token) {
		this.addr = ipAddr;
		this.port = port;
		this.token = token;
	}

	public boolean isReadyToReconnect() {
		// With lastConnectTime at t, a call at t+9999 ms gives false and a call at t+10000 ms
		// gives true. A resource that has never connected is always ready.
		return lastConnectTime == 0
				|| (System.currentTimeMillis() - lastConnectTime) >= RECONNECT_INTERVAL_MS;
	}

	/**
	 * The copy has no data channel and a status of 0, so it does not share this resource's
	 * connection state. If clone() throws, the error is printed and null is returned.
	 */
	public ClientRes GetNoDcCopy() {
		ClientRes o = null;
		try {
			o = (ClientRes) clone();
			o.dataChannel = null;
			o.status = 0;
		} catch (CloneNotSupportedException e) {
			System.out.println(e.toString());
		}
		return o;
	}

}
