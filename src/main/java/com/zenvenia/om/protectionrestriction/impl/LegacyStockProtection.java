package com.zenvenia.om.protectionrestriction.impl;

import com.zenvenia.om.api.MasterDataAPIUtils;
import com.zenvenia.om.api.StockProtectionAPIUtils;
import com.zenvenia.om.common.GeneralUtils;
import com.zenvenia.om.common.enums.AttributeNamesEnum;
import com.zenvenia.om.protectionrestriction.utils.ProtectionRestrictionHelper;
import com.yantra.yfc.log.YFCLogCategory;
import com.yantra.yfs.japi.YFSEnvironment;

import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Supply correction driven by safety factor reference data instead of rules. fetchRules does
 * nothing, and only the commodity code is taken from the item.
 */
public class LegacyStockProtection extends AbstractStockProtection {

    private static YFCLogCategory LOGGER = YFCLogCategory.instance(LegacyStockProtection.class);

    /**
     * Name of the property having the items (separated by a comma) for which inventory has to be restricted.
     */
    private static final String ITEMS_TO_RESTRICT = "ITEMS_TO_RESTRICT";

    /**
     * Only on-hand supplies with a positive quantity are corrected; all others keep their values.
     */
    private static final String SUPPLIES_XPATH = "/Items/Item/Supplies/Supply[@SupplyType='ONHAND' and @Quantity > 0]";

    private String commodityCode;
    private List<String> restrictedItemsList;

