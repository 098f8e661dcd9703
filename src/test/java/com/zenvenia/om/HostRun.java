package com.zenvenia.om;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;

import com.yantra.yfc.dom.YFCDocument;
import com.yantra.yfs.japi.YFSEnvironment;
import com.zenvenia.om.common.GeneralUtils;

import stubs.Host;
import stubs.StubApi;

/**
 * Runs a component through stubs.Host as the host would, with NAME=VALUE service properties.
 */
public final class HostRun {

	public static final StubApi API = StubApi.getInstance();

	private HostRun() {
	}

	public static Object call(YFSEnvironment env, Class<?> type, String method, String inputXml,
			String... nameValues) throws Exception {
		Map<String, String> properties = new HashMap<String, String>();
		for (String nameValue : nameValues) {
			int equals = nameValue.indexOf('=');
			properties.put(nameValue.substring(0, equals), nameValue.substring(equals + 1));
		}
		try {
			return Host.run(env, type.getName(), method, xml(inputXml), properties, null);
		} catch (InvocationTargetException e) {
			throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
		}
	}

	/** The returned document, or null when the method returned nothing. */
	public static Document run(YFSEnvironment env, Class<?> type, String method, String inputXml,
			String... nameValues) throws Exception {
		Object result = call(env, type, method, inputXml, nameValues);
		return result == null ? null : xml((String) result);
	}

	public static Document xml(String text) {
		return YFCDocument.getDocumentFor(text).getDocument();
	}

	public static String attr(Document document, String xpath) {
		return GeneralUtils.extractAttribute(document, xpath);
	}

	/** The one call of that name the host received; fails if there were none or several. */
	public static StubApi.Call onlyCall(String name) {
		List<StubApi.Call> calls = API.getCalls(name);
		assertEquals("calls of " + name + ": " + API.getCalls(), 1, calls.size());
		return calls.get(0);
	}
}
