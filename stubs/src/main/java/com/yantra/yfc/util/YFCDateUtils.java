// Stand-in for the host platform's date helpers.
package com.yantra.yfc.util;

import java.time.ZonedDateTime;

public class YFCDateUtils {
	public static YFCDate getCurrentDate(boolean withTime) {
		return new YFCDate(ZonedDateTime.now(), withTime);
	}
}
