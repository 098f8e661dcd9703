/*
 * Covers PromisingAPIUtils: comparing an order's lines with their customer promised dates,
 * recording late shipments, getting a delivery date from the carrier or from a supplied date, and
 * choosing a line's fulfillment type. Tests run through the stub host or call the methods directly
 * with documents parsed by xml(). They then read the returned document and the recorded inputs of
 * changeOrder, NotifyMissedPromise and GetDeliveryOptions.
 */
package com.zenvenia.om.api.availability;

import static com.zenvenia.om.HostRun.API;
import static com.zenvenia.om.HostRun.attr;
import static com.zenvenia.om.HostRun.onlyCall;
import static com.zenvenia.om.HostRun.run;
import static com.zenvenia.om.HostRun.xml;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import stubs.StubApi;
import stubs.StubEnvironment;

public class PromisingAPIUtilsTest {

	private final StubEnvironment env = new StubEnvironment("admin", "test");

	@Before
	public void reset() {
		API.reset();
	}

	private static String line(String key, String prime, String extn, String promised) {
		return "<OrderLine OrderLineKey='" + key + "' PrimeLineNo='" + prime + "' SubLineNo='1' LineType='HD' CarrierServiceCode='STD'>"
				+ extn + "<Item ItemID='I" + prime + "' ItemShortDesc='Coat " + prime + "'/><OrderDates>"
				+ "<OrderDate DateTypeId='CustomerPromisedDate' ExpectedDate='" + promised + "'/></OrderDates>"
				+ "<Schedules><Schedule OrderLineScheduleKey='S" + prime + "' ExpectedShipmentDate='2026-12-20T10:00:00+00:00'/></Schedules>"
				+ "<OrderStatuses><OrderStatus Status='1500' OrderLineKey='" + key + "' OrderLineScheduleKey='S" + prime + "'>"
				+ "<ShipNode ShipNode='DC1'/></OrderStatus></OrderStatuses></OrderLine>";
	}

	@Test
	public void aDeliveryLaterThanThePromiseIsCommittedNotedAndNotified() throws Exception {
		API.answer("GetDeliveryOptions", "<GetDeliveryOptionsOutput><DeliveryOptions><DeliveryOption "
				+ "ExpectedDeliveryDateFrom='2026-12-23T09:00:00.000Z' ExpectedDeliveryDateTo='2026-12-23T18:00:00.000Z'/>"
				+ "</DeliveryOptions></GetDeliveryOptionsOutput>");
		API.answer("changeOrder", "<Order OrderNo='O1'><OrderLines>"
				+ "<OrderLine PrimeLineNo='1'><OrderDates><OrderDate DateTypeId='CustomerPromisedDate' CommittedDate='2026-12-23T18:00:00'/></OrderDates></OrderLine>"
				+ "<OrderLine PrimeLineNo='2'><OrderDates><OrderDate DateTypeId='CustomerPromisedDate' CommittedDate=''/></OrderDates></OrderLine>"
				+ "</OrderLines></Order>");
		Document result = run(env, PromisingAPIUtils.class, "verifyPromiseDateDeviation", "<Order OrderNo='O1' DocumentType='0001' "
				+ "EnterpriseCode='ZEN'><PersonInfoShipTo Country='GB'/><OrderLines>" + line("L1", "1", "", "2026-12-22T10:00:00")
				+ line("L2", "2", "", "2026-12-28T10:00:00") + "</OrderLines></Order>");
		assertEquals("2026-12-22T10:00:00", attr(result, "//OrderLine[@PrimeLineNo='1']/@LastPromisedDate"));
		assertEquals("", attr(result, "//OrderLine[@PrimeLineNo='2']/@RevisedDeliveryDate"));
		Document change = onlyCall("changeOrder").input;
		assertEquals("1", attr(change, "count(/Order/OrderLines/OrderLine)"));
		assertTrue(attr(change, "//OrderDate/@CommittedDate").startsWith("2026-12-23"));
		assertTrue(attr(change, "/Order/Notes/Note/@NoteText").startsWith("Order line 1 - Coat 1 (I1): delivery date moved from 2026-12-22"));
		Document notified = onlyCall("NotifyMissedPromise").input;
		assertEquals("1", attr(notified, "count(/Order/OrderLines/OrderLine)"));
		assertEquals("1", attr(notified, "/Order/OrderLines/OrderLine/@PrimeLineNo"));
		assertEquals("DC1", attr(onlyCall("GetDeliveryOptions").input, "/DeliveryUnit/ShipNode/@ShipNode"));
	}

