/*
 * Checks three C4CIntegrationCustomAPI entry points through HostRun: processNodePickupSchedule,
 * massageNodeData and manageNodeData. Each test sets StubApi answers for the lookups, then
 * inspects the result and the inputs of the manage calls that were sent.
 */
package com.zenvenia.om.api;

import static com.zenvenia.om.HostRun.API;
import static com.zenvenia.om.HostRun.attr;
import static com.zenvenia.om.HostRun.onlyCall;
import static com.zenvenia.om.HostRun.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.w3c.dom.Document;

import stubs.StubApi;
import stubs.StubEnvironment;

public class C4CIntegrationCustomAPITest {

	private final StubEnvironment env = new StubEnvironment("admin", "test");

	@Before
	public void reset() {
		API.reset();
	}

	@Test
	public void nodePickupScheduleRunsTheCarrierScheduleFeed() throws Exception {
		// The organization is found. Its code is expected to come back in the result and to be
		// sent in the single manageOrganizationHierarchy call.
		API.answer("getOrganizationList", "<OrganizationList><Organization OrganizationCode='S1'/></OrganizationList>");
		Document result = run(env, C4CIntegrationCustomAPI.class, "processNodePickupSchedule",
				"<Organization OrganizationCode='S1'><Node/></Organization>");
		assertEquals("S1", attr(result, "/Organization/@OrganizationCode"));
		assertEquals("S1", attr(onlyCall("manageOrganizationHierarchy").input, "/Organization/@OrganizationCode"));
	}

	@Test
	public void massageNodeDataNamesThePersonInfos() throws Exception {
		// Runs with no API answers and rewrites the input. Each PersonInfo present gets the
		// FirstName 'Site No. ' followed by the OrganizationCode, and no ContactPersonInfo is
		// added.
		Document result = run(env, C4CIntegrationCustomAPI.class, "massageNodeData",
				"<Store><Organization OrganizationCode='1234'><CorporatePersonInfo/><BillingPersonInfo/></Organization></Store>");
		assertEquals("Site No. 1234", attr(result, "/Store/Organization/CorporatePersonInfo/@FirstName"));
		assertEquals("Site No. 1234", attr(result, "/Store/Organization/BillingPersonInfo/@FirstName"));
		assertEquals("false", attr(result, "boolean(/Store/Organization/ContactPersonInfo)"));
	}

	@Test
	public void manageNodeDataKeepsMatchingPeriodsDeletesOthersAndSetsTheCalendar() throws Exception {
		// KEEP has the same dates as the incoming period and DROP does not. Only DROP is expected
		// to be deleted, through a multiApi holding one API, and the incoming dates go to
		// manageNodeNotificationPeriod.
		API.answer("getNodeNotificationPeriodList", "<NodeNotificationPeriodList>"
				+ "<NodeNotificationPeriod NodeNotificationPeriodKey='KEEP' EffectiveFromDate='2026-01-01' EffectiveToDate='2026-12-31'/>"
				+ "<NodeNotificationPeriod NodeNotificationPeriodKey='DROP' EffectiveFromDate='2025-01-01' EffectiveToDate='2025-12-31'/>"
				+ "</NodeNotificationPeriodList>");
		// The Errors answer means getCalendarDetails finds no calendar. An answer for
		// createCalendar is provided, and changeCalendar is expected not to be called.
		API.answer("getCalendarDetails", "<Errors><Error ErrorCode='YCP0001' ErrorDescription='no calendar'/></Errors>");
		API.answer("createCalendar", "<Calendar CalendarKey='CAL1'/>");
		Document result = run(env, C4CIntegrationCustomAPI.class, "manageNodeData", "<Store><Organization OrganizationCode='S1'/>"
				+ "<NodeNotificationPeriods><NodeNotificationPeriod OrganizationCode='S1' EffectiveFromDate='2026-01-01' EffectiveToDate='2026-12-31'/>"
				+ "</NodeNotificationPeriods><Calendar CalendarKey='CAL1' OrganizationCode='S1'/></Store>");
		assertEquals("ApiSuccess", result.getDocumentElement().getNodeName());
		Document deletes = onlyCall("multiApi").input;
		assertEquals("1", attr(deletes, "count(/MultiApi/API)"));
		assertEquals("DROP", attr(deletes, "//NodeNotificationPeriod/@NodeNotificationPeriodKey"));
		assertEquals("2026-01-01", attr(onlyCall("manageNodeNotificationPeriod").input, "/NodeNotificationPeriod/@EffectiveFromDate"));
		// Two manageOrganizationHierarchy calls are expected. The second sets CAL1 as the node's
		// ShippingCalendarKey.
		List<StubApi.Call> hierarchy = API.getCalls("manageOrganizationHierarchy");
		assertEquals(2, hierarchy.size());
		assertEquals("CAL1", attr(hierarchy.get(1).input, "/Organization/Node/@ShippingCalendarKey"));
		assertTrue(API.getCalls("changeCalendar").isEmpty());
	}
}
