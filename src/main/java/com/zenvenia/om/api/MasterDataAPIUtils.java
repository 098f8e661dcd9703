/*
 * Wraps master-data lookups for ship nodes, organizations, items, locales and node notification
 * periods behind small typed helpers. Most methods fill a single-quoted XML input format string
 * with escaped arguments, parse it into a Document, and pass it to the inherited invokeAPI with an
 * API name from CallAPIEnum and, usually, a prebuilt output template. The node-type checks build
 * on getShipNodeType, getItemByItemID and isCentralModelService build on getItemListByItemID, and
 * the notification-time reader expects the document that getNodeNotificationPeriodList returns. A
 * blank argument skips the call, and the method then returns an empty string, null or an empty
 * ItemList depending on which one it is. The templates are static, so every call shares the same
 * Document instances, built once when the class loads.
 */
package com.zenvenia.om.api;

import com.zenvenia.om.annotation.SDFComponent;
import com.zenvenia.om.common.GeneralUtils;
import com.zenvenia.om.common.enums.CallAPIEnum;
import com.yantra.pca.ycd.utils.YCDUtils;
import com.yantra.shared.ycp.YFSContext;
import com.yantra.yfc.dom.YFCDocument;
import com.yantra.yfc.dom.YFCElement;
import com.yantra.yfc.log.YFCLogCategory;
import com.yantra.yfs.japi.YFSEnvironment;

import java.io.File;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

public class MasterDataAPIUtils extends AbstractCustomAPI  {
	
	/**
	 * The %s slot sits inside single quotes, so each caller runs its value through escapeAttribute
	 * before formatting. Without that, a quote in the value would break the XML parse.
	 */
	private static final String GET_SHIP_NODE_LIST_INPUT = "<ShipNode ShipNode='%s' />";
	/**
	 * The template keeps only Description, ShipNode and NodeType, which are enough for both the
	 * type lookup and the name lookup that share it.
	 */
	private static final String GET_SHIP_NODE_LIST_OUTPUT_TEMPLATE_XML = "<ShipNodeList><ShipNode Description='' ShipNode='' NodeType=''></ShipNode></ShipNodeList>";
	private static final Document GET_SHIP_NODE_LIST_OUTPUT_TEMPLATE =  YFCDocument
            .getDocumentFor(GET_SHIP_NODE_LIST_OUTPUT_TEMPLATE_XML)
            .getDocument();

	private static final String GET_ORG_HIEARACHY_INPUT = "<Organization OrganizationCode='%s' />";
	/**
	 * Used by getStoreDetails, so the returned OrganizationList carries the parent organization,
	 * the contact address fields and the Node element with its NodeType and ShipNode.
	 */
	private static final String GET_ORG_HIEARACHY_OUTPUT_TEMPLATE_XML = "<OrganizationList><Organization OrganizationCode='' ParentOrganizationCode=''><CorporatePersonInfo AddressLine1='' AddressLine2='' AddressLine3='' AddressLine4='' AddressLine5='' AddressLine6='' City='' Country='' DayPhone='' EMailID='' Company='' FirstName='' JobTitle='' LastName='' MiddleName='' State='' Suffix='' Title='' Latitude='' Longitude='' ZipCode='' /><Node NodeType='' ShipNode='' /></Organization></OrganizationList>";
	private static final Document GET_ORG_HIEARACHY_OUTPUT_TEMPLATE =  YFCDocument
			.getDocumentFor(GET_ORG_HIEARACHY_OUTPUT_TEMPLATE_XML)
			.getDocument();

	private static final String GET_ITEM_DETAILS_INPUT = "<Item ItemID='%s' UnitOfMeasure='%s' OrganizationCode='%s' />";
	private static final String GET_ITEM_DETAILS_OUTPUT_TEMPLATE_XML = "<Item ItemGroupCode='' ItemID='' OrganizationCode='' UnitOfMeasure='' IsHazmat='' ><ClassificationCodes CommodityCode='' /><PrimaryInformation Description='' Status='' /><ItemServiceSkillList><ItemServiceSkill Description='' ServiceSkillId=''/></ItemServiceSkillList></Item>";
	private static final Document GET_ITEM_DETAILS_OUTPUT_TEMPLATE =  YFCDocument
            .getDocumentFor(GET_ITEM_DETAILS_OUTPUT_TEMPLATE_XML)
            .getDocument();

