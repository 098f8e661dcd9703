/*
 * Serves safety factor list and create requests for ship node and country scopes, each given as a
 * category or an item. The public flow methods read the scope attributes from the input, fetch the
 * stored configuration through StockProtectionAPIUtils, and for node-category and node-item lists
 * add more data. That data is category descriptions from getCategoryList, the ship node's Country
 * from getShipNodeList, and a country-level value from a second configuration lookup for each
 * element. The enrichment helpers pass one element list along, so each step must run after the one
 * that sets the attribute it reads. The create methods issue one configuration call for each Item
 * child.
 */
package com.zenvenia.om.api.sbc;

import com.zenvenia.om.annotation.SDFComponent;
import com.zenvenia.om.api.AbstractCustomAPI;
import com.zenvenia.om.api.StockProtectionAPIUtils;
import com.zenvenia.om.common.GeneralUtils;
import com.zenvenia.om.common.enums.CallAPIEnum;
import com.yantra.yfc.dom.YFCDocument;
import com.yantra.yfc.dom.YFCElement;
import com.yantra.yfc.dom.YFCNodeList;
import com.yantra.yfc.log.YFCLogCategory;
import com.yantra.yfs.japi.YFSEnvironment;

import org.w3c.dom.Document;

/**
 * Flow entry points registered through SDFComponent, with private helpers that call platform APIs
 * through the inherited invokeAPI and edit the returned XML in place.
 */
public class StockProtectionRestrictionAPI extends AbstractCustomAPI {

	/**
	 * Fixed getCategoryList input: it asks for unpublished categories too, in the LEVEL4_HIERARCHY
	 * domain, so that every Category value in a safety factor list can find a description.
	 */
	private static final String GET_CATEGORY_lIST_INPUT = "<Category CategoryDomainKey='LEVEL4_HIERARCHY' GetUnpublishedCategories='Y' IgnoreOrdering='Y' IsClassification='Y' />";
	/**
	 * Output template that trims getShipNodeList to what setCountry and
	 * getandSetCountryinNodeItemSearch read: the ShipNode id and the Country of
	 * ShipNodePersonInfo.
	 */
	private static final String GET_SHIP_NODE_LIST_OUTPUT_TEMPLATE = "<ShipNodeList><ShipNode ShipNode='' ><ShipNodePersonInfo Country='' /></ShipNode></ShipNodeList>";

	private static final YFCLogCategory LOGGER = YFCLogCategory
			.instance(StockProtectionRestrictionAPI.class);

	/**
	 * Package-private helper shared by all flow methods; it wraps the safety factor get and create
	 * services and returns their MultiApi-shaped output documents.
	 */
	StockProtectionAPIUtils stockProtectionAPIUtils = new StockProtectionAPIUtils();

