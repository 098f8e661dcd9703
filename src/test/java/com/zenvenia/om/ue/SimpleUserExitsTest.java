/*
 * Drives user exits through HostRun: each test passes an implementing class, a method name, input
 * XML and optional KEY=VALUE properties to run or call, then reads the result with XPath through
 * attr. Host API calls made by an exit go to the static API stub, which tests prime with answer
 * and inspect through getCalls and onlyCall.
 */
package com.zenvenia.om.ue;

import static com.zenvenia.om.HostRun.API;
import static com.zenvenia.om.HostRun.attr;
import static com.zenvenia.om.HostRun.call;
import static com.zenvenia.om.HostRun.onlyCall;
import static com.zenvenia.om.HostRun.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import org.junit.Before;
import org.junit.Test;
import org.w3c.dom.Document;

import com.yantra.yfs.japi.YFSException;

import stubs.StubEnvironment;

public class SimpleUserExitsTest {

	/**
	 * JUnit builds a new test instance per test method, so each test gets its own environment.
	 */
	private final StubEnvironment env = new StubEnvironment("admin", "test");

	@Before
	public void reset() {
		// API is static and shared by every test; without this, answers and recorded calls from an
		// earlier test would remain, and indexes such as get(1) below would point at the wrong
		// call.
		API.reset();
	}

	@Test
	public void externalCostRejectsTheConfiguredNodes() throws Exception {
		Document result = run(env, GetExternalCostUEImpl.class, "getExternalCostForOptions", "<Promise><PromiseLines><PromiseLine>"
				+ "<PossibleAssignments><Assignment ShipNode='DC1'/><Assignment ShipNode='S1'/></PossibleAssignments></PromiseLine>"
				+ "</PromiseLines></Promise>", "NODES_TO_REJECT=DC1,DC2");
		// DC1 is listed in NODES_TO_REJECT and is marked Y, while S1 is not listed and is expected
		// to carry no RejectChoice; DC2 is listed but absent from the input.
		assertEquals("Y", attr(result, "//Assignment[@ShipNode='DC1']/@RejectChoice"));
		assertEquals("", attr(result, "//Assignment[@ShipNode='S1']/@RejectChoice"));
	}

	@Test
	public void sourcedFromNodesAssignTheConfiguredNodeToEachLine() throws Exception {
		Document result = run(env, GetSourcedFromNodesExternallyUEImpl.class, "getSourcedFromNodesExternally",
				"<Promise><PromiseLines><PromiseLine LineId='1'/><PromiseLine LineId='2'/></PromiseLines></Promise>", "SHIPNODE_TO_ASSIGN=DC9");
		assertEquals("2", attr(result, "count(//PromiseLine/ShipNodes/ShipNode[@ShipNode='DC9'])"));
	}

	@Test
	public void routingRejectsShipmentsFromTheConfiguredNodes() throws Exception {
		Document result = run(env, ProcessRoutingUEImpl.class, "processRoutingExternally",
				"<PromiseShipments><PromiseShipment ShipNode='DC1'/><PromiseShipment ShipNode='S1'/></PromiseShipments>", "NODES_TO_REJECT=DC1");
		assertEquals("true", attr(result, "//PromiseShipment[@ShipNode='DC1']/@RejectShipment"));
		assertEquals("", attr(result, "//PromiseShipment[@ShipNode='S1']/@RejectShipment"));
	}

	@Test
	public void lineTaxIsRecalculatedFromTheUnitTaxForTheNewQuantity() throws Exception {
		// VAT's reference3 of 5.5 times the orderedQty of 2 gives the expected 11.0; DUTY's
		// reference3 is empty, so its 7 is expected back as 7.0, and the line tax of 30 is
		// expected unchanged.
		Object result = call(env, LineTaxRecalculationUEImpl.class, "recalculateLineTax", "<LineTax tax='30' orderedQty='2'>"
				+ "<TaxBreakup taxName='VAT' tax='30' reference3='5.5'/><TaxBreakup taxName='DUTY' tax='7' reference3=''/></LineTax>");
		// call returns the method's raw result, here XML text, so it is parsed before XPath can be
		// applied.
		Document out = com.zenvenia.om.HostRun.xml((String) result);
		assertEquals("11.0", attr(out, "//TaxBreakup[@taxName='VAT']/@tax"));
		assertEquals("7.0", attr(out, "//TaxBreakup[@taxName='DUTY']/@tax"));
		assertEquals("30.0", attr(out, "/TaxOutput/@tax"));
	}

