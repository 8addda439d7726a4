/*
 * Uploads one local media file to a storage resource as a state machine running on its own thread.
 * Idle requests a token, announces the file's FileConfig metadata and opens an upload channel.
 * Progress streams the file through pumpPackage and readWriteStream and ends with an empty packet;
 * Finish leads to Close, which waits for a closing answer from readWriteStream. Error and Retry
 * notify, close the data channel and end the thread, while earlier failures count against
 * MAX_RETRY and restart from Idle.
 */
package com.selravia.sdk.filemanager;

import com.selravia.sdk.net.NetClient;
import com.selravia.sdk.res.StorageRes;
import com.selravia.sdk.res.StoredFileInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public abstract class RemoteFileUploader extends ProgressThread {

	/**
	 * Each failure increments nRetry; after the fourth, nRetry 4 exceeds 3 and the loop reports
	 * Retry or Error instead, so at most four uploads are attempted.
	 */
	private final static int BUFFER_SIZE = 1024, MAX_RETRY = 3;
	final static private String THREAD_NAME = "RomoteFileUploader";
	private File localFile = null;
	private Thread worker = null;
	private StorageRes storageRes = null;
	private FileConfig fileConfig = null;
	private NetClient client = null;
	
	public RemoteFileUploader(NetClient mClient, FileConfig mfileConfig, StorageRes storageRes) {
		client = mClient;
		fileConfig = mfileConfig;
		localFile = new File(mfileConfig.filePath);
		this.storageRes = storageRes;
 
		if (this.localFile == null) {
			totalBytes = 0;
			setName(THREAD_NAME + "_" + localFile);
		} else {
			// totalBytes is fixed at the file's length here, and progressPercent divides by it.
			totalBytes = this.localFile.length();
			setName(THREAD_NAME + "_" + this.localFile.getName());
		}		
	}

	@Override
	public void onStateChanged(int doneCode) {
		// Called on the main thread for Retry, Error and Close. Clearing worker first makes a
		// second call do nothing, interrupt wakes the worker from sleep, and join blocks the
		// caller until run returns.
		state = (byte) doneCode;
		Thread t = worker;
		worker = null;
		if (t != null) {
			t.interrupt();
			try {
				t.join();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void run() {

		// Kept for onStateChanged; this thread has no Runnable target, so super.run() does
		// nothing.
		worker = currentThread();
		super.run();

		int nRet = -1;
		state = stateIdle;
		int nRetry = 0;
		while (true) {

			if (nRetry > MAX_RETRY)
			{
				state = localFile.exists() ? stateRetry : stateError;
			} else if (stateRetry == state) {
				if (localFile.exists()) {
					state = stateIdle;// 可以重连服务器
					// Drops the old data channel before a fresh token is requested on the next
					// pass.
					storageRes.closeDC(); // 先关闭数据链接，然后自己逐次尝试

				}else{
					state = stateError; // 返回错误
				}
			}

			switch (state) {
			// Token, upload request and channel run in order, each only after the previous one
			// returned 0.
			case stateIdle:

				// 先请求Token
				nRet = storageRes.requestOneToken(client);

				if (nRet == 0) {

					StoredFileInfo storeFileInfo = new StoredFileInfo();
					storeFileInfo.path = localFile.getPath();
					storeFileInfo.name = localFile.getName();
					// Any name not ending in .avi, including .png, is announced as JPG.
					if (localFile.getName().endsWith(".avi")) {
						storeFileInfo.type = "AVI";
					} else {
						storeFileInfo.type = "JPG";
					}
					storeFileInfo.reason = FileConfig.joinReasons(fileConfig.reasons);
					storeFileInfo.extendReasonsList = fileConfig.extendReasons;
					// Times are divided by 1000 before sending, so 5999 becomes "5".
					storeFileInfo.beginTime = String.valueOf(fileConfig.beginTime / 1000);
					storeFileInfo.endTime = String.valueOf(fileConfig.endTime / 1000);
					storeFileInfo.objPuid = fileConfig.puid;
					storeFileInfo.objResIdx = fileConfig.resIdx;
					storeFileInfo.objResType = fileConfig.resType;

					nRet = storageRes.requestUpLoadFile(storeFileInfo, client);
					if (nRet == 0) {
						nRet = storageRes.createUploadChannel();
					}
				}

				if (nRet == 0) {
					state = stateProgress;
				} else {
					state = stateRetry;
					nRetry++;
				}
				break;
			case stateProgress: {
				int count = 0;
				FileInputStream inputStream = null;
				try {
					inputStream = new FileInputStream(localFile);
				} catch (FileNotFoundException e) {
					e.printStackTrace();
					state = stateError;
					notifyState();
					storageRes.closeDC();
					return;
				}

				byte[] bytes = new byte[BUFFER_SIZE];
				int len = 0;
				doneBytes = 0;
				int size = 0;

				while (state == stateProgress) {
					try {
						// At end of file, a zero-length packet is sent to mark the end, and len 0
						// routes control to the close block below.
						if ((len = inputStream.read(bytes)) == -1) {
							// 文件发送完毕，发送空包
							bytes = new byte[0];
							len = 0;
						} else {
							doneBytes += len;
						}

						while (true) {
							// size -1 means pumpPackage refused the packet; the same bytes are
							// offered again after a 20 ms pause.
							if (size == -1) // 上次-1，继续循环，给个休息时间
							{
								try {
									sleep(20);
								} catch (InterruptedException e) {
									e.printStackTrace();
									state = stateError;
									notifyState();
									try {
										inputStream.close();
									} catch (IOException e1) {
										e1.printStackTrace();
									}
									storageRes.closeDC();
									return;
								}
							}

							size = storageRes.pumpPackage(bytes, 0, len, System.currentTimeMillis(), (byte) 3,
									++count);

							int nRetCond = storageRes.readWriteStream();
							// This readWriteStream result abandons the attempt as Retry; len 0
							// sends control to the close block, which skips Finish because state
							// is no longer Progress.
							if (28680 == nRetCond) {
								state = stateRetry;
								nRetry++;
								len = 0;
								break;
							}

							if (size != -1) // package input stream ok, break
											// and continue
								break;
						}

						if (len == 0) {
							try {
								inputStream.close();
							} catch (IOException e) {
								e.printStackTrace();
							}
							//文件发送完了，等待数据通道的缓冲队列发送完
							if( stateProgress == state )
							{
								// Waits while the data channel still has queued data and
								// readWriteStream keeps returning 0; any other return ends the
								// wait and still marks Finish.
								while (!storageRes.isDCEmpty() // data channel queue not empty
										&& 0 == storageRes.readWriteStream())
								{
									try {
										Thread.sleep(10);
									} catch (InterruptedException e) {
										e.printStackTrace();
										state = stateError;
										notifyState();
										storageRes.closeDC();
										return;
									}
								}	
								state = stateFinish;
							}
							break;
						}

						// Throttles notifications, e.g. one after every ten full 1024-byte reads.
						if ((doneBytes % 10240) == 0) {
							notifyState();
						}
					} catch (IOException e) {
						e.printStackTrace();
						// A read error restarts the whole upload from Idle on the next pass.
						state = stateRetry;
						nRetry++;

						try {
							inputStream.close();
						} catch (IOException e1) {
							e1.printStackTrace();
						}
						break;
					}

				}
				break;
			}
			case stateFinish:
				state = stateClose;
				break;
			case stateError:
			case stateRetry:
				notifyState();
				storageRes.closeDC();
				return;
			case stateClose:
				// 客户端主动提出关闭，等待3S，否则报上一层错误
				int readWriteStream = 0;
				// Assumes failure unless readWriteStream returns 28681 within 15 polls 200 ms
				// apart, about 3 seconds.
				state = stateRetry;
				for (int jj = 0; jj < 15; jj++) {
					try {
						sleep(200);
					} catch (InterruptedException e) {
						e.printStackTrace();
						state = stateError;
					}

					readWriteStream = storageRes.readWriteStream();
					if (readWriteStream == 28681) {
						state = stateClose;
						break;
					}
				}

				storageRes.closeDC();
				if (state == stateClose) {
					notifyState();
					return;
				} else if (state == stateRetry) {
					// A failed close counts as a retry, and the next pass restarts the upload from
					// Idle.
					nRetry++; // 继续失败
				}
				break;
			default:
				break;
			}
		}
	}
}
