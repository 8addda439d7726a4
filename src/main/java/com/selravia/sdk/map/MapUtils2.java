/*
 * Keeps one process-wide GpsStreamFetcher in a static field: start builds it and runs it on a new
 * maximum-priority thread, updatePeer adds or removes a peer's GPS resource, parseFrame turns a
 * GPS frame into a LngLat, and stop shuts the fetcher down and clears the field.
 */
package com.selravia.sdk.map;

import com.selravia.sdk.callbacks.DataCallback;
import com.selravia.sdk.res.ClientRes;
import com.selravia.sdk.res.GPS;
import com.selravia.sdk.res.GpsData;
import com.selravia.sdk.res.PeerUnit;

import java.nio.ByteBuffer;

public class MapUtils2 {

	private static final String TAG = "MapUtils";

	public static void start(final DataCallback gpsCallback) {
		fetcher = new GpsStreamFetcher(gpsCallback);
		Thread t = new Thread(fetcher, "GPSStreamFetcher") {
			@Override
			public void run() {
				setPriority(MAX_PRIORITY);
				super.run();
			}
		};
		t.start();
	}

	public static GpsStreamFetcher fetcher = null;

	public static LngLat parseFrame(ClientRes res, ByteBuffer frm) {
		try {
			GPS gps = (GPS) res;
			GpsData info;
			// Locking the GPS resource keeps concurrent parses of the same resource from
			// interleaving their addGpsdataInfo calls.
			synchronized (gps) {
				info = LngLat.parseGpsInfo(gps, frm);
				if (info == null) {
					return null;
				}
			}
			LngLat ret = new LngLat(info.longitude, info.latitude);

			// The offset is applied only when a parent exists and its model name is not "MPU".
			if(gps.parent()!=null && !"MPU".equals(gps.parent().mModelName)) {
				LngLat.applyOffset(ret);
			}
			
			return ret;
		} catch (Exception e) {
			// Any failure, including a res that is not a GPS, ends in a null return.
			e.printStackTrace();
		}
		return null;
	}

	public static void updatePeer(PeerUnit p, boolean isOnline) {
		// Nothing happens before start or after stop, or for a peer without a GPS resource.
		if (fetcher != null && p != null && p.getGps() != null) {
			if (isOnline)
				fetcher.addPeerUnit(p);
			else
				fetcher.removeResource(p.getGps());
		}
	}

	public static void stop() {
		if (fetcher != null) {
			fetcher.stop();
			fetcher = null;
		}
	}

}
