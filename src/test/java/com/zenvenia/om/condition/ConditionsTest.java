/*
 * Evaluates each condition class through the stub host and checks its boolean answer for inputs on
 * either side of its rule. The evaluate helper passes a condition name, an XML input and key=value
 * properties, and casts the result to Boolean. Some conditions read the transaction on the shared
 * environment and others query the API stub. Tests therefore set the transaction object or the
 * stub answers before evaluating, and reset the stub wherever a helper needs fresh answers.
 */
package com.zenvenia.om.condition;

import static com.zenvenia.om.HostRun.API;
import static com.zenvenia.om.HostRun.attr;
import static com.zenvenia.om.HostRun.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.time.LocalDateTime;
import java.util.Date;

import org.junit.Before;
import org.junit.Test;

import com.yantra.yfs.japi.YFSException;
import com.zenvenia.om.common.GeneralUtils;

import stubs.StubEnvironment;

public class ConditionsTest {

	/**
	 * User admin, which the Check_User case relies on.
	 */
	private StubEnvironment env = new StubEnvironment("admin", "test");

	@Before
	public void reset() {
		API.reset();
	}

	private boolean evaluate(Class<?> condition, String name, String input, String... properties) throws Exception {
		// A result that is not a Boolean fails the cast.
		return (Boolean) call(env, condition, name, input, properties);
	}

	@Test
	public void autoPickFollowsThePickModeInTheTransaction() throws Exception {
		// False until the transaction holds PICK_MODE set to AUTO_PICK.
		assertFalse(evaluate(AutoPickConditionImpl.class, "AutoPick", "<Shipment/>"));
		env.setTxnObject("PICK_MODE", "AUTO_PICK");
		assertTrue(evaluate(AutoPickConditionImpl.class, "AutoPick", "<Shipment/>"));
	}

	@Test
	public void inboxConditionsCompareStatusAndAssignedUser() throws Exception {
		// Check_Status is true when the status equals ExtnAddrTransReport.
		assertTrue(evaluate(InboxConditionImpl.class, "Check_Status", "<Inbox Status='OPEN'><Extn ExtnAddrTransReport='OPEN'/></Inbox>"));
		assertFalse(evaluate(InboxConditionImpl.class, "Check_Status", "<Inbox Status='OPEN'><Extn ExtnAddrTransReport='DONE'/></Inbox>"));
		// Check_User is false when the two assigned users differ on an item that is not CLOSED. It
		// is true when the assigned user is the environment's user admin, or when the status is
		// CLOSED.
		assertFalse(evaluate(InboxConditionImpl.class, "Check_User", "<Inbox AssignedToUserId='u1'><Extn ExtnAssignedUserId='u2'/></Inbox>"));
		assertTrue(evaluate(InboxConditionImpl.class, "Check_User", "<Inbox AssignedToUserId='admin'><Extn/></Inbox>"));
		assertTrue(evaluate(InboxConditionImpl.class, "Check_User", "<Inbox Status='CLOSED' AssignedToUserId='u1'><Extn ExtnAssignedUserId='u2'/></Inbox>"));
		// Any other condition name evaluates to true.
		assertTrue(evaluate(InboxConditionImpl.class, "Other", "<Inbox/>"));
	}

	@Test
	public void xpathConditionEvaluatesItsPropertyAndRefusesAMissingOne() throws Exception {
		assertTrue(evaluate(XPathConditionImpl.class, "X", "<Order DocumentType='0001'/>", "XPathExpression=/Order/@DocumentType='0001'"));
		assertFalse(evaluate(XPathConditionImpl.class, "X", "<Order DocumentType='0006'/>", "XPathExpression=/Order/@DocumentType='0001'"));
		try {
			// Without the XPathExpression property the condition throws, naming the property.
			evaluate(XPathConditionImpl.class, "X", "<Order/>");
			fail("expected the missing XPath to be refused");
		} catch (YFSException expected) {
			assertTrue(expected.getMessage().contains("XPathExpression"));
		}
	}