	/**
	 * get Node Category safety Factor List enriched with category description,
	 * country and country protection
	 * 
	 * @param env
	 * @param inDoc
	 * @return Doc
	 */
	@SDFComponent(flows = { "BRB_PROMISING_SBC->GetNodeCategorySFList" })
	public Document getNodeCategorySafetyFactorList(YFSEnvironment env,
			Document inDoc) {

		LOGGER.beginTimer("StockProtectionRestrictionAPI: getNodeCategorySafetyFactorList");
		YFCDocument yfcindoc = YFCDocument.getDocumentFor(inDoc);

		// Both values come from the root attributes of the request and are passed unchanged to the
		// config lookup, and the ship node value is also used as the getShipNodeList filter.
		String shipNode = GeneralUtils.extractAttribute(inDoc,
				"/NodeCategorySafetyFactor/@ShipNode");
		String category = GeneralUtils.extractAttribute(inDoc,
				"/NodeCategorySafetyFactor/@Category");

		// The returned document has the shape MultiApi/API/Output/NodeCategorySafetyFactorList,
		// which setDescritpion depends on when it picks the list element.
		Document getNodeSafetyFactListOutput = stockProtectionAPIUtils
				.getNodeCategorySFConfig(env, shipNode, category);

		/* Get Ship Node List API */
		Document getShipnodeListOutputDoc = getShipNodeListAPIOutput(env,
				shipNode);

		/* Get Category List API */
		Document getCategoryListOutDoc = getCategoryListAPIOutput(env);

		// The list comes from setDescritpion and holds the NodeCategorySafetyFactor elements of
		// the config output, so the steps below edit elements of the same document this method
		// returns.
		YFCNodeList<YFCElement> yfcNodeCatgSaftetyFactorNodeList = null;
		/** set the description of the Category */
		yfcNodeCatgSaftetyFactorNodeList = setDescritpion(
				getNodeSafetyFactListOutput, getCategoryListOutDoc);

		// Must follow setDescritpion, which is the only source of the element list, and must
		// precede setCountryProtection, which reads the Country attribute set here.
		yfcNodeCatgSaftetyFactorNodeList = setCountry(
				yfcNodeCatgSaftetyFactorNodeList, getShipnodeListOutputDoc);
		// Makes one extra country-category config call for each list element, so the cost grows
		// with the number of node-category rows.
		yfcNodeCatgSaftetyFactorNodeList = setCountryProtection(env,
				yfcNodeCatgSaftetyFactorNodeList);

		if (LOGGER.isVerboseEnabled()) {
			LOGGER.verbose("Input for getNodeCategorySafetyFactorList Method "
					+ yfcindoc);
			LOGGER.verbose("Output after getNodeCategorySafetyFactorList Method "
					+ YFCDocument.getDocumentFor(getNodeSafetyFactListOutput));
		}
		LOGGER.endTimer("StockProtectionRestrictionAPI: getNodeCategorySafetyFactorList");
		return getNodeSafetyFactListOutput;
	}

	/**get Country Category safety Factor List 
	 * @param env
	 * @param inDoc
	 * @return 
	 * Doc
	 */
	@SDFComponent(flows = { "BRB_PROMISING_SBC->GetCountryCategorySFList" })
	public Document getCountryCategorySafetyFactorList(YFSEnvironment env,
			Document inDoc) {
		LOGGER.beginTimer(
				"StockProtectionRestrictionAPI: getCountryCategorySafetyFactorList");
		YFCDocument yfcindoc = YFCDocument.getDocumentFor(inDoc);

		/** get CategoryList API Output */
		Document getCategoryListOutDoc = getCategoryListAPIOutput(env);

		// Unlike the node flow, no ship node lookup is made here, because the country is part of
		// the request and the rows need only a Description.
		String countryCode = GeneralUtils.extractAttribute(inDoc,
				"/CountryCategorySafetyFactor/@CountryCode");
		String category = GeneralUtils.extractAttribute(inDoc,
				"/CountryCategorySafetyFactor/@Category");

		Document getCountryCatgSFListOutput = stockProtectionAPIUtils
				.getCountryCategorySFConfig(env, countryCode, category);

		/** set the description of category */
		setDescritpion(getCountryCatgSFListOutput, getCategoryListOutDoc);

		if (LOGGER.isVerboseEnabled()) {
			LOGGER.verbose(
					"Input for getCountryCategorySafetyFactorList Method "
							+ yfcindoc);
			LOGGER.verbose(
					"Output for  getCountryCategorySafetyFactorList Method "
							+ YFCDocument.getDocumentFor(
									getCountryCatgSFListOutput));
		}
		LOGGER.endTimer(
				"StockProtectionRestrictionAPI: getCountryCategorySafetyFactorList");
		return getCountryCatgSFListOutput;
	}

	/**
	 * @param env
	 * @param inDoc
	 * @return Doc
	 */
	@SDFComponent(flows = { "BRB_PROMISING_SBC->GetCountryItemSafetyFactorList" })
	public Document getCountryItemSafetyFactorList(YFSEnvironment env,
			Document inDoc) {
		LOGGER.beginTimer(
				"StockProtectionRestrictionAPI: getCountryItemSafetyFactorList");
		String countryCode = GeneralUtils.extractAttribute(inDoc,
				"/CountryItemSafetyFactor/@CountryCode");
		String itemID = GeneralUtils.extractAttribute(inDoc,
				"/CountryItemSafetyFactor/@ItemID");

		// Pure pass-through: the config output is returned without enrichment, unlike the
		// node-item and node-category flows.
		Document getCountryItemSFListOutput = stockProtectionAPIUtils
				.getCountryItemSFConfig(env, countryCode, itemID);

		if (LOGGER.isVerboseEnabled()) {
			LOGGER.verbose(
					"Input for getCountryItemSafetyFactorList Method "
							+ YFCDocument.getDocumentFor(inDoc));
			LOGGER.verbose(
					"Output after getCountryItemSafetyFactorList Method "
							+ YFCDocument.getDocumentFor(
									getCountryItemSFListOutput));
		}
		LOGGER.endTimer(
				"StockProtectionRestrictionAPI: getCountryItemSafetyFactorList");
		return getCountryItemSFListOutput;
	}

