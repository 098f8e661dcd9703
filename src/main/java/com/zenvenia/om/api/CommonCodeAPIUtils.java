package com.zenvenia.om.api;

import com.zenvenia.om.annotation.SDFComponent;
import com.zenvenia.om.common.GeneralUtils;
import com.zenvenia.om.common.containers.CitySprint;
import com.zenvenia.om.common.enums.AttributeNamesEnum;
import com.zenvenia.om.common.enums.CallAPIEnum;
import com.zenvenia.om.common.enums.LiteralValuesEnum;
import com.yantra.yfc.dom.YFCDocument;
import com.yantra.yfc.log.YFCLogCategory;
import com.yantra.yfs.japi.YFSEnvironment;
import com.yantra.yfs.japi.YFSException;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.math.NumberUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * @description This CommonCodeAPIUtils Java class to define methods
 *              and retrieve values from CommonCode configuration.
 *              These are common utility methods which can be used across different functionality in the entire implementation.
 * @pseudoCode 1) This Java class has common methods which are generalized to
 *             fetch values from CommonCode configurations
 *             i.e. General Codes(ATG in Store Time outs, Text etc.)
 *             2) Use this class as the first step when there is a need to integrate with CommonCode configurations.
 */
public class CommonCodeAPIUtils extends AbstractCustomAPI {

    private static YFCLogCategory LOGGER = YFCLogCategory.instance(CommonCodeAPIUtils.class);
    /**
     * Attributes are single-quoted, so every value formatted into these templates must pass
     * through escapeXmlAttribute first.
     */
    private static final String GET_COMMONCODE_TEMPLATE = "<CommonCode OrganizationCode='%s' CodeType='%s' CodeValue='%s' />";
    private static final String GET_COMMONCODE_LONG_DESC_TEMPLATE = "<CommonCode OrganizationCode='%s' CodeType='%s' CodeLongDescription='%s' />";
    /**
     * The output template restricts which attributes the API returns, and a caller reading any
     * other CommonCode attribute will find it absent. The attribute variant below adds
     * CommonCodeAttributeList, which getCommonCodeAttributeUsingAttributeName depends on.
     */
    private static final String GET_COMMONCODE_OUTPUT_TEMPLATE_XML = "<CommonCodeList><CommonCode CodeLength='' CodeLongDescription=''"
                    + " CodeName='' CodeShortDescription='' CodeSymbol='' CodeType='' CodeValue='' OrganizationCode='' "
                    + "></CommonCode></CommonCodeList>";
    /**
     * Parsed once when the class loads and passed as the output template on every call.
     */
    private static final Document GET_COMMONCODE_OUTPUT_TEMPLATE = YFCDocument.getDocumentFor(GET_COMMONCODE_OUTPUT_TEMPLATE_XML)
                    .getDocument();
    private static final String GET_COMMONCODE_ATTRIBUTE_OUTPUT_TEMPLATE_XML = "<CommonCodeList><CommonCode CodeLength=''"
                    + " CodeLongDescription='' CodeName='' CodeShortDescription='' CodeSymbol='' CodeType='' CodeValue='' OrganizationCode='' >"
                    + "<CommonCodeAttributeList><CommonCodeAttribute Name='' Value=''/>"
                    + "</CommonCodeAttributeList></CommonCode></CommonCodeList>";
    private static final Document GET_COMMONCODE_ATTRIBUTE_OUTPUT_TEMPLATE = YFCDocument.getDocumentFor(GET_COMMONCODE_ATTRIBUTE_OUTPUT_TEMPLATE_XML)
                    .getDocument();
    /**
     * Each %s in these XPath templates receives a complete literal from toXPathLiteral, quotes
     * included, so no quotes may be added around it here.
     */
    private static final String GET_COMMONCODE_SHORT_DESCRIPTION_USING_CODE_VALUE_XPATH = "/CommonCodeList/CommonCode[@CodeValue=%s]/@CodeShortDescription";
    private static final String GET_COMMONCODE_ATTRIBUTE_USING_ATTRIBUTE_NAME_XPATH = "/CommonCodeList/CommonCode/CommonCodeAttributeList/CommonCodeAttribute[@Name=%s]/@Value";
    private static final String GET_COMMONCODE_VALUE_USING_SHORT_DESCRIPTION_XPATH = "/CommonCodeList/CommonCode[@CodeShortDescription=%s]/@CodeValue";

    public static final String SUPPORTED_COUNTRIES_COMMONCODE_TYPE = "SUPPORTED_COUNTRIES";
    private static final String CANCEL_REASONS_COMMONCODE_TYPE = "CANCEL_REASONS";
    private static final String YCD_CANCEL_REASONS_COMMONCODE_TYPE = "YCD_CANCEL_REASON";
    private static final String SHORTAGE_REASONS_COMMONCODE_TYPE = "SHORTAGE_REASONS";
    private static final String SERVICE_ITEMS_GLOBAL_COMMONCODE_TYPE = "SERVICE_ITEMS_GLOBAL";
    private static final String DELIVERY_SKUS_COMMONCODE_TYPE = "BRB_DELIVERY_SERVICE";
    private static final String NON_DELIVERY_SKUS_COMMONCODE_TYPE = "BRB_NC_DELIVERY_SERV";
    private static final String BRB_DYNAMIC_CONSTANT_COMMONCODE_TYPE = "BRB_DYNAMIC_CONSTANT";
    private static final String SHIP_NOTIFY_CUTOFF_COMMONCODE_TYPE = "SHIP_NOTIFY_CUTOFF";
    private static final String PACKAGING_BOX_TYPE_COMMONCODE_TYPE = "BOX_TYPE";
    private static final String CARRIER_CODES_COMMONCODE_TYPE = "BRB_CARRIER_CODE";
    private static final String PRINT_INVOICE_CRITERIA_COMMONCODE_TYPE = "PRINT_INVCE_CRITERIA";
    private static final String TRANSIT_DAYS_FALLBACK_CONFIG_COMMONCODE_TYPE = "TRNSIT_DAYS_BKUP_CNF";
    private static final String PICKUP_COLLECTION_EXPIRY_WINDOW_COMMONCODE = "PICKUP_COLLECTION_EXPIRY_WINDOW";
    