	/**
	 * Builds an order for store S1 placed the given number of minutes ago, with common codes
	 * giving a carrier SLA of 120 and a breach of 200.
	 */
	private boolean deliveryRiskUK(long minutesAgo) throws Exception {
		API.reset();
		API.answer("getCommonCodeList", "<CommonCodeList><CommonCode CodeValue='CARRIER_SLA' CodeShortDescription='120'/>"
				+ "<CommonCode CodeValue='CARRIER_SLA_BREACH' CodeShortDescription='200'/></CommonCodeList>");
		String orderDate = GeneralUtils.getFormattedDate(new Date(System.currentTimeMillis() - minutesAgo * 60000),
				GeneralUtils.YYYY_MM_DD_HH_MM_SS_DEFAULT_DATE_FORMAT);
		return evaluate(IsDeliveryRiskUK.class, "Risk", "<Order EnterpriseCode='ZEN' OrderDate='" + orderDate + "'><OrderLines><OrderLine>"
				+ "<OrderStatuses><OrderStatus><ShipNode ShipNode='S1'/></OrderStatus></OrderStatuses></OrderLine></OrderLines></Order>",
				"XPathExpression=/Order/@EnterpriseCode='ZEN'");
	}

	@Test
	public void ukDeliveryRiskComparesTheElapsedTimeWithTheCarrierBreach() throws Exception {
		// With these codes, an order placed 100 minutes ago is at risk and one placed 10 minutes
		// ago is not.
		assertTrue(deliveryRiskUK(100));
		// The node notification lookup is made for the line's ship node.
		assertEquals("S1", attr(API.getCalls("getNodeNotificationPeriodList").get(0).input, "/NodeNotificationPeriod/@OrganizationCode"));
		assertFalse(deliveryRiskUK(10));
	}

	@Test
	public void usDeliveryRiskComparesTheReadyByTimeWithTheBuffer() throws Exception {
		String order = "<Order OrderNo='O1'><OrderLines><OrderLine><Extn ExtnDelivReadyBy='%s'/></OrderLine></OrderLines></Order>";
		// Ready in 10 minutes falls inside the 30-minute buffer, so the order is at risk; ready in
		// 60 falls outside it.
		assertTrue(evaluate(IsDeliveryRiskUS.class, "Risk", String.format(order, LocalDateTime.now().plusMinutes(10)),
				"XPathExpression=/Order", "BufferTime=30"));
		assertFalse(evaluate(IsDeliveryRiskUS.class, "Risk", String.format(order, LocalDateTime.now().plusMinutes(60)),
				"XPathExpression=/Order", "BufferTime=30"));
		// The input has no ready-by time, and the answered order list's line has none either, so
		// there is no risk.
		API.answer("getOrderList", "<OrderList><Order><OrderLines><OrderLine><Extn/></OrderLine></OrderLines></Order></OrderList>");
		assertFalse(evaluate(IsDeliveryRiskUS.class, "Risk", "<Order OrderNo='O1'/>", "XPathExpression=/Order"));
	}

	@Test
	public void fullBackorderComparesBackorderedWithOrderedQuantity() throws Exception {
		// Ordered quantities total 3: a line of 2 in status 1300 and a line of 1 in status 1100.
		API.answer("getOrderList", "<OrderList><Order><OrderLines><OrderLine OrderedQty='2'><OrderStatuses><OrderStatus Status='1300' "
				+ "StatusQty='2'/></OrderStatuses></OrderLine><OrderLine OrderedQty='1'><OrderStatuses><OrderStatus Status='1100' StatusQty='1'/>"
				+ "</OrderStatuses></OrderLine></OrderLines></Order></OrderList>");
		String event = "<Order OrderHeaderKey='OH1'><OrderLines><OrderLine><StatusBreakupForBackOrderedQty><BackOrderedFrom "
				+ "BackOrderedQuantity='%s'/></StatusBreakupForBackOrderedQty></OrderLine></OrderLines></Order>";
		// A backorder of 3 equals the ordered 3, so it is full; 2 falls short.
		assertTrue(evaluate(IsFullBackOrderConditionImpl.class, "Full", String.format(event, "3")));
		assertFalse(evaluate(IsFullBackOrderConditionImpl.class, "Full", String.format(event, "2")));
		// Two BackOrderedFrom rows of 2 and 1 sum to 3, so the backorder is full again.
		assertTrue(evaluate(IsFullBackOrderConditionImpl.class, "Full", String.format(event, "2").replace("</StatusBreakupForBackOrderedQty>",
				"<BackOrderedFrom BackOrderedQuantity='1'/></StatusBreakupForBackOrderedQty>")));
		// An order with no key or lines is not a full backorder.
		assertFalse(evaluate(IsFullBackOrderConditionImpl.class, "Full", "<Order/>"));
		// The after-shortage check is false while a line sits in status 1100, and true once the
		// only line is wholly in 1300.
		assertFalse(evaluate(IsFullBackOrderAfterShortageConditionImpl.class, "Full", "<Order OrderHeaderKey='OH1'/>"));
		API.answer("getOrderList", "<OrderList><Order><OrderLines><OrderLine OrderedQty='2'><OrderStatuses><OrderStatus Status='1300' "
				+ "StatusQty='2'/></OrderStatuses></OrderLine></OrderLines></Order></OrderList>");
		assertTrue(evaluate(IsFullBackOrderAfterShortageConditionImpl.class, "Full", "<Order OrderHeaderKey='OH1'/>"));
	}

