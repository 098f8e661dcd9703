// Stand-in for the host platform's coded exception; error texts are read from the classpath
// resource errors.properties (the project's own error texts, keyed by error code).
package com.yantra.yfc.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

public class YFCException extends RuntimeException {
	private static final long serialVersionUID = 1L;
	private final Map<String, String> attributes = new LinkedHashMap<String, String>();

	public YFCException(String errorCode) {
		super(errorCode);
	}

	public void setAttribute(String name, String value) {
		attributes.put(name, value);
	}

	@Override
	public String getMessage() {
		return attributes.isEmpty() ? super.getMessage() : super.getMessage() + " " + attributes;
	}

	public static String getDescription(YFCLocale locale, String errorCode) {
		Properties texts = new Properties();
		try (InputStream in = YFCException.class.getClassLoader().getResourceAsStream("errors.properties")) {
			if (in != null) {
				texts.load(in);
			}
		} catch (IOException e) {
			throw new YFCException(e.getMessage());
		}
		return texts.getProperty(errorCode, errorCode);
	}
}
