/*
 * Applies uploaded stock-protection settings to one SKU, either per country or per ship node,
 * through the platform's multiApi call; the settings are a safety quantity and a restricted flag.
 * Each public method first looks the SKU up with getItemList. If no valid ItemID comes back, the
 * SKU is added to a skipped list and nothing else is called. Otherwise the method lists existing
 * safety-factor records for that country or node and item, then deletes, changes or creates one,
 * and passes a document to the StockProtectionQueue service. Every request is built by formatting
 * an XML string template with escaped values, and the skipped list is an instance field that grows
 * across calls.
 */
package com.zenvenia.om.api.sbc;

import com.zenvenia.om.api.AbstractCustomAPI;
import com.zenvenia.om.common.GeneralUtils;
import com.zenvenia.om.common.enums.CallServiceEnum;
import com.yantra.yfc.dom.YFCDocument;
import com.yantra.yfc.log.YFCLogCategory;
import com.yantra.yfs.japi.YFSEnvironment;

import org.w3c.dom.Document;

/**
 * Both public methods run the same lookup-then-write sequence and differ only in keying records by
 * CountryCode or by ShipNode; each call gets its own environment from createEnvironment.
 */
public class ManageUploadStockProtectionAPI extends AbstractCustomAPI {

    private static YFCLogCategory LOG = YFCLogCategory.instance(ManageUploadStockProtectionAPI.class);
    /**
     * Item lookup request; its single placeholder takes the escaped SKU, while the organization
     * code is written into the template rather than passed in.
     */
    private final static String GET_ITEM_LIST_MULTIAPI_INPUT = "<MultiApi><API IsExtendedDbApi='N' Name='getItemList'><Input><Item ItemID='%s' OrganizationCode='Zenvenia' /></Input></API>\r\n" +
            "</MultiApi>";

    /**
     * The country lookup takes CountryCode then ItemID; the write templates below add
     * SafetyQuantity then Restricted, and every format call must pass values in that order.
     */
    private final static String GET_COUTNRY_ITEM_MULTIAPI_INPUT = "<MultiApi><API IsExtendedDbApi='Y' Name='getCountryItemSafetyFactorList'><Input><CountryItemSafetyFactor CountryCode='%s' ItemID='%s' /></Input></API></MultiApi>";

    private final static String CHANGE_COUTNRY_ITEM_MULTIAPI_INPUT = "<MultiApi> <API IsExtendedDbApi='Y' Name='changeCountryItemSafetyFactor'><Input><CountryItemSafetyFactor CountryCode='%s' ItemID='%s' SafetyQuantity='%s' Restricted='%s' /></Input></API>" +
            "</MultiApi>";

    private final static String CREATE_COUTNRY_ITEM_MULTIAPI_INPUT = "<MultiApi><API IsExtendedDbApi='Y' Name='createCountryItemSafetyFactor'><Input><CountryItemSafetyFactor CountryCode='%s' ItemID='%s' SafetyQuantity='%s' Restricted='%s'/></Input></API></MultiApi>";

    /**
     * Change, create and delete all carry the same four values, so a delete request also sends
     * whatever safety quantity and restricted flag it was given.
     */
    private final static String DELETE_COUTNRY_ITEM_MULTIAPI_INPUT = "<MultiApi> <API IsExtendedDbApi='Y' Name='deleteCountryItemSafetyFactor'><Input><CountryItemSafetyFactor CountryCode='%s' ItemID='%s' SafetyQuantity='%s' Restricted='%s' /></Input></API>" +
            "</MultiApi>";

    /**
     * Node templates mirror the country ones, with ShipNode in place of CountryCode and
     * NodeItemSafetyFactor as the element.
     */
    private final static String GET_NODE_ITEM_MULTIAPI_INPUT = "<MultiApi><API IsExtendedDbApi='Y' Name='getNodeItemSafetyFactorList'><Input><NodeItemSafetyFactor ShipNode='%s' ItemID='%s' /></Input></API></MultiApi>";

    private final static String CHANGE_NODE_ITEM_MULTIAPI_INPUT = "<MultiApi> <API IsExtendedDbApi='Y' Name='changeNodeItemSafetyFactor'><Input><NodeItemSafetyFactor ShipNode='%s' ItemID='%s' SafetyQuantity='%s'  Restricted='%s' /></Input></API>" +
            "</MultiApi>";

    private final static String DELETE_NODE_ITEM_MULTIAPI_INPUT = "<MultiApi> <API IsExtendedDbApi='Y' Name='deleteNodeItemSafetyFactor'><Input><NodeItemSafetyFactor ShipNode='%s' ItemID='%s' SafetyQuantity='%s'  Restricted='%s' /></Input></API>" +
            "</MultiApi>";

