/*
 * Runs a local TCP listener on params.localPort. It accepts one connection at a time and reads an
 * HTTP/1.0 POST request until the body is complete. It then hands the socket to a new
 * SocketThread: a DataChannel for the /DispatchServer.cgi path, and a PUServerThread for any other
 * path. Started channels are tracked in a synchronized list so stopServer can close them all.
 * Tokens stored by registerToken map a DataChannel's description to a resource type, and opening
 * or removing that channel posts the type's index to the handler given to setHandler.
 */
package com.selravia.sdk.net;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.selravia.sdk.net.utils.ByteFileUtils;
import com.selravia.sdk.net.utils.PUParam;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import junit.framework.Assert;
import junit.framework.AssertionFailedError;

public class ServerThread extends Thread {
	
	private static class ResourceEntry {
		public String resType;
		public ResourceEntry(String res) {
			resType = res;
		}
	}
	
	private ServerSocketChannel serverChannel;
	/**
	 * Guarded by its own monitor; stopServer sets it to null, after which run and removeChannel
	 * skip adding or removing through it.
	 */
	private List<SocketThread> channels = new ArrayList<SocketThread>();
	
	private Map<String, ResourceEntry> resourceMap;
	public PUParam params;
	
	
	private Handler handler;
	public ServerThread(Context context, PUParam info) {
		super("PUServerThread");
		this.params = info;
		resourceMap = new HashMap<String, ResourceEntry>();
	}

