/*
 * Tests StockProtectionAPIUtils against the stub environment's database connection and the shared
 * API stub. The delete-all test seeds each of four safety-factor tables with two rows through
 * plain SQL. It then checks the before and after counts the handler reports. The activity test
 * feeds a multiApi output with one node-item change and one country-item change. It shows how
 * these expand into inventory activity triggers split into chunks.
 */
package com.zenvenia.om.api;

import static com.zenvenia.om.HostRun.API;
import static com.zenvenia.om.HostRun.attr;
import static com.zenvenia.om.HostRun.run;
import static org.junit.Assert.assertEquals;

import java.sql.Statement;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.w3c.dom.Document;

import stubs.StubApi;
import stubs.StubEnvironment;

public class StockProtectionAPIUtilsTest {

	private final StubEnvironment env = new StubEnvironment("admin", "test");

	@Before
	public void reset() {
		API.reset();
	}

	@Test
	public void deleteAllEmptiesEachSafetyFactorTableAndCountsItsRows() throws Exception {
		// Each row holds the handler method, the table it empties, and that table's key column,
		// which the insert below fills.
		String[][] tables = { { "deleteAllNodeItemStockProtection", "EXTN_NODE_ITEM_SF", "NODE_ITEM_SF_KEY" },
				{ "deleteAllCountryItemStockProtection", "EXTN_CTRY_ITEM_SF", "CTRY_ITEM_SF_KEY" },
				{ "deleteAllNodeCategoryStockProtection", "EXTN_NODE_CTGRY_SF", "NODE_CTGRY_SF_KEY" },
				{ "deleteAllCountryCategoryStockProtection", "EXTN_CTRY_CTGRY_SF", "CTRY_CTGRY_SF_KEY" } };
		for (String[] table : tables) {
			try (Statement statement = env.getDBConnection().createStatement()) {
				// Two rows are inserted just before each handler runs, so the expected "before"
				// count is always 2. The try-with-resources closes the statement.
				statement.executeUpdate("INSERT INTO " + table[1] + " (" + table[2] + ") VALUES ('" + table[1] + "1'), ('" + table[1] + "2')");
			}
			Document result = run(env, StockProtectionAPIUtils.class, table[0], "<Delete/>");
			// The method name is the assertion message, so a failure names the table that went
			// wrong.
			assertEquals(table[0], "2", attr(result, "/Delete/@NoOfRecordsBeforeDeletion"));
			assertEquals(table[0], "0", attr(result, "/Delete/@NoOfRecordsAfterDeletion"));
		}
	}

	@Test
	public void safetyFactorChangesTriggerActivitiesForTheirNodesAndItemsInChunks() throws Exception {
		// These three organisations are what the country-item change expands into, one activity
		// per node.
		API.answer("getOrganizationList", "<OrganizationList><Organization OrganizationCode='S1'/><Organization OrganizationCode='S2'/>"
				+ "<Organization OrganizationCode='S3'/></OrganizationList>");
		run(env, StockProtectionAPIUtils.class, "manageProtectionAndRestriction", "<MultiApi>"
				+ "<API Name='createNodeItemSafetyFactor'><Output><NodeItemSafetyFactor ShipNode='S9' ItemID='I1'/></Output></API>"
				+ "<API Name='changeCountryItemSafetyFactor'><Output><CountryItemSafetyFactor CountryCode='GB' ItemID='I2'/></Output></API>"
				+ "</MultiApi>", "TRIGGER_RTAM_FOR_PROTECTION_RESTRICTION=Y", "TRIGGER_RTAM_FOR_NODE_SKU=Y", "TRIGGER_RTAM_FOR_COUNTRY_SKU=Y",
				"INVENTORY_ACTIVITY_ENTRIES_PER_CALL=2");
		List<StubApi.Call> triggers = API.getCalls("TriggerInventoryActivity_Sync");
		// Four activities result: S9/I1 from the node-item change, then S1, S2 and S3 with I2 from
		// country GB. With two entries per call, the node-item activity goes alone and the country
		// ones split 2 + 1, giving three calls.
		assertEquals(3, triggers.size());
		assertEquals("S9", attr(triggers.get(0).input, "//InventoryActivity/@Node"));
		assertEquals("2", attr(triggers.get(1).input, "count(//InventoryActivity)"));
		assertEquals("S3", attr(triggers.get(2).input, "//InventoryActivity/@Node"));
		assertEquals("I2", attr(triggers.get(2).input, "//InventoryActivity/@ItemID"));
	}
}