    private static final String CMS_PRINT_PARCEL_RETRY_DAYS_COMMONCODE = "CMS_PRINT_PARCEL_RETRY_DAYS";
    private static final String CMS_GET_OPTIONS_SHIP_NODE_LIMIT_COMMONCODE = "CMS_GET_OPTIONS_SHIP_NODE_LIMIT";
    
    private static final String CMS_DEFAULT_WEIGHT_FOR_PICKUP_SHIPMENT_COMMONCODE = "CMS_DEFAULT_WEIGHT_FOR_PICKUP_SHIPMENT";
    private static final String RETURN_LABEL_CTRY_COMMONCODE_TYPE = "RETURN_LABEL_CTRY";
    private static final String CITY_SPRINT_CARRIER_COMMONCODE_TYPE = "CITY_SPRINT_CARRIER";
    private static final int DEFAULT_PICKUP_COLLECTION_EXPIRY_WINDOW = 10;
    private static final int DEFAULT_CMS_GET_OPTIONS_SHIP_NODE_LIMIT = 4;
    private static final int DEFAULT_WEIGHT_FOR_PICKUP_SHIPMENT = 1;
    private static final int DEFAULT_CMS_GET_OPTIONS_TRANSIT_DAYS_WINDOW = 0;
    private static final String SOURCING_CLASSIFICATION_COMMONCODE_ATTRIBUTE_NAME = "SOURCING_CLASSIFICATION";

    private static final String RTAM_HUB_DIST_GROUP = "HUB_DIST_GROUP";
    
    private static final String CMS_GET_OPTIONS_ADD_DAYS_TO_SLOTTODATE_COMMONCODE = "CMS_GET_OPTIONS_ADD_DAYS_TO_SLOTTODATE";
    private static final int DEFAULT_CMS_GET_OPTIONS_ADD_DAYS_TO_SLOTTODATE = 3;

    //City Sprint constants
    private static final String CITY_SPRINT_CARRIER_SLA = "CARRIER_SLA";
    private static final String CITY_SPRINT_CARRIER_SLA_BREACH = "CARRIER_SLA_BREACH";
    private static final String CITY_SPRINT_CARRIER_ATG_TIME_LIMIT = "ATG_TIME_LIMIT";
    private static final String SDD_US_ZIP_CODES = "SDD_US_ZIP_CODES";
    private static final String SDD_SHIP_NODES = "SDD_SHIP_NODES";
    private static final String SDD_US_PICKPACK_TIME = "SDD_US_PICKPACK_TIME";


    /**
     * @param env
     * @param organizationCode
     * @param codeType
     * @param codeKey
     * @return
     * @throws YFSException
     */
    public Document getCommonCodeByCodeValue(YFSEnvironment env, String organizationCode, String codeType, String codeKey)
                    throws YFSException {

        String getCommonCodeListInputXML = String.format(GET_COMMONCODE_TEMPLATE, escapeXmlAttribute(organizationCode),
                        escapeXmlAttribute(codeType), escapeXmlAttribute(codeKey));

        if (LOGGER.isVerboseEnabled()) {
            LOGGER.verbose("getCommonCode Input:" + getCommonCodeListInputXML);
        }
        Document getCommonCodeInput = GeneralUtils.convertToDocument(getCommonCodeListInputXML);
        Document getCommonCodeOutput = invokeAPI(env, CallAPIEnum.getCommonCodeList.name(), getCommonCodeInput,
                        GET_COMMONCODE_OUTPUT_TEMPLATE);
        return getCommonCodeOutput;

    }

    /**
     * @description This Java method to return CommonCode
     *              with Attributes configuration details from the database
     * @param env
     * @param organizationCode
     * @param codeType
     * @param codeKey
     * @return Document
     * @throws YFSException
     * @pseudoCode 1) This method invokes the getCommonCodeList API to fetch the CommonCode values
     *             2) Return all the values from the API along with attributes configured on the outputTemplate
     */
    public Document getCommonCodeWithAttributesByCodeValue(YFSEnvironment env, String organizationCode, String codeType,
                    String codeKey)
                    throws YFSException {

        // Builds the same request as getCommonCodeByCodeValue. Only the output template differs,
        // adding CommonCodeAttributeList to each code.
        String getCommonCodeListInputXML = String.format(GET_COMMONCODE_TEMPLATE, escapeXmlAttribute(organizationCode),
                        escapeXmlAttribute(codeType), escapeXmlAttribute(codeKey));

        if (LOGGER.isVerboseEnabled()) {
            LOGGER.verbose("getCommonCode Input:" + getCommonCodeListInputXML);
        }
        Document getCommonCodeInput = GeneralUtils.convertToDocument(getCommonCodeListInputXML);
        Document getCommonCodeOutput = invokeAPI(env, CallAPIEnum.getCommonCodeList.name(), getCommonCodeInput,
                        GET_COMMONCODE_ATTRIBUTE_OUTPUT_TEMPLATE);
        return getCommonCodeOutput;

    }

    /**
     * @param getCommonCodeOutput
     * @param codeKey
     * @return
     * @throws YFSException 
     */
    public static String getCommonCodeShortDescriptionUsingCodeValue(
                    Document getCommonCodeOutput, String codeKey) throws YFSException {
        // Reads from an output that has already been fetched, so no API call is made. Returns the
        // CodeShortDescription of the code whose CodeValue equals codeKey.
        String valueXpath = String.format(GET_COMMONCODE_SHORT_DESCRIPTION_USING_CODE_VALUE_XPATH, toXPathLiteral(codeKey));
        String value = GeneralUtils.extractAttribute(getCommonCodeOutput, valueXpath);
        return value;
    }

    /**
     * @param getCommonCodeOutput
     * @param shortDescription
     * @return
     * @throws YFSException 
     */
    public static String getCommonCodeValueUsingShortDescription(
                    Document getCommonCodeOutput, String shortDescription) throws YFSException {
        String shortDescriptionXpath = String.format(GET_COMMONCODE_VALUE_USING_SHORT_DESCRIPTION_XPATH,
                        toXPathLiteral(shortDescription));
        String value = GeneralUtils.extractAttribute(getCommonCodeOutput, shortDescriptionXpath);
        return value;
    }

    /**
     * @param env
     * @param organizationCode
     * @param codeType
     * @return
     * @throws YFSException
     */
    public Document getCommonCodeByCodeType(YFSEnvironment env, String organizationCode, String codeType)
                    throws YFSException {

        // Sends an empty CodeValue. Callers of this method treat the result as every code
        // configured under the code type for the organization.
        return getCommonCodeByCodeValue(env, organizationCode, codeType, "");

    }

