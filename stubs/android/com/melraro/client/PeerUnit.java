/*
 * Stand-in for com.melraro.client.PeerUnit of the video SDK's client library (not in the tree): a
 * device (PU) of the platform; its children are its cameras.
 */
package com.melraro.client;

public class PeerUnit extends TSNode {

    String mPuid;
    boolean mOnline;

    public PeerUnit() {
    }

    public boolean isOnline() {
        return mOnline;
    }
}
