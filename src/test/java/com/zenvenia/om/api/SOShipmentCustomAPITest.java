/*
 * Tests SOShipmentCustomAPI handlers for store shipments, picking, packing, carrier booking,
 * message reshaping and shipment publishing. Each test resets the shared API stub, registers the
 * answers its handler needs and runs the handler through HostRun. It then inspects the result and
 * the recorded API inputs and templates. Transaction objects set on the stub environment before a
 * run act as switches: the auto-pick marker and the goods-receive input turn shipment creation
 * into updates of an existing shipment. Shortage reason codes reach the shortage messages the same
 * way.
 */
package com.zenvenia.om.api;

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

import stubs.StubEnvironment;

public class SOShipmentCustomAPITest {

	/**
	 * One line of OrderedQty 2 for item I1 at node S1; that 2 becomes the backroom-picked quantity
	 * in the auto-pick tests.
	 */
	private static final String RELEASE = "<OrderRelease ReleaseNo='1' DocumentType='0001' EnterpriseCode='ZEN' SalesOrderNo='O1' "
			+ "OrderHeaderKey='OH1' ShipNode='S1'><OrderLine PrimeLineNo='1' SubLineNo='1' OrderedQty='2'><Item ItemID='I1' "
			+ "UnitOfMeasure='EACH'/></OrderLine></OrderRelease>";
	private final StubEnvironment env = new StubEnvironment("admin", "test");

	@Before
	public void reset() {
		API.reset();
	}

	@Test
	public void storeShipmentIsCreatedOnHoldWhileOtherLinesAwaitRelease() throws Exception {
		// With MinLineStatus 1500 the new shipment gets AWAIT_ITEMS_HOLD; with 3200 in the second
		// run it gets no hold types at all.
		API.answer("getOrderLineList", "<OrderLineList><OrderLine MinLineStatus='1500'/></OrderLineList>");
		run(env, SOShipmentCustomAPI.class, "createOrConsolidateStoreShipment", RELEASE);
		Document create = onlyCall("createShipment").input;
		// The release's SalesOrderNo O1 ends up as the OrderNo under OrderRelease/Order in the
		// createShipment input.
		assertEquals("O1", attr(create, "//OrderRelease/Order/@OrderNo"));
		assertEquals("AWAIT_ITEMS_HOLD", attr(create, "/Shipment/ShipmentHoldTypes/ShipmentHoldType/@HoldType"));
		// The reset between runs makes onlyCall see only the second createShipment.
		API.reset();
		API.answer("getOrderLineList", "<OrderLineList><OrderLine MinLineStatus='3200'/></OrderLineList>");
		run(env, SOShipmentCustomAPI.class, "createOrConsolidateStoreShipment", RELEASE);
		assertEquals("false", attr(onlyCall("createShipment").input, "boolean(//ShipmentHoldTypes)"));
	}

	@Test
	public void autoPickReceiptAddsTheLinesToTheExistingShipment() throws Exception {
		// Both transaction objects must be set before the run; they make the handler add lines to
		// the existing shipment instead of creating one.
		env.setTxnObject("GoodsReceiveMarkAsAutoPick", "Y");
		env.setTxnObject("GoodsReceiveInputXML", xml("<Order HoldLocation='SHELF-B'/>"));
		// The existing shipment SH1 sits at the release's node S1 with its own HoldLocation
		// SHELF-A.
		API.answer("getShipmentListForOrder", "<ShipmentList><Shipment ShipNode='S1' ShipmentNo='SH1' SellerOrganizationCode='ZEN' "
				+ "HoldLocation='SHELF-A'/></ShipmentList>");
		API.answer("getOrderLineList", "<OrderLineList><OrderLine MinLineStatus='3200'/></OrderLineList>");
		run(env, SOShipmentCustomAPI.class, "createOrConsolidateStoreShipment", RELEASE);
		assertTrue(API.getCalls("createShipment").isEmpty());
		Document change = onlyCall("changeShipment").input;
		assertEquals("SH1", attr(change, "/Shipment/@ShipmentNo"));
		assertEquals("2", attr(change, "//ShipmentLine/@BackroomPickedQuantity"));
		assertEquals("I1", attr(change, "//ShipmentLine/@ItemID"));
		// On receipt the await-items hold is moved to status 1300.
		assertEquals("1300", attr(change, "//ShipmentHoldType[@HoldType='AWAIT_ITEMS_HOLD']/@Status"));
		// Only containment of SHELF-B from the receive input is checked, not the exact value.
		assertTrue(attr(change, "/Shipment/@HoldLocation").contains("SHELF-B"));
	}

