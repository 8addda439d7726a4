/*
 * Digital output line resource ("ODL") that keeps a cached level, mStatus, in step with the
 * device. queryConnectionStatus reads the CFG_ODL_ConnectStatus value and maps 0, 1 and 2 to High,
 * Low and Pulse. setStatus sends CTL_ODL_SetStatus using the same mapping and updates the cache
 * only when the request returns 0.
 */
package com.selravia.sdk.res;

import com.selravia.sdk.net.NetClient;
import com.selravia.sdk.net.utils.XmlParser;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Node;

public class OutputDigitalLine extends ClientRes {
    private static final long serialVersionUID = 1L;
    public static enum StatusLevel {High, Low,Pulse}
    
    /**
     * Starts as High before any query. setStatus sends nothing when the requested level equals
     * this cached value.
     */
    public StatusLevel mStatus = StatusLevel.High;
    
    public static final String CTL_ODL_SetStatus = "CTL_ODL_SetStatus";
    public static final String CFG_ODL_ConnectStatus = "CFG_ODL_ConnectStatus";
    
    
    public OutputDigitalLine(){
        resType = "ODL";
    }
    
    public int queryConnectionStatus(NetClient netClient){
        int result = 0;
        List<OperationInfo> arrayOfPostInfo = new ArrayList<OperationInfo>();
        OperationInfo mPostInfo = new OperationInfo();
        mPostInfo.puid = puid();
        mPostInfo.resType = "ODL";
        mPostInfo.resIdx = resIndex;
        mPostInfo.optId = CFG_ODL_ConnectStatus;
        arrayOfPostInfo.add(mPostInfo);

        result = netClient.fetchResourceParams(arrayOfPostInfo,
                ((PeerUnit) parentNode).mPuid);
        if (result == 0) {
            String value = XmlParser.getNodeValue(mPostInfo.node, "Value");
            // A non-numeric value makes parseInt throw NumberFormatException. Numbers other than
            // 0, 1 and 2 leave mStatus unchanged.
            int iVaule = Integer.parseInt(value);
            switch (iVaule) {
            case 0:
                mStatus = StatusLevel.High;
                break;
            case 1:
                mStatus = StatusLevel.Low;
                break;

            case 2:
                mStatus = StatusLevel.Pulse;
                break;
            }

        }
        return result;
    }
    
    public int setStatus(NetClient mClient, StatusLevel level) {

        int ret = 0;
        // Returns 0 without a request when the level already matches the cache.
        if (level != mStatus) {

            int status = 0;
            switch (level) {
            case High:
                status = 0;
                break;
            case Low:
                status = 1;
                break;
            case Pulse:
                status = 2;
                break;
            }
            Node[] nodes = new Node[1];

            XmlParser parser = new XmlParser();
            Node resNode = NetClient.buildResNode(mClient, parser,
                    CTL_ODL_SetStatus, this);
            parser.setParam(resNode, "Param", "Status",
                    String.valueOf(status));

            ret = mClient.sendRequestForNode(nodes, parser,
                    (byte) -105, puid());
            // The cache changes only on a zero result, so a failed request leaves the previous
            // level in place.
            if (ret == 0) {
                
                mStatus = level;
            }
        }

        return ret;
    }
}
