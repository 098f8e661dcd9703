/*
 * Builds and runs safety factor (stock protection) requests, and turns changes to those records
 * into inventory activity entries. The get and create methods fill a MultiApi XML template with an
 * API name and key values, then pass it to invokeAPI as a single multiApi call. The delete-all
 * methods count rows through NonStandardDataUtils before and after a bulk delete, and stamp both
 * counts onto the caller's document. manageProtectionAndRestriction walks the API elements of a
 * MultiApi document and picks a country/node and item/category handler by API name and
 * configuration switch. Each handler builds an InventoryActivityList that
 * triggerInventoryActivityService sends in chunks to the TriggerInventoryActivity_Sync service.
 */
package com.zenvenia.om.api;

import com.zenvenia.om.annotation.SDFComponent;
import com.zenvenia.om.common.GeneralUtils;
import com.zenvenia.om.common.enums.AttributeNamesEnum;
import com.zenvenia.om.common.enums.CallAPIEnum;
import com.zenvenia.om.common.enums.CallServiceEnum;
import com.yantra.yfc.dom.YFCDocument;
import com.yantra.yfc.log.YFCLogCategory;
import com.yantra.yfs.japi.YFSEnvironment;
import com.yantra.yfs.japi.YFSException;

import java.io.File;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * This Class is used to perform all the APIs related operations for stock
 * protection.
 *
 */
public class StockProtectionAPIUtils extends AbstractCustomAPI {

	/**
	 * Each lookup template takes, in order, the API name, the country code or ship node, and the
	 * category or item ID, and wraps that one API in a MultiApi with IsExtendedDbApi='Y'.
	 */
	private static final String GET_COUNTRY_CATEGORY_SF_INPUT = "<MultiApi><API IsExtendedDbApi='Y' Name='%s'><Input><CountryCategorySafetyFactor CountryCode='%s' Category='%s'  /></Input></API></MultiApi>";
	private static final String GET_NODE_CATEGORY_SF_INPUT = "<MultiApi><API IsExtendedDbApi='Y' Name='%s'><Input><NodeCategorySafetyFactor ShipNode='%s' Category='%s'  /></Input></API></MultiApi>";

	private static final String GET_COUNTRY_ITEM_SF_INPUT = "<MultiApi><API IsExtendedDbApi='Y' Name='%s'><Input><CountryItemSafetyFactor CountryCode='%s' ItemID='%s'  /></Input></API></MultiApi>";

	private static final String GET_NODE_ITEM_SF_INPUT = "<MultiApi><API IsExtendedDbApi='Y' Name='%s'><Input><NodeItemSafetyFactor ShipNode='%s' ItemID='%s'  /></Input></API></MultiApi>";

	/**
	 * The create templates add a fourth slot, the Restricted value, which is written as the caller
	 * passed it.
	 */
	private static final String CREATE_COUNTRY_ITEM_SF_INPUT = "<MultiApi><API IsExtendedDbApi='Y' Name='%s'><Input><CountryItemSafetyFactor CountryCode='%s' ItemID='%s' Restricted='%s' /></Input></API></MultiApi>";

	private static final String CREATE_NODE_ITEM_SF_INPUT = "<MultiApi><API IsExtendedDbApi='Y' Name='%s'><Input><NodeItemSafetyFactor ShipNode='%s' ItemID='%s' Restricted='%s' /></Input></API></MultiApi>";

	/**
	 * Root of every activity list built here: handlers append InventoryActivity children under it,
	 * and triggerInventoryActivityService reads them back by the path
	 * /InventoryActivityList/InventoryActivity.
	 */
	private static final String CREATE_INVENTORY_ACTIVITY_LIST_INPUT = "<InventoryActivityList AlwaysCreateActivity='N'></InventoryActivityList>";

	/**
	 * The slots are CreateForInvItemsAtNode, ItemID and Node, and all four handlers pass "Y"
	 * first; the organization, product class, unit of measure and processed flag are fixed in the
	 * template.
	 */
	private static final String CREATE_INVENTORY_ACTIVITY_INPUT = "<InventoryActivity CreateForInvItemsAtNode='%s' DistributionRuleId='' ItemID='%s' Node='%s' OrganizationCode='Zenvenia' ProcessedFlag='F' ProductClass='' UnitOfMeasure='EACH'/>";

	/**
	 * Property names read through getProperty and converted with GeneralUtils.getBooleanValue: the
	 * first is a master switch, and the other four enable one record type each.
	 */
	private static final String TRIGGER_RTAM_FOR_PROTECTION_RESTRICTION = "TRIGGER_RTAM_FOR_PROTECTION_RESTRICTION";
	private static final String TRIGGER_RTAM_FOR_COUNTRY_SKU = "TRIGGER_RTAM_FOR_COUNTRY_SKU";
	private static final String TRIGGER_RTAM_FOR_NODE_SKU = "TRIGGER_RTAM_FOR_NODE_SKU";
	private static final String TRIGGER_RTAM_FOR_COUNTRY_CATEGORY = "TRIGGER_RTAM_FOR_COUNTRY_CATEGORY";
	private static final String TRIGGER_RTAM_FOR_NODE_CATEGORY = "TRIGGER_RTAM_FOR_NODE_CATEGORY";
	/**
	 * Kept as a string so it can stand in for the property value before the single Integer.valueOf
	 * parse; a configured value that is not numeric makes that parse throw NumberFormatException.
	 */
	private static final String DEFAULT_INVENTORY_ACTIVITY_ENTRIES_PER_CALL = "200";
	private static final String INVENTORY_ACTIVITY_ENTRIES_PER_CALL = "INVENTORY_ACTIVITY_ENTRIES_PER_CALL";

