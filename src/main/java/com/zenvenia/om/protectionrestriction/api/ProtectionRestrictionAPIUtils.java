/*
 * Looks up protection-restriction rules, items and ship nodes by filling XML input templates with
 * OR-style complex queries and passing them to the inherited invokeAPI or invokeService calls.
 * Rule lookups go to the GetProtectionRestrictionRuleList service, while item, ship node and
 * supply lookups call getItemList, getShipNodeList or getInventorySupply, and the wanted IDs are
 * read back by XPath through GeneralUtils.extractAttributeValues. getItemIds and the rule-based
 * getShipNodes turn one rule into concrete item IDs and ship nodes by appending the results for
 * each filled rule field. getItemRulesAffectedByPIMFeed compares an incoming item feed with the
 * stored item to choose which rules to fetch. The class declares only constant templates and paths
 * as its own fields.
 */
package com.zenvenia.om.protectionrestriction.api;

import com.zenvenia.om.api.AbstractCustomAPI;
import com.zenvenia.om.api.MasterDataAPIUtils;
import com.zenvenia.om.common.ComplexQuery;
import com.zenvenia.om.common.ComplexQueryBuilder;
import com.zenvenia.om.common.ComplexQueryBuilder.ComplexQueryType;
import com.zenvenia.om.common.ComplexQueryBuilder.QueryType;
import com.zenvenia.om.common.GeneralUtils;
import com.zenvenia.om.common.enums.ApiAction;
import com.zenvenia.om.common.enums.AttributeNamesEnum;
import com.zenvenia.om.common.enums.CallAPIEnum;
import com.zenvenia.om.common.enums.CallServiceEnum;
import com.zenvenia.om.protectionrestriction.model.ProtectionRestrictionRule;
import com.zenvenia.om.protectionrestriction.model.ProtectionRestrictionRule.ProtectionRestrictionAttributes;
import com.zenvenia.om.protectionrestriction.utils.ProtectionRestrictionHelper;
import com.yantra.yfc.dom.YFCDocument;
import com.yantra.yfs.japi.YFSEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.w3c.dom.Document;

public class ProtectionRestrictionAPIUtils extends AbstractCustomAPI {
	/**
	 * Its %s receives the complex-query markup built for the rule attributes.
	 */
	private static final String GET_RULES_INPUT_TEMPLATE = "<ExtnProtectionRestrictionRule>%s</ExtnProtectionRestrictionRule>";

	private static final String GET_SHIP_NODE_INPUT_TEMPLATE = "<ShipNode>%s</ShipNode>";

	private static final String GET_ITEMS_WITH_SIMILAR_IDS_INPUT_TEMPLATE = "<Item OrganizationCode='Zenvenia'>%s</Item>";

	/**
	 * The first %s takes the classification as the alias value and the second takes the OR query
	 * over alias names.
	 */
	private static final String GET_ITEMS_BY_CLASSIFICATION_INPUT_TEMPLATE =
			"<Item OrganizationCode='Zenvenia'><ItemAliasList><ItemAlias AliasValue='%s'>%s</ItemAlias></ItemAliasList></Item>";

	private static final String GET_ITEMS_BY_COMMODITY_CODE_INPUT_TEMPLATE = "<Item OrganizationCode='Zenvenia'><ClassificationCodes CommodityCode='%s'/></Item>";

	private static final String GET_SHIP_NODES_BY_COUNTRY_INPUT_TEMPLATE = "<ShipNode ><ShipNodePersonInfo Country='%s'/></ShipNode>";

	private static final String GET_SHIP_NODES_BY_COUNTRIES_INPUT_TEMPLATE = "<ShipNode><ShipNodePersonInfo>%s</ShipNodePersonInfo></ShipNode>";

	/**
	 * Only ItemID is filled in; the supply type, unit of measure and all-nodes and all-segments
	 * flags are fixed.
	 */
	private static final String GET_ITEM_SUPPLIES_INPUT_TEMPLATE =
			"<InventorySupply ApplySourcing='Y' ConsiderAllNodes='Y' ConsiderAllSegments='Y' ItemID='%s' OrganizationCode='Zenvenia' SupplyType='ONHAND' UnitOfMeasure='EACH' ValidateItem='N' />";