    /**
     * @description This Java method will executes the API to get the defined common code attributes
     *              with output template
     * @param env
     * @param organizationCode
     * @param codeType
     * @return Document
     * @throws YFSException
     */
    public Document getCommonCodeWithAttributesByCodeType(YFSEnvironment env, String organizationCode,
                    String codeType)
                    throws YFSException {

        return getCommonCodeWithAttributesByCodeValue(env, organizationCode, codeType, "");

    }

    /**
     * @param env
     * @param organizationCode
     * @return
     */
    public Document getSupportedCountries(YFSEnvironment env, String organizationCode) {
        Document cancelReasonsCommoncodeOutput = getCommonCodeByCodeType(env, organizationCode,
                        SUPPORTED_COUNTRIES_COMMONCODE_TYPE);
        return cancelReasonsCommoncodeOutput;
    }

    /**
     * @param env
     * @param inputDoc
     * @return
     */
    @SDFComponent(flows = { "BRB_STORE_FULFILMENT->GetSupportedCarriers" })
    public Document getSupportedCarriers(YFSEnvironment env, Document inputDoc) {
        // OrganizationCode is taken from the root element of the input. DOM getAttribute returns
        // an empty string when the attribute is absent.
        String organizationCode = inputDoc.getDocumentElement().getAttribute(AttributeNamesEnum.OrganizationCode.name());
        Document commonCodeOutput = getCommonCodeByCodeType(env, organizationCode,
                        CARRIER_CODES_COMMONCODE_TYPE);
        return commonCodeOutput;
    }

    /**
     * @param env
     * @param organizationCode
     * @return
     */
    @SDFComponent(flows = { "BRB_STORE_FULFILMENT->GetSupportedCarriers" })
    public Document getSupportedCarriers(YFSEnvironment env, String organizationCode) {
        // Wraps the organization code in an Input element so this overload goes through the
        // Document-based method. Escaping stops a quote in the code from breaking the XML.
        Document input = YFCDocument.getDocumentFor(String.format("<Input OrganizationCode='%s'/>", escapeXmlAttribute(organizationCode)))
                        .getDocument();
        return getSupportedCarriers(env, input);
    }

    /**
     * @param env
     * @param inputDoc
     * @return Document
     */
    @SDFComponent(flows = { "BRB_STORE_FULFILMENT->GetBoxTypeCode" })
    public Document getBoxTypeCodeList(YFSEnvironment env, Document inputDoc) {
        String organizationCode = inputDoc.getDocumentElement().getAttribute(AttributeNamesEnum.OrganizationCode.name());
        Document commonCodeOutput = getCommonCodeWithAttributesByCodeType(env, organizationCode,
                        PACKAGING_BOX_TYPE_COMMONCODE_TYPE);
        return commonCodeOutput;
    }

    /**
     * @param env
     * @param organizationCode
     * @return
     */
    public List<String> getCancellationCodes(YFSEnvironment env, String organizationCode) {

        Document cancelReasonsCommonCodeOutput = getCommonCodeByCodeType(env, organizationCode,
                        CANCEL_REASONS_COMMONCODE_TYPE);
        return getAllCodeValues(cancelReasonsCommonCodeOutput);
    }

    /**
     * @param env
     * @param organizationCode
     * @return
     */
    public List<String> getCancellationReasonCodes(YFSEnvironment env, String organizationCode) {
        Document cancelReasonsCommonCodeOutput = getCommonCodeByCodeType(env, organizationCode,
                        YCD_CANCEL_REASONS_COMMONCODE_TYPE);
        return getAllCodeValues(cancelReasonsCommonCodeOutput);
    }

    /**
     * @param env
     * @param organizationCode
     * @return
     */
    public List<String> getShortageReasonCodes(YFSEnvironment env, String organizationCode) {
        Document cancelReasonsCommonCodeOutput = getCommonCodeByCodeType(env, organizationCode,
                        SHORTAGE_REASONS_COMMONCODE_TYPE);
        return getAllCodeValues(cancelReasonsCommonCodeOutput);
    }

    /**
     * @param env
     * @param organizationCode
     * @return
     */
    public int getCMSPrintParcelRetryDays(YFSEnvironment env, String organizationCode) {
        Document getCommonCodeOutput = getCommonCodeByCodeType(env, organizationCode,
                BRB_DYNAMIC_CONSTANT_COMMONCODE_TYPE);
        // 0 is also returned when the type cannot be fetched.
        int cmsPrintParcelRetryDays = 0;
        if (getCommonCodeOutput == null) {
            LOGGER.warn(
                    BRB_DYNAMIC_CONSTANT_COMMONCODE_TYPE + " common code type setup missing. Please configure the window for Pickup Order Collection Expiry.");
        } else {
            String retryWindow = getCommonCodeShortDescriptionUsingCodeValue(getCommonCodeOutput,
                    CMS_PRINT_PARCEL_RETRY_DAYS_COMMONCODE);
            // Every dynamic constant lives under the one BRB_DYNAMIC_CONSTANT type, keyed by
            // CodeValue, with its value stored as text in CodeShortDescription. Here 0 is the
            // fallback rather than a named default.
            cmsPrintParcelRetryDays = GeneralUtils.convertToInt(retryWindow, 0);
        }
        return cmsPrintParcelRetryDays;
    }

    /**
     * @param env
     * @param organizationCode
     * @return
     */
    public int getPickupCollectionExpiryExpiry(YFSEnvironment env, String organizationCode) {
        Document getCommonCodeOutput = getCommonCodeByCodeType(env, organizationCode,
                        BRB_DYNAMIC_CONSTANT_COMMONCODE_TYPE);
        int pickupCollectionExpiryWindow = DEFAULT_PICKUP_COLLECTION_EXPIRY_WINDOW;
        if (getCommonCodeOutput == null) {
            LOGGER.warn(BRB_DYNAMIC_CONSTANT_COMMONCODE_TYPE + " common code type setup missing. Please configure the window for Pickup Order Collection Expiry.");
        } else {
            String expiryWindow = getCommonCodeShortDescriptionUsingCodeValue(getCommonCodeOutput,
                            PICKUP_COLLECTION_EXPIRY_WINDOW_COMMONCODE);
            // Falls back to 10, the same default used when the type cannot be fetched.
            pickupCollectionExpiryWindow = GeneralUtils.convertToInt(expiryWindow,
                            DEFAULT_PICKUP_COLLECTION_EXPIRY_WINDOW);
        }
        return pickupCollectionExpiryWindow;
    }

