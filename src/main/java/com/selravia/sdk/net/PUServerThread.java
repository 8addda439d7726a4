/*
 * Serves one accepted socket connection on its own looper thread. A blocking challenge-and-reply
 * handshake derives a DES key. The connection then switches to a non-blocking selector loop that
 * reads 28-byte headers and XML request bodies, fills in configuration answers and stream-start
 * tokens from PUParam, and queues framed responses. Work on the channel is funneled through
 * ServerHandler messages: 0 hands over a channel, 1 runs a select round, 2 queues data, -2 closes
 * and -1 quits. Public entry points called from other threads only post these messages. start()
 * must return before anything else is called, because handler is created only once the looper is
 * prepared.
 */
package com.selravia.sdk.net;

import android.os.Handler;
import android.os.Message;

import com.selravia.libs.DES;
import com.selravia.sdk.net.utils.ByteFileUtils;
import com.selravia.sdk.net.utils.Constant;
import com.selravia.sdk.net.utils.Md5Utils;
import com.selravia.sdk.net.utils.PUParam;
import com.selravia.sdk.net.utils.XmlParser;
import com.selravia.sdk.utils.ACommonMethod;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

public class PUServerThread extends SocketThread {

	private static final String SERVER_NAME = "PUServer";

	/**
	 * Bounds each selector wait, and is also the threshold isPingOverdue compares against.
	 */
	private static final long SELECT_TIMEOUT_MS = 15*1000L;

	/**
	 * isIdle closes the connection after this many seconds with no header received; the value is
	 * also sent to the peer in the accept reply.
	 */
	private static final short IDLE_TIMEOUT_SEC = 60;

	/**
	 * Used only in the handshake accept reply; the local ping check uses SELECT_TIMEOUT_MS
	 * instead.
	 */
	private static final short HEARTBEAT_INTERVAL_SEC = 15;

	/**
	 * readBuffer is allocated to exactly this size, so each read round consumes one whole header;
	 * only the first 16 bytes are parsed and the rest are ignored.
	 */
	private static final int HEADER_LENGTH = 28;

	/**
	 * A declared body length above 1 MiB or below zero closes the connection before any body bytes
	 * are read.
	 */
	private static final int MAX_FRAME_LENGTH = 1024 * 1024;

	private static final byte TYPE_NONE = 0x0;
	public static final byte TYPE_REQUEST = 0x1;
	public static final byte TYPE_RESPONSE = 0x2;
	public static final byte TYPE_EVENT = 0x3;
	public static final byte TYPE_NOTIFY = 0x4;

	public static final byte FLAG_ENCRYPTED = 0x1;
	public static final byte FLAG_PLAIN = 0x2;

	/**
	 * Twenty-eight bytes with only the first four set and the rest zero; responses copy its first
	 * two bytes, and the whole array is sent as the ping.
	 */
	private static final byte[] HEADER_MAGIC = new byte[HEADER_LENGTH];

	static {
		HEADER_MAGIC[0] = 0x23;
		HEADER_MAGIC[1] = 0x07;
		HEADER_MAGIC[2] = 0x00;
		HEADER_MAGIC[3] = 0x02;
	}

	/**
	 * Created once in the constructor and only returned by getDescription; stream tokens are
	 * generated separately per request.
	 */
	private String token;
	private Map<String, String> params;
	/**
	 * Assigned only when the handshake accepts; encrypted frames rely on it being set.
	 */
	private DES cipher;
	private PUParam puParam;
	/**
	 * Holds the thread through a weak reference, so messages that arrive after the thread object
	 * is collected are dropped.
	 */
	static class ServerHandler extends Handler {
		private WeakReference<PUServerThread> serverRef;