	/**
	 * Output template file names passed to invokeAPI to shape the list results that the XPaths
	 * below read.
	 */
	private static final String GET_SHIP_NODE_OUTPUT_TEMPLATE_FILE = "getShipNodeList_ProtectionRestriction";

	private static final String GET_ITEM_LIST_TEMPLATE_FILE = "getItemList_ProtectionRestriction";

	private static final String CLASSIFICATION_ITEM_ALIAS_PREFIX = "Classification";

	private static final String ITEMS_XPATH = "/ItemList/Item";

	private static final String SHIP_NODES_XPATH = "/ShipNodeList/ShipNode";

	private static final String SUPPLY_SHIP_NODES_XPATH = "/Item/Supplies/InventorySupply";

	private static final String ITEM_ID_XPATH = "/Item/@ItemID";

	private static final String UNIT_OF_MEASURE_XPATH = "/Item/@UnitOfMeasure";

	private static final String ORGANIZATION_CODE_XPATH = "/Item/@OrganizationCode";

	/**
	 * Used on both the feed document and the stored item document to read the commodity code.
	 */
	private static final String COMMODITY_CODE_XPATH = "Item/ClassificationCodes/@CommodityCode";

	/**
	 * Builds an OR query over item ID, commodity code and classifications, leaving out any that
	 * are empty, and returns the service's rule list document unparsed.
	 */
	public Document getProtectionRestrictionRules(YFSEnvironment env, String itemID, List<String> classifications, String commodityCode) {
		Document apiInput = composeGetRulesInput(itemID, classifications, commodityCode);

		Document ruleList = invokeService(env, CallServiceEnum.GetProtectionRestrictionRuleList.name(),
				YFCDocument.getDocumentFor(apiInput).getDocument());

		return ruleList;
	}

	public Document getShipNodes(YFSEnvironment env, List<String> shipNodes) {

		// One EQ condition per ship node, joined by OR, so any listed node matches.
		Document apiInput = ComplexQueryBuilder.composeOrComplexQueryInput(GET_SHIP_NODE_INPUT_TEMPLATE, AttributeNamesEnum.ShipNode.name(),
				QueryType.EQ, shipNodes);

		Document shipNodeList = invokeAPI(env, CallAPIEnum.getShipNodeList.name(),
				YFCDocument.getDocumentFor(apiInput).getDocument(), GET_SHIP_NODE_OUTPUT_TEMPLATE_FILE);

		return shipNodeList;
	}

	/**
	 * Appends matches for each filled rule field in turn, so an item matching several fields
	 * appears more than once, and a rule with none of them filled yields an empty list.
	 */
	public List<String> getItemIds(YFSEnvironment env, ProtectionRestrictionRule rule, int classificationMaxCount) {
		List<String> itemIDs = new ArrayList<>();

		if (GeneralUtils.isValidString(rule.getItemID())) {
			itemIDs.addAll(getItemsWithSimilarIds(env, rule.getItemID()));
		}
		if (GeneralUtils.isValidString(rule.getClassification())) {
			itemIDs.addAll(getItemIdsByClassification(env, rule.getClassification(), classificationMaxCount));
		}

		if (GeneralUtils.isValidString(rule.getL4Name())) {
			// The rule's L4Name value is matched against the items' commodity code.
			itemIDs.addAll(getItemIdsByCommodityCode(env, rule.getL4Name()));
		}

		return itemIDs;
	}