    /**
     * Fetch the default weight of Pickup Shipment
     * 
     * @param env
     * @return weight
     */
    public int getPickupShipmentDefaultWeightForCMS(YFSEnvironment env) {
        // Reads from the fixed organization in LiteralValuesEnum rather than one supplied by the
        // caller.
        Document getCommonCodeOutput = getCommonCodeByCodeType(env, LiteralValuesEnum.Zenvenia.name(),
                BRB_DYNAMIC_CONSTANT_COMMONCODE_TYPE);
        int defaultWeightOfPickupShipment = DEFAULT_WEIGHT_FOR_PICKUP_SHIPMENT;
        if (getCommonCodeOutput == null) {
            LOGGER.warn(
                    "BRB_DYNAMIC_CONSTANT common code type setup missing. Please configure the default weight for pickup order shipment to call CMS for return label.");
        } else {
            String shipNodeLimit = getCommonCodeShortDescriptionUsingCodeValue(getCommonCodeOutput,
                    CMS_DEFAULT_WEIGHT_FOR_PICKUP_SHIPMENT_COMMONCODE);
            // Falls back to a weight of 1.
            defaultWeightOfPickupShipment = GeneralUtils.convertToInt(shipNodeLimit,
                    DEFAULT_WEIGHT_FOR_PICKUP_SHIPMENT);
        }
        return defaultWeightOfPickupShipment;
    }

    public int getCMSGetOptionsShipNodeLimit(YFSEnvironment env, String organizationCode) {
        Document getCommonCodeOutput = getCommonCodeByCodeType(env, organizationCode,
                        BRB_DYNAMIC_CONSTANT_COMMONCODE_TYPE);
        int maxShipNodeLimit = DEFAULT_CMS_GET_OPTIONS_SHIP_NODE_LIMIT;
        if (getCommonCodeOutput == null) {
            LOGGER.warn("BRB_DYNAMIC_CONSTANT common code type setup missing. Please configure the limit for max number of ship nodes to call CMS.");
        } else {
            String shipNodeLimit = getCommonCodeShortDescriptionUsingCodeValue(getCommonCodeOutput,
                            CMS_GET_OPTIONS_SHIP_NODE_LIMIT_COMMONCODE);
            // Falls back to a limit of 4 ship nodes.
            maxShipNodeLimit = GeneralUtils.convertToInt(shipNodeLimit, DEFAULT_CMS_GET_OPTIONS_SHIP_NODE_LIMIT);
        }
        return maxShipNodeLimit;
    }

    /**
     * @description This Java method to return the configuration values for TRNSIT_DAYS_BKUP_CNF
     * @param env
     * @param organizationCode
     * @param carrierServiceCode
     * @pseudoCode 1) This method invokes the common code API to fetch the transit days fallback configuration
     *             2) Return the values for common code
     */
    public int getTransitDaysConfig(YFSEnvironment env, String organizationCode, String carrierServiceCode) {
        Document getCommonCodeOutput = getCommonCodeByCodeType(env, organizationCode,
                        TRANSIT_DAYS_FALLBACK_CONFIG_COMMONCODE_TYPE);
        int transitDaysWindow = DEFAULT_CMS_GET_OPTIONS_TRANSIT_DAYS_WINDOW;

        if (getCommonCodeOutput == null) {
            LOGGER.warn(TRANSIT_DAYS_FALLBACK_CONFIG_COMMONCODE_TYPE
                            + " common code type setup missing. Please configure the fallback config for transit days window.");
        } else {
            // Unlike the dynamic constants, this type is keyed directly by carrier service code. A
            // service without an entry falls back to 0.
            String shipNodeLimit = getCommonCodeShortDescriptionUsingCodeValue(getCommonCodeOutput, carrierServiceCode);
            transitDaysWindow = GeneralUtils.convertToInt(shipNodeLimit, DEFAULT_CMS_GET_OPTIONS_TRANSIT_DAYS_WINDOW);
        }
        return transitDaysWindow;
    }

    /**
     * @pseudoCode This Java method to return the BRB_DYNAMIC_CONSTANT for configuration details
     * 
     * @param env
     * @param organizationCode
     * @return Document
     * 
     */
    public Document getDynamicConstants(YFSEnvironment env, String organizationCode) {
        Document commonCodeOutput = getCommonCodeByCodeType(env, organizationCode,
                        BRB_DYNAMIC_CONSTANT_COMMONCODE_TYPE);
        return commonCodeOutput;
    }

    /**
     * @description This Java Method to get the Hub details
     * @param commonCodeOutput
     * @param regionalKey
     * @return
     * 
     */

    public String getHubForRegionalPersonalizationPickup(Document commonCodeOutput, String regionalKey) {
        // The regional key is looked up as a CodeValue in an output the caller has already
        // fetched, so one API call can serve several keys.
        String regionalHub = getCommonCodeShortDescriptionUsingCodeValue(commonCodeOutput, regionalKey);
        return regionalHub;
    }

    /**
     * Gets the shipment notification consolidation settings.
     *
     * @param env the env
     * @param organizationCode the organization code
     * @return the shipment notification consolidation settings
     */
    public Document getShipmentNotifyConsolidationSettings(YFSEnvironment env,
                    String organizationCode) {
        return getCommonCodeByCodeType(env, organizationCode, SHIP_NOTIFY_CUTOFF_COMMONCODE_TYPE);
    }

    /**
     * Gets the print invoicecriteria settings.
     *
     * @param env the env
     * @param organizationCode
     * @return the print invoicecriteria settings
     */
    public Document getPrintInvoiceCriteriaSettings(YFSEnvironment env,
                    String organizationCode) {
        return getCommonCodeByCodeType(env, organizationCode, PRINT_INVOICE_CRITERIA_COMMONCODE_TYPE);
    }
    /**
     * @description This Java method to fetch the Same Day Delivery SKU from Common Code List
     * @param organizationCode
     * @param env
     * @return CarrierServiceCode
     */

    public String getSameDayDeliveryServiceSKU(YFSEnvironment env, String organizationCode) {
        return getRequestedDeliveryServiceSKU(env, organizationCode, "SAMEDAY");
    }