	/**
	 * method to set country and country protection into NodeItemList
	 * 
	 * @param env
	 * @param inDoc
	 * @return doc
	 */
	@SDFComponent(flows = { "BRB_PROMISING_SBC->GetNodeItemSafetyFactorList" })
	public Document getNodeItemSafetyFactorList(YFSEnvironment env,
			Document inDoc) {
		LOGGER.beginTimer(
				"StockProtectionRestrictionAPI: getNodeItemSafetyFactorList");

		String shipNode = GeneralUtils.extractAttribute(inDoc,
				"/NodeItemSafetyFactor/@ShipNode");
		String itemID = GeneralUtils.extractAttribute(inDoc,
				"/NodeItemSafetyFactor/@ItemID");

		/** Output from get Ship Node List API */
		Document getShipnodeListOutputDoc = getShipNodeListAPIOutput(env,
				shipNode);

		// Fetched after the ship node list, though neither call depends on the other's result.
		Document getNodeItemSFListOutput = null;
		getNodeItemSFListOutput = stockProtectionAPIUtils
				.getNodeItemSFConfig(env, shipNode, itemID);

		// set Country & country protection into NodeItemSafetyList
		YFCDocument yfccisflistoutput = YFCDocument
				.getDocumentFor(getNodeItemSFListOutput);
		// Wraps the config output so that Country can be written onto each NodeItemSafetyFactor
		// element; the returned list is the input for the country restriction step below.
		YFCNodeList<YFCElement> getandSetCountryinNodeItemNodeList = getandSetCountryinNodeItemSearch(
				yfccisflistoutput, getShipnodeListOutputDoc);
		// Needs the Country attribute set by the previous call, because that value is the country
		// used for each item's country-level lookup.
		getandSetCountryProtectioninNodeItemNodeList(env,
				getandSetCountryinNodeItemNodeList);

		if (LOGGER.isVerboseEnabled()) {
			LOGGER.verbose("Input for getNodeItemSafetyFactorList Method "
					+ YFCDocument.getDocumentFor(inDoc));
			LOGGER.verbose("Output for getNodeItemSafetyFactorList Method "
					+ YFCDocument.getDocumentFor(getNodeItemSFListOutput));
		}
		LOGGER.endTimer(
				"StockProtectionRestrictionAPI: getNodeItemSafetyFactorList");
		return getNodeItemSFListOutput;
	}

	/**
	 * @param env
	 * @param inDoc
	 */
	@SDFComponent(flows = { "BRB_PROMISING_SBC->CreateCountryItemSafetyFactor" })
	public void createCountryItemSafetyFactor(YFSEnvironment env,
			Document inDoc) {

		LOGGER.beginTimer(
				"StockProtectionRestrictionAPI: createCountryItemSafetyFactor");

		YFCDocument yfcindoc = YFCDocument.getDocumentFor(inDoc);
		YFCElement yfcinputEl = yfcindoc.getDocumentElement();

		// CountryCode and Restricted are read once from the root and applied to every item in the
		// request, so for one request every item created shares these two values.
		String countryCode = GeneralUtils.extractAttribute(inDoc,
				"/CountryItemSafetyFactor/@CountryCode");
		String restricted = GeneralUtils.extractAttribute(inDoc,
				"/CountryItemSafetyFactor/@Restricted");

		// Expected input shape: root attributes plus an ItemID child holding Item elements, each
		// with its own ItemID attribute; with no children no create call is made.
		if (yfcinputEl.hasChildNodes()) {
			YFCElement yfcItemIDEl = yfcinputEl
					.getChildElement("ItemID");
			YFCNodeList<YFCElement> itemNodeList = yfcItemIDEl
					.getElementsByTagName("Item");
			/* invoke createCountryItemSFConfig for each ItemID present */
			for (YFCElement eachItemEl : itemNodeList) {
				String itemID = eachItemEl
						.getAttribute("ItemID");
				// One create call per Item; for example three Item elements with CountryCode and
				// Restricted Y give three calls, each with Restricted Y and its own ItemID.
				stockProtectionAPIUtils.createCountryItemSFConfig(env,
						countryCode, itemID, restricted);
			}
		}

		if (LOGGER.isVerboseEnabled()) {
			LOGGER.verbose("Input for createCountryItemSafetyFactor Method "
					+ YFCDocument.getDocumentFor(inDoc));
		}
		LOGGER.endTimer(
				"StockProtectionRestrictionAPI: createCountryItemSafetyFactor");
	}

