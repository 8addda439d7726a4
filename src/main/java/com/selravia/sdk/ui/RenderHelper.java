/*
 * Drives a video session for a FrameSink one stage per nextStep call: it requests a stream token
 * over the NetClient, connects a Dc7Client, then receives frames. Received frames pass through two
 * bounded queues to a consumer thread, which hands each one to the sink's onFrame and feed and
 * then returns the buffer for reuse. nextStep returns 1 from FINISHED once the consumer thread has
 * ended. Other nonzero codes come from failed requests, connects or reads, and leave the state
 * unchanged. stop releases the stream and ends the consumer. Static helpers cut a NAL unit from a
 * frame, decode a frame into JPEG snapshot files, and clamp a sleep time.
 */
package com.selravia.sdk.ui;

import android.graphics.Bitmap;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.view.TextureView;

import com.selravia.libs.VideoDecoder;
import com.selravia.sdk.libs.FrameDecoder;
import com.selravia.sdk.net.Dc7Client;
import com.selravia.sdk.net.NetClient;
import com.selravia.sdk.net.utils.Constant;
import com.selravia.sdk.net.utils.Frame;
import com.selravia.sdk.net.utils.LoginInfo;
import com.selravia.sdk.net.utils.XmlParser;
import com.selravia.sdk.res.StoredFileInfo;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.w3c.dom.Node;

class RenderHelper {
	/**
	 * Bytes at the start of each frame's payload that are skipped, by moving offset forward and
	 * shrinking length, before feed and before snapshot decoding; onFrame still sees them.
	 */
	protected static final int HEADER_LEN = 12;

    private static final String TAG = "CRRenderHelper";

	private final FrameSink sink;
	private final String objectId;
	private final int resourceIndex;
	private final NetClient client;
	private final StoredFileInfo storedFile;
    private volatile Dc7Client stream;

    /**
     * Volatile because the consumer thread reads it to decide when to exit while nextStep changes
     * it on the calling thread.
     */
    private volatile int state;
    private int frameWidth;
    private int frameHeight;

    /**
     * Recycle loop between nextStep and the consumer: nextStep takes a buffer from freeFrames or
     * allocates one, fills it, and puts it on pendingFrames; the consumer drains pendingFrames and
     * offers the buffer back. Each queue holds at most 10 frames, so put on a full pendingFrames
     * blocks nextStep, and offer on a full freeFrames drops the buffer.
     */
    private final BlockingQueue<Frame> pendingFrames = new ArrayBlockingQueue<>(10);
    private final BlockingQueue<Frame> freeFrames = new ArrayBlockingQueue<>(10);

    private volatile Thread consumerThread;
    /**
     * Timestamp of the newest frame queued for the consumer; feed receives it minus the fed
     * frame's own timestamp as the period.
     */
    private volatile long lastFrameTime = 0;
	
	/**
	 * Playback mode: objectId is null and resourceIndex is -1, and the IDLE step branches on
	 * storedFile being non-null.
	 */
	protected RenderHelper(FrameSink sink, StoredFileInfo storedFile, NetClient client) {
		this.sink = sink;
		this.objectId = null;
		this.resourceIndex = -1;
		this.client = client;
		this.storedFile = storedFile;
        state = FrameSink.STATE_IDLE;
    }

	/**
	 * Live mode: storedFile is null, so IDLE asks the scheduler to start a realtime stream for
	 * this object and index.
	 */
	protected RenderHelper(FrameSink sink, String objectId, int resourceIndex, NetClient client) {
		this.sink = sink;
		this.objectId = objectId;
		this.resourceIndex = resourceIndex;
		this.client = client;
		this.storedFile = null;
        state = FrameSink.STATE_IDLE;
    }