	@Test
	public void autoPickPicksEveryLineAndMovesThePickupShipmentToReadyForCustomer() throws Exception {
		String shipment = "<Shipment ShipmentNo='SH1' ShipmentKey='K1' ShipNode='S1' SellerOrganizationCode='ZEN' DeliveryMethod='PICK'>"
				+ "<ShipmentLines><ShipmentLine ItemID='I1' Quantity='2' ShipmentLineNo='1'/></ShipmentLines></Shipment>";
		run(env, SOShipmentCustomAPI.class, "autoPickShipment", shipment);
		// Without the auto-pick transaction objects the handler makes no API calls at all.
		assertTrue(API.getCalls().isEmpty());
		env.setTxnObject("GoodsReceiveMarkAsAutoPick", "Y");
		env.setTxnObject("GoodsReceiveInputXML", xml("<Order HoldLocation='SHELF-A' InspectedBy='clerk'/>"));
		run(env, SOShipmentCustomAPI.class, "autoPickShipment", shipment);
		Document pick = onlyCall("changeShipment").input;
		// InspectedBy from the goods-receive input becomes the shipment's AssignedToUserId.
		assertEquals("clerk", attr(pick, "/Shipment/@AssignedToUserId"));
		assertEquals("2", attr(pick, "//ShipmentLine/@BackroomPickedQuantity"));
		assertEquals("1100.70.06.30", attr(onlyCall("changeShipmentStatus").input, "/Shipment/@BaseDropStatus"));
	}

	@Test
	public void finishPackResolvesThePrintHoldAndReadiesTheOrder() throws Exception {
		API.answer("getShipmentList", "<Shipments><Shipment EnterpriseCode='ZEN' DocumentType='0001'><ShipmentLines>"
				+ "<ShipmentLine OrderNo='O1' PrimeLineNo='1' Quantity='1'/></ShipmentLines></Shipment></Shipments>");
		run(env, SOShipmentCustomAPI.class, "finishPackForPickupOrder", "<Shipment SellerOrganizationCode='ZEN' ShipNode='S1' ShipmentNo='SH1'/>");
		// Finishing the pack sets PRINT_PACK_HOLD to 1300, and the order status change uses the
		// OrderNo O1 found on the shipment line.
		assertEquals("1300", attr(onlyCall("changeShipment").input, "//ShipmentHoldType[@HoldType='PRINT_PACK_HOLD']/@Status"));
		assertEquals("O1", attr(onlyCall("changeOrderStatus").input, "/OrderStatusChange/@OrderNo"));
	}

	@Test
	public void transferShipmentsToPackAreCountedByOrderAndNode() throws Exception {
		// Shipment to S2 has orders T1 and T2, and the shipment to S3 has T1 again. Distinct
		// orders overall are 2 (T1, T2), and the S2 node count is also 2.
		API.answer("getShipmentList", "<Shipments><Shipment ReceivingNode='S2'><ShipmentLines><ShipmentLine OrderNo='T1'/>"
				+ "<ShipmentLine OrderNo='T2'/></ShipmentLines></Shipment><Shipment ReceivingNode='S3'><ShipmentLines>"
				+ "<ShipmentLine OrderNo='T1'/></ShipmentLines></Shipment></Shipments>");
		// ExtnNodeLevelCount='Y' is what asks for the per-node NodeOrderCount section.
		Document result = run(env, SOShipmentCustomAPI.class, "getTransferShipmentsToPack",
				"<Shipment DocumentType='0006' ShipNode='S1' ExtnNodeLevelCount='Y'/>");
		assertEquals("2", attr(result, "/Shipments/@ExtnDistinctOrdersCount"));
		assertEquals("2", attr(result, "//NodeOrderCount/Node[@ReceivingNode='S2']/@ExtnOrdersCount"));
		assertEquals("BETWEEN", attr(onlyCall("getShipmentList").input, "/Shipment/@StatusQryType"));
		// A missing ShipNode is reported as an ErrorMessage attribute on the result, not as an
		// exception.
		assertEquals("ShipNode cannot be empty", attr(run(env, SOShipmentCustomAPI.class, "getTransferShipmentsToPack",
				"<Shipment DocumentType='0006'/>"), "/Shipments/@ErrorMessage"));
	}