	private static final String GET_ITEM_LIST_INPUT = "<Item ItemID='%s' UnitOfMeasure='%s' OrganizationCode='%s' />";
	private static final String GET_ITEM_LIST_OUTPUT_TEMPLATE_XML = "<ItemList><Item ItemGroupCode='' ItemID='' OrganizationCode='' UnitOfMeasure='' IsHazmat='' ><ClassificationCodes CommodityCode='' /><ItemAliasList/><PrimaryInformation Description='' Status='' IsHazmat='' /><ItemServiceSkillList><ItemServiceSkill Description='' ServiceSkillId=''/></ItemServiceSkillList></Item></ItemList>";
	private static final Document GET_ITEM_LIST_OUTPUT_TEMPLATE =  YFCDocument
            .getDocumentFor(GET_ITEM_LIST_OUTPUT_TEMPLATE_XML)
            .getDocument();
	
	/**
	 * Selects organizations flagged as nodes whose parent organization is the given code, so a
	 * country is modelled as the parent of its nodes.
	 */
	private static final String GET_NODES_FOR_COUNTRY_INPUT = "<Organization IsNode='Y' ParentOrganizationCode='%s' ></Organization>";
	private static final String GET_NODES_FOR_COUNTRY_OUTPUT_TEMPLATE_XML = "<OrganizationList><Organization OrganizationCode='' /></OrganizationList>";
	private static final Document GET_NODES_FOR_COUNTRY_OUTPUT_TEMPLATE =  YFCDocument
            .getDocumentFor(GET_NODES_FOR_COUNTRY_OUTPUT_TEMPLATE_XML)
            .getDocument();

	/**
	 * Organization and unit of measure are fixed here, so only the commodity code varies between
	 * calls.
	 */
	private static final String GET_ITEMS_FOR_COMMODITY_CODE_INPUT = "<Item OrganizationCode='Zenvenia' UnitOfMeasure='EACH' > <ClassificationCodes CommodityCode='%s'/></Item>";
	private static final String GET_ITEMS_FOR_COMMODITY_CODE_OUTPUT_TEMPLATE_XML = "<ItemList TotalItemList='' TotalNumberOfRecords=''><Item ItemID='' OrganizationCode='' UnitOfMeasure=''><ClassificationCodes CommodityCode=''/></Item></ItemList>";
	private static final Document GET_ITEMS_FOR_COMMODITY_CODE_OUTPUT_TEMPLATE =  YFCDocument
            .getDocumentFor(GET_ITEMS_FOR_COMMODITY_CODE_OUTPUT_TEMPLATE_XML)
            .getDocument();
	
	private static final String GET_NODE_NOTIFICATION_PERIOD_LIST_INPUT = "<NodeNotificationPeriod OrganizationCode='%s'/>";
	
	private static final String ITEMS_XPATH = "/ItemList/Item";
	
	private static final String STORE_XPATH = "/ShipNodeList/ShipNode/@NodeType='Store'";
	
	/**
	 * In XPath, comparing a node-set to a string is true when any node in the set matches, so this
	 * is true if at least one skill of any listed item has ServiceSkillId NICHE.
	 */
	private static final String NICHE_SKILL_XPATH = "/ItemList/Item/ItemServiceSkillList/ItemServiceSkill/@ServiceSkillId='NICHE'";
	
	private static final String GET_LOCALE_LIST_INPUT = "<Locale Localecode='%s' ></Locale>";

	private static final YFCLogCategory LOGGER = YFCLogCategory.instance(MasterDataAPIUtils.class);

	/**
	 * Escapes a value for use inside a single-quoted XML attribute.
	 */
	private static String escapeAttribute(String value) {
		// A null value passes through unchanged. The character > is left alone because XML allows
		// it inside attribute values.
		if (value == null) {
			return null;
		}
		// The ampersand has to be replaced first; if it came later it would also escape the
		// entities made just before, so "<" would end up as "&amp;lt;". Escaping the apostrophe
		// keeps a value such as ab'c from closing the single-quoted attributes in the format
		// strings below.
		return value.replace("&", "&amp;").replace("<", "&lt;").replace("'", "&apos;").replace("\"", "&quot;");
	}

