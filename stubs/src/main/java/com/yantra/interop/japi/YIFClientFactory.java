// Stand-in for the host platform's API client factory: every client is the one stubs.StubApi.
package com.yantra.interop.japi;

import java.util.Map;

import stubs.StubApi;

public class YIFClientFactory {
	private static final YIFClientFactory INSTANCE = new YIFClientFactory();

	public static YIFClientFactory getInstance() {
		return INSTANCE;
	}

	public YIFApi getLocalApi() throws YIFClientCreationException {
		return StubApi.getInstance();
	}

	public YIFApi getApi(String protocol, Map<String, String> settings) throws YIFClientCreationException {
		return StubApi.getInstance();
	}
}
