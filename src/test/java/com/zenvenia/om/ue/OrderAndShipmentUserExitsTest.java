/*
 * Drives order and shipment user exits through HostRun.run with API answers set by name, then
 * checks the inputs the exits passed to changeOrder and changeShipment, the returned document, and
 * transaction objects left on the environment. The getOrderList answers numbered .1 and .2 are set
 * for the first and second getOrderList call, letting one exit read the sales order and then its
 * transfer order.
 */
package com.zenvenia.om.ue;

import static com.zenvenia.om.HostRun.API;
import static com.zenvenia.om.HostRun.attr;
import static com.zenvenia.om.HostRun.onlyCall;
import static com.zenvenia.om.HostRun.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Before;
import org.junit.Test;
import org.w3c.dom.Document;

import com.yantra.yfs.japi.YFSException;

import stubs.StubEnvironment;

public class OrderAndShipmentUserExitsTest {

	private final StubEnvironment env = new StubEnvironment("admin", "test");

	@Before
	public void reset() {
		API.reset();
	}

	/**
	 * Sales order SO1 has SOL1 with 5 and SOL2 with 2; transfer order TH1 has TL1 with 3 chained
	 * from SOL1; shipment SK1 holds SL1 for TL1 and SL2 for another line; CUST is a listed reason
	 * code.
	 */
	private void transferOrderAnswers() {
		API.answer("getOrderList.1", "<OrderList><Order EnterpriseCode='ZEN' OrderHeaderKey='SO1'><OrderLines>"
				+ "<OrderLine OrderLineKey='SOL1' OrderedQty='5' MaxLineStatus='3200'/><OrderLine OrderLineKey='SOL2' OrderedQty='2' MaxLineStatus='3200'/></OrderLines></Order></OrderList>");
		API.answer("getCommonCodeList", "<CommonCodeList><CommonCode CodeValue='CUST'/></CommonCodeList>");
		API.answer("getOrderList.2", "<OrderList><Order OrderNo='T1' OrderHeaderKey='TH1' DocumentType='0006' MaxOrderStatus='3200'>"
				+ "<OrderLines><OrderLine OrderLineKey='TL1' OrderedQty='3' ChainedFromOrderLineKey='SOL1'/></OrderLines></Order></OrderList>");
		API.answer("getShipmentListForOrder", "<ShipmentList><Shipment ShipmentKey='SK1' Status='1100'><ShipmentLines>"
				+ "<ShipmentLine ShipmentLineKey='SL1' OrderLineKey='TL1' Quantity='3'/><ShipmentLine ShipmentLineKey='SL2' OrderLineKey='TL9' "
				+ "Quantity='1'/></ShipmentLines></Shipment></ShipmentList>");
		API.answer("getOrderDetails", "<Order OrderHeaderKey='TH1'><OrderLines><OrderLine OrderLineKey='TL1' OrderedQty='3' PrimeLineNo='1' "
				+ "ChainedFromOrderLineKey='SOL1'/></OrderLines></Order>");
	}

	@Test
	public void cancellingMoreThanTheTransferLineHoldsCancelsTheWholeTransferLine() throws Exception {
		transferOrderAnswers();
		// Cancelling 4 of SOL1's 5 exceeds the 3 on TL1, so TL1 is cancelled outright, with
		// QuantityToCancel 3 and OrderedQty 0.0, and SL1 gets Action Cancel.
		run(env, BeforeChangeOrderUEImpl.class, "beforeChangeOrder", "<Order OrderHeaderKey='SO1' ModificationReasonCode='CUST'><OrderLines>"
				+ "<OrderLine OrderLineKey='SOL1' OrderedQty='5' QuantityToCancel='4'/></OrderLines></Order>");
		Document change = onlyCall("changeOrder").input;
		assertEquals("TH1", attr(change, "/Order/@OrderHeaderKey"));
		assertEquals("3", attr(change, "//OrderLine[@OrderLineKey='TL1']/@QuantityToCancel"));
		assertEquals("0.0", attr(change, "//OrderLine[@OrderLineKey='TL1']/@OrderedQty"));
		assertEquals("Cancel", attr(onlyCall("changeShipment").input, "//ShipmentLine[@ShipmentLineKey='SL1']/@Action"));
	}