	public List<String> getItemsWithSimilarIds(YFSEnvironment env, String itemId) {
		// A single-value FLIKE condition on ItemID, built with the same OR builder used for lists.
		String itemIdsLikeComplexQuery = ComplexQueryBuilder.composeOrComplexQuery(AttributeNamesEnum.ItemID.name(), QueryType.FLIKE,
				Collections.singletonList(itemId));
		String complexQueryTemplate = String.format(GET_ITEMS_WITH_SIMILAR_IDS_INPUT_TEMPLATE, itemIdsLikeComplexQuery);

		Document apiInput = YFCDocument.getDocumentFor(complexQueryTemplate).getDocument();

		Document items = invokeAPI(env, CallAPIEnum.getItemList.name(), apiInput, GET_ITEM_LIST_TEMPLATE_FILE);

		return GeneralUtils.extractAttributeValues(items, ITEMS_XPATH, AttributeNamesEnum.ItemID.name());
	}

	private List<String> getItemIdsByClassification(YFSEnvironment env, String classification, int classificationMaxCount) {

		List<String> classificationAliases = new ArrayList<>();

		// The loop bound is inclusive, so a count of 2 gives "Classification", "Classification1"
		// and "Classification2", and a count of 0 gives only "Classification".
		for (int i = 0; i <= classificationMaxCount; i++) {
			String classificationAliasName = CLASSIFICATION_ITEM_ALIAS_PREFIX;

			if (i != 0) {
				classificationAliasName += i;
			}

			classificationAliases.add(classificationAliasName);
		}

		String aliasNameComplexQuery = ComplexQueryBuilder.composeOrComplexQuery(AttributeNamesEnum.ItemAlias.name(), QueryType.EQ,
				classificationAliases);
		// Matches items that have an alias whose value equals the classification under any of
		// those alias names.
		String complexQueryTemplate = String.format(GET_ITEMS_BY_CLASSIFICATION_INPUT_TEMPLATE, classification, aliasNameComplexQuery);

		Document apiInput = YFCDocument.getDocumentFor(complexQueryTemplate).getDocument();

		Document items = invokeAPI(env, CallAPIEnum.getItemList.name(), apiInput, GET_ITEM_LIST_TEMPLATE_FILE);

		return GeneralUtils.extractAttributeValues(items, ITEMS_XPATH, AttributeNamesEnum.ItemID.name());
	}

	private List<String> getItemIdsByCommodityCode(YFSEnvironment env, String commodityCode) {
		Document apiInput = YFCDocument.getDocumentFor(String.format(GET_ITEMS_BY_COMMODITY_CODE_INPUT_TEMPLATE, commodityCode))
				.getDocument();

		Document items = invokeAPI(env, CallAPIEnum.getItemList.name(), apiInput, GET_ITEM_LIST_TEMPLATE_FILE);

		return GeneralUtils.extractAttributeValues(items, ITEMS_XPATH, AttributeNamesEnum.ItemID.name());
	}

	/**
	 * Combines the rule's own ship node, the nodes of its region's countries and the nodes of its
	 * country, without removing duplicates.
	 */
	public List<String> getShipNodes(YFSEnvironment env, ProtectionRestrictionRule protectionRestrictionRule,
			Properties regionsCountryList) {
		List<String> shipNodes = new ArrayList<>();

		if (GeneralUtils.isValidString(protectionRestrictionRule.getShipNode())) {
			shipNodes.add(protectionRestrictionRule.getShipNode());
		}

		if (GeneralUtils.isValidString(protectionRestrictionRule.getRegion())) {
			shipNodes.addAll(getShipNodesByRegion(env, protectionRestrictionRule.getRegion(), regionsCountryList));
		}

		if (GeneralUtils.isValidString(protectionRestrictionRule.getCountry())) {
			shipNodes.addAll(getShipNodesByCountry(env, protectionRestrictionRule.getCountry()));
		}

		return shipNodes;
	}

	/**
	 * Ship nodes whose address country equals the given value.
	 */
	private List<String> getShipNodesByCountry(YFSEnvironment env, String counry) {
		Document apiInput = YFCDocument.getDocumentFor(String.format(GET_SHIP_NODES_BY_COUNTRY_INPUT_TEMPLATE, counry)).getDocument();

		Document shipNodes = invokeAPI(env, CallAPIEnum.getShipNodeList.name(), apiInput, GET_SHIP_NODE_OUTPUT_TEMPLATE_FILE);

		return GeneralUtils.extractAttributeValues(shipNodes, SHIP_NODES_XPATH, AttributeNamesEnum.ShipNode.name());
	}