	@Test
	public void aLegacyStoreLineIsStampedWithItsOwnReceivingNode() throws Exception {
		// The organization lookup returns a York address for the pickup store.
		API.answer("getOrganizationList", "<OrganizationList><Organization><CorporatePersonInfo City='York'/></Organization></OrganizationList>");
		API.answer("GetDeliveryOptions", "<GetDeliveryOptionsOutput><DeliveryOptions/></GetDeliveryOptionsOutput>");
		Document result = run(env, PromisingAPIUtils.class, "verifyPromiseDateDeviation", "<Order OrderNo='O1' EnterpriseCode='ZEN'>"
				+ "<PersonInfoShipTo/><OrderLines>" + line("L1", "1", "", "2026-12-22T10:00:00")
				+ line("L2", "2", "<Extn PickupStore='S9'/>", "2026-12-22T10:00:00").replace("DC1", "DC2") + "</OrderLines></Order>");
		assertEquals("S9", attr(result, "//OrderLine[@PrimeLineNo='2']/@ReceivingNode"));
		assertEquals("", attr(result, "//OrderLine[@PrimeLineNo='1']/@ReceivingNode"));
		assertEquals("false", attr(result, "boolean(//OrderLine[@PrimeLineNo='2']/Extn)"));
		// Requests for DC1 must keep the line's own STD service.
		for (StubApi.Call call : API.getCalls("GetDeliveryOptions")) {
			if ("DC1".equals(attr(call.input, "/DeliveryUnit/ShipNode/@ShipNode"))) {
				assertEquals("STD", attr(call.input, "/DeliveryUnit/@CarrierServiceCode"));
			}
		}
		// With the empty options answer, no changeOrder call is made.
		assertTrue(API.getCalls("changeOrder").isEmpty());
	}

	@Test
	public void aShipmentDeliveredAfterThePromiseIsRecordedPerLine() throws Exception {
		API.answer("changeOrder", "<Order OrderNo='O1'/>");
		new PromisingAPIUtils().verifyMissedPromise(env, xml("<Containers><Container><Shipment RevisedDeliveryDate='2026-12-30T10:00:00'/>"
				+ "<Order OrderNo='O1' EnterpriseCode='ZEN'/><ContainerDetails><ContainerDetail><ShipmentLine><OrderLine PrimeLineNo='1'>"
				+ "<OrderDates><OrderDate DateTypeId='CustomerPromisedDate' ExpectedDate='2026-12-20T10:00:00' CommittedDate='2026-12-29T10:00:00'/>"
				+ "</OrderDates></OrderLine></ShipmentLine></ContainerDetail><ContainerDetail><ShipmentLine><OrderLine PrimeLineNo='2'>"
				+ "<OrderDates><OrderDate DateTypeId='CustomerPromisedDate' ExpectedDate='2026-12-31T10:00:00'/></OrderDates></OrderLine>"
				+ "</ShipmentLine></ContainerDetail></ContainerDetails></Container></Containers>"));
		Document change = onlyCall("changeOrder").input;
		assertEquals("1", attr(change, "count(//OrderLine)"));
		assertEquals("2026-12-30T10:00:00", attr(change, "//OrderLine[@PrimeLineNo='1']//OrderDate/@CommittedDate"));
		// A single notification is sent for the order.
		assertEquals(1, API.getCalls("NotifyMissedPromise").size());
	}

