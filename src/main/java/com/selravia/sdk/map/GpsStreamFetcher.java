/*
 * Round-robins over a list of GPS resources on one worker thread, moving each through statuses: 0
 * requests a token, 2 opens a channel, 3 reads and writes the stream. Token replies arrive on
 * callbacks that either set status 2 or queue the resource for a removal check, which the loop
 * applies the next time it reaches that resource. Frames come back through onFrameData, which
 * counts bytes, reports first-frame and key-frame events, and forwards to the outer DataCallback.
 * The list is guarded by this object's monitor; adds and removes notify the worker, which waits
 * while the list is empty, and stop ends the loop before closing every channel.
 */
package com.selravia.sdk.map;

import com.selravia.sdk.base.BaseApplication;
import com.selravia.sdk.base.GlobalHelper;
import com.selravia.sdk.callbacks.DataCallback;
import com.selravia.sdk.callbacks.NetStatusCallback;
import com.selravia.sdk.net.NetClient;
import com.selravia.sdk.net.NetClient.ResponseCallback;
import com.selravia.sdk.net.utils.ByteFileUtils;
import com.selravia.sdk.net.utils.XmlParser;
import com.selravia.sdk.res.ClientRes;
import com.selravia.sdk.res.GPS;
import com.selravia.sdk.res.PeerUnit;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Node;

public class GpsStreamFetcher implements DataCallback, Runnable {
	private final static String TAG = "GPSStreamFetcher";
    protected DataCallback callback;
    protected List<ClientRes> resources;
    protected NetStatusCallback statusCallback;
    /**
     * Set by run and nulled by stop; the loop runs while it is non-null, and volatile makes stop's
     * write visible to the worker.
     */
    protected volatile Thread workerThread;
    protected byte status = 0;
	/**
	 * Milliseconds the loop sleeps after a status-3 pass during which onFrameData did not set
	 * hasData.
	 */
	int idleSleepMs = 10;
	protected boolean hasData;
	public long bytesReceived = 0;
	NetClient netClient;

	public GpsStreamFetcher(DataCallback cb) {
		callback = cb;
		netClient = GlobalHelper.getClient();
		resources = new ArrayList<ClientRes>();
		// Seeds the list with the GPS resource of each GPS-enabled peer that has one.
		for (PeerUnit peerUnit : BaseApplication.peerUnits) {
			if (peerUnit.gpsEnable()) {
				addPeerUnit(peerUnit);
			}
		}
	}

	public void setCallback(DataCallback cb)
	{
		callback = cb;
	}
	
	public void addPeerUnit(PeerUnit peer) {
		synchronized (this) {
			GPS gps = peer.getGps();
			if(gps != null)
			{
				resources.add(gps);
				notify();
			}
		}
	}

    // return next in resources or first if noneFound or null if resources is empty
    private ClientRes nextResource(ClientRes oldOne) {
    	ClientRes ret = null;
    	synchronized (this) {
    		// Cycles through the list: with [A, B, C], A gives B and C wraps to A, while a null or
    		// no-longer-listed resource restarts at A.
    		int idx = resources.indexOf(oldOne);
    		if(idx == -1)
    			ret = resources.isEmpty() ? null : resources.get(0);
    		else {
    			if(idx == resources.size()-1)
    				ret = resources.get(0);
    			else
    				ret = resources.get(idx+1);
    		}
    	}
    	return ret;
    }

    public void removeResource(ClientRes pu) {
		synchronized (this) {
			resources.remove(pu);
			notify();
		}
	}

    abstract class BaseResponseCallback implements ResponseCallback {
    	ClientRes resource;
    	public BaseResponseCallback(ClientRes r) {
			resource = r;
		}
	}