	private static final YFCLogCategory LOGGER = YFCLogCategory.instance(StockProtectionAPIUtils.class);

	/**
	 * Gets the country category SF config.
	 *
	 * @param env
	 *            the env
	 * @param category
	 *            the category
	 * @return the country category SF config
	 */
	public Document getCountryCategorySFConfig(YFSEnvironment env, String category) {
		// The empty country code is formatted into the CountryCode attribute as is; apart from
		// that this overload does the same as the three-argument one.
		String countryCode = "";
		return getCountryCategorySFConfig(env, countryCode, category);
	}

	/**
	 * Gets the node category SF config.
	 *
	 * @param env
	 *            the env
	 * @param category
	 *            the category
	 * @return the node category SF config
	 */
	public Document getNodeCategorySFConfig(YFSEnvironment env, String category) {
		// The empty ship node goes into the ShipNode attribute as is; otherwise this behaves like
		// the three-argument overload.
		String shipNode = "";
		return getNodeCategorySFConfig(env, shipNode, category);
	}

	/**
	 * Gets the country item SF config.
	 *
	 * @param env
	 *            the env
	 * @param itemID
	 *            the item ID
	 * @return the country item SF config
	 */
	public Document getCountryItemSFConfig(YFSEnvironment env, String itemID) {
		// The empty country code is passed through unchanged to the three-argument overload.
		String countryCode = "";
		return getCountryItemSFConfig(env, countryCode, itemID);

	}

	/**
	 * Gets the node item SF config.
	 *
	 * @param env
	 *            the env
	 * @param itemID
	 *            the item ID
	 * @return the node item SF config
	 */
	public Document getNodeItemSFConfig(YFSEnvironment env, String itemID) {
		// The empty ship node is passed through unchanged to the three-argument overload.
		String shipNode = "";
		return getNodeItemSFConfig(env, shipNode, itemID);

	}

	/**
	 * Gets the country category SF config.
	 *
	 * @param env
	 *            the env
	 * @param countryCode
	 *            the country code
	 * @param category
	 *            the category
	 * @return the country category SF config
	 */
	public Document getCountryCategorySFConfig(YFSEnvironment env, String countryCode, String category) {
		Document getCountryCategorySFListOutput = null;
		// String.format fills the template in the order API name, country code, category; the
		// resulting string is then parsed into a DOM.
		String getCountryCategorySFListInputXml = String.format(GET_COUNTRY_CATEGORY_SF_INPUT,
				CallAPIEnum.getCountryCategorySafetyFactorList.name(), countryCode, category);
		Document getCountryCategorySFListInput = YFCDocument.getDocumentFor(getCountryCategorySFListInputXml)
				.getDocument();
		// The outer call is always multiApi, and the inner API name in the template picks the list
		// API; the Document returned is the multiApi response as invokeAPI gives it, with no
		// unwrapping here.
		getCountryCategorySFListOutput = invokeAPI(env, CallAPIEnum.multiApi.name(), getCountryCategorySFListInput);

		// Logging comes after the call, so when invokeAPI throws, neither the input nor the output
		// is logged.
		if (LOGGER.isVerboseEnabled()) {
			LOGGER.verbose("getCountryCategorySFConfig: Multi API Input"
					+ YFCDocument.getDocumentFor(getCountryCategorySFListInput));
			LOGGER.verbose("getCountryCategorySFConfig: Multi API Output"
					+ YFCDocument.getDocumentFor(getCountryCategorySFListOutput));
		}

		return getCountryCategorySFListOutput;
	}

	/**
	 * Gets the node category SF config.
	 *
	 * @param env
	 *            the env
	 * @param shipNode
	 *            the ship node
	 * @param category
	 *            the category
	 * @return the node category SF config
	 */
	public Document getNodeCategorySFConfig(YFSEnvironment env, String shipNode, String category) {
		Document getNodeCategorySFListOutput = null;
		// Template order is API name, ship node, category.
		String getNodeCategorySFListInputXml = String.format(GET_NODE_CATEGORY_SF_INPUT,
				CallAPIEnum.getNodeCategorySafetyFactorList.name(), shipNode, category);
		Document getNodeCategorySFListInput = YFCDocument.getDocumentFor(getNodeCategorySFListInputXml).getDocument();
		// Same multiApi path as the country lookup; the caller gets the whole response.
		getNodeCategorySFListOutput = invokeAPI(env, CallAPIEnum.multiApi.name(), getNodeCategorySFListInput);

		if (LOGGER.isVerboseEnabled()) {
			LOGGER.verbose(
					"getNodeCategorySFConfig: Multi API Input" + YFCDocument.getDocumentFor(getNodeCategorySFListInput));
			LOGGER.verbose("getNodeCategorySFConfig: Multi API Output"
					+ YFCDocument.getDocumentFor(getNodeCategorySFListOutput));
		}

		return getNodeCategorySFListOutput;
	}

