/*
 * Checks how the supply correction exit lowers store supply through restriction and protection
 * rules, using one item with four supplies and host answers primed before each test. The answers
 * place stores S1, S2 and S3 in GB, FR and DE with DC1 as a DC, restrict S1 for the item, and
 * protect 3 for EUROPE on L4COATS and 5 for FR on OUTERWEAR, both of which the item answer
 * carries. Tests vary the Items attributes, the RTAM_CONTEXT transaction object and the
 * STOCK_PROTECTION_MODE property.
 */
package com.zenvenia.om.ue;

import static com.zenvenia.om.HostRun.API;
import static com.zenvenia.om.HostRun.attr;
import static com.zenvenia.om.HostRun.run;
import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;
import org.w3c.dom.Document;

import stubs.StubEnvironment;

public class SupplyCorrectionUEImplTest {

	/**
	 * %s takes attributes for the Items root, such as an OrderReference; an empty string leaves
	 * the root bare.
	 */
	private static final String SUPPLIES = "<Items %s><Item ItemID='12345678' UnitOfMeasure='EACH' OrganizationCode='ZEN'><Supplies>"
			+ "<Supply ShipNode='S1' SupplyType='ONHAND' Quantity='10'/><Supply ShipNode='S2' SupplyType='ONHAND' Quantity='10'/>"
			+ "<Supply ShipNode='S3' SupplyType='ONHAND' Quantity='2'/><Supply ShipNode='DC1' SupplyType='ONHAND' Quantity='10'/>"
			+ "</Supplies></Item></Items>";
	/**
	 * Only Store nodes are corrected; EUROPE_1 and EUROPE_2 together list GB, DE and FR for the
	 * EUROPE code that getCommonCodeList returns.
	 */
	private static final String[] CURRENT = { "NODE_TYPES_TO_CORRECT=Store", "EUROPE_1=GB,DE", "EUROPE_2=FR" };
	private final StubEnvironment env = new StubEnvironment("admin", "test");

	@Before
	public void answers() {
		// Resetting the static API before priming keeps each test's answers and recorded calls its
		// own.
		API.reset();
		API.answer("getCommonCodeList", "<CommonCodeList><CommonCode CodeValue='EUROPE'/></CommonCodeList>");
		API.answer("getItemList", "<ItemList><Item ItemID='12345678'><ClassificationCodes CommodityCode='L4COATS'/><ItemAliasList>"
				+ "<ItemAlias AliasName='Classification1' AliasValue='OUTERWEAR'/></ItemAliasList></Item></ItemList>");
		API.answer("GetProtectionRestrictionRuleList", "<ExtnProtectionRestrictionRuleList>"
				+ "<ExtnProtectionRestrictionRule ShipNode='S1' RuleType='RESTRICTION' ItemID='12345678'/>"
				+ "<ExtnProtectionRestrictionRule Region='EUROPE' RuleType='PROTECTION' Quantity='3' L4Name='L4COATS'/>"
				+ "<ExtnProtectionRestrictionRule Country='FR' RuleType='PROTECTION' Quantity='5' Classification='OUTERWEAR'/>"
				+ "</ExtnProtectionRestrictionRuleList>");
		API.answer("getShipNodeList", "<ShipNodeList><ShipNode ShipNode='S1' NodeType='Store' OwnerKey='ZEN'><ShipNodePersonInfo Country='GB'/>"
				+ "</ShipNode><ShipNode ShipNode='S2' NodeType='Store' OwnerKey='ZEN'><ShipNodePersonInfo Country='FR'/></ShipNode>"
				+ "<ShipNode ShipNode='S3' NodeType='Store' OwnerKey='ZEN'><ShipNodePersonInfo Country='DE'/></ShipNode>"
				+ "<ShipNode ShipNode='DC1' NodeType='DC' OwnerKey='ZEN'><ShipNodePersonInfo Country='GB'/></ShipNode></ShipNodeList>");
	}