	/**
	 * 
	 * @param env
	 * @param inDoc
	 */
	@SDFComponent(flows = { "BRB_PROMISING_SBC->CreateNodeItemSafetyFactor" })
	public void createNodeItemSafetyFactor(YFSEnvironment env, Document inDoc) {

		LOGGER.beginTimer(
				"StockProtectionRestrictionAPI: createNodeItemSafetyFactor");

		YFCDocument yfcindoc = YFCDocument.getDocumentFor(inDoc);
		YFCElement yfcinputEl = yfcindoc.getDocumentElement();

		// Same structure as createCountryItemSafetyFactor, keyed by ShipNode instead of
		// CountryCode.
		String shipNode = GeneralUtils.extractAttribute(inDoc,
				"/NodeItemSafetyFactor/@ShipNode");
		String restricted = GeneralUtils.extractAttribute(inDoc,
				"/NodeItemSafetyFactor/@Restricted");

		if (yfcinputEl.hasChildNodes()) {
			YFCElement yfcItemIDEl = yfcinputEl
					.getChildElement("ItemID");
			YFCNodeList<YFCElement> itemNodeList = yfcItemIDEl
					.getElementsByTagName("Item");
			/* invoke createNodeItemSFConfig for each ItemID present */
			for (YFCElement eachItemEl : itemNodeList) {
				String itemID = eachItemEl
						.getAttribute("ItemID");
				// One create call per Item element; ShipNode and Restricted are the same for every
				// call in the request.
				stockProtectionAPIUtils.createNodeItemSFConfig(env, shipNode,
						itemID, restricted);
			}
		}

		if (LOGGER.isVerboseEnabled()) {
			LOGGER.verbose("Input for createNodeItemSafetyFactor Method "
					+ YFCDocument.getDocumentFor(inDoc));
		}
		LOGGER.endTimer(
				"StockProtectionRestrictionAPI: createNodeItemSafetyFactor");

	}

	/**
	 * @param env
	 * @param getandSetCountryinNodeItemNodeList
	 */
	private void getandSetCountryProtectioninNodeItemNodeList(YFSEnvironment env,
			YFCNodeList<YFCElement> getandSetCountryinNodeItemNodeList) {
		LOGGER.beginTimer(
				"StockProtectionRestrictionAPI: getandSetCountryProtectioninNodeItemSearch");
		// For each node-item row, the country found from its ship node becomes the key of a
		// country-item lookup, so rows whose node had no match in the ship node list are looked up
		// with whatever Country attribute value they carry.
		for (YFCElement eachgetandSetCountryinNodeItemNodeList : getandSetCountryinNodeItemNodeList) {
			String itemID = eachgetandSetCountryinNodeItemNodeList
					.getAttribute("ItemID");
			String country = eachgetandSetCountryinNodeItemNodeList
					.getAttribute("Country");

			/** call getCountryItemSF for setting CountryRestriction Attribute */
			Document getNodeItemSFListOutput = stockProtectionAPIUtils
					.getCountryItemSFConfig(env, country, itemID);
			// The XPath reads the Restricted attribute from the country-item output into the row's
			// CountryRestriction, so a node-item row shows both its own and its country's
			// restriction flag.
			String restricted = GeneralUtils.extractAttribute(
					getNodeItemSFListOutput,
					"/MultiApi/API/Output/CountryItemSafetyFactorList/CountryItemSafetyFactor/@Restricted");
			eachgetandSetCountryinNodeItemNodeList.setAttribute(
					"CountryRestriction", restricted);
			if (LOGGER.isVerboseEnabled()) {
				LOGGER.verbose(
						"Output for getandSetCountryProtectioninNodeItemNodeList Method "
								+ YFCDocument
										.getDocumentFor(getNodeItemSFListOutput));
			}
		}
		LOGGER.endTimer(
				"StockProtectionRestrictionAPI: getandSetCountryProtectioninNodeItemSearch");
	}