	/**
	 * Gets the country item SF config.
	 *
	 * @param env
	 *            the env
	 * @param countryCode
	 *            the country code
	 * @param itemID
	 *            the item ID
	 * @return the country item SF config
	 */
	public Document getCountryItemSFConfig(YFSEnvironment env, String countryCode, String itemID) {
		Document getCountryItemSFListOutput = null;
		// Template order is API name, country code, item ID.
		String getCountryItemSFListInputXml = String.format(GET_COUNTRY_ITEM_SF_INPUT,
				CallAPIEnum.getCountryItemSafetyFactorList.name(), countryCode, itemID);
		Document getCountryItemSFListInput = YFCDocument.getDocumentFor(getCountryItemSFListInputXml).getDocument();
		// The response is returned without being unwrapped, like the other lookups.
		getCountryItemSFListOutput = invokeAPI(env, CallAPIEnum.multiApi.name(), getCountryItemSFListInput);

		if (LOGGER.isVerboseEnabled()) {
			LOGGER.verbose(
					"getCountryItemSFConfig: Multi API Input" + YFCDocument.getDocumentFor(getCountryItemSFListInput));
			LOGGER.verbose("getCountryItemSFConfig: Multi API Output"
					+ YFCDocument.getDocumentFor(getCountryItemSFListOutput));
		}

		return getCountryItemSFListOutput;
	}

	/**
	 * Gets the node item SF config.
	 *
	 * @param env
	 *            the env
	 * @param shipNode
	 *            the ship node
	 * @param itemID
	 *            the item ID
	 * @return the node item SF config
	 */
	public Document getNodeItemSFConfig(YFSEnvironment env, String shipNode, String itemID) {
		Document getNodeItemSFListOutput = null;
		String getNodeItemSFListInputXml = String.format(GET_NODE_ITEM_SF_INPUT,
				CallAPIEnum.getNodeItemSafetyFactorList.name(), shipNode, itemID);
		Document getNodeItemSFListInput = YFCDocument.getDocumentFor(getNodeItemSFListInputXml).getDocument();
		// Unlike the sibling getters, this one logs the input before the call, so the input shows
		// up even if invokeAPI throws.
		if (LOGGER.isVerboseEnabled()) {
			LOGGER.verbose("getNodeItemSF input " + YFCDocument.getDocumentFor(getNodeItemSFListInput));
		}
		getNodeItemSFListOutput = invokeAPI(env, CallAPIEnum.multiApi.name(), getNodeItemSFListInput);
		if (LOGGER.isVerboseEnabled()) {
			LOGGER.verbose("getNodeItemSF output " + YFCDocument.getDocumentFor(getNodeItemSFListOutput));
		}
		return getNodeItemSFListOutput;
	}

	/**
	 * Creates the country item SF config.
	 *
	 * @param env
	 *            the env
	 * @param countryCode
	 *            the country code
	 * @param itemID
	 *            the item ID
	 * @param restricted
	 *            the restricted
	 * @return the country item SF config
	 */
	public Document createCountryItemSFConfig(YFSEnvironment env, String countryCode, String itemID,
			String restricted) {
		Document createCountryItemSFListOutput = null;
		// Restricted fills the fourth slot and, together with countryCode and itemID, forms the
		// attributes of the new CountryItemSafetyFactor record.
		String createCountryItemSFListInputXml = String.format(CREATE_COUNTRY_ITEM_SF_INPUT,
				CallAPIEnum.createCountryItemSafetyFactor.name(), countryCode, itemID, restricted);
		Document createCountryItemSFListInput = YFCDocument.getDocumentFor(createCountryItemSFListInputXml)
				.getDocument();
		// The create runs inside a multiApi call, so the returned document is the multiApi
		// response.
		createCountryItemSFListOutput = invokeAPI(env, CallAPIEnum.multiApi.name(), createCountryItemSFListInput);

		if (LOGGER.isVerboseEnabled()) {
			LOGGER.verbose("createCountryItemSFConfig: Multi API Input"
					+ YFCDocument.getDocumentFor(createCountryItemSFListInput));
			LOGGER.verbose("createCountryItemSFConfig: Multi API Output"
					+ YFCDocument.getDocumentFor(createCountryItemSFListOutput));
		}

		return createCountryItemSFListOutput;
	}

	/**
	 * Same flow as createCountryItemSFConfig, but with the node template and the
	 * createNodeItemSafetyFactor API, so the record is keyed by ShipNode and ItemID; the multiApi
	 * response is returned as is.
	 */
	public Document createNodeItemSFConfig(YFSEnvironment env, String shipNode, String itemID, String restricted) {
		Document createCountryItemSFListOutput = null;
		String createCountryItemSFListInputXml = String.format(CREATE_NODE_ITEM_SF_INPUT,
				CallAPIEnum.createNodeItemSafetyFactor.name(), shipNode, itemID, restricted);
		Document createCountryItemSFListInput = YFCDocument.getDocumentFor(createCountryItemSFListInputXml)
				.getDocument();
		createCountryItemSFListOutput = invokeAPI(env, CallAPIEnum.multiApi.name(), createCountryItemSFListInput);

		if (LOGGER.isVerboseEnabled()) {
			LOGGER.verbose(
					"createNodeItemSFConfig: Multi API Input" + YFCDocument.getDocumentFor(createCountryItemSFListInput));
			LOGGER.verbose("createNodeItemSFConfig: Multi API Output"
					+ YFCDocument.getDocumentFor(createCountryItemSFListOutput));
		}
		return createCountryItemSFListOutput;
	}

