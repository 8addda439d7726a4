/*
 * Stand-in for com.melraro.client.TSNode of the video SDK's client library (not in the tree): a
 * node of the resource tree (domain, device, camera).
 */
package com.melraro.client;

import java.util.ArrayList;
import java.util.Collection;

public class TSNode {

    String mName;
    final ArrayList<TSNode> mChildren = new ArrayList<TSNode>();

    public String getName() {
        return mName;
    }

    public Collection<TSNode> getChildren() {
        return mChildren;
    }
}
