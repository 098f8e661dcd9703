/*
 * Exercises ReceiptCustomAPI's receiving flows for transfer and return orders. These build receive
 * screens from order and receipt data, spread received quantities over shipments and receipts,
 * close receipts and release the chained sales order, and rewrite outgoing receipt messages. Tests
 * script host answers, some per call through ".1" and ".2" suffixes, then run a handler and read
 * the recorded host calls and transaction objects. Calls accumulate across all runs within one
 * test, because API is reset only before each test.
 */
package com.zenvenia.om.api;

import static com.zenvenia.om.HostRun.API;
import static com.zenvenia.om.HostRun.attr;
import static com.zenvenia.om.HostRun.onlyCall;
import static com.zenvenia.om.HostRun.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.w3c.dom.Document;

import stubs.StubApi;
import stubs.StubEnvironment;

public class ReceiptCustomAPITest {

	private final StubEnvironment env = new StubEnvironment("admin", "test");

	@Before
	public void reset() {
		API.reset();
	}

	@Test
	public void orderInfoForReceiveSumsReceivedDamagedAndHoldLocation() throws Exception {
		API.answer("getOrderDetails", "<Order OrderNo='T1'><OrderLines>"
				+ "<OrderLine PrimeLineNo='1' OrderedQty='3.00' ShippedQuantity='3.00'><Item UnitOfMeasure='EACH'/><OrderStatuses>"
				+ "<OrderStatus Status='3900' StatusQty='2'/><OrderStatus Status='3950' StatusQty='1'/></OrderStatuses>"
				+ "<ChainedFromOrderLine MinLineStatus='9000' MaxLineStatus='9000'/></OrderLine>"
				+ "<OrderLine PrimeLineNo='2' OrderedQty='1'><Item UnitOfMeasure='PAIR'/>"
				+ "<ChainedFromOrderLine MinLineStatus='3200' MaxLineStatus='9000'/></OrderLine></OrderLines></Order>");
		API.answer("getReceiptList", "<ReceiptList><Receipt><ReceiptLines>"
				+ "<ReceiptLine PrimeLineNo='1' Quantity='1' DispositionCode='DMG' InspectionComments='SHELF-A'/>"
				+ "<ReceiptLine PrimeLineNo='1' Quantity='2' DispositionCode=' '/></ReceiptLines></Receipt></ReceiptList>");
		Document result = run(env, ReceiptCustomAPI.class, "getOrderInfoForReceive",
				"<Order OrderNo='T1' DocumentType='0006' ReceivingNode='S1'/>");
		// Received sums both lines (1 + 2 = 3), while damaged counts only the DMG line, 1.
		assertEquals("3", attr(result, "//OrderLine[@PrimeLineNo='1']/@ExtnReceivedQuantity"));
		assertEquals("1", attr(result, "//OrderLine[@PrimeLineNo='1']/@ExtnReceivedAsDamaged"));
		assertEquals("Y", attr(result, "//OrderLine[@PrimeLineNo='1']/@FullyCancelled"));
		assertEquals("Y", attr(result, "//OrderLine[@PrimeLineNo='2']/@PartiallyCancelled"));
		// EACH is shown as "Each", and the ordered 3.00 is shortened to 3.
		assertEquals("Each", attr(result, "//OrderLine[@PrimeLineNo='1']/@ExtnUnitOfMeasureFormatted"));
		assertEquals("3", attr(result, "//OrderLine[@PrimeLineNo='1']/@OrderedQty"));
		// The order-level hold location is taken from the DMG line's InspectionComments.
		assertEquals("SHELF-A", attr(result, "/Order/@ExtnOtherItemsHoldLocation"));
	}

