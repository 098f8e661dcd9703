/*
 * Checks AlertUtils.resolveAlertsForOrder. It looks up an order's exceptions, keeps those that
 * match the ExceptionType or one of the QueueIDs, and resolves them in a single multiApi call. Of
 * the three canned inboxes, IB1 matches by type, IB3 matches by queue, and IB2 matches neither, so
 * two resolutions are expected.
 */
package com.zenvenia.om.api;

import static com.zenvenia.om.HostRun.API;
import static com.zenvenia.om.HostRun.attr;
import static com.zenvenia.om.HostRun.onlyCall;
import static com.zenvenia.om.HostRun.run;
import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;
import org.w3c.dom.Document;

import com.zenvenia.om.common.GeneralUtils;

import stubs.StubEnvironment;

public class AlertUtilsTest {

	private final StubEnvironment env = new StubEnvironment("admin", "test");

	@Before
	public void answers() {
		API.reset();
		API.answer("getExceptionListForOrder", "<InboxList><Inbox InboxKey='IB1' ExceptionType='FOREIGN_ADDRESS'/>"
				+ "<Inbox InboxKey='IB2' ExceptionType='OTHER' QueueId='OTHER_Q'/><Inbox InboxKey='IB3' QueueId='ADDR_Q'/></InboxList>");
	}

	private Document resolve(String input) throws Exception {
		// The order key is read through the OrderHeaderKeyXPath property. QueueIDs is a
		// comma-separated list.
		return run(env, AlertUtils.class, "resolveAlertsForOrder", input,
				"OrderHeaderKeyXPath=/OrderHoldType/@OrderHeaderKey", "ExceptionType=FOREIGN_ADDRESS", "QueueIDs=ADDR_Q,X_Q");
	}

	@Test
	public void resolvesTheMatchingAlertsInOneMultiApiAndAssignsThemToTheResolver() throws Exception {
		resolve("<OrderHoldType OrderHeaderKey='OH1' ResolverUserId='csr1'/>");
		assertEquals("OH1", attr(onlyCall("getExceptionListForOrder").input, "/Inbox/Order/@OrderHeaderKey"));
		Document multiApi = onlyCall("multiApi").input;
		// With a ResolverUserId, each resolveException is followed by an assignException to that
		// user, in inbox order.
		assertEquals("resolveException,assignException,resolveException,assignException",
				String.join(",", GeneralUtils.extractAttributeValues(multiApi, "/MultiApi/API", "Name")));
		assertEquals("IB3", attr(multiApi, "/MultiApi/API[3]/Input/ResolutionDetails/Inbox/@InboxKey"));
		assertEquals("csr1", attr(multiApi, "/MultiApi/API[2]/Input/AssignmentDetails/@AssignToUserId"));
	}

	@Test
	public void withoutAResolverOnlyResolves() throws Exception {
		// Without a ResolverUserId, no assignException is added.
		resolve("<OrderHoldType OrderHeaderKey='OH1'/>");
		assertEquals("resolveException,resolveException", String.join(",",
				GeneralUtils.extractAttributeValues(onlyCall("multiApi").input, "/MultiApi/API", "Name")));
	}
}