	@Test
	public void startTOPackingCancelsReadyShipmentsAndMergesThemIntoTheOneBeingPacked() throws Exception {
		// Shipment A has status .50 and lines of quantity 1 and 0; P has status .70 and key PK. A
		// is cancelled and its one non-zero line is merged into P, so no new shipment is created.
		API.answer("getShipmentList", "<Shipments>"
				+ "<Shipment ShipmentNo='A' Status='1100.70.06.50' SellerOrganizationCode='ZEN' HoldLocation='L1'><ShipmentLines>"
				+ "<ShipmentLine ItemID='I1' Quantity='1' ShipmentLineNo='1'/><ShipmentLine ItemID='I2' Quantity='0'/></ShipmentLines></Shipment>"
				+ "<Shipment ShipmentNo='P' ShipmentKey='PK' Status='1100.70.06.70' HoldLocation='L2'/></Shipments>");
		// The changeShipment answer is what comes back as the handler's result.
		API.answer("changeShipment", "<Shipment ShipmentNo='P'/>");
		Document result = run(env, SOShipmentCustomAPI.class, "startTOPacking", "<Shipment DocumentType='0006' ShipNode='S1' ReceivingNode='S2'/>");
		assertEquals("P", attr(result, "/Shipment/@ShipmentNo"));
		assertEquals("Cancel", attr(onlyCall("multiApi").input, "//API/Input/Shipment[@ShipmentNo='A']/@Action"));
		Document merge = onlyCall("changeShipment").input;
		assertEquals("PK", attr(merge, "/Shipment/@ShipmentKey"));
		assertEquals("1", attr(merge, "count(//ShipmentLine)"));
		assertTrue(API.getCalls("createShipment").isEmpty());
	}

	@Test
	public void carrierBookingRecordsATrackingNumberPerContainer() throws Exception {
		// The tracking number comes from getShipmentContainerDetails and is copied both onto the
		// result and into changeShipment.
		API.answer("getShipmentContainerDetails", "<Container TrackingNo='TR_C1'/>");
		Document result = run(env, SOShipmentCustomAPI.class, "manageCarrierBooking", "<Container ShipmentKey='K1' ShipmentContainerKey='C1'/>");
		assertEquals("TR_C1", attr(result, "/Container/@TrackingNo"));
		assertEquals("TR_C1", attr(onlyCall("changeShipment").input, "//Container/@TrackingNo"));
	}

	@Test
	public void messageMassagersDropEmptyLinesAndMarkTheMessageType() throws Exception {
		String picked = "<Shipment><ShipmentLines><ShipmentLine Quantity='1'/><ShipmentLine Quantity='0'/></ShipmentLines></Shipment>";
		// Both picked massagers drop the zero-quantity line and stamp MessageType Picked.
		for (String method : new String[] { "massagePickedStatusMessage", "massageTOPickedStatusMessage" }) {
			Document result = run(env, SOShipmentCustomAPI.class, method, picked);
			assertEquals("Picked", attr(result, "/Shipment/@MessageType"));
			assertEquals("1", attr(result, "count(//ShipmentLine)"));
		}
		assertEquals("1", attr(run(env, SOShipmentCustomAPI.class, "massageConfirmShipmentMessage", picked), "count(//ShipmentLine)"));
		// The shortage massagers copy this transaction object into ShortageReasonCode.
		env.setTxnObject("ShortageReasonCode", "NOT_FOUND");
		// Here the lines differ by QuantityReduced; only the line with 1 is kept by the shortage
		// massagers.
		String reduced = "<Shipment><ShipmentLines><ShipmentLine QuantityReduced='1'/><ShipmentLine QuantityReduced='0'/></ShipmentLines></Shipment>";
		for (String method : new String[] { "massageShortPickMessage", "massageTOShortPickMessage" }) {
			Document result = run(env, SOShipmentCustomAPI.class, method, reduced);
			assertEquals("Shortage", attr(result, "/Shipment/@MessageType"));
			assertEquals("NOT_FOUND", attr(result, "/Shipment/@ShortageReasonCode"));
			assertEquals("1", attr(result, "count(//ShipmentLine)"));
		}
		// The transfer shipped massager also keeps one of the two reduced lines.
		assertEquals("1", attr(run(env, SOShipmentCustomAPI.class, "massageTOShippedMessage", reduced), "count(//ShipmentLine)"));
	}

