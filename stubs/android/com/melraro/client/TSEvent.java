/*
 * Stand-in for com.melraro.client.TSEvent of the video SDK's client library (not in the tree): an
 * event the platform pushes. The stand-in's event body is <Event ID="..." SrcID="puid"/>, as
 * MCHelper's stand-in posts it.
 */
package com.melraro.client;

import java.io.ByteArrayInputStream;
import java.io.Serializable;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;

public class TSEvent implements Serializable {

    public String mID = "";
    public String mSrcID = "";

    /**
     * Never throws: a body that does not parse gives an event with an empty ID.
     */
    public static TSEvent from(String xml) {
        TSEvent event = new TSEvent();
        try {
            Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new ByteArrayInputStream(xml.getBytes("UTF-8"))).getDocumentElement();
            event.mID = root.getAttribute("ID");
            event.mSrcID = root.getAttribute("SrcID");
        } catch (Exception e) {
            android.util.Log.w("TSEvent", "bad event body: " + xml);
        }
        return event;
    }
}