    /**
     * constructor
     *
     * @param supplyCorrectionInput
     * @param storeStockLookup
     * @param properties
     * @param env
     */
    public LegacyStockProtection(Document supplyCorrectionInput, boolean storeStockLookup, Properties properties, YFSEnvironment env) {
        super(supplyCorrectionInput, storeStockLookup, properties, env);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void applySupplyCorrections(YFSEnvironment env) {
        StockProtectionAPIUtils spUtils = new StockProtectionAPIUtils();
        // fetch the safety factors for the item's commodity
        Document countryClassificationSF = null;
        Document storeClassificationSF = null;
        // Without a commodity code the category-level documents stay null, so only item-level
        // safety factors can match.
        if (GeneralUtils.isValidString(this.commodityCode)) {
            countryClassificationSF = spUtils.getCountryCategorySFConfig(env, this.commodityCode);
            storeClassificationSF = spUtils.getNodeCategorySFConfig(env, this.commodityCode);
        }
        Document countryItemSF = null;
        Document storeItemSF = null;
        // extract the supply records
        NodeList supplies = GeneralUtils.extractNodes(this.supplyCorrectionInput, SUPPLIES_XPATH);
        if (GeneralUtils.isValidNodeList(supplies)) {
            for (int i = 0; i < supplies.getLength(); i++) {
                Element supply = (Element) supplies.item(i);
                String shipNode = supply.getAttribute(AttributeNamesEnum.ShipNode.name());
                // get the store details
                Document storeData = new MasterDataAPIUtils().getStoreDetails(env, shipNode);
                String countryCode = GeneralUtils.extractAttribute(storeData, "//CorporatePersonInfo/@Country");
                // extract the stores node type and country so that the stores can be filtered based on the rules
                String nodeType = GeneralUtils.extractAttribute(storeData, "//Node/@NodeType");
                if (LOGGER.isVerboseEnabled()) {
                    LOGGER.verbose("NodeType:" + nodeType + "Country:" + countryCode + ": Classification:" + this.commodityCode);
                }
                // if the supply has the node type for which the supply correction is defined then proceed
                if (getNodeTypesToCorrect() != null && getNodeTypesToCorrect().contains(nodeType)) {
                    // Item-level documents are fetched for every matching supply; the null checks
                    // further down only act if these calls return null.
                    countryItemSF = spUtils.getCountryItemSFConfig(env, this.itemID);
                    storeItemSF = spUtils.getNodeItemSFConfig(env, this.itemID);
                    String quantity = supply.getAttribute(AttributeNamesEnum.Quantity.name());
                    // Saved before any change so the original quantity survives restriction or
                    // protection; it is set even when neither applies.
                    supply.setAttribute("ExtnOriginalQuantity", quantity);
                    boolean applyRestriction = false;
                    boolean applyProtection = false;
                    int protectionQty = 0;
                    // Restriction is checked from broad to narrow: country category, node
                    // category, country item, node item. The first Restricted='Y' ends the search.
                    if (this.needRestriction) {
                        // look for country category level SF
                        applyRestriction = GeneralUtils.evaluateBoolean(countryClassificationSF,
                                "//CountryCategorySafetyFactor[@CountryCode='" + countryCode + "']/@Restricted='Y'");
                        // country category SF is searched first
                        if (!applyRestriction) {
                            // look for node category level SF
                            applyRestriction = GeneralUtils.evaluateBoolean(storeClassificationSF,
                                            "//NodeCategorySafetyFactor[@ShipNode='" + shipNode + "']/@Restricted='Y'");
                        }
                        if (!applyRestriction) {
                            // look for country item level SF
                            if (countryItemSF == null) {
                                countryItemSF = spUtils.getCountryItemSFConfig(env, this.itemID);
                            }
                            applyRestriction = GeneralUtils.evaluateBoolean(countryItemSF,
                                    "//CountryItemSafetyFactor[@CountryCode='" + countryCode + "']/@Restricted='Y'");

                        }
                        if (!applyRestriction) {
                            // look for node item level SF
                            if (storeItemSF == null) {
                                storeItemSF = spUtils.getNodeItemSFConfig(env, this.itemID);
                            }
                            applyRestriction = GeneralUtils.evaluateBoolean(storeItemSF,
                                    "//NodeItemSafetyFactor[@ShipNode='" + shipNode + "']/@Restricted='Y'");
                        }
                    }
                    // items listed in the ITEMS_TO_RESTRICT property are always restricted
                    if (!applyRestriction && this.restrictedItemsList != null && this.restrictedItemsList.contains(this.itemID)) {
                        applyRestriction = true;
                    }
                    // check if the item is to be restricted. If so set the supply quantity to zero
                    if (applyRestriction) {
                        LOGGER.verbose(this.itemID + " is restricted for node (" + shipNode + ". setting the supply t zero ");
                        // Restriction wins over protection: the supply goes to zero and no safety
                        // quantity is looked up.
                        supply.setAttribute(AttributeNamesEnum.Quantity.name(), String.valueOf(0));
                    } else {
                        // check if the item should be protected
                        if (this.needProtection) {
                            // look for node item level SF
                            String safetyFactor = GeneralUtils.extractAttribute(storeItemSF,
                                    "//NodeItemSafetyFactor[@ShipNode='" + shipNode + "']/@SafetyQuantity");
                            LOGGER.verbose(this.itemID + " and node (" + shipNode + "safety factor of " + safetyFactor
                                    + " is set. calculating the adjusted quantity:");
                            // Protection searches in the reverse order of restriction: node item,
                            // country item, node category, country category. The first value
                            // converting to a positive number is used, and zero or less moves on
                            // to the next level.
                            protectionQty = GeneralUtils.convertToInt(safetyFactor, 0);
                            // look for country item level SF
                            if (!(protectionQty > 0)) {
                                safetyFactor = GeneralUtils.extractAttribute(countryItemSF,
                                        "//CountryItemSafetyFactor[@CountryCode='" + countryCode + "']/@SafetyQuantity");
                                LOGGER.verbose(this.itemID + " and country (" + countryCode + "safety factor of " + safetyFactor
                                        + " is set. calculating the adjusted quantity:");
                                protectionQty = GeneralUtils.convertToInt(safetyFactor, 0);
                            }
                            // look for node category level SF
                            if (!(protectionQty > 0)) {
                                safetyFactor = GeneralUtils.extractAttribute(storeClassificationSF,
                                                "//NodeCategorySafetyFactor[@ShipNode='" + shipNode + "']/@SafetyQuantity");
                                LOGGER.verbose(this.itemID + " and node (" + shipNode + "safety factor of " + safetyFactor
                                        + " is set. calculating the adjusted quantity:");
                                protectionQty = GeneralUtils.convertToInt(safetyFactor, 0);
                            }
                            // look for country category level SF
                            if (!(protectionQty > 0)) {
                                safetyFactor = GeneralUtils.extractAttribute(countryClassificationSF,
                                        "//CountryCategorySafetyFactor[@CountryCode='" + countryCode + "']/@SafetyQuantity");
                                LOGGER.verbose(this.itemID + " and country (" + countryCode + "safety factor of " + safetyFactor
                                        + " is set. calculating the adjusted quantity:");
                                protectionQty = GeneralUtils.convertToInt(safetyFactor, 0);
                            }
                            // safetyFactor holds the value from the last lookup made, which is the
                            // one that produced protectionQty when it is positive.
                            applyProtection = (safetyFactor != null && protectionQty > 0);
                        }
                        if (applyProtection) {
                            // apply protection
                            int originalQuantity = (int) GeneralUtils.convertToDouble(quantity, 0.0);
                            int adjustedQuantity = (originalQuantity > protectionQty) ? (originalQuantity - protectionQty) : 0;
                            // protect the stock by subtracting the protection quantity from the total quantity.
                            supply.setAttribute(AttributeNamesEnum.Quantity.name(), String.valueOf(adjustedQuantity));
                        }
                    }
                }
            }
        }
    }

    @Override
    protected void handleProperties(YFSEnvironment env) {
        super.handleProperties(env);
        String restrictedItems = getProperty(ITEMS_TO_RESTRICT);
        if (GeneralUtils.isValidString(restrictedItems)) {
            this.restrictedItemsList = Arrays.asList(restrictedItems.split(","));
            LOGGER.verbose("Restricted items:" + this.restrictedItemsList);
        }
    }

    @Override
    protected void fetchRules(YFSEnvironment env) {
      // In Legacy mode there are no rules. Rather reference data should be accessed
    }

    /**
     * The commodity code selects the category-level safety factors in applySupplyCorrections.
     */
    @Override
    protected void processItem(Document item) {
        // extract the commodity code from the item.
        this.commodityCode = ProtectionRestrictionHelper.getCommodityCode(item);
    }

}
