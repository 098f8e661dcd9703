/*
 * Tests OrderDataAPIUtils handlers that either build changeOrder and status-change requests or
 * rewrite outgoing order messages. The behaviours checked are cancelling backordered quantities,
 * stamping a final collection date, setting receiving nodes, order source and sourcing
 * classification, and choosing cancel reasons. Each test scripts host answers, runs a handler by
 * name and inspects the returned document or the input recorded for a host call. The cancel-reason
 * test also feeds the handler through transaction objects set on the stub environment before the
 * run.
 */
package com.zenvenia.om.api;

import static com.zenvenia.om.HostRun.API;
import static com.zenvenia.om.HostRun.attr;
import static com.zenvenia.om.HostRun.onlyCall;
import static com.zenvenia.om.HostRun.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Date;

import org.junit.Before;
import org.junit.Test;
import org.w3c.dom.Document;

import com.zenvenia.om.HostRun;
import com.zenvenia.om.common.GeneralUtils;

import stubs.StubEnvironment;

public class OrderDataAPIUtilsTest {

	private final StubEnvironment env = new StubEnvironment("admin", "test");

	@Before
	public void reset() {
		// Clears answers and recorded calls shared through the static API between tests.
		API.reset();
	}

	@Test
	public void monitorEventCancelsTheBackorderedQuantityOfEachLine() throws Exception {
		run(env, OrderDataAPIUtils.class, "cancelBackorderedItemFromMonitorEvent", "<MonitorConsolidation><Order OrderNo='O1'>"
				+ "<Extn OrderSource='web'/><OrderLines><OrderLine PrimeLineNo='1' OrderedQty='5.00'><OrderStatuses>"
				+ "<OrderStatus Status='1300' StatusQty='2'/><OrderStatus Status='1300' StatusQty='1'/><OrderStatus Status='3200' StatusQty='2'/>"
				+ "</OrderStatuses></OrderLine><OrderLine PrimeLineNo='2' OrderedQty='4'/></OrderLines></Order></MonitorConsolidation>");
		Document change = onlyCall("changeOrder").input;
		assertEquals("Order", change.getDocumentElement().getNodeName());
		assertEquals("2", attr(change, "/Order/OrderLines/OrderLine[@PrimeLineNo='1']/@OrderedQty"));
		assertEquals("4", attr(change, "/Order/OrderLines/OrderLine[@PrimeLineNo='2']/@OrderedQty"));
		// The event's Extn element is not carried into the changeOrder request.
		assertEquals("false", attr(change, "boolean(/Order/Extn)"));
	}

	@Test
	public void backorderEventCancelsTheStatusBreakupQuantity() throws Exception {
		// A BackOrderedQuantity of 3 against an OrderedQty of 3 must leave 0.
		run(env, OrderDataAPIUtils.class, "cancelBackorderedItem", "<Order OrderNo='O1'><OrderLines><OrderLine PrimeLineNo='1' OrderedQty='3'>"
				+ "<StatusBreakupForBackOrderedQty><BackOrderedFrom BackOrderedQuantity='3'/></StatusBreakupForBackOrderedQty>"
				+ "</OrderLine></OrderLines></Order>");
		Document change = onlyCall("changeOrder").input;
		assertEquals("0", attr(change, "/Order/OrderLines/OrderLine/@OrderedQty"));
		// The breakup element itself is dropped from the request.
		assertEquals("false", attr(change, "boolean(//StatusBreakupForBackOrderedQty)"));
	}

