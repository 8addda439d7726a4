/*
 * Media kinds, each with a mutable enabled flag that starts false and is shared process-wide.
 */
package com.selravia.sdk.net.utils;

public enum MediaType {
	IV,
	IA,
	GPS,
	OA,
	JPG,
	SHARE_DOC;
	public boolean enabled = false;

}
