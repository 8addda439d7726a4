/*
 * Stand-in for com.melraro.client.DomainRoadSets of the video SDK's client library (not in the
 * tree): the platform's domain roads (domain names, "a.b" for b under a) as MCHelper.getDomainRoad
 * reports them.
 */
package com.melraro.client;

import java.util.ArrayList;

public class DomainRoadSets {

    String mSystemName;
    final ArrayList<String> mRoads = new ArrayList<String>();

    public DomainRoadSets() {
    }

    /**
     * Names root after the system and builds the child domain nodes under it, one level per dot
     * of each road.
     */
    public void format(DomainNode root) {
        root.mName = mSystemName;
        for (String road : mRoads) {
            DomainNode parent = root;
            for (String name : road.split("\\.")) {
                if (name.length() == 0) {
                    continue;
                }
                DomainNode child = null;
                for (TSNode n : parent.mChildren) {
                    if (n instanceof DomainNode && name.equals(n.mName)) {
                        child = (DomainNode) n;
                    }
                }
                if (child == null) {
                    child = new DomainNode();
                    child.mName = name;
                    parent.mChildren.add(child);
                }
                parent = child;
            }
        }
    }
}