	/**
	 * A blank shipNode makes getShipNodeType return an empty string, so the result is false
	 * without any API call.
	 */
	public boolean isStoreShipNode(YFSEnvironment env, String shipNode){
		
		String nodeType = getShipNodeType(env, shipNode);
		// The comparison ignores case, and equalsIgnoreCase returns false for null, so a missing
		// NodeType counts as not a store.
		boolean isStore = "Store".equalsIgnoreCase(nodeType);
		if(LOGGER.isVerboseEnabled()){
			LOGGER.verbose(shipNode+" is "+(isStore?"":"not")+" of the type store based on the value:"+nodeType);
		}
		return isStore;
	}

	/**
	 * The answer comes from the nodeType string alone, with a case-insensitive match against
	 * LEGACY, and env plays no part. Callers that already hold the type can use it without a
	 * second lookup.
	 */
	public static boolean isLegacyStore(YFSEnvironment env, String nodeType) {

		boolean isLegacyStore = "LEGACY".equalsIgnoreCase(nodeType);
		
		return isLegacyStore;
	}
	
	public static boolean isNewStyleStore(YFSEnvironment env, String nodeType) {
		boolean isNewStyleStore = "Store".equalsIgnoreCase(nodeType);
		return isNewStyleStore;
	}
	
	/**
	 * Works the same way as isLegacyStore, matching HUB regardless of case. For example, "hub"
	 * gives true and null gives false.
	 */
	public static boolean isHUB(YFSEnvironment env, String nodeType) {

		boolean isHubNode = "HUB".equalsIgnoreCase(nodeType);
		
		return isHubNode;
	}
	
	/**
	 * Costs one getShipNodeList call through getShipNodeType. A caller that needs several type
	 * checks can fetch the type once and use the static predicates instead.
	 */
	public boolean isLegacyShipNode(YFSEnvironment env, String shipNode){
		
		String nodeType = getShipNodeType(env,shipNode);

		boolean isLegacyStore = "LEGACY".equalsIgnoreCase(nodeType);
		if(LOGGER.isVerboseEnabled()){
			LOGGER.verbose(shipNode+" is "+(isLegacyStore?"":"not")+" of the Legacy type based on the value:"+nodeType);
		}
		return isLegacyStore;
	}

	public String getShipNodeType(YFSEnvironment env,String shipNode){

		String nodeType ="";
		Document shipNodeListOutput = null;
		// When the check rejects shipNode, no call is made and nodeType stays an empty string. The
		// verbose log then prints the still-null output document.
		if(GeneralUtils.isValidString(shipNode)){
			String getShipNodeListInputXml = String.format(GET_SHIP_NODE_LIST_INPUT, escapeAttribute(shipNode));
			
			Document getShipNodeListInput = YFCDocument
			.getDocumentFor(getShipNodeListInputXml)
			.getDocument();
			shipNodeListOutput = invokeAPI(env,
					CallAPIEnum.getShipNodeList.name(),
					getShipNodeListInput, GET_SHIP_NODE_LIST_OUTPUT_TEMPLATE);
			
			// Reads NodeType from the output that the ShipNode filter returned. The template makes
			// sure that attribute is requested.
			nodeType = GeneralUtils.extractAttribute(shipNodeListOutput, "/ShipNodeList/ShipNode/@NodeType");
		}
		if(LOGGER.isVerboseEnabled()){
			LOGGER.verbose(shipNode+" is of the type "+nodeType+"  based on the output "+GeneralUtils.convertDocToString(shipNodeListOutput));
		}
		return nodeType;
	}

	public String getShipNodeName(YFSEnvironment env,String shipNode){

		String nodeName ="";
		Document shipNodeListOutput = null;
		if(GeneralUtils.isValidString(shipNode)){
			String getShipNodeListInputXml = String.format(GET_SHIP_NODE_LIST_INPUT, escapeAttribute(shipNode));
			
			Document getShipNodeListInput = YFCDocument
			.getDocumentFor(getShipNodeListInputXml)
			.getDocument();
			shipNodeListOutput = invokeAPI(env,
					CallAPIEnum.getShipNodeList.name(),
					getShipNodeListInput, GET_SHIP_NODE_LIST_OUTPUT_TEMPLATE);
			
			// Uses the same input and template as getShipNodeType but reads Description instead of
			// NodeType.
			nodeName = GeneralUtils.extractAttribute(shipNodeListOutput, "/ShipNodeList/ShipNode/@Description");
		}
		if(LOGGER.isVerboseEnabled()){
			LOGGER.verbose("Name of "+shipNode+" is "+nodeName+"  based on the output "+GeneralUtils.convertDocToString(shipNodeListOutput));
		}
		return nodeName;
	}

