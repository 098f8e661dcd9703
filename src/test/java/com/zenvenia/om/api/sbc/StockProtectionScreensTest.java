/*
 * Checks the stock protection screen APIs, which list safety factors through multiApi and then add
 * display fields taken from other lookups. Every test starts from one ship node, S1 in GB, and one
 * category, C1, described as Coats, so each added description and country can be traced to those
 * answers. Where a method makes two multiApi calls, the .1 and .2 answers feed them in order, with
 * the node list first and the country list second.
 */
package com.zenvenia.om.api.sbc;

import static com.zenvenia.om.HostRun.API;
import static com.zenvenia.om.HostRun.attr;
import static com.zenvenia.om.HostRun.call;
import static com.zenvenia.om.HostRun.run;
import static org.junit.Assert.assertEquals;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.w3c.dom.Document;

import stubs.StubApi;
import stubs.StubEnvironment;

public class StockProtectionScreensTest {

	private final StubEnvironment env = new StubEnvironment("admin", "test");

	@Before
	public void reset() {
		API.reset();
		API.answer("getShipNodeList", "<ShipNodeList><ShipNode ShipNode='S1'><ShipNodePersonInfo Country='GB'/></ShipNode></ShipNodeList>");
		API.answer("getCategoryList", "<CategoryList><Category CategoryID='C1' Description='Coats'/></CategoryList>");
	}

	/**
	 * Wraps one element with the given attributes in the list-inside-Output shape of a multiApi
	 * answer, tagging the API with its name.
	 */
	private static String sf(String api, String list, String element, String attributes) {
		return "<MultiApi><API Name='" + api + "'><Output><" + list + "><" + element + " " + attributes + "/></" + list + "></Output></API></MultiApi>";
	}

	@Test
	public void storesOfADistributionGroupCarryTheirNamesAndCountries() throws Exception {
		// Two stores: S1 in GB and S2 in FR.
		API.answer("getOrganizationList", "<OrganizationList><Organization OrganizationCode='S1' OrganizationName='Leeds'>"
				+ "<CorporatePersonInfo Country='GB'/></Organization><Organization OrganizationCode='S2' OrganizationName='Paris'>"
				+ "<CorporatePersonInfo Country='FR'/></Organization></OrganizationList>");
		// Only S2 is in the group, so the name and country added to the group row come from the FR
		// store.
		API.answer("getDistributionList", "<ItemShipNodeList><ItemShipNode ShipnodeKey='S2' Priority='1'/></ItemShipNodeList>");
		API.answer("getCommonCodeList", "<CommonCodeList><CommonCode CodeValue='GB'/></CommonCodeList>");
		Document result = run(env, ManageDG.class, "getStoresInDG", "<ItemShipNode DistributionRuleID='DG1'/>");
		// The DistributionRuleID from the input is sent as DistributionRuleId.
		assertEquals("DG1", attr(API.getCalls("getDistributionList").get(0).input, "/ItemShipNode/@DistributionRuleId"));
		// The display name is the organization name followed by its code in brackets.
		assertEquals("Paris (S2)", attr(result, "//getDistributionListOutput/ItemShipNode/@OrganizationName"));
		assertEquals("FR", attr(result, "//getDistributionListOutput/ItemShipNode/@Country"));
		// The result also carries the raw organization list and common code answers, each under an
		// element named for its API.
		assertEquals("2", attr(result, "count(//getOrganizationListOutput/Organization)"));
		assertEquals("GB", attr(result, "//getCommonCodeListOutput/CommonCode/@CodeValue"));
	}