	private Document correct(String itemsAttributes, String... properties) throws Exception {
		return run(env, SupplyCorrectionUEImpl.class, "getSupplyCorrections", String.format(SUPPLIES, itemsAttributes), properties);
	}

	private static String quantity(Document result, String node) {
		return attr(result, "//Supply[@ShipNode='" + node + "']/@Quantity");
	}

	@Test
	public void rulesRestrictAndProtectStoreSupply() throws Exception {
		Document result = correct("", CURRENT);
		// S1 is restricted to 0; S2 has 10 minus the FR protection of 5, giving 5, so the EUROPE 3
		// is not also taken off (that would give 2); S3 has only 2 against EUROPE's 3 and is
		// expected at 0, not negative; DC1 is no Store and keeps 10.
		assertEquals("0", quantity(result, "S1"));
		assertEquals("5", quantity(result, "S2"));
		assertEquals("0", quantity(result, "S3"));
		assertEquals("10", quantity(result, "DC1"));
		assertEquals("10", attr(result, "//Supply[@ShipNode='S2']/@ExtnOriginalQuantity"));
		// The first getShipNodeList must ask for the node's Country in its template, since country
		// decides which rules match.
		assertEquals("Country", attr(API.getCalls("getShipNodeList").get(0).template, "name(//ShipNode/ShipNodePersonInfo/@Country)"));
	}

	@Test
	public void orderFulfilmentIsOnlyRestrictedAndStoreStockLookupIsNeither() throws Exception {
		// An OrderReference on Items is expected to keep the S1 restriction but skip protection,
		// so S2 stays 10.
		Document order = correct("OrderReference='O1'", CURRENT);
		assertEquals("0", quantity(order, "S1"));
		assertEquals("10", quantity(order, "S2"));
		// The transaction object stays on this test's environment, so the next run is a store
		// stock lookup where even the S1 restriction is expected not to apply.
		env.setTxnObject("RTAM_CONTEXT", "STORE_STOCK_LOOKUP");
		Document lookup = correct("", CURRENT);
		assertEquals("10", quantity(lookup, "S1"));
	}

	@Test
	public void legacyModeUsesTheSafetyFactors() throws Exception {
		API.answer("getOrganizationList.1", "<OrganizationList><Organization><Node NodeType='Store'/><CorporatePersonInfo Country='GB'/>"
				+ "</Organization></OrganizationList>");
		API.answer("getOrganizationList.2", "<OrganizationList><Organization><Node NodeType='Store'/><CorporatePersonInfo Country='FR'/>"
				+ "</Organization></OrganizationList>");
		API.answer("getOrganizationList.3", "<OrganizationList><Organization><Node NodeType='Store'/><CorporatePersonInfo Country='DE'/>"
				+ "</Organization></OrganizationList>");
		API.answer("getOrganizationList.4", "<OrganizationList><Organization><Node NodeType='DC'/></Organization></OrganizationList>");
		API.answer("multiApi", "<MultiApi><API><Output><NodeItemSafetyFactor ShipNode='S1' SafetyQuantity='4'/>"
				+ "<CountryItemSafetyFactor CountryCode='FR' Restricted='Y'/><CountryCategorySafetyFactor CountryCode='DE' SafetyQuantity='5'/>"
				+ "</Output></API></MultiApi>");
		Document result = correct("", "STOCK_PROTECTION_MODE=LEGACY", "NODE_TYPES_TO_CORRECT=Store");
		// S1 has 10 minus its safety quantity of 4, giving 6; FR is restricted, so S2 is 0; S3 has
		// 2 against DE's 5 and is expected at 0, with its original 2 kept as ExtnOriginalQuantity.
		assertEquals("6", quantity(result, "S1"));
		assertEquals("0", quantity(result, "S2"));
		assertEquals("0", quantity(result, "S3"));
		assertEquals("10", quantity(result, "DC1"));
		assertEquals("2", attr(result, "//Supply[@ShipNode='S3']/@ExtnOriginalQuantity"));
	}
}