	@Test
	public void receiveTOItemsSpreadsTheQuantityOverShipmentsAndAdjustsQcFailures() throws Exception {
		// Shipment A has 3 open; shipment B shipped 4 and has 2 received, so 2 are open.
		API.answer("getShipmentListForOrder", "<ShipmentList>"
				+ "<Shipment ShipmentNo='A' Status='1400'><ShipmentLines><ShipmentLine OrderNo='T1' PrimeLineNo='1' Quantity='3' ShipmentLineNo='1'/></ShipmentLines></Shipment>"
				+ "<Shipment ShipmentNo='B' Status='1400'><ShipmentLines><ShipmentLine OrderNo='T1' PrimeLineNo='1' Quantity='4' ReceivedQuantity='2' ShipmentLineNo='1'/></ShipmentLines></Shipment>"
				+ "</ShipmentList>");
		// Only shipment A has a receipt, so B must start one.
		API.answer("getReceiptList", "<ReceiptList><Receipt ReceiptNo='R-A'><Shipment ShipmentNo='A'/></Receipt></ReceiptList>");
		API.answer("getShipNodeList", "<ShipNodeList><ShipNode NodeType='Store'/></ShipNodeList>");
		API.answer("startReceipt", "<Receipt ReceiptNo='R-B'/>");
		// The first receive reports 1 unit with disposition DMG, which must lead to an inventory
		// adjustment; the second receive reports nothing.
		API.answer("receiveOrder.1", "<Receipt ReceiptHeaderKey='RH1'><ReceiptLines><ReceiptLine ItemID='I1' Quantity='1' "
				+ "DispositionCode='DMG' UnitOfMeasure='EACH' EnterpriseCode='ZEN' OrderNo='T1'/></ReceiptLines></Receipt>");
		API.answer("receiveOrder.2", "<Receipt/>");
		API.answer("getReturnDispositionList", "<ReturnDispositionList><ReturnDisposition DispositionCode='DMG' ProductClass='DAMAGED'/>"
				+ "</ReturnDispositionList>");
		run(env, ReceiptCustomAPI.class, "receiveTOItems", "<Order OrderNo='T1' DocumentType='0006' EnterpriseCode='ZEN' "
				+ "ReceivingNode='S1' HoldLocation='SHELF-B'><OrderLines><OrderLine PrimeLineNo='1' ItemID='I1' ReceivedQuantity='5'/>"
				+ "</OrderLines></Order>");
		List<StubApi.Call> receives = API.getCalls("receiveOrder");
		assertEquals(2, receives.size());
		assertEquals("R-A", attr(receives.get(0).input, "/Receipt/@ReceiptNo"));
		// The 5 received are spread as 3 on A's receipt R-A and the remaining 2 on B's new receipt
		// R-B.
		assertEquals("3", attr(receives.get(0).input, "//ReceiptLine/@Quantity"));
		// The input's HoldLocation travels as InspectionComments.
		assertEquals("SHELF-B", attr(receives.get(0).input, "//ReceiptLine/@InspectionComments"));
		assertEquals("R-B", attr(receives.get(1).input, "/Receipt/@ReceiptNo"));
		assertEquals("2", attr(receives.get(1).input, "//ReceiptLine/@Quantity"));
		assertEquals("B", attr(onlyCall("startReceipt").input, "/Receipt/Shipment/@ShipmentNo"));
		Document adjust = onlyCall("adjustInventory").input;
		// The damaged unit is removed as -1 under the ProductClass that getReturnDispositionList
		// gives for DMG.
		assertEquals("-1", attr(adjust, "/Items/Item/@Quantity"));
		assertEquals("DAMAGED", attr(adjust, "/Items/Item/@ProductClass"));
		// The handler's input is left in the transaction under GoodsReceiveInputXML.
		assertNotNull(env.getTxnObject("GoodsReceiveInputXML"));
	}

