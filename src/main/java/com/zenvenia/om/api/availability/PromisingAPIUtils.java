/*
 * Checks whether scheduled or shipped order lines will arrive later than the customer promised
 * date and, when they will, records the slip and notifies. verifyPromiseDateDeviation picks
 * schedules between scheduled and released status and hands them to
 * verifyMissedPromiseForSchedules. That method groups the schedules by ship node, asks
 * getDeliveryDate for one delivery date per node, and compares it with each line's promised date.
 * recordAndNotifyMissedPromise then stamps the revised date and audit notes through changeOrder
 * and invokes the NotifyMissedPromise service; verifyMissedPromise feeds the same path from a
 * shipment's revised date. State passes between these steps as scratch attributes (ShipDate,
 * RevisedDeliveryDate, LastPromisedDate) set on the input elements, and populateFulfillmentType
 * separately classifies a line into a fulfillment type.
 */
package com.zenvenia.om.api.availability;

import com.zenvenia.om.annotation.SDFComponent;
import com.zenvenia.om.api.AbstractCustomAPI;
import com.zenvenia.om.api.CommonCodeAPIUtils;
import com.zenvenia.om.api.MasterDataAPIUtils;
import com.zenvenia.om.common.GeneralUtils;
import com.zenvenia.om.common.enums.AttributeNamesEnum;
import com.zenvenia.om.common.enums.CallAPIEnum;
import com.zenvenia.om.common.enums.CallServiceEnum;
import com.zenvenia.om.common.enums.ErrorCodeEnum;
import com.zenvenia.om.common.enums.FulfillmentTypeEnum;
import com.zenvenia.om.common.enums.LineTypeEnum;
import com.zenvenia.om.common.enums.LiteralValuesEnum;
import com.zenvenia.om.common.enums.SOStatusEnum;
import com.yantra.ycp.ui.screens.forms.YCPCustomErrorCodeSearch;
import com.yantra.yfc.dom.YFCDocument;
import com.yantra.yfc.log.YFCLogCategory;
import com.yantra.yfc.util.YFCException;
import com.yantra.yfc.util.YFCLocale;
import com.yantra.yfs.japi.YFSEnvironment;