	/**get and set Country in NodeItemSearch 
	 * @param yfcoutputDoc
	 * @param getShipnodeListOutputDoc
	 * @return yfc
	 * list
	 */
	private YFCNodeList<YFCElement> getandSetCountryinNodeItemSearch(
			YFCDocument yfcoutputDoc, Document getShipnodeListOutputDoc) {
		LOGGER.beginTimer(
				"StockProtectionRestrictionAPI: getandSetCountryinNodeItemSearch");
		YFCDocument yfcgetShipNodeListOutput = YFCDocument
				.getDocumentFor(getShipnodeListOutputDoc);
		if (LOGGER.isVerboseEnabled()) {
			LOGGER.verbose(
					"StockProtectionRestrictionAPI: Input for getandSetCountryinNodeItemSearch Method Argument1 is "
							+ yfcoutputDoc);
			LOGGER.verbose(
					"StockProtectionRestrictionAPI: Input for getandSetCountryinNodeItemSearch Method Argument2 is "
							+ yfcgetShipNodeListOutput);
		}

		// All ShipNode elements of the getShipNodeList output are collected once and scanned again
		// for every safety factor row.
		YFCNodeList<YFCElement> yfcShipnodeList = yfcgetShipNodeListOutput
				.getElementsByTagName("ShipNode");
		YFCElement yfcoutputDocumentEl = yfcoutputDoc.getDocumentElement();
		YFCNodeList<YFCElement> yfcNodeItemSafetyFactorNodeList = null;
		// When the config output has no root element there are no rows to enrich, and the method
		// returns null instead of a list.
		if (yfcoutputDocumentEl != null) {
			yfcNodeItemSafetyFactorNodeList = yfcoutputDocumentEl
					.getElementsByTagName("NodeItemSafetyFactor");
			for (YFCElement eachoutputEl : yfcNodeItemSafetyFactorNodeList) {
				String shipNode = eachoutputEl
						.getAttribute("ShipNode");
				// Linear scan without an early exit: if several ship nodes match, the last match
				// sets Country.
				for (YFCElement eachyfcShipnodeList : yfcShipnodeList) {
					YFCElement shipnodePersonInfoEl = eachyfcShipnodeList
							.getChildElement("ShipNodePersonInfo");
					String eachCountry = shipnodePersonInfoEl
							.getAttribute("Country");
					String eachshipnode1 = eachyfcShipnodeList
							.getAttribute("ShipNode");
					// Case-insensitive match, so node ids that differ only in letter case still
					// get the country; rows with no match get no Country attribute.
					if (shipNode.equalsIgnoreCase(eachshipnode1)) {
						eachoutputEl.setAttribute("Country",
								eachCountry);
					}
				}
			}
		} else {
			// The timer is closed on this early return too, so each beginTimer call gets one
			// endTimer call.
			LOGGER.endTimer(
					"StockProtectionRestrictionAPI: getandSetCountryinNodeItemSearch");
			return yfcNodeItemSafetyFactorNodeList;
		}

		LOGGER.endTimer(
				"StockProtectionRestrictionAPI: getandSetCountryinNodeItemSearch");
		return yfcNodeItemSafetyFactorNodeList;

	}