		public ServerHandler(PUServerThread socketThread) {
			serverRef = new WeakReference<PUServerThread>(
					socketThread);
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			PUServerThread obj = serverRef.get();
			if (obj == null) return;
			SocketChannel channel;
			switch (msg.what) {
			// Handshake handoff: if onChannelReady did not store the channel (rejected, peer
			// closed, or exception), the socket is closed here; otherwise the first select round
			// starts.
			case 0:
				channel = ((SocketChannel) msg.obj);
				try {
					obj.onChannelReady(channel);
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					if (obj.channel == null)
						try {
							channel.close();
						} catch (Exception ex) {
							ex.printStackTrace();
						}
					else
						obj.processSelect();
				}
				break;
			// Periodic round: after selecting, more than 60 s without a received header closes the
			// connection; otherwise, once 15 s have passed since connectTime, a ping header is
			// queued.
			case 1:
				obj.processSelect();
				if(obj.isIdle()){
					sendEmptyMessage(-2);
				}else if(obj.isPingOverdue()){
					obj.enqueue(ByteBuffer.wrap(HEADER_MAGIC));
				}
				break;
			case -2:
				obj.close();
				break;
			case -1:
				obj.quit();
				break;
			// Lets other threads queue outgoing bytes so that enqueue runs on this thread.
			case 2:
                ByteBuffer content = (ByteBuffer) msg.obj;
                obj.enqueue(content);
            	break;
			}
		}
	}

	/**
	 * Example: lastReceiveTime 1000 and now 62000 gives 61000 > 60000, so the connection is idle.
	 */
	public boolean isIdle(){
		return (System.currentTimeMillis() - lastReceiveTime > IDLE_TIMEOUT_SEC * 1000L);
	}

	public boolean isPingOverdue(){
		return (System.currentTimeMillis() - connectTime > SELECT_TIMEOUT_MS);
	}

	/**
	 * Runs on the new looper thread; the notify wakes start(), which waits on this same monitor.
	 */
	@Override
	protected void onLooperPrepared() {
		super.onLooperPrepared();
		handler = new ServerHandler(this);
		synchronized (this) {
			notify();
		}
	}

	/**
	 * Parses the cookie as '&'-separated key=value pairs, keeping only pieces that split into
	 * exactly two parts; "a=1&b&c=2=3" yields {a=1}. Any exception is printed and leaves the later
	 * fields unset.
	 */
	public PUServerThread(ServerThread s, String cookie,PUParam puParam) {
		super(SERVER_NAME, 10);
		try {
			server = s;
			this.puParam = puParam;
			String[] kvs = cookie.split("&");
			Map<String, String> cookies = new HashMap<String, String>();
			for (int i = 0; i < kvs.length; i++) {
				String[] kv = kvs[i].split("=");
				if (kv.length == 2) {
					cookies.put(kv[0], kv[1]);
				}
			}
			this.params = cookies;

			token = generateToken();
			
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			try {
				// reject DOCTYPE declarations so external entities are never resolved
				factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			} catch (Exception e) {
				// feature not supported by this parser
			}
			builder = factory.newDocumentBuilder();
		} catch (Exception e) {
			e.printStackTrace();	
		}
		// Created outside the try, so it exists even when construction failed.
		resType = new HashMap<String, String>();
	}