import java.text.MessageFormat;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class PromisingAPIUtils extends AbstractCustomAPI
{
    
    private static YFCLogCategory LOGGER				= YFCLogCategory.instance(PromisingAPIUtils.class);       
    
    private static final String NOTIFY_CUSTOMER_SERVICE_PARAMETER = "NOTIFY_CUSTOMER_SERVICE";
    private static final String MISSED_PROMISE_ALERT_SERVICE_PARAMETER = "MISSED_PROMISE_ALERT_SERVICE";
    /**
     * determineRouting request used by getTransitTimeFromRoutingGuide; the placeholders are filled
     * in order with enterprise, ship date, seller (the same enterprise value), ship-from country
     * and ship-to country.
     */
    private static final String DETERMINE_ROUTING_INPUT = "<RoutingGuide  EnterpriseCode='%s' ExpectedShipDate='%s'  SellerOrganizationCode='%s' >"+
    		 "<RoutingGuideDetails>" +
				 "<RoutingGuideDetail>" +
					 "<ShipFrom ShipFromCountry='%s'/>" +
					 "<ShipTo ShipToCountry='%s' />" +
				 "</RoutingGuideDetail>" +
    		 "</RoutingGuideDetails>" +
			"</RoutingGuide>";
    /**
     * listCarrierService request; its FixedTransitDays output is read by both transit-day helpers.
     */
    private static final String LIST_CARRIER_SERVICE_INPUT = "<CarrierService CarrierServiceCode='%s'/>";
    /**
     * Returned when the delivery unit has no carrier service; it has no placeholders, so
     * String.format returns it unchanged.
     */
    private static final String EMPTY_DELIVERY_OPTIONS_OUTPUT_TEMPLATE =  "<GetDeliveryOptionsOutput>" +
	     	 "<DeliveryOptions />"+
     	"</GetDeliveryOptionsOutput>";
    /**
     * One-option response built without the external service; the From and To dates receive the
     * same value.
     */
    private static final String DELIVERY_OPTIONS_OUTPUT_TEMPLATE = 
    		"<GetDeliveryOptionsOutput>" +
	     	 "<DeliveryOptions>" +
     			"<DeliveryOption CarrierServiceCode='%s' ExpectedDeliveryDateFrom='%s' ExpectedDeliveryDateTo='%s'/>" +
	 		"</DeliveryOptions>" +
     		"</GetDeliveryOptionsOutput>";
    /**
     * changeOrder input skeleton keyed by OrderNo, DocumentType and EnterpriseCode; the empty
     * OrderLines element is filled by the stamping methods, and Notes are appended beside it.
     */
    private static final String CHANGE_ORDER_STAMP_PROMISE_DATE_INPUT =  "<Order OrderNo='%s' DocumentType='%s' EnterpriseCode='%s' >"+ 
		"<OrderLines /></Order>";
    
    private static final String CHANGE_ORDER_OUTPUT_TEMPLATE_XML = "<Order DocumentType='' EnterpriseCode='' OrderNo=''><Extn OrderSource='' /><OrderLines><OrderLine CarrierServiceCode='' DeliveryMethod='' LineType='' PrimeLineNo='' SubLineNo=''><Item ItemID='' ProductClass='' UnitOfMeasure=''/><OrderDates><OrderDate CommittedDate='' DateTypeId='' ExpectedDate=''/></OrderDates><OrderStatuses><OrderStatus Status='' StatusDate='' StatusDescription='' StatusQty='' TotalQuantity=''/></OrderStatuses></OrderLine></OrderLines></Order>";
    /**
     * Parsed once at class load and passed as the output template to both changeOrder calls; it
     * keeps the CustomerPromisedDate CommittedDate that recordAndNotifyMissedPromise filters on.
     */
    private static final Document CHANGE_ORDER_OUTPUT_TEMPLATE = YFCDocument.getDocumentFor(CHANGE_ORDER_OUTPUT_TEMPLATE_XML).getDocument() ;
    
    /**
     * Line notes are joined this many at a time into one Note, e.g. 12 slipped lines give notes
     * holding 5, 5 and 2 lines.
     */
    private static final int ORDER_NOTES_BATCH_SIZE = 5;
    /**
     * Each Note text is cut to at most this many characters by appendOrderNote.
     */
    private static final int ORDER_NOTES_MAX_LENGTH = 1975;
    
    
    /**
     * Flow entry point; returns the same input document, which verifyMissedPromiseForSchedules has
     * changed in place.
     */
    @SDFComponent (flows = "BRB_PROMISING->VerifyPromiseDateDeviation")
    public Document verifyPromiseDateDeviation(YFSEnvironment env, Document scheduleSuccessInput)
    {
        LOGGER.beginTimer("verifyPromiseDateDeviation");
        // Keeps statuses of lines that are home delivery, not intentionally backordered, or carry
        // a pickup store, and bounds the status by the SCHEDULED and RELEASED codes from
        // SOStatusEnum.
        NodeList schedulesToVerifyDate = GeneralUtils.extractNodes(scheduleSuccessInput, 
        		"/Order/OrderLines/OrderLine[" +
        				"@LineType='HD' or" + 
						" @IntentionalBackorder!='Y' "+
						" or ./Extn/@PickupStore !=''" +
				"]/OrderStatuses/OrderStatus[" +
						"@Status >= '" + SOStatusEnum.SCHEDULED.getStatusCode() + "' and " +
				        "@Status < '" + SOStatusEnum.RELEASED.getStatusCode() + "" +
				"']");
        // With nothing to verify the input passes through untouched.
        if( schedulesToVerifyDate == null || schedulesToVerifyDate.getLength() == 0 )
        	LOGGER.info("None of the schedule needs to be verified either because it is NOT Home Delivery/ is Pre ORDER / is NOT LEGACY fulfilment (indirect Home Delivery)");
        else
        {
        	// This call sets ShipDate, ReceivingNode, RevisedDeliveryDate and LastPromisedDate on
        	// the input and removes Extn from pickup-store lines, so the returned document carries
        	// those edits.
        	verifyMissedPromiseForSchedules(env, scheduleSuccessInput, schedulesToVerifyDate );
        	
			boolean hasMonogrammingItem = false;
			
        	LOGGER.endTimer("verifyPromiseDateDeviation");
        }
        return scheduleSuccessInput;
    }
    
    /*
     * Finds the new delivery date for each ship node of the scheduled lines and
     * records the lines whose delivery date slips beyond the customer promised date.
     */
	@SuppressWarnings("unchecked")
	private void verifyMissedPromiseForSchedules(YFSEnvironment env, Document scheduleSuccessInput, NodeList schedulesToVerifyDate) {
		String enterpriseCode = scheduleSuccessInput.getDocumentElement().getAttribute(AttributeNamesEnum.EnterpriseCode.name());
		
        // XPath != against a node-set is true when any line has a non-empty pickup store, so the
        // collection carrier service is looked up once per order, not per line.
        boolean isLegacyStoreFulfilment = GeneralUtils.evaluateBoolean(scheduleSuccessInput, "/Order/OrderLines/OrderLine/Extn/@"+ AttributeNamesEnum.PickupStore.name() +"!=''");
        String collectionCarrierService = null;
        CommonCodeAPIUtils commonCodeUtils = new CommonCodeAPIUtils();
        if(isLegacyStoreFulfilment) {
        	collectionCarrierService = commonCodeUtils.getCollectionDeliveryServiceSKU(env, enterpriseCode);
        }

		// Ship node to the schedule whose ship date is latest; that schedule represents the node
		// in the delivery date request.
		Map<String, Element> shipNodeToFindDeliveryDate = new HashMap<String, Element>();
		// Ship node to the distinct item IDs scheduled from it; listed with hazmat flags in the
		// request.
		Map<String, Set<String>> shipNodeAndItems = new HashMap<String, Set<String>>();
		// Ship node to the order line keys scheduled from it; these lines are compared with the
		// node's delivery date.
		Map<String, Set<String>> shipNodeAndOrderLine = new HashMap<String, Set<String>>();
		// Order line key to the line element that missed its promise; a line appears once even if
		// several nodes flag it.
		Map<String, Element> newDeliveryDateByOrderLine = new HashMap<String, Element>();
		
		for(int i=0; i < schedulesToVerifyDate.getLength(); i++)
		{
			Element scheduleToVerifyDate = (Element)schedulesToVerifyDate.item(i);
			String shipNode = GeneralUtils.extractAttribute(scheduleToVerifyDate , "./ShipNode/@ShipNode");
			String scheduleKey = scheduleToVerifyDate.getAttribute(AttributeNamesEnum.OrderLineScheduleKey.name());
			// The schedule's expected shipment date comes from the sibling Schedule with the same
			// OrderLineScheduleKey and is copied onto the status as ShipDate so it can be compared
			// and read back from the representative.
			String shipDateText = GeneralUtils.extractAttribute(scheduleToVerifyDate , String.format("../../Schedules/Schedule[@OrderLineScheduleKey='%s']/@ExpectedShipmentDate",scheduleKey));
			scheduleToVerifyDate.setAttribute(AttributeNamesEnum.ShipDate.name(), shipDateText);
			String itemID = GeneralUtils.extractAttribute(scheduleToVerifyDate , "../../Item/@ItemID");
			String orderLineKey = scheduleToVerifyDate.getAttribute(AttributeNamesEnum.OrderLineKey.name());
			// The first schedule seen for a node becomes its representative and seeds that node's
			// item and line sets.
			if( shipNodeToFindDeliveryDate.get(shipNode) == null )
			{
				shipNodeToFindDeliveryDate.put(shipNode, scheduleToVerifyDate);
				Set<String> items = new HashSet<String>();
				items.add(itemID);
				shipNodeAndItems.put(shipNode, items);
				
				Set<String> orderlines = new HashSet<String>();
				orderlines.add(orderLineKey);
				shipNodeAndOrderLine.put(shipNode, orderlines);
			}
			else
			{
				Element accountedSchedule = shipNodeToFindDeliveryDate.get(shipNode);
				String accountedShipDateText = accountedSchedule.getAttribute(AttributeNamesEnum.ShipDate.name());
				try
				{
					Date existingShipDate = GeneralUtils.convertToDate(accountedShipDateText);
					Date currentShipDate = GeneralUtils.convertToDate(shipDateText);
					// A later ship date replaces the representative, e.g. ship dates Monday then
					// Wednesday from one node keep the Wednesday schedule; equal dates keep the
					// first one.
					if(currentShipDate.after(existingShipDate))
					{
						shipNodeToFindDeliveryDate.put(shipNode, scheduleToVerifyDate);
					}
					// These adds sit inside the try, so if either ship date fails to parse the
					// line and item are not added and that line is never checked.
					shipNodeAndItems.get(shipNode).add(itemID);
					shipNodeAndOrderLine.get(shipNode).add(orderLineKey);
				}
				catch(Exception e)
				{
					LOGGER.error("Unable to convert shipdate text to date due to :"+e.getMessage(), e);
				}
			}
		}
		
		Collection<Element> schedulesToFindDate = shipNodeToFindDeliveryDate.values();
		// One delivery options request is built and sent per ship node.
		for(Element schedule : schedulesToFindDate)
		{
			// The carrier service of the representative schedule's order line is used for the
			// whole node.
			String carrierServiceCode = GeneralUtils.extractAttribute(schedule , "../../@CarrierServiceCode");
			String shipNodeCode = GeneralUtils.extractAttribute(schedule , "./ShipNode/@ShipNode");
			String shipDate = schedule.getAttribute(AttributeNamesEnum.ShipDate.name());
			// The request root is a DeliveryUnit in the order-schedule context; nodes from the
			// order document are imported because DOM forbids appending nodes owned by another
			// document.
			String message = "<DeliveryUnit Context='" + LiteralValuesEnum.OrderSchedule + "'/>";
			Document deliveryUnit = YFCDocument.getDocumentFor(message).getDocument();
			Element deliveryUnitElement = deliveryUnit.getDocumentElement();
			Node shipNode = GeneralUtils.extractNode(schedule, "./ShipNode");
			deliveryUnitElement.appendChild(deliveryUnit.importNode(shipNode, true));
			
			String extnReceiveNode = GeneralUtils.extractAttribute(schedule, "../../Extn/@PickupStore");
			// Legacy is decided from the representative's line only; other lines from the same
			// node share its address and carrier service.
			boolean Legacy = GeneralUtils.isValidString(extnReceiveNode);
			LOGGER.verbose(String.format("Check it is legacy Store are not : %s. Store Id : %s", Legacy,GeneralUtils.extractAttribute(schedule, "../../Extn/@PickupStore")));
			
			if(LOGGER.isVerboseEnabled()) {
				LOGGER.verbose(String.format("Before Remove Extn In the Schedule%s", YFCDocument.getNodeFor(schedule)));
				LOGGER.verbose(String.format("Before Remove Extn In the Schedule Extn Field%s", YFCDocument.getNodeFor(GeneralUtils.extractNode(schedule, "../../Extn"))));
			}
			
			//PersonInfoShipTo
			if(Legacy) {
				MasterDataAPIUtils masterDataAPI = new MasterDataAPIUtils();
				// The store's CorporatePersonInfo is renamed to PersonInfoShipTo so the imported
				// address takes the shape of the order's ship-to address.
				Document storeData = masterDataAPI.getStoreDetails(env, extnReceiveNode);
				Element storeAddress = (Element)GeneralUtils.extractNode(storeData, "//CorporatePersonInfo");
				storeData.renameNode(storeAddress , null , "PersonInfoShipTo");
				deliveryUnitElement.appendChild(deliveryUnit.importNode(storeAddress, true));

				Element orderLine = (Element)GeneralUtils.extractNode(schedule, "../..");
				// The pickup store becomes the line's ReceivingNode before the line's Extn is
				// removed from the input; afterward a later lookup of that line's pickup store in
				// this loop finds none.
				orderLine.setAttribute(AttributeNamesEnum.ReceivingNode.name(), extnReceiveNode);
				
				if(LOGGER.isVerboseEnabled())
					LOGGER.verbose(String.format("Before Remove Extn In the Schedule %s",YFCDocument.getNodeFor(GeneralUtils.extractNode(schedule, "../.."))));
				
				Element lineToRemove = (Element)GeneralUtils.extractNode(schedule, "../../Extn");
				Node parentNode = lineToRemove.getParentNode();
				parentNode.removeChild(lineToRemove);
				
				if(LOGGER.isVerboseEnabled())
					LOGGER.verbose(String.format("After Remove Extn In the Schedule %s",YFCDocument.getNodeFor(schedule)));
				
			}
			else {
				// The absolute path resolves against the owning order, so non-pickup lines use the
				// order-level ship-to address.
				Node shipTo = GeneralUtils.extractNode(schedule, "/Order/PersonInfoShipTo");
				deliveryUnitElement.appendChild(deliveryUnit.importNode(shipTo, true));
			}
			Set<String> items = shipNodeAndItems.get(shipNodeCode);
			Element itemsElement = deliveryUnit.createElement("Items");
			deliveryUnitElement.appendChild(itemsElement);
			
			MasterDataAPIUtils masterDataUtils = new MasterDataAPIUtils();
			
			//Get the item information and add the isHazmat at the item level.
			for(String item : items) {
				
				Element itemElement = deliveryUnit.createElement("Item");
				itemElement.setAttribute(AttributeNamesEnum.ItemID.name(), item);
				
				Document itemDetailsOutput = masterDataUtils.getItemListByItemID(env, item, LiteralValuesEnum.EACH.name(), enterpriseCode);
				String isHazmat = GeneralUtils.extractAttribute(itemDetailsOutput, "/ItemList/Item/PrimaryInformation/@IsHazmat");
				
				itemElement.setAttribute(AttributeNamesEnum.IsHazmat.name(), isHazmat);				
				itemsElement.appendChild(itemElement);
			}
			
			// SlotFromDate is the representative ship date as a yyyy-MM-dd UTC date.
			String fromShipDateInUTCFormat = GeneralUtils.convertOMSDateToUTCDate(shipDate, "yyyy-MM-dd");
			String shipDateInUTCFormat = null;
			try
			{
				Date parsedShipDate = GeneralUtils.convertToDate(shipDate);
				int noOfDaysToAddForSlotToDate = commonCodeUtils.getCMSGetOptionsAddDaysToSlotToDate(env, enterpriseCode);
				// SlotToDate is the ship date pushed forward by the configured number of days; if
				// parsing or the lookup throws, the catch uses the ship date itself converted to
				// UTC.
				shipDateInUTCFormat = GeneralUtils.getNextAvailableDate(parsedShipDate, noOfDaysToAddForSlotToDate, 0, 1, "yyyy-MM-dd'T'HH:mm:ss");
			}
			catch(Exception e)
			{
				shipDateInUTCFormat = GeneralUtils.convertOMSDateToUTCDate(shipDate);
				LOGGER.error(String.format("Unable to convert date due to: %s",e.getMessage()), e);
			}
			// When the representative schedule's line has a pickup store, the request uses the
			// collection carrier service.
			if(Legacy) {
				carrierServiceCode = collectionCarrierService;
			}
			
			deliveryUnitElement.setAttribute(AttributeNamesEnum.CarrierServiceCode.name(), carrierServiceCode);
			deliveryUnitElement.setAttribute(AttributeNamesEnum.SlotFromDate.name(), fromShipDateInUTCFormat);
			deliveryUnitElement.setAttribute(AttributeNamesEnum.SlotToDate.name(), shipDateInUTCFormat);
			deliveryUnitElement.setAttribute(AttributeNamesEnum.EnterpriseCode.name(), enterpriseCode);
			
			// getDeliveryDate returns either the external service's options or a locally built
			// fallback response.
			Document cmsGetDeliveryOptionsOutput = getDeliveryDate(env, deliveryUnit);
			// When the response has no delivery option this is empty and the check below flags no
			// line for the node.
			String newDeliveryDateText = GeneralUtils.extractAttribute(cmsGetDeliveryOptionsOutput, "/GetDeliveryOptionsOutput/DeliveryOptions/DeliveryOption/@ExpectedDeliveryDateTo");
			Set<String> orderLines = shipNodeAndOrderLine.get(shipNodeCode);
			for(String orderLineKey : orderLines)
			{
				Element orderLine = (Element)GeneralUtils.extractNode(scheduleSuccessInput, String.format("/Order/OrderLines/OrderLine[@OrderLineKey='%s']",orderLineKey));
				// The promised date is the CustomerPromisedDate CommittedDate, falling back to its
				// ExpectedDate when no committed date is set.
				String customerPromisedDateText = GeneralUtils.extractAttribute(orderLine, String.format("./OrderDates/OrderDate[@DateTypeId='%s']/@CommittedDate",LiteralValuesEnum.CustomerPromisedDate.name()));
				if(!GeneralUtils.isValidString(customerPromisedDateText))
					customerPromisedDateText = GeneralUtils.extractAttribute(orderLine, String.format("./OrderDates/OrderDate[@DateTypeId='%s']/@ExpectedDate",LiteralValuesEnum.CustomerPromisedDate.name()));
				if(GeneralUtils.isValidString(customerPromisedDateText) && GeneralUtils.isValidString(newDeliveryDateText))
				{
					try
					{
						Date customerPromisedDate = GeneralUtils.convertToDate(customerPromisedDateText);
						Date newDeliveryDate = GeneralUtils.convertToDate(newDeliveryDateText);
						// A line is flagged only when the new date is after its promise and, if
						// another node already flagged it, after the date already stored; e.g.
						// promise 8th, nodes giving 10th then 12th keep the 12th.
						if(newDeliveryDate.after(customerPromisedDate)
								&& (!newDeliveryDateByOrderLine.containsKey(orderLineKey)
								|| newDeliveryDate.after(GeneralUtils.convertToDate(orderLine.getAttribute(AttributeNamesEnum.RevisedDeliveryDate.name())))))
						{
							// Storing the element rather than the date lets the stamping step read
							// RevisedDeliveryDate and LastPromisedDate straight from it.
							newDeliveryDateByOrderLine.put(orderLineKey, orderLine);
							orderLine.setAttribute(AttributeNamesEnum.RevisedDeliveryDate.name(), newDeliveryDateText);
							orderLine.setAttribute(AttributeNamesEnum.LastPromisedDate.name(), customerPromisedDateText);
							LOGGER.info(String.format("Delivery Date missed for the order line %s from %s to %s",orderLineKey,customerPromisedDateText,newDeliveryDateText));
						}
					}
					catch(Exception e)
					{
						LOGGER.error(String.format("Unable to convert shipdate text to date due to : %s",e.getMessage()), e);
					}
				}
			}
		}
		Element orderData = scheduleSuccessInput.getDocumentElement();
		
		// An empty collection makes the stamping step return null, so nothing is changed or
		// notified.
		recordAndNotifyMissedPromise(env, newDeliveryDateByOrderLine.values(), orderData );
	}
	
	/**
	 * Stamps the revised dates and, when changeOrder returns output, sends that output to the
	 * NotifyMissedPromise service.
	 */
	private void recordAndNotifyMissedPromise(YFSEnvironment env, Collection<Element> orderlines, Element orderData)
	{
		Document changeOrderOutput = stampRevisedDeliveryDateInOrder(env, orderlines, orderData)  ;
		if(changeOrderOutput != null ) {
			// Lines without a committed customer promised date were not revised and are dropped.
			GeneralUtils.removeMatchingLines(changeOrderOutput, "/Order/OrderLines/OrderLine[not(OrderDates/OrderDate[@DateTypeId='"
					+ LiteralValuesEnum.CustomerPromisedDate.name() + "']/@CommittedDate != '')]");
			 
			LOGGER.info("Will notify customer service about missed promise.");
			// The pruned changeOrder output is the message handed to the notification service.
			String serviceName = CallServiceEnum.NotifyMissedPromise.name();
			invokeService(env, serviceName, changeOrderOutput);
			LOGGER.verbose("Missed Promise alert is commented out based on business request.");
		}
	}
	/*
     * Compares the revised delivery date of the shipment with the customer promised date
     * of each order line and records the lines that slipped.
     */
    public void verifyMissedPromise(YFSEnvironment env, Document containerOrShipmentDetails)
    {
        LOGGER.beginTimer("verifyMissedPromise");
        
        // Lines are collected from anywhere in the container or shipment document, so the same
        // line can occur more than once.
        NodeList orderlines = GeneralUtils.extractNodes(containerOrShipmentDetails, "//OrderLine");
		Map<String, Element> orderlinesToUpdate = new HashMap<String, Element>();
        
        // One revised delivery date from the shipment is compared against every line's promise.
        String newDeliveryDateText = GeneralUtils.extractAttribute(containerOrShipmentDetails , "//Shipment/@"+ AttributeNamesEnum.RevisedDeliveryDate.name() + "");
        Date newDeliveryDate = null;
        try
		{
			newDeliveryDate = GeneralUtils.convertToDate(newDeliveryDateText);
		}
		catch(Exception e)
		{
			LOGGER.error("Unable to convert new delivery date text to date due to :"+e.getMessage(), e);
		}
        
        // When the date cannot be produced no line is checked and nothing is recorded.
        if( newDeliveryDate == null ) {
        	return;
        }
        
		if( GeneralUtils.isValidNodeList(orderlines) )
		{
			for(int i=0; i < orderlines.getLength(); i++)
			{
				Element orderline = (Element)orderlines.item(i);
				String primeLineNo = orderline.getAttribute(AttributeNamesEnum.PrimeLineNo.name());
				// Lines are keyed by PrimeLineNo; once a number has been flagged, later
				// occurrences of it are skipped, but an occurrence that did not slip leaves the
				// number open for the next one.
				Element orderlineToUpdate = orderlinesToUpdate.get(primeLineNo);
				
				if(orderlineToUpdate == null )
				{
					Element orderDate = (Element)GeneralUtils.extractNode(orderline, "./OrderDates/OrderDate[@DateTypeId='"+ LiteralValuesEnum.CustomerPromisedDate.name() +"']");
					if( orderDate != null )
					{
						String committedDate = orderDate.getAttribute(AttributeNamesEnum.CommittedDate.name());
						String expectedDate = orderDate.getAttribute(AttributeNamesEnum.ExpectedDate.name());
						String customerPromisedDateText = null;
						// DOM getAttribute returns an empty string for a missing attribute, so an
						// absent ExpectedDate reaches convertToDate and any failure is logged by
						// the catch below.
						if( GeneralUtils.isValidString(committedDate)) {
							customerPromisedDateText = committedDate;
						} else {
							customerPromisedDateText = expectedDate;
						}
						
						if( customerPromisedDateText != null )
						{
							try
							{
								Date customerPromisedDate = GeneralUtils.convertToDate(customerPromisedDateText);
								if(newDeliveryDate.after(customerPromisedDate))
								{
									orderline.setAttribute(AttributeNamesEnum.RevisedDeliveryDate.name(), newDeliveryDateText);
									orderline.setAttribute(AttributeNamesEnum.LastPromisedDate.name(), customerPromisedDateText);
									orderlinesToUpdate.put(primeLineNo, orderline);
									LOGGER.info("Delivery Date missed for the order line "+ primeLineNo + " from "+ customerPromisedDateText+ " to "+newDeliveryDateText);
								}
							}
							catch(Exception e)
							{
								LOGGER.error("Unable to convert shipdate text to date due to :"+e.getMessage(), e);
							}
						}
					}
				}
			}
		}
		
		// Only flagged lines go on to changeOrder and notification, with the first Order element
		// supplying the order keys.
		if( GeneralUtils.isValidMap(orderlinesToUpdate) ) {
			Element orderElement = (Element)GeneralUtils.extractNode(containerOrShipmentDetails, "//Order");
			recordAndNotifyMissedPromise( env, orderlinesToUpdate.values(), orderElement );
		} else {
			LOGGER.verbose("None of the lines have slipped the delivery date:"+newDeliveryDateText);
		}
		
        LOGGER.endTimer("verifyMissedPromise");
	}
    
    /**
     * Builds one changeOrder that sets each flagged line's CustomerPromisedDate CommittedDate to
     * its RevisedDeliveryDate and adds audit notes; returns null when there are no lines.
     */
    private Document stampRevisedDeliveryDateInOrder(YFSEnvironment env, Collection<Element> orderlines, Element orderData)
	{
    	Document changeOrderOutput = null;
		if( orderlines != null && orderlines.size() > 0)
		{
	        String orderNo = orderData.getAttribute(AttributeNamesEnum.OrderNo.name());
	        String documentType = orderData.getAttribute(AttributeNamesEnum.DocumentType.name());
	        String enterpriseCode = orderData.getAttribute(AttributeNamesEnum.EnterpriseCode.name());
	        
		    // Order keys come from the given order element, while lines are matched by PrimeLineNo
		    // and SubLineNo.
		    String changeOrderInputXML =  String.format(CHANGE_ORDER_STAMP_PROMISE_DATE_INPUT, orderNo, documentType, enterpriseCode);
	        Document changeOrderDocument = YFCDocument.getDocumentFor(changeOrderInputXML).getDocument() ;
	        Element changeOrderLines = (Element)GeneralUtils.extractNode(changeOrderDocument, "/Order/OrderLines");
	        
	        StringBuilder noteBatchText = new StringBuilder();
	        // The note text is the localized EXTN_DATE_001 description, filled below with prime
	        // line number, item description, item ID, old promise and new date as arguments 0 to
	        // 4.
	        String notesTemplate = YFCException.getDescription(YFCLocale.getDefaultLocale(), ErrorCodeEnum.EXTN_DATE_001.name());
	        
	        // Counts lines from 1 so that every fifth line, and the last one, closes a batch.
	        int modSequence = 1;
	        Iterator<Element> iterator = orderlines.iterator();
	        while( iterator.hasNext() ) {
	        	Element orderline = iterator.next();
		        Element changeOrderLine = changeOrderDocument.createElement("OrderLine");
		        changeOrderLines.appendChild(changeOrderLine);
		        
		        String primeLineNo = orderline.getAttribute(AttributeNamesEnum.PrimeLineNo.name());
		        changeOrderLine.setAttribute(AttributeNamesEnum.PrimeLineNo.name() , primeLineNo);
		        changeOrderLine.setAttribute(AttributeNamesEnum.SubLineNo.name() , orderline.getAttribute(AttributeNamesEnum.SubLineNo.name() ));
		        
		        Element changeOrderDates = changeOrderDocument.createElement("OrderDates");
		        changeOrderLine.appendChild(changeOrderDates);
	
		        Element changeOrderDate = changeOrderDocument.createElement("OrderDate");
		        changeOrderDates.appendChild(changeOrderDate);
	
		        String newDeliveryDate = orderline.getAttribute(AttributeNamesEnum.RevisedDeliveryDate.name());
		        changeOrderDate.setAttribute(AttributeNamesEnum.DateTypeId.name() , LiteralValuesEnum.CustomerPromisedDate.name());
		        changeOrderDate.setAttribute(AttributeNamesEnum.CommittedDate.name() , newDeliveryDate );
		        
		        //Audit purpose comment
		        String itemID = GeneralUtils.extractAttribute(orderline, "./Item/@ItemID");
		        String itemDescription = GeneralUtils.extractAttribute(orderline, "./Item/@ItemShortDesc");
		        String originalCommittedDate = orderline.getAttribute(AttributeNamesEnum.LastPromisedDate.name());
		        
		        String lineNote = MessageFormat.format(notesTemplate, primeLineNo, itemDescription, itemID, originalCommittedDate, newDeliveryDate);
		        noteBatchText.append(lineNote);
		        
		        boolean isNotesBatchSizeReached = (modSequence % ORDER_NOTES_BATCH_SIZE == 0); 
		        if( isNotesBatchSizeReached || !iterator.hasNext() )
		        {
		        	appendOrderNote(changeOrderDocument, noteBatchText.toString());
		        	// A fresh builder starts the next batch so no line text repeats across notes.
		        	noteBatchText = new StringBuilder();
		        }
		        modSequence ++;
	        }
	        // changeOrder output is shaped by the shared template and returned for filtering and
	        // notification.
	        changeOrderOutput = invokeAPI(env, CallAPIEnum.changeOrder.name(), changeOrderDocument, CHANGE_ORDER_OUTPUT_TEMPLATE);
		}
        return changeOrderOutput;
    }
    
    /**
     * Appends one Note per call under a single Notes element, created on first use.
     */
    private void appendOrderNote(Document changeOrderDocument, String noteText)
    {
        Element notesElement = (Element) GeneralUtils.extractNode(changeOrderDocument, "/Order/Notes");
        if( notesElement == null )
        {
        	notesElement = changeOrderDocument.createElement("Notes");
        	changeOrderDocument.getDocumentElement().appendChild(notesElement);
        }
        
        Element noteElement = changeOrderDocument.createElement("Note");
        noteElement.setAttribute( AttributeNamesEnum.ReasonCode.name(), LiteralValuesEnum.MISSED_PROMISE_NOTE.name() );
        // Text beyond ORDER_NOTES_MAX_LENGTH is dropped, e.g. a 2400-character batch keeps its
        // first 1975 characters; shorter text is kept whole.
        String truncatedNoteText = noteText.substring(0, Math.min(noteText.length(), ORDER_NOTES_MAX_LENGTH));
        noteElement.setAttribute( AttributeNamesEnum.NoteText.name(), truncatedNoteText);
        notesElement.appendChild(noteElement);
    }
    
    /**
     * Builds a changeOrder from a map of order line key to new date, identifying each line by key,
     * PrimeLineNo and SubLineNo read from the schedule input, with no audit notes; returns null
     * when the map is empty.
     */
    private Document stampLatestDeliveryDate(YFSEnvironment env, Document scheduleSuccessInput, Map<String, String> newDeliveryDateByOrderLine)
	{
    	Document changeOrderOutput = null;
		if( GeneralUtils.isValidMap(newDeliveryDateByOrderLine) )
		{
			Element scheduleSuccessElement = scheduleSuccessInput.getDocumentElement();
	        String orderNo = scheduleSuccessElement.getAttribute(AttributeNamesEnum.OrderNo.name());
	        String documentType = scheduleSuccessElement.getAttribute(AttributeNamesEnum.DocumentType.name());
	        String enterpriseCode = scheduleSuccessElement.getAttribute(AttributeNamesEnum.EnterpriseCode.name());
	        
		    String changeOrderInputXML =  String.format(CHANGE_ORDER_STAMP_PROMISE_DATE_INPUT, orderNo, documentType, enterpriseCode);
	        Document changeOrderDocument = YFCDocument.getDocumentFor(changeOrderInputXML).getDocument() ;
	        Element changeOrderLines = (Element)GeneralUtils.extractNode(changeOrderDocument, "/Order/OrderLines");
	        
	        Set<String> orderLineKeys = newDeliveryDateByOrderLine.keySet();
	        for(String orderLineKey : orderLineKeys)
	        {
	        	String newDeliveryDate = newDeliveryDateByOrderLine.get(orderLineKey);
				Element orderLine = (Element)GeneralUtils.extractNode(scheduleSuccessInput , "/Order/OrderLines/OrderLine[@OrderLineKey='" + orderLineKey + "']");
				
		        Element changeOrderLine = changeOrderDocument.createElement("OrderLine");
		        changeOrderLines.appendChild(changeOrderLine);
		        
		        changeOrderLine.setAttribute( AttributeNamesEnum.OrderLineKey.name() , orderLineKey );
		        changeOrderLine.setAttribute( AttributeNamesEnum.PrimeLineNo.name() , orderLine.getAttribute(AttributeNamesEnum.PrimeLineNo.name() ));
		        changeOrderLine.setAttribute( AttributeNamesEnum.SubLineNo.name() , orderLine.getAttribute(AttributeNamesEnum.SubLineNo.name() ));
		        
		        Element changeOrderDates = changeOrderDocument.createElement("OrderDates");
		        changeOrderLine.appendChild(changeOrderDates);
	
		        Element changeOrderDate = changeOrderDocument.createElement("OrderDate");
		        changeOrderDates.appendChild(changeOrderDate);
		        changeOrderDate.setAttribute(AttributeNamesEnum.DateTypeId.name() , LiteralValuesEnum.CustomerPromisedDate.name());
		        changeOrderDate.setAttribute(AttributeNamesEnum.CommittedDate.name() , newDeliveryDate );
	        }
	        
	        changeOrderOutput = invokeAPI(env, CallAPIEnum.changeOrder.name(), changeOrderDocument, CHANGE_ORDER_OUTPUT_TEMPLATE);
		}
        return changeOrderOutput;
    }
	/**
	 * Same classification with the same-day fallback switched off.
	 */
	public static void populateFulfillmentType(YFSEnvironment env, Element line, String enterpriseCode) {
		boolean useSameDayCarrierService = false;
		populateFulfillmentType(env, line, enterpriseCode, useSameDayCarrierService);
	}
    /**
     * Sets FulfillmentType on the line and may rewrite ProductClass, ShipNode and the pickup-store
     * fields as side effects.
     */
    public static void populateFulfillmentType(YFSEnvironment env, Element line, String enterpriseCode, boolean useSameDayCarrierService)
    {
		boolean sameDayDeliveryService;
		String lineType = line.getAttribute(AttributeNamesEnum.LineType.name());
		String carrierServiceCode = line.getAttribute(AttributeNamesEnum.CarrierServiceCode.name());
		CommonCodeAPIUtils masterDataApiUtils = new CommonCodeAPIUtils();
		boolean saturdayDeliveryService = false;
		boolean sundayDeliveryService = false;

		// Same-day, Saturday and Sunday flags come from carrier service lookups; with no carrier
		// service only the same-day flag is set, from the parameter.
		if (GeneralUtils.isValidString(carrierServiceCode)) {
			sameDayDeliveryService = masterDataApiUtils.isSameDayDeliveryService(env, enterpriseCode, carrierServiceCode);
			saturdayDeliveryService = masterDataApiUtils.isSaturdayDeliveryService(env, enterpriseCode, carrierServiceCode);
			sundayDeliveryService = masterDataApiUtils.isSundayDeliveryService(env, enterpriseCode, carrierServiceCode);
		} else {
			sameDayDeliveryService = useSameDayCarrierService;
		}

		// Any descendant OptionItemID marks the line as personalized.
		String optionalItemID = GeneralUtils.extractAttribute(line, ".//@OptionItemID");
		boolean isPersonalizedItem = GeneralUtils.isValidString(optionalItemID);
		// Queried even when no OptionItemID was found; its result only matters for personalized
		// lines.
		boolean centralModelService = masterDataApiUtils.isCentralModelServiceItem(env, enterpriseCode, optionalItemID);

		// Personalized central-model items get ProductClass GLOBAL on the Item, or on the line
		// itself when it has no Item child.
		if (isPersonalizedItem && centralModelService) {
			Element item = (Element) GeneralUtils.extractNode(line, "./Item");
			if (item != null)
				item.setAttribute(AttributeNamesEnum.ProductClass.name(), "GLOBAL");
			else
				line.setAttribute(AttributeNamesEnum.ProductClass.name(), "GLOBAL");
		}

		String fulfillmentType;

		// A blank line type counts as home delivery; precedence is personalization, then same day,
		// Saturday, Sunday and plain HD, e.g. a service that is both same-day and Saturday gives
		// SDD.
		if (LineTypeEnum.HD.name().equalsIgnoreCase(lineType) || !GeneralUtils.isValidString(lineType)) {
			if (isPersonalizedItem) {
				fulfillmentType = (centralModelService) ? FulfillmentTypeEnum.HD_CENTRAL_PERSONALIZATION.name() : FulfillmentTypeEnum.HD_REGIONAL_PERSONALIZATION.name();
			} else if (sameDayDeliveryService) {
				fulfillmentType = FulfillmentTypeEnum.SDD.name();
			} else if (saturdayDeliveryService){
				fulfillmentType = FulfillmentTypeEnum.SATURDAY_HD.name();
			} else if(sundayDeliveryService) {
				fulfillmentType = FulfillmentTypeEnum.SUNDAY_HD.name();
			} else {
				fulfillmentType = FulfillmentTypeEnum.HD.name();
			}
		} else if (LineTypeEnum.APT.name().equalsIgnoreCase(lineType)) {
			fulfillmentType = FulfillmentTypeEnum.APT.name();
		} else {
			// Remaining line types count as pickup, split by whether the ship node type is LEGACY,
			// compared without case.
			String shipNode = line.getAttribute(AttributeNamesEnum.ShipNode.name());
			MasterDataAPIUtils masterDataUtils = new MasterDataAPIUtils();
			String nodeType = masterDataUtils.getShipNodeType(env, shipNode);
			boolean legacyStore = "LEGACY".equalsIgnoreCase(nodeType);

			if (legacyStore) {
				if (isPersonalizedItem) {
					fulfillmentType = (centralModelService) ? FulfillmentTypeEnum.PU_LEGACY_CENTRAL_PERSONALIZATION.name() : FulfillmentTypeEnum.PU_LEGACY_REGIONAL_PERSONALIZATION.name();
				} else {
					fulfillmentType = FulfillmentTypeEnum.PU_LEGACY.name();
				}

				// Store Id is unassigned from the line and kept as the pickup store in the extn field.
				line.setAttribute(AttributeNamesEnum.ShipNode.name(), "");
				line.setAttribute(AttributeNamesEnum.ExtnPickupStore.name(), shipNode);
				line.setAttribute(AttributeNamesEnum.ExtnLegacy.name(), "Y");
			} else {
				if (isPersonalizedItem) {
					fulfillmentType = (centralModelService) ? FulfillmentTypeEnum.PU_CENTRAL_PERSONALIZATION.name() : FulfillmentTypeEnum.PU_REGIONAL_PERSONALIZATION.name();
				} else {
					fulfillmentType = FulfillmentTypeEnum.PICKUP.name();
				}
			}
		}
		line.setAttribute(AttributeNamesEnum.FulfillmentType.name(), fulfillmentType);
    }
    
    
    /**
     * Returns delivery options for a DeliveryUnit request, preferring the GetDeliveryOptions
     * service and falling back to a locally built response.
     */
    public Document getDeliveryDate(YFSEnvironment env, Document getDeliveryOptionsInput)
    {
    	Document cmsGetDeliveryOptionsOutput = null;
        Element deliveryUnitElement = getDeliveryOptionsInput.getDocumentElement();
    	
        // When SkipCMSGetOptionsCall is true the service is not called and the fallback answers.
        boolean skipCMSCall = GeneralUtils.getBooleanValue(deliveryUnitElement.getAttribute(AttributeNamesEnum.SkipCMSGetOptionsCall.name()));
        if(!skipCMSCall)
        {
	        try
	        {
	        	String fromShipDate = deliveryUnitElement.getAttribute(AttributeNamesEnum.SlotFromDate.name());
	        	String toShipDate = deliveryUnitElement.getAttribute(AttributeNamesEnum.SlotToDate.name());
				deliveryUnitElement.setAttribute(AttributeNamesEnum.SlotFromDate.name(), fromShipDate);
				deliveryUnitElement.setAttribute(AttributeNamesEnum.SlotToDate.name(), toShipDate);
				
				LOGGER.timer("CMS Call Starts for particular delivery option :::"+ GeneralUtils.convertDocToString(getDeliveryOptionsInput));
				
				LOGGER.beginTimer("getDeliveryOptions Start");
				cmsGetDeliveryOptionsOutput = invokeService(env, CallServiceEnum.GetDeliveryOptions.name(), getDeliveryOptionsInput);
				LOGGER.endTimer("getDeliveryOptions End");
				
				LOGGER.timer("CMS Call Ends. GetDeliveryOptions Output from CMS :::"+ GeneralUtils.convertDocToString(cmsGetDeliveryOptionsOutput));
				
				NodeList deliveryOptions = GeneralUtils.extractNodes(cmsGetDeliveryOptionsOutput, "/GetDeliveryOptionsOutput/DeliveryOptions/DeliveryOption" );
				// Each option's From and To dates are rewritten in place from UTC to the OMS date
				// format before the response is returned.
				for( int i = 0; i < deliveryOptions.getLength(); i ++)
				{
					Element deliveryOption = (Element)deliveryOptions.item(i);
					String fromDateInUTCFormat = deliveryOption.getAttribute(AttributeNamesEnum.ExpectedDeliveryDateFrom.name());
					String toDateInUTCFormat = deliveryOption.getAttribute(AttributeNamesEnum.ExpectedDeliveryDateTo.name());
					String fromDateInOMSFormat = GeneralUtils.convertUTCDateToOMSDate(fromDateInUTCFormat);	
					String toDateInOMSFormat = GeneralUtils.convertUTCDateToOMSDate(toDateInUTCFormat);
					deliveryOption.setAttribute(AttributeNamesEnum.ExpectedDeliveryDateFrom.name(), fromDateInOMSFormat);
					deliveryOption.setAttribute(AttributeNamesEnum.ExpectedDeliveryDateTo.name(), toDateInOMSFormat);
				}
				return cmsGetDeliveryOptionsOutput;
	        }
	        catch(Exception e)
	        {
	        	LOGGER.error("CMS call to get delivery options failed due to :"+ e.getMessage(), e);
	    		
	        }
        }
    	cmsGetDeliveryOptionsOutput = getDeliveryDateFromRoutingGuide(env, deliveryUnitElement);
        return cmsGetDeliveryOptionsOutput;
    }
    
    /**
     * Makes no API call: with a carrier service it returns one option whose From and To are the
     * request's OMSCalculatedDeliveryDate, otherwise an empty option list.
     */
    private Document getDeliveryDateFromRoutingGuide(YFSEnvironment env, Element deliveryUnitElement)
    {
    	Document cmsGetDeliveryOptionsOutput = null;

        String carrierServiceCode = deliveryUnitElement.getAttribute(AttributeNamesEnum.CarrierServiceCode.name());
        String shipDate = deliveryUnitElement.getAttribute(AttributeNamesEnum.SlotFromDate.name());
        
		String deliveryDate = "";
    	if( GeneralUtils.isValidString(carrierServiceCode))
    	{
    		// verifyMissedPromiseForSchedules sets no OMSCalculatedDeliveryDate, so for its
    		// requests this date is empty and no line gets flagged.
    		deliveryDate = deliveryUnitElement.getAttribute(AttributeNamesEnum.OMSCalculatedDeliveryDate.name());
        	
        	String deliveryOptionsOutput = String.format(DELIVERY_OPTIONS_OUTPUT_TEMPLATE, carrierServiceCode, deliveryDate, deliveryDate);
        	cmsGetDeliveryOptionsOutput = YFCDocument.getDocumentFor(deliveryOptionsOutput).getDocument();
    	}
    	else
    	{
        	String deliveryOptionsOutput = String.format(EMPTY_DELIVERY_OPTIONS_OUTPUT_TEMPLATE);
        	cmsGetDeliveryOptionsOutput = YFCDocument.getDocumentFor(deliveryOptionsOutput).getDocument();
    	}
    	return cmsGetDeliveryOptionsOutput;
    }
    
    /**
     * Returns fixed transit days of the carrier service that determineRouting picks for the ship
     * date and countries, or 0 when none is found or the value cannot be read.
     */
    private int getTransitTimeFromRoutingGuide(YFSEnvironment env, Element deliveryUnitElement) {
    	int transitDays = 0;
    	
    	String shipDate = deliveryUnitElement.getAttribute(AttributeNamesEnum.SlotFromDate.name());
    	String shipFromCountry = deliveryUnitElement.getAttribute(AttributeNamesEnum.ShipFromCountry.name());
    	String shipToCountry = deliveryUnitElement.getAttribute(AttributeNamesEnum.ShipToCountry.name());
    	String enterpriseCode = deliveryUnitElement.getAttribute(AttributeNamesEnum.EnterpriseCode.name());
    	
		// A blank enterprise falls back to the Zenvenia literal, which is then sent as both
		// enterprise and seller.
		enterpriseCode = GeneralUtils.isValidString(enterpriseCode)? enterpriseCode : LiteralValuesEnum.Zenvenia.name();
    		
		String determineRoutingInputXML = String.format(DETERMINE_ROUTING_INPUT, enterpriseCode, shipDate, enterpriseCode, shipFromCountry,shipToCountry );
		Document determineRoutingInput = YFCDocument.getDocumentFor(determineRoutingInputXML).getDocument() ;
		Document routingResponse = invokeAPI(env, CallAPIEnum.determineRouting.name(), determineRoutingInput );
		
		// Only the first carrier listed in the routing guide detail is read.
		String carrierServiceForTransitCalculation = GeneralUtils.extractAttribute(routingResponse , "/RoutingGuide/RoutingGuideDetail/RoutingGuideDetailCarrierList/RoutingGuideDetailCarrier/@CarrierServiceCode");
		if( GeneralUtils.isValidString(carrierServiceForTransitCalculation) )
		{
        	String listCarrierServiceInputXML = String.format(LIST_CARRIER_SERVICE_INPUT, carrierServiceForTransitCalculation);
        	Document listCarrierServiceInput = YFCDocument.getDocumentFor(listCarrierServiceInputXML).getDocument();
        	Document listCarrierServiceOutput = invokeAPI(env, CallAPIEnum.listCarrierService.name(), listCarrierServiceInput);
        	
        	String transitDaysString = GeneralUtils.extractAttribute(listCarrierServiceOutput, "/CarrierServiceList/CarrierService/@FixedTransitDays");
			// A missing or unparsable FixedTransitDays gives the default 0.
			transitDays = GeneralUtils.convertToInt(transitDaysString, 0);
		}
    	
		return transitDays;
    }
    
    /**
     * Fixed transit days of the given carrier service, or 0 when the code is blank or no value is
     * found.
     */
    private int getTransitDaysForCarrierService(YFSEnvironment env, String carrierServiceCode) {
    	int transitDays = 0;
		if( GeneralUtils.isValidString(carrierServiceCode) )
		{
        	String listCarrierServiceInputXML = String.format(LIST_CARRIER_SERVICE_INPUT, carrierServiceCode);
        	Document listCarrierServiceInput = YFCDocument.getDocumentFor(listCarrierServiceInputXML).getDocument();
        	Document listCarrierServiceOutput = invokeAPI(env, CallAPIEnum.listCarrierService.name(), listCarrierServiceInput);
        	
        	String transitDaysString = GeneralUtils.extractAttribute(listCarrierServiceOutput, "/CarrierServiceList/CarrierService/@FixedTransitDays");
			transitDays = GeneralUtils.convertToInt(transitDaysString, 0);
		}
    	return transitDays;
    }
    
    /**
     * Runs the note truncation sample only.
     */
    public static void main(String[] args) {
		testVerifyPromiseDate();
	}
    
    /**
     * Reads the EXTN_DATE_001 description as the stamping code does, then throws a YFCException
     * carrying four attributes.
     */
    private static void testErrorCode() {
		System.out.println("LDAP error code:YCP0240");
		
		new YCPCustomErrorCodeSearch();
		
		YFCException ex = new YFCException("YCP0240");
		
		YFCException.getDescription(YFCLocale.getDefaultLocale(), ErrorCodeEnum.EXTN_DATE_001.name());
		
		ex.setAttribute("yfs.security.ldap.factory", "blah");
		ex.setAttribute("yfs.security.ldap.url", "blah blah");
		ex.setAttribute("yfs.security.ldap.ou", "boo");
		ex.setAttribute("yfs.security.ldap.o", "booo booo");
		throw ex;
	}
    
    /**
     * Prints a sample line note and its first 2000 characters; the sample is shorter, so both
     * prints match.
     */
    private static void testVerifyPromiseDate() {
		String VeryLongString = "Orderline number (1) - Relaxed Fit Stretch Denim Shorts (40712771004)" ;
				System.out.println("Original String:: " +VeryLongString);
				System.out.println("Truncated String:: " + VeryLongString.substring(0, Math.min(VeryLongString.length(),2000)));
	}
}
