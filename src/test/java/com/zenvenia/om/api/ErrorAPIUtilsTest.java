/*
 * Checks two ErrorAPIUtils alert builders. raiseAlertToStore reads each field through an _XPath
 * property and creates an exception on a queue named after the ship node. raiseDeliveryRiskAlert
 * weighs the order's age against the node notification time and the carrier timings from common
 * codes. It raises an alert to the queue's subscriber only when the limit is passed.
 */
package com.zenvenia.om.api;

import static com.zenvenia.om.HostRun.API;
import static com.zenvenia.om.HostRun.attr;
import static com.zenvenia.om.HostRun.onlyCall;
import static com.zenvenia.om.HostRun.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Date;

import org.junit.Before;
import org.junit.Test;
import org.w3c.dom.Document;

import com.zenvenia.om.common.GeneralUtils;

import stubs.StubEnvironment;

public class ErrorAPIUtilsTest {

	private final StubEnvironment env = new StubEnvironment("admin", "test");

	@Before
	public void reset() {
		API.reset();
	}

	@Test
	public void raiseAlertToStoreCreatesTheExceptionOnTheStoreQueue() throws Exception {
		API.answer("createException", "<Inbox InboxKey='IB1'/>");
		// The queue id is the QueueId property joined to the ship node with an underscore: PICKUP
		// and S001 give PICKUP_S001, on both the inbox and its consolidation template.
		// EnterpriseCode is sent as EnterpriseKey.
		Document result = run(env, ErrorAPIUtils.class, "raiseAlertToStore",
				"<Order OrderNo='O1' OrderHeaderKey='OH1' EnterpriseCode='ZEN'><OrderLine ShipNode='S001'><Item ItemID='I1'/></OrderLine></Order>",
				"QueueId=PICKUP", "ExceptionType=PICKUP_EXPIRED", "ConsolidationWindow=DAY", "ExpirationDays=10",
				"ShipNode_XPath=/Order/OrderLine/@ShipNode", "OrderNo_XPath=/Order/@OrderNo",
				"OrderHeaderKey_XPath=/Order/@OrderHeaderKey", "EnterpriseCode_XPath=/Order/@EnterpriseCode",
				"ItemID_XPath=/Order/OrderLine/Item/@ItemID", "AlertDescription_XPath=/Order/@OrderNo");
		assertEquals("IB1", attr(result, "/Inbox/@InboxKey"));
		Document inbox = onlyCall("createException").input;
		assertEquals("PICKUP_S001", attr(inbox, "/Inbox/@QueueId"));
		assertEquals("PICKUP_S001", attr(inbox, "/Inbox/ConsolidationTemplate/Inbox/@QueueId"));
		assertEquals("ZEN", attr(inbox, "/Inbox/@EnterpriseKey"));
		assertEquals("I1", attr(inbox, "/Inbox/@ItemId"));
		assertEquals("OH1", attr(inbox, "/Inbox/Order/@OrderHeaderKey"));
		assertEquals("PICKUP_EXPIRED", attr(inbox, "/Inbox/@ExceptionType"));
	}

	/**
	 * Sets the answers for one delivery-risk run: a minimum notification time of 1, the three
	 * carrier timing codes, and a queue with one subscribed user. The order date is minutesAgo
	 * minutes before now, in GeneralUtils' default date format.
	 */
	private Document deliveryRisk(long minutesAgo) throws Exception {
		API.answer("getNodeNotificationPeriodList", "<NodeNotificationPeriodList><NodeNotificationPeriod><NodeNotificationList>"
				+ "<NodeNotification MinNotificationTime='1'/></NodeNotificationList></NodeNotificationPeriod></NodeNotificationPeriodList>");
		API.answer("getCommonCodeList", "<CommonCodeList><CommonCode CodeValue='CARRIER_SLA' CodeShortDescription='120'/>"
				+ "<CommonCode CodeValue='CARRIER_SLA_BREACH' CodeShortDescription='200'/>"
				+ "<CommonCode CodeValue='ATG_TIME_LIMIT' CodeShortDescription='30'/></CommonCodeList>");
		API.answer("getQueueList", "<QueueList><Queue QueueId='RISK'><QueueSubscriptionList><QueueSubscription>"
				+ "<User Loginid='storeuser'/></QueueSubscription></QueueSubscriptionList></Queue></QueueList>");
		String orderDate = GeneralUtils.getFormattedDate(new Date(System.currentTimeMillis() - minutesAgo * 60000),
				GeneralUtils.YYYY_MM_DD_HH_MM_SS_DEFAULT_DATE_FORMAT);
		return run(env, ErrorAPIUtils.class, "raiseDeliveryRiskAlert",
				"<Order EnterpriseCode='ZEN' OrderDate='" + orderDate + "' OrderNo='O1'><OrderLine ShipNode='S001'/></Order>",
				"QueueId=RISK", "OrderDate_XPath=/Order/@OrderDate", "ShipNode_XPath=/Order/OrderLine/@ShipNode",
				"OrderNo_XPath=/Order/@OrderNo");
	}

	@Test
	public void deliveryRiskAlertGoesToTheQueueSubscriberWhenTheSlaIsBreached() throws Exception {
		// 60 minutes passed + 60 notification + 120 SLA - 30 ATG limit = 210 > 200
		deliveryRisk(60);
		// The alert is assigned to the only subscriber of the RISK queue. Notification periods are
		// looked up for the order's ship node.
		Document inbox = onlyCall("createException").input;
		assertEquals("storeuser", attr(inbox, "/Inbox/@AssignedToUserId"));
		assertEquals("RISK", attr(inbox, "/Inbox/@QueueId"));
		assertEquals("S001", attr(onlyCall("getNodeNotificationPeriodList").input, "/NodeNotificationPeriod/@OrganizationCode"));
	}

	@Test
	public void noDeliveryRiskAlertWithinTheSla() throws Exception {
		// 0 minutes passed + 60 + 120 - 30 = 150 <= 200
		assertNull(deliveryRisk(0));
		// With no alert, the method returns nothing, so run returns null and createException is
		// never called.
		assertTrue(API.getCalls("createException").isEmpty());
	}
}