	@Test
	public void monitoringGroupsFollowTheProductClass() throws Exception {
		String item = "<InventoryItem ItemID='I1' ProductClass='%s'><EnterpriseLevelMonitoringDGList><EnterpriseLevelMonitoringDG "
				+ "DistributionRuleId='WEB_US_TOTAL' OrganizationCode='ZEN'/></EnterpriseLevelMonitoringDGList><NodeLevelMonitoringDGList>"
				+ "<NodeLevelMonitoringDG DistributionRuleId='N1'/></NodeLevelMonitoringDGList></InventoryItem>";
		// With the GLOBAL class, G1 and G2 are expected as the only enterprise-level groups and
		// every node-level group is expected gone.
		Document global = run(env, GetOverriddenDGForItemUEImpl.class, "getOverriddenDGForItem", String.format(item, "GLOBAL"),
				"DG_TO_ADD_FOR_GLOBAL_PRODUCT_CLASS=G1,G2");
		assertEquals("G1,G2", String.join(",", com.zenvenia.om.common.GeneralUtils.extractAttributeValues(global,
				"//EnterpriseLevelMonitoringDG", "DistributionRuleId")));
		assertEquals("0", attr(global, "count(//NodeLevelMonitoringDG)"));
		// DAMAGED with no properties is expected to leave no enterprise-level groups.
		Document other = run(env, GetOverriddenDGForItemUEImpl.class, "getOverriddenDGForItem", String.format(item, "DAMAGED"));
		assertEquals("0", attr(other, "count(//EnterpriseLevelMonitoringDG)"));
		// With an empty class the expected list is WEB_US_TOTAL then WEB_US_HUB, not the
		// configured WEB_CN_TOTAL; the join checks order as well as members.
		Document blank = run(env, GetOverriddenDGForItemUEImpl.class, "getOverriddenDGForItem", String.format(item, ""),
				"DG_TO_ADD_FOR_TOTAL_AVAILABILITY=WEB_US_TOTAL,WEB_CN_TOTAL");
		assertEquals("WEB_US_TOTAL,WEB_US_HUB", String.join(",", com.zenvenia.om.common.GeneralUtils.extractAttributeValues(blank,
				"//EnterpriseLevelMonitoringDG", "DistributionRuleId")));
	}

	@Test
	public void sourcingCorrectionsDropTheExcludedNodes() throws Exception {
		Document result = run(env, SourcingCorrectionsUEImpl.class, "getSourcingCorrections", "<Promise><PromiseLines><PromiseLine LineId='1'>"
				+ "<SourcingRuleHeader><SourcingRuleDetails><SourcingRuleDetail SeqNo='1'><ShipNodes><ShipNode ShipNode='ZEM01'/>"
				+ "<ShipNode ShipNode='DC1'/><ShipNode ShipNode='ZUK02'/></ShipNodes></SourcingRuleDetail></SourcingRuleDetails>"
				+ "</SourcingRuleHeader></PromiseLine></PromiseLines></Promise>");
		assertEquals("DC1", attr(result, "//PromiseLine[@LineId='1']//ShipNode/@ShipNode"));
		// A count of 1 proves ZEM01 and ZUK02 were both removed, not just that DC1 comes first.
		assertEquals("1", attr(result, "count(//ShipNode)"));
	}

	@Test
	public void returnOrderTakesTheSalesOrderSource() throws Exception {
		API.answer("getOrderList", "<OrderList><Order><Extn OrderSource='web_uk'/></Order></OrderList>");
		Document result = run(env, VerifyROConfirmationUEImpl.class, "verifyReturnOrderConfirmation", "<Order OrderNo='R1' "
				+ "DocumentType='0003' EnterpriseCode='ZEN'><OrderLines><OrderLine DerivedFromOrderHeaderKey='SO1'/></OrderLines></Order>");
		assertEquals("web_uk", attr(result, "/Order/Extn/@OrderSource"));
		// onlyCall expects exactly one changeOrder so far, carrying the OrderSource taken from the
		// getOrderList answer.
		assertEquals("web_uk", attr(onlyCall("changeOrder").input, "/Order/Extn/@OrderSource"));
		Document withExtn = run(env, VerifyROConfirmationUEImpl.class, "verifyReturnOrderConfirmation", "<Order OrderNo='R2' "
				+ "DocumentType='0003' EnterpriseCode='ZEN'><Extn/><OrderLines><OrderLine DerivedFromOrderHeaderKey='SO1'/></OrderLines></Order>");
		// The input already has an Extn, so a count of 1 shows the exit fills it rather than
		// adding a second; its changeOrder is the second recorded since the reset, index 1.
		assertEquals("1", attr(withExtn, "count(/Order/Extn)"));
		assertEquals("web_uk", attr(API.getCalls("changeOrder").get(1).input, "/Order/Extn/@OrderSource"));
		assertNull(call(env, VerifyROConfirmationUEImpl.class, "verifyOrderConfirmation", "<Order/>"));
		try {
			// A return line without DerivedFromOrderHeaderKey is expected to throw YFSException;
			// the empty catch lets the test pass.
			run(env, VerifyROConfirmationUEImpl.class, "verifyReturnOrderConfirmation", "<Order><OrderLines><OrderLine/></OrderLines></Order>");
			fail("expected a return without a sales order to be refused");
		} catch (YFSException expected) {
		}
	}
}
