package com.zenvenia.om.protectionrestriction.impl;

import com.zenvenia.om.common.GeneralUtils;
import com.zenvenia.om.common.enums.AttributeNamesEnum;
import com.zenvenia.om.protectionrestriction.api.ProtectionRestrictionAPIUtils;
import com.zenvenia.om.protectionrestriction.model.ProtectionRestrictionRule;
import com.zenvenia.om.protectionrestriction.utils.ProtectionRestrictionHelper;
import com.yantra.yfs.japi.YFSEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Rule-based correction. Rules for the item, its classifications and its commodity are loaded
 * once, then matched per supply by ship node, country and region.
 */
public class ProtectionRestriction extends AbstractStockProtection {

	private String commodityCode;
	private List<String> classifications;
	private Map<String, String> countryToRegionMap;
	/**
	 * These initializers run after the super constructor; processShipNodes replaces both maps
	 * before they are read.
	 */
	private Map<String, String> shipNodeTypesMap = new HashMap<>();
	private Map<String, String> shipNodeToCountryMap = new HashMap<>();

	private Map<String, List<ProtectionRestrictionRule>> regionRules;
	private Map<String, List<ProtectionRestrictionRule>> countryRules;
	private Map<String, List<ProtectionRestrictionRule>> shipNodeRules;

	/**
	 * constructor
	 *
	 * @param supplyCorrectionInput
	 * @param storeStockLookup
	 * @param properties
	 * @param env
	 */
	public ProtectionRestriction(Document supplyCorrectionInput, boolean storeStockLookup, Properties properties, YFSEnvironment env) {
		super(supplyCorrectionInput, storeStockLookup, properties, env);
	}

	@Override
	protected void handleProperties(YFSEnvironment env) {
		super.handleProperties(env);
		// Set while the super constructor runs, so this field must not get an initializer.
		this.countryToRegionMap = ProtectionRestrictionHelper.getCountryToRegionMap(env, this.organizationCode, this.properties);
	}

	@Override
	protected void processItem(Document item) {
		this.commodityCode = ProtectionRestrictionHelper.getCommodityCode(item);
		this.classifications = ProtectionRestrictionHelper.getClassifications(item);
	}

	@Override
	protected void fetchRules(YFSEnvironment env) {
		ProtectionRestrictionAPIUtils apiUtils = new ProtectionRestrictionAPIUtils();
		Document rules = apiUtils.getProtectionRestrictionRules(env, this.itemID, this.classifications, this.commodityCode);
		this.regionRules = ProtectionRestrictionHelper.getRegionRulesMap(rules);
		this.countryRules = ProtectionRestrictionHelper.getCountryRulesMap(rules);
		this.shipNodeRules = ProtectionRestrictionHelper.getShipNodeRulesMap(rules);
	}

	/**
	 * Fetches details of the ship nodes that have stock i.e. from supply. Creates a map with the shipnode and node type and also a map
	 * with the shipnode and country
	 *
	 * @param env
	 */
	private void processShipNodes(YFSEnvironment env) {
		List<String> shipNodes = ProtectionRestrictionHelper.getShiNodeList(this.supplyCorrectionInput);
		ProtectionRestrictionAPIUtils apiUtils = new ProtectionRestrictionAPIUtils();
		Document shipNodeList = apiUtils.getShipNodes(env, shipNodes);
		// The Country of each node's address is used for the country rules and the region lookup.
		this.shipNodeToCountryMap = ProtectionRestrictionHelper.getShipNodeMapByAttribute(shipNodeList, AttributeNamesEnum.Country);
		this.shipNodeTypesMap = ProtectionRestrictionHelper.getShipNodeMapByAttribute(shipNodeList, AttributeNamesEnum.NodeType);
	}

	@Override
	protected void applySupplyCorrections(YFSEnvironment env) {
		// A single ship node call covers every node in the supply, so both maps reflect this
		// input.
		processShipNodes(env);
		NodeList supplies = ProtectionRestrictionHelper.getSupplies(this.supplyCorrectionInput);
		if (GeneralUtils.isValidNodeList(supplies)) {
			for (int i = 0; i < supplies.getLength(); i++) {
				Element supply = (Element) supplies.item(i);
				String shipNode = supply.getAttribute(AttributeNamesEnum.ShipNode.name());
				// A node missing from the ship node list gives null here and fails the node type
				// check, so it is skipped.
				String shipNodeType = this.shipNodeTypesMap.get(shipNode);
				// if the supply has the node type for which the supply correction is defined then proceed
				if (getNodeTypesToCorrect() != null && getNodeTypesToCorrect().contains(shipNodeType)) {
					// get the country code from the ship node map
					String country = this.shipNodeToCountryMap.get(shipNode);
					// find the region the country belongs to
					String region = this.countryToRegionMap.get(country);
					// create a combined rules list of restriction and protection rules
					List<ProtectionRestrictionRule> rules = new ArrayList<>();
					// check if rules have been defined at the ship node level
					if (GeneralUtils.isValidList(this.shipNodeRules.get(shipNode))) {
						rules.addAll(this.shipNodeRules.get(shipNode));
					}
					// check if rules have been defined at the country level
					if (GeneralUtils.isValidList(this.countryRules.get(country))) {
						rules.addAll(this.countryRules.get(country));
					}
					// check if rules have been defined at the region level
					if (GeneralUtils.isValidList(this.regionRules.get(region))) {
						rules.addAll(this.regionRules.get(region));
					}
					// if rules exist then apply protection and restriction (if required)
					if (GeneralUtils.isValidList(rules)) {
						// set the original value on the supply
						String quantity = supply.getAttribute(AttributeNamesEnum.Quantity.name());
						supply.setAttribute("ExtnOriginalQuantity", quantity);
						// if both restriction and protection exist then sort and find the applicable rule
						Collections.sort(rules, Collections.reverseOrder());
						// restriction should have maximum quantity and protection should have minimum quantity
						ProtectionRestrictionRule maxQuantityRule = rules.get(0);
						ProtectionRestrictionRule minQuantityRule = rules.get(rules.size() - 1);
						int adjustedQuantity = 0;
						// If the smallest rule is not a protection, the supply is set to 0.
						// Otherwise the first rule's quantity is subtracted from the truncated
						// supply and floored at zero: 12.0 with 5 gives 7, and 3 with 5 gives 0.
						if (minQuantityRule.getRuleType().equals(ProtectionRestrictionRule.RuleType.PROTECTION)) {
							// Quantity must be numeric here; an empty or non-numeric value makes
							// Double.parseDouble throw NumberFormatException. Without needProtection
							// (order fulfilment) nothing is subtracted.
							adjustedQuantity = (int) Double.parseDouble(quantity)
									- (this.needProtection ? maxQuantityRule.getQuantity().intValue() : 0);
							if (adjustedQuantity < 0) {
								adjustedQuantity = 0;
							}
						}
						// set the adjusted quantity on the supply element
						supply.setAttribute(AttributeNamesEnum.Quantity.name(), String.valueOf(adjustedQuantity));
					}

				}
			}
		}
	}

}