    /**
     * @description This Java method to fetch the Next Day Delivery SKU from Common Code List
     * @param organizationCode
     * @param env
     * @return String  
     */

    public String getNextDayDeliveryServiceSKU(YFSEnvironment env, String organizationCode) {
        return getRequestedDeliveryServiceSKU(env, organizationCode, "NEXTDAY");
    }

    /**
     * @description This Java method to fetch the Standard Day Delivery SKU from Common Code List
     * @param organizationCode
     * @param env
     * @return CarrierServiceCode
     */

    public String getStandardDeliveryServiceSKU(YFSEnvironment env, String organizationCode) {
        return getRequestedDeliveryServiceSKU(env, organizationCode, "STANDARD");
    }

    /**
     * @description This Java method to fetch the Collection Day Delivery SKU from Common Code List
     * @param organizationCode
     * @param env
     * @return String
     */

    public String getCollectionDeliveryServiceSKU(YFSEnvironment env, String organizationCode) {
        return getRequestedDeliveryServiceSKU(env, organizationCode, "COLLECT AT STORE");
    }

    /**
     * @param env
     * @param organizationCode
     * @param deliverySKUName
     * @return
     * 
     */
    public String getRequestedDeliveryServiceSKU(YFSEnvironment env, String organizationCode,
                    String deliverySKUName) {
        Document deliverySKUsCommoncodeOutput = getCommonCodeByCodeType(env, organizationCode,
                        DELIVERY_SKUS_COMMONCODE_TYPE);
        // Stays null when the delivery service type cannot be fetched or no code carries the
        // requested short description.
        String sameDayCarrierService = null;
        if (deliverySKUsCommoncodeOutput == null) {
            LOGGER.warn(DELIVERY_SKUS_COMMONCODE_TYPE
                            + " setup missing. Please configure the list of delivery skus that are applicable for Northwind.");
        } else {
            // Reverse lookup that returns the CodeValue of the code whose CodeShortDescription
            // equals deliverySKUName. For example, it returns the code whose short description is
            // SAMEDAY.
            sameDayCarrierService = getCommonCodeValueUsingShortDescription(deliverySKUsCommoncodeOutput,
                            deliverySKUName);

        }
        return sameDayCarrierService;
    }

    /**
     * @param env
     * @param organizationCode
     * @return
     * @throws YFSException
     */
    public Document getNonDeliverySKUs(YFSEnvironment env, String organizationCode) throws YFSException {

        return getCommonCodeByCodeType(env, organizationCode,
                        NON_DELIVERY_SKUS_COMMONCODE_TYPE);

    }

    /**
     * @param env
     * @param organizationCode
     * @return
     * @throws YFSException
     */
    public Document getDeliverySKUs(YFSEnvironment env, String organizationCode) throws YFSException {

        return getCommonCodeByCodeType(env, organizationCode,
                        DELIVERY_SKUS_COMMONCODE_TYPE);

    }

    /**
     * @param env
     * @param organizationCode
     * @param serviceItemID
     * @return
     */
    public boolean isCentralModelServiceItem(YFSEnvironment env, String organizationCode,
                    String serviceItemID) {
        Document serviceItemsCommoncodeOutput = getCommonCodeByCodeType(env, organizationCode,
                        SERVICE_ITEMS_GLOBAL_COMMONCODE_TYPE);
        // Defaults to false, which is also the result when the type cannot be fetched.
        boolean isCentralModelServiceItem = false;
        if (serviceItemsCommoncodeOutput == null) {
            LOGGER.warn(SERVICE_ITEMS_GLOBAL_COMMONCODE_TYPE
                            + " common code type setup missing. Please configure the list of service items that will be fulfilled centrally from Eastfield.");
        } else {
            // An XPath comparison between a node set and a string is true when any node in the set
            // matches. So this is true if any CodeValue under the type equals serviceItemID.
            isCentralModelServiceItem = GeneralUtils.evaluateBoolean(serviceItemsCommoncodeOutput,
                            "/CommonCodeList/CommonCode/@CodeValue=" + toXPathLiteral(serviceItemID));
        }
        return isCentralModelServiceItem;

    }

    /**
     * @param env
     * @param transactionName
     * @return
     */
    public boolean isAuditEnabledForTransaction(YFSEnvironment env, String transactionName) {
        boolean auditEnabled = false;
        String codeType = "INTERFACE_AUDIT";
        // Audit settings always come from the DEFAULT organization, never from the caller's.
        Document auditAccessSetup = getCommonCodeByCodeType(env, "DEFAULT", codeType);
        // ALL_OFF is read before any per-transaction entry. When it is a valid string that reads
        // as true, auditing is off for every transaction regardless of that transaction's own
        // entry.
        String globalSwitchedOff = getCommonCodeShortDescriptionUsingCodeValue(auditAccessSetup, "ALL_OFF");
        if (LOGGER.isDebugEnabled()) {
            LOGGER.verbose("Common code setup for codeType :" + codeType + " global setting:" + globalSwitchedOff
                            + " transaction name to check " + transactionName + " from common code output:"
                            + GeneralUtils.convertDocToString(auditAccessSetup));
        }
        if (GeneralUtils.isValidString(globalSwitchedOff) && GeneralUtils.getBooleanValue(globalSwitchedOff)) {
            return auditEnabled;
        }
        // The per-transaction switch is the CodeShortDescription of the code whose CodeValue is
        // the transaction name. Only a value that getBooleanValue reads as true enables auditing.
        String transactionEnabled = getCommonCodeShortDescriptionUsingCodeValue(auditAccessSetup, transactionName);
        if (GeneralUtils.getBooleanValue(transactionEnabled)) {

            auditEnabled = true;
        }
        return auditEnabled;
    }

    /**
     * @param commoncodeOutput
     * @return
     */
    private List<String> getAllCodeValues(Document commoncodeOutput) {
        NodeList codes = GeneralUtils.extractNodes(commoncodeOutput, "/CommonCodeList/CommonCode");
        List<String> cancelCodes = new ArrayList<String>();
        for (int i = 0; i < codes.getLength(); i++) {
            Element code = (Element) codes.item(i);
            String cancelCode = code.getAttribute(AttributeNamesEnum.CodeValue.name());
            // Entries whose CodeValue fails isValidString are dropped. The rest keep document
            // order, and an output with no codes yields an empty list.
            if (GeneralUtils.isValidString(cancelCode)) {
                cancelCodes.add(cancelCode);
            }
        }
        return cancelCodes;
    }

