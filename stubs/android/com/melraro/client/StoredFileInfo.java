/*
 * Stand-in for com.melraro.client.StoredFileInfo of the video SDK's client library (not in the
 * tree): a recorded file on a device or in the cloud, for file playback.
 */
package com.melraro.client;

import java.io.Serializable;

public class StoredFileInfo implements Serializable {

    public String mID;
    public String mSrcPuid;
    public int mSrcResIdx;
    public boolean mInCloud;
    public long mBeginUTCSecond;
    public long mEndUTCSecond;
    public long mFirstFrameStamp;
    public long mOffset;
    public int mProgress;
}
