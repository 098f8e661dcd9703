/*
 * Drives the stock-protection upload with an Items list and checks which inner APIs are sent
 * through multiApi and how many messages reach StockProtectionQueue. Answers keyed multiApi.n line
 * up with the nth multiApi call in the expected sequence.
 */
package com.zenvenia.om.api.appconsole;

import static com.zenvenia.om.HostRun.API;
import static com.zenvenia.om.HostRun.attr;
import static com.zenvenia.om.HostRun.call;
import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import stubs.StubApi;
import stubs.StubEnvironment;

public class ManageUploadStockProtectionTest {

	private final StubEnvironment env = new StubEnvironment("admin", "test");

	@Before
	public void answers() {
		API.reset();
	}

	/**
	 * Collects the Name of the API wrapped in each recorded multiApi call, in call order.
	 */
	private List<String> apiNames() {
		List<String> names = new ArrayList<String>();
		for (StubApi.Call call : API.getCalls("multiApi")) {
			names.add(attr(call.input, "/MultiApi/API/@Name"));
		}
		return names;
	}

	@Test
	public void countryRowsAreDeletedChangedOrCreatedAndQueuedWhileUnknownSkusAreSkipped() throws Exception {
		String found = "<MultiApi><API><Output><ItemList><Item ItemID='X'/></ItemList><CountryItemSafetyFactorList>"
				+ "<CountryItemSafetyFactor CountryCode='GB'/></CountryItemSafetyFactorList></Output></API></MultiApi>";
		// Calls 1, 2, 4, 5 and 8 find an item and an existing GB factor; call 7 returns an empty
		// ItemList for the UNKNOWN SKU and call 9 an empty factor list for SKU C, leaving calls 3,
		// 6 and 10 for the delete, change and create.
		API.answer("multiApi.1", found);
		API.answer("multiApi.2", found);
		API.answer("multiApi.4", found);
		API.answer("multiApi.5", found);
		API.answer("multiApi.7", "<MultiApi><API><Output><ItemList/></Output></API></MultiApi>");
		API.answer("multiApi.8", found);
		API.answer("multiApi.9", "<MultiApi><API><Output><CountryItemSafetyFactorList/></Output></API></MultiApi>");
		call(env, ManageUploadStockProtection.class, "executeCountryItemStockProtection", "<Items>"
				+ "<Item CountryCode='GB' SKU='A' Restricted='Y' SafetyQuantity='1' Delete='Y'/>"
				+ "<Item CountryCode='GB' SKU='B' Restricted='N' SafetyQuantity='2' Delete='N'/>"
				+ "<Item CountryCode='GB' SKU='UNKNOWN' Restricted='N' SafetyQuantity='2' Delete='N'/>"
				+ "<Item CountryCode='GB' SKU='C' Restricted='N' SafetyQuantity='3' Delete='N'/></Items>");
		// A has a factor and Delete='Y', so it is deleted; B has one and is changed; UNKNOWN stops
		// after its item lookup; C has none and is created.
		assertEquals("[getItemList, getCountryItemSafetyFactorList, deleteCountryItemSafetyFactor, getItemList, "
				+ "getCountryItemSafetyFactorList, changeCountryItemSafetyFactor, getItemList, getItemList, "
				+ "getCountryItemSafetyFactorList, createCountryItemSafetyFactor]", apiNames().toString());
		// One queue message for each row written (A, B and C) and none for the skipped SKU.
		assertEquals(3, API.getCalls("StockProtectionQueue").size());
	}

	@Test
	public void nodeRowsAreCreatedWhenNoFactorExists() throws Exception {
		// Only the item lookup is answered; no answer is registered for the factor lookup, and a
		// create is expected to follow.
		API.answer("multiApi.1", "<MultiApi><API><Output><ItemList><Item ItemID='A'/></ItemList></Output></API></MultiApi>");
		call(env, ManageUploadStockProtection.class, "executeNodeItemStockProtection",
				"<Items><Item StoreCode='S1' SKU='A' Restricted='N' SafetyQuantity='4' Delete='N'/></Items>");
		assertEquals("[getItemList, getNodeItemSafetyFactorList, createNodeItemSafetyFactor]", apiNames().toString());
		// The third multiApi call is the create, carrying the upload's SafetyQuantity unchanged.
		assertEquals("4", attr(API.getCalls("multiApi").get(2).input, "//NodeItemSafetyFactor/@SafetyQuantity"));
		assertEquals(1, API.getCalls("StockProtectionQueue").size());
	}
}