	/**
	 * Runs a bulk delete of node-item records and reports on it: it counts, deletes everything,
	 * counts again, and writes both counts onto the input's root element, which is returned
	 * modified in place; for example 1500 before and 0 after.
	 */
	@SDFComponent(flows = {"BRB_MASTER_DATA->DeleteAllNodeItemSF" })
	public Document deleteAllNodeItemStockProtection(YFSEnvironment env, Document inputDocument) {
		NonStandardDataUtils nonStandardApiUtils = new NonStandardDataUtils();

		// Counting before the delete is what lets the returned document show how many rows the
		// delete had to remove.
		int noOfRecordsBeforeDeletion = nonStandardApiUtils.getNodeItemSafetyFactorCount(env);

		nonStandardApiUtils.deleteAllNodeItemSafetyFactor(env);

		int noOfRecordsAfterDeletion = nonStandardApiUtils.getNodeItemSafetyFactorCount(env);

		Element inputElement = inputDocument.getDocumentElement();
		// String.valueOf turns each count into attribute text such as "1500"; setAttribute
		// overwrites any attribute of the same name that the input already had.
		inputElement.setAttribute("NoOfRecordsBeforeDeletion", String.valueOf(noOfRecordsBeforeDeletion));
		inputElement.setAttribute("NoOfRecordsAfterDeletion", String.valueOf(noOfRecordsAfterDeletion));

		if (LOGGER.isVerboseEnabled()) { LOGGER.verbose("Delete request for Node Item Stock Protection completed."); }

		return inputDocument;
	}


	/**
	 * Same count, delete, count pattern as the node-item method, applied to country-item records,
	 * with the same two attributes added to the input root.
	 */
	@SDFComponent(flows = {"BRB_MASTER_DATA->DeleteAllCountryItemSF" })
	public Document deleteAllCountryItemStockProtection(YFSEnvironment env, Document inputDocument) {
		NonStandardDataUtils nonStandardApiUtils = new NonStandardDataUtils();

		int noOfRecordsBeforeDeletion = nonStandardApiUtils.getCountryItemSafetyFactorCount(env);

		nonStandardApiUtils.deleteAllCountryItemSafetyFactor(env);

		int noOfRecordsAfterDeletion = nonStandardApiUtils.getCountryItemSafetyFactorCount(env);

		Element inputElement = inputDocument.getDocumentElement();
		inputElement.setAttribute("NoOfRecordsBeforeDeletion", String.valueOf(noOfRecordsBeforeDeletion));
		inputElement.setAttribute("NoOfRecordsAfterDeletion", String.valueOf(noOfRecordsAfterDeletion));

		if (LOGGER.isVerboseEnabled()) {
			LOGGER.verbose("Delete request for Country Item Stock Protection completed.");
		}

		return inputDocument;
	}

	/**
	 * Same count, delete, count pattern applied to node-category records; the counts are stamped
	 * on the input document, which is returned.
	 */
	@SDFComponent(flows = {"BRB_MASTER_DATA->DeleteAllNodeCategorySF" })
	public Document deleteAllNodeCategoryStockProtection(YFSEnvironment env, Document inputDocument) {
		NonStandardDataUtils nonStandardApiUtils = new NonStandardDataUtils();

		int noOfRecordsBeforeDeletion = nonStandardApiUtils.getNodeCategorySafetyFactorCount(env);

		nonStandardApiUtils.deleteAllNodeCategorySafetyFactor(env);

		int noOfRecordsAfterDeletion = nonStandardApiUtils.getNodeCategorySafetyFactorCount(env);

		Element inputElement = inputDocument.getDocumentElement();
		inputElement.setAttribute("NoOfRecordsBeforeDeletion", String.valueOf(noOfRecordsBeforeDeletion));
		inputElement.setAttribute("NoOfRecordsAfterDeletion", String.valueOf(noOfRecordsAfterDeletion));

		if (LOGGER.isVerboseEnabled()) { LOGGER.verbose("Delete request for Node Item Stock Protection completed.");	}

		return inputDocument;
	}

	/**
	 * Same count, delete, count pattern applied to country-category records; the input root gets
	 * NoOfRecordsBeforeDeletion and NoOfRecordsAfterDeletion.
	 */
	@SDFComponent(flows = {"BRB_MASTER_DATA->DeleteAllCountryCategorySF" })
	public Document deleteAllCountryCategoryStockProtection(YFSEnvironment env, Document inputDocument) {
		NonStandardDataUtils nonStandardApiUtils = new NonStandardDataUtils();

		int noOfRecordsBeforeDeletion = nonStandardApiUtils.getCountryCategorySafetyFactorCount(env);

		nonStandardApiUtils.deleteAllCountryCategorySafetyFactor(env);

		int noOfRecordsAfterDeletion = nonStandardApiUtils.getCountryCategorySafetyFactorCount(env);

		Element inputElement = inputDocument.getDocumentElement();
		inputElement.setAttribute("NoOfRecordsBeforeDeletion", String.valueOf(noOfRecordsBeforeDeletion));
		inputElement.setAttribute("NoOfRecordsAfterDeletion", String.valueOf(noOfRecordsAfterDeletion));

		if (LOGGER.isVerboseEnabled()) { LOGGER.verbose("Delete request for Country Item Stock Protection completed."); }

		return inputDocument;
	}

