/*
 * Keeps a capped history of GpsData readings for a GPS resource, dropping the oldest first, and
 * clears it under this object's lock when closeDC runs.
 */
package com.selravia.sdk.res;

import java.util.ArrayList;
import java.util.List;

public class GPS extends ClientRes {

	private static final long serialVersionUID = 1L;
	private static final int maxGpsData = 50;
	private ArrayList<GpsData> gpsDataList;

	public GPS() {
		gpsDataList = null;
		resType = "GPS";
		gpsDataList = new ArrayList<GpsData>();
	}
	
	public List<GpsData> getAll() {
		return this.gpsDataList;
	}

	public void addGpsdataInfo(GpsData info) {
		if (gpsDataList != null) {
			// The size check runs before add, so the list reaches 51 entries. At 51, the next add
			// removes one and then adds one, staying at 51.
			if (gpsDataList.size() > maxGpsData) {
				gpsDataList.remove(0);
			}
			gpsDataList.add(info);
		}
	}

	@Override
	public void closeDC() {
		super.closeDC();
		synchronized (this) {
			if (gpsDataList != null)
				gpsDataList.clear();
		}
	}
}