	@Test
	public void aPartialCancellationReducesTheTransferLineAndItsShipment() throws Exception {
		transferOrderAnswers();
		// Cancelling 2 leaves TL1 at 3 - 2 = 1.0, and SL1 goes down to 1.0 with QuantityReduced 2.
		run(env, BeforeChangeOrderUEImpl.class, "beforeChangeOrder", "<Order OrderHeaderKey='SO1' ModificationReasonCode='CUST'><OrderLines>"
				+ "<OrderLine OrderLineKey='SOL1' OrderedQty='5' QuantityToCancel='2'/></OrderLines></Order>");
		assertEquals("1.0", attr(onlyCall("changeOrder").input, "//OrderLine[@OrderLineKey='TL1']/@OrderedQty"));
		Document shipment = onlyCall("changeShipment").input;
		assertEquals("1.0", attr(shipment, "//ShipmentLine[@ShipmentLineKey='SL1']/@Quantity"));
		assertEquals("2", attr(shipment, "//ShipmentLine[@ShipmentLineKey='SL1']/@QuantityReduced"));
	}

	@Test
	public void cancellingEveryLineOfATransferShipmentCancelsTheShipment() throws Exception {
		transferOrderAnswers();
		// Replaces the shipment answer with one holding only SL1, so cancelling all 5 leaves the
		// shipment without lines.
		API.answer("getShipmentListForOrder", "<ShipmentList><Shipment ShipmentKey='SK1' Status='1100'><ShipmentLines>"
				+ "<ShipmentLine ShipmentLineKey='SL1' OrderLineKey='TL1' Quantity='3'/></ShipmentLines></Shipment></ShipmentList>");
		run(env, BeforeChangeOrderUEImpl.class, "beforeChangeOrder", "<Order OrderHeaderKey='SO1' ModificationReasonCode='CUST'><OrderLines>"
				+ "<OrderLine OrderLineKey='SOL1' OrderedQty='5' QuantityToCancel='5'/></OrderLines></Order>");
		Document shipment = onlyCall("changeShipment").input;
		assertEquals("Cancel", attr(shipment, "//ShipmentLine[@ShipmentLineKey='SL1']/@Action"));
		assertEquals("CANCEL", attr(shipment, "/Shipment/@Action"));
	}

	@Test
	public void aChangeThatIsNoCancellationLeavesTransferOrdersAlone() throws Exception {
		transferOrderAnswers();
		// With no order lines and reason ADDRESS, no changeOrder is sent and only the first
		// getOrderList call is made.
		run(env, BeforeChangeOrderUEImpl.class, "beforeChangeOrder", "<Order OrderHeaderKey='SO1' ModificationReasonCode='ADDRESS'/>");
		assertTrue(API.getCalls("changeOrder").isEmpty());
		assertEquals(1, API.getCalls("getOrderList").size());
	}

	@Test
	public void storeShortPickRecordsTheShortageAndCancelsAShipmentLeftEmpty() throws Exception {
		// The shipment's node S1 is a Store, and the whole picked quantity of 2 is short with
		// Action Cancel.
		API.answer("getShipmentList", "<Shipments><Shipment DocumentType='0001' ShipNode='S1'><ShipmentLines>"
				+ "<ShipmentLine ShipmentLineKey='SL1' Quantity='2' BackroomPickedQuantity='2'/></ShipmentLines></Shipment></Shipments>");
		API.answer("getShipNodeList", "<ShipNodeList><ShipNode NodeType='Store'/></ShipNodeList>");
		Document result = run(env, BeforeChangeShipmentUEImpl.class, "beforeChangeShipment", "<Shipment ShipmentKey='SK1' ApplicationID='STORE' "
				+ "ExtnProcess='PICK' DocumentType='0001'><ShipmentLines><ShipmentLine ShipmentLineKey='SL1' Quantity='0' ExtnShortageQty='2' "
				+ "ExtnShortageReasonCode='DAMAGED' Action='Cancel'/></ShipmentLines></Shipment>");
		// The shipment left with nothing is cancelled, and the shortage reason, message type and
		// source are kept as transaction objects.
		assertEquals("Y", attr(result, "/Shipment/@BackOrderRemovedQuantity"));
		assertEquals("Cancel", attr(result, "/Shipment/@Action"));
		assertEquals("DAMAGED", env.getTxnObject("ShortageReasonCode"));
		assertEquals("SHORTPICK", env.getTxnObject("ShortageMessagetype"));
		assertEquals("changeShipment", env.getTxnObject("ShortageSource"));
	}

