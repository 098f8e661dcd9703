/*
 * Checks the Echo service's three methods against the stub environment. One runs through the stub
 * host; the other two are called directly and must throw. The error cases check both the exception
 * message and the state each leaves on the environment: auto-commit switched off on its connection
 * in one case, and rollback-only marked in the other.
 */
package com.zenvenia.om.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Collections;

import org.junit.Test;
import org.w3c.dom.Document;

import com.yantra.yfc.dom.YFCDocument;
import com.yantra.yfs.japi.YFSException;

import stubs.Host;
import stubs.StubEnvironment;

public class EchoTest {

	private final StubEnvironment env = new StubEnvironment("admin", "test");

	private Object run(String method, Document input) throws Exception {
		// Runs by class name with an empty property map; the last argument is passed as null.
		return Host.run(env, Echo.class.getName(), method, input, Collections.<String, String>emptyMap(), null);
	}

	@Test
	public void echoReturnsItsInput() throws Exception {
		Document input = YFCDocument.getDocumentFor("<Order OrderNo=\"A1\"><OrderLine PrimeLineNo=\"1\"/></Order>").getDocument();
		// The host returns the echoed document as a string, compared with the input's own text
		// form.
		assertEquals(YFCDocument.getDocumentFor(input).toString(), run("echo", input));
	}

	@Test
	public void echoExceptionWithAutoCommitTurnsAutoCommitOffThenThrows() throws Exception {
		try {
			new Echo().echoExceptionWithAutoCommit(env, YFCDocument.createDocument("Order").getDocument());
			fail("expected the echo exception");
		} catch (YFSException e) {
			assertEquals("My Custom Exception", e.getMessage());
		}
		// The auto-commit change stays on the connection after the exception.
		assertFalse(env.getDBConnection().getAutoCommit());
	}

	@Test
	public void explicitRollbackMarksTheEnvironmentAndRethrows() throws Exception {
		try {
			new Echo().echoExceptionWithExplicitRollback(env, YFCDocument.createDocument("Order").getDocument());
			fail("expected the echo exception");
		} catch (YFSException e) {
			assertEquals("My Custom Exception", e.getMessage());
		}
		assertTrue(env.isRollbackOnly());
	}
}
