package com.zenvenia.om.protectionrestriction.utils;

import com.zenvenia.om.api.CommonCodeAPIUtils;
import com.zenvenia.om.common.GeneralUtils;
import com.zenvenia.om.common.enums.ApiAction;
import com.zenvenia.om.common.enums.AttributeNamesEnum;
import com.zenvenia.om.protectionrestriction.model.ProtectionRestrictionRule;
import com.zenvenia.om.protectionrestriction.model.ProtectionRestrictionRule.LocationType;
import com.yantra.yfs.japi.YFSEnvironment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Static helpers that read item, supply correction, ship node and rule documents through XPath.
 */
public final class ProtectionRestrictionHelper {

	private static final String		ALIAS_VALUE_XPATH				= "@AliasValue";
	private static final String		ALIAS_ACTION_XPATH				= "@Action";
	private static final String		CLASSIFICATION_ITEM_ALIAS_PREFIX = "Classification";
	private static final String		ITEM_ALIAS_XPATH				= "//Item/ItemAliasList/ItemAlias[starts-with(@AliasName,'%s')]";
	private static final String		COMMODITY_CODE_XPATH			= "/ItemList/Item/ClassificationCodes/@CommodityCode";
	private static final String		ORDER_REFERENCE_XPATH			= "/Items/@OrderReference";
	private static final String		ITEM_ID_XPATH					= "/Items/Item/@ItemID";
	private static final String		UNIT_OF_MEASURE_XPATH			= "/Items/Item/@UnitOfMeasure";
	private static final String		ORGANIZATION_CODE_XPATH			= "/Items/Item/@OrganizationCode";
	private static final String		REGION_COMMON_CODE_TYPE			= "BRB_REGION";
	private static final String		COMMON_CODE_XPATH				= "/CommonCodeList/CommonCode";
	private static final String		COMMON_CODE_VALUE				= "CodeValue";
	private static final String		PROTECTION_RESTRICTION_RULE_XPATH = "/ExtnProtectionRestrictionRuleList/ExtnProtectionRestrictionRule";
	/**
	 * Only rules carrying the ShipNode attribute are selected, so every rule in the ship node map
	 * has it; the Region and Country filters work the same way.
	 */
	private static final String		SHIP_NODE_RULES_XPATH			= "/ExtnProtectionRestrictionRuleList/ExtnProtectionRestrictionRule[@ShipNode] ";
	private static final String		REGION_RULES_XPATH				= "/ExtnProtectionRestrictionRuleList/ExtnProtectionRestrictionRule[@Region] ";
	private static final String		COUNTRY_XPATH					= "/ExtnProtectionRestrictionRuleList/ExtnProtectionRestrictionRule[@Country] ";
	private static final String		SUPPLIES_XPATH					= "/Items/Item/Supplies/Supply[@SupplyType='ONHAND' and @Quantity > 0]";
	private static final String		SHIP_NODES_XPATH				= "/ShipNodeList/ShipNode";
	/**
	 * Holds static methods only and is not meant to be instantiated.
	 */
	private ProtectionRestrictionHelper() {
	}

	/**
	 * Fetches the classification values from the item aliases whose name starts with Classification.
	 *
	 * @param item
	 *            Item document.
	 * @return Classification values of the item.
	 */
	public static List<String> getClassifications(final Document item) {
		final List<String> classifications = new ArrayList<>();
		final NodeList itemAliases = GeneralUtils.extractNodes(item, String.format(ITEM_ALIAS_XPATH, CLASSIFICATION_ITEM_ALIAS_PREFIX));
		if (GeneralUtils.isValidNodeList(itemAliases)) {
			for (int j = 0; j < itemAliases.getLength(); j++) {
				final Node itemAlias = itemAliases.item(j);
				final String aliasValue = GeneralUtils.extractAttribute(itemAlias, ALIAS_VALUE_XPATH);
				// Aliases without a usable AliasValue are skipped; duplicates are kept in document
				// order.
				if (GeneralUtils.isValidString(aliasValue)) {
					classifications.add(aliasValue);
				}
			}
		}
		return classifications;
	}

