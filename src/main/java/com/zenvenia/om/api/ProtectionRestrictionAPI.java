package com.zenvenia.om.api;

import com.zenvenia.om.annotation.SDFComponent;
import com.zenvenia.om.common.GeneralUtils;
import com.zenvenia.om.common.enums.CallServiceEnum;
import com.zenvenia.om.protectionrestriction.api.ProtectionRestrictionAPIUtils;
import com.zenvenia.om.protectionrestriction.model.ProtectionRestrictionRule;
import com.yantra.yfc.dom.YFCDocument;
import com.yantra.yfs.japi.YFSEnvironment;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

/**
 *
 * This API class creates inventory activity entries, through the trigger
 * inventory activity service, for the items and ship nodes affected by
 * protection restriction rules.
 *
 *
 */
public class ProtectionRestrictionAPI extends AbstractCustomAPI {

	/** Input document for triggerInventoryActivity API. */
	private static final String CREATE_INVENTORY_ACTIVITY_LIST_INPUT = "<InventoryActivityList AlwaysCreateActivity='N'>"
			+ "%s" + "</InventoryActivityList>";

	/** Inventory activity input. */
	private static final String CREATE_INVENTORY_ACTIVITY_INPUT = "<InventoryActivity CreateForInvItemsAtNode='%s' DistributionRuleId='' ItemID='%s' Node='%s' OrganizationCode='Zenvenia' ProcessedFlag='N' ProductClass='' UnitOfMeasure='EACH'/>";

	/** Inventory activity batch. */
	private static final String BATCH_SIZE = "BATCH_SIZE";

	/** Property name for the classification maximum count. */
	private static final String CLASSIFICATION_MAX_COUNT = "CLASSIFICATION_MAX_COUNT";

	/** Inventory activity default batch. */
	private static final String DEFAULT_BATCH_SIZE = "200";

	/** Default classification maximum count. */
	private static final String DEFAULT_CLASSIFICATION_MAX_COUNT = "10";

	/** Xpath to be used to access the Extn rule input. */
	private static final String EXTN_PROTECTION_RESTRICTION_RULE_XPATH = "/ExtnProtectionRestrictionRule";

	/** Xpath to be used to access the Item Id attribute. */
	private static final String ITEM_ID_XPATH = "/Item/@ItemID";

	/**
	 * Create Inventory Activity records for the ship nodes specified in the
	 * protection restriction rule, event and filter list.
	 *
	 * @param env
	 *            The environment object which houses the session related
	 *            information.
	 * @param ruleInput
	 *            The Document containing the inventory activity criteria.
	 * @return the input rule document.
	 */
	//NOPMD
	@SDFComponent(flows = {
			"BRB_PROTECTION_RESTRICTION->AddProtectionRestrictionRule",
			"BRB_PROTECTION_RESTRICTION->RemoveProtectionRestrictionRule" })
	public Document triggerInventoryActivity(final YFSEnvironment env,
			final Document ruleInput) {

		// Both properties are parsed with Integer.parseInt, so a non-numeric value fails the call
		// with NumberFormatException. The defaults passed are 200 and 10.
		int batchSize = getBatchSizeProperty();
		String classificationMaxString = getProperty(
				CLASSIFICATION_MAX_COUNT, DEFAULT_CLASSIFICATION_MAX_COUNT);
		int classificationMaxCount = Integer
				.parseInt(classificationMaxString);

		NodeList nodes = GeneralUtils.extractNodes(ruleInput,
				EXTN_PROTECTION_RESTRICTION_RULE_XPATH);

		// Work is done only when exactly one rule element sits at the root. Otherwise the input is
		// returned untouched.
		if (GeneralUtils.isValidNodeList(nodes) && nodes.getLength() == 1) {

			ProtectionRestrictionRule protectionRestrictionRule = new ProtectionRestrictionRule(
					nodes.item(0));

			ProtectionRestrictionAPIUtils api = new ProtectionRestrictionAPIUtils();

			List<String> itemIDs = api.getItemIds(env,
					protectionRestrictionRule, classificationMaxCount);

			if (GeneralUtils.isValidList(itemIDs)) {

				List<String> shipNodes = api.getShipNodes(env,
						protectionRestrictionRule, getProperties());

				if (GeneralUtils.isValidList(shipNodes)) {
					int inventoryActivityCount = 0;
					StringBuilder inventoryActivities = new StringBuilder();

					// All items : Force inventory creation.
					final String createForInvItemsAtNode = "Y";

					for (String itemID : itemIDs) {

						List<String> itemShipNodes = api
								.getItemInventoryShipNodes(env, itemID);

						// The rule's node list is copied before retainAll so it stays intact for
						// later items. The result keeps the rule's order, limited to the nodes
						// where the item has inventory.
						List<String> itemInventoryActivityShipNodes = new ArrayList<String>(
								shipNodes);
						itemInventoryActivityShipNodes
								.retainAll(itemShipNodes);

						for (String shipNode : itemInventoryActivityShipNodes) {

							// The counter is raised before appending, so a flush happens only when
							// this activity would pass the limit. The pending text is sent, and
							// the current activity then starts the next batch.
							if (++inventoryActivityCount > batchSize) {
								triggerInventoryActivityService(env,
										inventoryActivities.toString());

								inventoryActivityCount = 1;
								inventoryActivities = new StringBuilder();
							} // End if

							inventoryActivities
									.append(String.format(
											CREATE_INVENTORY_ACTIVITY_INPUT,
											createForInvItemsAtNode, itemID,
											shipNode));
						} // End for
					} // End for

					// Sends the remainder. The length check avoids calling the service with an
					// empty activity list.
					if (inventoryActivities.length() > 0) {
						triggerInventoryActivityService(env,
								inventoryActivities.toString());
					} // End if
				} // End if
			} // End if
		} // End if

		return ruleInput;
	}//NOPMD

