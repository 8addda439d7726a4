/*
 * Walks the shared peer list on a background thread and hands each GPS-enabled peer to a
 * GpsStreamFetcher, logging each peer's state and coordinates; the other AsyncTask callbacks only
 * defer to their defaults.
 */
package com.selravia.sdk.map;

import android.os.AsyncTask;
import android.util.Log;

import com.selravia.sdk.base.BaseApplication;
import com.selravia.sdk.res.PeerUnit;

import java.util.List;

public class FetchObjectTask extends AsyncTask<Void, Integer, Integer> {

	private static final String TAG = "FetchObjectTask";

	private GpsStreamFetcher fetcher;

	public FetchObjectTask(GpsStreamFetcher fetcher){
		this.fetcher = fetcher;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}

	@Override
	protected Integer doInBackground(Void... params) {
		List<PeerUnit> peerUnits = BaseApplication.peerUnits;
		Log.v(TAG, "FetchObjectTask doInBackground " + peerUnits.size());

		for (PeerUnit peerUnit : peerUnits) {
			// Cancellation is checked before each peer, so a cancelled task stops partway and
			// peers already handed over stay in the fetcher.
			if (isCancelled())
				break;
			Log.v(TAG, "FetchObjectTask " + peerUnit.mName + " fixedPoint:" + peerUnit.isFixedPoint() + " onLine:" + peerUnit.online());
			if (peerUnit.gpsEnable()) {
				if (peerUnit.getGps() != null)
					Log.v(TAG, "FetchObjectTask " + peerUnit.mName + " " + peerUnit.getGps().mLatitude +"," + peerUnit.getGps().mLongitude);
				// Peers whose getGps() is null still reach this call but are dropped inside
				// addPeerUnit.
				fetcher.addPeerUnit(peerUnit);
			}

		}
		return 0;
	}
	@Override
	protected void onProgressUpdate(Integer... values) {
		super.onProgressUpdate(values);
	}

	@Override
	protected void onCancelled() {
		super.onCancelled();
	}

	@Override
	protected void onPostExecute(Integer result) {
		super.onPostExecute(result);
	}

}
