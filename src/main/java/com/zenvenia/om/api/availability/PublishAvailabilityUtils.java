/*
 * Prepares availability messages for publishing and starts store stock lookups.
 * monitorAvailabilityForStoreStockLookup marks the environment context as a store stock lookup,
 * saves the incoming message there and calls monitorItemAvailability. massageAvailabilityData then
 * takes one of two paths. On a marked context it returns the saved message, with quantities
 * refreshed from the message it receives. Otherwise it passes node rows to a configured service,
 * turns hub node rows into distribution group rows through retainAndMassageHubStock, and strips
 * the remaining node rows.
 */
package com.zenvenia.om.api.availability;

import com.zenvenia.om.annotation.SDFComponent;
import com.zenvenia.om.api.AbstractCustomAPI;
import com.zenvenia.om.api.CommonCodeAPIUtils;
import com.zenvenia.om.api.DataTransferUtils;
import com.zenvenia.om.common.GeneralUtils;
import com.zenvenia.om.common.enums.AttributeNamesEnum;
import com.zenvenia.om.common.enums.CallAPIEnum;
import com.zenvenia.om.common.enums.LiteralValuesEnum;
import com.yantra.yfc.dom.YFCDocument;
import com.yantra.yfc.log.YFCLogCategory;
import com.yantra.yfs.japi.YFSEnvironment;