	public Document getStoreDetails(YFSEnvironment env,String shipNode){

		Document getOrganizationListOutput = null;
		if(GeneralUtils.isValidString(shipNode)){
			// The ship node code goes in as OrganizationCode because the store is looked up as an
			// organization. The result is null when shipNode is blank.
			String getShipNodeListInputXml = String.format(GET_ORG_HIEARACHY_INPUT, escapeAttribute(shipNode));
			
			Document getShipNodeListInput = YFCDocument
			.getDocumentFor(getShipNodeListInputXml)
			.getDocument();
			getOrganizationListOutput = invokeAPI(env,
					CallAPIEnum.getOrganizationList.name(),
					getShipNodeListInput, GET_ORG_HIEARACHY_OUTPUT_TEMPLATE);
		}
		if(LOGGER.isVerboseEnabled()){
			LOGGER.verbose("Store details for the store "+shipNode+"  based on the output "+GeneralUtils.convertDocToString(getOrganizationListOutput));
		}
		return getOrganizationListOutput;
	}

	@SDFComponent(flows = "BRB_STORE_RECEIVE->FetchItemByBarCodeOrItemID")
	public Document fetchItemByBarCodeOrItemID(YFSEnvironment env, Document inputDocument) {
		YFCDocument yfcInput = YFCDocument.getDocumentFor(inputDocument);
		YFCElement inputElem = yfcInput.getDocumentElement();
		// The cast requires that env is really a YFSContext; any other YFSEnvironment
		// implementation throws ClassCastException here.
		YFSContext ctx = (YFSContext) env;
		YFCDocument translateBarcodeOutDoc = YCDUtils.callTranslateBarcode(ctx, inputElem);
		YFCElement translateBarcodeOutput = translateBarcodeOutDoc.getDocumentElement();
		// Validation runs against both the translated output and the original input element, and
		// the translated document is returned only after it passes.
		YCDUtils.validateTranslateBarcodeOutput(ctx, translateBarcodeOutput, inputElem);
		return translateBarcodeOutDoc.getDocument();
	}

	
	public Document getItemListByItemID(YFSEnvironment env,String itemID,String unitOfMeasure,String catalogOrgCode){
		
		// An empty ItemID would produce an unfiltered item search, so the method returns a
		// document rooted at ItemList with no Item children and logs a warning instead.
		if(!GeneralUtils.isValidString(itemID)){
			LOGGER.warn("Input ItemID is empty. Such calls could choke the system. Watch out and fix it: "+itemID+": uom:"+unitOfMeasure+": org code:"+ catalogOrgCode);
			return GeneralUtils.createDocument("ItemList");
		}
		String getItemListInputXml = String.format(GET_ITEM_LIST_INPUT, escapeAttribute(itemID), escapeAttribute(unitOfMeasure), escapeAttribute(catalogOrgCode));
		
		Document getItemListInput = YFCDocument
		.getDocumentFor(getItemListInputXml)
		.getDocument();
		Document itemDetails = invokeAPI(env,
				CallAPIEnum.getItemList.name(),
				getItemListInput, GET_ITEM_LIST_OUTPUT_TEMPLATE);
		return itemDetails;
	}
	
	public Document getItemByItemID(YFSEnvironment env,String itemID,String unitOfMeasure,String catalogOrgCode){
		// Reuses the list query rather than getItemDetails, so the item carries the list
		// template's attributes, including ItemAliasList.
		Document itemList = getItemListByItemID(env,itemID,unitOfMeasure,catalogOrgCode);
        NodeList itemNodeList = GeneralUtils.extractNodes(itemList, ITEMS_XPATH);
        // Only the first matching Item is used. An empty list, such as the one returned for a
        // blank itemID, leads to null.
        if(GeneralUtils.isValidNodeList(itemNodeList)&&itemNodeList.item(0)!=null){
        	Document item = GeneralUtils.createDocument();
        	// A DOM node cannot be appended to a different document directly. importNode with
        	// deep=true copies the Item and all its children into the new document first.
        	item.appendChild(item.importNode(itemNodeList.item(0), true));
            return item;
        }
        return null;
	}

