/*
 * Reports whether a string is null or whitespace only.
 */
package com.selravia.sdk.utils;

public class BlankChecker {

	public static boolean isBlank(String value) {
		if (value == null || value.trim().length() == 0) {
			return true;
		}
		return false;
	}
}
