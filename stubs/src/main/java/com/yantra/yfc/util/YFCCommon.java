// Stand-in for the host platform's common checks.
package com.yantra.yfc.util;

public class YFCCommon {
	public static boolean isVoid(String value) {
		return value == null || value.trim().isEmpty();
	}
}