	public Document getItemDetailsByItemID(YFSEnvironment env,String itemID,String unitOfMeasure,String catalogOrgCode){


		// Unlike getItemListByItemID, this method has no blank check, so the call is made with
		// whatever values arrive.
		String getItemDetailsInputXml = String.format(GET_ITEM_DETAILS_INPUT, escapeAttribute(itemID), escapeAttribute(unitOfMeasure), escapeAttribute(catalogOrgCode));
		
		Document getItemDetailsInput = YFCDocument
		.getDocumentFor(getItemDetailsInputXml)
		.getDocument();
		Document itemDetails = invokeAPI(env,
				CallAPIEnum.getItemDetails.name(),
				getItemDetailsInput, GET_ITEM_DETAILS_OUTPUT_TEMPLATE);
		return itemDetails;
	}

	
	public boolean isCentralModelService(YFSEnvironment env,String itemID,String catalogOrgCode){

		// An empty unit of measure is formatted as UnitOfMeasure='', so only the item ID and
		// catalog organization are supplied as real filters.
		String unitOfMeasure = "";
		Document itemDetails = getItemListByItemID(env,itemID,unitOfMeasure,catalogOrgCode);

		boolean isCentralModelService=false;
		// For a blank itemID, getItemListByItemID returns an empty ItemList rather than null, so
		// the XPath runs and yields false.
		if(itemDetails!=null){
			isCentralModelService = GeneralUtils.evaluateBoolean(itemDetails, NICHE_SKILL_XPATH);
		}
		if(LOGGER.isVerboseEnabled()){
			LOGGER.verbose(itemID+" is "+(isCentralModelService?"":"not")+" of the type central model seervice based on the value:"+GeneralUtils.convertDocToString(itemDetails));
		}
		return isCentralModelService;
	}

	public Document getNodesForCountry(YFSEnvironment env,String country){

		Document getOrganizationListOutput = null;
		// When the country is blank, no query runs and the method returns null.
		if(GeneralUtils.isValidString(country)){
			String getShipNodeListInputXml = String.format(GET_NODES_FOR_COUNTRY_INPUT, escapeAttribute(country));
			
			Document getShipNodeListInput = YFCDocument
			.getDocumentFor(getShipNodeListInputXml)
			.getDocument();
			getOrganizationListOutput = invokeAPI(env,
					CallAPIEnum.getOrganizationList.name(),
					getShipNodeListInput, GET_NODES_FOR_COUNTRY_OUTPUT_TEMPLATE);
		}
		if(LOGGER.isVerboseEnabled()){
			LOGGER.verbose("Node List for Country "+country+"  based on the output "+GeneralUtils.convertDocToString(getOrganizationListOutput));
		}
		return getOrganizationListOutput;
	}

	public Document getItemListByCommodityCode(YFSEnvironment env,String commodityCode){

		// As with the item ID lookup, a blank code returns an empty ItemList instead of running an
		// item search filtered only by the fixed organization and unit.
		if(!GeneralUtils.isValidString(commodityCode)){
			LOGGER.warn("Input item classification is empty !!!");
			return GeneralUtils.createDocument("ItemList");
		}
		String getItemListInputXml = String.format(GET_ITEMS_FOR_COMMODITY_CODE_INPUT, escapeAttribute(commodityCode));
		
		Document getItemListInput = YFCDocument
		.getDocumentFor(getItemListInputXml)
		.getDocument();
		Document itemDetails = invokeAPI(env,
				CallAPIEnum.getItemList.name(),
				getItemListInput, GET_ITEMS_FOR_COMMODITY_CODE_OUTPUT_TEMPLATE);
		return itemDetails;
	}

	/**
	 * get Locale list
	 */
	public Document getLocaleList(YFSEnvironment env, String localeCode) {

		Document getLocaleListOutput = null;
		if(GeneralUtils.isValidString(localeCode)){
			String getLocaleListInputXml = String.format(GET_LOCALE_LIST_INPUT, escapeAttribute(localeCode));
			
			Document getLocaleListInput = YFCDocument
			.getDocumentFor(getLocaleListInputXml)
			.getDocument();
			// No output template is passed, so this call uses the two-argument invokeAPI.
			getLocaleListOutput = invokeAPI(env,
					CallAPIEnum.getLocaleList.name(),
					getLocaleListInput);
		}
		if(LOGGER.isVerboseEnabled()){
			LOGGER.verbose("LocaleListOutput for Locale: "+localeCode+"  based on the output "+GeneralUtils.convertDocToString(getLocaleListOutput));
		}
		return getLocaleListOutput;
	}
	
