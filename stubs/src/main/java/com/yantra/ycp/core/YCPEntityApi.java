// Stand-in for the host platform's entity API entry point: only its instance is asked for.
package com.yantra.ycp.core;

public class YCPEntityApi {
	private static final YCPEntityApi INSTANCE = new YCPEntityApi();

	public static YCPEntityApi getInstance() {
		return INSTANCE;
	}
}