	/**
	 * Fetches the classification values from the item aliases whose name starts with Classification, grouped by their Action.
	 *
	 * @param item
	 *            Item document.
	 * @return Classification values of the item per action.
	 */
	public static Map<ApiAction, List<String>> getPIMClassifications(final Document item) {
		final Map<ApiAction, List<String>> classifications = new HashMap<>();
		final NodeList itemAliases = GeneralUtils.extractNodes(item, String.format(ITEM_ALIAS_XPATH, CLASSIFICATION_ITEM_ALIAS_PREFIX));
		if (GeneralUtils.isValidNodeList(itemAliases)) {
			for (int j = 0; j < itemAliases.getLength(); j++) {
				final Node itemAlias = itemAliases.item(j);
				final String aliasValue = GeneralUtils.extractAttribute(itemAlias, ALIAS_VALUE_XPATH);
				final String aliasAction = GeneralUtils.extractAttribute(itemAlias, ALIAS_ACTION_XPATH);
				// Aliases lacking either a value or an action are skipped; values keep document
				// order and duplicates are kept.
				if (GeneralUtils.isValidString(aliasValue) && GeneralUtils.isValidString(aliasAction)) {
					// valueOf throws IllegalArgumentException unless Action is exactly an
					// ApiAction constant name, which aborts the whole grouping.
					final ApiAction action = ApiAction.valueOf(aliasAction);
					List<String> classificationNames = classifications.get(action);
					if (classificationNames == null) {
						classificationNames = new ArrayList<>();
						classifications.put(action, classificationNames);
					}
					classificationNames.add(aliasValue);
				}
			}
		}
		return classifications;
	}

	/**
	 * Retrieves the commodity code from the item list document.
	 *
	 * @param item
	 *            Item list document.
	 * @return Commodity code of the item.
	 */
	public static String getCommodityCode(final Document item) {
		return GeneralUtils.extractAttribute(item, COMMODITY_CODE_XPATH);
	}

	/**
	 * Returns true if the supply correction is for order fulfilment.
	 *
	 * @param supplyCorrectionInput
	 *            Supply correction document.
	 * @return true if the attribute OrderReference is available(order fulfilment) else false.
	 */
	public static boolean isOrderFulfilment(final Document supplyCorrectionInput) {
		final String orderReference = GeneralUtils.extractAttribute(supplyCorrectionInput, ORDER_REFERENCE_XPATH);
		// Fulfilment is decided only by the OrderReference attribute on the root Items element
		// passing isValidString.
		return GeneralUtils.isValidString(orderReference);
	}

	/**
	 * Returns the ItemID attribute of the item.
	 *
	 * @param supplyCorrectionInput
	 *            Supply correction document.
	 * @return ItemID of the Item.
	 */
	public static String getItemID(final Document supplyCorrectionInput) {
		return GeneralUtils.extractAttribute(supplyCorrectionInput, ITEM_ID_XPATH);
	}

	/**
	 * Returns the UnitOfMeasure attribute of the item.
	 *
	 * @param supplyCorrectionInput
	 *            Supply correction document.
	 * @return UnitOfMeasure of the Item.
	 */
	public static String getUnitOfMeasure(final Document supplyCorrectionInput) {
		return GeneralUtils.extractAttribute(supplyCorrectionInput, UNIT_OF_MEASURE_XPATH);
	}

	/**
	 * Returns the OrganizationCode attribute of the item.
	 *
	 * @param supplyCorrectionInput
	 *            Supply correction document.
	 * @return OrganizationCode of the Item.
	 */
	public static String getOrganizationCode(final Document supplyCorrectionInput) {
		return GeneralUtils.extractAttribute(supplyCorrectionInput, ORGANIZATION_CODE_XPATH);
	}

	/**
	 * Returns the list of Supplies in On Hand with qty greater than 0.
	 *
	 * @param supplyCorrection
	 *            O/P of supply correction.
	 * @return NodeList of supplies.
	 */
	public static NodeList getSupplies(final Document supplyCorrection) {
		return GeneralUtils.extractNodes(supplyCorrection, SUPPLIES_XPATH);
	}

	/**
	 * Checks if the supply correction output has supplies.
	 *
	 * @param supplyCorrection
	 *            O/P of supply correction.
	 * @return true if the supplies exists with qty >0.
	 */
	public static boolean hasOnHandSupplies(final Document supplyCorrection) {
		return GeneralUtils.isValidNodeList(getSupplies(supplyCorrection));
	}

	/**
	 * Returns the list of valid regions as a list.
	 *
	 * @param env
	 *            Yantra environment object.
	 * @param organizationCode
	 *            Enterprise Code value.
	 * @return list of valid region.
	 */
	public static List<String> getRegionsList(final YFSEnvironment env, final String organizationCode) {
		// A new API helper is created per call; the result is the CodeValue of each BRB_REGION
		// common code of the organization.
		final CommonCodeAPIUtils commonCodeApi = new CommonCodeAPIUtils();
		final Document output = commonCodeApi.getCommonCodeByCodeType(env, organizationCode, REGION_COMMON_CODE_TYPE);
		return GeneralUtils.extractAttributeValues(output, COMMON_CODE_XPATH, COMMON_CODE_VALUE);
	}

