/*
 * Reports a status change for a client resource as one of the STT_ byte codes, 0x00 through 0x08,
 * with an error code alongside, covering token fetching, connection, frames, closing and file
 * transfers.
 */
package com.selravia.sdk.callbacks;

import com.selravia.sdk.res.ClientRes;

public interface NetStatusCallback{
	public static final byte STT_NC_BEGIN = 0x00;
	public static final byte STT_NC_TOKEN_FETCHING = 0x01;
	public static final byte STT_NC_TOKEN_FETCHED = 0x02;
	public static final byte STT_DC_CONNECTED = 0x03;
	public static final byte STT_CLOSED = 0x04;
	public static final byte STT_DC_FRM_FETCHED = 0x05;
	public static final byte STT_DC_KEYFRM_FETCHED = 0x06;
	public static final byte STT_NC_UPDOWNLOADFILE_SUCCESS = 0x07;
	public static final byte STT_NC_VODFILE_SUCCESS = 0x08;
	int onStatusFetched(ClientRes res,byte status,int errorCode);
}