	@Test
	public void nodeCategoryFactorsShowDescriptionCountryAndCountryProtection() throws Exception {
		// The node factor listing is answered first.
		API.answer("multiApi.1", sf("getNodeCategorySafetyFactorList", "NodeCategorySafetyFactorList", "NodeCategorySafetyFactor",
				"ShipNode='S1' Category='C1'"));
		// The country factor for the same category is answered second, with SafetyQuantity 7.
		API.answer("multiApi.2", sf("getCountryCategorySafetyFactorList", "CountryCategorySafetyFactorList", "CountryCategorySafetyFactor",
				"CountryCode='GB' Category='C1' SafetyQuantity='7'"));
		Document result = run(env, StockProtectionRestrictionAPI.class, "getNodeCategorySafetyFactorList",
				"<NodeCategorySafetyFactor ShipNode='S1' Category='C1'/>");
		// Description comes from the category list, Country from S1's address, and
		// CountryProtection from the country factor's quantity.
		assertEquals("Coats", attr(result, "//NodeCategorySafetyFactor/@Description"));
		assertEquals("GB", attr(result, "//NodeCategorySafetyFactor/@Country"));
		assertEquals("7", attr(result, "//NodeCategorySafetyFactor/@CountryProtection"));
		// The country lookup is made with the country found for S1.
		assertEquals("GB", attr(API.getCalls("multiApi").get(1).input, "//CountryCategorySafetyFactor/@CountryCode"));
	}

	@Test
	public void countryCategoryAndItemFactorsAreListed() throws Exception {
		API.answer("multiApi", sf("getCountryCategorySafetyFactorList", "CountryCategorySafetyFactorList", "CountryCategorySafetyFactor",
				"CountryCode='GB' Category='C1'"));
		assertEquals("Coats", attr(run(env, StockProtectionRestrictionAPI.class, "getCountryCategorySafetyFactorList",
				"<CountryCategorySafetyFactor CountryCode='GB'/>"), "//CountryCategorySafetyFactor/@Description"));
		// Replaces the plain answer so the second method sees an item factor.
		API.answer("multiApi", sf("getCountryItemSafetyFactorList", "CountryItemSafetyFactorList", "CountryItemSafetyFactor",
				"CountryCode='GB' ItemID='I1'"));
		assertEquals("I1", attr(run(env, StockProtectionRestrictionAPI.class, "getCountryItemSafetyFactorList",
				"<CountryItemSafetyFactor CountryCode='GB' ItemID='I1'/>"), "//CountryItemSafetyFactor/@ItemID"));
	}

	@Test
	public void nodeItemFactorsShowTheCountryAndItsRestriction() throws Exception {
		API.answer("multiApi.1", sf("getNodeItemSafetyFactorList", "NodeItemSafetyFactorList", "NodeItemSafetyFactor", "ShipNode='S1' ItemID='I1'"));
		API.answer("multiApi.2", sf("getCountryItemSafetyFactorList", "CountryItemSafetyFactorList", "CountryItemSafetyFactor",
				"CountryCode='GB' ItemID='I1' Restricted='Y'"));
		Document result = run(env, StockProtectionRestrictionAPI.class, "getNodeItemSafetyFactorList", "<NodeItemSafetyFactor ShipNode='S1'/>");
		assertEquals("GB", attr(result, "//NodeItemSafetyFactor/@Country"));
		// CountryRestriction copies Restricted from the country item factor for S1's country.
		assertEquals("Y", attr(result, "//NodeItemSafetyFactor/@CountryRestriction"));
	}

	@Test
	public void itemFactorsAreCreatedForEachListedItem() throws Exception {
		// Two items listed under ItemID become two creates.
		call(env, StockProtectionRestrictionAPI.class, "createCountryItemSafetyFactor", "<CountryItemSafetyFactor CountryCode='GB' "
				+ "Restricted='Y'><ItemID><Item ItemID='I1'/><Item ItemID='I2'/></ItemID></CountryItemSafetyFactor>");
		call(env, StockProtectionRestrictionAPI.class, "createNodeItemSafetyFactor", "<NodeItemSafetyFactor ShipNode='S1' "
				+ "Restricted='N'><ItemID><Item ItemID='I3'/></ItemID></NodeItemSafetyFactor>");
		List<StubApi.Call> creates = API.getCalls("multiApi");
		// Two country creates plus one node create, each made as its own multiApi call.
		assertEquals(3, creates.size());
		assertEquals("I2", attr(creates.get(1).input, "//CountryItemSafetyFactor/@ItemID"));
		assertEquals("createNodeItemSafetyFactor", attr(creates.get(2).input, "//API/@Name"));
		// The ship node from the input is copied onto the node item create.
		assertEquals("S1", attr(creates.get(2).input, "//NodeItemSafetyFactor/@ShipNode"));
	}
}