	/*
	 * manageProtectionAndRestriction This method will be invoked whenever there is
	 * any change in protection and restriction. Processing stops at the first API
	 * that does not trigger RTAM.
	 * 
	 */
	@SDFComponent(flows = { "BRB_PUBLISH_AVAILABILITY->TriggerRTAMStockProtectionMonitor_Asyn" })
	public Document manageProtectionAndRestriction(YFSEnvironment env, Document inputDocument) {
		// Any exception below, including those thrown by the handlers and their service calls,
		// reaches the catch and is turned into a YFSException.
		try {
			if (LOGGER.isVerboseEnabled()) {
				LOGGER.verbose("manageProtectionAndRestriction Input :::" + GeneralUtils.convertDocToString(inputDocument));
			}
			// Master switch: when it is false, nothing is read from the input and the document is
			// returned untouched.
			boolean triggerRTAM = GeneralUtils.getBooleanValue(getProperty(TRIGGER_RTAM_FOR_PROTECTION_RESTRICTION));
			
			NodeList APIData = null;

			if (triggerRTAM) {
				// Each API element is expected to carry a Name attribute and the Input or Output
				// child that the branch below reads.
				APIData = GeneralUtils.extractNodes(inputDocument, "/MultiApi/API");
				if (APIData != null) {
					
					// APIs are handled in document order. For [createNodeItemSafetyFactor,
					// getItemList, deleteCountryItemSafetyFactor] with all switches on, the first
					// triggers a node-item activity, the second matches no branch and returns, and
					// the third is never reached.
					for (int i = 0; i < APIData.getLength(); i++) {
						Element APIElement = (Element) APIData.item(i);
						String strApiName = APIElement.getAttribute("Name");
						
						// Names are compared case-insensitively, and each type switch is read
						// again for every API; with TRIGGER_RTAM_FOR_COUNTRY_SKU off, a
						// country-item create falls through to the final else and ends the loop
						// just like an unknown name.
						if ((CallAPIEnum.changeCountryItemSafetyFactor.name().equalsIgnoreCase(strApiName)
								|| CallAPIEnum.createCountryItemSafetyFactor.name().equalsIgnoreCase(strApiName))
								&& GeneralUtils.getBooleanValue(getProperty(TRIGGER_RTAM_FOR_COUNTRY_SKU))) {
							// Create and change read the record from Output, the values the API
							// returned after writing.
							Element apiInputXMLElement = (Element) GeneralUtils.extractNode(APIElement,"./Output/CountryItemSafetyFactor");
							triggerInventoryActivityForCountryItem(env, apiInputXMLElement);
						} else if ((CallAPIEnum.changeNodeItemSafetyFactor.name().equalsIgnoreCase(strApiName)
								|| CallAPIEnum.createNodeItemSafetyFactor.name().equalsIgnoreCase(strApiName))
								&& GeneralUtils.getBooleanValue(getProperty(TRIGGER_RTAM_FOR_NODE_SKU))) {
							Element apiInputXMLElement = (Element) GeneralUtils.extractNode(APIElement,"./Output/NodeItemSafetyFactor");
							triggerInventoryActivityForNodeItem(env, apiInputXMLElement);
						} else if ((CallAPIEnum.changeCountryCategorySafetyFactor.name().equalsIgnoreCase(strApiName)
								|| CallAPIEnum.createCountryCategorySafetyFactor.name().equalsIgnoreCase(strApiName))
								&& GeneralUtils.getBooleanValue(getProperty(TRIGGER_RTAM_FOR_COUNTRY_CATEGORY))) {
							Element apiInputXMLElement = (Element) GeneralUtils.extractNode(APIElement,"./Output/CountryCategorySafetyFactor");
							triggerInventoryActivityForCountryCategory(env, apiInputXMLElement);
						} else if ((CallAPIEnum.changeNodeCategorySafetyFactor.name().equalsIgnoreCase(strApiName)
								|| CallAPIEnum.createNodeCategorySafetyFactor.name().equalsIgnoreCase(strApiName))
								&& GeneralUtils.getBooleanValue(getProperty(TRIGGER_RTAM_FOR_NODE_CATEGORY))) {
							Element apiInputXMLElement = (Element) GeneralUtils.extractNode(APIElement,"./Output/NodeCategorySafetyFactor");
							triggerInventoryActivityForNodeCategory(env, apiInputXMLElement);
						} else if (CallAPIEnum.deleteCountryItemSafetyFactor.name().equalsIgnoreCase(strApiName)
								&& GeneralUtils.getBooleanValue(getProperty(TRIGGER_RTAM_FOR_COUNTRY_SKU))) {
							// Deletes read the record from Input, the keys sent in the delete
							// request.
							Element apiInputXMLElement = (Element) GeneralUtils.extractNode(APIElement,"./Input/CountryItemSafetyFactor");
							triggerInventoryActivityForCountryItem(env, apiInputXMLElement);
						} else if (CallAPIEnum.deleteNodeItemSafetyFactor.name().equalsIgnoreCase(strApiName)
								&& GeneralUtils.getBooleanValue(getProperty(TRIGGER_RTAM_FOR_NODE_SKU))) {
							Element apiInputXMLElement = (Element) GeneralUtils.extractNode(APIElement,"./Input/NodeItemSafetyFactor");
							triggerInventoryActivityForNodeItem(env, apiInputXMLElement);
						} else if (CallAPIEnum.deleteCountryCategorySafetyFactor.name().equalsIgnoreCase(strApiName)
								&& GeneralUtils.getBooleanValue(getProperty(TRIGGER_RTAM_FOR_COUNTRY_CATEGORY))) {
							Element apiInputXMLElement = (Element) GeneralUtils.extractNode(APIElement,"./Input/CountryCategorySafetyFactor");
							triggerInventoryActivityForCountryCategory(env, apiInputXMLElement);
						} else if (CallAPIEnum.deleteNodeCategorySafetyFactor.name().equalsIgnoreCase(strApiName)
								&& GeneralUtils.getBooleanValue(getProperty(TRIGGER_RTAM_FOR_NODE_CATEGORY))) {
							Element apiInputXMLElement = (Element) GeneralUtils.extractNode(APIElement,"./Input/NodeCategorySafetyFactor");
							triggerInventoryActivityForNodeCategory(env, apiInputXMLElement);
						} else {
							return inputDocument;
						}
					}
				}
			}
		} catch (Exception e) {
			// The stack trace goes to standard error as well as to the log. The rethrown
			// YFSException carries code ERR001, and its message has the original message appended
			// directly after the fixed text with no separator.
			e.printStackTrace();
			String message = "Unable to trigger RTAM for change in protection and restriction" + e.getMessage();
			LOGGER.error(message, e);
			throw new YFSException(message, "ERR001", e.getMessage());
		}
		// On success the input document is returned as received; the handlers add nothing to it.
		return inputDocument;
	}