	/**
	 * Calls getNodeNotificationPeriodList for the given ship node.
	 *
	 **/
	public Document getNodeNotificationPeriodList(YFSEnvironment env, String shipNode) {
		
		Document getNodeNotificationPeriodOutput = null;
		
		// A blank node skips the call and only logs a warning, so callers must handle a null
		// return.
		if(GeneralUtils.isValidString(shipNode)) {
			
			String getNodeNotificationPeriodInputXml = String.format(GET_NODE_NOTIFICATION_PERIOD_LIST_INPUT, escapeAttribute(shipNode));

			Document getNodeNotificationPeriodInput = YFCDocument.getDocumentFor(getNodeNotificationPeriodInputXml).getDocument();

			getNodeNotificationPeriodOutput = invokeAPI(env,
					CallAPIEnum.getNodeNotificationPeriodList.name(), getNodeNotificationPeriodInput);

			if(LOGGER.isVerboseEnabled()){
				LOGGER.verbose(String.format("NodeNotificationPeriodList for Node [%s] based on the output \n %s", shipNode,
							GeneralUtils.convertDocToString(getNodeNotificationPeriodOutput)));
			}
			
		} else {
			LOGGER.warn(String.format("Ship node [%s] is not a valid parameter for getNodeNotificationPeriodList!", shipNode));
		}
		
		return getNodeNotificationPeriodOutput;
	}
	
	/**
	 * Utility method to extract min_notification_time from the NodeNotificationPeriodList.
	 * 
	 * @param nodeNotificationPeriod
	 */
	public int getNodeNotificationPeriodMinNotificationTime(Document nodeNotificationPeriod) {
		
		// The path goes through the list, the period, and its notification list to the
		// MinNotificationTime attribute.
		String notificationTime = GeneralUtils.extractAttribute(nodeNotificationPeriod,
				"/NodeNotificationPeriodList/NodeNotificationPeriod/NodeNotificationList/NodeNotification"
				+ "/@MinNotificationTime");
		
		// The second argument, 0, is the default given to convertToInt. For example, an attribute
		// value of 30 gives 30.
		return GeneralUtils.convertToInt(notificationTime, 0);
	}

	/**
	 * Runs only the offline XPath check below. It needs no environment and makes no API call.
	 */
	public static void main(String[] args) {

		testCentralServiceEvaluation();
		
	}

	private static void testShipNode(){

		File file = new File("C:\\GSOT\\burberry\\implementation\\xmls\\release_creation_or_change.xml");

		Document input = YFCDocument
		.getDocumentFor(file)
		.getDocument();
		
		System.out.println("Input:"+GeneralUtils.convertDocToString(input));
		
		MasterDataAPIUtils shipmentAPI = new MasterDataAPIUtils();
		shipmentAPI.isStoreShipNode(null, "1000");

	}
	
	/**
	 * The sample ItemList holds one item with a NICHE skill, so the evaluation below is expected
	 * to print true. Removing that ItemServiceSkill would make it print false.
	 */
	private static void testCentralServiceEvaluation(){
		String inputXml = "<ItemList><Item ItemGroupCode='SS' ItemID='SVC00001'  OrganizationCode='Zenvenia' UnitOfMeasure=''><PrimaryInformation Description='Monogramming service' Status='3000' /><ItemServiceSkillList><ItemServiceSkill Description='Niche Skill Available only at Blyth - Stiching, Monogramming' ServiceSkillId='NICHE'/></ItemServiceSkillList></Item></ItemList>";
		
		Document input = YFCDocument
		.getDocumentFor(inputXml)
		.getDocument();
		
		System.out.println("Input:"+GeneralUtils.convertDocToString(input));
		
		// This is the same expression isCentralModelService applies to real getItemList output, so
		// it checks the XPath without a running system.
		boolean isCentralModelService = GeneralUtils.evaluateBoolean(input, NICHE_SKILL_XPATH);
		
		System.out.println("is central model service:"+isCentralModelService);
	}
}