	int nextStep() throws IOException, InterruptedException {
		int ret = 0;

		switch(state) {
		case FrameSink.STATE_IDLE: {
            final String tokens[] = new String[3];

			// Playback returns 0 and stays IDLE if the client is not in platform mode or the
			// storage type is neither SC nor SG; otherwise the IP, port and token from
			// requestTokens go into a VOD request to the storage resource.
			if (storedFile != null) {
				if (!this.client.isPlatformMode()) {
					return 0;
				}
				String token = "";
				ret = client.requestTokens(token, 1, new String[][]{tokens});
				if (ret == 0) {
					XmlParser parser = new XmlParser();
					parser.setEncoding("utf-8");
					Node nodeMsg = parser.createRoot("Msg", "Name", "CUCommonMsgReq", "DomainRoad", "");
					Node nodeCmd = parser.appendElement(nodeMsg, "Cmd", "Type", "CTL", "Prio", this.client.getPrio(),
							"EPID", this.client.getEpid());
					final Node[] resNode = new Node[1];
					if (storedFile.mStorageResType.equals("SC")) {
						Node nodeDstRes = parser.appendElement(nodeCmd, "DstRes", "Type", "SC",
								"Idx", "" + storedFile.mStorageResIdx, "OptID", "CTL_SC_VODFile");
						parser.appendElement(nodeDstRes, "Param", "Name", storedFile.path + storedFile.name,
								"IP", tokens[0], "Port", tokens[1], "Token", tokens[2],
								"Speed", "0", "Direction", "1", "StartTime", "" + storedFile.offset);
						ret = NetClient.requestAndParse(client, parser, (byte) 0x97, storedFile.mStorageResPuid, resNode);

					} else if (storedFile.mStorageResType.equals("SG")) {// 开启回放
						Node nodeDstRes = parser.appendElement(nodeCmd, "DstRes", "Type", "SG",
								"Idx", "" + storedFile.mStorageResIdx, "OptID", "CTL_SG_CEFSVODFile_PushMode");
						parser.appendElement(nodeDstRes, "Param", "IP", tokens[0], "Port", tokens[1], "Token", tokens[2],
								"Speed", "0", "Direction", "1", "BeginTime", storedFile.beginTime,
								"EndTime", storedFile.endTime, "ResIdx", String.valueOf(storedFile.objResIdx));
						ret = NetClient.requestAndParse(client, parser, (byte) 0x97, storedFile.mStorageResPuid, resNode);

					} else {
						return 0;
					}
				}

			} else {
				XmlParser parser = new XmlParser();
				parser.setEncoding("utf-8");
				Node nodeMsg = parser.createRoot("Msg", "Name", "CUCommonMsgReq", "DomainRoad", "");
				Node nodeCmd = parser.appendElement(nodeMsg, "Cmd", "Type", "CTL", "Prio", client.getPrio(),
						"EPID", client.getEpid());
				Node nodeDstRes = parser.appendElement(nodeCmd, "DstRes", "Type", "SELF", "Idx", "0",
						"OptID", "CTL_SCHEDULER_StartStream");
				parser.appendElement(nodeDstRes, "Param", "StreamType", "REALTIME", "StreamTranMode", "AUTO");
				Node nodeObjSets = parser.appendElement(nodeMsg, new String[] { "ObjSets" });
				parser.appendElement(nodeObjSets, "Res", "ObjType", "151", "ObjID", objectId, "Type", "IV",
						"Idx", String.valueOf(resourceIndex) );

				final Node[] resNode = new Node[1];
				// The scheduler reply carries IP, Port and Token attributes; Port defaults to "0",
				// so a reply without it makes the check below return 0 without advancing.
				ret = NetClient.requestAndParse(client, parser, Constant.Dispatcher_Scheduler, null, resNode);
				if (ret == 0) {
					Node n = resNode[0];
    				tokens[0] = XmlParser.getAttr(n, "IP", null);
                    tokens[1] = XmlParser.getAttr(n, "Port", "0");
                    tokens[2] = XmlParser.getAttr(n, "Token", null);
				}
			}

			if (ret != 0) {
				return ret;
			}

            // The connection goes to the client's server address with the port and token obtained
            // above; parseInt throws if the port text is not numeric.
            final String addr = client.getServerAddr();
            final int port = Integer.parseInt(tokens[1]);
            final String token = tokens[2];

            if (port == 0 || token == null) {
                return 0;
            }

            LoginInfo li = new LoginInfo();
            li.addr = addr;
            li.port = port;
            li.token = token;
            // The client id is the current time in milliseconds as a decimal string.
            Dc7Client s = new Dc7Client(System.currentTimeMillis() + "");
            s.initLoginInfo(li);
            stream = s;
            break;
        }
		case FrameSink.STATE_CONNECTING: {
			// Waits up to 10 seconds; on failure it returns a fixed error code and stays in
			// CONNECTING, so the next call connects again.
			ret = stream.connectWithTimeout(10 * 1000);
			if (ret != 0) {
				return 28678;
			}

			Thread t = new Thread("VideoConsumer") {
				@Override
				public void run() {
					try {
						// The loop exits when stop clears consumerThread, or when the stream has
						// finished and every queued frame has been fed. The 10 ms poll timeout
						// lets it recheck both conditions while idle.
						while (consumerThread != null && !(state == FrameSink.STATE_FINISHED && pendingFrames.isEmpty())) {
							Frame f = pendingFrames.poll(10, TimeUnit.MILLISECONDS);
							if (f == null) {
								continue;
							}
							sink.onFrame(f);

							// onFrame sees the whole frame, and feed gets the payload after the
							// header: offset 0 and length 5000 become 12 and 4988. The period is
							// how far the newest received frame leads this one; lastFrameTime
							// 10040 and timeStamp 10000 give 40.
							f.offset += HEADER_LEN;
							f.length -= HEADER_LEN;
                            sink.feed(f, lastFrameTime - f.timeStamp, 0);
                            if (freeFrames.remainingCapacity() == 0) {
                                Log.w("VideoConsumer", "VideoConsumer is about to pause due to mVideoCacheQueue full!");
                            }
                            freeFrames.offer(f);
						}
					} catch (Exception e) {
						e.printStackTrace();
					} finally {
                        try {
                            // Runs on every exit, normal or by exception, so the sink gets one
                            // final call with an empty frame.
                            sink.feed(new Frame(), 0, 0);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
			};
			// consumerThread is assigned before start(), so the loop condition never sees null
			// on its first check.
			consumerThread = t;
			t.start();
            break;
        }
		case FrameSink.STATE_PREFETCH:
		// PREFETCH waits for the first key or SPS frame. STREAMING then forwards every video
		// frame as it arrives.
		case FrameSink.STATE_STREAMING: {
			// Reuses a recycled buffer when one is free, otherwise allocates a 1048576-byte frame.
			Frame f = freeFrames.poll();
			if (f == null) {
                f = new Frame(1048576);
            } else {
                f.reset();
            }

			// retry while the stream reports 1 (no frame available yet)
			do {
				ret = stream.recvFrame(SystemClock.uptimeMillis(), f);
				if (ret == 1) {
					Thread.sleep(1);
				}
			} while (ret == 1);

			// Any other nonzero read result is returned with the state unchanged.
			if (ret != 0) {
				return ret;
			}

			// Non-video frames are skipped without a state change. A zero-length video frame marks
			// the end of the stream and moves to FINISHED, where the next call waits for the
			// consumer.
			if (f.type != Frame.TYPE_VIDEO) {
                return 0;
            }
			if (f.length == 0) {
				state = FrameSink.STATE_FINISHED;
				return 0;
			}
			// Every frame seen in PREFETCH sets width and height, so they end up as the values of
			// the first key or SPS/PPS frame. Byte 17 past the offset is read as a rotation flag,
			// and a flag of 1 rotates a TextureView sink by 180 degrees through post on its UI
			// thread.
			if (state == FrameSink.STATE_PREFETCH) {
            frameWidth = f.width;
            frameHeight = f.height;
            final int rotateFlg = (int)f.data[f.offset + 17];
            if (rotateFlg == 1 && sink instanceof TextureView) {
            final TextureView theView = (TextureView) sink;
                theView.post(new Runnable() {
                    @Override
                    public void run() {
                        theView.setRotation(180);
                    }
                });
            }
				if (f.isKeyFrame() || f.isSpsOrPps()) {
					this.lastFrameTime = f.timeStamp;
					pendingFrames.put(f);
					state++;
				} else {
					// Frames before the first key or SPS/PPS frame go back to the pool unfed, so
					// the consumer's first frame is one of those.
					freeFrames.offer(f);
				}
			} else {
				this.lastFrameTime = f.timeStamp;
				// put blocks while 10 frames are waiting, which paces reception to the consumer.
				pendingFrames.put(f);
			}
            return 0;
        }
		case FrameSink.STATE_FINISHED: {
            // Blocks until the consumer has drained pendingFrames and exited; then returns 1
            // without advancing.
            Thread t = consumerThread;
            if (t != null) {
                try {
                    t.join();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            return 1;
        }
        // An unknown state also advances by one and returns 0.
        default:
			ret = 0;
		}
		
        // IDLE and CONNECTING advance only after they succeed. All early returns above leave the
        // state untouched.
        state++;
        return ret;
    }

    /**
     * Releases the stream, then clears consumerThread so the loop exits and interrupts it to break
     * a blocking poll or feed. It waits for the thread before clearing both queues.
     */
    public void stop() {
        if (stream != null) {
            stream.release();
        }
        Thread t = consumerThread;
        if (t != null) {
            consumerThread = null;
            t.interrupt();
            try {
                t.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        freeFrames.clear();
        pendingFrames.clear();
    }

    /**
     * Finds the first 00 00 01 start code whose next byte has low four bits equal to nalu; the
     * scan stops at off+len-4, so index i+3 stays in range. The unit ends at the next 00 00 00
     * after the header byte. If none is found, type 5 runs to the end and any other type returns
     * -2. dstlen[0] is the capacity on entry and the written length on exit. The leading 0 makes
     * dst begin 00 00 00 01. Example: start 10 and stop 30 copy 20 bytes and set dstlen[0] to 21.
     */
    public static synchronized int extractNalUnit(byte[] frame, int off, int len, byte[] dst, int[] dstlen, int nalu) {
		int startPos = -1, stopPos = -1;

        int i;
		for (i = off; i < off + len - 4; i++) {
			if (frame[i] == 0 && frame[i + 1] == 0 && 1 == frame[i + 2] && nalu == (frame[i + 3] & 0x0F)) {
				startPos = i;
				break;
			}
		}

		if (-1 == startPos) {
			return -1;
		}

		for (i = startPos + 4; i < off + len - 4; i++) {
			if (frame[i] == 0 && frame[i + 1] == 0 && frame[i + 2] == 0) {
				stopPos = i;
				break;
			}
		}
		if (-1 == stopPos) {
			if (nalu == 0x05) {
				stopPos = off + len;
			} else {
				return -2;
			}
		}

		if (stopPos - startPos + 1 > dstlen[0]) {
			return -3;
		}
		dst[0] = 0;
		System.arraycopy(frame, startPos, dst, 1, stopPos - startPos);
		dstlen[0] = stopPos - startPos + 1;

		return 0;
    }

    public int getState() {
        return state;
    }

    public int getFrameWidth() {
        return frameWidth;
    }

    public int getFrameHeight() {
        return frameHeight;
    }

    /**
     * Temporarily moves past the header, and 16 more bytes for decoders other than VideoDecoder,
     * then decodes to RGB_565 and writes a quality-100 JPEG to each non-empty path. The offsets
     * are restored before returning, so the caller's frame is unchanged. It returns true whenever
     * decoding succeeded, even if a file write failed.
     */
    static public boolean saveSnapshot(Frame f, FrameDecoder d, String... lazyFiles) {
        f.offset += HEADER_LEN;
        f.length -= HEADER_LEN;

        if (!(d instanceof VideoDecoder)) {
            f.offset += 16; // skip 16 more bytes for decoders other than VideoDecoder
            f.length -= 16;
        }

        // RGB_565 takes two bytes per pixel, so 640x480 needs 614400 bytes. decode2 reports the
        // output width and height in snapRes, which then size the bitmap.
        byte[] frameRGB = new byte[f.width * f.height * 2];
        int[] snapRes = new int[2];
        final int r = d.decode2(f, frameRGB, snapRes);
        if (r == 0) {
            Bitmap b = Bitmap.createBitmap(snapRes[0], snapRes[1], Bitmap.Config.RGB_565);
            if (b != null) {
                ByteBuffer buffer = ByteBuffer.wrap(frameRGB);
                b.copyPixelsFromBuffer(buffer);

                for (String lf : lazyFiles) {
                    if (!TextUtils.isEmpty(lf)) {
                        FileOutputStream fos = null;
                        try {
                            fos = new FileOutputStream(lf);
                            b.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                            fos.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        } finally {
                            if (fos != null) {
                                try {
                                    fos.close();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                }
                b.recycle();
            }
        }

        if (!(d instanceof VideoDecoder)) {
            f.offset -= 16;
            f.length += 16;
        }
        f.offset -= HEADER_LEN;
        f.length += HEADER_LEN;

        return r == 0;
    }

	/**
	 * Returns fixedValue minus totalTimestampDiffer clamped to between 0 and sleepTime. Example:
	 * 40 minus 15 gives 25, clamped to a sleepTime of 20; a difference of 50 gives 0.
	 */
	public static final int computeSleepTime(int sleepTime, int totalTimestampDiffer, int fixedValue) {
		int i = fixedValue - totalTimestampDiffer;
		return i > 0 ? (i > sleepTime ? sleepTime : i) : 0;
	}
}
