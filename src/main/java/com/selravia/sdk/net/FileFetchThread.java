/*
 * Drives one stored file through a retrying state machine on its own thread. State 0 requests
 * access (one token in platform mode, otherwise a VOD file request), state 2 calls voidFile, state
 * 8 opens a LoginWorker session from the resource's address, port and token, and states 3, 5 and 6
 * poll that session. Failures go through reportStatus, whose result decides between restarting at
 * state 0 and ending the thread. The loop runs while dataCallback is non-null and waits between
 * passes while paused.
 */
package com.selravia.sdk.net;

import com.selravia.sdk.net.utils.LoginInfo;
import com.selravia.sdk.res.StorageRes;
import com.selravia.sdk.res.StoredFileInfo;

public class FileFetchThread extends StreamFetcher {
	private NetClient netClient;
	private StoredFileInfo storedFile;
	public FileFetchThread(NetClient netClient, StoredFileInfo file) {
		super( netClient, file.storageRes);
		this.netClient = netClient;
		this.storedFile = file;
	}
	
	public StoredFileInfo getStoredFile() {
		return storedFile;
	}

	@Override
	public void run() {
		int interval = 0;
		lastAttemptTime = 0;
		setState( (byte) 0 );
		while (dataCallback != null) {
			StorageRes res = (StorageRes)clientRes;
			switch (state) {
			case 0:
				// Attempts are spaced by retryDelay, which grows 1000 ms per attempt and drops to
				// 3000 on reaching exactly 10000 (8000, 9000, then 3000); until that delay passes,
				// the loop sleeps 500 ms.
				if ( System.currentTimeMillis() - lastAttemptTime >= retryDelay ) {
					retryDelay += 1000;
					if (retryDelay == 10000) {
						retryDelay = 3000;
					}
					lastAttemptTime = System.currentTimeMillis();
					
					int nRet;
					if ( netClient.isPlatformMode() ) {
						nRet = res.requestOneToken(netClient);
					} else {
						nRet = res.requestVODFile("CTL_SG_CEFSVODFile_PullMode", netClient);
					}
					if (nRet != 0) {
						// Code 6160 ends the thread even when reportStatus returns true.
						if ( reportStatus(res, nRet ) && nRet != 6160 ) {
							setState( (byte) 0 );
						} else {
							return;
						}
					} else {
						setState( (byte) 2 );
						if (statusCallback != null) {
							statusCallback.onStatusFetched(res, (byte) 2, 0);
						}
					}
				} else {
					interval = 500;
				}
				break;
			case 2:
				int nRet = res.voidFile( storedFile, netClient );
				if ( nRet != 0 ) {
					if ( reportStatus(res, nRet ) ) {
						setState( (byte) 0 );
					} else {
						return;
					}
				} else {
					setState( (byte) 8 );
					if (statusCallback != null) {
						statusCallback.onStatusFetched(res, (byte) 8, 0);
					}
				}
				break;
			case 3:
			case 5:
			case 6:
				int result = session.pollEvents();
				if ( result != 0 ) {
					// Result 2 repeats the poll at once, skipping the sleep and the pause check.
					if ( result == 2 ) {
						continue;
					}
					session.stop();
					session = null;
					if ( reportStatus(res, 28680) ) {
						setState( (byte) 0 );
					} else {
						return;
					}
				} else {
					interval = 100;
				}
				break;
			case 8:
				LoginInfo li = new LoginInfo();
				li.addr = res.getAddr();
				li.port = res.getPort();
				li.token = res.getToken();
				session = new LoginWorker(getName());
				session.initLoginInfo(li);
				result = session.connectDispatch();
				if (result != 0) {
					session.stop();
					session = null;
					if ( reportStatus(res, 24578) ) {
						setState( (byte) 0 );
					} else {
						return;
					}
				} else {
					setState( (byte) 3 );
					session.userData = res;
					
					// A FrameCallback receives frames; any other callback is registered as a plain
					// listener.
					if (dataCallback instanceof FrameCallback) {
						session.setFrameCallback((FrameCallback) dataCallback );
					} else {
						session.setListener(dataCallback);
					}
					if (statusCallback != null) {
						statusCallback.onStatusFetched(res, (byte) 3, 0);
					}
				}
				break;
			default:
				break;
			}
			if ( !paused && interval != 0 ) {
				try {
					Thread.sleep(interval);
				} catch(Exception e) {
					e.printStackTrace();
					interrupt();
				}
			}
			// While paused, the thread waits here until setPaused(false) notifies it; interrupt()
			// restores the interrupt status after a failed sleep or wait.
			synchronized(this) {
				if ( paused ) {
					try {
						wait();
					} catch( Exception e ) {
						e.printStackTrace();
						interrupt();
					}
				}
			}
		}
	}

	@Override
	public void setPaused(boolean paused) {
		// Only a real change has any effect, and only resuming wakes the thread waiting in run.
		if (this.paused != paused) {
			this.paused = paused;
			if ( !paused ) {
				synchronized ( this ) {
					this.notify();
				}
			}
		}
	}
	
	
	

}
