/*
 * Tests TOGoodsReceiptCustomAPI listing and searching of transfer orders with a per-order
 * container receipt status. The @Before answers give three orders, two container batches and one
 * receipt-line answer per shipment line. Together these produce all three statuses in one run. The
 * search tests show two lookup routes, one through a sales order and one through a transfer order
 * number, plus the inputs that are refused and the null returned when nothing is found.
 */
package com.zenvenia.om.api;

import static com.zenvenia.om.HostRun.API;
import static com.zenvenia.om.HostRun.attr;
import static com.zenvenia.om.HostRun.onlyCall;
import static com.zenvenia.om.HostRun.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.w3c.dom.Document;

import com.yantra.yfs.japi.YFSException;

import stubs.StubApi;
import stubs.StubEnvironment;

public class TOGoodsReceiptCustomAPITest {

	private final StubEnvironment env = new StubEnvironment("admin", "test");

	/**
	 * Builds one container holding a single detail whose shipment line carries the given order,
	 * line key and quantity.
	 */
	private static String container(String no, String order, String lineKey, int quantity) {
		return "<Container ContainerNo='" + no + "'><ContainerDetails><ContainerDetail><ShipmentLine OrderNo='" + order
				+ "' ShipmentLineKey='" + lineKey + "' Quantity='" + quantity + "'/></ContainerDetail></ContainerDetails></Container>";
	}

	@Before
	public void answers() {
		API.reset();
		API.answer("getOrderList", "<OrderList><Order OrderNo='T1'/><Order OrderNo='T2'/><Order OrderNo='T3'/></OrderList>");
		// With BATCH_SIZE 2, the first container query covers T1 and T2 and the second covers T3,
		// so the answers are split the same way.
		API.answer("getShipmentContainerList.1", "<Containers>" + container("C1", "T1", "L1", 2) + container("C2", "T2", "L2", 2)
				+ "</Containers>");
		API.answer("getShipmentContainerList.2", "<Containers>" + container("C3", "T3", "L3", 2) + "</Containers>");
		// L1 has received 1 of 2, giving PartiallyReceived. L2 has received 2 of 2, giving
		// Received. L3 has no receipt lines, giving Shipped.
		API.answer("getReceiptLineList.1", "<ReceiptLineList TotalNumberOfRecords='1'><ReceiptLine ShipmentLineKey='L1' Quantity='1'/></ReceiptLineList>");
		API.answer("getReceiptLineList.2", "<ReceiptLineList TotalNumberOfRecords='1'><ReceiptLine ShipmentLineKey='L2' Quantity='2'/></ReceiptLineList>");
		API.answer("getReceiptLineList.3", "<ReceiptLineList TotalNumberOfRecords='0'/>");
	}

	@Test
	public void transferOrdersListTheirContainersWithTheReceiptStatusInBatches() throws Exception {
		Document result = run(env, TOGoodsReceiptCustomAPI.class, "getTransferOrderList", "<Order DocumentType='0006'/>", "BATCH_SIZE=2");
		assertEquals("PartiallyReceived", attr(result, "//Order[@OrderNo='T1']/Containers/Container/@ExtnContainerStatusByOrder"));
		assertEquals("Received", attr(result, "//Order[@OrderNo='T2']/Containers/Container/@ExtnContainerStatusByOrder"));
		assertEquals("Shipped", attr(result, "//Order[@OrderNo='T3']/Containers/Container/@ExtnContainerStatusByOrder"));
		List<StubApi.Call> containerCalls = API.getCalls("getShipmentContainerList");
		assertEquals(2, containerCalls.size());
		// The first container query carries one Exp per order in its batch, which is 2 here.
		assertEquals("2", attr(containerCalls.get(0).input, "count(//Exp)"));
		// name() returns the attribute's name only if the template contains it, so these checks
		// prove the templates request OrderNo and ShipmentLineKey.
		assertEquals("OrderNo", attr(onlyCall("getOrderList").template, "name(//Order/@OrderNo)"));
		assertEquals("ShipmentLineKey", attr(containerCalls.get(0).template, "name(//ShipmentLine/@ShipmentLineKey)"));
	}

	@Test
	public void searchBySalesOrderListsItsTransferOrders() throws Exception {
		// The first lookup turns SalesOrderNo into the sales header key SO1, and the second lists
		// the transfer orders chained from it.
		API.answer("getOrderList.1", "<OrderList><Order OrderHeaderKey='SO1'/></OrderList>");
		API.answer("getOrderList.2", "<OrderList><Order OrderNo='T1'/></OrderList>");
		Document result = run(env, TOGoodsReceiptCustomAPI.class, "searchTransferOrders", "<Order SalesOrderNo='O1' ReceivingNode='S1'/>");
		// The container and receipt answers from answers() still apply, so T1 comes back
		// PartiallyReceived.
		assertEquals("PartiallyReceived", attr(result, "//Order[@OrderNo='T1']/Containers/Container/@ExtnContainerStatusByOrder"));
		List<StubApi.Call> orderLists = API.getCalls("getOrderList");
		assertEquals("O1", attr(orderLists.get(0).input, "/Order/@OrderNo"));
		assertEquals("OrderHeaderKey", attr(orderLists.get(0).template, "name(//Order/@OrderHeaderKey)"));
		assertEquals("SO1", attr(orderLists.get(1).input, "/Order/OrderLine/@ChainedFromOrderHeaderKey"));
	}

	@Test
	public void searchByTransferOrderAndItsRefusals() throws Exception {
		API.answer("getOrderList", "<OrderList><Order OrderNo='T9'/></OrderList>");
		assertEquals("T9", attr(run(env, TOGoodsReceiptCustomAPI.class, "searchTransferOrders",
				"<Order TransferOrderNo='T9' ReceivingNode='S1'/>"), "/OrderList/Order/@OrderNo"));
		// The receiving node is passed as a line-level filter on the transfer order query.
		assertEquals("S1", attr(onlyCall("getOrderList").input, "/Order/OrderLine/@ReceivingNode"));
		// A missing ReceivingNode or a missing order number each make the handler throw
		// YFSException; the empty catch is the passing path.
		for (String input : new String[] { "<Order TransferOrderNo='T9'/>", "<Order ReceivingNode='S1'/>" }) {
			try {
				run(env, TOGoodsReceiptCustomAPI.class, "searchTransferOrders", input);
				fail("expected a refusal of " + input);
			} catch (YFSException expected) {
			}
		}
		API.answer("getOrderList", "<OrderList/>");
		// When the sales order lookup finds nothing, the handler returns null.
		assertNull(run(env, TOGoodsReceiptCustomAPI.class, "searchTransferOrders", "<Order SalesOrderNo='none' ReceivingNode='S1'/>"));
	}
}