	/**
	 * A has status 1400 with lines of quantity 1 and 0. B has status 1100. C has status 1400 but
	 * already has a SENT_ATG instruction. Of the three, only A is expected to be published.
	 */
	private static final String SHIPMENTS = "<ShipmentList TotalNumberOfRecords='3'>"
			+ "<Shipment ShipmentNo='A' ShipNode='S1' SellerOrganizationCode='ZEN'><Status Status='1400'/><ShipmentLines>"
			+ "<ShipmentLine Quantity='1'/><ShipmentLine Quantity='0'/></ShipmentLines></Shipment>"
			+ "<Shipment ShipmentNo='B'><Status Status='1100'/></Shipment>"
			+ "<Shipment ShipmentNo='C'><Status Status='1400'/><Instructions><Instruction InstructionUsage='SENT_ATG'/></Instructions></Shipment>"
			+ "</ShipmentList>";

	@Test
	public void shippedOrderPublishesItsUnsentShipmentsOnce() throws Exception {
		// MinOrderStatus 3700 takes the publish path; the next test uses 3200 to take the
		// task-queue path.
		API.answer("getOrderList", "<OrderList><Order MinOrderStatus='3700'/></OrderList>");
		API.answer("getShipmentListForOrder", SHIPMENTS);
		// The NAME=value argument names the service that is called; it is recorded as a call named
		// PublishShipped.
		Document result = run(env, SOShipmentCustomAPI.class, "publishShipmentConfirmation",
				"<Shipment><ShipmentLines><ShipmentLine OrderHeaderKey='OH1'/></ShipmentLines></Shipment>",
				"PUBLISHED_SHIPPED_DATA_SERVICE_NAME=PublishShipped");
		assertEquals("A", attr(onlyCall("PublishShipped").input, "/ShipmentList/Shipment/@ShipmentNo"));
		assertEquals("1", attr(result, "count(/ShipmentList/Shipment)"));
		assertEquals("1", attr(result, "count(//ShipmentLine)"));
		// A is marked with a SENT_ATG instruction through multiApi. Shipment C shows that a
		// shipment already holding it is skipped, which keeps a shipment from being published
		// twice.
		assertEquals("SENT_ATG", attr(onlyCall("multiApi").input, "//Shipment[@ShipmentNo='A']/Instructions/Instruction/@InstructionUsage"));
		// The template asks for InstructionUsage with an empty value. The boolean check below
		// proves the attribute exists, since attr returns "" either way.
		assertEquals("", attr(onlyCall("getShipmentListForOrder").template,
				"/ShipmentList/Shipment/Instructions/Instruction/@InstructionUsage"));
		assertEquals("true", attr(onlyCall("getShipmentListForOrder").template,
				"boolean(/ShipmentList/Shipment/Instructions/Instruction/@InstructionUsage)"));
	}

	@Test
	public void partlyShippedOrderQueuesATask() throws Exception {
		API.answer("getOrderList", "<OrderList><Order MinOrderStatus='3200'/></OrderList>");
		// DATA_KEY_PATH is an XPath that picks the task's DataKey out of the input; here it
		// resolves to OH1.
		Document result = run(env, SOShipmentCustomAPI.class, "publishShipmentConfirmation",
				"<Shipment><ShipmentLines><ShipmentLine OrderHeaderKey='OH1'/></ShipmentLines></Shipment>",
				"DATA_KEY_PATH=/Shipment/ShipmentLines/ShipmentLine/@OrderHeaderKey", "TRANSACTION_ID=PUBLISH");
		assertEquals("OH1", attr(onlyCall("manageTaskQueue").input, "/TaskQueue/@DataKey"));
		// The returned document no longer carries a non-empty OrderHeaderKey on the line.
		assertEquals("", attr(result, "//ShipmentLine/@OrderHeaderKey"));
	}
}