	@Test
	public void reducingALineBelowItsPickedQuantityLeavesEveryRemainingUnitPicked() throws Exception {
		// The line has 8 with 4 picked; reducing it to 3 caps the picked quantity at 3.0, the
		// lower of 4 and 3.
		API.answer("getShipmentList", "<Shipments><Shipment DocumentType='0001'><ShipmentLines>"
				+ "<ShipmentLine ShipmentLineKey='SL1' Quantity='8' BackroomPickedQuantity='4'/></ShipmentLines></Shipment></Shipments>");
		Document result = run(env, BeforeChangeShipmentUEImpl.class, "beforeChangeShipment", "<Shipment ShipmentKey='SK1'><ShipmentLines>"
				+ "<ShipmentLine ShipmentLineKey='SL1' Quantity='3'/></ShipmentLines></Shipment>");
		assertEquals("3.0", attr(result, "//ShipmentLine/@BackroomPickedQuantity"));
	}

	@Test
	public void customerPickShortagesAreChangedOnTheShipment() throws Exception {
		API.answer("getCommonCodeList", "<CommonCodeList><CommonCode CodeValue='NOSHOW'/></CommonCodeList>");
		// Only SL1, whose reason NOSHOW is in the code list, goes to changeShipment, with Quantity
		// set to its picked 1; SL2 with reason OTHER is left out.
		run(env, BeforeConfirmShipmentRecordCustPickUEImpl.class, "beforeConfirmShipmentOfRecordCustomerPick", "<Shipment ShipmentKey='SK1' "
				+ "EnterpriseCode='ZEN'><ShipmentLines><ShipmentLine ShipmentLineKey='SL1' PickedQty='1' ShortageQuantity='1' "
				+ "ShortageReason='NOSHOW'/><ShipmentLine ShipmentLineKey='SL2' PickedQty='2' ShortageReason='OTHER'/></ShipmentLines></Shipment>");
		Document change = onlyCall("changeShipment").input;
		assertEquals("1", attr(change, "count(//ShipmentLine)"));
		assertEquals("1", attr(change, "//ShipmentLine[@ShipmentLineKey='SL1']/@Quantity"));
		assertEquals("SHORTCC", env.getTxnObject("ShortageSource"));
		// The code list is read for the shipment's EnterpriseCode, ZEN.
		assertEquals("ZEN", attr(onlyCall("getCommonCodeList").input, "/CommonCode/@OrganizationCode"));
	}

	/**
	 * The first property names FirstName and City as the fields checked under the label English;
	 * the second gives the charge category stamped on taxes.
	 */
	private static final String[] ADDRESS_RULES = { "ADDRESS_VALIDATION_DEFAULT_1=English:FirstName,City", "TAX_CHARGE_CATEGORY_NAME=TAX" };

	@Test
	public void salesOrderCreationValidatesAddressesAndStampsTypesAndTaxCategories() throws Exception {
		API.answer("getCommonCodeList", "<CommonCodeList/>");
		String order = "<Order EnterpriseCode='ZEN' SourcingClassification='uk'><PersonInfoShipTo FirstName='Ann' City='%s'/>"
				+ "<PersonInfoBillTo FirstName='Ann' City='Leeds'/><HeaderTaxes><HeaderTax TaxName='VAT'/></HeaderTaxes><OrderLines>"
				+ "<OrderLine LineType='HD'><LineTaxes><LineTax TaxName='DUTY'/></LineTaxes></OrderLine></OrderLines></Order>";
		// With City Leeds the order passes without a hold; LineType HD is copied to
		// FulfillmentType and TaxName DUTY to ChargeName.
		Document valid = run(env, BeforeCreateSOUEImpl.class, "beforeCreateOrder", String.format(order, "Leeds"), ADDRESS_RULES);
		assertEquals("false", attr(valid, "boolean(//OrderHoldType)"));
		assertEquals("HD", attr(valid, "//OrderLine/@FulfillmentType"));
		assertEquals("TAX", attr(valid, "//HeaderTax/@ChargeCategory"));
		assertEquals("DUTY", attr(valid, "//LineTax/@ChargeName"));
		// Only the ship-to city changes, to a value in another script, and the order gets
		// FOREIGN_ADDRESS_HOLD.
		Document foreign = run(env, BeforeCreateSOUEImpl.class, "beforeCreateOrder", String.format(order, "\u5317\u4eac"), ADDRESS_RULES);
		assertEquals("FOREIGN_ADDRESS_HOLD", attr(foreign, "/Order/OrderHoldTypes/OrderHoldType/@HoldType"));
	}

