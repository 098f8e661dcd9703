/*
 * Drives the availability publishing code through the HostRun stub host, feeding it a fixed
 * inventory message and checking both the documents it returns and the calls recorded on the
 * shared API stub. Before each test the stub is cleared and given one hub-to-group mapping. The
 * second test chains two methods: the document returned by the store stock lookup is put into the
 * transaction under StoreStockTrigger before the message is processed, so that the later run can
 * read it.
 */
package com.zenvenia.om.api.availability;

import static com.zenvenia.om.HostRun.API;
import static com.zenvenia.om.HostRun.attr;
import static com.zenvenia.om.HostRun.onlyCall;
import static com.zenvenia.om.HostRun.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.w3c.dom.Document;

import stubs.StubEnvironment;

public class PublishAvailabilityUtilsTest {

	/**
	 * Three changes for item I1: store S1 with 4 from organization ZEN, hub HUB1 with 9, and
	 * distribution rule WEB with 20.
	 */
	private static final String RTAM = "<InventoryItem ItemID='I1' UnitOfMeasure='EACH'><AvailabilityChanges>"
			+ "<AvailabilityChange Node='S1' OnhandAvailableQuantity='4' OrganizationCode='ZEN'/>"
			+ "<AvailabilityChange Node='HUB1' OnhandAvailableQuantity='9'/>"
			+ "<AvailabilityChange DistributionRuleId='WEB' OnhandAvailableQuantity='20'/></AvailabilityChanges></InventoryItem>";
	/**
	 * JUnit builds a new instance per test, so a transaction object stored in one test never
	 * reaches another.
	 */
	private final StubEnvironment env = new StubEnvironment("admin", "test");

	@Before
	public void reset() {
		API.reset();
		// The only hub-to-group mapping the tests rely on: HUB1 becomes group HUB_DG.
		API.answer("getCommonCodeList", "<CommonCodeList><CommonCode CodeValue='HUB1' CodeShortDescription='HUB_DG'/></CommonCodeList>");
	}

	@Test
	public void webAvailabilityTriggersTheStoreStockServiceAndKeepsOnlyGroupRowsWithTheHubAsAGroup() throws Exception {
		// Naming a trigger service in the properties makes the run pass the whole incoming message
		// on to it.
		Document result = run(env, PublishAvailabilityUtils.class, "massageAvailabilityData", RTAM, "STORE_STOCK_TRIGGER_SERVICE=StoreStock");
		// All three changes reach StoreStock, while the returned message keeps only two of them.
		assertEquals("3", attr(onlyCall("StoreStock").input, "count(//AvailabilityChange)"));
		assertEquals("2", attr(result, "count(//AvailabilityChange)"));
		// The HUB1 row comes back as a group row for HUB_DG, carrying the hub's quantity of 9.
		assertEquals("9", attr(result, "//AvailabilityChange[@DistributionRuleId='HUB_DG']/@OnhandAvailableQuantity"));
		assertEquals("HUB_DIST_GROUP", attr(onlyCall("getCommonCodeList").input, "/CommonCode/@CodeType"));
	}

	@Test
	public void storeStockLookupRefreshesTheSavedNodesAndKeepsQuantitiesTheMessageLacks() throws Exception {
		Document trigger = run(env, PublishAvailabilityUtils.class, "monitorAvailabilityForStoreStockLookup",
				"<InventoryItem ItemID='I1' UnitOfMeasure='EACH'><AvailabilityChanges>"
						+ "<AvailabilityChange Node='S1' OnhandAvailableQuantity='1' OrganizationCode='ZEN'/>"
						+ "<AvailabilityChange Node='S2' OnhandAvailableQuantity='2'/>"
						+ "<AvailabilityChange DistributionRuleId='WEB' OnhandAvailableQuantity='7'/></AvailabilityChanges></InventoryItem>");
		// The item comes from the message and the organization from the S1 row, the only row that
		// carries one.
		assertEquals("I1", attr(onlyCall("monitorItemAvailability").input, "/MonitorItemAvailability/@ItemID"));
		assertEquals("ZEN", attr(onlyCall("monitorItemAvailability").input, "/MonitorItemAvailability/@OrganizationCode"));
		// Must come before the second run, which reads the saved lookup from the transaction.
		env.setTxnObject("StoreStockTrigger", trigger);
		Document result = run(env, PublishAvailabilityUtils.class, "massageAvailabilityData", RTAM);
		// S1 takes the new 4 from the message, while S2, absent from the message, keeps the 2
		// saved by the lookup.
		assertEquals("4", attr(result, "//AvailabilityChange[@Node='S1']/@OnhandAvailableQuantity"));
		assertEquals("2", attr(result, "//AvailabilityChange[@Node='S2']/@OnhandAvailableQuantity"));
		// The WEB rule row is dropped from the output.
		assertEquals("false", attr(result, "boolean(//AvailabilityChange[@DistributionRuleId='WEB'])"));
		// No trigger service is named in this run's properties, and none is called.
		assertTrue(API.getCalls("StoreStock").isEmpty());
	}
}
