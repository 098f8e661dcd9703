/*
 * Builds a protection or restriction rule from one XML element, reading each attribute through
 * GeneralUtils.extractAttribute with an @-prefixed XPath relative to that element. All fields are
 * final and set once in the constructor. Rules order by quantity, so sorting a list of them puts
 * the smallest quantity first.
 */
package com.zenvenia.om.protectionrestriction.model;

import com.zenvenia.om.common.GeneralUtils;

import org.w3c.dom.Node;

/**
 * Model object to store Protection restriction rule from a Node containing attributes.
 *
 */
public class ProtectionRestrictionRule implements Comparable<ProtectionRestrictionRule> {

	/**
	 * Each path selects a single attribute of the node passed to the constructor, not a path from
	 * the document root.
	 */
	private static final String		RULE_NAME_XPATH				= "@RuleName";
	private static final String		RULE_IITEM_ID_XPATH			= "@ItemID";
	private static final String		RULE_L4_NAME_XPATH			= "@L4Name";
	private static final String		RULE_CLASSIFICATION_XPATH	= "@Classification";
	private static final String		RULE_REGION_XPATH			= "@Region";
	private static final String		RULE_COUNTRY_XPATH			= "@Country";
	private static final String		RULE_SHIP_NODE_XPATH		= "@ShipNode";
	private static final String		RULE_TYPE_XPATH				= "@RuleType";
	private static final String		RULE_QUANTITY_XPATH			= "@Quantity";
	private final String			ruleName;
	private final String			itemID;
	private final String			l4Name;
	private final String			classification;
	private final String			region;
	private final String			country;
	private final String			shipNode;
	private final RuleType			ruleType;
	private final Integer			quantity;

	public enum RuleType {
		PROTECTION, RESTRICTION;
	}

	/** Enum constants for the location type **/
	public enum LocationType {
		Region, Country, ShipNode;
	}

	/**
	 * Constant names match the attribute names read by the constructor, one for each of the nine
	 * paths above.
	 */
	public enum ProtectionRestrictionAttributes {
		RuleName, ItemID, L4Name, Classification, Region, Country, ShipNode, RuleType, Quantity;
	}


	public ProtectionRestrictionRule(final Node rule) {
		ruleName = GeneralUtils.extractAttribute(rule, ProtectionRestrictionRule.RULE_NAME_XPATH);
		itemID = GeneralUtils.extractAttribute(rule, ProtectionRestrictionRule.RULE_IITEM_ID_XPATH);
		l4Name = GeneralUtils.extractAttribute(rule, ProtectionRestrictionRule.RULE_L4_NAME_XPATH);
		classification = GeneralUtils.extractAttribute(rule, ProtectionRestrictionRule.RULE_CLASSIFICATION_XPATH);
		region = GeneralUtils.extractAttribute(rule, ProtectionRestrictionRule.RULE_REGION_XPATH);
		country = GeneralUtils.extractAttribute(rule, ProtectionRestrictionRule.RULE_COUNTRY_XPATH);
		shipNode = GeneralUtils.extractAttribute(rule, ProtectionRestrictionRule.RULE_SHIP_NODE_XPATH);
		// valueOf needs the exact text PROTECTION or RESTRICTION; any other text, including a
		// different case, throws IllegalArgumentException and no rule is built.
		ruleType = RuleType.valueOf(GeneralUtils.extractAttribute(rule, ProtectionRestrictionRule.RULE_TYPE_XPATH));
		final String qunatityAttrValue = GeneralUtils.extractAttribute(rule, ProtectionRestrictionRule.RULE_QUANTITY_XPATH);
		// A missing or invalid quantity becomes 0, so compareTo never unboxes a null; non-numeric
		// text such as 5a still makes parseInt throw NumberFormatException.
		if (GeneralUtils.isValidString(qunatityAttrValue)) {
			quantity = Integer.parseInt(qunatityAttrValue);
		} else {
			quantity = 0;
		}
	}

	public String getRuleName() {
		return ruleName;
	}

	public String getItemID() {
		return itemID;
	}

	public String getL4Name() {
		return l4Name;
	}

	public String getClassification() {
		return classification;
	}

	public String getRegion() {
		return region;
	}

	public String getCountry() {
		return country;
	}

	public String getShipNode() {
		return shipNode;
	}

	public RuleType getRuleType() {
		return ruleType;
	}

	public Integer getQuantity() {
		return quantity;
	}

	@Override
	public int compareTo(final ProtectionRestrictionRule rule) {
		// Ascending by quantity: a rule of 3 against one of 7 gives a negative result, and equal
		// quantities give 0 whatever the other fields hold.
		return quantity.compareTo(rule.getQuantity());
	}

}