	/*
	 * triggerInventoryActivityForCountryItem This will be triggered if any changes
	 * in Country SKU protection and restriction
	 * 
	 */
	public void triggerInventoryActivityForCountryItem(YFSEnvironment env, Element apiInputXMLElement) {
		// Builds one entry per organization that getNodesForCountry lists for the country, all for
		// the same item, with the organization code as Node; for example, 3 organizations give 3
		// entries in one list.
		MasterDataAPIUtils masterDataUtils = new MasterDataAPIUtils();

		/*
		 * To get the country code and item id from apiInputXMLElement
		 */
		String strCountry = apiInputXMLElement.getAttribute("CountryCode");
		// A missing attribute reads as an empty string from getAttribute; a null element throws
		// NullPointerException, which manageProtectionAndRestriction turns into a YFSException
		// when it is the caller.
		String strItemID = apiInputXMLElement.getAttribute("ItemID");

		/*
		 * to get the organization list based on country
		 */
		Document getNodesForCountryDocument = masterDataUtils.getNodesForCountry(env, strCountry);

		// A null lookup result ends the method silently, without the log line that the empty-list
		// case gets.
		if (getNodesForCountryDocument != null) {
			NodeList organizationList = null;
			// Organizations are read from the OrganizationList root of the lookup result.
			organizationList = GeneralUtils.extractNodes(getNodesForCountryDocument, "/OrganizationList/Organization");

			// Create Inventory Activity List Document
			Document createInventoryActivityListDocument = GeneralUtils
					.convertToDocument(CREATE_INVENTORY_ACTIVITY_LIST_INPUT);
			Element createInventoryActivityListElement = createInventoryActivityListDocument.getDocumentElement();
			if(GeneralUtils.isValidNodeList(organizationList))
			{
				for (int i = 0; i < organizationList.getLength(); i++) {
					Element organizationEle = (Element) organizationList.item(i);
					// The OrganizationCode of each listed organization becomes that activity's
					// Node.
					String organizationCode = organizationEle.getAttribute(AttributeNamesEnum.OrganizationCode.name());

					// Create Inventory Activity XML
					String createInventoryActivityXML = String.format(CREATE_INVENTORY_ACTIVITY_INPUT, "Y", strItemID,
							organizationCode);
					Document eachInventoryActivityDoc = GeneralUtils.convertToDocument(createInventoryActivityXML);
					Element eachInventoryActivityElement = eachInventoryActivityDoc.getDocumentElement();
					// importNode copies the element into the list's document; DOM appendChild
					// rejects a node owned by another document, so the import is required.
					Node createInventoryActivityImported = createInventoryActivityListDocument
							.importNode(eachInventoryActivityElement, true);
					createInventoryActivityListElement.appendChild(createInventoryActivityImported);
				}
				if (LOGGER.isVerboseEnabled()) {
					LOGGER.verbose("createInventoryActivityList Input ::"
							+ GeneralUtils.convertDocToString(createInventoryActivityListDocument));
				}
				/*
				 * Call to trigger Inventory Activity
				 */
				triggerInventoryActivityService(env, createInventoryActivityListDocument);
			}
			else
			{
				LOGGER.verbose("Something Wrong !!! Input is not a valid country or there are no nodes present under this country. So inventory activity will not be triggered. ");
			}
		}
	}

	/*
	 * triggerInventoryActivityForNodeItem This will be triggered if any changes in
	 * Node SKU protection and restriction
	 * 
	 */
	public void triggerInventoryActivityForNodeItem(YFSEnvironment env, Element apiInputXMLElement) {
		// Node and item come straight from the element, so at most one entry is built and no
		// lookup is made.
		String strShipNode = apiInputXMLElement.getAttribute("ShipNode");
		String strItemID = apiInputXMLElement.getAttribute("ItemID");

		// Create Inventory Activity List Document
		Document createInventoryActivityListDocument = GeneralUtils
				.convertToDocument(CREATE_INVENTORY_ACTIVITY_LIST_INPUT);
		Element createInventoryActivityListElement = createInventoryActivityListDocument.getDocumentElement();
		// Both attributes must pass isValidString; otherwise the method returns without logging or
		// calling the service.
		if(GeneralUtils.isValidString(strItemID) && GeneralUtils.isValidString(strShipNode))
		{
			// Create Inventory Activity XML
			String createInventoryActivityXML = String.format(CREATE_INVENTORY_ACTIVITY_INPUT, "Y", strItemID,
					strShipNode);
			Document eachInventoryActivityDoc = GeneralUtils.convertToDocument(createInventoryActivityXML);
			Element eachInventoryActivityElement = eachInventoryActivityDoc.getDocumentElement();
			// Imported for the same reason as in the country handler: the element belongs to its
			// own parsed document.
			Node createInventoryActivityImported = createInventoryActivityListDocument
					.importNode(eachInventoryActivityElement, true);
			createInventoryActivityListElement.appendChild(createInventoryActivityImported);
			if (LOGGER.isVerboseEnabled()) {
				LOGGER.verbose("createInventoryActivityList Input ::"
						+ GeneralUtils.convertDocToString(createInventoryActivityListDocument));
			}
			/*
			 * Call to trigger Inventory Activity
			 */
			triggerInventoryActivityService(env, createInventoryActivityListDocument);
		}
	}