	/**
	 * start the thread, return only after 'onLooperPrepared' has been executed
	 */
	@Override
	public void start() {
		// The while loop re-checks handler, so a wakeup before onLooperPrepared has run keeps
		// waiting.
		super.start();
		Thread.yield();

		synchronized (this) {
			while (handler == null) {
				try {
					wait();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * On this thread it quits directly; from elsewhere it posts -1 and returns false if the looper
	 * is not prepared yet.
	 */
	@Override
	public boolean quit() {
		boolean bQuit = false;
		Thread curThread = Thread.currentThread();
		if (curThread == this) {
			bQuit = super.quit();
		} else {
			bQuit = (getLooper() != null ? true : false);
			if (bQuit) {
				Message msg = handler.obtainMessage(-1);
				msg.sendToTarget();
			}
		}
		return bQuit;
	}

	/**
	 * Maps each stream token issued by a StartStream request to that DstRes Type; access is
	 * synchronized on the map itself.
	 */
	private Map<String, String> resType;
	
	private DocumentBuilder builder;

	/*
	 * Runs one select round on this thread, answers complete requests and
	 * schedules the next round or the close.
	 */
	private void processSelect() {
		SocketChannel ch;
		Selector sel;
		Iterator<SelectionKey> i;
		int n;

		// Calls from other threads only schedule a round; socket work happens on the looper
		// thread.
		if (Thread.currentThread() != this) {
			boolean bQuit = (getLooper() != null ? true : false);
			if (bQuit)
				handler.obtainMessage(1).sendToTarget();
		} else {
			ch = channel;
			sel = selector;
			// Before the handshake stores both fields, the round returns without rescheduling
			// itself.
			if (ch == null || sel == null)
				return;
			boolean bCloseEvent = false;
			try {
				n = sel.select(SELECT_TIMEOUT_MS);
				if (n > 0) {
					i = sel.selectedKeys().iterator();

					while (i.hasNext()) {
						SelectionKey key = i.next();

						if (key.isValid()) {
							if (key.isReadable()) {
								int len = 0;
								// Keeps calling read, which may return 0 on a non-blocking
								// channel, until all 28 header bytes arrive or the peer closes.
								readBuffer.clear();
								SocketChannel ch0 = (SocketChannel) key.channel();
								do {
									if (!readBuffer.hasRemaining())
										break;
									len = ch0.read(readBuffer);
									if(len == -1) {
										bCloseEvent = true;										
										break;
									}									
								} while (true);
								
								// Breaking leaves the key loop without i.remove(), and the finally
								// block then posts the close.
								if(bCloseEvent) break;
								lastReceiveTime = System.currentTimeMillis();

								readBuffer.flip();
								short cur = readBuffer.get();
								// The first two header bytes must equal HEADER_MAGIC[0] and
								// HEADER_MAGIC[1]; anything else closes the connection.
								if (cur != 0x23) {
								    bCloseEvent = true; 
								    break;
								}
								cur = readBuffer.get();
								if (cur != 0x07) {
                                    bCloseEvent = true;
                                    break;
                                }
								int flag = readBuffer.get();
								boolean encrypt = (flag == FLAG_ENCRYPTED);

								flag = readBuffer.get();
								// Only a fourth byte of 1 followed by type 1 leads to reading a
								// body; other values skip body handling for this round.
								if (flag == 1) {
									int type = readBuffer.get();
									if (type == 0x1) {
										// Skips a short and a byte; bytes 8 to 11 hold the
										// transaction number, which is echoed back in the
										// response.
										short reserved = readBuffer.getShort();
										reserved = readBuffer.get();
										int tranNO = readBuffer.getInt();
										int framelen = readBuffer.getInt();
										if (framelen < 0 || framelen > MAX_FRAME_LENGTH) {
											bCloseEvent = true;
											break;
										}
										ByteBuffer fb = frameBuffer;
										if (fb.capacity() < framelen) {
											// Grows to twice the needed size to limit later
											// reallocation; for example, 3000 against capacity
											// 1400 allocates 6000 with limit 3000.
											fb = ByteBuffer.allocate(framelen <= Integer.MAX_VALUE / 2 ? framelen * 2 : framelen);
											fb.limit(framelen);
											frameBuffer = fb;
										} else {
											fb.clear();
											fb.limit(framelen);
										}
										do {
											if (!fb.hasRemaining())
												break;
											len = ch0.read(fb);
			                                if(len == -1) {
			                                    bCloseEvent = true;                                 
			                                    break;
			                                }   
										} while (true);
										if(bCloseEvent) break;
										fb.flip();

										if (encrypt) {
											// Decrypts in place in the heap buffer's backing
											// array; after flip the position is 0.
											cipher.decrypt(fb.array(), fb.position(), fb.remaining());
										}

										String req = ByteFileUtils.decodeStringSafe(fb.array(), fb.position(),fb.remaining());
										Element root = null;
										String rsp = null;
										boolean okRsp = false;
										try {
											// 解析XML文件字符串。
											Document doc = builder.parse(new ByteArrayInputStream(req.getBytes()));
											root = doc.getDocumentElement();
											// Every break inside this try passes through the
											// finally block with okRsp still false, so any
											// rejected request, including a null root, also closes
											// the connection.
											if (root == null)
												break;

											// A valid request needs root Name CUCommonMsgReq,
											// exactly one Cmd descendant and at least one DstRes
											// under it.
											String rootName = root.getAttribute("Name");
											if (!"CUCommonMsgReq".equals(rootName)) {
												bCloseEvent = true;
												break;
											}
											NodeList nodeList = root.getElementsByTagName("Cmd");
											if (nodeList == null || nodeList.getLength() != 1) {
												bCloseEvent = true;
												break;
											}
											Element cmdNode = (Element) nodeList.item(0);	
											nodeList = cmdNode.getElementsByTagName("DstRes");
											if (nodeList == null || nodeList.getLength() < 1) {
												bCloseEvent = true;
												break;
											}
		 									String opType = cmdNode.getAttribute("Type");
		 									// The parsed request document is edited in place into
		 									// the response, so unhandled elements and attributes
		 									// are echoed back.
		 									root.setAttribute("Name","CUCommonMsgRsp");
		 									cmdNode.setAttribute("NUErrorCode", "0");
		 									
											for (int j = 0; j < nodeList.getLength();j++) {
												Element dstRes = (Element) nodeList.item(j);
												dispatchDstRes(opType, doc, dstRes);
											}
											rsp = nodeToXml(root);
											if (rsp == null) {
												bCloseEvent = true;
												break;
											}
											okRsp = true;
										} catch (Exception e) {
											e.printStackTrace();
										} finally {
											if (!okRsp) {
												bCloseEvent = true;
												break;
											}
										}

										sendResponse(rsp,encrypt,tranNO);
									}
								}

							}
							// The writable check runs even after a request was handled; a negative
							// result from writePending closes the connection.
							if (key.isWritable() && writePending((SocketChannel) key.channel()) < 0) {
								bCloseEvent = true;
								break;
							}
						}
						i.remove();
					}
				}
			} catch (Exception e) {
				bCloseEvent = true;
				e.printStackTrace();
			} finally {
				// Each round ends by posting either a close or the next round 100 ms later, so
				// rounds continue until a close.
				if (bCloseEvent) {
					handler.obtainMessage(-2).sendToTarget();
				} else {
					handler.sendEmptyMessageDelayed(1, 100);
				}
			}
		}
	}

	/**
	 * A SET command marks every DstRes as unsupported. Otherwise the OptID selects a handler.
	 * paramOut is a one-slot output that setErrorCode fills with a new Param element when the code
	 * is 0.
	 */
	private void dispatchDstRes(String opType,Document doc,Element dstRes){
		if (opType.equals("SET")) {
			setErrorCode(doc, dstRes,null, Constant.ERROR_UNSUPPORT_OPERATION);
		} else {
			String optID = dstRes.getAttribute("OptID");
			Element[] paramOut = new Element[1];
			if ("CFG_COMMONRES_Desc".equals(optID)) {
				setErrorCode(doc, dstRes, paramOut,0);
				Element param = paramOut[0];
				Element res = doc.createElement("Res");
                res.setAttribute("ResType", "SELF");
                res.setAttribute("ResIdx", "0");
                res.setAttribute("Name", puParam.puName);
                res.setAttribute("Enable", "1");
                res.setAttribute("Desc", puParam.puDesc);
                param.appendChild(res);		
			}else if("CFG_ST_PUID".equals(optID)){
				setErrorCode(doc, dstRes, paramOut,0);
				Element param = paramOut[0];
				param.setAttribute("Value", puParam.puid);
			}else if("CFG_ST_ResDescSets".equals(optID)){
				setErrorCode(doc, dstRes, paramOut,0);
				Element param = paramOut[0];
				param.setAttribute("Value", puParam.puid);
				Element station = doc.createElement("Station");
				station.setAttribute("Name", puParam.puName);
				station.setAttribute("Desc", puParam.puDesc);
				if(puParam.camName!=null){
					Element res = doc.createElement("Res");
					res.setAttribute("Name", puParam.camName);
					res.setAttribute("Desc", puParam.camName);
					res.setAttribute("Enable", String.valueOf(1));
					res.setAttribute("ResIdx", String.valueOf(0));
					res.setAttribute("ResType", "IV");
					station.appendChild(res);
				}
				if(puParam.gpsName!=null){
					Element res = doc.createElement("Res");
					res.setAttribute("Name", puParam.gpsName);
					res.setAttribute("Desc", puParam.gpsName);
					res.setAttribute("Enable", String.valueOf(1));
					res.setAttribute("ResIdx", String.valueOf(0));
					res.setAttribute("ResType", "GPS");
					station.appendChild(res);
				}
				if(puParam.micName!=null){
					Element res = doc.createElement("Res");
					res.setAttribute("Name", puParam.micName);
					res.setAttribute("Desc", puParam.micName);
					res.setAttribute("Enable", String.valueOf(1));
					res.setAttribute("ResIdx", String.valueOf(0));
					res.setAttribute("ResType", "IA");
					station.appendChild(res);
				}
				if(puParam.speakerName!=null){
					Element res = doc.createElement("Res");
					res.setAttribute("Name", puParam.speakerName);
					res.setAttribute("Desc", puParam.speakerName);
					res.setAttribute("Enable", String.valueOf(1));
					res.setAttribute("ResIdx", String.valueOf(0));
					res.setAttribute("ResType", "OA");
					station.appendChild(res);
				}
				param.appendChild(station);
			}
			else if("CFG_IV_SupportedStreamTypeSets".equals(optID)){
				setErrorCode(doc, dstRes, paramOut,0);
				Element param = paramOut[0];
				Element streamType = doc.createElement("StreamType");
				Text text = doc.createTextNode("REALTIME");
				streamType.appendChild(text);
				param.appendChild(streamType);
			}
			else if("CFG_IV_EnableStreamType".equals(optID)){
				setErrorCode(doc, dstRes, paramOut,0);
				String stype = dstRes.getAttribute("StreamType");
				Element param = paramOut[0];
				// Answers 1 only when the request's StreamType attribute is REALTIME.
				param.setAttribute("Value", String.valueOf("REALTIME".equals(stype)?1:0));
			}
			else if("CTL_COMMONRES_StartStream_PullMode".equals(optID)){
				// getElementsByTagName counts all descendant Param elements; anything other than
				// exactly one is unsupported. The request's own Param is edited, so paramOut is
				// not used.
				NodeList paramList = dstRes.getElementsByTagName("Param");
				if (paramList != null && paramList.getLength() == 1) {
					Element param = (Element) paramList.item(0);
					String streamType = param.getAttribute("StreamType");
					if("REALTIME".equals(streamType)){
						setErrorCode(doc, dstRes, null, 0);
						String ip = "127.0.0.1";
						List<String> ips = ACommonMethod.getAllIpAddress();
						// Advertises the first local address, or loopback when none is found,
						// together with the server's listening port.
						if(!ips.isEmpty()) ip = ips.get(0);
						param.setAttribute("IP", ip);
						param.setAttribute("Port", ""+server.params.localPort);
						// Each accepted StartStream gets a fresh token, which is stored locally
						// with the DstRes Type and registered with the server under the same pair.
						String token = generateToken();
						param.setAttribute("Token", token);
						
						String resType =  dstRes.getAttribute("Type");
						synchronized (this.resType) {
							this.resType.put(token, resType);
						}
						server.registerToken(this,token, resType);
						
					}else{
						setErrorCode(doc, dstRes, null, 0x1807);
					}
				} else {
					setErrorCode(doc, dstRes, null, Constant.ERROR_UNSUPPORT_OPERATION);
				}
			}
			else{
				// paramOut stays empty here, because setErrorCode adds a Param only for code 0.
				setErrorCode(doc, dstRes,paramOut, Constant.ERROR_UNSUPPORT_OPERATION);
			}
		}
	}
	
	/**
	 * ErrorCode is always written; only code 0 adds Setable=0 and, when paramOut is given, an
	 * empty Param appended to dstRes.
	 */
	private void setErrorCode(Document doc, Element dstRes,Element[] paramOut, int errorCode) {
		dstRes.setAttribute("ErrorCode", String.valueOf(errorCode));
		if (errorCode == 0) {
			dstRes.setAttribute("Setable", String.valueOf(0));
			if(paramOut!=null){
				Element param = doc.createElement("Param");
				dstRes.appendChild(param);
				paramOut[0] = param;
			}
		}
	}
	
	/**
	 * The body is the response bytes plus one, rounded up to a multiple of 8 so DES can work on
	 * whole blocks; for example, 100 bytes gives 101 and then 104, zero-padded because allocate
	 * zero-fills.
	 */
	private void sendResponse(String rsp,boolean encrypt,int tranNO){
		byte[] rspBuf = rsp.getBytes();
		int len = rspBuf.length + 1;
		int k8 = len % 8;
		if (k8 != 0) {
			len += (8 - k8);
		}
		int dataLen = len;

		len += HEADER_LENGTH;
		ByteBuffer buf = ByteBuffer.allocate(len);
		buf.put(HEADER_MAGIC[0]);
		buf.put(HEADER_MAGIC[1]);
		// Writes 1 or 0 in the encryption byte, mirroring the request's flag.
		buf.put((byte)(encrypt?1:0));
		buf.put((byte) 1); // flag
		buf.put(TYPE_RESPONSE); // msg type
		buf.put((byte) 0); // flag
		buf.putShort((short) 0); 
		buf.putInt(tranNO); // tran No
		
		buf.putInt(dataLen);
		// The header fields fill 16 bytes, and the jump to 28 leaves the remaining header bytes
		// zero.
		buf.position(HEADER_LENGTH);
		buf.put(rspBuf);
		if (encrypt) {
			cipher.encrypt(buf.array(), HEADER_LENGTH, dataLen);
		}

		// clear() resets position to 0 and limit to capacity, so the whole header and body are
		// queued.
		buf.clear();
		enqueue(buf);
	}

	@Override
	protected void onChannelReady(SocketChannel ch) throws IOException {

		// the handshake runs on this thread; other callers post the channel to it

		Thread curThread = Thread.currentThread();
		// Handshake order: send a zero int and the challenge, read a 16-byte reply, then send
		// either the 8-byte reject or the 20-byte accept.
		if (curThread == this) {
			// handshake states: 2 send challenge, 4 check reply, 5 reject, 6 accept
			int state = 2;
			InputStream is = ch.socket().getInputStream();
			OutputStream os = ch.socket().getOutputStream();
			byte[] tempBuf = new byte[48];
			
			while(true){
				switch(state){
				case 2: {
					// The buffer holds only 32 challenge bytes; a longer token would make put
					// throw.
					ByteBuffer buffer = ByteBuffer.allocate(4+32);

					buffer.putInt(0);
					String temp = generateToken();					
					byte[] temptt = temp.getBytes();
					buffer.put(temptt);
					
					// tempBuf keeps the challenge in bytes 0 to 31 and, in state 4, an MD5 digest
					// of empty input in bytes 32 to 47; the reply must equal MD5 of all 48 bytes.
					System.arraycopy(temptt, 0, tempBuf, 0, temptt.length);
					os.write(buffer.array());
					os.flush();
					state = 4;
					continue;
				}
				case 4: {
					int len = 0;
					byte[] buffer = new byte[16];
					boolean closed = false;
					do {
						int curlen = is.read(buffer, len, buffer.length - len);
						if (curlen == -1) {
							closed = true;
							break;
						}
						len += curlen;
					} while (len != 16);
					
					// End of stream breaks out of the switch only, and the state check below then
					// ends the handshake with params cleared.
					if (closed) break;
					byte[] tempbuffer = Md5Utils.md5("".getBytes());
					System.arraycopy(tempbuffer, 0, tempBuf, 32, tempbuffer.length);
					
					byte[] mdstr = Md5Utils.md5(tempBuf);
					int k = 0;
					for(;k<mdstr.length;k++){
						if(mdstr[k]!=buffer[k]){
							state = 5; 
							break;
						}
					}
					if(state == 4){

						// The DES key is the first 8 bytes of MD5 over the 16-byte reply followed
						// by the empty-input digest.
						byte[] temptt = new byte[32];
						System.arraycopy(buffer, 0, temptt, 0, 16);
						System.arraycopy(tempbuffer, 0, temptt, 16, 16);
						byte[] temp1 = Md5Utils.md5(temptt);
						byte[] deskey = new byte[8];
						System.arraycopy(temp1, 0, deskey, 0, 8);
						cipher = DES.getInstance(deskey);
						state = 6;
					}
					continue;
				}
				// A rejection leaves channel unset, so the case-0 handler closes the socket.
				case 5: {
					ByteBuffer buffer = ByteBuffer.allocate(8);
					buffer.putInt(1);
					os.write(buffer.array());
					os.flush();
					break;
				}
				case 6: {
					// Accept reply: int 0, int 12, both intervals as shorts, two zero bytes and
					// six trailing zero bytes.
					ByteBuffer buffer = ByteBuffer.allocate(20);
					buffer.putInt(0);
					buffer.putInt(12);
					buffer.putShort(HEARTBEAT_INTERVAL_SEC);
					buffer.putShort(IDLE_TIMEOUT_SEC);
					buffer.put((byte) 0);
					buffer.put((byte) 0);
					os.write(buffer.array());
					os.flush();
					break;
				}
				}
				if(state == 6){
					// After acceptance the channel becomes non-blocking and is registered for both
					// reads and writes, with a header-sized read buffer and a 1400-byte frame
					// buffer that grows on demand.
					ch.configureBlocking(false);
					Selector selr = Selector.open();

					readBuffer = ByteBuffer.allocate(HEADER_LENGTH);
					pendingBuffers = new ArrayList<ByteBuffer>();
					frameBuffer = ByteBuffer.allocate(1400);
					ch.register(selr, SelectionKey.OP_READ | SelectionKey.OP_WRITE);

					// Storing channel and selector is what lets processSelect and the case-0
					// handler treat the handshake as accepted.
					this.channel = ch;
					this.selector = selr;
					this.lastReceiveTime = System.currentTimeMillis(); // 初始化到当前时间
					this.connectTime =System.currentTimeMillis();
					break;
				}else{
					params = null;
					break;
				}
			}
		} else {
			// From other threads the channel is posted as message 0; if the looper is not
			// prepared, nothing is posted.
			boolean bReady = (getLooper() != null ? true : false);
			if (bReady) {
				handler.obtainMessage(0, ch).sendToTarget();
			}
		}
	}

	/**
	 * A null result makes processSelect close the connection instead of replying.
	 */
	public static String nodeToXml(Node node) {
		return XmlParser.toXmlString(node);
	}

	@Override
	public String getDescription() {
		return token;
	}

	
}
