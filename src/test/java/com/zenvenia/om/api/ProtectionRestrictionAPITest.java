/*
 * Checks how ProtectionRestrictionAPI turns a rule change or an item change into
 * TriggerInventoryActivity_Sync calls of at most BATCH_SIZE inventory activities each. The @Before
 * answers supply three items, one ship node found for the country, and supply at three nodes.
 * batchSizes reads the activity count of every trigger call in order, so a test checks both the
 * total and how it was split.
 */
package com.zenvenia.om.api;

import static com.zenvenia.om.HostRun.API;
import static com.zenvenia.om.HostRun.attr;
import static com.zenvenia.om.HostRun.run;
import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import stubs.StubApi;
import stubs.StubEnvironment;

public class ProtectionRestrictionAPITest {

	private final StubEnvironment env = new StubEnvironment("admin", "test");

	@Before
	public void answers() {
		API.reset();
		// Provides three items, ship node S2 from the country lookup, and supply at S1, S2 and S9.
		API.answer("getItemList", "<ItemList><Item ItemID='I1'/><Item ItemID='I2'/><Item ItemID='I3'/></ItemList>");
		API.answer("getShipNodeList", "<ShipNodeList><ShipNode ShipNode='S2'/></ShipNodeList>");
		API.answer("getInventorySupply", "<Item><Supplies><InventorySupply ShipNode='S1'/><InventorySupply ShipNode='S2'/>"
				+ "<InventorySupply ShipNode='S9'/></Supplies></Item>");
	}

	/**
	 * Collects one entry per trigger call in call order, each being that call's activity count as
	 * a string.
	 */
	private List<String> batchSizes() {
		List<String> sizes = new ArrayList<String>();
		for (StubApi.Call call : API.getCalls("TriggerInventoryActivity_Sync")) {
			sizes.add(attr(call.input, "count(/InventoryActivityList/InventoryActivity)"));
		}
		return sizes;
	}

	@Test
	public void aRuleChangeTriggersActivitiesForItsItemsAtNodesWithStockInFullBatches() throws Exception {
		run(env, ProtectionRestrictionAPI.class, "triggerInventoryActivity",
				"<ExtnProtectionRestrictionRule ItemID='I' ShipNode='S1' Country='GB' RuleType='RESTRICTION'/>", "BATCH_SIZE=2");
		// The rule names ship node S1 and country GB; with BATCH_SIZE=2, six activities go out as
		// three full batches.
		assertEquals("[2, 2, 2]", batchSizes().toString());
		// The rule's country is the filter for the ship node lookup.
		assertEquals("GB", attr(API.getCalls("getShipNodeList").get(0).input, "/ShipNode/ShipNodePersonInfo/@Country"));
		// The third batch's second activity is for I3, the last item.
		assertEquals("I3", attr(API.getCalls("TriggerInventoryActivity_Sync").get(2).input, "//InventoryActivity[2]/@ItemID"));
		// The item lookup's output template must request ItemID.
		assertEquals("ItemID", attr(API.getCalls("getItemList").get(0).template, "name(/ItemList/Item/@ItemID)"));
	}

	@Test
	public void anItemFeedChangeTriggersTheRulesItTouches() throws Exception {
		// The stored item's CommodityCode OLD differs from the feed's NEW.
		API.answer("getItemList", "<ItemList><Item ItemID='I1'><ClassificationCodes CommodityCode='OLD'/></Item></ItemList>");
		API.answer("GetProtectionRestrictionRuleList", "<ExtnProtectionRestrictionRuleList><ExtnProtectionRestrictionRule ShipNode='S1' "
				+ "RuleType='PROTECTION' Quantity='2'/><ExtnProtectionRestrictionRule Region='EU' RuleType='PROTECTION' Quantity='1'/>"
				+ "</ExtnProtectionRestrictionRuleList>");
		run(env, ProtectionRestrictionAPI.class, "triggerItemInventoryActivity", "<Item ItemID='I1' UnitOfMeasure='EACH' "
				+ "OrganizationCode='ZEN'><ClassificationCodes CommodityCode='NEW'/></Item>", "BATCH_SIZE=3", "EU=FR");
		// Rule lists are fetched twice, and the second fetch has the new CommodityCode NEW as its
		// first expression value.
		assertEquals(2, API.getCalls("GetProtectionRestrictionRuleList").size());
		assertEquals("NEW", attr(API.getCalls("GetProtectionRestrictionRuleList").get(1).input, "//Exp[1]/@Value"));
		// Four activities with BATCH_SIZE=3 give one full batch followed by a batch of one.
		assertEquals("[3, 1]", batchSizes().toString());
	}
}