	/** set CountryProtection in Category Safety Factor List
	 * @param env
	 * @param yfcnodeCategoryNodeList
	 */
	private YFCNodeList<YFCElement> setCountryProtection(YFSEnvironment env,
			YFCNodeList<YFCElement> yfcnodeCategoryNodeList) {
		LOGGER.beginTimer(
				"StockProtectionRestrictionAPI: setCountryProtection");

		// Each element must already carry Country from setCountry and Category from the config
		// output; both are passed to getCountryProtection as the lookup key.
		for (YFCElement yfceachNodeCategory : yfcnodeCategoryNodeList) {
			String countryCode = yfceachNodeCategory
					.getAttribute("Country");
			String category = yfceachNodeCategory
					.getAttribute("Category");
			// The returned value is the SafetyQuantity of the last matching country-category row,
			// or an empty string when none exists, and is stored as CountryProtection.
			String countryProtection = getCountryProtection(env, countryCode,
					category);
			yfceachNodeCategory
					.setAttribute("CountryProtection",
							countryProtection);
			if (LOGGER.isVerboseEnabled()) {
				LOGGER.verbose(
						"StockProtectionRestrictionAPI: each NodeList for setCountryProtection Method"
								+ yfceachNodeCategory);
			}
		}
		LOGGER.endTimer("StockProtectionRestrictionAPI: setCountryProtection");
		return yfcnodeCategoryNodeList;
	}

	/** set Country of the matching Shipnode in Category Safety Factor List 
	 * @param yfcnodeCategoryNodeList
	 * @param getShipnodeListOutputDoc
	 */
	private YFCNodeList<YFCElement> setCountry(
			YFCNodeList<YFCElement> yfcnodeCategoryNodeList,
			Document getShipnodeListOutputDoc) {
		LOGGER.beginTimer("StockProtectionRestrictionAPI: setCountry");

		YFCDocument yfcgetShipNodeListOutput = YFCDocument
				.getDocumentFor(getShipnodeListOutputDoc);
		
		// Ship nodes are read by tag name from the whole output document, so every ShipNode
		// element the template allows is a candidate.
		YFCNodeList<YFCElement> yfcShipnodeList = yfcgetShipNodeListOutput
				.getElementsByTagName("ShipNode");
		
		// Nested scan over rows and ship nodes; for example two rows for node N1 and a list
		// holding only N1 give both rows N1's Country.
		for (YFCElement yfceachNodeCategory : yfcnodeCategoryNodeList) {
			String eachshipNode = yfceachNodeCategory
					.getAttribute("ShipNode");
			for (YFCElement yfceachshipnodeEl : yfcShipnodeList) {
				YFCElement shipnodePersonInfoEl = yfceachshipnodeEl
						.getChildElement("ShipNodePersonInfo");
				String eachCountry = shipnodePersonInfoEl
						.getAttribute("Country");
				String eachshipnode1 = yfceachshipnodeEl
						.getAttribute("ShipNode");
				// Compared without regard to case; when no ship node matches, the row keeps no
				// Country and the next step looks up with that value.
				if (eachshipNode.equalsIgnoreCase(eachshipnode1)) {

					yfceachNodeCategory.setAttribute(
							"Country", eachCountry);
				}
			}
		}
		LOGGER.endTimer("StockProtectionRestrictionAPI: setCountry");
		return yfcnodeCategoryNodeList;
	}