	@Override
	public void run() {
		super.run();
		try {
			serverChannel = ServerSocketChannel.open();
			InetSocketAddress socketAddr = new InetSocketAddress(
					params.localPort);
			serverChannel.socket().bind(socketAddr);
			// serverChannel is re-read on each pass, so the null set by stopServer ends the loop;
			// closing the channel also makes a blocked accept throw IOException, which ends run.
			while (true) {
				ServerSocketChannel server = serverChannel;
				if (server == null) {
					return;
				}
				SocketChannel channel = server.accept();
				InputStream is = channel.socket().getInputStream();
				byte channelFlg = -1;
				int contentLength = -1;
				int contentIndex = -1;
				int bufLen = 1024;
				byte[] buf = new byte[bufLen];
				int count = 0, readCount = 0, totalRead = 0;
				StringBuffer strBuffer = new StringBuffer();
				String strStream = null;
				try {
				// count stays 0, so each read refills the start of buf, while the text builds up
				// in strBuffer.
				while ((readCount = is.read(buf, count, bufLen - count)) != -1) {
					if (readCount == 0) {
						continue;
					}
					String chunk = new String(buf, count, readCount);
					strBuffer.append(chunk);
					totalRead += readCount;
					// channelFlg stays -1 until a request line matches, then becomes 1 for the
					// dispatch path or 0 for any other; a request with no match is treated like
					// the dispatch path below.
					if (channelFlg == -1) {
						Pattern p = Pattern
								.compile("POST (\\S+) HTTP/1.0");
						Matcher m = p.matcher(strBuffer.toString());
						if (m.find()) {
							if ("POST /DispatchServer.cgi HTTP/1.0"
									.equals(m.group())) {
								channelFlg = 1;
							} else {
								channelFlg = 0;
							}
						}
					}
					if (contentLength == -1) {
						Pattern p = Pattern
								.compile("Content-Length: \\d+");
						Matcher m = p.matcher(strBuffer.toString());
						if (m.find()) {
							p = Pattern.compile("\\d+");
							m = p.matcher(m.group());
							m.find();
							// A digit run too large for int makes parseInt throw, which leaves
							// strStream null so the connection is dropped.
							try {
								contentLength = Integer.parseInt(m.group());
							} catch (NumberFormatException e) {
								break;
							}
						}
					}
					if (contentIndex == -1) {
						String flg = "\r\n\r\n";
						// contentIndex points just past the blank line ending the headers. For
						// example, with 100 header characters and Content-Length: 20, the body is
						// taken once totalRead reaches 120.
						contentIndex = strBuffer.indexOf(flg);
						if (contentIndex != -1) {
							contentIndex += flg.length();
						}
					}
					if (contentLength != -1
							&& contentIndex != -1
							&& (totalRead - contentIndex) == contentLength) {
						strStream = strBuffer.substring(contentIndex);
						break;
					}
				}
				} catch (IOException e) {
					e.printStackTrace();
					strStream = null;
				}
				// End of stream before the body completes, a read error, or a bad length all leave
				// strStream null, so the client is dropped and the next accept follows.
				if (strStream == null) {
					is.close();
					continue;
				}
				strStream = ByteFileUtils.trimAtNull(strStream);
				SocketThread sc;
				if (channelFlg == 0) {
					sc = new PUServerThread(this, strStream, params);
				} else {
					sc = new DataChannel(this, strStream);
				}
				// The thread is started before it receives the socket through onChannelReady.
				sc.start();
				try {
					sc.onChannelReady(channel);
					if (channels != null) {
						synchronized (channels) {
							channels.add(sc);
						}
					}
					
					if (sc instanceof DataChannel) {
						DataChannel dc = (DataChannel) sc;
						synchronized (resourceMap) {
							ResourceEntry rh = resourceMap.get(dc.getDescription());
							// A DataChannel's description must already be registered by
							// registerToken; otherwise the assertion fails and the channel is
							// quit.
							Assert.assertNotNull(rh);
							if (handler != null) {
								// 13824: data channel opened
								handler.obtainMessage(
										13824,
										indexOfResType(rh.resType), 0, sc)
										.sendToTarget();
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
					sc.quit();
				} catch (AssertionFailedError e) {
					e.printStackTrace();
					sc.quit();
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Must run on another thread, because join waits for run to return after the accept loop ends.
	 */
	public void stopServer() {
		if (serverChannel != null) {
			ServerSocketChannel sc = serverChannel;
			serverChannel = null;
			try {
				interrupt();
				sc.close();
				join();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		List<SocketThread> list = channels;
		channels = null;
		if (list != null) {
			synchronized (list) {
				for (SocketThread ch : list) {
					ch.close();
					// -1: quit, queued behind the close so the socket and selector are closed first
					ch.handler.obtainMessage(-1).sendToTarget();
				}
			}
		}
	}
	
	/**
	 * For a DataChannel, removing the token entry before posting 13825 means one token yields at
	 * most one close message.
	 */
	public void removeChannel(SocketThread channel) {
		if (channels != null) {
			synchronized (channels) {
				channels.remove(channel);
			}
		}
		channel.quit();
		if (channel instanceof DataChannel) {
			synchronized (resourceMap) {
			ResourceEntry rh = resourceMap.remove(channel.getDescription());
			if (rh != null) {
				if (handler != null) {
					// 13825: data channel closed
					Message msg = handler.obtainMessage(
							13825,
							indexOfResType(rh.resType), 0, channel);
					msg.sendToTarget();
				} else {
					synchronized (channels) {
						channels.remove(channel);
					}
				}
			}
			}
		}
	}

	public void setHandler(Handler h) {
		handler = h;
	}
	
	void registerToken(PUServerThread cc, String token, String resType) {
		synchronized (resourceMap) {
		// A second registration under the same token replaces the first.
		resourceMap.put(token, new ResourceEntry(resType));
		}
	}
	
	private static final String[] RESOURCE_TYPES = new String[] {"IV", "IA", "OA", "GPS"};
	/**
	 * For example, "OA" gives 2, while an unlisted or null type gives -1.
	 */
	private int indexOfResType(String resType) {
		for (int i=0; i<RESOURCE_TYPES.length; i++) {
			if (RESOURCE_TYPES[i].equals(resType)) {
				return i;
			}
		}
		return -1;
	}
}
