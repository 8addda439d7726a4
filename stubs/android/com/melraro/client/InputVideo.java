/*
 * Stand-in for com.melraro.client.InputVideo of the video SDK's client library (not in the tree):
 * one camera (IV resource) of a device.
 */
package com.melraro.client;

public class InputVideo extends TSNode {

    String mPuid;
    int mResIdx;
    boolean mOnline;

    public String getPuid() {
        return mPuid;
    }

    public int getResIdx() {
        return mResIdx;
    }

    public boolean isOnline() {
        return mOnline;
    }
}
