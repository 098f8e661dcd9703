/*
 * Tests TOShipmentCustomAPI handlers that move transfer shipments through packing, shortage,
 * carrier booking, message reshaping and delivery-date updates. Each test resets the shared API
 * stub, registers canned answers and runs one handler through HostRun. It then checks the result
 * and the recorded API inputs in call order. Several handlers chain calls: the changeShipment
 * answer supplies the keys for a following changeShipmentStatus. The scanning test relies on three
 * changeShipment calls made in a fixed order.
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

public class TOShipmentCustomAPITest {

	private final StubEnvironment env = new StubEnvironment("admin", "test");

	@Before
	public void reset() {
		API.reset();
	}

	@Test
	public void shipmentsToPackCountOrdersPerReceivingNodeWithItsName() throws Exception {
		// Orders T1 and T2 have quantities 1 and 2, and T3 has 0. The expected distinct count of 2
		// shows the zero-quantity line is not counted.
		API.answer("getShipmentList", "<Shipments><Shipment ReceivingNode='S2' SellerOrganizationCode='ZEN' Currency='GBP'><ShipmentLines>"
				+ "<ShipmentLine OrderNo='T1' Quantity='1'/><ShipmentLine OrderNo='T2' Quantity='2'/><ShipmentLine OrderNo='T3' Quantity='0'/>"
				+ "</ShipmentLines></Shipment></Shipments>");
		API.answer("getShipNodeList", "<ShipNodeList><ShipNode Description='Leeds Store'/></ShipNodeList>");
		Document result = run(env, TOShipmentCustomAPI.class, "getTransferShipmentsToPack",
				"<Shipment DocumentType='0006' ShipNode='S1' ExtnNodeLevelCount='Y'/>");
		assertEquals("2", attr(result, "/Shipments/@ExtnDistinctOrdersCount"));
		// The node's name comes from the getShipNodeList Description, and Currency comes from the
		// shipment.
		assertEquals("Leeds Store", attr(result, "//NodeOrderCount/Node/@ReceivingNodeName"));
		assertEquals("GBP", attr(result, "//NodeOrderCount/Node/@Currency"));
	}

	@Test
	public void startTOPackingCreatesAMergedShipmentWhenNoneIsBeingPacked() throws Exception {
		// Only the ready shipment A exists and none is being packed, so a new shipment is created;
		// its createShipment answer gives M1.
		API.answer("getShipmentList", "<Shipments><Shipment ShipmentNo='A' Status='1100.70.06.50' SellerOrganizationCode='ZEN' "
				+ "EnterpriseCode='ZEN'><ShipmentLines><ShipmentLine ItemID='I1' Quantity='1' ShipmentLineNo='3'/></ShipmentLines></Shipment></Shipments>");
		API.answer("createShipment", "<Shipment ShipmentNo='M1'/>");
		Document result = run(env, TOShipmentCustomAPI.class, "startTOPacking", "<Shipment DocumentType='0006' ShipNode='S1' ReceivingNode='S2'/>");
		assertEquals("M1", attr(result, "/Shipment/@ShipmentNo"));
		// The copied line loses its ShipmentLineNo of 3.
		assertEquals("", attr(onlyCall("createShipment").input, "//ShipmentLine/@ShipmentLineNo"));
		assertEquals("M1", attr(onlyCall("changeShipmentStatus").input, "/Shipment/@ShipmentNo"));
		// The handler leaves AUTO_PICK under PICK_MODE in the transaction objects.
		assertEquals("AUTO_PICK", env.getTxnObject("PICK_MODE"));
	}

	@Test
	public void printStepsPassTheirInputOn() throws Exception {
		assertEquals("P1", attr(run(env, TOShipmentCustomAPI.class, "printTransferOrderLabel", "<Print Id='P1'/>"), "/Print/@Id"));
		assertEquals("P2", attr(run(env, TOShipmentCustomAPI.class, "printTranferPackDocuments", "<Print Id='P2'/>"), "/Print/@Id"));
		// Both print steps return their input unchanged and make no API calls.
		assertTrue(API.getCalls().isEmpty());
	}

	@Test
	public void carrierBookingIsRecordedOnTheShipment() throws Exception {
		API.answer("getShipmentContainerDetails", "<Container TrackingNo='T-1'/>");
		Document result = run(env, TOShipmentCustomAPI.class, "recordCarrierBookingInOMS", "<Container ShipmentKey='K1' "
				+ "ShipmentContainerKey='C1' TrackingNo='T-1' CarrierName='DHL'><Extn CarrierSelectionMode='MANUAL'/></Container>");
		assertEquals("T-1", attr(result, "/Container/@TrackingNo"));
		Document change = onlyCall("changeShipment").input;
		// CarrierName becomes the shipment's SCAC, and the container's Extn selection mode is
		// copied across.
		assertEquals("DHL", attr(change, "/Shipment/@SCAC"));
		assertEquals("MANUAL", attr(change, "//Container/Extn/@CarrierSelectionMode"));
		// Resetting lets onlyCall check the older variant on its own.
		API.reset();
		// The older variant reads the container and shipment keys from Container and the tracking
		// details from the sibling ParcelData.
		run(env, TOShipmentCustomAPI.class, "recordCarrierBookingInOMSOld", "<Containers><Container ShipmentContainerKey='C2'>"
				+ "<Shipment ShipmentKey='K2'/></Container><ParcelData TrackingNo='T-2' CarrierName='UPS'/></Containers>");
		assertEquals("T-2", attr(onlyCall("changeShipment").input, "//Container/@TrackingNo"));
		assertEquals("C2", attr(onlyCall("getShipmentContainerDetails").input, "/Container/@ShipmentContainerKey"));
	}

	@Test
	public void transferMessagesAreMassaged() throws Exception {
		Document picked = run(env, TOShipmentCustomAPI.class, "massageTOPickedStatusMessage",
				"<Shipment><ShipmentLines><ShipmentLine Quantity='1'/><ShipmentLine Quantity='0'/></ShipmentLines></Shipment>");
		assertEquals("Picked", attr(picked, "/Shipment/@MessageType"));
		assertEquals("1", attr(picked, "count(//ShipmentLine)"));
		env.setTxnObject("ShortageReasonCode", "LOST");
		// Here the message type is also taken from a transaction object, alongside the reason
		// code.
		env.setTxnObject("ShortageMessagetype", "Shortage");
		String reduced = "<Shipment><ShipmentLines><ShipmentLine QuantityReduced='1'/><ShipmentLine QuantityReduced='0'/></ShipmentLines></Shipment>";
		Document shortPick = run(env, TOShipmentCustomAPI.class, "massageTOShortPickMessage", reduced);
		assertEquals("Shortage", attr(shortPick, "/Shipment/@MessageType"));
		assertEquals("LOST", attr(shortPick, "/Shipment/@ShortageReasonCode"));
		assertEquals("1", attr(run(env, TOShipmentCustomAPI.class, "massageTOShippedMessage", reduced), "count(//ShipmentLine)"));
	}

	@Test
	public void shippedTransferOrdersAreDueTheNextDay() throws Exception {
		run(env, TOShipmentCustomAPI.class, "updateTransferOrdersAttribute", "<Shipment ActualShipmentDate='2026-12-17T10:00:00+00:00'>"
				+ "<ShipmentLines><ShipmentLine OrderHeaderKey='T1'/><ShipmentLine OrderHeaderKey='T2'/></ShipmentLines></Shipment>");
		List<StubApi.Call> changes = API.getCalls("changeOrder");
		// One changeOrder call is made per shipment line, in line order.
		assertEquals(2, changes.size());
		assertEquals("T2", attr(changes.get(1).input, "/Order/@OrderHeaderKey"));
		// ReqDeliveryDate is set to the day after ActualShipmentDate.
		assertTrue(attr(changes.get(0).input, "/Order/@ReqDeliveryDate").startsWith("2026-12-18"));
	}

	@Test
	public void shortageForPackZeroesTheNamedLine() throws Exception {
		// ShortageQty 1, Quantity 2 and OriginalQuantity 3.
		API.answer("getShipmentList", "<Shipments><Shipment><ShipmentLines><ShipmentLine ShipmentLineKey='L1' ShortageQty='1' "
				+ "Quantity='2' OriginalQuantity='3'/></ShipmentLines></Shipment></Shipments>");
		run(env, TOShipmentCustomAPI.class, "recordShortageForPack", "<Shipment ShipmentKey='K1' ShipmentLineKey='L1' "
				+ "ExtnShortageReasonCode='LOST'/>");
		Document change = onlyCall("changeShipment").input;
		assertEquals("K1", attr(change, "/Shipment/@ShipmentKey"));
		assertEquals("LOST", attr(change, "/Shipment/@ExtnShortageReasonCode"));
		// The expected 3.0 equals both OriginalQuantity and ShortageQty plus Quantity in this
		// data, so the test does not tell these apart.
		assertEquals("3.0", attr(change, "//ShipmentLine/@ExtnShortageQty"));
		// The named line's quantity is set to 0.
		assertEquals("0", attr(change, "//ShipmentLine/@Quantity"));
	}

	@Test
	public void shortageOfOneUnitComesOffTheReadyShipmentOfTheItem() throws Exception {
		// The ready shipment K9 holds 2 of item I1; a one-unit shortage leaves 2 - 1 = 1.0.
		API.answer("getShipmentListForOrder", "<ShipmentList><Shipment><Status Status='1100.70.06.50'/><ShipmentLines>"
				+ "<ShipmentLine ItemID='I1' Quantity='2' ShortageQty='0' ShipmentLineKey='L9' ShipmentKey='K9'/></ShipmentLines>"
				+ "</Shipment></ShipmentList>");
		run(env, TOShipmentCustomAPI.class, "recordShortageForPack", "<Shipment><Order OrderHeaderKey='T1' ItemID='I1'/></Shipment>");
		Document change = onlyCall("changeShipment").input;
		assertEquals("K9", attr(change, "/Shipment/@ShipmentKey"));
		assertEquals("1.0", attr(change, "//ShipmentLine/@Quantity"));
		API.reset();
		API.answer("getShipmentListForOrder", "<ShipmentList/>");
		Document failed = run(env, TOShipmentCustomAPI.class, "recordShortageForPack", "<Shipment><Order OrderHeaderKey='T1' ItemID='I1'/></Shipment>");
		// With no ready shipment for the item, the result is flagged RecordShortageFailure Y and
		// no change is made.
		assertEquals("Y", attr(failed, "/Shipment/@RecordShortageFailure"));
		assertTrue(API.getCalls("changeShipment").isEmpty());
	}

	@Test
	public void readyToConsolidateGathersAllLinesUnderTheFirstShipment() throws Exception {
		API.answer("getShipmentList", "<Shipments><Shipment ShipmentNo='A'><ShipmentLines><ShipmentLine ItemID='I1'/></ShipmentLines></Shipment>"
				+ "<Shipment ShipmentNo='B'><ShipmentLines><ShipmentLine ItemID='I2'/></ShipmentLines></Shipment></Shipments>");
		Document result = run(env, TOShipmentCustomAPI.class, "transferOrderReadyToConsolidate",
				"<Shipment DocumentType='0006' ShipNode='S1' ReceivingNode='S2' Status='1100.70.06.50'/>");
		// The lines of B (I2) join those of A (I1) under the first shipment, giving two lines.
		assertEquals("2", attr(result, "count(/Shipments/Shipment[@ShipmentNo='A']/ShipmentLines/ShipmentLine)"));
		assertEquals("1100.70.06.50", attr(onlyCall("getShipmentList").input, "/Shipment/@Status"));
	}

	@Test
	public void unpackAndFinishPackMoveTheShipmentStatus() throws Exception {
		// The changeShipment answer supplies the node, seller and number that the status change
		// uses.
		API.answer("changeShipment", "<Shipment ShipNode='S1' SellerOrganizationCode='ZEN' ShipmentNo='M1'/>");
		run(env, TOShipmentCustomAPI.class, "unPackTOShipment", "<Shipment ShipmentKey='K1'/>");
		// Unpacking drops the shipment back to status .50.
		assertEquals("1100.70.06.50", attr(onlyCall("changeShipmentStatus").input, "/Shipment/@BaseDropStatus"));
		API.reset();
		API.answer("changeShipment", "<Shipment ShipNode='S1' SellerOrganizationCode='ZEN' ShipmentNo='M1'/>");
		run(env, TOShipmentCustomAPI.class, "finishTOPack", "<Shipment ShipmentKey='K1'/>");
		// Finishing the pack first marks the pack complete, then drops the status to 1300 for
		// shipment M1 from the changeShipment answer.
		assertEquals("Y", attr(onlyCall("changeShipment").input, "/Shipment/@IsPackProcessComplete"));
		Document status = onlyCall("changeShipmentStatus").input;
		assertEquals("1300", attr(status, "/Shipment/@BaseDropStatus"));
		assertEquals("M1", attr(status, "/Shipment/@ShipmentNo"));
	}

	@Test
	public void aScannedUnitMovesFromTheReadyShipmentToThePackersShipment() throws Exception {
		// CUR is the packer's current shipment, already holding box BOX1.
		API.answer("getShipmentList", "<Shipments><Shipment ShipmentKey='CUR' ShipmentNo='CUR-1' SellerOrganizationCode='ZEN'>"
				+ "<Containers><Container ContainerNo='BOX1'/></Containers></Shipment></Shipments>");
		// OLD is the ready shipment with 3 of I1. The second shipment is the merge shipment
		// already holding 1 of I1 for CUR.
		API.answer("getShipmentListForOrder", "<ShipmentList>"
				+ "<Shipment ShipmentKey='OLD' ShipmentNo='OLD-1'><Status Status='1100.70.06.50'/><Extn/><ShipmentLines>"
				+ "<ShipmentLine ItemID='I1' Quantity='3' OrderNo='T1' ShipmentLineKey='OL1' OrderLineKey='TL1'/></ShipmentLines></Shipment>"
				+ "<Shipment><Status Status='1100.70.06.70'/><Extn Merge='Y'/><ShipmentLines>"
				+ "<ShipmentLine ShipmentKey='CUR' ItemID='I1' OrderNo='T1' Quantity='1' ShipmentLineKey='CL1'/></ShipmentLines></Shipment>"
				+ "</ShipmentList>");
		API.answer("changeShipment", "<Shipment ShipmentKey='CUR'/>");
		API.answer("getShipmentContainerList", "<Containers><Container ContainerNo='BOX1'/></Containers>");
		Document result = run(env, TOShipmentCustomAPI.class, "transferContainerDetails", "<Shipment ShipmentKey='CUR' DisplayLocalizedFieldInLocale='en_GB'>"
				+ "<Transfer OrderHeaderKey='T1H' OrderNo='T1' ItemID='I1'/></Shipment>");
		assertEquals("BOX1", attr(result, "/Containers/Container/@ContainerNo"));
		List<StubApi.Call> changes = API.getCalls("changeShipment");
		assertEquals(3, changes.size());
		// First the ready line OL1 goes from 3 to 2, then CUR's line goes from 1 to 2, then the
		// box is recorded.
		assertEquals("2", attr(changes.get(0).input, "//ShipmentLine[@ShipmentLineKey='OL1']/@Quantity"));
		assertEquals("2", attr(changes.get(1).input, "//ShipmentLine/@Quantity"));
		assertEquals("BOX1", attr(changes.get(2).input, "//Container/@ContainerNo"));
		// The request's locale is passed to the container list query that gives the result.
		assertEquals("en_GB", attr(onlyCall("getShipmentContainerList").input, "/Container/@DisplayLocalizedFieldInLocale"));
	}
}