	/**
	 * Constructs the country to region mapping, reading for each region a comma separated list of countries from the properties.
	 *
	 * @param env
	 *            Yantra environment object.
	 * @param organizationCode
	 *            Enterprise code value.
	 * @param properties
	 *            Properties with the region as key and its comma separated countries as value.
	 * @return Map of country to region.
	 */
	public static Map<String, String> getCountryToRegionMap(final YFSEnvironment env, final String organizationCode, final Properties properties) {
		final List<String> regions = getRegionsList(env, organizationCode);
		final Map<String, String> countryToRegionMap = new HashMap<>();
		// A country listed under two regions maps to the region processed last. Example: EU=GB,FR
		// gives {GB=EU, FR=EU}.
		regions.forEach(region -> {
			final String regionCountries = properties.getProperty(region);
			// Every returned region must have a property entry, since getProperty returns null for
			// a missing key and split then throws. Entries are not trimmed, so "GB, FR" yields the
			// key " FR".
			final String[] countries = regionCountries.split(",");
			for (final String country : countries) {
				countryToRegionMap.put(country, region);
			}
		});
		return countryToRegionMap;
	}

	/**
	 * Returns ShipNode elements from the ship node list document
	 *
	 * @param shipNodesList
	 *            Ship node list document
	 * @return ShipNodes element list
	 */
	public static NodeList getShipNodes(final Document shipNodesList) {
		return GeneralUtils.extractNodes(shipNodesList, SHIP_NODES_XPATH);
	}

	/**
	 * Returns the list of ship nodes with qty > 0
	 *
	 * @param supplyCorrection
	 *            O/P of supply correction.
	 * @return List of ship nodes with qty > 0.
	 */
	public static List<String> getShiNodeList(final Document supplyCorrection) {
		final NodeList supplies = getSupplies(supplyCorrection);
		final List<String> shipNodes = new ArrayList<>();
		if (GeneralUtils.isValidNodeList(supplies)) {
			for (int i = 0; i < supplies.getLength(); i++) {
				final Element supply = (Element) supplies.item(i);
				// getAttribute returns an empty string when ShipNode is absent, so such supplies
				// add "". A node with several supplies appears once per supply.
				final String shipNode = supply.getAttribute(AttributeNamesEnum.ShipNode.name());
				shipNodes.add(shipNode);
			}
		}
		return shipNodes;
	}

	/**
	 * returns the Map of String with Shipnode as key and Attribute Value as value
	 *
	 * @param shipNodeList
	 *            Ship node list document
	 * @param attribute
	 *            Attribute to be fetched from the shipnode element (Country from its ShipNodePersonInfo).
	 * @return Map of String with Shipnode as key and Attribute Value as value.
	 */
	public static Map<String, String> getShipNodeMapByAttribute(final Document shipNodeList, final AttributeNamesEnum attribute) {
		final NodeList shipNodes = getShipNodes(shipNodeList);
		final Map<String, String> shipNodeToCountryMap = new HashMap<>();
		if (GeneralUtils.isValidNodeList(shipNodes)) {
			for (int i = 0; i < shipNodes.getLength(); i++) {
				final Element shipNodeElement = (Element) shipNodes.item(i);
				final String shipNode = shipNodeElement.getAttribute(AttributeNamesEnum.ShipNode.name());
				// Values hold whichever attribute was passed; Country is read from the node's
				// ShipNodePersonInfo. Absent attributes are stored as empty strings, and a ship node
				// listed twice keeps the value of its last element.
				final String attributeValue = AttributeNamesEnum.Country == attribute
						? GeneralUtils.extractAttribute(shipNodeElement, "ShipNodePersonInfo/@Country")
						: shipNodeElement.getAttribute(attribute.name());
				shipNodeToCountryMap.put(shipNode, attributeValue);
			}
		}
		return shipNodeToCountryMap;
	}

	/**
	 * Returns the map of region rules list, with Region as the key.
	 *
	 * @param rules
	 *            Protection restriction rules document
	 * @return Returns the map of region rules list, with Region as the key.
	 */
	public static Map<String, List<ProtectionRestrictionRule>> getRegionRulesMap(final Document rules) {
		return getRulesMap(rules, LocationType.Region);
	}