	@Test
	public void transferOrderCreationCopiesTheSalesOrderSourceOptionsAndNotes() throws Exception {
		// Of the two sales order line notes, only the Personalization note is copied to the
		// transfer line.
		API.answer("getOrderList", "<OrderList><Order><Extn OrderSource='web_uk' Language='en'/><OrderLines><OrderLine OrderLineKey='SOL1'>"
				+ "<OrderLineOptions><OrderLineOption OptionItemID='MONO'/></OrderLineOptions><Notes><Note ReasonCode='Personalization' "
				+ "NoteText='AB'/><Note ReasonCode='Other'/></Notes></OrderLine></OrderLines></Order></OrderList>");
		Document result = run(env, BeforeCreateTOUEImpl.class, "beforeCreateOrder", "<Order><OrderLines><OrderLine ChainedFromOrderHeaderKey='SO1' "
				+ "ChainedFromOrderLineKey='SOL1'/></OrderLines></Order>");
		assertEquals("web_uk", attr(result, "/Order/Extn/@OrderSource"));
		assertEquals("MONO", attr(result, "//OrderLine/OrderLineOptions/OrderLineOption/@OptionItemID"));
		assertEquals("1", attr(result, "count(//OrderLine/Notes/Note)"));
		try {
			// A transfer line without ChainedFrom keys is refused with a YFSException.
			run(env, BeforeCreateTOUEImpl.class, "beforeCreateOrder", "<Order><OrderLines><OrderLine/></OrderLines></Order>");
			fail("expected a transfer order without a sales order to be refused");
		} catch (YFSException expected) {
		}
	}

	@Test
	public void assignmentsMissingAScheduleAreRejectedOnlyForTheHandledTransaction() throws Exception {
		// The line has schedules K1 and K2 at S1 in status 1500, and the input confirms only K1,
		// so K2 is the missing schedule.
		API.answer("getOrderLineList", "<OrderLineList><OrderLine><OrderStatuses><OrderStatus Status='1500' ShipNode='S1' "
				+ "OrderLineScheduleKey='K1'/><OrderStatus Status='1500' ShipNode='S1' OrderLineScheduleKey='K2'/></OrderStatuses></OrderLine>"
				+ "</OrderLineList>");
		API.answer("getShipNodeList", "<ShipNodeList><ShipNode NodeType='Store'/></ShipNodeList>");
		String input = "<Order OrderHeaderKey='OH1' TransactionId='%s'><OrderLines><OrderLine><Schedules><Schedule ScheduleId='K1'>"
				+ "<ShipNodes><ShipNode ShipNode='S1' AssignedQty='1'/></ShipNodes></Schedule></Schedules></OrderLine></OrderLines></Order>";
		// RELEASE is in TXN_ID_TO_HANDLE and S1 is a Store, so the K1 assignment is rejected.
		Document handled = run(env, ConfirmAssignmentsUEImpl.class, "confirmAssignments", String.format(input, "RELEASE"),
				"TXN_ID_TO_HANDLE=RELEASE,SCHEDULE", "NODE_TYPE_TO_HANDLE=Store");
		assertEquals("true", attr(handled, "//Schedule/@RejectAssignment"));
		// For a transaction outside the list the schedule is untouched and getOrderLineList is not
		// called again, so its count stays 1.
		Document other = run(env, ConfirmAssignmentsUEImpl.class, "confirmAssignments", String.format(input, "OTHER"),
				"TXN_ID_TO_HANDLE=RELEASE");
		assertEquals("", attr(other, "//Schedule/@RejectAssignment"));
		assertEquals(1, API.getCalls("getOrderLineList").size());
	}
}