	@Test
	public void multipleOrdersAreReceivedOneServiceCallPerOrder() throws Exception {
		// The lines come for T1, T2, then T1 again, and must be grouped by OrderNo.
		run(env, ReceiptCustomAPI.class, "receiveMultipleTOItems", "<Receive ReceivingNode='S1'><ReceiveLines>"
				+ "<ReceiveLine OrderNo='T1' PrimeLineNo='1' ReceivedQuantity='1'/><ReceiveLine OrderNo='T2' PrimeLineNo='1' ReceivedQuantity='2'/>"
				+ "<ReceiveLine OrderNo='T1' PrimeLineNo='2' ReceivedQuantity='3'/></ReceiveLines></Receive>",
				"RECEIVE_INDIVIDUAL_TO_SERVICE_NAME=ReceiveTO");
		List<String> orders = new ArrayList<String>();
		for (StubApi.Call call : API.getCalls("ReceiveTO")) {
			orders.add(attr(call.input, "/Order/@OrderNo") + ":" + attr(call.input, "count(//OrderLine)") + ":"
					+ attr(call.input, "/Order/@ReceivingNode"));
		}
		// Sorting checks the grouping only, not call order: T1 gets its 2 lines, T2 gets 1, and
		// both carry ReceivingNode S1.
		Collections.sort(orders);
		assertEquals("[T1:2:S1, T2:1:S1]", orders.toString());
	}

	@Test
	public void aCompletelyReceivedOrderClosesItsReceiptsAndReleasesTheSalesOrder() throws Exception {
		// The transfer order is at status 3900 and has two receipts, R1 and R2.
		API.answer("getOrderList", "<OrderList><Order OrderNo='T1' DocumentType='0006' MinOrderStatus='3900'/></OrderList>");
		API.answer("getReceiptList", "<ReceiptList><Receipt ReceiptNo='R1'><ReceiptLines><ReceiptLine InspectionComments='SHELF-A' "
				+ "DispositionCode='DMG'/></ReceiptLines></Receipt><Receipt ReceiptNo='R2'/></ReceiptList>");
		API.answer("getShipNodeList", "<ShipNodeList><ShipNode NodeType='LEGACY'/></ShipNodeList>");
		API.answer("getOrderHoldTypeList", "<OrderHoldTypes/>");
		run(env, ReceiptCustomAPI.class, "verifyAndCloseReceipt", "<Receipt ReceivingNode='S1'><ReceiptLines>"
				+ "<ReceiptLine OrderHeaderKey='TH1'><OrderLine ChainedFromOrderHeaderKey='SO1'/></ReceiptLine></ReceiptLines></Receipt>");
		// Both receipts are closed, with R2 second.
		assertEquals(2, API.getCalls("closeReceipt").size());
		assertEquals("R2", attr(API.getCalls("closeReceipt").get(1).input, "/Receipt/@ReceiptNo"));
		List<StubApi.Call> releases = API.getCalls("releaseOrder");
		// Two releaseOrder calls are recorded, the first naming SO1, the sales order chained from
		// the received line.
		assertEquals(2, releases.size());
		assertEquals("SO1", attr(releases.get(0).input, "/ReleaseOrder/@OrderHeaderKey"));
		assertEquals("AUTO_PICK", env.getTxnObject("PICK_MODE"));
	}

	@Test
	public void anOrderOnHoldOrAReceiptWithoutSalesOrderReleasesNothing() throws Exception {
		API.answer("getOrderList", "<OrderList><Order OrderNo='T1' DocumentType='0006' MinOrderStatus='3900'/></OrderList>");
		API.answer("getReceiptList", "<ReceiptList/>");
		API.answer("getShipNodeList", "<ShipNodeList><ShipNode NodeType='HUB'/></ShipNodeList>");
		// A FRAUD hold on the order blocks the release.
		API.answer("getOrderHoldTypeList", "<OrderHoldTypes><OrderHoldType HoldType='FRAUD'/></OrderHoldTypes>");
		run(env, ReceiptCustomAPI.class, "verifyAndCloseReceipt", "<Receipt ReceivingNode='S1'><ReceiptLines>"
				+ "<ReceiptLine OrderHeaderKey='TH1'><OrderLine ChainedFromOrderHeaderKey='SO1'/></ReceiptLine></ReceiptLines></Receipt>");
		assertTrue(API.getCalls("releaseOrder").isEmpty());
		// This receipt line has no ChainedFromOrderHeaderKey, so there is no sales order to
		// release. The check covers both runs, because their calls accumulate.
		run(env, ReceiptCustomAPI.class, "verifyAndCloseReceipt", "<Receipt ReceivingNode='S1'><ReceiptLines>"
				+ "<ReceiptLine OrderHeaderKey='TH1'><OrderLine/></ReceiptLine></ReceiptLines></Receipt>");
		assertTrue(API.getCalls("releaseOrder").isEmpty());
	}