    /**
     * @param env
     * @param fromCountry
     * @return
     */
    public boolean isPickupReturnLabelEnabledForCountry(YFSEnvironment env, String fromCountry) {
        Document getCommonCodeOutput = getCommonCodeByCodeType(env, LiteralValuesEnum.Zenvenia.name(),
                RETURN_LABEL_CTRY_COMMONCODE_TYPE);
        // A path evaluated as a boolean is true exactly when at least one node matches. The
        // country is therefore enabled when a code with that CodeValue exists under
        // RETURN_LABEL_CTRY. The organization is the fixed one from LiteralValuesEnum, not one
        // passed in.
        boolean isPickupReturnLabelEnabledForCountry = GeneralUtils.evaluateBoolean(getCommonCodeOutput,
                "/CommonCodeList/CommonCode[@CodeValue=" + toXPathLiteral(fromCountry) + "]");
        return isPickupReturnLabelEnabledForCountry;
    }

    /**
     * @param env
     * @param organizationCode
     * @param codeLongDesc
     * @return
     */
    public String getSourcingClassification(YFSEnvironment env, String organizationCode, String codeLongDesc) {
        // Matches on CodeLongDescription rather than CodeValue, and requests the attribute list so
        // SOURCING_CLASSIFICATION can be read from it.
        Document supportedCountriesCommonCodeOutput = getCommonCodeWithAttributesByCodeLongDesc(env, organizationCode,
                SUPPORTED_COUNTRIES_COMMONCODE_TYPE, codeLongDesc);
        String sourcingClassification = null;
        if (supportedCountriesCommonCodeOutput == null) {
            LOGGER.warn(SUPPORTED_COUNTRIES_COMMONCODE_TYPE
                    + " setup missing. Please configure the list of delivery skus that are applicable for Northwind.");
        } else {
            sourcingClassification = getCommonCodeAttributeUsingAttributeName(supportedCountriesCommonCodeOutput,
                    SOURCING_CLASSIFICATION_COMMONCODE_ATTRIBUTE_NAME);

        }
        return sourcingClassification;
    }

    /**
     * @description This Java method to return CommonCode
     *              with Attributes configuration details from the database
     * @param env
     * @param organizationCode
     * @param codeType
     * @param codeLongDesc
     * @return Document
     * @throws YFSException
     * @pseudoCode 1) This method invokes the getCommonCodeList API to fetch the CommonCode values
     *             2) Return all the values from the API along with attributes configured on the outputTemplate
     */
    public Document getCommonCodeWithAttributesByCodeLongDesc(YFSEnvironment env, String organizationCode,
                    String codeType,
                    String codeLongDesc)
                    throws YFSException {

        // Same request shape as the by-value lookup, except that the filter is on
        // CodeLongDescription and the output template includes the attribute list.
        String getCommonCodeListInputXML = String.format(GET_COMMONCODE_LONG_DESC_TEMPLATE, escapeXmlAttribute(organizationCode),
                        escapeXmlAttribute(codeType), escapeXmlAttribute(codeLongDesc));

        if (LOGGER.isVerboseEnabled()) {
            LOGGER.verbose("getCommonCode Input:" + getCommonCodeListInputXML);
        }
        Document getCommonCodeInput = GeneralUtils.convertToDocument(getCommonCodeListInputXML);
        Document getCommonCodeOutput = invokeAPI(env, CallAPIEnum.getCommonCodeList.name(), getCommonCodeInput,
                GET_COMMONCODE_ATTRIBUTE_OUTPUT_TEMPLATE);
        return getCommonCodeOutput;

    }


    /**
     * @param getCommonCodeOutput
     * @param attributeName
     * @return
     * @throws YFSException 
     */
    public static String getCommonCodeAttributeUsingAttributeName(
                    Document getCommonCodeOutput, String attributeName) throws YFSException {
        // The path does not narrow by CommonCode, so the attribute name is searched across the
        // attribute lists of every code in the output.
        String valueXpath = String.format(GET_COMMONCODE_ATTRIBUTE_USING_ATTRIBUTE_NAME_XPATH, toXPathLiteral(attributeName));
        String value = GeneralUtils.extractAttribute(getCommonCodeOutput, valueXpath);
        return value;
    }

    /**
     * @param env
     * @param organizationCode
     * @param carrierServiceCode
     * @return
     */
    public boolean isSundayDeliveryService(YFSEnvironment env, String organizationCode, String carrierServiceCode) {
        String deliveryService = getRequestedDeliveryServiceShortDesc(env, organizationCode, carrierServiceCode);
        // The constant is the receiver of equalsIgnoreCase, so a null short description gives
        // false rather than an exception. The same holds for the Saturday and same-day checks
        // below.
        return "SUNDAY DELIVERY".equalsIgnoreCase(deliveryService);
    }

    /**
     * @param env
     * @param organizationCode
     * @param carrierServiceCode
     * @return
     */
    public boolean isSaturdayDeliveryService(YFSEnvironment env, String organizationCode, String carrierServiceCode) {
        String deliveryService = getRequestedDeliveryServiceShortDesc(env, organizationCode, carrierServiceCode);
        return "SATURDAY DELIVERY".equalsIgnoreCase(deliveryService);
    }

    /**
     * @param env
     * @param organizationCode
     * @param carrierServiceCode
     * @return
     */
    public boolean isSameDayDeliveryService(YFSEnvironment env, String organizationCode, String carrierServiceCode) {
        String deliveryService = getRequestedDeliveryServiceShortDesc(env, organizationCode, carrierServiceCode);
        return "SAMEDAY".equalsIgnoreCase(deliveryService);
    }

    /**
     * @param env
     * @param orderSource
     * @param carrierServiceCode
     * @param enterpriseCode
     * @return
     */
    public boolean isSameDayDeliveryUK(YFSEnvironment env, String orderSource, String carrierServiceCode,
                    String enterpriseCode) {
        return isSameDayDelivery(env, "GB", orderSource, carrierServiceCode, enterpriseCode);
    }
    
