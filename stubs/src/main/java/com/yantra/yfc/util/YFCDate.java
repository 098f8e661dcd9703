// Stand-in for the host platform's date value: written as yyyy-MM-dd'T'HH:mm:ssXXX (or yyyy-MM-dd without time).
package com.yantra.yfc.util;

import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;

public class YFCDate {
	private final ZonedDateTime value;
	private final boolean withTime;

	YFCDate(ZonedDateTime value, boolean withTime) {
		this.value = value;
		this.withTime = withTime;
	}

	public String getString() {
		return value.format(DateTimeFormatter.ofPattern(withTime ? "yyyy-MM-dd'T'HH:mm:ssXXX" : "yyyy-MM-dd"));
	}

	public String getString(YFCLocale locale, boolean time) {
		String pattern = locale.getDateFormat() + (time ? " HH:mm:ss" : "");
		return value.withZoneSameInstant(ZoneId.of(locale.getTimezone()))
				.format(DateTimeFormatter.ofPattern(pattern, locale.getLocale()));
	}

	@Override
	public String toString() {
		return getString();
	}
}