    private final static String CREATE_NODE_ITEM_MULTIAPI_INPUT = "<MultiApi><API IsExtendedDbApi='Y' Name='createNodeItemSafetyFactor'><Input><NodeItemSafetyFactor ShipNode='%s' ItemID='%s' SafetyQuantity='%s' Restricted='%s' /></Input></API></MultiApi>";

    /**
     * Holds SKUs that failed the item lookup, each followed by a comma and space. It is never
     * cleared, so after skipping A and then B, the second call returns "A, B, ".
     */
    StringBuilder invalidItemstring = new StringBuilder();

    // Escapes a value for use inside an XML attribute; null stays null
    private static String escapeXml(String value) {
        // Example: an SKU of AB'C&1 becomes AB&apos;C&amp;1, which keeps the single-quoted
        // attributes in every template well formed.
        if (value == null) {
            return null;
        }
        // The ampersand must be replaced first. Otherwise the entities added by the later
        // replacements would be escaped again, and "<" would become "&amp;lt;" instead of "&lt;".
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("'", "&apos;").replace("\"", "&quot;");
    }

    /**
     * Returns the accumulated skipped-SKU list, not a result of the write itself. The parameters
     * give restrictedValue before safetyQuantityValue, but the templates expect the reverse, so
     * the format calls reorder them. deleteValue must be non-null whenever a record already
     * exists, because equalsIgnoreCase is called on it.
     */
    public String executeCountryItemStockProtection(String countryCodeValue, String skuValue, String restrictedValue, String safetyQuantityValue, String deleteValue) {

        // This one environment is reused for every API and service call made below.
        YFSEnvironment env = createEnvironment();

        // Check if SKU exists at Zenvenia
        String getItemListMultiApiInput = String.format(GET_ITEM_LIST_MULTIAPI_INPUT, escapeXml(skuValue));
        Document getItemListMultiApiInputDoc = YFCDocument.getDocumentFor(getItemListMultiApiInput).getDocument();
        Document getItemListMultiApiOutputDoc = invokeAPI(env, "multiApi", getItemListMultiApiInputDoc);
        // Reads the ItemID of an Item in the getItemList output; an empty ItemList yields no valid
        // value, and the SKU goes to the skipped list.
        String itemID = GeneralUtils.extractAttribute(getItemListMultiApiOutputDoc, "/MultiApi/API/Output/ItemList/Item/@ItemID");

        YFCDocument yfcgetItemListMultiApiOutputDoc = YFCDocument.getDocumentFor(getItemListMultiApiOutputDoc);
        System.out.println("yfcgetItemListMultiApiOutputDoc " + yfcgetItemListMultiApiOutputDoc);
        // Item existence is checked before any safety-factor call, so unknown SKUs never reach the
        // country APIs.
        if (GeneralUtils.isValidString(itemID)) {

            // Call getCountryItemSafetyFactorList to check if exists
            String getCountryItemMultiApiInput = String.format(GET_COUTNRY_ITEM_MULTIAPI_INPUT, escapeXml(countryCodeValue), escapeXml(skuValue));
            Document getCountryItemMultiApiInputDoc = YFCDocument.getDocumentFor(getCountryItemMultiApiInput).getDocument();
            if (LOG.isVerboseEnabled()) {
                LOG.verbose("getCountryItemMultiApiInput " + getCountryItemMultiApiInput);
                LOG.verbose("countryCodeValue " + countryCodeValue + "skuValue " + skuValue + "restrictedValue " + restrictedValue + "safetyQuantityValue " + safetyQuantityValue);
            }
            Document getCountryItemMultiApiOutputDoc = invokeAPI(env, "multiApi", getCountryItemMultiApiInputDoc);
            // Any CountryItemSafetyFactor in the list output makes the record count as existing;
            // the extracted value is only tested, never reused.
            String countryCode = GeneralUtils.extractAttribute(getCountryItemMultiApiOutputDoc, "/MultiApi/API/Output/CountryItemSafetyFactorList/CountryItemSafetyFactor/@CountryCode");

            if (GeneralUtils.isValidString(countryCode)) {

                // The comparison ignores case, so "y" deletes too, and any other value updates.
                // The flag is read only when a record exists.
                if (deleteValue.equalsIgnoreCase("Y")) {
                    String deleteCountryItemMultiApiInput = String.format(DELETE_COUTNRY_ITEM_MULTIAPI_INPUT, escapeXml(countryCodeValue), escapeXml(skuValue), escapeXml(safetyQuantityValue), escapeXml(restrictedValue));
                    Document deleteCountryItemMultiApiInputDoc = YFCDocument.getDocumentFor(deleteCountryItemMultiApiInput).getDocument();
                    Document deleteCountryItemMultiApiOutputDoc = invokeAPI(env, "multiApi", deleteCountryItemMultiApiInputDoc);
                    // The delete branch passes the request document it built to the queue service,
                    // whereas the change and create branches pass the multiApi output.
                    invokeService(env, CallServiceEnum.StockProtectionQueue.name(), deleteCountryItemMultiApiInputDoc);
                    if (LOG.isVerboseEnabled()) {
                        LOG.verbose("deleteCountryItemMultiApiInput " + deleteCountryItemMultiApiInput);
                        LOG.verbose("deleteCountryItemMultiApiOutputDoc " + YFCDocument.getDocumentFor(deleteCountryItemMultiApiOutputDoc));
                    }
                } else {
                    String changeCountryItemMultiApiInput = String.format(CHANGE_COUTNRY_ITEM_MULTIAPI_INPUT, escapeXml(countryCodeValue), escapeXml(skuValue), escapeXml(safetyQuantityValue), escapeXml(restrictedValue));
                    // If exists call changeCountryItemSafetyFactor
                    Document changeCountryItemMultiApiInputDoc = YFCDocument.getDocumentFor(changeCountryItemMultiApiInput).getDocument();
                    Document changeCountryItemMultiApiOutputDoc = invokeAPI(env, "multiApi", changeCountryItemMultiApiInputDoc);
                    // The queue receives the output document returned by the change call, so it is
                    // sent only after that call returns.
                    invokeService(env, CallServiceEnum.StockProtectionQueue.name(), changeCountryItemMultiApiOutputDoc);
                    if (LOG.isVerboseEnabled()) {
                        LOG.verbose("changeCountryItemMultiApiInput " + changeCountryItemMultiApiInput);
                        LOG.verbose("changeCountryItemMultiApiOutputDoc " + YFCDocument.getDocumentFor(changeCountryItemMultiApiOutputDoc));
                    }
                }
                // If not exists call createCountryItemSafetyFactor
            } else {
                // Runs whenever the lookup found no record, including when deleteValue is Y, so a
                // delete request for an absent record creates one.
                String createCountryItemMultiApiInput = String.format(CREATE_COUTNRY_ITEM_MULTIAPI_INPUT, escapeXml(countryCodeValue), escapeXml(skuValue), escapeXml(safetyQuantityValue), escapeXml(restrictedValue));
                Document createCountryItemMultiApiInputDoc = YFCDocument.getDocumentFor(createCountryItemMultiApiInput).getDocument();
                Document createCountryItemMultiApiOutputDoc = invokeAPI(env, "multiApi", createCountryItemMultiApiInputDoc);
                invokeService(env, CallServiceEnum.StockProtectionQueue.name(), createCountryItemMultiApiOutputDoc);
                if (LOG.isVerboseEnabled()) {
                    LOG.verbose("createCountryItemMultiApiInput " + createCountryItemMultiApiInput);
                    LOG.verbose("createCountryItemMultiApiOutputDoc " + YFCDocument.getDocumentFor(createCountryItemMultiApiOutputDoc));
                }
            }

        } else {
            //Report the item as skipped
            invalidItemstring.append("" + skuValue + ", ");
        }
        // Returned on every path. An empty string means no SKU has been skipped by this instance;
        // otherwise it also lists SKUs skipped in earlier calls.
        return invalidItemstring.toString();
    }