    /**
     * @param env
     * @param orderSource
     * @param carrierServiceCode
     * @param enterpriseCode
     * @return
     */
    public boolean isSameDayDeliveryUS(YFSEnvironment env, String orderSource, String carrierServiceCode,
                    String enterpriseCode) {
        return isSameDayDelivery(env, "US", orderSource, carrierServiceCode, enterpriseCode);
    }

    /**
     * This is a common logic for same day delivery
     * @param env
     * @param country
     * @param orderSource
     * @param carrierServiceCode
     * @param enterpriseCode
     * @return
     */
    private boolean isSameDayDelivery(YFSEnvironment env, String country,
            String orderSource, String carrierServiceCode, String enterpriseCode) {
        Document supportedCountries = getSupportedCountries(env, enterpriseCode);
        // The country code selects the SUPPORTED_COUNTRIES entry by CodeValue. Its long
        // description, not its short one, is what gets compared with the order source.
        String sourcingClassificationForUS = GeneralUtils.extractAttribute(supportedCountries, 
        		String.format("/CommonCodeList/CommonCode[@CodeValue=%s]/@CodeLongDescription", toXPathLiteral(country)));
        // Both conditions must hold. First, the carrier service's short description under
        // BRB_DELIVERY_SERVICE must be SAMEDAY. Second, orderSource must equal the
        // CodeLongDescription of the country's SUPPORTED_COUNTRIES entry, compared
        // case-sensitively. orderSource must not be null once the first condition holds, because
        // equals is called on it.
        return isSameDayDeliveryService(env, enterpriseCode, carrierServiceCode)
                        && orderSource.equals(sourcingClassificationForUS);
    }

    /**
     * @param env
     * @param organizationCode
     * @param carrierServiceCode
     * @return
     */
    private String getRequestedDeliveryServiceShortDesc(YFSEnvironment env, String organizationCode,
                    String carrierServiceCode) {
        String shortDescr = null;
        // A null or empty carrier service code returns null without calling the API.
        if (GeneralUtils.isValidString(carrierServiceCode)) {
            // Queries by CodeValue, so the output holds only the entry for this carrier service
            // code.
            Document deliverySKUsCommoncodeOutput = getCommonCodeByCodeValue(env, organizationCode,
                    DELIVERY_SKUS_COMMONCODE_TYPE, carrierServiceCode);
            if (deliverySKUsCommoncodeOutput == null) {
                LOGGER.warn(
                                DELIVERY_SKUS_COMMONCODE_TYPE + " common code type with carrier service " + carrierServiceCode
                                                + " setup missing. Please configure the list of delivery skus that are applicable for Northwind.");
            } else {
                shortDescr = getCommonCodeShortDescriptionUsingCodeValue(deliverySKUsCommoncodeOutput, carrierServiceCode);
            }
        }
        return shortDescr;
    }

    /**
     * @param env
     * @param organizationCode
     * @param carrierShortDescription
     * @return
     * 
     */
    private String getRequestedCarrierCodeValue(YFSEnvironment env, String organizationCode,
                    String carrierShortDescription) {
        String shortDescr = null;
        if (GeneralUtils.isValidString(carrierShortDescription)) {
            Document carriersCommonCodeOutput = getCommonCodeByCodeValue(env, organizationCode,
                    DELIVERY_SKUS_COMMONCODE_TYPE, carrierShortDescription);
            if (carriersCommonCodeOutput == null) {
                LOGGER.warn(
                                DELIVERY_SKUS_COMMONCODE_TYPE + " common code type with carrier name " + carrierShortDescription
                                                + " setup missing. Please configure the list of carriers that are applicable for Northwind.");
            } else {
                shortDescr = getCommonCodeShortDescriptionUsingCodeValue(carriersCommonCodeOutput,
                                carrierShortDescription);
            }
        }
        return shortDescr;
    }

    /**
     * This Method Returns CommonCode(HUB_DIST_GROUP) values configured from the database
     * 
     * @param env
     * @param organizationCode
     */
    public Document getHubListDG(YFSEnvironment env, String organizationCode) {
        // The code type comes from getHubDistCommonCodeType, so the type queried here and the one
        // that method returns stay the same.
        Document hubListCommonCodeOutput = getCommonCodeByCodeType(env, organizationCode, getHubDistCommonCodeType());
        return hubListCommonCodeOutput;
    }

    /**
     * This Method Returns the common code type (HUB_DIST_GROUP) used for hub distribution groups.
     */
    public static String getHubDistCommonCodeType() {
        return RTAM_HUB_DIST_GROUP;
    }
    
    /**
     * This Method gets the no. of days to add to SlotToDate for the CMS get options call.
     * 
     * @param env
     * @param organizationCode the organization code
     * @return no. of days to add to slot to date
     */
    public int getCMSGetOptionsAddDaysToSlotToDate(YFSEnvironment env, String organizationCode) {
        Document getCommonCodeOutput = getCommonCodeByCodeType(env, organizationCode,
                        BRB_DYNAMIC_CONSTANT_COMMONCODE_TYPE);
        int noOfDaysToAddToSlotToDate = DEFAULT_CMS_GET_OPTIONS_ADD_DAYS_TO_SLOTTODATE;

        if (getCommonCodeOutput == null) {
            LOGGER.warn(
                            BRB_DYNAMIC_CONSTANT_COMMONCODE_TYPE + " common code type setup missing. Please configure the no. of days to add to SlotToDate for CMS call.");
        } else {
            String noOfDaysToAdd = getCommonCodeShortDescriptionUsingCodeValue(getCommonCodeOutput,
                            CMS_GET_OPTIONS_ADD_DAYS_TO_SLOTTODATE_COMMONCODE);
            // Falls back to adding 3 days.
            noOfDaysToAddToSlotToDate = GeneralUtils.convertToInt(noOfDaysToAdd, DEFAULT_CMS_GET_OPTIONS_ADD_DAYS_TO_SLOTTODATE);
        }

        return noOfDaysToAddToSlotToDate;
    }
    
    /**
     * This Method gets City Sprint Carrier Code Value.
     * 
     * @param env
     * @param citySprintCarrierCode the City Sprint Carrier Code
     * @return City Sprint Carrier Code Value
     */
    public int getCitySprintCarrierCodeValue(YFSEnvironment env, String citySprintCarrierCode) {

        // Always reads the fixed organization from LiteralValuesEnum. The one CodeValue serves
        // both as the query filter and as the key whose short description is converted to an int.
        Document citySprintCarrierSlaOutput = getCommonCodeByCodeValue(env, LiteralValuesEnum.Zenvenia.name(),
                CITY_SPRINT_CARRIER_COMMONCODE_TYPE, citySprintCarrierCode);
        String codeStringValue = getCommonCodeShortDescriptionUsingCodeValue(citySprintCarrierSlaOutput,
                citySprintCarrierCode);
        return GeneralUtils.convertToInt(codeStringValue);
    }