	/*
	 * triggerInventoryActivityForCountryCategory This will be triggered if any
	 * changes in Country Category protection and restriction
	 * 
	 */
	public void triggerInventoryActivityForCountryCategory(YFSEnvironment env, Element apiInputXMLElement) {
		// Builds the cross product of the country's organizations and the items that
		// getItemListByCommodityCode returns for the category, one entry per pair; for example, 3
		// organizations and 150 items give 450 entries, which go out as 200, 200 and 50 with the
		// default chunk size.
		MasterDataAPIUtils masterDataUtils = new MasterDataAPIUtils();

		/*
		 * To get the category and country code from apiInputXMLElement
		 */
		String strCategory = apiInputXMLElement.getAttribute("Category");
		String strCountry = apiInputXMLElement.getAttribute("CountryCode");

		/*
		 * to get the organization list based on country
		 */
		Document getNodesForCountryDocument = masterDataUtils.getNodesForCountry(env, strCountry);

		//Get Items from base category
		Document getItemsForCommodityCode = masterDataUtils.getItemListByCommodityCode(env, strCategory);
		
		// Both lookups have already run at this point, so the item lookup happens even when the
		// node lookup returned null and the method then does nothing.
		if (getNodesForCountryDocument != null) {
			NodeList organizationList = null;
			organizationList = GeneralUtils.extractNodes(getNodesForCountryDocument, "/OrganizationList/Organization");

			// Create Inventory Activity List Document
			Document createInventoryActivityListDocument = GeneralUtils
					.convertToDocument(CREATE_INVENTORY_ACTIVITY_LIST_INPUT);
			Element createInventoryActivityListElement = createInventoryActivityListDocument.getDocumentElement();
			if(GeneralUtils.isValidNodeList(organizationList))
			{
				NodeList itemList = null;
				// Items are examined only once organizations are found; an empty organization list
				// is logged at the outer else, and an empty item list at the inner else.
				itemList = GeneralUtils.extractNodes(getItemsForCommodityCode, "/ItemList/Item");
				if(GeneralUtils.isValidNodeList(itemList))
				{
					LOGGER.verbose("Items are present for Category (CommodifyCode) - " + strCategory);
					// Organizations form the outer loop, so entries are grouped by node, and each
					// node lists every item in item-list order.
					for (int i = 0; i < organizationList.getLength(); i++) {
						Element organizationEle = (Element) organizationList.item(i);
						String organizationCode = organizationEle.getAttribute(AttributeNamesEnum.OrganizationCode.name());
						for (int j = 0; j < itemList.getLength(); j++) {
							Element itemEle = (Element) itemList.item(j);
							String strItemID = itemEle.getAttribute("ItemID");
							// Create Inventory Activity XML
							String createInventoryActivityXML = String.format(CREATE_INVENTORY_ACTIVITY_INPUT, "Y", strItemID,
									organizationCode);
							Document eachInventoryActivityDoc = GeneralUtils.convertToDocument(createInventoryActivityXML);
							Element eachInventoryActivityElement = eachInventoryActivityDoc.getDocumentElement();
							// Each per-pair element is imported before it is appended, because it
							// was parsed into a separate document.
							Node createInventoryActivityImported = createInventoryActivityListDocument
									.importNode(eachInventoryActivityElement, true);
							createInventoryActivityListElement.appendChild(createInventoryActivityImported);
						}
					}

					if (LOGGER.isVerboseEnabled()) {
						LOGGER.verbose("createInventoryActivityList Input ::" + GeneralUtils.convertDocToString(createInventoryActivityListDocument));
					}
					/*
					 * Call to trigger Inventory Activity
					 */
					triggerInventoryActivityService(env, createInventoryActivityListDocument);
				}
				else
				{
					LOGGER.verbose("Something Wrong !!! No items fall under this Item Category. So inventory activity will not be triggered. ");
				}
			}
			else
			{
				LOGGER.verbose("Something Wrong !!! Input is not a valid country or there are no nodes present under this country. So inventory activity will not be triggered. ");
			}
		}
	}

