/*
 * Tests WrapperAPI as run by the stub host, where numbered TARGET_SERVICE_NAME_n properties name
 * the services it calls. Each service is answered from the shared StubApi singleton, which the
 * setup resets so one test's recorded calls do not leak into the next. The tests check the call
 * order, that each target gets the original input, and what comes back. They also check that a
 * target's error reaches the caller and marks the environment rollback-only.
 */
package com.zenvenia.om.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.w3c.dom.Document;

import com.yantra.yfc.dom.YFCDocument;
import com.yantra.yfs.japi.YFSException;

import stubs.Host;
import stubs.StubApi;
import stubs.StubEnvironment;

public class WrapperAPITest {

	private static final String INPUT = "<Order OrderNo=\"A1\"/>";
	/**
	 * One instance is shared across tests, which is why the setup resets it before each test.
	 */
	private final StubApi api = StubApi.getInstance();
	private final StubEnvironment env = new StubEnvironment("admin", "test");
	private final Map<String, String> properties = new HashMap<String, String>();

	@Before
	public void answers() {
		api.reset();
		api.answer("ServiceA", "<A/>");
		api.answer("ServiceB", "<B/>");
		properties.put("TARGET_SERVICE_NAME_1", "ServiceA");
		properties.put("TARGET_SERVICE_NAME_2", "ServiceB");
	}

	/**
	 * Runs the named WrapperAPI method through Host with the fixed order input and the current
	 * property map, so a test can add properties before calling it.
	 */
	private Object run(String method) throws Exception {
		return Host.run(env, WrapperAPI.class.getName(), method, YFCDocument.getDocumentFor(INPUT).getDocument(),
				properties, null);
	}

	@Test
	public void executeServiceCallsEachTargetWithTheInputAndReturnsTheLastAnswer() throws Exception {
		Object result = run("executeService");
		List<StubApi.Call> calls = api.getCalls();
		assertEquals(2, calls.size());
		for (StubApi.Call call : calls) {
			assertEquals("A1", call.input.getDocumentElement().getAttribute("OrderNo"));
		}
		// Takes whichever service was called second, so the expected return follows the observed
		// order rather than assuming one.
		String last = calls.get(1).name;
		assertEquals("ServiceA".equals(last) ? "<A/>" : "<B/>", ((String) result).trim());
	}

	@Test
	public void targetsRunInTheOrderOfTheirNumbers() throws Exception {
		// Targets 3 to 12 add two-digit numbers; the expected order is numeric (1, 2, 3 … 12),
		// which a plain text sort would not give, since it puts 10, 11 and 12 right after 1.
		StringBuilder expected = new StringBuilder("ServiceA ServiceB ");
		for (int i = 3; i <= 12; i++) {
			api.answer("Service" + i, "<S" + i + "/>");
			properties.put("TARGET_SERVICE_NAME_" + i, "Service" + i);
			expected.append("Service").append(i).append(' ');
		}
		Object result = run("executeService");
		StringBuilder called = new StringBuilder();
		for (StubApi.Call call : api.getCalls()) {
			called.append(call.name).append(' ');
		}
		assertEquals(expected.toString(), called.toString());
		// The twelfth target runs last, so its answer is the one returned.
		assertEquals("<S12/>", ((String) result).trim());
	}

	@Test
	public void passInputAsResponseReturnsTheInput() throws Exception {
		// Both targets are still called, but the result is the input document as text rather than
		// either answer.
		properties.put("PASS_INPUT_AS_RESPONSE", "true");
		Object result = run("executeService");
		assertEquals(2, api.getCalls().size());
		assertEquals(YFCDocument.getDocumentFor(INPUT).toString(), result);
	}

	@Test
	public void aFailingTargetMarksRollbackOnly() throws Exception {
		// ServiceB now answers with an Errors document, whose ErrorCode is expected back as a
		// YFSException.
		api.answer("ServiceB", "<Errors><Error ErrorCode=\"E1\" ErrorDescription=\"down\"/></Errors>");
		// Called directly, with the map copied into java.util.Properties for setProperties, so
		// this env's rollback flag can be read afterwards.
		WrapperAPI wrapper = new WrapperAPI();
		java.util.Properties props = new java.util.Properties();
		props.putAll(properties);
		wrapper.setProperties(props);
		try {
			wrapper.executeServiceWithExplicitRollback(env, YFCDocument.getDocumentFor(INPUT).getDocument());
			fail("expected the service error");
		} catch (YFSException e) {
			assertEquals("E1", e.getErrorCode());
		}
		assertTrue(env.isRollbackOnly());
	}
}