	private List<String> getShipNodesByRegion(YFSEnvironment env, String region, Properties regionsCountryList) {

		String regionCountries = regionsCountryList.getProperty(region);

		// A region that is not a key in regionsCountryList yields no ship nodes. Entries are
		// trimmed, so "GB, FR" yields "FR".
		if (regionCountries == null) {
			return new ArrayList<>();
		}
		// Surrounding whitespace is trimmed and each comma with its spaces is a separator, so " DE
		// , FR " becomes ["DE", "FR"].
		String[] countries = regionCountries.trim().split("\\s*,\\s*");

		Document apiInput = ComplexQueryBuilder.composeOrComplexQueryInput(GET_SHIP_NODES_BY_COUNTRIES_INPUT_TEMPLATE,
				AttributeNamesEnum.Country.name(), QueryType.EQ, Arrays.asList(countries));

		Document shipNodes = invokeAPI(env, CallAPIEnum.getShipNodeList.name(), apiInput, GET_SHIP_NODE_OUTPUT_TEMPLATE_FILE);

		return GeneralUtils.extractAttributeValues(shipNodes, SHIP_NODES_XPATH, AttributeNamesEnum.ShipNode.name());
	}

	/**
	 * Returns the nodes that report on-hand supply for the item across all nodes and segments; no
	 * output template is passed, so the XPath reads the API's default output.
	 */
	public List<String> getItemInventoryShipNodes(YFSEnvironment env, String itemID) {

		Document apiInput = YFCDocument.getDocumentFor(String.format(GET_ITEM_SUPPLIES_INPUT_TEMPLATE, itemID)).getDocument();

		Document supplies = invokeAPI(env, CallAPIEnum.getInventorySupply.name(), apiInput);

		return GeneralUtils.extractAttributeValues(supplies, SUPPLY_SHIP_NODES_XPATH, AttributeNamesEnum.ShipNode.name());
	}

	private static Document composeGetRulesInput(String itemID, List<String> classifications, String commodityCode) {
		Map<String, ComplexQuery> queries = new HashMap<>();

		if (GeneralUtils.isValidString(itemID)) {
			List<String> itemIDs = new ArrayList<>();
			itemIDs.add(itemID);
			// Rules may be keyed on a shortened item ID, so the ID with its last three characters
			// removed is also matched, for example "ABC12345" also matches "ABC12"; an ID shorter
			// than three characters makes substring throw.
			itemIDs.add(itemID.substring(0, itemID.length() - 3));

			// Keys and attribute names come from the RulesAttributes constants, so the rule query
			// uses exactly those attribute names.
			queries.put(RulesAttributes.ItemID.toString(),
					new ComplexQuery(RulesAttributes.ItemID.toString(), QueryType.EQ, itemIDs));
		}

		if (GeneralUtils.isValidString(commodityCode)) {
			queries.put(RulesAttributes.L4Name.toString(),
					new ComplexQuery(RulesAttributes.L4Name.toString(), QueryType.EQ, commodityCode));
		}

		if (GeneralUtils.isValidList(classifications)) {
			queries.put(RulesAttributes.Classification.toString(), new ComplexQuery(RulesAttributes.Classification.toString(),
					QueryType.EQ, classifications));
		}

		// The three attribute conditions are joined by OR, so a rule matching any one of them is
		// returned.
		return ComplexQueryBuilder.composeMixedComplexQuery(GET_RULES_INPUT_TEMPLATE, ComplexQueryType.OR, queries);
	}