	@Test
	public void genuineShortageNeedsAReasonInTheTransaction() throws Exception {
		// True only once ShortageReasonCode is set in the transaction.
		assertFalse(evaluate(IsGenuineShortageImpl.class, "Shortage", "<Shipment/>"));
		env.setTxnObject("ShortageReasonCode", "NOT_FOUND");
		assertTrue(evaluate(IsGenuineShortageImpl.class, "Shortage", "<Shipment/>"));
	}

	@Test
	public void newStyleStoreAndStoreFulfilmentFollowTheNodeType() throws Exception {
		// The .1 and .2 answers feed the two evaluations in order: Store, then HUB.
		API.answer("getShipNodeList.1", "<ShipNodeList><ShipNode NodeType='Store'/></ShipNodeList>");
		API.answer("getShipNodeList.2", "<ShipNodeList><ShipNode NodeType='HUB'/></ShipNodeList>");
		assertTrue(evaluate(IsNewStyleStoreConditionImpl.class, "Store", "<Receipt ReceivingNode='S1'/>"));
		assertFalse(evaluate(IsNewStyleStoreConditionImpl.class, "Store", "<Receipt ReceivingNode='HUB1'/>"));
		try {
			// A receipt without ReceivingNode is refused with a YFSException.
			evaluate(IsNewStyleStoreConditionImpl.class, "Store", "<Receipt/>");
			fail("expected the missing receiving node to be refused");
		} catch (YFSException expected) {
		}
		// Clears the numbered answers so the fulfilment check gets the LEGACY node.
		API.reset();
		API.answer("getShipNodeList", "<ShipNodeList><ShipNode NodeType='LEGACY'/></ShipNodeList>");
		assertTrue(evaluate(OMSStoreFulfilmentConditionImpl.class, "Fulfil", "<Shipment><ShipNode ShipNode='S9'/></Shipment>",
				"SHIPNODE_XPATH=/Shipment/ShipNode/@ShipNode"));
		// The node is read from the input through the SHIPNODE_XPATH property.
		assertEquals("S9", attr(API.getCalls("getShipNodeList").get(0).input, "/ShipNode/@ShipNode"));
	}

	@Test
	public void notPreOrderNeedsABackorderedLineThatIsNotIntentional() throws Exception {
		String order = "<MonitorConsolidation><Order><OrderLines><OrderLine IntentionalBackorder='%s'><OrderStatuses>"
				+ "<OrderStatus Status='1300'/></OrderStatuses></OrderLine></OrderLines></Order></MonitorConsolidation>";
		// A line in status 1300 that is not an intentional backorder makes the order count as not
		// a pre-order; with IntentionalBackorder Y it does not.
		assertTrue(evaluate(IsNotPreOrderImpl.class, "NotPre", String.format(order, "N")));
		assertFalse(evaluate(IsNotPreOrderImpl.class, "NotPre", String.format(order, "Y")));
	}

	@Test
	public void testConditionIsAlwaysTrue() throws Exception {
		// True for any input.
		assertTrue(evaluate(TestConditionImpl.class, "Any", "<Any/>"));
	}
}