	/**
	 * Returns the map of country rules list, with Country as the key.
	 *
	 * @param rules
	 *            Protection restriction rules document
	 * @return Returns the map of country rules list, with Country as the key.
	 */
	public static Map<String, List<ProtectionRestrictionRule>> getCountryRulesMap(final Document rules) {
		return getRulesMap(rules, LocationType.Country);
	}

	/**
	 * Returns the map of ship node rules list, with ship node as the key.
	 *
	 * @param rules
	 *            Protection restriction rules document
	 * @return Returns the map of ship node rules list, with ship node as the key.
	 */
	public static Map<String, List<ProtectionRestrictionRule>> getShipNodeRulesMap(final Document rules) {
		return getRulesMap(rules, LocationType.ShipNode);
	}

	/**
	 * Returns all protection restriction rules of the document.
	 *
	 * @param rulesDoc
	 *            Protection restriction rules document
	 * @return Returns a list of rules.
	 */
	public static List<ProtectionRestrictionRule> getRulesFromDocument(final Document rulesDoc) {
		final List<ProtectionRestrictionRule> rules = new ArrayList<>();
		final NodeList ruleNodes = GeneralUtils.extractNodes(rulesDoc, PROTECTION_RESTRICTION_RULE_XPATH);
		if (GeneralUtils.isValidNodeList(ruleNodes)) {
			for (int i = 0; i < ruleNodes.getLength(); i++) {
				// All rules are read regardless of location attributes. One rule with a bad
				// RuleType or Quantity makes the constructor throw, and no list is returned.
				rules.add(new ProtectionRestrictionRule(ruleNodes.item(i)));
			}
		}
		return rules;
	}

	private static List<ProtectionRestrictionRule> getShipNodeRules(final Document rules) {
		return convertToRulesList(rules, SHIP_NODE_RULES_XPATH);
	}

	private static List<ProtectionRestrictionRule> getRegionRules(final Document rules) {
		return convertToRulesList(rules, REGION_RULES_XPATH);
	}

	private static List<ProtectionRestrictionRule> getCountryRules(final Document rules) {
		return convertToRulesList(rules, COUNTRY_XPATH);
	}

	private static Map<String, List<ProtectionRestrictionRule>> getRulesMap(final Document rules, final LocationType locationType) {
		final Map<String, List<ProtectionRestrictionRule>> rulesMap = new HashMap<>();
		// Each list comes from an XPath keeping only rules that carry this location attribute, so
		// a rule with both Region and Country appears in both maps.
		final List<ProtectionRestrictionRule> rulesList = getRulesList(rules, locationType);
		rulesList.forEach(rule -> {
			// Rules sharing a key are grouped into one list in document order.
			final String key = getMapKey(rule, locationType);
			if (rulesMap.containsKey(key)) {
				rulesMap.get(key).add(rule);
			} else {
				final List<ProtectionRestrictionRule> currentRulesList = new ArrayList<>();
				currentRulesList.add(rule);
				rulesMap.put(key, currentRulesList);
			}
		});
		return rulesMap;
	}

	private static List<ProtectionRestrictionRule> convertToRulesList(final Document rulesDocument, final String xpath) {
		final List<ProtectionRestrictionRule> protectionRestrictionRules = new ArrayList<>();
		final NodeList rules = GeneralUtils.extractNodes(rulesDocument, xpath);
		if (GeneralUtils.isValidNodeList(rules)) {
			for (int i = 0; i < rules.getLength(); i++) {
				final Node rule = rules.item(i);
				protectionRestrictionRules.add(new ProtectionRestrictionRule(rule));
			}
		}
		return protectionRestrictionRules;
	}

	/**
	 * Picks the XPath filter for the location type; getMapKey must read the same attribute so each
	 * rule is keyed by the value it was selected for.
	 */
	private static List<ProtectionRestrictionRule> getRulesList(final Document rules, final LocationType locationType) {
		switch (locationType) {
		case Region:
			return getRegionRules(rules);
		case Country:
			return getCountryRules(rules);
		case ShipNode:
			return getShipNodeRules(rules);
		default:
			return null;
		}
	}

	private static String getMapKey(final ProtectionRestrictionRule rule, final LocationType locationType) {
		switch (locationType) {
		case Region:
			return rule.getRegion();
		case Country:
			return rule.getCountry();
		case ShipNode:
			return rule.getShipNode();
		default:
			return null;
		}
	}

}