	/**
	 * Method to set description of the Category from category List
	 * 
	 * @param getNodeCategorySafetyFactorListOutput
	 * @param getCategoryListOutDoc
	 * @return list of category safety factor elements
	 */
	private YFCNodeList<YFCElement> setDescritpion(
			Document getNodeCategorySafetyFactorListOutput,
			Document getCategoryListOutDoc) {
		LOGGER.beginTimer("StockProtectionRestrictionAPI: setDescritpion");
		YFCDocument yfcgetCategoryListOutput = YFCDocument
				.getDocumentFor(getCategoryListOutDoc);
		YFCDocument yfcgetNodeCategorySafetyFactorOutput = YFCDocument
				.getDocumentFor(getNodeCategorySafetyFactorListOutput);
		if (LOGGER.isVerboseEnabled()) {
			LOGGER.verbose(
					"StockProtectionRestrictionAPI: setDescritpion Method Input Argument1"
							+ yfcgetNodeCategorySafetyFactorOutput);
			LOGGER.verbose(
					"StockProtectionRestrictionAPI: setDescritpion Method Input Argument2"
							+ yfcgetCategoryListOutput);
		}

		// The category list is read once and matched in memory against every safety factor row.
		YFCElement yfcgetCategoryListOutputEl = yfcgetCategoryListOutput
				.getDocumentElement();
		YFCNodeList<YFCElement> yfccategoryNodeList = yfcgetCategoryListOutputEl
				.getElementsByTagName("Category");
		
		YFCElement yfcgetNodeCategorySafetyFactorEl = yfcgetNodeCategorySafetyFactorOutput
				.getDocumentElement();
		// Precondition: the safety factor output must have an API child holding an Output element,
		// as produced by StockProtectionAPIUtils.
		YFCElement yfcapielem = yfcgetNodeCategorySafetyFactorEl
				.getChildElement("API");
		String apiName = yfcapielem.getAttribute("Name");
		YFCElement yfcnodeCatgSFListEl = null;
		YFCElement yfcOutputElem = null;
		// The API Name decides which list to read: getCountryCategorySafetyFactorList in any
		// letter case selects the country list, and any other name falls back to the node list.
		if (apiName.equalsIgnoreCase("getCountryCategorySafetyFactorList")) {
			yfcOutputElem = yfcapielem
					.getChildElement("Output");
			yfcnodeCatgSFListEl = yfcOutputElem.getChildElement(
					"CountryCategorySafetyFactorList");
		} else {
			yfcOutputElem = yfcapielem
					.getChildElement("Output");
			yfcnodeCatgSFListEl = yfcOutputElem.getChildElement(
					"NodeCategorySafetyFactorList");
		}

		YFCNodeList<YFCElement> yfcnodeCategoryNodeList = null;
		// The child tag is chosen from the list element's own name, so the country list yields
		// CountryCategorySafetyFactor rows and the node list yields NodeCategorySafetyFactor rows.
		String nodeName = yfcnodeCatgSFListEl.getNodeName();
		if (nodeName.equalsIgnoreCase("NodeCategorySafetyFactorList")) {
			yfcnodeCategoryNodeList = yfcnodeCatgSFListEl
					.getElementsByTagName("NodeCategorySafetyFactor");
		} else {
			yfcnodeCategoryNodeList = yfcnodeCatgSFListEl
					.getElementsByTagName("CountryCategorySafetyFactor");
		}

		// For each row every category is checked; a category whose CategoryID matches the row's
		// Category ignoring case copies its Description, and a later match replaces an earlier
		// one.
		for (YFCElement yfceachNodeCategory : yfcnodeCategoryNodeList) {
			String eachCategoryNode = yfceachNodeCategory
					.getAttribute("Category");
			for (YFCElement yfceachCategoryList : yfccategoryNodeList) {
				String eachcategoryID = yfceachCategoryList
						.getAttribute("CategoryID");
				String eachDescription = yfceachCategoryList
						.getAttribute("Description");

				if (eachCategoryNode.equalsIgnoreCase(eachcategoryID)) {
					yfceachNodeCategory.setAttribute(
							"Description", eachDescription);
				}
			}
		}
		LOGGER.endTimer("StockProtectionRestrictionAPI: setDescritpion");
		return yfcnodeCategoryNodeList;

	}

	/**Get Country Protection 
	 * @param env
	 * @param countryCode
	 * @param category
	 * @return safety quantity of the last country category safety factor
	 *
	 */
	private String getCountryProtection(YFSEnvironment env, String countryCode,
			String category) {
		LOGGER.beginTimer(
				"StockProtectionRestrictionAPI: getCountryProtection");

		// One service call per invocation; setCountryProtection calls this method once for each
		// node-category row.
		Document getcountryCategoryOutputDoc = stockProtectionAPIUtils
				.getCountryCategorySFConfig(env, countryCode, category);
		YFCElement yfcgetCountryCategoryOutputEl = YFCDocument
				.getDocumentFor(getcountryCategoryOutputDoc)
				.getDocumentElement();
		// Assumes the MultiApi/API/Output/CountryCategorySafetyFactorList path exists in the
		// service output.
		YFCElement yfcapielem = yfcgetCountryCategoryOutputEl
				.getChildElement("API");
		YFCElement yfcOutputElem = yfcapielem
				.getChildElement("Output");
		YFCElement yfccountryCatgSFListEl = yfcOutputElem
				.getChildElement("CountryCategorySafetyFactorList");

		if (LOGGER.isVerboseEnabled()) {
			LOGGER.verbose(
					"StockProtectionRestrictionAPI: getCountryCategorySafetyFactorList_Sync Service Input"
							+ YFCDocument
									.getDocumentFor(getcountryCategoryOutputDoc));
			LOGGER.verbose(
					"StockProtectionRestrictionAPI: getCountryCategorySafetyFactorList_Sync Service Output"
							+ YFCDocument
									.getDocumentFor(getcountryCategoryOutputDoc));
		}

		YFCNodeList<YFCElement> yfcgetCountryCategoryChildEl = yfccountryCatgSFListEl
				.getElementsByTagName("CountryCategorySafetyFactor");
		// Stays empty when the country has no safety factor rows for the category, so
		// CountryProtection is then set to an empty string.
		String protectionQuantity = "";

		// Each row overwrites the value, so only the last row counts; for example SafetyQuantity 5
		// then 8 gives "8".
		for (YFCElement eachcountrycategoryEl : yfcgetCountryCategoryChildEl) {

			protectionQuantity = eachcountrycategoryEl
					.getAttribute("SafetyQuantity");

		}
		LOGGER.endTimer(
				"StockProtectionRestrictionAPI: getCountryProtection");
		return protectionQuantity;
	}