	/**
	 * Get the inventory activity batch size property.
	 *
	 * @return int the batch size
	 */
	private int getBatchSizeProperty() {
		String inventoryActivityBatchSize = getProperty(BATCH_SIZE,
				DEFAULT_BATCH_SIZE);

		return Integer.parseInt(inventoryActivityBatchSize);
	}

	/**
	 * Create inventory activity for input.
	 *
	 * @param env
	 *            the current environment object.
	 * @param inventoryActivities
	 *            Inventory activity input information.
	 */
	private void triggerInventoryActivityService(final YFSEnvironment env,
			final String inventoryActivities) {
		// Wraps the concatenated activity elements in a single list element with
		// AlwaysCreateActivity='N', and invokes the synchronous service once per batch.
		String createActivityInput = String.format(
				CREATE_INVENTORY_ACTIVITY_LIST_INPUT, inventoryActivities);

		Document createActivityInputDoc = YFCDocument
				.getDocumentFor(createActivityInput).getDocument(); // NOPMD

		invokeService(env,
				CallServiceEnum.TriggerInventoryActivity_Sync.name(),
				createActivityInputDoc);
	}

	/**
	 * Create Inventory Activity records for the item ID specified in the core
	 * Item document.
	 *
	 * @param env
	 *            The environment object which houses the session related
	 *            information.
	 * @param itemInput
	 *            The Document containing the core Item data.
	 */
	public void triggerItemInventoryActivity(final YFSEnvironment env,
			final Document itemInput) {

		String itemID = GeneralUtils.extractAttribute(itemInput,
				ITEM_ID_XPATH);

		ProtectionRestrictionAPIUtils api = new ProtectionRestrictionAPIUtils();

		List<ProtectionRestrictionRule> rules = api
				.getItemRulesAffectedByPIMFeed(env, itemInput);

		// Nothing is sent when no rule is affected or when the item has no inventory nodes. The
		// batch size is read only after both checks pass.
		if (GeneralUtils.isValidList(rules)) {

			List<String> itemShipNodes = api.getItemInventoryShipNodes(env,
					itemID);

			if (GeneralUtils.isValidList(itemShipNodes)) {
				int inventoryActivityCount = 0;
				StringBuilder inventoryActivities = new StringBuilder();
				int batchSize = getBatchSizeProperty();

				// Force inventory creation.
				final String createForInvItemsAtNode = "Y";

				// Nodes are not de-duplicated across rules, so a node listed by several rules gets
				// one activity per rule.
				for (ProtectionRestrictionRule rule : rules) {

					List<String> shipNodes = api.getShipNodes(env, rule,
							getProperties());

					List<String> itemInventoryActivityShipNodes = new ArrayList<String>(
							shipNodes);
					itemInventoryActivityShipNodes.retainAll(itemShipNodes);

					for (String shipNode : itemInventoryActivityShipNodes) {

						if (++inventoryActivityCount > batchSize) {
							triggerInventoryActivityService(env,
									inventoryActivities.toString());

							inventoryActivityCount = 1;
							inventoryActivities = new StringBuilder();
						}

						inventoryActivities.append(String.format(
								CREATE_INVENTORY_ACTIVITY_INPUT,
								createForInvItemsAtNode, itemID, shipNode));
					}
				}

				if (inventoryActivities.length() > 0) {
					triggerInventoryActivityService(env,
							inventoryActivities.toString());
				}
			}
		}
	}

} // End class.
