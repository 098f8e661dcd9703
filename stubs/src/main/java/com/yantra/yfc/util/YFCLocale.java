// Stand-in for the host platform's user locale: a code such as en_GB or en_GB_Europe/London
// (language, country, optional time zone); the date format is the Java short date pattern of that locale.
package com.yantra.yfc.util;

import java.time.chrono.IsoChronology;
import java.time.format.DateTimeFormatterBuilder;
import java.time.format.FormatStyle;
import java.util.Locale;
import java.util.TimeZone;

public class YFCLocale {
	private final String code;
	private final Locale locale;
	private final String timezone;

	private YFCLocale(String code) {
		this.code = code == null ? "" : code;
		String[] parts = this.code.split("_", 3);
		locale = parts.length > 1 ? new Locale(parts[0], parts[1]) : new Locale(parts[0]);
		timezone = parts.length > 2 ? parts[2] : TimeZone.getDefault().getID();
	}

	public static YFCLocale getDefaultLocale() {
		return new YFCLocale(Locale.getDefault().toString());
	}

	public static YFCLocale getYFCLocale(String code) {
		return YFCCommon.isVoid(code) ? getDefaultLocale() : new YFCLocale(code);
	}

	public String getLocaleCode() {
		return code;
	}

	public Locale getLocale() {
		return locale;
	}

	public String getTimezone() {
		return timezone;
	}

	public String getDateFormat() {
		return DateTimeFormatterBuilder.getLocalizedDateTimePattern(FormatStyle.SHORT, null,
				IsoChronology.INSTANCE, locale);
	}

	@Override
	public String toString() {
		return code;
	}
}