	@Test
	public void transferReceiveMessageNamesTheChainedSalesLine() throws Exception {
		API.answer("getOrderList", "<OrderList><Order OrderNo='SO-9' DocumentType='0001' EnterpriseCode='ZEN'><OrderLines>"
				+ "<OrderLine OrderLineKey='SOL1' PrimeLineNo='4' SubLineNo='1'/></OrderLines></Order></OrderList>");
		Document result = run(env, ReceiptCustomAPI.class, "massageTOReceiveMessage", "<Receipt><ReceiptLines><ReceiptLine>"
				+ "<OrderLine ChainedFromOrderHeaderKey='SO1' ChainedFromOrderLineKey='SOL1'/></ReceiptLine></ReceiptLines></Receipt>");
		// The chained sales line SOL1 is looked up, and its PrimeLineNo 4 and OrderNo SO-9 are
		// added in a ChainedFrom element.
		assertEquals("4", attr(result, "//OrderLine/ChainedFrom/@PrimeLineNo"));
		assertEquals("SO-9", attr(result, "//OrderLine/ChainedFrom/@OrderNo"));
		// The raw ChainedFromOrderLineKey attribute is removed from the outgoing line.
		assertEquals("", attr(result, "//OrderLine/@ChainedFromOrderLineKey"));
	}

	/**
	 * The %s is the order source. The line has ReceivedQuantity 1 against OrderedQty 2 and carries
	 * item I1 in a nested Item element.
	 */
	private static final String RETURN = "<Order OrderNo='R1' DocumentType='0003' EnterpriseCode='ZEN' ReceivingNode='RN1'>"
			+ "<Extn OrderSource='%s'/><OrderLines><OrderLine PrimeLineNo='1' SubLineNo='1' ItemID='X' ReceivedQuantity='1' OrderedQty='2'>"
			+ "<Item ItemID='I1' UnitOfMeasure='EACH'/></OrderLine></OrderLines></Order>";

	@Test
	public void aJapaneseMarketplaceReturnIsReceivedOnANewReceiptAtItsShipNode() throws Exception {
		API.answer("getOrderList", "<OrderList><Order><OrderLines><OrderLine ShipNode='JP1'/></OrderLines></Order></OrderList>");
		API.answer("startReceipt", "<Receipt ReceiptNo='RR1'/>");
		API.answer("getLinesToReceive", "<GetLinesToReceive/>");
		// For this order source no open receipt is searched for, and a new receipt RR1 is started.
		run(env, ReceiptCustomAPI.class, "receiveReturnedItems", String.format(RETURN, "isetan_jp"));
		assertTrue(API.getCalls("findReceipt").isEmpty());
		Document receive = onlyCall("receiveOrder").input;
		assertEquals("JP1", attr(receive, "/Receipt/@ReceivingNode"));
		// The receipt is taken at the sales line's node JP1, for the full ordered 2 rather than
		// the received 1.
		assertEquals("2", attr(receive, "//ReceiptLine/@Quantity"));
		// The nested ItemID I1 is used rather than the line's X.
		assertEquals("I1", attr(receive, "//ReceiptLine/@ItemID"));
		// getLinesToReceive lists nothing receivable, so the new receipt is closed.
		assertEquals("RR1", attr(onlyCall("closeReceipt").input, "/Receipt/@ReceiptNo"));
	}

