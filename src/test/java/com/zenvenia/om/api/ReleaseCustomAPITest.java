/*
 * Tests the release handlers of ReleaseCustomAPI through the HostRun harness. Each test primes
 * canned answers on the shared API stub and runs one handler on an XML message with a stub
 * environment. It then checks both the returned document and the inputs the handler sent to the
 * stubbed APIs. The @Before method registers a common-code list and an order list that every test
 * starts from; some tests add or override answers before running. The backorder test shows that
 * extra NAME=value strings passed to run decide whether a cancellation happens.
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

public class ReleaseCustomAPITest {

	private static final String SHORT_PICK = "<OrderRelease DocumentType='%s' EnterpriseCode='ZEN' OrderNo='T1' ShipNode='HUB1'>"
			+ "<OrderLines><OrderLine PrimeLineNo='1' SubLineNo='1' StatusQuantity='2' ModificationReasonCode='DAMAGED' ModificationReasonText='torn'/>"
			+ "<OrderLine PrimeLineNo='2' SubLineNo='1' StatusQuantity='1' ModificationReasonCode='LATE'/></OrderLines></OrderRelease>";
	/**
	 * JUnit 4 builds a new test instance per test method, so each test gets a fresh environment
	 * and transaction objects do not carry over.
	 */
	private final StubEnvironment env = new StubEnvironment("admin", "test");

	@Before
	public void answers() {
		// API is a static shared stub, so without this reset, answers and recorded calls from an
		// earlier test would leak in and break onlyCall.
		API.reset();
		API.answer("getCommonCodeList", "<CommonCodeList><CommonCode CodeValue='DAMAGED'/></CommonCodeList>");
		API.answer("getOrderList", "<OrderList><Order><OrderLines>"
				+ "<OrderLine PrimeLineNo='1' ChainedFromOrderHeaderKey='SO1' ChainedFromOrderLineKey='SOL1'><Item ItemID='I1'/></OrderLine>"
				+ "<OrderLine PrimeLineNo='2' ChainedFromOrderHeaderKey='SO1' ChainedFromOrderLineKey='SOL2'><Item ItemID='I2'/></OrderLine>"
				+ "</OrderLines></Order></OrderList>");
	}

	@Test
	public void shortPickChangesTheReleaseNotesTheOrderAndZeroesStock() throws Exception {
		Document result = run(env, ReleaseCustomAPI.class, "handleShortPickMessage", String.format(SHORT_PICK, "0001"));
		Document release = onlyCall("changeRelease").input;
		assertEquals("CANCEL", attr(release, "//OrderLine[@PrimeLineNo='1']/@Action"));
		assertEquals("-2", attr(release, "//OrderLine[@PrimeLineNo='1']/@ChangeInQuantity"));
		assertEquals("", attr(release, "//OrderLine[@PrimeLineNo='2']/@Action"));
		assertEquals("-1", attr(result, "//OrderLine[@PrimeLineNo='2']/@ChangeInQuantity"));
		Document notes = onlyCall("changeOrder").input;
		assertTrue(attr(notes, "//OrderLine[@PrimeLineNo='1']/Notes/Note/@NoteText").contains("DAMAGED and reason text: torn"));
		Document adjust = onlyCall("adjustInventory").input;
		assertEquals("I2", attr(adjust, "/Items/Item[2]/@ItemID"));
		assertEquals("0", attr(adjust, "/Items/Item[2]/@Quantity"));
		assertEquals("HUB1", attr(adjust, "/Items/Item[1]/@ShipNode"));
		// The handler leaves "changeRelease" under ShortageSource in the environment's transaction
		// objects.
		assertEquals("changeRelease", env.getTxnObject("ShortageSource"));
	}

	@Test
	public void transferOrderShortPickCancelsTheChainedSalesLine() throws Exception {
		run(env, ReleaseCustomAPI.class, "handleShortPickMessage", String.format(SHORT_PICK, "0006"));
		List<StubApi.Call> changes = API.getCalls("changeOrder");
		// With document type 0006 there are two changeOrder calls, and the second one targets the
		// chained sales order.
		assertEquals(2, changes.size());
		Document salesOrder = changes.get(1).input;
		assertEquals("SO1", attr(salesOrder, "/Order/@OrderHeaderKey"));
		assertEquals("1", attr(salesOrder, "count(//OrderLine)"));
		assertEquals("SOL1", attr(salesOrder, "//OrderLine[@Action='CANCEL']/@OrderLineKey"));
	}

	@Test
	public void salesReleaseOfAPickupLineNamesTheStore() throws Exception {
		// The organisation's CorporatePersonInfo supplies the store address used for the pickup
		// line.
		API.answer("getOrganizationList", "<OrganizationList><Organization><CorporatePersonInfo AddressLine1='1 Shop Rd' City='York'/>"
				+ "</Organization></OrganizationList>");
		Document result = run(env, ReleaseCustomAPI.class, "massageSOReleaseMessage", "<OrderRelease>"
				+ "<Order><PersonInfoShipTo FirstName='Ann' City='Leeds'/></Order>"
				+ "<OrderLine LineType='CIS' ReceivingNode='S9'><Extn PickupStore='S9'/></OrderLine></OrderRelease>");
		// The pickup store S9 is lifted onto the release, the ship-to City is replaced by the
		// store's city while FirstName survives, and ReceivingNode is removed from the line.
		assertEquals("S9", attr(result, "/OrderRelease/@LCISNode"));
		assertEquals("York", attr(result, "/OrderRelease/Order/PersonInfoShipTo/@City"));
		assertEquals("Ann", attr(result, "/OrderRelease/Order/PersonInfoShipTo/@FirstName"));
		assertEquals("", attr(result, "/OrderRelease/OrderLine/@ReceivingNode"));
	}

	@Test
	public void transferReleaseNamesNodeTypesAndTheChainedSalesLines() throws Exception {
		// Suffixed keys give successive getShipNodeList calls different answers. The expected
		// values show the first answers for ShipNode HUB1 and the second for ReceivingNode S9.
		API.answer("getShipNodeList.1", "<ShipNodeList><ShipNode NodeType='HUB'/></ShipNodeList>");
		API.answer("getShipNodeList.2", "<ShipNodeList><ShipNode NodeType='Store'/></ShipNodeList>");
		// This overrides the getOrderList answer from answers() with the sales order that SOL1
		// belongs to.
		API.answer("getOrderList", "<OrderList><Order OrderNo='SO-9' DocumentType='0001' EnterpriseCode='ZEN'><OrderLines>"
				+ "<OrderLine OrderLineKey='SOL1' PrimeLineNo='3' SubLineNo='1'/></OrderLines></Order></OrderList>");
		Document result = run(env, ReleaseCustomAPI.class, "massageTOReleaseMessage", "<OrderRelease ShipNode='HUB1' ReceivingNode='S9'>"
				+ "<OrderLine ChainedFromOrderHeaderKey='SO1' ChainedFromOrderLineKey='SOL1'/></OrderRelease>");
		assertEquals("HUB", attr(result, "/OrderRelease/@ShipNodeType"));
		assertEquals("Store", attr(result, "/OrderRelease/@ReceivingNodeType"));
		// The ChainedFrom element gets the sales OrderNo and the PrimeLineNo of the looked-up line
		// SOL1.
		assertEquals("SO-9", attr(result, "/OrderRelease/OrderLine/ChainedFrom/@OrderNo"));
		assertEquals("3", attr(result, "/OrderRelease/OrderLine/ChainedFrom/@PrimeLineNo"));
	}

	@Test
	public void backorderEventCancelsOnlyForTheConfiguredOrderSources() throws Exception {
		// The %s takes the order source. The whole ordered quantity of 2 is backordered.
		String event = "<Order OrderNo='O1'><Extn OrderSource='%s'/><OrderLines><OrderLine PrimeLineNo='1' OrderedQty='2'>"
				+ "<StatusBreakupForBackOrderedQty><BackOrderedFrom BackOrderedQuantity='2'/></StatusBreakupForBackOrderedQty>"
				+ "</OrderLine></OrderLines></Order>";
		run(env, ReleaseCustomAPI.class, "handleBackorderEvent", String.format(event, "web_uk"),
				"ORDER_SOURCE_TO_CANCEL_ON_BACKORDER=marketplace_uk,marketplace_us");
		// web_uk is not in the configured list, so no changeOrder call is made.
		assertTrue(API.getCalls("changeOrder").isEmpty());
		run(env, ReleaseCustomAPI.class, "handleBackorderEvent", String.format(event, "marketplace_us"),
				"ORDER_SOURCE_TO_CANCEL_ON_BACKORDER=marketplace_uk,marketplace_us");
		// API is not reset between the two runs, so onlyCall also proves the first run made no
		// changeOrder. For marketplace_us the line's OrderedQty is set to 0.
		assertEquals("0", attr(onlyCall("changeOrder").input, "//OrderLine/@OrderedQty"));
	}
}