	@Test
	public void deliveryDateComesFromTheCarrierSystemInOmsTimeOrFromTheRoutingGuide() throws Exception {
		API.answer("GetDeliveryOptions", "<GetDeliveryOptionsOutput><DeliveryOptions><DeliveryOption "
				+ "ExpectedDeliveryDateFrom='2026-12-23T09:00:00.000Z' ExpectedDeliveryDateTo='2026-12-23T18:00:00.000Z'/>"
				+ "</DeliveryOptions></GetDeliveryOptionsOutput>");
		// Without skip flags the carrier is called, and its value comes back without the trailing
		// Z; only a date prefix is checked, leaving room for the time to shift in conversion.
		Document fromCarrier = new PromisingAPIUtils().getDeliveryDate(env, xml("<DeliveryUnit CarrierServiceCode='STD'/>"));
		assertTrue(attr(fromCarrier, "//DeliveryOption/@ExpectedDeliveryDateTo").startsWith("2026-12-2"));
		assertTrue(!attr(fromCarrier, "//DeliveryOption/@ExpectedDeliveryDateTo").endsWith("Z"));
		// SkipCMSGetOptionsCall='Y' returns the given OMSCalculatedDeliveryDate as
		// ExpectedDeliveryDateFrom, and the call count below shows the carrier was not asked
		// again.
		Document skipped = new PromisingAPIUtils().getDeliveryDate(env, xml("<DeliveryUnit CarrierServiceCode='STD' "
				+ "SkipCMSGetOptionsCall='Y' OMSCalculatedDeliveryDate='2026-12-24T00:00:00'/>"));
		assertEquals("2026-12-24T00:00:00", attr(skipped, "//DeliveryOption/@ExpectedDeliveryDateFrom"));
		assertEquals(1, API.getCalls("GetDeliveryOptions").size());
	}

	/**
	 * Resets the stubs, answers getCommonCodeList with the given codes and getShipNodeList with a
	 * LEGACY node, then returns the FulfillmentType that populateFulfillmentType writes on the
	 * line.
	 */
	private String fulfillmentType(String line, String codes) {
		API.reset();
		API.answer("getCommonCodeList", codes);
		API.answer("getShipNodeList", "<ShipNodeList><ShipNode NodeType='LEGACY'/></ShipNodeList>");
		Element element = xml(line).getDocumentElement();
		PromisingAPIUtils.populateFulfillmentType(env, element, "ZEN");
		return element.getAttribute("FulfillmentType");
	}

	@Test
	public void fulfillmentTypeFollowsTheLineAndItsServices() throws Exception {
		String none = "<CommonCodeList/>";
		// With no codes, LineType HD gives HD; a service code marked SAMEDAY gives SDD, one marked
		// SATURDAY DELIVERY gives SATURDAY_HD, an option item listed in the codes gives
		// HD_CENTRAL_PERSONALIZATION, and APT passes through unchanged.
		assertEquals("HD", fulfillmentType("<PromiseLine LineType='HD'/>", none));
		assertEquals("SDD", fulfillmentType("<PromiseLine CarrierServiceCode='SD1'/>",
				"<CommonCodeList><CommonCode CodeValue='SD1' CodeShortDescription='SAMEDAY'/></CommonCodeList>"));
		assertEquals("SATURDAY_HD", fulfillmentType("<PromiseLine CarrierServiceCode='SAT'/>",
				"<CommonCodeList><CommonCode CodeValue='SAT' CodeShortDescription='SATURDAY DELIVERY'/></CommonCodeList>"));
		assertEquals("HD_CENTRAL_PERSONALIZATION", fulfillmentType("<PromiseLine LineType='HD'><PromiseLineOptions>"
				+ "<PromiseLineOption OptionItemID='MONO'/></PromiseLineOptions></PromiseLine>",
				"<CommonCodeList><CommonCode CodeValue='MONO'/></CommonCodeList>"));
		assertEquals("APT", fulfillmentType("<PromiseLine LineType='APT'/>", none));
		// Relies on the LEGACY ship-node answer left by the last fulfillmentType call; the CIS
		// line becomes PU_LEGACY and its ShipNode moves to ExtnPickupStore.
		Element legacy = xml("<PromiseLine LineType='CIS' ShipNode='S9'/>").getDocumentElement();
		PromisingAPIUtils.populateFulfillmentType(env, legacy, "ZEN");
		assertEquals("PU_LEGACY", legacy.getAttribute("FulfillmentType"));
		assertEquals("S9", legacy.getAttribute("ExtnPickupStore"));
		assertEquals("", legacy.getAttribute("ShipNode"));
		// With a Store node answered instead, the CIS line becomes PICKUP.
		API.answer("getShipNodeList", "<ShipNodeList><ShipNode NodeType='Store'/></ShipNodeList>");
		Element pickup = xml("<PromiseLine LineType='CIS' ShipNode='S1'/>").getDocumentElement();
		PromisingAPIUtils.populateFulfillmentType(env, pickup, "ZEN");
		assertEquals("PICKUP", pickup.getAttribute("FulfillmentType"));
	}
}