	@Test
	public void customerRequestedCollectionDateIsStampedAndNotified() throws Exception {
		// The changeOrder answer carries two dates; only the FINAL_COLLECTION_DATE one should be
		// forwarded.
		API.answer("changeOrder", "<Order OrderNo='O1'><OrderDates><OrderDate DateTypeId='FINAL_COLLECTION_DATE'/>"
				+ "<OrderDate DateTypeId='OTHER'/></OrderDates></Order>");
		run(env, OrderDataAPIUtils.class, "markFinalCollectionDate",
				"<Order OrderNo='O1' EnterpriseCode='ZEN' DocumentType='0001' ExpectedDate='2026-12-24T10:00:00+00:00'/>");
		// Only the first 19 characters are compared, so the result does not depend on how the
		// timezone offset is written.
		assertEquals("2026-12-24T10:00:00", attr(onlyCall("changeOrder").input, "//OrderDate[@DateTypeId='FINAL_COLLECTION_DATE']/@ExpectedDate").substring(0, 19));
		Document notified = onlyCall("NotifyRevisedCollectionDate").input;
		// One of the two OrderDate elements in the answer reaches NotifyRevisedCollectionDate.
		assertEquals("1", attr(notified, "count(/Order/OrderDates/OrderDate)"));
	}

	@Test
	public void collectionDateDefaultsToTheExpiryWindow() throws Exception {
		// Without an ExpectedDate, the date comes from the common code
		// PICKUP_COLLECTION_EXPIRY_WINDOW, here 3 days.
		API.answer("getCommonCodeList", "<CommonCodeList><CommonCode CodeValue='PICKUP_COLLECTION_EXPIRY_WINDOW' CodeShortDescription='3'/></CommonCodeList>");
		run(env, OrderDataAPIUtils.class, "markFinalCollectionDate", "<Order OrderNo='O1' EnterpriseCode='ZEN' DocumentType='0001'/>");
		Date stamped = GeneralUtils.convertToDate(attr(onlyCall("changeOrder").input, "//OrderDate/@ExpectedDate"));
		// The millisecond difference is divided by 86400000 (one day) and rounded, so the moments
		// between stamping and this line round away and leave 3.
		long days = Math.round((stamped.getTime() - System.currentTimeMillis()) / 86400000.0);
		assertEquals(3, days);
		// A defaulted date sends no notification.
		assertTrue(API.getCalls("NotifyRevisedCollectionDate").isEmpty());
	}

	@Test
	public void createMessageTakesThePickupStoreAsReceivingNode() throws Exception {
		Document result = run(env, OrderDataAPIUtils.class, "massageSOCreateMessage", "<Order><OrderLines>"
				+ "<OrderLine PrimeLineNo='1' ReceivingNode='DC'><Extn PickupStore='S100'/></OrderLine>"
				+ "<OrderLine PrimeLineNo='2' ReceivingNode='DC'><Extn/></OrderLine></OrderLines></Order>");
		assertEquals("S100", attr(result, "//OrderLine[@PrimeLineNo='1']/@ReceivingNode"));
		assertEquals("DC", attr(result, "//OrderLine[@PrimeLineNo='2']/@ReceivingNode"));
	}

	@Test
	public void readyForCollectionMessageCarriesTheOrderSource() throws Exception {
		// The source comes from the order's Extn in the getOrderList answer and is copied onto the
		// status-change root.
		API.answer("getOrderList", "<OrderList><Order><Extn OrderSource='web_uk'/></Order></OrderList>");
		Document result = run(env, OrderDataAPIUtils.class, "massageReadyForCollectionMessage", "<OrderStatusChange OrderHeaderKey='OH1'/>");
		assertEquals("web_uk", attr(result, "/OrderStatusChange/@OrderSource"));
	}

	/**
	 * Stores the shortage source and document as transaction objects, which massageCancelMessage
	 * reads. The order's OrderAudit reason CUSTOMER is the fallback.
	 */
	private Document cancelMessage(String source, Document shortage) throws Exception {
		env.setTxnObject("ShortageSource", source);
		env.setTxnObject("ShortageInputXML", shortage);
		return run(env, OrderDataAPIUtils.class, "massageCancelMessage", "<Order><OrderAudit ReasonCode='CUSTOMER'/><OrderLines>"
				+ "<OrderLine PrimeLineNo='1' ShipNode='S1' LineType='SHP'/><OrderLine PrimeLineNo='2'/></OrderLines></Order>");
	}