    /**
     * Same sequence as the country method, keyed by ship node against NodeItemSafetyFactor
     * records. It appends to the same invalidItemstring, so SKUs skipped by both methods end up in
     * one list.
     */
    public String executeNodeItemStockProtection(String shipNodeValue, String skuValue, String restrictedValue, String safetyQuantityValue, String deleteValue) {

        YFSEnvironment env = createEnvironment();

        // Check if SKU exists at Zenvenia
        String getItemListMultiApiInput = String.format(GET_ITEM_LIST_MULTIAPI_INPUT, escapeXml(skuValue));
        Document getItemListMultiApiInputDoc = YFCDocument.getDocumentFor(getItemListMultiApiInput).getDocument();
        Document getItemListMultiApiOutputDoc = invokeAPI(env, "multiApi", getItemListMultiApiInputDoc);
        String itemID = GeneralUtils.extractAttribute(getItemListMultiApiOutputDoc, "/MultiApi/API/Output/ItemList/Item/@ItemID");

        YFCDocument yfcgetItemListMultiApiOutputDoc = YFCDocument.getDocumentFor(getItemListMultiApiOutputDoc);
        System.out.println("yfcgetItemListMultiApiOutputDoc " + yfcgetItemListMultiApiOutputDoc);
        // As above, an SKU without a valid ItemID is recorded as skipped and no node API is
        // called.
        if (GeneralUtils.isValidString(itemID)) {

            // Call getNodeItemSafetyFactorList to check if exists
            String getNodeItemMultiApiInput = String.format(GET_NODE_ITEM_MULTIAPI_INPUT, escapeXml(shipNodeValue), escapeXml(skuValue));
            Document getNodeItemMultiApiInputDoc = YFCDocument.getDocumentFor(getNodeItemMultiApiInput).getDocument();
            if (LOG.isVerboseEnabled()) {
                LOG.verbose("getNodeItemMultiApiInput " + getNodeItemMultiApiInput);
                LOG.verbose("countryCodeValue " + shipNodeValue + "skuValue " + skuValue + "restrictedValue " + restrictedValue + "safetyQuantityValue " + safetyQuantityValue);
            }
            Document getNodeItemMultiApiOutputDoc = invokeAPI(env, "multiApi", getNodeItemMultiApiInputDoc);
            // A ShipNode on any listed NodeItemSafetyFactor selects delete or change over create.
            String shipNode = GeneralUtils.extractAttribute(getNodeItemMultiApiOutputDoc, "/MultiApi/API/Output/NodeItemSafetyFactorList/NodeItemSafetyFactor/@ShipNode");

            if (GeneralUtils.isValidString(shipNode)) {

                // Y in any case deletes and other values change; deleteValue must be non-null on
                // this path.
                if (deleteValue.equalsIgnoreCase("Y")) {
                    String deleteNodeItemMultiApiInput = String.format(DELETE_NODE_ITEM_MULTIAPI_INPUT, escapeXml(shipNodeValue), escapeXml(skuValue), escapeXml(safetyQuantityValue), escapeXml(restrictedValue));
                    Document deleteNodeItemMultiApiInputDoc = YFCDocument.getDocumentFor(deleteNodeItemMultiApiInput).getDocument();
                    Document deleteNodeItemMultiApiOutputDoc = invokeAPI(env, "multiApi", deleteNodeItemMultiApiInputDoc);
                    // The queue gets the delete request document here, not the multiApi output.
                    invokeService(env, CallServiceEnum.StockProtectionQueue.name(), deleteNodeItemMultiApiInputDoc);
                    if (LOG.isVerboseEnabled()) {
                        LOG.verbose("deleteNodeItemMultiApiInput " + deleteNodeItemMultiApiInput);
                        LOG.verbose("deleteNodeItemMultiApiOutputDoc " + YFCDocument.getDocumentFor(deleteNodeItemMultiApiOutputDoc));
                    }
                } else {
                    String changeNodeItemMultiApiInput = String.format(CHANGE_NODE_ITEM_MULTIAPI_INPUT, escapeXml(shipNodeValue), escapeXml(skuValue), escapeXml(safetyQuantityValue), escapeXml(restrictedValue));
                    // If exists call changeNodeItemSafetyFactor
                    Document changeNodeItemMultiApiInputDoc = YFCDocument.getDocumentFor(changeNodeItemMultiApiInput).getDocument();
                    Document changeNodeItemMultiApiOutputDoc = invokeAPI(env, "multiApi", changeNodeItemMultiApiInputDoc);
                    // The change call's output document is what the queue service receives.
                    invokeService(env, CallServiceEnum.StockProtectionQueue.name(), changeNodeItemMultiApiOutputDoc);
                    if (LOG.isVerboseEnabled()) {
                        LOG.verbose("changeNodeItemMultiApiInput " + changeNodeItemMultiApiInput);
                        LOG.verbose("changeNodeItemMultiApiOutputDoc " + YFCDocument.getDocumentFor(changeNodeItemMultiApiOutputDoc));
                    }
                }
                // If not exists call createNodeItemSafetyFactor
            } else {
                // With no existing node record this creates one, even when the delete flag is Y.
                String createNodeItemMultiApiInput = String.format(CREATE_NODE_ITEM_MULTIAPI_INPUT, escapeXml(shipNodeValue), escapeXml(skuValue), escapeXml(safetyQuantityValue), escapeXml(restrictedValue));
                Document createNodeItemMultiApiInputDoc = YFCDocument.getDocumentFor(createNodeItemMultiApiInput).getDocument();
                Document createNodeItemMultiApiOutputDoc = invokeAPI(env, "multiApi", createNodeItemMultiApiInputDoc);
                invokeService(env, CallServiceEnum.StockProtectionQueue.name(), createNodeItemMultiApiOutputDoc);
                if (LOG.isVerboseEnabled()) {
                    LOG.verbose("createNodeItemMultiApiInput " + createNodeItemMultiApiInput);
                    LOG.verbose("createNodeItemMultiApiOutputDoc " + YFCDocument.getDocumentFor(createNodeItemMultiApiOutputDoc));
                }
            }
        } else {
            //Report the item as skipped
            invalidItemstring.append("" + skuValue + ", ");
        }
        // Includes SKUs skipped by earlier calls to either method on this instance.
        return invalidItemstring.toString();
    }
}