	/*
	 * triggerInventoryActivityForNodeCategory This will be triggered if any changes
	 * in Node CATEGORY protection and restriction
	 * 
	 */
	public void triggerInventoryActivityForNodeCategory(YFSEnvironment env, Element apiInputXMLElement) {
		// Builds one entry per item of the category, all at the element's ship node; for example,
		// 40 items give 40 entries in one list before chunking.
		MasterDataAPIUtils masterDataUtils = new MasterDataAPIUtils();

		/*
		 * To get the ship node and category from apiInputXMLElement
		 */
		String strShipNode = apiInputXMLElement.getAttribute("ShipNode");
		String strCategory = apiInputXMLElement.getAttribute("Category");

		// Both values must pass isValidString before the item lookup runs; otherwise nothing is
		// looked up, logged or sent.
		if(GeneralUtils.isValidString(strShipNode) && GeneralUtils.isValidString(strCategory))
		{
		
			//Get Items from base category
			Document getItemsForCommodityCode = masterDataUtils.getItemListByCommodityCode(env, strCategory);
	
			NodeList itemList = null;
			itemList = GeneralUtils.extractNodes(getItemsForCommodityCode, "/ItemList/Item");
				// Create Inventory Activity List Document
			Document createInventoryActivityListDocument = GeneralUtils
					.convertToDocument(CREATE_INVENTORY_ACTIVITY_LIST_INPUT);
			Element createInventoryActivityListElement = createInventoryActivityListDocument.getDocumentElement();
			// When the category yields no items, the list document built above is dropped and the
			// else branch only logs.
			if (GeneralUtils.isValidNodeList(itemList)) {
					for (int j = 0; j < itemList.getLength(); j++) {
						Element itemEle = (Element) itemList.item(j);
						String strItemID = itemEle.getAttribute("ItemID");
						// Create Inventory Activity XML
						String createInventoryActivityXML = String.format(CREATE_INVENTORY_ACTIVITY_INPUT, "Y", strItemID,
								strShipNode);
						Document eachInventoryActivityDoc = GeneralUtils.convertToDocument(createInventoryActivityXML);
						Element eachInventoryActivityElement = eachInventoryActivityDoc.getDocumentElement();
						Node createInventoryActivityImported = createInventoryActivityListDocument
								.importNode(eachInventoryActivityElement, true);
						createInventoryActivityListElement.appendChild(createInventoryActivityImported);
					}
				if (LOGGER.isVerboseEnabled()) {
					LOGGER.verbose("createInventoryActivityList Input ::"
							+ GeneralUtils.convertDocToString(createInventoryActivityListDocument));
				}
				/*
				 * Call to trigger Inventory Activity
				 */
				triggerInventoryActivityService(env, createInventoryActivityListDocument);
			}
			else
			{
				LOGGER.verbose("Something Wrong !!! No items fall under this Item Category. So inventory activity will not be triggered. ");
			}
		}
	}
	/**
	 * 
	 * This method invokes the inventory activity service in chunks instead of
	 * with one big apiInputXML
	 */
	public void triggerInventoryActivityService(YFSEnvironment env, Document apiInputXML) {
		// Reads back every InventoryActivity under the list root, whichever handler built the
		// list.
		NodeList inventoryActivityList = GeneralUtils.extractNodes(apiInputXML,
				"/InventoryActivityList/InventoryActivity");
		//chunking data
		int defaultInventoryActivitiesPerCall = Integer.valueOf(GeneralUtils.isValidString(getProperty(INVENTORY_ACTIVITY_ENTRIES_PER_CALL)) ? getProperty(INVENTORY_ACTIVITY_ENTRIES_PER_CALL) : DEFAULT_INVENTORY_ACTIVITY_ENTRIES_PER_CALL);
		// The chunk size is the INVENTORY_ACTIVITY_ENTRIES_PER_CALL property when it passes
		// isValidString, and 200 otherwise; a list no longer than that, an empty one included,
		// goes out unchanged in a single call through the else branch.
		if (inventoryActivityList.getLength() > defaultInventoryActivitiesPerCall) {
			Document createInventoryActivityListDocument = GeneralUtils.convertToDocument(CREATE_INVENTORY_ACTIVITY_LIST_INPUT);
			Element createInventoryActivityListElement = createInventoryActivityListDocument.getDocumentElement();
			// Counts entries in the current chunk only, and is reset to zero after each send.
			int inventoryActivityCount = 0;
			for (int j = 0; j < inventoryActivityList.getLength(); j++) {
				Element inventoryActivityEle = (Element) inventoryActivityList.item(j);
				// Entries are imported because they belong to apiInputXML, not to the chunk
				// document.
				Node createInventoryActivityImported = createInventoryActivityListDocument.importNode(inventoryActivityEle, true);
				createInventoryActivityListElement.appendChild(createInventoryActivityImported);
				inventoryActivityCount++;
				// For 450 entries and a size of 200 this fires at j = 199 and j = 399; a size of 0
				// fires after every entry, so each entry goes out alone.
				if (inventoryActivityCount >= defaultInventoryActivitiesPerCall) {
					invokeService(env, CallServiceEnum.TriggerInventoryActivity_Sync.name(), createInventoryActivityListDocument);
					inventoryActivityCount = 0;
					createInventoryActivityListDocument = null;
					// A fresh document per chunk keeps entries already sent out of the next call.
					createInventoryActivityListDocument = GeneralUtils.convertToDocument(CREATE_INVENTORY_ACTIVITY_LIST_INPUT);
					createInventoryActivityListElement = createInventoryActivityListDocument.getDocumentElement();
				}
			}
			NodeList finalInventoryActivityList = null;
			// Re-reading the current chunk shows what remains after the last full send: 50 entries
			// for 450 and none for 400.
			finalInventoryActivityList = GeneralUtils.extractNodes(createInventoryActivityListDocument,
					"/InventoryActivityList/InventoryActivity");
			// The leftover call depends on isValidNodeList accepting the remaining entries.
			if(GeneralUtils.isValidNodeList(finalInventoryActivityList))
			{
				//Invoke service for the leftover entries
				invokeService(env, CallServiceEnum.TriggerInventoryActivity_Sync.name(), createInventoryActivityListDocument);
			}
		}
		else {
			// The handler's document is passed as it is; the chunked path rebuilds its roots from
			// the same template, so both paths send the same root attributes.
			invokeService(env, CallServiceEnum.TriggerInventoryActivity_Sync.name(), apiInputXML);
		}
	}
	
	/**
	 * This is a testcase method
	 * 
	 * @param args
	 */
	public static void main(String[] args) {
		// Get the Input mock XML
		File file = new File("D:\\Projects\\Acme\\poc\\CreateInventoryActivityLongFile.xml");
		// Parses a local XML file into a DOM and prints it; none of the class's instance methods
		// is run.
		Document enrichedData = YFCDocument.getDocumentFor(file).getDocument();
		System.out.println("Input Document:" + GeneralUtils.convertDocToString(enrichedData));

	}

}