    /**
     * Get Common Code Values for City Sprint Carrier.
     *
     * @param env the env
     * @param organizationCode the organization code
     * @return the city sprint carrier code values
     */
    public CitySprint getCitySprintCarrierCodes(YFSEnvironment env, String organizationCode) {
        Document citySprintCarrierOutput = getCommonCodeByCodeType(env, organizationCode,
                CITY_SPRINT_CARRIER_COMMONCODE_TYPE);
        return new CitySprint(citySprintCarrierOutput);
    }

    /**
     * This Method gets the City Sprint Carrier SLA value.
     * 
     * @param env
     * @return City Sprint Carrier SLA value
     */
    public int getCitySprintCarrierSlaCodeValue(YFSEnvironment env) {
        return getCitySprintCarrierCodeValue(env, CITY_SPRINT_CARRIER_SLA);
    }

    /**
     * This Method gets the City Sprint Carrier SLA Breach value.
     * 
     * @param env
     * @return City Sprint Carrier SLA Breach value
     */
    public int getCitySprintCarrierSlaBreachCodeValue(YFSEnvironment env) {
        return getCitySprintCarrierCodeValue(env, CITY_SPRINT_CARRIER_SLA_BREACH);
    }

    /**
     * This Method gets the City Sprint Carrier limit value.
     * 
     * @param env
     * @return City Sprint Carrier limit value
     */
    public int getCitySprintCarrierAtgTimeLimitCodeValue(YFSEnvironment env) {
        return getCitySprintCarrierCodeValue(env, CITY_SPRINT_CARRIER_ATG_TIME_LIMIT);
    }

    /**
     * Gets the Same day delivery eligible Zip codes for US.
     *
     * @param env the env
     * @param organizationCode the organization code
     * @return the sdd eligible zip code in US
     */
    public Set<String> getSDDEligibleZipCodeInUS(YFSEnvironment env, String organizationCode) {
        Document sddUsZipCodes = getCommonCodeByCodeType(env, organizationCode, SDD_US_ZIP_CODES);
        NodeList commonCodes = GeneralUtils.extractNodes(sddUsZipCodes, "/CommonCodeList/CommonCode");
        // Unlike getAllCodeValues, every CodeValue is added without a validity check, and
        // duplicates collapse into one element. The set is sized to the node count.
        Set<String> zipCodes = new HashSet<String>(commonCodes.getLength());
        for (int i = 0; i < commonCodes.getLength(); i++) {
            Element commonCode = (Element) commonCodes.item(i);
            String zipCode = commonCode.getAttribute(AttributeNamesEnum.CodeValue.name());
            zipCodes.add(zipCode);
        }

        return zipCodes;
    }
    
    /**
     * Gets the SDD ship node by city.
     *
     * @param env the env
     * @param organizationCode the organization code
     * @param city used to find the ship node
     * @return the ship node
     */
    public String getSDDShipNodeByCity(YFSEnvironment env, String organizationCode, String city) {
        Document sddShipNodes = getCommonCodeByCodeType(env, organizationCode, SDD_SHIP_NODES);
        // Reverse lookup where the city is matched against CodeShortDescription and the matching
        // CodeValue is returned as the ship node.
        return getCommonCodeValueUsingShortDescription(sddShipNodes, city);
    }

    /**
     * Gets the US pick pack time.
     *
     * @param env the env
     * @param organizationCode the organization code
     * @param city the city
     * @return the US pick pack time
     */
    public int getUSPickPackTime(YFSEnvironment env, String organizationCode, String city) {
        Document pickPackTimeCommonCodes = getCommonCodeByCodeType(env, organizationCode, SDD_US_PICKPACK_TIME);
        // NumberUtils.toInt returns 0 for null or non-numeric text. A city without an entry
        // therefore gives 0; for example "45" gives 45 and "" gives 0.
        return NumberUtils.toInt(getCommonCodeShortDescriptionUsingCodeValue(pickPackTimeCommonCodes, city));
    }

    /**
     * Escapes the five characters XML reserves, because the request templates insert values with
     * String.format into single-quoted attributes. An unescaped apostrophe would end the attribute
     * early, so O'Neil must become O&apos;Neil. A null value is sent as the text "null".
     */
    private static String escapeXmlAttribute(String value) {
        String text = String.valueOf(value);
        StringBuilder escaped = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '&': escaped.append("&amp;"); break;
                case '<': escaped.append("&lt;"); break;
                case '>': escaped.append("&gt;"); break;
                case '"': escaped.append("&quot;"); break;
                case '\'': escaped.append("&apos;"); break;
                default: escaped.append(c);
            }
        }
        return escaped.toString();
    }

    /**
     * Builds an XPath 1.0 string literal. XPath 1.0 has no escape character, so the literal can
     * never contain the quote that encloses it. A value with no single quote is wrapped in single
     * quotes. A value with single quotes but no double quotes is wrapped in double quotes. Only a
     * value holding both kinds falls through to a concat() call. A null value becomes the text
     * "null" through String.valueOf.
     */
    private static String toXPathLiteral(String value) {
        String text = String.valueOf(value);
        if (text.indexOf('\'') < 0) {
            return "'" + text + "'";
        }
        if (text.indexOf('"') < 0) {
            return "\"" + text + "\"";
        }
        // The limit of -1 keeps trailing empty parts, so a value ending in a single quote still
        // gets its final empty piece. For example a'b"c splits into a and b"c and yields
        // concat('a', "'", 'b"c'). No part holds a single quote, so wrapping each part in single
        // quotes is valid.
        String[] parts = text.split("'", -1);
        StringBuilder literal = new StringBuilder("concat(");
        for (int i = 0; i < parts.length; i++) {
            if (i > 0) {
                // Each single quote removed by the split is put back as a double-quoted "'"
                // argument between neighbouring parts.
                literal.append(", \"'\", ");
            }
            literal.append('\'').append(parts[i]).append('\'');
        }
        return literal.append(')').toString();
    }
}
