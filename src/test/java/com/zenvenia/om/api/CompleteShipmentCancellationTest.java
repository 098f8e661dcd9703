/*
 * Checks when CompleteShipmentCancellation.cancelShipmentForAllLinesZeroQty cancels a shipment.
 * The ShortageMessagetype transaction object is set to CUSTPICK before each test. The tests expect
 * a cancel only for that message type and only when every line quantity is zero.
 */
package com.zenvenia.om.api;

import static com.zenvenia.om.HostRun.API;
import static com.zenvenia.om.HostRun.attr;
import static com.zenvenia.om.HostRun.onlyCall;
import static com.zenvenia.om.HostRun.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

import stubs.StubEnvironment;

public class CompleteShipmentCancellationTest {

	private final StubEnvironment env = new StubEnvironment("admin", "test");

	@Before
	public void reset() {
		API.reset();
		env.setTxnObject("ShortageMessagetype", "CUSTPICK");
	}

	@Test
	public void aCustomerPickWithNothingLeftCancelsTheShipment() throws Exception {
		// Both quantities are zero, one written as 0.00, and both are expected to count as zero,
		// so the shipment with key K1 is cancelled.
		API.answer("getShipmentList", "<Shipments><Shipment ShipmentKey='K1'><ShipmentLines><ShipmentLine Quantity='0'/>"
				+ "<ShipmentLine Quantity='0.00'/></ShipmentLines></Shipment></Shipments>");
		run(env, CompleteShipmentCancellation.class, "cancelShipmentForAllLinesZeroQty", "<Shipment ShipmentNo='SH1'/>");
		assertEquals("SH1", attr(onlyCall("getShipmentList").input, "/Shipment/@ShipmentNo"));
		assertEquals("Cancel", attr(onlyCall("changeShipment").input, "/Shipment[@ShipmentKey='K1']/@Action"));
	}

	@Test
	public void aLineWithQuantityLeftOrAnotherMessageKeepsTheShipment() throws Exception {
		API.answer("getShipmentList", "<Shipments><Shipment ShipmentKey='K1'><ShipmentLines><ShipmentLine Quantity='0'/>"
				+ "<ShipmentLine Quantity='1'/></ShipmentLines></Shipment></Shipments>");
		run(env, CompleteShipmentCancellation.class, "cancelShipmentForAllLinesZeroQty", "<Shipment ShipmentNo='SH1'/>");
		// The first run finds a line with quantity 1 and keeps the shipment. The second run uses
		// another message type and is expected to skip even the getShipmentList lookup, which
		// leaves one lookup in all.
		env.setTxnObject("ShortageMessagetype", "Shortage");
		run(env, CompleteShipmentCancellation.class, "cancelShipmentForAllLinesZeroQty", "<Shipment ShipmentNo='SH1'/>");
		assertEquals(1, API.getCalls("getShipmentList").size());
		assertTrue(API.getCalls("changeShipment").isEmpty());
	}
}