    @Override
    public void run() {

		ClientRes res = null;
		workerThread = Thread.currentThread();
		
		ArrayList<ClientRes> needRemoveResources = new ArrayList<ClientRes>();
		ArrayList<ResponseCallback> mResponseCallbackRf = new ArrayList<ResponseCallback>();

		// request token -> get ip+port+token -> create channel -> read stream
		while (workerThread != null) {
			int need_sleep = 0;

			res = nextResource(res);
			if(res == null) {
				synchronized (this) {
					try {
						// Emptiness is rechecked under the lock so an add made after nextResource
						// is not missed; stop's interrupt also ends the wait.
						if(resources.isEmpty())
							wait();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				continue;
			}
			synchronized (needRemoveResources) {
				// A resource queued by a failed token reply is dropped only if it is offline now;
				// otherwise it stays at status 0 and is retried.
				if(needRemoveResources.remove(res)) {
					if(!res.online()) // remove only if still offline
						removeResource(res);
					continue;
				}
			}
			int nRet;
			switch (res.getStatus()) {
			case 0:
				// When isReadyToReconnect is false the loop sleeps 5000 ms before going on to the
				// next resource.
				if(res.isReadyToReconnect()) {
					ResponseCallback rc;
					mResponseCallbackRf.add(rc = new BaseResponseCallback(res) {
						@Override
						public void onResponse(int ecode, Node msg) {
							// A transport error or a failed checkGetResponse resets status to 0
							// and queues the resource for the removal check.
							if(ecode != 0) {
								resource.status = 0;
								synchronized(needRemoveResources) {
									needRemoveResources.add(resource);
								}
								return;
							}
							Node[] ra = {msg};
							int checkRet = NetClient.checkGetResponse(ra, null);
							if(checkRet != 0) {
								resource.status = 0;
								synchronized(needRemoveResources) {
									needRemoveResources.add(resource);
								}
								return;
							}
							// A missing DstRes, Type or Param, or an ErrorCode other than "0",
							// returns leaving status unchanged.
							Node dstRes = XmlParser.getChildNode(ra[0], "DstRes");
							if(dstRes == null)
								return;
							String errorCode = XmlParser.getChildText(dstRes, "ErrorCode");
							if(errorCode == null || !errorCode.equals("0"))
								return;
							if(XmlParser.getChildText(dstRes, "Type") == null)
								return;
							Node param = XmlParser.getChildNode(dstRes, "Param");
							if(param == null)
								return;
							// A fixed server address overrides the reply's IP; an absent or
							// unparsable Port becomes -1.
							String srvIP = netClient.isFixAddr()? netClient.getServerAddr() :  XmlParser.getChildText(param, "IP");
							int srvPort = ByteFileUtils.parseIntSafe(XmlParser.getChildText(param, "Port"), -1);
							String t = XmlParser.getChildText(param, "Token");

							resource.setIpPortToken(srvIP, srvPort, t);
							resource.status = 2;

							if(statusCallback!=null)
								statusCallback.onStatusFetched(resource, (byte) 2, 0);
						}
					});
					res.requestToken(netClient, rc);
					break;
				}
				need_sleep = 5000;
				break;
			case 2: // token received, create channel
				nRet = res.createChannel(this);
				// On failure the channel is closed, the resource is also removed unless it
				// reconnects, the code goes to onFrameStatus, and the loop skips its sleep.
				if(nRet != 0) {
					if(res.isReconnect()) {
						res.closeDC();
					}
					else{
						res.closeDC();
						removeResource(res);
					}
					onFrameStatus(res, nRet);
					continue;
				}
				if(statusCallback!=null)
					statusCallback.onStatusFetched(res, (byte) 3, 0);
				break;

			case 3: // channel created, read/write in stream
				hasData = false;
				nRet = res.readWriteStream();
				if(nRet != 0) {
					try {
						if(res.isReconnect()) {
							res.closeDC();
						}
						else{
							res.closeDC();
							removeResource(res);
						}
						// Stream failures are reported with the fixed code 28680 rather than nRet.
						onFrameStatus(res, 28680);
					}
					catch (Exception e) {
						e.printStackTrace();
					}
					continue;
				}
				if(!hasData)
					need_sleep = idleSleepMs;
				break;
			}

			if(need_sleep != 0)
				try {
					Thread.sleep(need_sleep);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
		}
		needRemoveResources.clear();
		mResponseCallbackRf.clear();
		System.gc();
		
	}

	public void stop() {
    	callback = null;
    	Thread t = workerThread;
    	// workerThread must be set, as t is used without a null check; clearing it first lets the
    	// loop exit, and join waits for that before channels are closed.
    	workerThread = null;
    	t.interrupt();
		netClient.shrinkWindow();

    	try {
			t.join();
		} catch (Exception e) {
			e.printStackTrace();
		}

		synchronized (this) {
			for (ClientRes r: resources) 
				r.closeDC();
			resources.clear();
		}
	}

	//////////////////////// DataCallback interface //////////////////////////
	@Override
	public int onFrameData(ClientRes resource, ByteBuffer frm) {
		int ret = 0;

		bytesReceived += frm.remaining();
		hasData = true;

		// Both flags are fetcher-wide, so statuses 5 and 6 fire once per fetcher for whichever
		// resource's frame comes first, and key frames are only looked for while a status callback
		// is set.
		if(!firstFrameReported) {
			firstFrameReported = true;
			if(statusCallback != null)
				statusCallback.onStatusFetched(resource, (byte) 5, 0);
		}
		if(!keyFrameFound && statusCallback!=null) {
			keyFrameFound = ClientRes.isKeyFrm(frm);
			if(keyFrameFound)
				statusCallback.onStatusFetched(resource, (byte) 6, 0);
		}

		// The field is read once so a concurrent stop nulling it cannot slip between the check and
		// the call.
		DataCallback cb = callback;
		if(cb != null)
			ret = cb.onFrameData(resource, frm);

		return ret;
	}

	private boolean firstFrameReported;
	private boolean keyFrameFound;

	@Override
	public boolean checkReady(ClientRes resource) {
		DataCallback cb = callback;
		return cb != null ? cb.checkReady(resource) : false;
	}

	@Override
	public void onFrameStatus(ClientRes resource, int status) {
		DataCallback cb = callback;
		if(cb != null)
			cb.onFrameStatus(resource, status);
	}

	public void setStatusCallback(NetStatusCallback sc)
	{
		statusCallback = sc;
	}

}