	/** Get Ship Node list API
	 * @param env
	 * @param shipNode
	 * @return Doc
	 */
	private Document getShipNodeListAPIOutput(YFSEnvironment env,
			String shipNode) {
		LOGGER.beginTimer(
				"StockProtectionRestrictionAPI: getShipNodeListOutput");

		// Builds the input as a ShipNode element whose ShipNode attribute is the requested node,
		// so the API output is filtered by that node.
		YFCDocument yfcgetshipnodeList = YFCDocument
				.createDocument("ShipNode");
		yfcgetshipnodeList.getDocumentElement().setAttribute(
				"ShipNode", shipNode);

		// A new template document is parsed on each call and passed with the input so that the
		// output holds only the fields the template names.
		Document getShipNodeListOutputtempl = YFCDocument
				.getDocumentFor(GET_SHIP_NODE_LIST_OUTPUT_TEMPLATE)
				.getDocument();
		Document getShipNodeListOutputDoc = null;
		getShipNodeListOutputDoc = invokeAPI(env,
				CallAPIEnum.getShipNodeList.name(),
				yfcgetshipnodeList.getDocument(),
				getShipNodeListOutputtempl);

		if (LOGGER.isVerboseEnabled()) {
			LOGGER.verbose("StockProtectionRestrictionAPI: getShipNodeList API Input"
					+ yfcgetshipnodeList);
			LOGGER.verbose("StockProtectionRestrictionAPI: getShipNodeList API Output"
					+ YFCDocument.getDocumentFor(getShipNodeListOutputDoc));
		}
		LOGGER.endTimer(
				"StockProtectionRestrictionAPI: getShipNodeListOutput");
		return getShipNodeListOutputDoc;

	}

	/** Get Category List API
	 * @param env
	 * @return Doc 
	 */
	private Document getCategoryListAPIOutput(YFSEnvironment env) {
		LOGGER.beginTimer(
				"StockProtectionRestrictionAPI: getCategoryListListOutput");
		// The constant has no format specifiers, so String.format returns it unchanged.
		String getCategoryListInputStr = String
				.format(GET_CATEGORY_lIST_INPUT);
		Document getCategoryListInDoc = YFCDocument
				.getDocumentFor(getCategoryListInputStr).getDocument();
		// Called without an output template, so the full getCategoryList output is returned;
		// setDescritpion reads CategoryID and Description from it.
		Document getCategoryListOutputDoc = invokeAPI(env,
				CallAPIEnum.getCategoryList.name(), getCategoryListInDoc);
		if (LOGGER.isVerboseEnabled()) {
			LOGGER.verbose("StockProtectionRestrictionAPI: getCategoryList API Input"
					+ YFCDocument.getDocumentFor(getCategoryListInDoc));
			LOGGER.verbose("StockProtectionRestrictionAPI: getCategoryList API Output"
					+ YFCDocument.getDocumentFor(getCategoryListOutputDoc));
		}
		LOGGER.endTimer(
				"StockProtectionRestrictionAPI: getCategoryListListOutput");
		return getCategoryListOutputDoc;
	}

}