	/**
	 * Fetches and parses rules whose Classification equals any entry in the list.
	 */
	private List<ProtectionRestrictionRule> getRulesByClassificationList(YFSEnvironment env, List<String> classificationsToProcess) {
		Document input = ComplexQueryBuilder.composeOrComplexQueryInput(GET_RULES_INPUT_TEMPLATE,
				ProtectionRestrictionAttributes.Classification.name(), QueryType.EQ, classificationsToProcess);

		Document rules = invokeService(env, CallServiceEnum.GetProtectionRestrictionRuleList.name(), input);

		return ProtectionRestrictionHelper.getRulesFromDocument(rules);
	}

	/**
	 * Fetches and parses rules whose L4Name equals any of the given commodity codes.
	 */
	private List<ProtectionRestrictionRule> getRulesByCommodityCode(YFSEnvironment env, List<String> commodityCodes) {
		Document input = ComplexQueryBuilder.composeOrComplexQueryInput(GET_RULES_INPUT_TEMPLATE,
				ProtectionRestrictionAttributes.L4Name.name(), QueryType.EQ, commodityCodes);

		Document rules = invokeService(env, CallServiceEnum.GetProtectionRestrictionRuleList.name(), input);

		return ProtectionRestrictionHelper.getRulesFromDocument(rules);
	}

	/**
	 * Returns null when the item cannot be found in stored data; otherwise returns the parsed
	 * rules for the changed classifications, plus the rules for the old and new commodity codes
	 * when those differ.
	 */
	public List<ProtectionRestrictionRule> getItemRulesAffectedByPIMFeed(YFSEnvironment env, Document itemInput) {
		// Item elements from PIM feed
		String itemID = GeneralUtils.extractAttribute(itemInput, ITEM_ID_XPATH);
		String unitOfMeasure = GeneralUtils.extractAttribute(itemInput, UNIT_OF_MEASURE_XPATH);
		String organizationCode = GeneralUtils.extractAttribute(itemInput, ORGANIZATION_CODE_XPATH);
		String comodityCode = GeneralUtils.extractAttribute(itemInput, COMMODITY_CODE_XPATH);
		List<String> pimClassifications = ProtectionRestrictionHelper.getClassifications(itemInput);

		Document item = new MasterDataAPIUtils().getItemByItemID(env, itemID, unitOfMeasure, organizationCode);

		if (item != null) {
			String currentComodityCode = GeneralUtils.extractAttribute(item, COMMODITY_CODE_XPATH);
			List<String> currentClassifications = ProtectionRestrictionHelper.getClassifications(item);
			// Classifications the feed marks by action, of which only the Delete entries are used.
			Map<ApiAction, List<String>> pimClassificationsMap = ProtectionRestrictionHelper.getPIMClassifications(itemInput);

			// Starts from the stored classifications; later steps keep only those that differ
			// between the feed and the stored item.
			List<String> classificationsToProces = new ArrayList<>(currentClassifications);

			if (GeneralUtils.isValidList(pimClassificationsMap.get(ApiAction.Delete))) {
				classificationsToProces.removeAll(pimClassificationsMap.get(ApiAction.Delete));
			}

			// Worked case: stored {A, B, C}, feed {B, D}, feed deletes {C}. Removing deletes
			// leaves {A, B}, removing the feed's own leaves {A}, the feed minus stored is {D},
			// giving {A, D}.
			classificationsToProces.removeAll(pimClassifications);
			// This changes the list read from the feed in place; it is not used as the full feed
			// list after this point.
			pimClassifications.removeAll(currentClassifications);
			classificationsToProces.addAll(pimClassifications);

			List<ProtectionRestrictionRule> rules = getRulesByClassificationList(env, classificationsToProces);

			// Both the new and the stored code are queried, so rules for the code being left and
			// rules for the code being taken are both returned.
			if (!comodityCode.equals(currentComodityCode)) {
				List<String> commodityCodes = new ArrayList<>();
				commodityCodes.add(comodityCode);
				commodityCodes.add(currentComodityCode);
				rules.addAll(getRulesByCommodityCode(env, commodityCodes));
			}

			return rules;
		}

		return null;
	}

	/**
	 * Attribute names used as keys and query fields in composeGetRulesInput.
	 */
	private enum RulesAttributes {
		ItemID, Classification, L4Name
	}
}
