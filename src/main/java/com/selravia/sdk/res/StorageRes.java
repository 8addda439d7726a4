/*
 * Base for storage resources that negotiate a stream address, port and token, then play, download
 * or upload stored files. requestOneToken or requestVODFile stores addr, port and token through
 * setIpPortToken, and voidFile, requestDownLoadFile and the upload methods pass those values to
 * NetClient, so one of the first two must succeed first. The target file comes from setDstFile.
 * status records progress: 2 after a token, 8 after a VOD start, and 7 after a transfer.
 */
package com.selravia.sdk.res;

import com.selravia.sdk.base.GlobalHelper;
import com.selravia.sdk.net.NetClient;
import com.selravia.sdk.net.utils.Constant;
import com.selravia.sdk.net.utils.XmlParser;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Node;

/**
 * 
 * 存储资源
 *
 */
public class StorageRes extends ClientRes {

	private static final long serialVersionUID = -999585350380458876L;

	private List<StoredFileInfo> storedFiles = new ArrayList<StoredFileInfo>();
	private StoredFileInfo vodFileInfo;
	
	/**
	 * Decode-list thresholds that subclasses use to pause and resume reading.
	 */
	public static final int DEFALT_AUDIO_FRAMES_SIZE = 50;
	public static final int DECODE_LIST_CAPACITY = 100;
	
	public StoredFileInfo getVodFileInfo() {
		return vodFileInfo;
	}

	public int queryStorageFilesByCondition(ClientRes dsp, boolean queryByTime,
			long bgnTime, long endTime, int type, int direction,
			NetClient netClient) {
		return netClient.queryStoredFiles(dsp, this, queryByTime, bgnTime,
				endTime, type, direction);
	}

	/**
	 * vodFileInfo must be set through setDstFile first, since its times are always read. Any type
	 * other than CTL_SG_CEFSVODFile_PullMode requests a snapshot.
	 */
	public int requestVODFile(String msgUriType, NetClient netClient) {
		lastConnectTime = System.currentTimeMillis();
		XmlParser parser = new XmlParser();
		Node reqNode = null;
		if (msgUriType.equals("CTL_SG_CEFSVODFile_PullMode")) {
			reqNode = NetClient.buildResNode(netClient, parser,
					"CTL_SG_CEFSVODFile_PullMode", this);
			parser.addChild(reqNode, "Param", "BeginTime", ("" + vodFileInfo.beginTime),
					"EndTime", ("" + vodFileInfo.endTime), "ResIdx", ("" + resIndex),
					"Speed","0","Direction","1");
		} else {
			reqNode = NetClient.buildResNode(netClient, parser,
					"CTL_SG_CEFSDownLoadSnapshot_PullMode", this);
			parser.addChild(reqNode, "Param", "Time", ("" + vodFileInfo.beginTime),
					"NoInSecond", ("" + vodFileInfo.mNoInSecond), "ResIdx", ("" + resIndex));
		}

		Node[] response = new Node[1];
		int nRet = netClient.sendRequestForNode(response, parser, (byte) 0x97,
				puid());
		if (nRet == 0) {
			addr = XmlParser.getValue(response[0], "IP");
			// A non-numeric Port throws NumberFormatException to the caller instead of returning a
			// code.
			port = Integer.parseInt(XmlParser.getValue(response[0], "Port"));
			token = XmlParser.getValue(response[0], "Token");
			setIpPortToken(addr, port, token);
			if (msgUriType.equals("CTL_SG_CEFSVODFile_PullMode")) {
				status = 8;
			}
		}
		return nRet;
	}
	
	public int voidFile(NetClient netClient) {
		return voidFile(vodFileInfo, netClient);
	}

	/**
	 * A null sfi falls back to vodFileInfo. On success, the first three returned strings fill
	 * fileLen, videoFlg and audioFlg in that order, and any that are missing are skipped.
	 */
	public int voidFile(StoredFileInfo sfi, NetClient netClient) {
		if (sfi == null) {
			sfi = vodFileInfo;
		}
		ArrayList<String> netRes = new ArrayList<String>();
		int nRet = netClient.startVodFile(this, sfi, addr, port, token,
				0, 1, sfi.offset, netRes);
		if (nRet == 0) {
			int count = netRes.size();
			if (count > 0) {
				sfi.fileLen = netRes.get(0);
			}

			if (count > 1) {
				sfi.videoFlg = netRes.get(1);
			}

			if (count > 2) {
				sfi.audioFlg = netRes.get(2);
			}
			status = 8;
		}
		return nRet;
	}

	public int updownLoadFile(TransferType type, NetClient netClient) {
		int nRet = 0;
		//上传文件
		if (type != TransferType.Download) {
			nRet = netClient.uploadStoredFile(this, vodFileInfo, addr,
					port, token);
		}

		if (nRet == 0) {
			status = 7;
		}

		return nRet;
	}

	public void setDstFile(StoredFileInfo src) {
		vodFileInfo = src;
	}

	public List<StoredFileInfo> getStoredFiles() {
		return storedFiles;
	}

	public int requestDownLoadFile(StoredFileInfo file, int reqSegmentSize,
			int reqSegmentTotal) {
		return requestDownLoadFile(file, reqSegmentSize, reqSegmentTotal,
				GlobalHelper.getClient());
	}

	public int requestDownLoadFile(StoredFileInfo file, int reqSegmentSize,
			int reqSegmentTotal, NetClient netClient) {
		return netClient.downloadStoredFile(this, file, addr, port, token,
				reqSegmentSize, reqSegmentTotal);
	}
	
	public boolean isDCEmpty(){
		return dataChannel.isSendQueueEmpty();
	}
	
	public int requestOneToken(NetClient netClient) {
		lastConnectTime = System.currentTimeMillis();
		// Receives ip, port and token in slots 0, 1 and 2. With a fixed address, the server
		// address replaces the returned ip.
		String[][] addrPort = { new String[3] };
		int nRet = netClient.requestTokens(getDomainRoad(), 1, addrPort);
		try {
			if (nRet == 0) {
				String[] tokens = addrPort[0];
				int port = Integer.parseInt(tokens[1]);
				String ip = netClient.isFixAddr() ? netClient.getServerAddr(): tokens[0];

				setIpPortToken(ip, port, tokens[2]);

				// 已经请求了token
				status = 2;
			}
		} catch (Exception e) {
			e.printStackTrace();
			// A malformed port maps to eParseXML instead of throwing.
			nRet = Constant.eParseXML;
		}
		return nRet;
	}
	
	public int requestUpLoadFile(StoredFileInfo file, NetClient netClient) {
		return netClient.uploadStoredFile(this, file, addr, port, token);
	}

	
	enum TransferType {
		Upload, Download
	}

}
