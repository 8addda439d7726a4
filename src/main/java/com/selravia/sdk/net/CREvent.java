/*
 * Public holder for one event passed to EventListener.onEvent together with the NetClient that
 * raised it; the description is kept both as an XML Node and as a string map, alongside resource,
 * source, time and level fields.
 */
package com.selravia.sdk.net;

import java.io.Serializable;
import java.util.HashMap;

import org.w3c.dom.Node;

public class CREvent implements Serializable {
    private static final long serialVersionUID = 1L;
    public static enum EventLevel {
        Notify, Alarm, Unkown
    }
    
    public static interface EventListener {
        void onEvent(NetClient sender, CREvent event);
    }
    
    public HashMap<String, String> descMap = new HashMap<String, String>();
    public Node mDesc;
    public String  resType;
    public String  resName;
    public String  resIndex;
    public String  resDesc;
    public String id;
    public String srcID;
    public int srcIDType;
    public int time;
    public EventLevel level;
}