	@Test
	public void otherReturnsReuseTheOpenReceiptAndStayOpenWhilePending() throws Exception {
		API.answer("getOrderList", "<OrderList><Order><OrderLines><OrderLine/></OrderLines></Order></OrderList>");
		API.answer("findReceipt", "<Receipts><Receipt ReceiptNo='OPEN1'/></Receipts>");
		// The open receipt OPEN1 is reused, and one line is still receivable.
		API.answer("getLinesToReceive", "<GetLinesToReceive><ReceivableLineList><ReceivableLine AvailableToReceiveQuantity='1'/>"
				+ "</ReceivableLineList></GetLinesToReceive>");
		run(env, ReceiptCustomAPI.class, "receiveReturnedItems", String.format(RETURN, "web_uk"));
		Document receive = onlyCall("receiveOrder").input;
		assertEquals("OPEN1", attr(receive, "/Receipt/@ReceiptNo"));
		assertEquals("RN1", attr(receive, "/Receipt/@ReceivingNode"));
		// Here the received 1 and the return's own node RN1 are used.
		assertEquals("1", attr(receive, "//ReceiptLine/@Quantity"));
		// The return line's ShipNode is set to RN1.
		assertEquals("RN1", attr(onlyCall("changeOrder").input, "//OrderLine/@ShipNode"));
		assertTrue(API.getCalls("startReceipt").isEmpty());
		// A receivable line remains, so the receipt stays open.
		assertTrue(API.getCalls("closeReceipt").isEmpty());
	}

	@Test
	public void returnReceiveMessageCarriesTheSalesOrderSource() throws Exception {
		API.answer("getOrderList", "<OrderList><Order><Extn OrderSource='web_uk'/></Order></OrderList>");
		Document result = run(env, ReceiptCustomAPI.class, "massageROReceiveMessage", "<Receipt><ReceiptLines>"
				+ "<ReceiptLine><OrderLine DerivedFromOrderHeaderKey='SO1'/></ReceiptLine><ReceiptLine/></ReceiptLines></Receipt>");
		// The source found for SO1 is applied to every line, including the second line that has no
		// order line.
		assertEquals("web_uk", attr(result, "/Receipt/ReceiptLines/ReceiptLine[2]/@OrderSource"));
		// The lookup is keyed on SO1 and happens once.
		assertEquals("SO1", attr(onlyCall("getOrderList").input, "/Order/@OrderHeaderKey"));
	}

	@Test
	public void transferredItemsAreReceivedAndTheSalesOrderReleasedWhenNothingIsPending() throws Exception {
		// No open receipt is found, so startReceipt creates R9.
		API.answer("findReceipt", "<Receipts/>");
		API.answer("startReceipt", "<Receipt ReceiptNo='R9'/>");
		API.answer("receiveOrder", "<Receipt><ReceiptLines><ReceiptLine OrderLineKey='TL1'/></ReceiptLines></Receipt>");
		API.answer("getLinesToReceive", "<GetLinesToReceive/>");
		API.answer("getShipNodeList", "<ShipNodeList><ShipNode NodeType='Store'/></ShipNodeList>");
		// The received transfer line's chained sales order SO1 comes from getOrderLineList.
		API.answer("getOrderLineList", "<OrderLineList><OrderLine ChainedFromOrderHeaderKey='SO1'/></OrderLineList>");
		run(env, ReceiptCustomAPI.class, "receiveTransferredItems", "<Shipment ShipmentNo='SH1' DocumentType='0006' "
				+ "EnterpriseCode='ZEN' ReceivingNode='S1'><ShipmentLines><ShipmentLine ItemID='I1' ShipmentLineNo='1' ReceivedQuantity='2'/>"
				+ "</ShipmentLines></Shipment>");
		assertEquals("2", attr(onlyCall("receiveOrder").input, "//ReceiptLine/@Quantity"));
		assertEquals("R9", attr(onlyCall("closeReceipt").input, "/Receipt/@ReceiptNo"));
		// Nothing is pending, so R9 is closed and SO1 is released.
		assertEquals("SO1", attr(onlyCall("releaseOrder").input, "/ReleaseOrder/@OrderHeaderKey"));
		// The transaction is also flagged for auto pick.
		assertEquals("Y", env.getTxnObject("GoodsReceiveMarkAsAutoPick"));
	}
}
