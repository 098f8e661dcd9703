// Stand-in for the host platform's configuration properties: the JVM's system properties.
package com.yantra.yfc.util;

import java.util.Properties;

public class YFCConfigurator {
	private static final YFCConfigurator INSTANCE = new YFCConfigurator();

	public static YFCConfigurator getInstance() {
		return INSTANCE;
	}

	public String getProperty(String name) {
		return System.getProperty(name);
	}

	public Properties getProperties() {
		return System.getProperties();
	}
}