	@Test
	public void cancelReasonComesFromTheSavedShortage() throws Exception {
		Document release = cancelMessage("changeRelease", HostRun.xml("<OrderRelease><OrderLines>"
				+ "<OrderLine PrimeLineNo='1' ModificationReasonCode='DAMAGED'/><OrderLine PrimeLineNo='2' ModificationReasonCode='LOST'/></OrderLines></OrderRelease>"));
		assertEquals("LOST", attr(release, "//OrderLine[@PrimeLineNo='2']/@CancelReasonCode"));
		assertEquals("", attr(release, "//OrderLine[@PrimeLineNo='1']/@ShipNode"));
		assertEquals("false", attr(release, "boolean(/Order/OrderAudit)"));
		// For changeShipment, a header CancelReason applies PICK to the line.
		assertEquals("PICK", attr(cancelMessage("changeShipment", HostRun.xml("<Shipment CancelReason='PICK'/>")),
				"//OrderLine[@PrimeLineNo='1']/@CancelReasonCode"));
		// With ExtnProcess CUSTPICK, the shipment line's reason CP is used instead.
		assertEquals("CP", attr(cancelMessage("changeShipment", HostRun.xml("<Shipment ExtnProcess='CUSTPICK'><ShipmentLines>"
				+ "<ShipmentLine CancelReason='CP'/></ShipmentLines></Shipment>")), "//OrderLine[@PrimeLineNo='1']/@CancelReasonCode"));
		assertEquals("NOSHOW", attr(cancelMessage("SHORTCC", HostRun.xml("<Shipment><ShipmentLines>"
				+ "<ShipmentLine PrimeLineNo='2' ReasonCode='NOSHOW'/></ShipmentLines></Shipment>")), "//OrderLine[@PrimeLineNo='2']/@CancelReasonCode"));
		// With no saved shortage, the reason falls back to the OrderAudit ReasonCode.
		assertEquals("CUSTOMER", attr(cancelMessage(null, null), "//OrderLine[@PrimeLineNo='1']/@CancelReasonCode"));
	}

	@Test
	public void readyForCollectionStatusCoversThePickedLines() throws Exception {
		run(env, OrderDataAPIUtils.class, "markOrderAsReadyForCollection", "<Shipments><Shipment EnterpriseCode='ZEN' DocumentType='0001'>"
				+ "<ShipmentLines><ShipmentLine OrderNo='O1' PrimeLineNo='1' SubLineNo='1' ReleaseNo='1' Quantity='2'/>"
				+ "<ShipmentLine OrderNo='O1' PrimeLineNo='2' SubLineNo='1' ReleaseNo='1' Quantity='0'/></ShipmentLines></Shipment></Shipments>");
		Document change = onlyCall("changeOrderStatus").input;
		assertEquals("3350.200", attr(change, "/OrderStatusChange/@BaseDropStatus"));
		assertEquals("O1", attr(change, "/OrderStatusChange/@OrderNo"));
		// Only the line with Quantity 2 is included; the line with Quantity 0 is left out.
		assertEquals("1", attr(change, "count(//OrderLine)"));
	}

	@Test
	public void sourcingClassificationComesFromTheSupportedCountries() throws Exception {
		API.answer("getCommonCodeList", "<CommonCodeList><CommonCode CodeValue='CN'><CommonCodeAttributeList>"
				+ "<CommonCodeAttribute Name='SOURCING_CLASSIFICATION' Value='CHINA'/></CommonCodeAttributeList></CommonCode></CommonCodeList>");
		Document result = run(env, OrderDataAPIUtils.class, "massageSourcingClassification",
				"<Order EnterpriseCode='ZEN' SourcingClassification='cn_site'/>");
		assertEquals("CHINA", attr(result, "/Order/@SourcingClassification"));
		// The order's original SourcingClassification is used as CodeLongDescription to find the
		// CN code. That code's SOURCING_CLASSIFICATION attribute then replaces the classification
		// on the order.
		assertEquals("cn_site", attr(onlyCall("getCommonCodeList").input, "/CommonCode/@CodeLongDescription"));
	}
}