import java.io.File;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class PublishAvailabilityUtils extends AbstractCustomAPI {
	
	private static YFCLogCategory LOGGER = YFCLogCategory.instance(PublishAvailabilityUtils.class);
	
	private static final String MONITOR_ITEM_AVAILABILITY_INPUT = "<MonitorItemAvailability ItemID='%s' UnitOfMeasure='%s' OrganizationCode='%s' />";
	private static final String MONITOR_ITEM_AVAILABILITY_OUTPUT_TEMPLATE_XML = "<InventoryAlerts><InventoryAlert AlertLevel='' AlertRaisedOn='' DistributionRuleId='' InventoryItemKey='' Node='' OnhandAvailableQuantity='' OrganizationCode=''/></InventoryAlerts>";
	/**
	 * Parsed once when the class loads and reused on every call as the output template of
	 * monitorItemAvailability, so only the listed alert attributes come back.
	 */
	private static final Document MONITOR_ITEM_AVAILABILITY_OUTPUT_TEMPLATE = YFCDocument.getDocumentFor(MONITOR_ITEM_AVAILABILITY_OUTPUT_TEMPLATE_XML).getDocument();
	
	private static final String STORE_STOCK_TRIGGER_SERVICE = "STORE_STOCK_TRIGGER_SERVICE";

	/**
	 * This method does the following for RTAM messages:
	 * 1. If the context is marked as store stock look up, it removes all rows where a distribution rule is present from the saved trigger document
	 * and updates the quantity for the remaining nodes from the RTAM message, which is then returned.
	 * 2. Otherwise, if the RTAM message has node specific rows, it invokes the store stock trigger service, and then removes the node specific rows.
	 * @param env
	 * @param availabilityData
	 * @return
	 */
	@SDFComponent(flows = {"BRB_PUBLISH_AVAILABILITY->PublishAvailabilityData_Sync_EX" })
	public Document massageAvailabilityData(YFSEnvironment env, Document availabilityData) {
		LOGGER.beginTimer("massageAvailabilityData");
		if(LOGGER.isVerboseEnabled()) {
			LOGGER.verbose("Input to massageAvailabilityData:" + YFCDocument.getDocumentFor(availabilityData));
		}
		
		// True only when the context carries the marker set by
		// monitorAvailabilityForStoreStockLookup, which also saved the document read on the next
		// line.
		if(DataTransferUtils.isStoreStockLookup(env)) {
			Document storeStockTrigger = DataTransferUtils.fetchStoreStockTriggerFromContext(env);
			// Only per-node rows of the saved message are republished; its distribution group rows
			// are dropped here.
			GeneralUtils.removeMatchingLines(storeStockTrigger, "/InventoryItem/AvailabilityChanges/AvailabilityChange[@DistributionRuleId != '']");
			NodeList availabilityChanges = GeneralUtils.extractNodes(storeStockTrigger, "/InventoryItem/AvailabilityChanges/AvailabilityChange");
			if(availabilityChanges!=null && availabilityChanges.getLength()>0) {
				for(int i=0; i<availabilityChanges.getLength(); i++) {
					Element availabilityChange = (Element)availabilityChanges.item(i);
					String node = availabilityChange.getAttribute(AttributeNamesEnum.Node.name());
					// Takes the quantity the incoming message reports for the same node. For
					// example, if the saved row has Node='S1' and the incoming S1 row has
					// OnhandAvailableQuantity='7', the saved row is set to 7.
					String revisedQuantity = GeneralUtils.extractAttribute(availabilityData, "/InventoryItem/AvailabilityChanges/AvailabilityChange[@Node='"+node+"']/@OnhandAvailableQuantity");
					if(GeneralUtils.isValidString(revisedQuantity)) {
						availabilityChange.setAttribute(AttributeNamesEnum.OnhandAvailableQuantity.name(), revisedQuantity);
					}
					else {
						// When nothing matches, the saved row keeps its earlier quantity and is
						// still published.
						LOGGER.info("something wrong - revised quantity from RTAM appears to be null for the node ("+node+")");
					}
				}
				// The saved message replaces the return value only when it still has a row after
				// the trim. If it has none, the incoming message is returned unchanged.
				availabilityData = storeStockTrigger;
			}	
			if(LOGGER.isVerboseEnabled()) {
				LOGGER.verbose("Will publish store stock look up data:" + YFCDocument.getDocumentFor(availabilityData));
			}
		}
		else {
			boolean triggerSSLU = true;
			//If there are no nodes available then don't invoke stock look up service
			triggerSSLU = GeneralUtils.isValidNodeList(GeneralUtils.extractNodes(availabilityData, "/InventoryItem/AvailabilityChanges/AvailabilityChange[@Node != '']"));
			if(triggerSSLU) {
				// The service name is taken from the component's STORE_STOCK_TRIGGER_SERVICE
				// property.
				String serviceName = getProperty(STORE_STOCK_TRIGGER_SERVICE);
				// Called before any trimming, so the service receives the node rows that the later
				// steps rewrite or remove.
				invokeService(env, serviceName, availabilityData);
			}
			if(LOGGER.isVerboseEnabled()) {
				LOGGER.verbose("Will publish web availability after trimming node specific entries:" + YFCDocument.getDocumentFor(availabilityData));
			}
			// Hub rows become distribution group rows first, so they survive the trim below.
			retainAndMassageHubStock(env, availabilityData);
			// Keeps only rows with an empty Node. For example, rows GB20 (hub mapped to
			// WEB_ROW_HUB), S1 and DistributionRuleId='DG1' leave two rows: WEB_ROW_HUB and DG1.
			GeneralUtils.removeMatchingLines(availabilityData, "/InventoryItem/AvailabilityChanges/AvailabilityChange[@Node!='']");	
		}
		LOGGER.endTimer("massageAvailabilityData");
		return availabilityData;
	}
	
	@SDFComponent(flows = { "BRB_PUBLISH_AVAILABILITY->MonitorStoreStockAvailability_Async"})
	public Document monitorAvailabilityForStoreStockLookup(YFSEnvironment env, Document availabilityData) {
		LOGGER.beginTimer("monitorAvailabilityForStoreStockLookup");
		if(LOGGER.isVerboseEnabled()) {
			LOGGER.verbose("Input to monitorAvailabilityForStoreStockLookup:" + YFCDocument.getDocumentFor(availabilityData));
		}
		// The marker and the saved document are what massageAvailabilityData later reads from the
		// same environment context.
		DataTransferUtils.markContextAsStoreStockLookup(env);
		DataTransferUtils.saveStoreStockTriggerDocumentInContext(env, availabilityData);
		Element availabilityElement = availabilityData.getDocumentElement();
		String itemID = availabilityElement.getAttribute(AttributeNamesEnum.ItemID.name());
		String unitOfMeasure = availabilityElement.getAttribute(AttributeNamesEnum.UnitOfMeasure.name());
		// Read from the AvailabilityChange rows, because the root element carries only the item
		// and its unit of measure.
		String organizationCode = GeneralUtils.extractAttribute(availabilityData, "/InventoryItem/AvailabilityChanges/AvailabilityChange/@OrganizationCode");
		// If the message carries no OrganizationCode, the Zenvenia literal is used.
		organizationCode = GeneralUtils.isValidString(organizationCode)?organizationCode:LiteralValuesEnum.Zenvenia.name();
		String monitorItemAvailabilityInputXml = String.format(MONITOR_ITEM_AVAILABILITY_INPUT, itemID, unitOfMeasure, organizationCode);
		Document monitorItemAvailabilityInput = YFCDocument.getDocumentFor(monitorItemAvailabilityInputXml).getDocument();
		// The API output is not used. The method returns the message it received, unchanged.
		invokeAPI(env, CallAPIEnum.monitorItemAvailability.name(), monitorItemAvailabilityInput, MONITOR_ITEM_AVAILABILITY_OUTPUT_TEMPLATE);
		LOGGER.endTimer("monitorAvailabilityForStoreStockLookup");
		return availabilityData;
	}
	
	/**
	 * Edits availabilityData in place, and massageAvailabilityData relies on that. Each common
	 * code maps a hub node (CodeValue) to a distribution group (CodeShortDescription). A row for
	 * that node gets the group as DistributionRuleId and an empty Node, so the later Node filter
	 * keeps it. If the hub code list is null, the document is left as it was.
	 */
	public void retainAndMassageHubStock(YFSEnvironment env, Document availabilityData) {
		CommonCodeAPIUtils commonCodeUtil = new CommonCodeAPIUtils();
		Document hubListFromCommonCode = commonCodeUtil.getHubListDG(env, LiteralValuesEnum.Zenvenia.name());
		if(hubListFromCommonCode == null) {
			LOGGER.warn(CommonCodeAPIUtils.getHubDistCommonCodeType() + " common code type setup missing. Please configure the HUB distribution group common code.");
		}
		else {
			NodeList codes = GeneralUtils.extractNodes(hubListFromCommonCode, "/CommonCodeList/CommonCode");
			for (int i=0; i<codes.getLength(); i++) {
				Element HubAvailabilityChange = null; 
				Element code = (Element)codes.item(i);
				String hubNode = code.getAttribute(AttributeNamesEnum.CodeValue.name());
				String hubNodeDG = code.getAttribute(AttributeNamesEnum.CodeShortDescription.name());
				// Only one row per hub node is rewritten, and hubs that have no row in the message
				// are skipped.
				HubAvailabilityChange = (Element) GeneralUtils.extractNode(availabilityData, "/InventoryItem/AvailabilityChanges/AvailabilityChange[@Node='"+hubNode+"']");
		    	if(HubAvailabilityChange!=null){
		    		HubAvailabilityChange.setAttribute(AttributeNamesEnum.DistributionRuleId.name(), hubNodeDG);
		    		HubAvailabilityChange.setAttribute(AttributeNamesEnum.Node.name(), "");
		    	}
			}
		}
	}
	
	public static void main(String[] args) {
		testDataTrimming();
	}

	/**
	 * Loads a local message and prints whether it has any row with a node, using the same check as
	 * massageAvailabilityData.
	 */
	private static void testDataTrimming() {
		String filePath = "D:\\Projects\\Retail\\poc\\RTAMEventWithoutNodes.xml";
		File file = new File(filePath);
		Document rtamOutput = YFCDocument.getDocumentFor(file).getDocument();
		
		System.out.println("Input:" + GeneralUtils.convertDocToString(rtamOutput));
		
		boolean triggerSSLU = true;
		//If there are no nodes available then don't invoke stock look up service
		triggerSSLU = GeneralUtils.isValidNodeList(GeneralUtils.extractNodes(rtamOutput, "/InventoryItem/AvailabilityChanges/AvailabilityChange[@Node != '']"));
		System.out.println("Has Nodes : "+ triggerSSLU);
	}

	private static void testRtamMassage(Document rtamOutput) {
		Element AvailabilityChangesEle = (Element)rtamOutput.getDocumentElement().getElementsByTagName("AvailabilityChanges").item(0);
		
		String hubNodeDG = "WEB_ROW_HUB";
		String hubNode = "GB20";
				
		Element HubAvailabilityChange = null; 
		HubAvailabilityChange = (Element) GeneralUtils.extractNode(rtamOutput, "/InventoryItem/AvailabilityChanges/AvailabilityChange[@Node='"+hubNode+"']");
    	if(HubAvailabilityChange!=null){
    		HubAvailabilityChange.setAttribute("DistributionRuleId", hubNodeDG);
    		HubAvailabilityChange.setAttribute("Node", "");
    	}
	}
}
