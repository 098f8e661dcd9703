/*
 * Answers store availability, general availability and reservation requests by renaming the
 * request root to Promise and passing it to the platform's promising services. For store
 * availability, legacy stores without appointment lines go straight to a find-inventory call whose
 * output is reshaped into store availability form. Other stores call the store availability API
 * with surrounding stores added, and lines still short are re-checked through find inventory.
 * handlePromisingCall is the shared path: it may call the service twice for HD lines without a
 * carrier service, merges SDD procurement data, and requests delivery dates per ship node and
 * interaction. Most methods change the passed DOM documents in place, so the order of calls
 * matters.
 */
package com.zenvenia.om.api.availability;

import com.zenvenia.om.annotation.SDFComponent;
import com.zenvenia.om.api.AbstractCustomAPI;
import com.zenvenia.om.api.CommonCodeAPIUtils;
import com.zenvenia.om.api.DataTransferUtils;
import com.zenvenia.om.api.MasterDataAPIUtils;
import com.zenvenia.om.api.OrderDataAPIUtils;
import com.zenvenia.om.common.GeneralUtils;
import com.zenvenia.om.common.enums.AttributeNamesEnum;
import com.zenvenia.om.common.enums.CallAPIEnum;
import com.zenvenia.om.common.enums.CallServiceEnum;
import com.zenvenia.om.common.enums.FulfillmentTypeEnum;
import com.zenvenia.om.common.enums.LineTypeEnum;
import com.zenvenia.om.common.enums.LiteralValuesEnum;
import com.google.common.collect.Sets;
import com.yantra.omp.business.order.YFSTransitTimeAndDateCalculator;
import com.yantra.yfc.dom.YFCDocument;
import com.yantra.yfc.log.YFCLogCategory;
import com.yantra.yfs.japi.YFSEnvironment;
import com.yantra.yfs.japi.YFSException;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.time.DateUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Local APIs are exposed to provide Availability and Delivery Date
 * calculations.
 *
 */
public class AvailabilityWrapper extends AbstractCustomAPI {

	/**
	 * Zip-code form of the getSurroundingNodeList request; the format arguments are distance,
	 * organization, country and zip code, in that order, as filled in by
	 * includeAlternateStoresInRequest.
	 */
	private static final String GET_NEARER_STORES_INPUT = "<GetSurroundingNodeList DistanceToConsider='%s' OrganizationCode='%s'><ShipToAddress Country='%s' ZipCode='%s'/></GetSurroundingNodeList>";
	/**
	 * Coordinate form of the same request, used when the store has no zip code; latitude comes
	 * before longitude in the format arguments.
	 */
	private static final String GET_NEARER_STORES_INPUT_GEO = "<GetSurroundingNodeList DistanceToConsider='%s' OrganizationCode='%s'><ShipToAddress Country='%s' Latitude='%s' Longitude='%s'/></GetSurroundingNodeList>";
	/**
	 * Property holding the search radius; includeAlternateStoresInRequest parses it with
	 * convertToInt, passing 5 as the default argument.
	 */
	private static final String DISTANCE_TO_CONSIDER_PROPERTY = "DISTANCE_TO_CONSIDER";
	/**
	 * Appended directly to the sourcing classification to form the configuration key for the
	 * regional personalization hub, with no separator; the suffix alone is the second key tried.
	 */
	private static final String REGIONAL_PERSONALIZATION_HUB_SUFFIX = "PU_RP_REGN_HUB";

	/**
	 * Property whose value is compared, ignoring case, with each interaction's carrier service
	 * code in massageFindInventoryOutput; on a match no delivery-date call is made for that
	 * interaction.
	 */
	private static final String BBA_UK_CARRIERSERVICECODE = "BBA_UK_CARRIERSERVICECODE";
	private static final String SDD_CARRIERSERVICECODE = "SDD_CARRIERSERVICECODE";
	/**
	 * Prefix for a property key built from the upper-cased sourcing classification; that
	 * property's value is itself the name of a second property listing cities separated by commas.
	 */
	private static final String SDD_PREFIX = "SDD_";
	/**
	 * Property holding time zone IDs separated by ';', which resolveTimeZone matches against a
	 * city name.
	 */
	private static final String SDD_TIMEZONES_PARAM = "SDD_TIMEZONES";
	/**
	 * Delivery-date output with an empty DeliveryOptions element, used in place of a delivery-date
	 * call for the carrier service configured under BBA_UK_CARRIERSERVICECODE.
	 */
	private static final String EMPTY_DELIVERY_OPTIONS_OUTPUT_TEMPLATE = "<GetDeliveryOptionsOutput><DeliveryOptions /></GetDeliveryOptionsOutput>";

	/**
	 * Property names, not SKUs: excludeCarrierServiceSkus reads each property's value and looks
	 * that value up in the delivery SKU list.
	 */
	private static final String[] CARRIER_SERVICE_CODES_TO_BE_EXCLUDED = {
			"SATURDAY_HD_CARRIERSERVICECODE",
			"SUNDAY_HD_CARRIERSERVICECODE" };

	/**
	 * Single-line Promise request for getAvailableInventory; the fourth argument is an XML
	 * fragment inserted as-is, so it must already be well-formed XML with no declaration.
	 */
	private static final String PROMISE_LINE_INPUT_TEMPLATE = "<Promise OrganizationCode='%s' EnterpriseCode='%s' SourcingClassification='%s'> %s <PromiseLines><PromiseLine ItemID='%s' RequiredQty='%s' LineId='%s' DeliveryMethod='%s' UnitOfMeasure='%s' /></PromiseLines></Promise>";

	/**
	 * getShipNodeList input that selects one node by its ShipNode code.
	 */
	private static final String SHIP_NODE_INPUT_TEMPLATE = "<ShipNode ShipNode='%s'/>";
	private static final String SHIP_NODE_OUTPUT_TEMPLATE = "<ShipNode Description='' IdentifiedByParentAs='' OwnerKey='' ShipNode='' NodeType=''><ShipNodePersonInfo AddressLine1='' City='' Country='' DayPhone='' EMailID='' FirstName='' LastName='' MiddleName='' State='' Title='' ZipCode=''/></ShipNode>";
	/**
	 * Output template name passed to getOrganizationHierarchy; fetchOrganizationHierarchyInfo and
	 * resolveCarrierPickupTime need calendars, shifts, pickup overrides and pickup schedules in
	 * its output.
	 */
	private static final String GET_ORGANIZATION_HIERARCHY_TEMPLATE_FILE =
			"getOrganizationHierarchy_AvailabilityWrapper_getAvailability";

	private static final YFCLogCategory LOGGER = YFCLogCategory.instance(AvailabilityWrapper.class);

	/*
	 * Checks store availability; for CIS or APT lines the surrounding stores
	 * are checked as well.
	 *
	 */
	@SDFComponent(flows = "BRB_PROMISING->GetStoreAvailability")
	public Document getStoreAvailability(YFSEnvironment env, Document storeAvailabilityInput) {
		LOGGER.beginTimer("getStoreAvailability");
		Document promisingOutput = null;
		// The rename must come first because every XPath that follows starts at /Promise.
		renameRootElementAsPromise(storeAvailabilityInput);
		OrderDataAPIUtils orderdataUtil = new OrderDataAPIUtils();
		// Reassigned because massageSourcingClassification returns the document to use from here
		// on.
		storeAvailabilityInput = orderdataUtil.massageSourcingClassification(env, storeAvailabilityInput);
		Element storeAvailabilityInputElement = storeAvailabilityInput.getDocumentElement();
		// The requested store; its organization details supply the node type here and the parent
		// organization and address for the surrounding-store search.
		String storeID = storeAvailabilityInputElement.getAttribute(AttributeNamesEnum.Store.name());
		storeAvailabilityInputElement.getAttribute(AttributeNamesEnum.EnterpriseCode.name());

		MasterDataAPIUtils apiUtils = new MasterDataAPIUtils();
		Document storeDetails = apiUtils.getStoreDetails(env, storeID);
		String nodeType = GeneralUtils.extractAttribute(storeDetails,
				"/OrganizationList/Organization/Node/@NodeType");
		// The node type from the store details decides which of the two paths below is taken.
		boolean isLegacyStore = MasterDataAPIUtils.isLegacyStore(env, nodeType);
		// An XPath equality on a node-set is true if any one PromiseLine has LineType APT, so a
		// single appointment line sends the whole request down the else branch.
		boolean isAppointment = GeneralUtils.evaluateBoolean(storeAvailabilityInput,
				"/Promise/PromiseLines/PromiseLine/@LineType='" + LineTypeEnum.APT.name() + "'");

		// Legacy stores use find inventory only when there is no appointment line; appointment
		// requests at legacy stores still use the store availability API.
		if (isLegacyStore && (!isAppointment)) {
			// Use Find Inventory for Legacy Stores and Pickups
			promisingOutput = callFindInventoryForStoreAvailability(env, storeAvailabilityInput, storeDetails, nodeType);

		} else {
			// Alternate stores are only needed for collect in store and appointments
			boolean isCollectInStore = GeneralUtils.evaluateBoolean(storeAvailabilityInput,
					"/Promise/PromiseLines/PromiseLine/@LineType='" + LineTypeEnum.CIS.name() + "'");
			// includeAlternateStoresInRequest adds AlternateNodes to APT lines, or to CIS lines
			// only when no APT line exists, so a mixed request enriches just the APT lines.
			if (isCollectInStore || isAppointment) {
				// Enrich the request with surrounding stores
				includeAlternateStoresInRequest(env, storeAvailabilityInput, storeDetails, storeID);
			}
			// Runs after the alternate stores are added, so lines carrying a personalization
			// option keep their alternates but are told not to count the current store's stock.
			markStoreIgnoreForLinesWithPersonalization(storeAvailabilityInput);

			// Using GetStoreAvailability for APT and other store pickups
			Document storeAvailabilityResponse = invokeAPI(env, CallAPIEnum.getStoreAvailability.name(),
					storeAvailabilityInput);

			// Check for unavailable lines
			boolean hasUnavailableQty = GeneralUtils.evaluateBoolean(storeAvailabilityResponse,
					"/Promise/PromiseLines/PromiseLine/CurrentStorePickup/@UnavailableQty > 0");
			// Repeat the API for Find Inventory for unavailable lines
			if (hasUnavailableQty) {
				// Only lines whose CurrentStorePickup has UnavailableQty above 0 are re-requested;
				// the store availability response is updated in place and returned.
				promisingOutput = retryStoreAvailabilityForUnavailableLines(env, storeAvailabilityInput,
						storeAvailabilityResponse);
			} else { // All lines available, done
				// No line reported a shortfall, so the store availability response is returned
				// unchanged.
				promisingOutput = storeAvailabilityResponse;
			}
		}

		LOGGER.endTimer("getStoreAvailability");
		return promisingOutput;
	}

	/**
	 * Sets ConsiderCurrentStoreInventory to N on each PromiseLine that has a PromiseLineOption
	 * with a non-empty OptionItemID. The './../..' step climbs from the option through
	 * PromiseLineOptions to its PromiseLine; a line with two such options is simply set twice.
	 */
	private void markStoreIgnoreForLinesWithPersonalization(Document storeAvailabilityInput) {
		NodeList personalisationRequestedLines = GeneralUtils.extractNodes(storeAvailabilityInput,
				"/Promise/PromiseLines/PromiseLine/PromiseLineOptions/PromiseLineOption[@OptionItemID != '']");
		for (int i = 0; i < personalisationRequestedLines.getLength(); i++) {
			Element personalisationRequestedLine = (Element) personalisationRequestedLines.item(i);
			Element promiseLine = (Element) GeneralUtils.extractNode(personalisationRequestedLine,
					"./../..");
			promiseLine.setAttribute(AttributeNamesEnum.ConsiderCurrentStoreInventory.name(), "N");

		}
	}

	/**
	 * Builds a find-inventory request from the unavailable lines only, sends it through
	 * handlePromisingCall so the usual pre- and post-processing applies, then writes the results
	 * back into the store availability response.
	 */
	private Document retryStoreAvailabilityForUnavailableLines(YFSEnvironment env, Document storeAvailabilityInput,
			Document storeAvailabilityResponse) {
		Document findInventoryInput = prepareFindInventoryRequestFromSAResponse(env, storeAvailabilityInput,
				storeAvailabilityResponse);

		// Remove FulfillmentType & Alternate Nodes
		GeneralUtils.removeMatchingLines(findInventoryInput, "/Promise/FulfillmentTypes");
		// Both elements were copied by the clone from the store availability input, which may
		// carry surrounding-store data, and are dropped before the find-inventory call.
		GeneralUtils.removeMatchingLines(findInventoryInput, "/Promise/PromiseLines/PromiseLine/AlternateNodes");

		// Call Find Inventory
		Document findInventoryOutput = handlePromisingCall(env, findInventoryInput,
				CallServiceEnum.FindInventoryService.name());
		if (LOGGER.isVerboseEnabled()) {
			LOGGER.verbose("Find Inventory response for Unavailable lines in store:" + GeneralUtils.convertDocToString(findInventoryOutput));
		}

		Document promisingOutput = updateStoreAvailabilityResponseFromFindInventoryResponse(storeAvailabilityInput,
				storeAvailabilityResponse, findInventoryOutput);

		return promisingOutput;
	}

	/**
	 * Legacy path: every line is sent to find inventory with the collection carrier service and
	 * the store as ShipNode, the output is reshaped into the store availability format, and
	 * surrounding stores are then filled in with copies of the current store's result.
	 */
	private Document callFindInventoryForStoreAvailability(YFSEnvironment env, Document storeAvailabilityInput,
			Document storeDetails, String nodeType) {
		// Also writes NodeType onto the caller's input lines, which are later cloned into the
		// reshaped response.
		Document findInventoryInput = prepareFindInventoryRequest(env, storeAvailabilityInput, nodeType);

		// Remove FulfillmentType & Alternate Nodes
		GeneralUtils.removeMatchingLines(findInventoryInput, "/Promise/FulfillmentTypes");
		// Removed for the same reason as in retryStoreAvailabilityForUnavailableLines: the request
		// is a full clone of the store availability input.
		GeneralUtils.removeMatchingLines(findInventoryInput, "/Promise/PromiseLines/PromiseLine/AlternateNodes");

		// Call Find Inventory
		Document findInventoryOutput = handlePromisingCall(env, findInventoryInput,
				CallServiceEnum.FindInventoryService.name());

		if (LOGGER.isVerboseEnabled()) {
			LOGGER.verbose("Find Inventory response for Legacy Pickup:" + GeneralUtils.convertDocToString(findInventoryOutput));
		}

		// The response is rebuilt from the input rather than from the find-inventory output, so it
		// keeps the request's line layout and attributes.
		Document storeAvailabilityResponse = createStoreAvailabilityResponseFromFindInventoryResponse(storeAvailabilityInput,
				findInventoryOutput);

		// Prepare mock response for surrounding stores
		prepareMockResponseForSurroundingStores(env, storeAvailabilityResponse, storeDetails);
		return storeAvailabilityResponse;
	}

	/**
	 * The whole input root is cloned and emptied of lines, then only the lines the store response
	 * reported short are copied back, matched by LineId. Each copy gets the standard delivery SKU
	 * as CarrierServiceCode and the requested store as ShipNode. Each unavailable response line is
	 * expected to have a same-LineId line in the input.
	 */
	private Document prepareFindInventoryRequestFromSAResponse(YFSEnvironment env, Document storeAvailabilityInput,
			Document storeAvailabilityResponse) {

		// Extract Unavailable PO Lines
		NodeList unavailableLines = GeneralUtils.extractNodes(storeAvailabilityResponse,
				"/Promise/PromiseLines/PromiseLine/CurrentStorePickup[@UnavailableQty > 0]/..");

		// Extract Store Information from SA Input
		Element storeAvailabilityInputElement = storeAvailabilityInput.getDocumentElement();
		String enterpriseCode = storeAvailabilityInputElement.getAttribute(AttributeNamesEnum.EnterpriseCode.name());
		String shipNode = storeAvailabilityInputElement.getAttribute(AttributeNamesEnum.Store.name());

		// Clone Store Input for Find Inventory request
		Node findInventoryClonedElement = storeAvailabilityInputElement.cloneNode(true);
		Document findInventoryInput = GeneralUtils.createDocument();
		Node fiToImport = findInventoryInput.importNode(findInventoryClonedElement, true);
		findInventoryInput.appendChild(fiToImport);
		// All lines are cleared first; the loop below re-adds only the short ones.
		GeneralUtils.removeMatchingLines(findInventoryInput, "/Promise/PromiseLines/PromiseLine");
		Element promiseLines = (Element) GeneralUtils.extractNode(findInventoryInput, "/Promise/PromiseLines");

		CommonCodeAPIUtils commonCodeUtils = new CommonCodeAPIUtils();
		// The standard delivery SKU is used here, whereas the legacy path in
		// prepareFindInventoryRequest uses the collection SKU.
		String standardCarrierService = commonCodeUtils.getStandardDeliveryServiceSKU(env, enterpriseCode);

		for (int i = 0; i < unavailableLines.getLength(); i++) {
			Element unavailableLine = (Element) unavailableLines.item(i);
			String promiseLineId = unavailableLine.getAttribute(AttributeNamesEnum.LineId.name());
			Element promiseLineSA = (Element) GeneralUtils.extractNode(storeAvailabilityInput,
					"/Promise/PromiseLines/PromiseLine[@LineId='" + promiseLineId + "']");
			Element promiseLineSACloned = (Element) promiseLineSA.cloneNode(true);
			Element promiseLineToImport = (Element) findInventoryInput.importNode(promiseLineSACloned, true);
			promiseLineToImport.setAttribute(AttributeNamesEnum.CarrierServiceCode.name(), standardCarrierService);
			promiseLineToImport.setAttribute(AttributeNamesEnum.ShipNode.name(), shipNode);
			promiseLines.appendChild(promiseLineToImport);
		}
		return findInventoryInput;
	}

	/**
	 * Stamps the store's node type onto the caller's lines, then clones the input into a new
	 * document and sets every cloned line's CarrierServiceCode to the collection SKU and ShipNode
	 * to the requested store.
	 */
	private Document prepareFindInventoryRequest(YFSEnvironment env, Document storeAvailabilityInput, String nodeType) {
		// Extract Store Information from SA Input
		NodeList storePromiseLines = GeneralUtils.extractNodes(storeAvailabilityInput,
				"/Promise/PromiseLines/PromiseLine");
		for (int i = 0; i < storePromiseLines.getLength(); i++) {
			Element storePromiseLine = (Element) storePromiseLines.item(i);
			// This writes to storeAvailabilityInput itself, before the clone, so NodeType reaches
			// both the find-inventory request and the response later cloned from the same input.
			storePromiseLine.setAttribute(AttributeNamesEnum.NodeType.name(), nodeType);
		}

		Element storeAvailabilityInputElement = storeAvailabilityInput.getDocumentElement();
		String enterpriseCode = storeAvailabilityInputElement.getAttribute(AttributeNamesEnum.EnterpriseCode.name());
		String shipNode = storeAvailabilityInputElement.getAttribute(AttributeNamesEnum.Store.name());

		// Clone Store Input for Find Inventory
		Node findInventoryClonedElement = storeAvailabilityInputElement.cloneNode(true);
		Document findInventoryInput = GeneralUtils.createDocument();
		Node fiToImport = findInventoryInput.importNode(findInventoryClonedElement, true);
		// From here on only the clone is changed; the caller's input keeps its own
		// CarrierServiceCode and ShipNode values.
		findInventoryInput.appendChild(fiToImport);

		// Set CollectionCarrierService & ShipNode for Find Inventory
		NodeList promiseLines = GeneralUtils.extractNodes(findInventoryInput, "/Promise/PromiseLines/PromiseLine");

		CommonCodeAPIUtils commonCodeUtils = new CommonCodeAPIUtils();
		String standardCarrierService = commonCodeUtils.getCollectionDeliveryServiceSKU(env, enterpriseCode);
		for (int i = 0; i < promiseLines.getLength(); i++) {
			Element promiseLine = (Element) promiseLines.item(i);
			promiseLine.setAttribute(AttributeNamesEnum.CarrierServiceCode.name(), standardCarrierService);
			promiseLine.setAttribute(AttributeNamesEnum.ShipNode.name(), shipNode);
		}

		return findInventoryInput;
	}

	/**
	 * For each short line in the store response, finds its find-inventory line, takes the
	 * assignment with the latest ShipDate as the last pickup date, updates the existing Pickup,
	 * appends one Pickup per procurement, and recomputes UnavailableQty from the assigned
	 * quantities.
	 */
	private Document updateStoreAvailabilityResponseFromFindInventoryResponse(
			Document storeAvailabilityInput, Document storeAvailabilityResponse,
			Document findInventoryResponse) {

		// Extract Unavailable PO Lines
		NodeList unavailableLines = GeneralUtils.extractNodes(storeAvailabilityResponse,
				"/Promise/PromiseLines/PromiseLine/CurrentStorePickup[@UnavailableQty > 0]/..");

		storeAvailabilityInput.getDocumentElement().getAttribute(AttributeNamesEnum.Store.name());

		for (int i = 0; i < unavailableLines.getLength(); i++) {
			Element unavailableLine = (Element) unavailableLines.item(i);
			Element storeAvailabilityCurrentPickupLine = (Element) GeneralUtils.extractNode(unavailableLine,
					"./CurrentStorePickup");
			Element currentStorePickupElement = (Element) GeneralUtils.extractNode(storeAvailabilityCurrentPickupLine,
					"./Pickup");
			// The parent line's LineId is the key into the find-inventory output.
			String promiseLineId = GeneralUtils.extractAttribute(storeAvailabilityCurrentPickupLine,
					"./../@LineId");

			// Update lastPickupDate, UnavailableQty & PU information in
			// CurrentStorePickup - for fetching lastPickupDate
			Element findInventoryLineResponse = (Element) GeneralUtils.extractNode(findInventoryResponse,
					"/Promise/SuggestedOption/Option/PromiseLines/PromiseLine[@LineId='" + promiseLineId + "']");
			// A line the find-inventory call could not fill appears under UnavailableLines instead
			// of the option's PromiseLines, so that list is searched second.
			if (findInventoryLineResponse == null) {
				findInventoryLineResponse = (Element) GeneralUtils.extractNode(findInventoryResponse,
						"/Promise/SuggestedOption/UnavailableLines/UnavailableLine[@LineId='" + promiseLineId + "']");
			}
			String attributeName = AttributeNamesEnum.ShipDate.name();
			String xPath = "./Assignments/Assignment[@" + attributeName + " != '']";
			// Only assignments with a non-empty ShipDate compete; if none has one, lastPickupDate
			// stays empty and the existing Pickup is not touched.
			Element requiredAssignment = getElementWithMaxDate(findInventoryLineResponse, xPath,
					attributeName);
			String lastPickupDate = "";
			if (requiredAssignment != null) {
				lastPickupDate = requiredAssignment.getAttribute(AttributeNamesEnum.ShipDate.name());

				// Only the first Pickup child is updated, taking the winning assignment's InvQty;
				// quantities from other assignments are not added in.
				if (currentStorePickupElement != null) {
					String nodeQuantity = requiredAssignment.getAttribute(AttributeNamesEnum.InvQty.name());
					// The text is read as a float with 0 as the fallback argument and then
					// truncated, so "2.0" becomes 2.
					int nodeQuantityInt = (int) GeneralUtils.convertToFloat(nodeQuantity, 0);
					currentStorePickupElement.setAttribute(AttributeNamesEnum.PickupDate.name(), lastPickupDate);
					currentStorePickupElement.setAttribute(AttributeNamesEnum.Quantity.name(),
							String.valueOf(nodeQuantityInt));
				}
			}

			// Append Procurement(s) if available
			NodeList procurements = GeneralUtils.extractNodes(findInventoryLineResponse,
					"./Assignments/Assignment/Procurements/Procurement");
			// Each procurement becomes its own Pickup carrying the same lastPickupDate, which is
			// empty if no assignment had a ShipDate.
			if (GeneralUtils.isValidNodeList(procurements)) {
				for (int j = 0; j < procurements.getLength(); j++) {
					Element procurement = (Element) procurements.item(j);
					Element pickup = storeAvailabilityResponse.createElement("Pickup");
					String procureFromNode = procurement.getAttribute(AttributeNamesEnum.ProcureFromNode.name());
					String nodeQuantity = procurement.getAttribute(AttributeNamesEnum.Quantity.name());
					int nodeQuantityInt = (int) GeneralUtils.convertToFloat(nodeQuantity, 0);
					pickup.setAttribute(AttributeNamesEnum.PickupDate.name(), lastPickupDate);
					pickup.setAttribute(AttributeNamesEnum.ProcureFromNode.name(), procureFromNode);
					pickup.setAttribute(AttributeNamesEnum.Quantity.name(), String.valueOf(nodeQuantityInt));
					storeAvailabilityCurrentPickupLine.appendChild(pickup);
				}
			}

			// UnavailableQty - for updating current store unavailable quantity
			String inventoryQuantity = GeneralUtils.extractAttribute(findInventoryLineResponse,
					"sum(./Assignments/Assignment/@InvQty)");
			String procuredQuantity = GeneralUtils.extractAttribute(findInventoryLineResponse,
					"sum(./Assignments/Assignment/@ProcuredQty)");
			int inventoryQuantityInt = (int) GeneralUtils.convertToFloat(inventoryQuantity, 0);
			int procuredQuantityInt = (int) GeneralUtils.convertToFloat(procuredQuantity, 0);
			// Both sums cover every assignment of the line. Example: RequiredQty 5, InvQty
			// totalling 2 and ProcuredQty totalling 1 give 3 available and UnavailableQty 2.
			int availableQuantity = inventoryQuantityInt + procuredQuantityInt;

			String requestedQuantity = findInventoryLineResponse.getAttribute(AttributeNamesEnum.RequiredQty.name());
			int requestedQuantityInt = (int) GeneralUtils.convertToFloat(requestedQuantity, 0);
			// Nothing clamps the result, so RequiredQty 1 against 2 assigned gives UnavailableQty
			// -1.
			int unavailableQty = requestedQuantityInt - availableQuantity;
			storeAvailabilityCurrentPickupLine.setAttribute(AttributeNamesEnum.LastPickupDate.name(), lastPickupDate);
			storeAvailabilityCurrentPickupLine.setAttribute(AttributeNamesEnum.UnavailableQty.name(),
					String.valueOf(unavailableQty));
		}

		return storeAvailabilityResponse;
	}

	/**
	 * The response is a deep copy of the input Promise with one CurrentStorePickup added to each
	 * line, carrying the requested store as Node and the literal node type LEGACY; dates and
	 * quantities are filled in by copyFindInventoryOpToSAResponse.
	 */
	private Document createStoreAvailabilityResponseFromFindInventoryResponse(Document storeAvailabilityInput,
			Document findInventoryResponse) {
		// Clone Store Input for Store Availability response. Format same as
		// store availability
		Element storeAvailabilityInputElement = storeAvailabilityInput.getDocumentElement();
		Node storeAvailabilityResponseElement = storeAvailabilityInputElement.cloneNode(true);

		// Build Store Availability document
		String storeId = storeAvailabilityInputElement.getAttribute(AttributeNamesEnum.Store.name());
		Document storeAvailabilityResponse = GeneralUtils.createDocument();
		Node responseToImport = storeAvailabilityResponse.importNode(storeAvailabilityResponseElement,
				true);
		storeAvailabilityResponse.appendChild(responseToImport);
		NodeList promiseLines = GeneralUtils.extractNodes(storeAvailabilityResponse,
				"/Promise/PromiseLines/PromiseLine");

		// The literal LEGACY is used here rather than the node type looked up for the store.
		String nodeType = "LEGACY";

		for (int i = 0; i < promiseLines.getLength(); i++) {
			Element promiseLine = (Element) promiseLines.item(i);
			Element storePickup = storeAvailabilityResponse.createElement("CurrentStorePickup");
			// The pickup is attached before the copy call because that call finds its LineId
			// through './../@LineId', which needs the parent line.
			promiseLine.appendChild(storePickup);
			storePickup.setAttribute(AttributeNamesEnum.Node.name(), storeId);
			storePickup.setAttribute(AttributeNamesEnum.NodeType.name(), nodeType);
			copyFindInventoryOpToSAResponse(storeAvailabilityResponse, storePickup, findInventoryResponse);
		}

		return storeAvailabilityResponse;
	}

	/**
	 * Adds AlternateNodes to the response lines, then, for each line that got alternates, clones
	 * its CurrentStorePickup once per alternate node, overwrites Node and NodeType, and files the
	 * clones as AlternateNodePickup under a new AlternateNodePickups element. Surrounding stores
	 * are therefore reported with the current store's dates and quantities.
	 */
	private void prepareMockResponseForSurroundingStores(YFSEnvironment env, Document storeAvailabilityResponse,
			Document storeDetails) {
		// Enrich Store Input with Surrounding stores
		String storeID = storeAvailabilityResponse.getDocumentElement().getAttribute(AttributeNamesEnum.Store.name());
		// Lines that are neither APT nor CIS, or a lookup that finds no nodes, leave lines without
		// AlternateNodes; the continue below skips those lines.
		includeAlternateStoresInRequest(env, storeAvailabilityResponse, storeDetails, storeID);

		// Prepare Mock data
		NodeList promiseLines = GeneralUtils.extractNodes(storeAvailabilityResponse,
				"/Promise/PromiseLines/PromiseLine");
		if (promiseLines != null && promiseLines.getLength() > 0) {
			for (int i = 0; i < promiseLines.getLength(); i++) {
				Element promiseLine = (Element) promiseLines.item(i);
				NodeList alternateStores = GeneralUtils.extractNodes(promiseLine,
						"./AlternateNodes/AlternateNode");
				if (alternateStores == null || alternateStores.getLength() == 0) {
					continue;
				}

				Element currentStoreResponse = (Element) GeneralUtils.extractNode(promiseLine,
						"./CurrentStorePickup");
				Element alternateStoresResponse = storeAvailabilityResponse.createElement("AlternateNodePickups");
				promiseLine.appendChild(alternateStoresResponse);
				for (int j = 0; j < alternateStores.getLength(); j++) {
					Element alternateStore = (Element) alternateStores.item(j);
					String nodeID = alternateStore.getAttribute(AttributeNamesEnum.Node.name());
					// The node type was saved in the environment context by
					// includeAlternateStoresInRequest just above, so this lookup depends on that
					// call coming first.
					String nodeType = DataTransferUtils.getNodeTypeFromContext(env, nodeID);
					Element clonedStoreResponse = (Element) currentStoreResponse.cloneNode(true);
					clonedStoreResponse.setAttribute(AttributeNamesEnum.Node.name(), nodeID);
					clonedStoreResponse.setAttribute(AttributeNamesEnum.NodeType.name(), nodeType);
					alternateStoresResponse.appendChild(clonedStoreResponse);
					// The clone keeps its Pickup children and UnavailableQty; only the element
					// name, Node and NodeType differ from the current store's entry.
					storeAvailabilityResponse.renameNode(clonedStoreResponse, null, "AlternateNodePickup");
				}
			}
		}
	}

	/**
	 * Copies one line's find-inventory result into its CurrentStorePickup. The assignment with the
	 * latest ExpectedDeliveryDateTo supplies ProcureFromNode (its ShipNode) and the pickup date.
	 * UnavailableQty is RequiredQty minus the summed InvQty and ProcuredQty, and a Pickup child is
	 * added only when something is available.
	 */
	private void copyFindInventoryOpToSAResponse(Document storeAvailabilityResponse,
			Element storeAvailabilityCurrentPickupLine, Document findInventoryResponse) {
		// Create Pickup Line
		String promiseLineId = GeneralUtils.extractAttribute(storeAvailabilityCurrentPickupLine,
				"./../@LineId");
		Element pickup = storeAvailabilityResponse.createElement("Pickup");
		Element findInventoryLineResponse = (Element) GeneralUtils.extractNode(findInventoryResponse,
				"/Promise/SuggestedOption/Option/PromiseLines/PromiseLine[@LineId='" + promiseLineId + "']");
		if (findInventoryLineResponse == null) {
			findInventoryLineResponse = (Element) GeneralUtils.extractNode(findInventoryResponse,
					"/Promise/SuggestedOption/UnavailableLines/UnavailableLine[@LineId='" + promiseLineId + "']");
		}
		String attributeName = AttributeNamesEnum.ExpectedDeliveryDateTo.name();
		String xPath = "./Assignments/Assignment";
		// Every assignment competes here, unlike the update path, which only considers assignments
		// with a non-empty date.
		Element requiredAssignment = getElementWithMaxDate(findInventoryLineResponse, xPath, attributeName);
		String procureFromNode = "";
		String lastPickupDate = "";
		// With no assignment at all, both the pickup date and ProcureFromNode stay empty.
		if (requiredAssignment != null) {
			procureFromNode = requiredAssignment.getAttribute(AttributeNamesEnum.ShipNode.name());
			lastPickupDate = requiredAssignment.getAttribute(AttributeNamesEnum.ExpectedDeliveryDateTo.name());

			pickup.setAttribute(AttributeNamesEnum.PickupDate.name(), lastPickupDate);
			pickup.setAttribute(AttributeNamesEnum.ProcureFromNode.name(), procureFromNode);
		}

		// Calculate UnavailableQty
		String inventoryQuantity = GeneralUtils.extractAttribute(findInventoryLineResponse,
				"sum(./Assignments/Assignment/@InvQty)");
		String procuredQuantity = GeneralUtils.extractAttribute(findInventoryLineResponse,
				"sum(./Assignments/Assignment/@ProcuredQty)");
		int inventoryQuantityInt = (int) GeneralUtils.convertToFloat(inventoryQuantity, 0);
		int procuredQuantityInt = (int) GeneralUtils.convertToFloat(procuredQuantity, 0);
		int availableQuantity = inventoryQuantityInt + procuredQuantityInt;
		String requestedQuantity = findInventoryLineResponse.getAttribute(AttributeNamesEnum.RequiredQty.name());
		int requestedQuantityInt = (int) GeneralUtils.convertToFloat(requestedQuantity, 0);
		// Example: RequiredQty 3 and 3 in InvQty give UnavailableQty 0, and the Pickup gets
		// Quantity 3.
		int unavailableQty = requestedQuantityInt - availableQuantity;

		// Update PickupDate & UnavailableQty in CurrentPickupLine
		storeAvailabilityCurrentPickupLine.setAttribute(AttributeNamesEnum.LastPickupDate.name(), lastPickupDate);
		storeAvailabilityCurrentPickupLine.setAttribute(AttributeNamesEnum.UnavailableQty.name(),
				String.valueOf(unavailableQty));

		// Set AvailableQty in Pickup if available
		if (availableQuantity > 0) {
			pickup.setAttribute(AttributeNamesEnum.Quantity.name(), String.valueOf(availableQuantity));
			storeAvailabilityCurrentPickupLine.appendChild(pickup);
		}
	}

	/**
	 * Returns the element whose date attribute is latest, or null for an empty list. The first
	 * element starts as the candidate, and its date is parsed only when a second element arrives.
	 * A candidate whose date converts to null is replaced by the next element without comparison.
	 * Later elements win only when strictly later, so ties keep the earlier one. Example: dates on
	 * the 10th, 12th and 11th return the 12th's element. A parse exception is logged and leaves
	 * the current candidate in place.
	 */
	private Element getElementWithMaxDate(Element inputElement, String xPath, String attributeName) {
		Date maxDate = null;
		Element elementWithMaxDate = null;
		NodeList eligibleElements = GeneralUtils.extractNodes(inputElement, xPath);
		if (!GeneralUtils.isValidNodeList(eligibleElements)) {
			return elementWithMaxDate;
		}

		for (int i = 0; i < eligibleElements.getLength(); i++) {
			Element eligibleElement = (Element) eligibleElements.item(i);
			String oneDateText = eligibleElement.getAttribute(attributeName);
			if (elementWithMaxDate == null) {
				elementWithMaxDate = eligibleElement;
			} else {
				try {
					if (maxDate == null) {
						String maxDateText = elementWithMaxDate.getAttribute(attributeName);
						// Parsed lazily and cached in maxDate, so each candidate's date is
						// converted once unless it yields null.
						maxDate = GeneralUtils.convertToDate(maxDateText);
					}
					if (maxDate == null) {
						elementWithMaxDate = eligibleElement;
					} else {
						Date currentDate = GeneralUtils.convertToDate(oneDateText);
						if (currentDate != null && currentDate.after(maxDate)) {
							elementWithMaxDate = eligibleElement;
							maxDate = currentDate;
						}
					}
				} catch (Exception e) {
					LOGGER.error("Unable to convert date text to date due to :" + e.getMessage(), e);
				}
			}
		}

		return elementWithMaxDate;
	}

	/**
	 * Searches for nodes within the configured distance of the store's address under its parent
	 * organization, then appends an AlternateNodes element to each APT line, or to each CIS line
	 * when there are none. Each result with a non-blank ShipNode that differs from the requested
	 * store, ignoring case, becomes an AlternateNode, and its node type is saved in the
	 * environment context.
	 */
	private void includeAlternateStoresInRequest(YFSEnvironment env, Document promisingInput, Document storeDetails,
			String requestedStoreID) {
		String parentOrganization = GeneralUtils.extractAttribute(storeDetails,
				"/OrganizationList/Organization/@ParentOrganizationCode");

		// Use the store's zip code, or its geo coordinates when there is no zip code
		String storeCountry = GeneralUtils.extractAttribute(storeDetails,
				"/OrganizationList/Organization/CorporatePersonInfo/@Country");
		String storeZipCode = GeneralUtils.extractAttribute(storeDetails,
				"/OrganizationList/Organization/CorporatePersonInfo/@ZipCode");
		String distanceToConsiderValue = getProperty(DISTANCE_TO_CONSIDER_PROPERTY);
		// Example: an empty or unparsable property yields the default argument 5, which fills
		// DistanceToConsider.
		int distanceToConsider = GeneralUtils.convertToInt(distanceToConsiderValue, 5);
		String getSurroundingNodesListInputXML = null;
		// Without a zip code the store's coordinates are used; if those are empty too, the request
		// is built with empty values.
		if (!GeneralUtils.isValidString(storeZipCode)) {
			// Try geo coordinates
			String storeLongitude = GeneralUtils.extractAttribute(storeDetails,
					"/OrganizationList/Organization/CorporatePersonInfo/@Longitude");
			String storeLatitude = GeneralUtils.extractAttribute(storeDetails,
					"/OrganizationList/Organization/CorporatePersonInfo/@Latitude");

			getSurroundingNodesListInputXML = String.format(GET_NEARER_STORES_INPUT_GEO, distanceToConsider,
					parentOrganization, storeCountry, storeLatitude, storeLongitude);
		} else {
			getSurroundingNodesListInputXML = String.format(GET_NEARER_STORES_INPUT, distanceToConsider,
					parentOrganization, storeCountry, storeZipCode);
		}

		Document getSurroundingNodesListInput = YFCDocument.getDocumentFor(getSurroundingNodesListInputXML).getDocument();
		Document getSurroundingNodesListOutput = invokeAPI(env, CallAPIEnum.getSurroundingNodeList.name(),
				getSurroundingNodesListInput);

		// Add the Nearby nodes to the JAPI request input
		NodeList alternateStores = GeneralUtils.extractNodes(getSurroundingNodesListOutput, "/GetSurroundingNodeList/NodeList/Node");
		// When the lookup returns no nodes, no line is changed; when it returns only the requested
		// store, each target line gets an empty AlternateNodes element.
		if (GeneralUtils.isValidNodeList(alternateStores)) {
			NodeList promiseLines = GeneralUtils.extractNodes(promisingInput,
					"/Promise/PromiseLines/PromiseLine[@LineType='" + LineTypeEnum.APT.name() + "']");
			if (!GeneralUtils.isValidNodeList(promiseLines)) {
				promiseLines = GeneralUtils.extractNodes(promisingInput,
						"/Promise/PromiseLines/PromiseLine[@LineType='" + LineTypeEnum.CIS.name() + "']");
			}
			if (promiseLines != null && promiseLines.getLength() > 0) {
				for (int i = 0; i < promiseLines.getLength(); i++) {
					Element promiseLine = (Element) promiseLines.item(i);
					Element alternateNodes = promisingInput.createElement("AlternateNodes");
					// The same node list is applied to every target line, so each line gets its
					// own AlternateNodes with identical entries.
					for (int j = 0; j < alternateStores.getLength(); j++) {
						Element alternateStoreElement = (Element) alternateStores.item(j);
						String alternateStore = alternateStoreElement.getAttribute(AttributeNamesEnum.ShipNode.name());
						String storeType = alternateStoreElement.getAttribute(AttributeNamesEnum.NodeType.name());
						if (GeneralUtils.isValidString(alternateStore)
								&& !alternateStore.equalsIgnoreCase(requestedStoreID)) {
							Element alternateNode = promisingInput.createElement("AlternateNode");
							alternateNode.setAttribute(AttributeNamesEnum.Node.name(), alternateStore);
							alternateNodes.appendChild(alternateNode);
							// Saved once for each line that lists the node;
							// prepareMockResponseForSurroundingStores reads these values back by
							// node ID.
							DataTransferUtils.saveNodeTypeInContext(env, alternateStore, storeType);
						}
					}

					promiseLine.appendChild(alternateNodes);

				}
			}
		}
	}

	@SDFComponent(flows = "BRB_PROMISING->GetAvailability")
	public Document getAvailability(YFSEnvironment env, Document promisingInput) {
		LOGGER.beginTimer("getAvailability");
		// SDD eligibility is decided before massageSourcingClassification, so it uses the
		// SourcingClassification the caller sent.
		renameRootElementAsPromise(promisingInput);
		boolean useSameDayCarrierService = isSameDayDeliveryEnabled(env, promisingInput);
		OrderDataAPIUtils orderDataUtils = new OrderDataAPIUtils();
		promisingInput = orderDataUtils.massageSourcingClassification(env, promisingInput);
		Document promisingOutput = handlePromisingCall(env, promisingInput, CallServiceEnum.FindInventoryService.name(),
				useSameDayCarrierService);

		// Adds delivery options to SDD lines and must come first, because appendSlotDataToSddLines
		// stamps slot times on those same options.
		appendDeliveryOptionsToSddLines(env, promisingOutput);
		appendSlotDataToSddLines(env, promisingOutput);

		LOGGER.endTimer("getAvailability");
		return promisingOutput;
	}

	/**
	 * Reservation path: no sourcing classification massaging, and the three-argument
	 * handlePromisingCall passes true for the SDD carrier flag.
	 */
	@SDFComponent(flows = "BRB_PROMISING->CreateReservation")
	public Document reserveAvailableInventory(YFSEnvironment env, Document reserveAvailableInventoryInput) {
		LOGGER.beginTimer("reserveAvailableInventory");
		renameRootElementAsPromise(reserveAvailableInventoryInput);
		Document promisingOutput = handlePromisingCall(env, reserveAvailableInventoryInput,
				CallServiceEnum.ReserveAvailableInventoryService.name());
		LOGGER.endTimer("reserveAvailableInventory");
		return promisingOutput;
	}

	/**
	 * Determines whether Same Day Delivery can be made in requested location.
	 */
	private boolean isSameDayDeliveryEnabled(YFSEnvironment env, Document promisingInput) {
		String sourcingClassification = GeneralUtils.extractAttribute(promisingInput,
				"/Promise/@SourcingClassification");
		String sddCountryKey = SDD_PREFIX + sourcingClassification.toUpperCase();
		String sddCitiesKey = getProperty(sddCountryKey);
		boolean isSameDayDeliveryEnabled = false;
		// No property for the classification means SDD is off for the request.
		if (GeneralUtils.isValidString(sddCitiesKey)) {
			Set<String> cities = Sets.newHashSet(getProperty(sddCitiesKey).split(","));
			List<String> citiesFromMultipartProperties = getMultipartProperty(sddCitiesKey);
			if (GeneralUtils.isValidList(citiesFromMultipartProperties)) {
				citiesFromMultipartProperties
						.forEach(citiesString -> cities.addAll(Arrays.asList(citiesString.split(","))));
			}
			isSameDayDeliveryEnabled = isSameDayDeliveryEnabled(env, cities, promisingInput);
		}
		LOGGER.verbose(String.format("Is same Day Delivery enabled: %s", isSameDayDeliveryEnabled));
		return isSameDayDeliveryEnabled;
	}

	/**
	 * For a US ship-to address the zip code must also be in the configured SDD-eligible US set;
	 * elsewhere city membership alone decides. Both checks are exact, case-sensitive string
	 * matches.
	 */
	private boolean isSameDayDeliveryEnabled(YFSEnvironment env, Set<String> cities, Document promisingInput) {
		String country = GeneralUtils.extractAttribute(promisingInput, "/Promise/ShipToAddress/@Country");
		String currentCity = GeneralUtils.extractAttribute(promisingInput, "/Promise/ShipToAddress/@City");
		String zipCode = GeneralUtils.extractAttribute(promisingInput, "/Promise/ShipToAddress/@ZipCode");
		String enterpriseCode = promisingInput.getDocumentElement()
				.getAttribute(AttributeNamesEnum.EnterpriseCode.name());

		// Locale.US.getCountry() is the two-letter code US, so Country must be exactly that code.
		if (Locale.US.getCountry().equals(country)) {
			Set<String> sddEligibleZipCodesInUS =
					new CommonCodeAPIUtils().getSDDEligibleZipCodeInUS(env, enterpriseCode);
			return cities.contains(currentCity) && sddEligibleZipCodesInUS.contains(zipCode);
		}

		return cities.contains(currentCity);
	}

	/**
	 * Checks all the conditions (pre) and calls {@link #invokeService} after
	 * which some processing of results may happen (post).
	 */
	private Document handlePromisingCall(YFSEnvironment env, Document promisingInput, String promisingAPIName) {
		// This overload always passes true as the flag handed to populateFulfillmentType on the
		// first HD attempt.
		return handlePromisingCall(env, promisingInput, promisingAPIName, true);
	}

	/**
	 * Checks all the conditions (pre) and calls {@link #invokeService} after
	 * which some processing of results may happen (post).
	 */
	private Document handlePromisingCall(YFSEnvironment env, Document promisingInput, String promisingAPIName,
			boolean useSameDayCarrierService) {
		LOGGER.beginTimer("handlePromisingCall");
		if (LOGGER.isVerboseEnabled()) {
			LOGGER.debug("handlePromisingCall :" + GeneralUtils.convertDocToString(promisingInput));
		}

		Element promiseElement = promisingInput.getDocumentElement();
		String orderSourcingClassification = promiseElement
				.getAttribute(AttributeNamesEnum.SourcingClassification.name());
		String enterpriseCode = promiseElement.getAttribute(AttributeNamesEnum.EnterpriseCode.name());
		// The enterprise code falls back to OrganizationCode and then to a literal from
		// LiteralValuesEnum, so it is never empty below.
		if (!GeneralUtils.isValidString(enterpriseCode)) {
			enterpriseCode = promiseElement.getAttribute(AttributeNamesEnum.OrganizationCode.name());
		}
		if (!GeneralUtils.isValidString(enterpriseCode)) {
			enterpriseCode = LiteralValuesEnum.Zenvenia.name();
		}

		NodeList promiseLines = GeneralUtils.extractNodes(promisingInput, "/Promise/PromiseLines/PromiseLine");
		Document promisingOutput = null;
		// Read once over all lines; a non-empty result counts as a carrier service chosen for the
		// whole request.
		String carrierServiceCode = GeneralUtils.extractAttribute(promisingInput, "/Promise/PromiseLines/PromiseLine/@CarrierServiceCode");
		// True when any line has LineType HD.
		boolean isHomeDelivery = GeneralUtils.evaluateBoolean(promisingInput,
				String.format("/Promise/PromiseLines/PromiseLine/@LineType='%s'", LineTypeEnum.HD.name()));
		boolean hasSelectedCarrierService = GeneralUtils.isValidString(carrierServiceCode);
		boolean retryNoCarrierServiceFailure = false;
		Document promisingInputForRetry = null;

		// First attempt for HD requests without a carrier service: fulfillment types are populated
		// with the SDD flag and the service is called once. If any line comes back unavailable, a
		// second input holding only those lines is built for the retry below.
		if (isHomeDelivery && !hasSelectedCarrierService) {
			for (int i = 0; i < promiseLines.getLength(); i++) {
				Element promiseLine = (Element) promiseLines.item(i);
				PromisingAPIUtils.populateFulfillmentType(env, promiseLine, enterpriseCode, useSameDayCarrierService);
			}

			LOGGER.info(String.format("Attempting Find Inventory call with SameDay Carrier Service as a first choice because there is no CarrierServiceCode provided: %s", carrierServiceCode));

			promisingOutput = invokeService(env, promisingAPIName, promisingInput);

			// See hasUnavailablePromiseLines for the two conditions that count as unavailable.
			boolean anyProductNotAvailable = hasUnavailablePromiseLines(promisingOutput);
			if (anyProductNotAvailable) {
				LOGGER.info(
						"One or few products not available for same day delivery; "
								+ "will retry availability with standard delivery carrier service code.");
				retryNoCarrierServiceFailure = true;
				promisingInputForRetry = buildRetryPromiseInput(promisingInput, promisingOutput);
			}

		}

		// Runs for non-HD requests, for requests with a carrier service, and as the retry. In the
		// retry, only the short lines are pre-processed and then replace their counterparts in
		// promisingInput, so the second call sends every line again and its output replaces the
		// first one entirely.
		if (!isHomeDelivery || hasSelectedCarrierService || retryNoCarrierServiceFailure) {
			NodeList promiseLinesForPreProcess = promisingInputForRetry != null ?
					GeneralUtils.extractNodes(promisingInputForRetry, "/Promise/PromiseLines/PromiseLine") :
					promiseLines;

			// The NodeList comes from promisingInputForRetry when it exists, so these changes are
			// made on the retry copy before it is moved into promisingInput.
			preProcessPromisingInput(env, promiseLinesForPreProcess, enterpriseCode, orderSourcingClassification);

			updatePromisingInputWithPromiseLinesForRetry(promisingInput, promisingInputForRetry,
					promiseLinesForPreProcess);

			promisingOutput = invokeService(env, promisingAPIName, promisingInput);
		}

		// Runs on every call, including reservations; it adds a further service call only when the
		// output has SDD lines with real assignments.
		enrichSddPromiseLinesWithProcurementDataIfAvailable(env, promisingInput, promisingOutput, promisingAPIName);

		// Delivery dates are requested only when some line is HD or flagged legacy; see
		// isDeliveryDateCalculationRequired.
		if (isDeliveryDateCalculationRequired(promisingInput)) {
			promisingOutput = massageFindInventoryOutput(env, enterpriseCode, promisingOutput);
		}

		// Runs last, after delivery dates have been attached, so those attachments sit on
		// assignments that this step may fold into the SDD node's assignment or delete.
		mergeSddPromiseLinesAssignmentData(env, promisingOutput);

		LOGGER.endTimer("handlePromisingCall");
		return promisingOutput;
	}

	/**
	 * SDD promise lines that have non-empty assignments are sent to the promising
	 * service again as HD lines. If the new response has procurement data, it is
	 * merged into the original promising output document.
	 */
	private void enrichSddPromiseLinesWithProcurementDataIfAvailable(YFSEnvironment env, Document promisingInput,
			Document promisingOutput, String promisingAPIName) {
		// The copy keeps the header, ship-to data and other children, but no lines; lines are
		// re-added below as needed.
		Document promiseInputForRetry = (Document) promisingInput.cloneNode(true);
		GeneralUtils.removeMatchingLines(promiseInputForRetry, "/Promise/PromiseLines/PromiseLine");

		// SDD lines with at least one assignment lacking EmptyAssignmentReason, meaning the
		// service did assign stock for them.
		NodeList notEmptySddPromiseLines = GeneralUtils.extractNodes(promisingOutput, String.format(
				"/Promise/SuggestedOption/Option/PromiseLines/PromiseLine[@FulfillmentType='%s' and Assignments/Assignment[not(@EmptyAssignmentReason)]]",
				FulfillmentTypeEnum.SDD.name()));

		if (GeneralUtils.isValidNodeList(notEmptySddPromiseLines)) {
			// A set, so a LineId that appears on more than one matching output line is re-sent
			// only once.
			Set<String> lineIds = new HashSet<>();
			for (int i = 0; i < notEmptySddPromiseLines.getLength(); i++) {
				Element promiseLine = (Element) notEmptySddPromiseLines.item(i);
				String lineId = promiseLine.getAttribute(AttributeNamesEnum.LineId.name());
				lineIds.add(lineId);
			}

			Node promiseLinesNode = GeneralUtils.extractNode(promiseInputForRetry, "/Promise/PromiseLines");
			for (String lineId : lineIds) {
				Element matchingPromiseLine = (Element) GeneralUtils.extractNode(promisingInput,
						String.format("/Promise/PromiseLines/PromiseLine[@LineId='%s']", lineId)).cloneNode(true);
				// The copies are forced to HD so the second call is answered as ordinary home
				// delivery; the original input lines are left unchanged.
				matchingPromiseLine.setAttribute(AttributeNamesEnum.FulfillmentType.name(), FulfillmentTypeEnum.HD.name());

				promiseLinesNode.appendChild(promiseLinesNode.getOwnerDocument().importNode(matchingPromiseLine, true));
			}

			// One extra service call covers all such lines; only its lines that contain a
			// Procurement are merged back.
			Document newPromisingOutput = invokeService(env, promisingAPIName, promiseInputForRetry);

			// merging new data to original document
			NodeList promiseLines = GeneralUtils.extractNodes(newPromisingOutput,
					"/Promise/SuggestedOption/Option/PromiseLines/PromiseLine");

			if (promiseLines != null) {
				for (int i = 0; i < promiseLines.getLength(); i++) {
					Element promiseLine = (Element) promiseLines.item(i);
					boolean isPromiseLineWithProcurement = GeneralUtils.evaluateBoolean(promiseLine,
							"./Assignments/Assignment/Procurements/Procurement");
					if (isPromiseLineWithProcurement) {
						mergeNewPromiseDataIntoOutput(promisingOutput, newPromisingOutput, promiseLine);

					}
				}

			}
		}
	}

	/**
	 * Merges one line's data from the extra HD call into the main output. Assignments are added
	 * unless one with the same ShipNode exists, and Interactions unless one with the same Node
	 * exists. All interactions are then renumbered 1 to n in document order, with each output
	 * assignment at a matching ship node taking the new number. Inventory supply Node entries are
	 * merged the same way, without updating the record count.
	 */
	private void mergeNewPromiseDataIntoOutput(Document promisingOutput, Document newPromisingOutput,
			Element promiseLine) {
		// root level data
		String lineId = promiseLine.getAttribute(AttributeNamesEnum.LineId.name());

		// merging Assignment data
		NodeList newAssignments = GeneralUtils.extractNodes(newPromisingOutput, String.format(
				"/Promise/SuggestedOption/Option/PromiseLines/PromiseLine[@LineId='%s']/Assignments/Assignment",
				lineId));
		Element assignments = (Element) GeneralUtils.extractNode(promisingOutput, String.format(
				"/Promise/SuggestedOption/Option/PromiseLines/PromiseLine[@LineId='%s']/Assignments", lineId));
		appendChildrenToNode(assignments, newAssignments, "ShipNode", true);

		// merging Interactions data
		NodeList newInteractions = GeneralUtils
				.extractNodes(newPromisingOutput,
						"/Promise/SuggestedOption/Option/Interactions/Interaction");
		Element interactions = (Element) GeneralUtils.extractNode(promisingOutput,
				"/Promise/SuggestedOption/Option/Interactions");
		appendChildrenToNode(interactions, newInteractions, "Node", true);

		// update InteractionNo in Assignment data
		Map<String, String> shipNodesToInteractionsMap = new HashMap<>();
		// Example: existing interactions for nodes A and B plus a new one for C become numbers 1,
		// 2 and 3, and the line's assignment with ShipNode C is given InteractionNo 3.
		for (int j = 0; j < interactions.getChildNodes().getLength(); j++) {
			Element interaction = (Element) interactions.getChildNodes().item(j);
			interaction.setAttribute(AttributeNamesEnum.InteractionNo.name(), String.valueOf(j + 1));
			String shipNode = GeneralUtils.extractAttribute(interaction, "./ShipNode/@ShipNode");
			shipNodesToInteractionsMap.put(interaction.getAttribute(AttributeNamesEnum.InteractionNo.name()), shipNode);
		}
		for (Map.Entry<String, String> entry : shipNodesToInteractionsMap.entrySet()) {
			// Only assignments under this line's Assignments are renumbered; assignments of other
			// lines keep their old InteractionNo.
			Element assignment = (Element) GeneralUtils
					.extractNode(assignments, String.format("./Assignment[@ShipNode='%s']", entry.getValue()));
			if (assignment != null) {
				assignment.setAttribute(AttributeNamesEnum.InteractionNo.name(), entry.getKey());
			}
		}

		// merging InventorySupplies data
		NodeList newItemNodesNodes = GeneralUtils.extractNodes(newPromisingOutput,
				String.format("/Promise/InventorySupplies/Items/Item[@LineId='%s']/Nodes/Node", lineId));
		Element itemNodesNode = (Element) GeneralUtils.extractNode(promisingOutput,
				String.format("/Promise/InventorySupplies/Items/Item[@LineId='%s']/Nodes", lineId));
		appendChildrenToNode(itemNodesNode, newItemNodesNodes, "Node", false);
	}

	/**
	 * Takes assignment data from non-SDD ship node, i.e. FC, and places it into SDD one.
	 * Basically we create a promise line which would have assignment data from FC, but the fulfillment type
	 * of it would be SDD.
	 */
	private void mergeSddPromiseLinesAssignmentData(YFSEnvironment env, Document promisingOutput) {

		NodeList promiseLines = GeneralUtils.extractNodes(promisingOutput,
				String.format("/Promise/SuggestedOption/Option/PromiseLines/PromiseLine[@FulfillmentType='%s']",
						FulfillmentTypeEnum.SDD.name()));

		if (GeneralUtils.isValidNodeList(promiseLines)) {
			CommonCodeAPIUtils commonCodeUtils = new CommonCodeAPIUtils();
			String city = GeneralUtils.extractAttribute(promisingOutput,
					"/Promise/SuggestedOption/Option/Interactions/Interaction/PersonInfoShipTo/@City");
			String enterpriseCode = promisingOutput.getDocumentElement()
					.getAttribute(AttributeNamesEnum.EnterpriseCode.name());
			// The city comes from the first interaction's address and applies to every SDD line in
			// the output.
			String shipNode = commonCodeUtils.getSDDShipNodeByCity(env, enterpriseCode, city);
			for (int i = 0; i < promiseLines.getLength(); i++) {
				Element promiseLine = (Element) promiseLines.item(i);
				boolean isPromiseLineWithProcurement = GeneralUtils.evaluateBoolean(promiseLine,
						"./Assignments/Assignment/Procurements/Procurement");
				if (isPromiseLineWithProcurement) {
					Node assignmentsNode = GeneralUtils.extractNode(promiseLine, "./Assignments");

					Node assignmentNodeToUpdate = GeneralUtils.extractNode(promiseLine,
							String.format("./Assignments/Assignment[@ShipNode='%s']", shipNode));

					NodeList newAssignments = GeneralUtils.extractNodes(promiseLine,
							String.format("./Assignments/Assignment[@ShipNode!='%s']", shipNode));

					Node procurementNodeToUpdate = GeneralUtils.extractNode(assignmentNodeToUpdate, "./Procurements");

					Node deliveryOptionsNodeToUpdate = GeneralUtils.extractNode(assignmentNodeToUpdate, "./DeliveryOptions");

					// Lines with no assignment at the SDD node, or with no assignments elsewhere,
					// are left as they are.
					if (assignmentNodeToUpdate != null && GeneralUtils.isValidNodeList(newAssignments)) {
						for (int j = 0; j < newAssignments.getLength(); j++) {
							Node assignment = newAssignments.item(j);

							NodeList procurementNodes = GeneralUtils.extractNodes(assignment,
									"./Procurements/Procurement");
							// Procurements are copied only when the SDD assignment already has a
							// Procurements element; the same holds for DeliveryOptions below.
							if (procurementNodeToUpdate != null && GeneralUtils.isValidNodeList(procurementNodes)) {
								for (int k = 0; k < procurementNodes.getLength(); k++) {
									procurementNodeToUpdate
											.appendChild(promisingOutput.importNode(procurementNodes.item(k), true));
								}
							}

							NodeList deliveryOptions = GeneralUtils.extractNodes(assignment,
									"./DeliveryOptions/DeliveryOption");
							if (deliveryOptionsNodeToUpdate != null && GeneralUtils.isValidNodeList(deliveryOptions)) {
								for (int k = 0; k < deliveryOptions.getLength(); k++) {
									Element deliveryOption = (Element) deliveryOptions.item(k);
									String carrierServiceCode = deliveryOption.
											getAttribute(AttributeNamesEnum.CarrierServiceCode.name());
									// A delivery option is skipped when the SDD assignment already
									// has one with the same carrier service code. Example:
									// existing codes X, incoming X and Y, adds only Y.
									boolean isDeliveryOptionAdded = GeneralUtils.evaluateBoolean(
											deliveryOptionsNodeToUpdate,
											String.format("./DeliveryOption[@%s='%s']",
													AttributeNamesEnum.CarrierServiceCode.name(), carrierServiceCode));
									if (!isDeliveryOptionAdded) {
										deliveryOptionsNodeToUpdate
												.appendChild(promisingOutput.importNode(deliveryOption, true));
									}
								}
							}
						}

						// The other assignments are deleted even when nothing could be copied
						// because the SDD assignment lacked a container element.
						GeneralUtils.removeMatchingLines((Element) assignmentsNode,
								String.format("./Assignment[@ShipNode!='%s']", shipNode));
					}
				}
			}
		}
	}

	/**
	 * Imports each child unless the target already has a child with the same tag and the same
	 * value of the given attribute. Optionally sets TotalNumberOfRecords to the target's child
	 * node count, which includes any text nodes. A null target or an empty list does nothing, not
	 * even the count update. Example: existing ShipNode A plus incoming A and B adds only B and
	 * sets the count to 2.
	 */
	private void appendChildrenToNode(Element node, NodeList childrenList, String shipNodeAttributeName,
			boolean shouldUpdateTotalNumber) {

		if (node != null && GeneralUtils.isValidNodeList(childrenList)) {
			for (int i = 0; i < childrenList.getLength(); i++) {
				Element childToImport = (Element) childrenList.item(i);

				String shipNode = childToImport.getAttribute(shipNodeAttributeName);
				boolean nodeExists = GeneralUtils.evaluateBoolean(node,
						String.format("./%s[@%s='%s']", childToImport.getTagName(), shipNodeAttributeName, shipNode));
				if (!nodeExists) {
					node.appendChild(node.getOwnerDocument().importNode(childToImport, true));
				}
			}

			if (shouldUpdateTotalNumber) {
				node.setAttribute(AttributeNamesEnum.TotalNumberOfRecords.name(),
						String.valueOf(node.getChildNodes().getLength()));
			}
		}
	}

	private void updatePromisingInputWithPromiseLinesForRetry(Document promisingInput, Document promisingInputForRetry,
			NodeList promiseLinesForPreProcess) {
		if (promisingInputForRetry != null) {
			for (int i = 0; i < promiseLinesForPreProcess.getLength(); i++) {
				Element promiseLine = (Element) promiseLinesForPreProcess.item(i);
				String lineId = promiseLine.getAttribute(AttributeNamesEnum.LineId.name());
				GeneralUtils.removeMatchingLines(promisingInput, String
						.format("/Promise/PromiseLines/PromiseLine[@LineId='%s']", lineId));
			}

			Node promiseLinesNode = GeneralUtils.extractNode(promisingInput, "/Promise/PromiseLines");
			for (int i = 0; i < promiseLinesForPreProcess.getLength(); i++) {
				promiseLinesNode.appendChild(promiseLinesNode.getOwnerDocument()
						.importNode(promiseLinesForPreProcess.item(i), true));
			}
		}
	}

	/**
	 * The retry input is a full copy of the request whose lines are replaced by the input lines
	 * matching the unavailable LineIds. LineIds without an input line are logged and skipped. The
	 * lines are added in the set's iteration order, not their input order.
	 */
	private Document buildRetryPromiseInput(Document promisingInput, Document promisingOutput) {
		Document promisingInputForRetry = (Document) promisingInput.cloneNode(true);
		NodeList notEnoughProductChoicesLines = fetchUnavailablePromiseLines(promisingOutput);
		Set<Node> promiseLinesToRetry = new HashSet<>();
		for (int i = 0; i < notEnoughProductChoicesLines.getLength(); i++) {
			Element notEnoughProductChoicesLine = (Element) notEnoughProductChoicesLines.item(i);
			String lineId = notEnoughProductChoicesLine.getAttribute(AttributeNamesEnum.LineId.name());
			Element correspondingPromiseLine = (Element) GeneralUtils.extractNode(promisingInput,
					String.format("/Promise/PromiseLines/PromiseLine[@LineId='%s']", lineId));
			if (correspondingPromiseLine != null) {
				promiseLinesToRetry.add(correspondingPromiseLine);
			} else {
				LOGGER.warn(String.format("PromiseLine with LineId=%s have not been found. Promising output is \n %s",
						lineId, GeneralUtils.convertDocToString(promisingOutput)));
			}
		}

		Node promiseLinesNode = GeneralUtils.extractNode(promisingInputForRetry, "/Promise/PromiseLines");
		// All lines are removed so that only the unavailable ones are sent in the retry.
		GeneralUtils.removeMatchingLines((Element) promiseLinesNode, "./PromiseLine"); // clear all promise lines to be added later

		for (Node promiseLineToRetry : promiseLinesToRetry) {
			promiseLinesNode.appendChild(promisingInputForRetry.importNode(promiseLineToRetry, true));
		}

		return promisingInputForRetry;
	}

	/**
	 * Prefers option lines where an assignment has EmptyAssignmentReason
	 * NOT_ENOUGH_PRODUCT_CHOICES and falls back to the UnavailableLines list only when none match.
	 * If both are empty, the retry input built from this list has no lines.
	 */
	private NodeList fetchUnavailablePromiseLines(Document promisingOutput) {
		NodeList unavailablePromiseLines = GeneralUtils.extractNodes(promisingOutput,
				"/Promise/SuggestedOption/Option/PromiseLines/PromiseLine[Assignments/Assignment[@EmptyAssignmentReason='NOT_ENOUGH_PRODUCT_CHOICES']]");
		if (!GeneralUtils.isValidNodeList(unavailablePromiseLines)) {
			unavailablePromiseLines = GeneralUtils.extractNodes(promisingOutput,
					"/Promise/SuggestedOption/UnavailableLines/UnavailableLine");
		}

		return unavailablePromiseLines;
	}

	/**
	 * For each SDD line: finds the interaction matching its first assignment's InteractionNo,
	 * checks available inventory for just that line at that ship-to address, and drops a same-day
	 * option not dated today. It then adds delivery options from each node holding inventory, and
	 * finally moves next-day option dates for lines that have a procurement.
	 */
	private void appendDeliveryOptionsToSddLines(YFSEnvironment env, Document promisingOutput) {
		NodeList promiseLines = GeneralUtils.extractNodes(promisingOutput,
				String.format("/Promise/SuggestedOption/Option/PromiseLines/PromiseLine[@FulfillmentType='%s']",
						FulfillmentTypeEnum.SDD.name()));
		Node interactions = GeneralUtils
				.extractNode(promisingOutput, "/Promise/SuggestedOption/Option/Interactions");
		CommonCodeAPIUtils commonCodeAPIUtils = new CommonCodeAPIUtils();
		String enterpriseCode = GeneralUtils.extractAttribute(promisingOutput, "/Promise/@EnterpriseCode");
		String organizationCode = GeneralUtils.extractAttribute(promisingOutput, "/Promise/@OrganizationCode");
		String sourcingClassification = GeneralUtils.extractAttribute(promisingOutput,
				"/Promise/@SourcingClassification");
		// Both SKUs are looked up by the output's OrganizationCode, whereas the inventory check
		// uses EnterpriseCode and OrganizationCode separately.
		String sameDayDeliveryServiceSku = commonCodeAPIUtils.getSameDayDeliveryServiceSKU(env, organizationCode);
		String nextDayDeliveryServiceSku = commonCodeAPIUtils.getNextDayDeliveryServiceSKU(env, organizationCode);

		if (promiseLines != null) {
			for (int i = 0; i < promiseLines.getLength(); i++) {
				Element promiseLine = (Element) promiseLines.item(i);
				String interactionNo = GeneralUtils.extractAttribute(promiseLine, "./Assignments/Assignment/@InteractionNo");
				Element interaction = (Element) GeneralUtils.extractNode(interactions,
						String.format("./Interaction[@InteractionNo='%s']", interactionNo));

				Document availableInventoryOutput = fetchAvailableInventories(env, enterpriseCode, organizationCode,
						sourcingClassification, promiseLine, interaction);

				NodeList inventoryPromiseLines = GeneralUtils.extractNodes(availableInventoryOutput,
						"/Promise/PromiseLines/PromiseLine");
				// The date filter runs before new options are fetched, so options added by
				// fetchDeliveryOptions are not filtered by date.
				filterOutSddDeliveryOptionsWithWrongDate(promiseLine, sameDayDeliveryServiceSku);

				if (inventoryPromiseLines != null) {
					for (int j = 0; j < inventoryPromiseLines.getLength(); j++) {
						Element inventoryPromiseLine = (Element) inventoryPromiseLines.item(j);
						NodeList inventories = GeneralUtils.extractNodes(inventoryPromiseLine, "./Availability/AvailableInventory/ShipNodeAvailableInventory/Inventory");
						if (inventories != null) {
							fetchDeliveryOptions(env, enterpriseCode, organizationCode, inventories, promisingOutput, promiseLine, interaction);
						}
					}
				}

				// Runs after the new options have been added, so next-day options from either
				// source are moved.
				massageNextDayDeliveryOptionDatesFromPromiseLineWithProcurement(promiseLine, nextDayDeliveryServiceSku);
			}
		}
	}

	/**
	 * Only the first option carrying the same-day SKU is checked. It is removed unless its
	 * ExpectedDeliveryDateFrom falls on today's calendar date, as DateUtils.isSameDay compares in
	 * the JVM's default time zone. An unparsable date keeps the option and logs the failure.
	 */
	private void filterOutSddDeliveryOptionsWithWrongDate(Element promiseLine, String sameDayDeliveryServiceSku) {

		Element sameDayDeliveryOption = (Element) GeneralUtils.extractNode(promiseLine,
				String.format("./Assignments/Assignment/DeliveryOptions/DeliveryOption" +
						"[@CarrierServiceCode='%s']", sameDayDeliveryServiceSku));

		if (sameDayDeliveryOption != null) {
			String expectedDeliveryDateFromString = sameDayDeliveryOption
					.getAttribute(AttributeNamesEnum.ExpectedDeliveryDateFrom.name());
			Date expectedDeliveryDateFrom;
			try {
				expectedDeliveryDateFrom = GeneralUtils.convertToDate(expectedDeliveryDateFromString);
			} catch (ParseException e) {
				LOGGER.error(String.format("ExpectedDeliveryDateFrom value [%s] could not be parsed. " +
								"Delivery option \n %s \n will remain in the output.",
						expectedDeliveryDateFromString,
						GeneralUtils.convertNodeToString(sameDayDeliveryOption)),
						e);
				return;
			}

			if (!DateUtils.isSameDay(expectedDeliveryDateFrom, new Date())) {
				sameDayDeliveryOption.getParentNode().removeChild(sameDayDeliveryOption);
			}
		}

	}

	private boolean hasUnavailablePromiseLines(Document promisingOutput) {
		// True when the option is flagged HasAnyUnavailableQty Y, or when any UnavailableLine
		// exists.
		return GeneralUtils.evaluateBoolean(promisingOutput, "/Promise/SuggestedOption/Option/@HasAnyUnavailableQty='Y'")
				|| GeneralUtils.evaluateBoolean(promisingOutput, "/Promise/SuggestedOption/UnavailableLines/UnavailableLine");
	}

	/**
	 * Builds a one-line Promise from the line's item, quantity, LineId, delivery method and unit
	 * of measure, using the interaction's ship-to address. The serialized PersonInfoShipTo has
	 * both its start and end tag names changed to ShipToAddress, and the regex strips any XML
	 * declaration so the fragment can sit inside the template. Example: a declaration followed by
	 * PersonInfoShipTo City='X' becomes a bare ShipToAddress element with City='X'.
	 */
	private Document fetchAvailableInventories(YFSEnvironment env,
			String enterpriseCode,
			String organizationCode,
			String sourcingClassification,
			Element promiseLine,
			Element interaction) {
		String itemId = promiseLine.getAttribute(AttributeNamesEnum.ItemID.name());
		String requiredQty = promiseLine.getAttribute(AttributeNamesEnum.RequiredQty.name());
		String lineId = promiseLine.getAttribute(AttributeNamesEnum.LineId.name());
		String deliveryMethod = promiseLine.getAttribute(AttributeNamesEnum.DeliveryMethod.name());
		String unitOfMeasure = promiseLine.getAttribute(AttributeNamesEnum.UnitOfMeasure.name());
		Node personInfoShipTo = GeneralUtils.extractNode(interaction, "./PersonInfoShipTo");
		String personInfoShipToString = GeneralUtils.convertNodeToString(personInfoShipTo);
		String shipToAddressString = personInfoShipToString
				.replace("PersonInfoShipTo", "ShipToAddress").replaceAll("(<\\?[^<]*\\?>)?", "");
		String promiseInput = String.format(PROMISE_LINE_INPUT_TEMPLATE, organizationCode, enterpriseCode,
				sourcingClassification, shipToAddressString, itemId, requiredQty, lineId, deliveryMethod,
				unitOfMeasure);
		Document availableInventoryOutput = invokeAPI(env, CallAPIEnum.getAvailableInventory.name(),
				GeneralUtils.convertToDocument(promiseInput));
		return availableInventoryOutput;
	}

	/**
	 * One getShipNodeList call per inventory entry. HUB nodes get their delivery options added at
	 * once, in inventory order; other nodes are collected and handled after all hubs. Because an
	 * option is skipped when its carrier service code is already on the line, a hub's option takes
	 * precedence over a non-hub option with the same code. Non-hub nodes are handled in set
	 * iteration order, not inventory order.
	 */
	private void fetchDeliveryOptions(YFSEnvironment env, String enterpriseCode, String organizationCode,
			NodeList inventories, Document promisingOutput, Element promiseLine, Element interaction) {
		Set<Document> shipNodeDetailsSet = new HashSet<>();
		for (int k = 0; k < inventories.getLength(); k++) {
			Element inventory = (Element) inventories.item(k);
			String shipNode = inventory.getAttribute(AttributeNamesEnum.Node.name());

			// hub nodes are handled right away, the other nodes afterwards
			Document shipNodeOutput = invokeAPI(env, CallAPIEnum.getShipNodeList.name(),
					GeneralUtils.convertToDocument(String.format(SHIP_NODE_INPUT_TEMPLATE, shipNode)),
					GeneralUtils.convertToDocument(SHIP_NODE_OUTPUT_TEMPLATE));

			boolean isHubNode = GeneralUtils.evaluateBoolean(shipNodeOutput,
					String.format("/ShipNodeList/ShipNode[@NodeType='%s']", "HUB"));

			if (isHubNode) {
				appendDeliveryOptionsForNode(env, enterpriseCode, organizationCode, promisingOutput, promiseLine,
						interaction, shipNodeOutput);
			} else {
				shipNodeDetailsSet.add(shipNodeOutput);
			}
		}

		for (Document shipNode : shipNodeDetailsSet) {
			appendDeliveryOptionsForNode(env, enterpriseCode, organizationCode, promisingOutput, promiseLine,
					interaction, shipNode);
		}
	}

	/**
	 * Builds a delivery unit for one node, asks for delivery options, makes sure the line has a
	 * DeliveryOptions element, and adds each returned option whose carrier service code the line
	 * does not already have.
	 */
	private void appendDeliveryOptionsForNode(YFSEnvironment env, String enterpriseCode, String organizationCode,
			Document promisingOutput, Element promiseLine, Element interaction, Document shipNode) {
		Document deliveryUnit = createDeliveryUnitDocument(env, promisingOutput, promiseLine, interaction,
				enterpriseCode, organizationCode, GeneralUtils.extractNode(shipNode, "/ShipNodeList/ShipNode"));
		Document getDeliveryOptionsOutput = new PromisingAPIUtils().getDeliveryDate(env, deliveryUnit);
		NodeList deliveryOptions = GeneralUtils.extractNodes(getDeliveryOptionsOutput,
				"/GetDeliveryOptionsOutput/DeliveryOptions/DeliveryOption");

		// Read fresh on each call, so options added for an earlier node count as existing here.
		NodeList promiseLineDeliveryOptions = GeneralUtils.extractNodes(promiseLine,
				"./Assignments/Assignment/DeliveryOptions/DeliveryOption");
		Node promiseLineDeliveryOptionsNode = GeneralUtils.extractNode(promiseLine,
				"./Assignments/Assignment/DeliveryOptions");

		// create delivery options if not present
		if (promiseLineDeliveryOptionsNode == null) {
			promiseLineDeliveryOptionsNode = promisingOutput.createElement("DeliveryOptions");
			NodeList assignments = GeneralUtils.extractNodes(promiseLine, "./Assignments/Assignment");
			for (int i = 0; i < assignments.getLength(); i++) {
				assignments.item(i).appendChild(promiseLineDeliveryOptionsNode);
			}
		}

		if (deliveryOptions != null) {
			for (int l = 0; l < deliveryOptions.getLength(); l++) {
				Element option = (Element) deliveryOptions.item(l);
				processDeliveryOption(promiseLineDeliveryOptions, promiseLineDeliveryOptionsNode, option);
			}
		}
	}

	/**
	 * Adds the option only when none of the line's existing options has the same
	 * CarrierServiceCode. Example: existing X, returned X then Y: only Y is imported.
	 */
	private void processDeliveryOption(NodeList promiseLineDeliveryOptions, Node promiseLineDeliveryOptionsNode,
			Element option) {
		boolean optionExists = false;
		if (promiseLineDeliveryOptions != null) {
			for (int m = 0; m < promiseLineDeliveryOptions.getLength(); m++) {
				Element plDeliveryOption = (Element) promiseLineDeliveryOptions.item(m);
				String promiseLineCarrierServiceCode = plDeliveryOption.getAttribute(AttributeNamesEnum.CarrierServiceCode.name());
				String deliveryOptionCarrierServiceCode = option.getAttribute(AttributeNamesEnum.CarrierServiceCode.name());
				if (promiseLineCarrierServiceCode.equals(deliveryOptionCarrierServiceCode)) {
					optionExists = true;
				}
			}
		}

		if (!optionExists) {
			promiseLineDeliveryOptionsNode.appendChild(promiseLineDeliveryOptionsNode.getOwnerDocument()
					.importNode(option, true));
		}
	}

	/**
	 * For lines with a procurement, next-day options whose From or To date is not on the target
	 * day computed from the current time get both dates moved to that day. Each date keeps its own
	 * time of day and is written with a literal +00:00 suffix. Options already on that day for
	 * both dates are left alone; unparsable dates are logged and skipped.
	 */
	private void massageNextDayDeliveryOptionDatesFromPromiseLineWithProcurement(Element promiseLine,
			String nextDayDeliveryServiceSku) {
		boolean isPromiseLineWithProcurement = GeneralUtils.evaluateBoolean(promiseLine,
				"./Assignments/Assignment/Procurements/Procurement");

		if (!isPromiseLineWithProcurement) {
			return;
		}

		// next day delivery options of the line
		NodeList deliveryOptions = GeneralUtils.
				extractNodes(promiseLine,
						String.format("./Assignments/Assignment/DeliveryOptions/DeliveryOption" +
								"[@CarrierServiceCode='%s']", nextDayDeliveryServiceSku));

		if (deliveryOptions != null) {
			for (int i = 0; i < deliveryOptions.getLength(); i++) {
				// lines with procurement are delivered two days ahead, keeping the option's times
				Element deliveryOption = (Element) deliveryOptions.item(i);
				String expectedDeliveryDateFromValue = deliveryOption.
						getAttribute(AttributeNamesEnum.ExpectedDeliveryDateFrom.name());
				String expectedDeliveryDateToValue = deliveryOption.
						getAttribute(AttributeNamesEnum.ExpectedDeliveryDateTo.name());
				try {
					Date expectedDeliveryDateFrom = GeneralUtils.convertToDate(expectedDeliveryDateFromValue);
					Date expectedDeliveryDateTo = GeneralUtils.convertToDate(expectedDeliveryDateToValue);
					Date twoDaysAheadDate = GeneralUtils.getAdjustedDate(new Date(), 2, 0, 0);
					// Both dates are rewritten together when either one is off the target day.
					if (!DateUtils.isSameDay(expectedDeliveryDateFrom, twoDaysAheadDate) ||
							!DateUtils.isSameDay(expectedDeliveryDateTo, twoDaysAheadDate)) {
						String twoDaysAheadFromDate = GeneralUtils.convertDateToText(GeneralUtils
								.copyTimeValuesToDate(twoDaysAheadDate, expectedDeliveryDateFrom),
								"yyyy-MM-dd'T'HH:mm:ss+00:00");
						String twoDaysAheadToDate = GeneralUtils.convertDateToText(GeneralUtils
								.copyTimeValuesToDate(twoDaysAheadDate, expectedDeliveryDateTo),
								"yyyy-MM-dd'T'HH:mm:ss+00:00");

						deliveryOption.setAttribute(AttributeNamesEnum.ExpectedDeliveryDateFrom.name(),
								twoDaysAheadFromDate);
						deliveryOption.setAttribute(AttributeNamesEnum.ExpectedDeliveryDateTo.name(),
								twoDaysAheadToDate);
					}
				} catch (ParseException e) {
					LOGGER.warn(String.format(
							"Delivery option dates parsing failed. Passed values are: " +
									"ExpectedDeliveryDateFrom [%s], ExpectedDeliveryDateTo [%s]",
							expectedDeliveryDateFromValue,
							expectedDeliveryDateToValue), e);
				}
			}
		}
	}

	/**
	 * Builds the delivery-date request for one inventory node and one SDD line: the enterprise
	 * code, the AvailabilityCheck context and the given node's details. When the interaction has
	 * no carrier service, excluded SKU groups are added, plus the weekend SKUs for lines with a
	 * procurement. It also adds the ship-to address, one Item per distinct ItemID with its
	 * IsHazmat flag, both countries, the slot window and the delivery date from the promising
	 * output.
	 */
	private Document createDeliveryUnitDocument(YFSEnvironment env, Document promisingOutput,
			Element promiseLine, Element interaction, String enterpriseCode, String organizationCode,
			Node hubShipNode) {
		CommonCodeAPIUtils commonCodeUtils = new CommonCodeAPIUtils();
		String deliveryUnitTemplate =
				String.format("<DeliveryUnit EnterpriseCode='%s' Context='%s'/>",
						enterpriseCode, LiteralValuesEnum.AvailabilityCheck.name());
		Document deliveryUnitDocument = YFCDocument.getDocumentFor(deliveryUnitTemplate).getDocument();
		Element deliveryUnitElement = deliveryUnitDocument.getDocumentElement();

		// Items are selected by the interaction's Node and InteractionNo, not by the inventory
		// node whose details go into the request.
		String shipNode = interaction.getAttribute(AttributeNamesEnum.Node.name());
		String interactionNo = interaction.getAttribute(AttributeNamesEnum.InteractionNo.name());
		String carrierServiceCode = interaction.getAttribute(AttributeNamesEnum.CarrierServiceCode.name());
		String shipDate = interaction.getAttribute(AttributeNamesEnum.ShipDate.name());
		String deliveryDate = interaction.getAttribute(AttributeNamesEnum.DeliveryDate.name());
		if (!GeneralUtils.isValidString(carrierServiceCode)) {
			Element excludedGroupsElement = deliveryUnitDocument.createElement("ExcludedDeliveryGroups");
			deliveryUnitElement.appendChild(excludedGroupsElement);
			Document excludedDeliverySkus = commonCodeUtils.getNonDeliverySKUs(env, enterpriseCode);
			if (excludedDeliverySkus != null) {
				Element excludedDeliverySkusElement = excludedDeliverySkus.getDocumentElement();
				boolean isPromiseLineWithProcurement = GeneralUtils.evaluateBoolean(promiseLine,
						"./Assignments/Assignment/Procurements/Procurement");
				if (isPromiseLineWithProcurement) {
					// excludeCarrierServiceSkus appends to the element of the document that
					// getNonDeliverySKUs returned, before it is imported here.
					excludeCarrierServiceSkus(env, enterpriseCode, excludedDeliverySkus, excludedDeliverySkusElement);
				}
				excludedGroupsElement.appendChild(deliveryUnitDocument.importNode(excludedDeliverySkusElement, true));
			}
		}

		deliveryUnitElement.appendChild(deliveryUnitDocument.importNode(hubShipNode, true));

		Node shipTo = GeneralUtils.extractNode(interaction, "./PersonInfoShipTo");
		deliveryUnitElement.appendChild(deliveryUnitDocument.importNode(shipTo, true));

		// A set, so an item assigned on several lines at this node and interaction appears once.
		Set<String> items = new HashSet<>();
		NodeList itemsFromShipNode = GeneralUtils.extractNodes(promisingOutput,
				String.format("/Promise/SuggestedOption/Option/PromiseLines/PromiseLine/Assignments/Assignment[@ShipNode='%s' and @InteractionNo='%s']/../../@ItemID",
						shipNode, interactionNo));

		for (int i = 0; i < itemsFromShipNode.getLength(); i++) {
			String item = itemsFromShipNode.item(i).getNodeValue();
			items.add(item);
		}

		Element itemsElement = deliveryUnitDocument.createElement("Items");
		deliveryUnitElement.appendChild(itemsElement);

		MasterDataAPIUtils masterDataUtils = new MasterDataAPIUtils();
		for (String item : items) {
			Element itemElement = deliveryUnitDocument.createElement("Item");
			itemElement.setAttribute(AttributeNamesEnum.ItemID.name(), item);
			Document itemDetailsOutput = masterDataUtils.getItemListByItemID(env, item,
					LiteralValuesEnum.EACH.name(), organizationCode);
			String isHazmat = GeneralUtils.extractAttribute(itemDetailsOutput,
					"/ItemList/Item/PrimaryInformation/@IsHazmat");
			itemElement.setAttribute(AttributeNamesEnum.IsHazmat.name(), isHazmat);
			itemsElement.appendChild(itemElement);
		}

		String shipFromCountry = GeneralUtils.extractAttribute(deliveryUnitDocument,
				"/DeliveryUnit/ShipNode/ShipNodePersonInfo/@Country");
		String shipToCountry = GeneralUtils.extractAttribute(deliveryUnitDocument,
				"/DeliveryUnit/PersonInfoShipTo/@Country");

		// SlotFromDate is the interaction's ship date converted to UTC. SlotToDate comes from
		// getNextAvailableDate with the configured number of days; if anything in that step
		// throws, it falls back to the one-argument UTC conversion of the same ship date.
		String fromShipDateInUTCFormat = GeneralUtils.convertOMSDateToUTCDate(shipDate,
				"yyyy-MM-dd'T'HH:mm:ss");
		String shipDateInUTCFormat;
		try {
			Date parsedShipDate = GeneralUtils.convertToDate(shipDate);
			int noOfDaysToAddForSlotToDate =
					commonCodeUtils.getCMSGetOptionsAddDaysToSlotToDate(env, enterpriseCode);
			shipDateInUTCFormat = GeneralUtils.getNextAvailableDate(parsedShipDate,
					noOfDaysToAddForSlotToDate, 0, 1, "yyyy-MM-dd'T'HH:mm:ss");

		} catch (Exception e) {
			shipDateInUTCFormat = GeneralUtils.convertOMSDateToUTCDate(shipDate);
			LOGGER.error("Unable to convert date due to :" + e.getMessage(), e);
		}

		deliveryUnitElement.setAttribute(AttributeNamesEnum.SlotFromDate.name(), fromShipDateInUTCFormat);
		deliveryUnitElement.setAttribute(AttributeNamesEnum.SlotToDate.name(), shipDateInUTCFormat);
		deliveryUnitElement.setAttribute(AttributeNamesEnum.OMSCalculatedDeliveryDate.name(),
				deliveryDate);
		deliveryUnitElement.setAttribute(AttributeNamesEnum.ShipFromCountry.name(), shipFromCountry);
		deliveryUnitElement.setAttribute(AttributeNamesEnum.ShipToCountry.name(), shipToCountry);

		return deliveryUnitDocument;
	}

	/**
	 * For SDD lines: resolves the ship-to city's time zone (YFSException if none is configured)
	 * and takes the current time there. Each SDD-service option either gets newly computed slot
	 * times or copies those of the previous SDD option; for US ship-to a new SDD option with a
	 * ReadyBy time may be inserted at the top. The previous option is carried across lines, so
	 * later lines reuse earlier slot data.
	 */
	private void appendSlotDataToSddLines(YFSEnvironment env, Document promisingOutput) {
		NodeList promiseLines = GeneralUtils.extractNodes(promisingOutput,
				String.format("/Promise/SuggestedOption/Option/PromiseLines/PromiseLine[@FulfillmentType='%s']",
						FulfillmentTypeEnum.SDD.name()));

		if (GeneralUtils.isValidNodeList(promiseLines)) {
			String enterpriseCode = promisingOutput.getDocumentElement()
					.getAttribute(AttributeNamesEnum.EnterpriseCode.name());
			String city = GeneralUtils.extractAttribute(promisingOutput,
					"/Promise/SuggestedOption/Option/Interactions/Interaction/PersonInfoShipTo/@City");
			// The city is taken from the first interaction and serves every SDD line.
			String timeZoneId = resolveTimeZone(city);
			Date currentZonedDateTime = GeneralUtils.getCurrentDateAtZone(timeZoneId);
			CommonCodeAPIUtils commonCodeAPIUtils = new CommonCodeAPIUtils();
			String sddCarrierServiceCode = commonCodeAPIUtils.getSameDayDeliveryServiceSKU(env, enterpriseCode);

			LOGGER.verbose(String.format("Resolved time zone for city [%s] is [%s].", city, timeZoneId));
			LOGGER.verbose(String.format("Current date time at time zone [%s] is [%s]", timeZoneId,
					GeneralUtils.getFormattedDate(currentZonedDateTime)));

			// keeps stamped slot times to propagate it to US delivery option
			// but also useful for multiple line scenario, so that the slot data is consistent across lines
			Element previousDeliveryOption = null;

			for (int i = 0; i < promiseLines.getLength(); i++) {
				Element promiseLine = (Element) promiseLines.item(i);
				NodeList deliveryOptions = GeneralUtils.extractNodes(promiseLine,
						"./Assignments/Assignment/DeliveryOptions/DeliveryOption");
				OrganizationHierarchyInfo organizationHierarchyInfo = fetchOrganizationHierarchyInfo(env, promiseLine,
						currentZonedDateTime, sddCarrierServiceCode);

				for (int y = 0; y < deliveryOptions.getLength(); y++) {
					Element deliveryOption = (Element) deliveryOptions.item(y);
					String carrierServiceCode = deliveryOption.getAttribute(AttributeNamesEnum.CarrierServiceCode.name());
					// Options for other services are neither stamped nor remembered as the
					// previous option.
					if (commonCodeAPIUtils.isSameDayDeliveryService(env, enterpriseCode, carrierServiceCode)) {
						// Slots are computed for the first SDD option, or when the previous option
						// has no SlotStartTime. A US option created earlier carries only ReadyBy,
						// so the SDD option that follows it gets freshly computed slots.
						if (previousDeliveryOption == null || !GeneralUtils.isValidString(
								previousDeliveryOption.getAttribute(AttributeNamesEnum.SlotStartTime.name()))) {
							generateSlotDataForSddDeliveryOption(env, promiseLine, deliveryOption,
									currentZonedDateTime, organizationHierarchyInfo.shiftStartTime);
						} else {
							stampSlotDataFromPreviousDeliveryOption(deliveryOption, previousDeliveryOption);
						}
						previousDeliveryOption = deliveryOption;
					}
				}

				// SDD-NY creation - begin
				// A US delivery option is created when shipping to the US, the current time is not after
				// the carrier pickup time minus the node notification period, a shift is defined and the
				// earliest ship date is today.

				String earliestShipDateValue = GeneralUtils.extractAttribute(promiseLine,
						"./Assignments/Assignment/@EarliestShipDate");
				// The current zoned time is passed as the second argument to the conversion.
				Date earliestShipDate = GeneralUtils.convertToDate(earliestShipDateValue, currentZonedDateTime);

				// True when any interaction's ship-to country is US.
				boolean shipToUS = GeneralUtils.evaluateBoolean(promisingOutput,
						String.format("/Promise/SuggestedOption/Option/Interactions/Interaction/PersonInfoShipTo[@Country='%s']",
								Locale.US.getCountry()));
				if (shipToUS) {
					String shipNode = GeneralUtils.extractAttribute(promiseLine,
							"./Assignments/Assignment/ShipNode/@IdentifiedByParentAs");
					// Example: a notification period of 2 hours gives 120 minutes; with a 17:00
					// carrier pickup the cutoff is 15:00, so at 15:30 no US option is created.
					int nodeNotificationPeriodInMinutes =
							fetchNodeNotificationPeriod(env, shipNode);
					Date carrierPickUpTime = organizationHierarchyInfo.pickupTime != null ?
							DateUtils.addMinutes(organizationHierarchyInfo.pickupTime,
									-nodeNotificationPeriodInMinutes) :
							null;

					boolean shouldCreateDeliveryOptionForUS = carrierPickUpTime != null
							&& !currentZonedDateTime.after(carrierPickUpTime)
							&& organizationHierarchyInfo.shiftStartTime != null
							&& DateUtils.isSameDay(earliestShipDate, currentZonedDateTime);

					if (shouldCreateDeliveryOptionForUS) {
						// The new option becomes the previous one, so a later line's US option
						// reuses its ReadyBy time.
						previousDeliveryOption = createDeliveryOptionForUS(env, promiseLine,
								previousDeliveryOption, currentZonedDateTime,
								organizationHierarchyInfo.shiftStartTime, enterpriseCode,
								city, sddCarrierServiceCode, nodeNotificationPeriodInMinutes);
					}
				}
				// SDD-NY creation - end

			}
		}
	}

	/**
	 * Slot start is the shift start when the current time is earlier, otherwise the current time,
	 * formatted as HH:mm:ss. Example: shift 09:00 at 07:45 gives 09:00:00; at 10:20 it gives 10:20
	 * and the current seconds. The start is re-parsed and placed on the current date, and the slot
	 * end is derived from it with getAdjustedDate using the node notification period and the
	 * configured carrier SLA. A parse failure is logged and leaves the start date null.
	 */
	private void generateSlotDataForSddDeliveryOption(YFSEnvironment env,
			Element promiseLine, Element deliveryOption,
			Date currentTimeOfDay, Date shiftStartTime) {

		// slot start is the later of shift start time and current time;
		// slot end adds the node notification period and the carrier SLA

		String slotStartTime;

		if (shiftStartTime != null && currentTimeOfDay.compareTo(shiftStartTime) < 0) {
			slotStartTime = GeneralUtils.getFormattedDate(shiftStartTime,
					"HH:mm:ss");
		} else {
			slotStartTime = GeneralUtils.getFormattedDate(currentTimeOfDay,
					"HH:mm:ss");
		}

		Date slotStartTimeDate = null;
		try {
			Calendar slotStartTimeCalendar = GeneralUtils.convertToCalendar(slotStartTime,
					"HH:mm:ss");
			slotStartTimeDate = GeneralUtils.getDateWithSpecificTime(currentTimeOfDay,
					slotStartTimeCalendar.get(Calendar.HOUR_OF_DAY),
					slotStartTimeCalendar.get(Calendar.MINUTE),
					slotStartTimeCalendar.get(Calendar.SECOND));
		} catch (ParseException pxe) {
			LOGGER.error("Failed to convert SlotStartTime attribute value to Date.", pxe);
		}

		CommonCodeAPIUtils commonCodeAPIUtils = new CommonCodeAPIUtils();
		MasterDataAPIUtils masterDataAPIUtils = new MasterDataAPIUtils();

		String shipNode = GeneralUtils.extractAttribute(promiseLine,
				"./Assignments/Assignment/ShipNode/@IdentifiedByParentAs");
		// The notification period is looked up by the assignment's ShipNode/@IdentifiedByParentAs.
		Document nodeNotificationPeriod = masterDataAPIUtils.getNodeNotificationPeriodList(env, shipNode);
		int citySprintSla = commonCodeAPIUtils.getCitySprintCarrierSlaCodeValue(env);

		int nodeNotificationPeriodInHours = masterDataAPIUtils
				.getNodeNotificationPeriodMinNotificationTime(nodeNotificationPeriod);
		String slotEndTime = GeneralUtils.getFormattedDate(
				GeneralUtils.getAdjustedDate(slotStartTimeDate,
						nodeNotificationPeriodInHours, citySprintSla),
				"HH:mm:ss");

		deliveryOption.setAttribute(AttributeNamesEnum.SlotStartTime.name(), slotStartTime);
		deliveryOption.setAttribute(AttributeNamesEnum.SlotEndTime.name(), slotEndTime);
	}

	/**
	 * Creates an SDD delivery option carrying only CarrierServiceCode, ShipNode and ReadyBy, and
	 * makes it the first child of the line's DeliveryOptions. ReadyBy reuses the previous option's
	 * time of day on today's date when that option has one. Otherwise it is the later of shift
	 * start and now, plus the notification minutes and the pick-pack minutes. Example: shift
	 * 08:00, now 07:30, 120 and 30 minutes give a ReadyBy of 10:30.
	 */
	private Element createDeliveryOptionForUS(YFSEnvironment env, Element promiseLine,
			Element deliveryOptionWithReadyBy, Date currentZonedDateTime, Date shiftStartTime,
			String enterpriseCode, String city, String sddCarrierServiceCode,
			long nodeNotificationPeriodInMinutes) {

		CommonCodeAPIUtils commonCodeUtils = new CommonCodeAPIUtils();

		LocalDateTime readyBy;
		if (deliveryOptionWithReadyBy == null || !GeneralUtils.isValidString(deliveryOptionWithReadyBy
				.getAttribute(AttributeNamesEnum.ReadyBy.name()))) { // no previous ReadyBy, calculate readyBy
			// node notification period + pick/pack
			int pickPackTime = commonCodeUtils.getUSPickPackTime(env, enterpriseCode, city);
			LOGGER.verbose(String.format(
					"Node notification period [%s] and pick-pack time [%s]",
					nodeNotificationPeriodInMinutes, pickPackTime));

			// shiftStartTime is non-null here because the caller requires it before calling.
			if (currentZonedDateTime.compareTo(shiftStartTime) < 0) {
				readyBy = calculateReadyBy(shiftStartTime, nodeNotificationPeriodInMinutes, pickPackTime);
			} else {
				readyBy = calculateReadyBy(currentZonedDateTime, nodeNotificationPeriodInMinutes, pickPackTime);
			}
		} else {
			LocalTime previousReadyByTime =
					LocalTime.parse(deliveryOptionWithReadyBy.
									getAttribute(AttributeNamesEnum.ReadyBy.name()),
							DateTimeFormatter.ISO_LOCAL_DATE_TIME);
			// A value in the yyyy-MM-dd'T'HH:mm:ss form written below parses into its time part,
			// which is combined with today's date from LocalDate.now() in the JVM's default zone.
			readyBy = LocalDateTime.of(LocalDate.now(), previousReadyByTime);
		}

		LOGGER.verbose(String.format("Ready by value is [%s]", readyBy));

		Node deliveryOptionsNode = GeneralUtils.extractNode(promiseLine,
				"./Assignments/Assignment/DeliveryOptions");
		// With no DeliveryOptions element, one is created under the line's first Assignment.
		if (deliveryOptionsNode == null) {
			deliveryOptionsNode = promiseLine.getOwnerDocument()
					.createElement("DeliveryOptions");
			Element assignment = (Element) GeneralUtils.extractNode(promiseLine,
					"./Assignments/Assignment");
			assignment.appendChild(deliveryOptionsNode);
		}

		String shipNode = GeneralUtils.extractAttribute(promiseLine,
				"./Assignments/Assignment/ShipNode/@IdentifiedByParentAs");

		Element newDeliveryOption =
				deliveryOptionsNode.getOwnerDocument().createElement("DeliveryOption");
		newDeliveryOption.setAttribute(AttributeNamesEnum.CarrierServiceCode.name(), sddCarrierServiceCode);
		newDeliveryOption.setAttribute(AttributeNamesEnum.ShipNode.name(), shipNode);
		newDeliveryOption.setAttribute(AttributeNamesEnum.ReadyBy.name(),
				com.zenvenia.om.common.DateUtils.getUserFormattedDate(readyBy,
						"yyyy-MM-dd'T'HH:mm:ss"));
		// Inserted before any existing option so the new option comes first in the list.
		if (deliveryOptionsNode.hasChildNodes()) {
			deliveryOptionsNode.insertBefore(newDeliveryOption, deliveryOptionsNode.getFirstChild());
		} else {
			deliveryOptionsNode.appendChild(newDeliveryOption);
		}

		if (LOGGER.isVerboseEnabled()) {
			LOGGER.verbose(String.format("SDD NY delivery option is: %s",
					GeneralUtils.convertNodeToString(newDeliveryOption)));
		}

		return newDeliveryOption;
	}

	private int fetchNodeNotificationPeriod(YFSEnvironment env, String shipNode) {
		MasterDataAPIUtils masterDataAPIUtils = new MasterDataAPIUtils();
		Document nodeNotificationPeriod = masterDataAPIUtils.getNodeNotificationPeriodList(env, shipNode);
		// The period is taken in hours and converted to minutes, so 3 becomes 180.
		return (int) TimeUnit.HOURS.toMinutes(masterDataAPIUtils
				.getNodeNotificationPeriodMinNotificationTime(nodeNotificationPeriod));
	}

	private LocalDateTime calculateReadyBy(Date shiftStartTime,
			long nodeNotificationPeriodInMinutes, int pickPackTime) {
		// The instant is read in the JVM's default zone and the two amounts are added as minutes;
		// callers pass either the shift start or the current time.
		return LocalDateTime.ofInstant(shiftStartTime.toInstant(), ZoneId.systemDefault())
				.plus(Duration.ofMinutes(nodeNotificationPeriodInMinutes + pickPackTime));
	}

	/**
	 * Calls getOrganizationHierarchy for the assignment's ShipNode, then takes the first shift
	 * marked valid for today's English weekday name and the carrier pickup time for the SDD
	 * service. Each time of day is placed on the current zoned date. A parse failure stops the
	 * remaining parsing, so values parsed before it are kept and the rest stay null. No valid
	 * shift or no pickup time also leaves the matching values null.
	 */
	private OrganizationHierarchyInfo fetchOrganizationHierarchyInfo(YFSEnvironment env, Element promiseLine,
			Date currentZonedDateTime, String sddCarrierServiceCode) {
		String orgCode = GeneralUtils.extractAttribute(promiseLine,
				"./Assignments/Assignment/@ShipNode");

		// calling local API
		Document organizationHierarchyOutput = invokeAPI(env, CallAPIEnum.getOrganizationHierarchy.name(),
				GeneralUtils.convertToDocument(String.format("<Organization OrganizationCode='%s'/>", orgCode)),
				GET_ORGANIZATION_HIERARCHY_TEMPLATE_FILE);

		// Uses English day names, which the XPath attribute names such as MondayValid and
		// MondayPickupTime require.
		String currentDayOfWeek = new SimpleDateFormat("EEEE", Locale.ENGLISH).format(currentZonedDateTime);

		Calendar shiftStartTimeParsed = null;
		Calendar shiftEndTimeParsed = null;
		Calendar pickupTimeParsed = null;
		try {
			// Example: on a Wednesday the filter is @WednesdayValid='Y'; only the first matching
			// Shift across all calendars and periods is used.
			Element shift = (Element) GeneralUtils.extractNode(organizationHierarchyOutput,
					String.format("/Organization/Calendars/Calendar/EffectivePeriods/EffectivePeriod/Shifts/Shift[@%sValid='Y']",
							currentDayOfWeek));

			if (shift != null) {
				shiftStartTimeParsed = GeneralUtils.convertToCalendar(
						shift.getAttribute(AttributeNamesEnum.ShiftStartTime.name()),
						"HH:mm:ss");
				shiftEndTimeParsed = GeneralUtils.convertToCalendar(
						shift.getAttribute(AttributeNamesEnum.ShiftEndTime.name()),
						"HH:mm:ss");
			}

			String pickupTimeValue = resolveCarrierPickupTime(organizationHierarchyOutput, sddCarrierServiceCode, currentDayOfWeek);
			pickupTimeParsed = GeneralUtils.convertToCalendar(pickupTimeValue,
					"HH:mm:ss");
		} catch (DateTimeParseException | ParseException ex) {
			LOGGER.warn("Failed to parse Calendar shift start/end time or carrier pickup time.");
		}

		Date shiftStartTime = shiftStartTimeParsed != null ?
				GeneralUtils.getDateWithCalendarTime(currentZonedDateTime, shiftStartTimeParsed) : null;
		Date shiftEndTime = shiftEndTimeParsed != null ?
				GeneralUtils.getDateWithCalendarTime(currentZonedDateTime, shiftEndTimeParsed) : null;
		Date pickupTime = pickupTimeParsed != null ?
				GeneralUtils.getDateWithCalendarTime(currentZonedDateTime, pickupTimeParsed) : null;

		// shiftEndTime is carried in the result but only shows up in its toString output.
		OrganizationHierarchyInfo shiftInfo = new OrganizationHierarchyInfo(shiftStartTime, shiftEndTime, pickupTime);

		LOGGER.verbose(String.format("Organization info for node [%s] is [%s]", orgCode, shiftInfo));

		return shiftInfo;
	}

	/**
	 * Selects a pick up time from organization hierarchy response. Checks override if there is one, otherwise
	 * just checks the schedule for current day of week for a corresponding carrier service code.
	 */
	private String resolveCarrierPickupTime(Document organizationHierarchy, String sddCarrierServiceCode,
			String currentDayOfWeek) throws ParseException {

		NodeList pickupOverrideList = GeneralUtils.extractNodes(organizationHierarchy,
				"/Organization/Node/NodeCarrierServicePickupOverrideList/NodeCarrierServicePickupOverride");

		for (int i = 0; i < pickupOverrideList.getLength(); i++) {
			Element pickupOverride = (Element) pickupOverrideList.item(i);
			String carrierServiceCode = pickupOverride.getAttribute(AttributeNamesEnum.CarrierServiceCode.name());
			if (carrierServiceCode.equals(sddCarrierServiceCode)) {
				Date overrideDate = GeneralUtils.convertToDate(pickupOverride
						.getAttribute(AttributeNamesEnum.OverrideDate.name()), "yyyy-MM-dd");
				String canPickup = pickupOverride.getAttribute(AttributeNamesEnum.CanPickup.name());
				// The override date is compared with new Date() in the JVM's default zone, not
				// with the city's zoned time used elsewhere.
				if (DateUtils.isSameDay(overrideDate, new Date()) && "Y".equalsIgnoreCase(canPickup)) {
					return pickupOverride.getAttribute(AttributeNamesEnum.PickupTime.name());
				}
			}
		}

		String pickupTime = GeneralUtils.extractAttribute(organizationHierarchy,
				String.format(
						"/Organization/Node/NodeCarrierServicePickupScheduleList/" +
								"NodeCarrierServicePickupSchedule[@CarrierServiceCode='%s']/@%sPickupTime",
						sddCarrierServiceCode, currentDayOfWeek));
		return pickupTime;
	}

	/**
	 * Resolves an IANA time zone ID from the passed city.
	 */
	private String resolveTimeZone(String city) {
		Optional<String> sddTimeZone =
				Arrays.stream(getProperty(SDD_TIMEZONES_PARAM).split(";"))
						.filter(timezone -> {
							String timeZoneCity =
									timezone.trim()
											.replaceAll(".*/", "")
											.replaceAll("_", " ");
							return city.equals(timeZoneCity);
						})
						.findFirst();

		return sddTimeZone
				.map(String::trim)
				.orElseThrow(() ->
						new YFSException(String.format(
								"TimeZone not found for city [%s]. Possibly a configuration is missing.",
								city)));
	}

	/**
	 * Copies the slot window unchanged; the caller invokes this only when the previous option has
	 * a SlotStartTime.
	 */
	private void stampSlotDataFromPreviousDeliveryOption(
			Element currentDeliveryOption, Element previousDeliveryOption) {
		String slotStartTime =
				previousDeliveryOption.getAttribute(AttributeNamesEnum.SlotStartTime.name());
		String slotEndTime =
				previousDeliveryOption.getAttribute(AttributeNamesEnum.SlotEndTime.name());
		currentDeliveryOption.setAttribute(AttributeNamesEnum.SlotStartTime.name(), slotStartTime);
		currentDeliveryOption.setAttribute(AttributeNamesEnum.SlotEndTime.name(), slotEndTime);
	}

	/**
	 * Populates each line's fulfillment type with the three-argument populateFulfillmentType.
	 * Regional personalization lines get ProcureFromNode set to the regional hub, and legacy store
	 * lines are re-pointed at their pickup store.
	 */
	private void preProcessPromisingInput(YFSEnvironment env, NodeList promiseLines, String enterpriseCode,
			String orderSourcingClassification) {
		CommonCodeAPIUtils commonCodeUtils = new CommonCodeAPIUtils();
		String collectionCarrierService = commonCodeUtils.getCollectionDeliveryServiceSKU(env, enterpriseCode);
		String regionalPersonalizationHub = null;
		for (int i = 0; i < promiseLines.getLength(); i++) {
			Element promiseLine = (Element) promiseLines.item(i);
			PromisingAPIUtils.populateFulfillmentType(env, promiseLine, enterpriseCode);
			String fulfilmentType = promiseLine.getAttribute(AttributeNamesEnum.FulfillmentType.name());
			if (FulfillmentTypeEnum.PU_REGIONAL_PERSONALIZATION.name().equals(fulfilmentType)) {
				// The hub is looked up once per call and reused for later lines. Example:
				// classification GB gives the key GBPU_RP_REGN_HUB; if that yields nothing, the
				// bare suffix is tried.
				if (regionalPersonalizationHub == null) {
					orderSourcingClassification = GeneralUtils.isValidString(orderSourcingClassification)
							? orderSourcingClassification : "";
					String regionalKey = orderSourcingClassification + REGIONAL_PERSONALIZATION_HUB_SUFFIX;
					Document configurationConstants = commonCodeUtils.getDynamicConstants(env, enterpriseCode);
					regionalPersonalizationHub = commonCodeUtils.getHubForRegionalPersonalizationPickup(
							configurationConstants, regionalKey);
					if (!GeneralUtils.isValidString(regionalPersonalizationHub)) {
						regionalPersonalizationHub = commonCodeUtils.getHubForRegionalPersonalizationPickup(
								configurationConstants, REGIONAL_PERSONALIZATION_HUB_SUFFIX);
					}
				}
				if (LOGGER.isVerboseEnabled()) {
					String itemID = promiseLine.getAttribute(AttributeNamesEnum.ItemID.name());
					LOGGER.verbose("For the regional personalization item (" + itemID
							+ ") line procure from node will be stamped as :" + regionalPersonalizationHub);
				}
				promiseLine.setAttribute(AttributeNamesEnum.ProcureFromNode.name(), regionalPersonalizationHub);
			}
			// Lines which fall under legacy store pickup
			boolean isLegacyStoreFulfilment = GeneralUtils.getBooleanValue(
					promiseLine.getAttribute(AttributeNamesEnum.ExtnLegacy.name()));
			// ExtnLegacy is read through getBooleanValue, whereas
			// isDeliveryDateCalculationRequired checks for the exact value Y.
			if (isLegacyStoreFulfilment) {
				// Treated as collect at store, shipped to the pickup store's address
				promiseLine.setAttribute(AttributeNamesEnum.CarrierServiceCode.name(), collectionCarrierService);
				MasterDataAPIUtils masterDataAPI = new MasterDataAPIUtils();
				Document storeData = masterDataAPI.getStoreDetails(env,
						promiseLine.getAttribute(AttributeNamesEnum.ExtnPickupStore.name()));
				// The first CorporatePersonInfo anywhere in the store details is used as the
				// ship-to address.
				Element storeAddress = (Element) GeneralUtils.extractNode(storeData, "//CorporatePersonInfo");
				// Renamed inside the store details before import, so the copy added to the line is
				// already named ShipToAddress.
				storeData.renameNode(storeAddress, null, "ShipToAddress");
				promiseLine.appendChild(promiseLine.getOwnerDocument().importNode(storeAddress, true));
			}
		}

	}

	private boolean isDeliveryDateCalculationRequired(Document promisingInput) {
		boolean isHomeDelivery = GeneralUtils.evaluateBoolean(promisingInput,
				"/Promise/PromiseLines/PromiseLine/@LineType='"
						+ LineTypeEnum.HD.name() + "'");
		boolean isLegacyStoreFulfilment = GeneralUtils.evaluateBoolean(promisingInput,
				"/Promise/PromiseLines/PromiseLine/@"
						+ AttributeNamesEnum.ExtnLegacy.name() + "='Y'");
		// True when any line is HD or any line has ExtnLegacy exactly Y.
		boolean isDeliveryDateCalculationRequired = isHomeDelivery || isLegacyStoreFulfilment;
		if (LOGGER.isVerboseEnabled()) {
			String result = isDeliveryDateCalculationRequired ? "" : "not ";
			LOGGER.verbose("Delivery Date calculation is " + result
					+ " required: Evaluation results HomeDelivery:" + isHomeDelivery
					+ " : Legacy Fulfilment:" + isLegacyStoreFulfilment + ".");
		}
		return isDeliveryDateCalculationRequired;
	}

	/**
	 * Add the delivery dates to the Find Inventory Output
	 * 1. For each ship node and interaction in the Find Inventory Output, call the Delivery Date API
	 * 2. Add the received delivery dates or delivery options to the Assignments
	 *
	 */
	public Document massageFindInventoryOutput(YFSEnvironment env,
			String enterpriseCode, Document promisingOutput) {
		// Maps each ship node and interaction key to the delivery-date output for it; filled in
		// the first loop and read when annotating assignments.
		Map<String, Document> deliveryDateByNodeInteractionCombo = new HashMap<>();
		Map<String, Element> shipNodesToFindDate = new HashMap<>();

		NodeList interactions = GeneralUtils
				.extractNodes(promisingOutput, "/Promise/SuggestedOption/Option/Interactions/Interaction");
		if (interactions != null) {
			for (int i = 0; i < interactions.getLength(); i++) {
				Element interaction = (Element) interactions.item(i);
				String shipNode = interaction.getAttribute(AttributeNamesEnum.Node.name());
				String interactionNo = interaction.getAttribute(AttributeNamesEnum.InteractionNo.name());
				// Example: node N1 with InteractionNo 2 gives key N1_2; a repeated key keeps the
				// last interaction.
				String shipNodeInteractionKey = shipNode + "_" + interactionNo;
				shipNodesToFindDate.put(shipNodeInteractionKey, interaction);
			}
		}

		Collection<Element> interactionsToFindDate = shipNodesToFindDate.values();

		// CMS calls are skipped when there are more interactions than the
		// configured limit.
		int numberOfCMSCalls = interactionsToFindDate.size();
		CommonCodeAPIUtils commonCodeUtils = new CommonCodeAPIUtils();
		int cmsCallLimitPerPromisingCall = commonCodeUtils.getCMSGetOptionsShipNodeLimit(env,
				enterpriseCode);
		// Example: a limit of 3 with 4 interactions sets the flag. The flag is only passed in each
		// request through SkipCMSGetOptionsCall; the delivery-date call itself is still made.
		boolean skipCMSCalls = numberOfCMSCalls > cmsCallLimitPerPromisingCall;

		Document excludedDeliverySkus = null;

		for (Element interaction : interactionsToFindDate) {
			boolean isPromiseLineWithProcurement = false;
			String carrierServiceCode = interaction.getAttribute(AttributeNamesEnum.CarrierServiceCode.name());
			String shipNodeCode = interaction.getAttribute(AttributeNamesEnum.Node.name());
			String shipDate = interaction.getAttribute(AttributeNamesEnum.ShipDate.name());
			String deliveryDate = interaction.getAttribute(AttributeNamesEnum.DeliveryDate.name());
			String interactionNumber = interaction.getAttribute(AttributeNamesEnum.InteractionNo.name());

			String shipNodeInteractionKey = shipNodeCode + "_" + interactionNumber;

			String message = "<DeliveryUnit Context='" + LiteralValuesEnum.AvailabilityCheck.name() + "'/>";

			Document deliveryUnit = YFCDocument.getDocumentFor(message).getDocument();
			Element deliveryUnitElement = deliveryUnit.getDocumentElement();

			if (!GeneralUtils.isValidString(carrierServiceCode)) {
				// The non-delivery SKU list is fetched at most once per call and shared by all
				// interactions without a carrier service.
				if (excludedDeliverySkus == null) {
					excludedDeliverySkus = commonCodeUtils.getNonDeliverySKUs(env, enterpriseCode);
				}
				Element excludedGroupsElement = deliveryUnit.createElement("ExcludedDeliveryGroups");
				deliveryUnitElement.appendChild(excludedGroupsElement);
				if (excludedDeliverySkus != null) {
					// A copy per interaction, so weekend SKUs added for one do not reach the others.
					Element excludedDeliverySkusElement = (Element) excludedDeliverySkus.getDocumentElement().cloneNode(true);
					// The procurement check covers only assignments at this node with this
					// interaction number, so weekend SKUs are excluded per interaction.
					isPromiseLineWithProcurement = GeneralUtils.evaluateBoolean(promisingOutput,
							"/Promise/SuggestedOption/Option/PromiseLines/PromiseLine/Assignments/Assignment[@ShipNode='"
									+ shipNodeCode + "' and @InteractionNo='"
									+ interactionNumber + "']/Procurements/Procurement");
					if (isPromiseLineWithProcurement) {
						LOGGER.info("Promise line has procurement/pullback : " + GeneralUtils
								.getBooleanText(isPromiseLineWithProcurement));
						excludeCarrierServiceSkus(env, enterpriseCode, excludedDeliverySkus, excludedDeliverySkusElement);
					} else {
						LOGGER.info("Promise line has procurement/pullback : " + GeneralUtils
								.getBooleanText(isPromiseLineWithProcurement));
						LOGGER.info("Saturday Delivery SKU will NOT be sent in the Excluded list to CMS.");
					}
					excludedGroupsElement.appendChild(
							deliveryUnit.importNode(excludedDeliverySkusElement, true));
				}
			}

			Node shipNode = GeneralUtils.extractNode(interaction, "./ShipNode");
			deliveryUnitElement.appendChild(deliveryUnit.importNode(shipNode, true));

			Node shipTo = GeneralUtils.extractNode(interaction, "./PersonInfoShipTo");
			deliveryUnitElement.appendChild(deliveryUnit.importNode(shipTo, true));

			Set<String> items = new HashSet<>();
			NodeList itemsFromShipNode = GeneralUtils.extractNodes(promisingOutput,
					"/Promise/SuggestedOption/Option/PromiseLines/PromiseLine/Assignments/Assignment[@ShipNode='" + shipNodeCode
							+ "' and @InteractionNo='" + interactionNumber + "']/../../@ItemID");

			for (int i = 0; i < itemsFromShipNode.getLength(); i++) {
				String item = itemsFromShipNode.item(i).getNodeValue();
				items.add(item);
			}

			Element itemsElement = deliveryUnit.createElement("Items");
			deliveryUnitElement.appendChild(itemsElement);

			MasterDataAPIUtils masterDataUtils = new MasterDataAPIUtils();
			for (String item : items) {
				Element itemElement = deliveryUnit.createElement("Item");
				itemElement.setAttribute(AttributeNamesEnum.ItemID.name(), item);
				// Items are looked up by enterprise code, falling back to the output's
				// OrganizationCode when the passed code is empty.
				String orgCode = GeneralUtils.isValidString(enterpriseCode) ? enterpriseCode :
						promisingOutput.getDocumentElement().
								getAttribute(AttributeNamesEnum.OrganizationCode.name());
				Document itemDetailsOutput = masterDataUtils.getItemListByItemID(env, item,
						LiteralValuesEnum.EACH.name(), orgCode);
				String isHazmat = GeneralUtils.extractAttribute(itemDetailsOutput,
						"/ItemList/Item/PrimaryInformation/@IsHazmat");
				itemElement.setAttribute(AttributeNamesEnum.IsHazmat.name(), isHazmat);
				itemsElement.appendChild(itemElement);
			}

			String shipFromCountry = GeneralUtils.extractAttribute(deliveryUnit,
					"/DeliveryUnit/ShipNode/ShipNodePersonInfo/@Country");
			String shipToCountry = GeneralUtils.extractAttribute(deliveryUnit,
					"/DeliveryUnit/PersonInfoShipTo/@Country");

			// Ship dates are passed to CMS in UTC
			String fromShipDateInUTCFormat = GeneralUtils.convertOMSDateToUTCDate(shipDate,
					"yyyy-MM-dd'T'HH:mm:ss");

			String shipDateInUTCFormat;
			try {
				Date parsedShipDate = GeneralUtils.convertToDate(shipDate);
				int noOfDaysToAddForSlotToDate = commonCodeUtils.
						getCMSGetOptionsAddDaysToSlotToDate(env, enterpriseCode);
				shipDateInUTCFormat = GeneralUtils.getNextAvailableDate(parsedShipDate,
						noOfDaysToAddForSlotToDate, 0, 1, "yyyy-MM-dd'T'HH:mm:ss");
			} catch (Exception e) {
				shipDateInUTCFormat = GeneralUtils.convertOMSDateToUTCDate(shipDate);
				LOGGER.error("Unable to convert date due to :" + e.getMessage(), e);
			}

			// An empty carrier service code is still written, as an empty attribute.
			deliveryUnitElement.setAttribute(AttributeNamesEnum.CarrierServiceCode.name(), carrierServiceCode);
			deliveryUnitElement.setAttribute(AttributeNamesEnum.SlotFromDate.name(), fromShipDateInUTCFormat);
			deliveryUnitElement.setAttribute(AttributeNamesEnum.SlotToDate.name(), shipDateInUTCFormat);
			deliveryUnitElement.setAttribute(AttributeNamesEnum.OMSCalculatedDeliveryDate.name(),
					deliveryDate);
			deliveryUnitElement.setAttribute(AttributeNamesEnum.EnterpriseCode.name(), enterpriseCode);
			deliveryUnitElement.setAttribute(AttributeNamesEnum.ShipFromCountry.name(), shipFromCountry);
			deliveryUnitElement.setAttribute(AttributeNamesEnum.ShipToCountry.name(), shipToCountry);
			deliveryUnitElement.setAttribute(AttributeNamesEnum.SkipCMSGetOptionsCall.name(),
					GeneralUtils.getBooleanText(skipCMSCalls));
			PromisingAPIUtils promisingUtil = new PromisingAPIUtils();

			Document cmsGetDeliveryOptionsOutput = null;
			// No CMS call for the BBA UK carrier service; an empty delivery
			// options document is used instead
			if (getProperty(BBA_UK_CARRIERSERVICECODE)
					.equalsIgnoreCase(carrierServiceCode))
			{
				String deliveryOptionsOutput = String.format(EMPTY_DELIVERY_OPTIONS_OUTPUT_TEMPLATE);
				cmsGetDeliveryOptionsOutput = YFCDocument.getDocumentFor(deliveryOptionsOutput).getDocument();
			} else {
				// Otherwise delivery options are requested from CMS
				cmsGetDeliveryOptionsOutput = promisingUtil.getDeliveryDate(env, deliveryUnit);
			}

			deliveryDateByNodeInteractionCombo.put(shipNodeInteractionKey, cmsGetDeliveryOptionsOutput);
		}

		NodeList suggestedAssignments = GeneralUtils
				.extractNodes(promisingOutput, "/Promise/SuggestedOption/Option/PromiseLines/PromiseLine/Assignments/Assignment");
		// Second pass: each assignment with a ShipNode receives the delivery-date result for its
		// node and interaction key. With a line-level CarrierServiceCode, the first returned
		// option's From and To dates are written onto the assignment, or empty strings when no
		// option came back. Otherwise the whole DeliveryOptions element, minus its own From and To
		// attributes, is copied under the assignment.
		for (int i = 0; i < suggestedAssignments.getLength(); i++) {
			Element suggestedAssignment = (Element) suggestedAssignments.item(i);
			// '../..' climbs from Assignment through Assignments to the PromiseLine, so the
			// carrier service code is the line's, not the interaction's.
			String carrierServiceCode = GeneralUtils.extractAttribute(suggestedAssignment,
					"../../@CarrierServiceCode");
			String shipNode = suggestedAssignment.getAttribute(AttributeNamesEnum.ShipNode.name());
			String interactionNo = suggestedAssignment.getAttribute(AttributeNamesEnum.InteractionNo.name());
			String shipNodeInteractionKey = shipNode + "_" + interactionNo;

			if (GeneralUtils.isValidString(shipNode)) {
				Document deliveryDateResult = deliveryDateByNodeInteractionCombo.get(shipNodeInteractionKey);

				// A missing key returns at once; assignments earlier in the list have already been
				// annotated and later ones are left as they are.
				if (deliveryDateResult == null) {
					LOGGER.info(
							"Did not receive delivery date calculated either from CMS or Routing Guide.. "
									+ "Please check the configuration. delivery date results:"
									+ deliveryDateByNodeInteractionCombo);
					return promisingOutput;
				}
				if (GeneralUtils.isValidString(carrierServiceCode)) {
					Element deliveryOption = (Element) GeneralUtils.extractNode(deliveryDateResult,
							"/GetDeliveryOptionsOutput/DeliveryOptions/DeliveryOption");

					String fromDate = "";
					String toDate = "";

					if (deliveryOption != null) {
						fromDate = deliveryOption.
								getAttribute(AttributeNamesEnum.ExpectedDeliveryDateFrom.name());
						toDate = deliveryOption.
								getAttribute(AttributeNamesEnum.ExpectedDeliveryDateTo.name());
					}

					suggestedAssignment.setAttribute(AttributeNamesEnum.ExpectedDeliveryDateFrom.name(), fromDate);
					suggestedAssignment.setAttribute(AttributeNamesEnum.ExpectedDeliveryDateTo.name(), toDate);
				} else {
					Element deliveryOptions = (Element) GeneralUtils.extractNode(deliveryDateResult,
							"/GetDeliveryOptionsOutput/DeliveryOptions");
					if (deliveryOptions != null) {
						deliveryOptions.removeAttribute(AttributeNamesEnum.ExpectedDeliveryDateFrom.name());
						deliveryOptions.removeAttribute(AttributeNamesEnum.ExpectedDeliveryDateTo.name());
						// The same result document can be imported under several assignments that
						// share a node and interaction; each gets its own copy.
						suggestedAssignment.appendChild(promisingOutput.importNode(deliveryOptions, true));
					}
				}
			}
		}
		return promisingOutput;
	}

	/**
	 * For each property named in CARRIER_SERVICE_CODES_TO_BE_EXCLUDED, reads the SKU it holds,
	 * finds the CommonCode with that CodeValue in the delivery SKU list and appends a copy to the
	 * excluded element. The element must belong to excludedDeliverySkus, since the copy is
	 * imported into that document; the clone made in massageFindInventoryOutput keeps that owner.
	 */
	private void excludeCarrierServiceSkus(YFSEnvironment env, String enterpriseCode, Document excludedDeliverySkus,
			Element excludedDeliverySkusElement) {
		LOGGER.info("Saturday and Sunday Delivery will be aded to the Excluded list to CMS.");
		// append Saturday & Sunday Delivery CarrierService SKU
		Document deliverySkus = new CommonCodeAPIUtils().getDeliverySKUs(env, enterpriseCode);
		if (deliverySkus != null) {
			for (String carrierServiceCodePropertyName : CARRIER_SERVICE_CODES_TO_BE_EXCLUDED) {
				String carrierServiceSku = getProperty(carrierServiceCodePropertyName);
				Node carrierServiceCommonCode = GeneralUtils.extractNode(deliverySkus,
						String.format("/CommonCodeList/CommonCode[@CodeValue='%s']",
								carrierServiceSku));
				Node carrierServiceClonedElement = carrierServiceCommonCode.cloneNode(true);
				excludedDeliverySkusElement
						.appendChild(excludedDeliverySkus.importNode(carrierServiceClonedElement, true));
			}
		} else {
			LOGGER.info("Delivery SKU's are NOT setup, So Saturday and Sunday delivery will NOT be sent in Exclude list to CMS.");
		}
	}

	private void renameRootElementAsPromise(Document availabilityInput) {
		Element availabilityElement = availabilityInput.getDocumentElement();
		// Only the element name changes; its attributes and children stay, so later XPaths can
		// address the request as /Promise.
		availabilityInput.renameNode(availabilityElement, null, "Promise");
	}

	public static void main(String[] args) {
		// Standalone entry point that runs the excluded-list helper outside the platform
		// environment.
		testAddSaturdayDeliveryToExcludedList();
	}

	/**
	 * Builds a CommonCodeList in memory, removes the entry whose CodeValue equals the given value,
	 * and prints the remaining list.
	 */
	private static void testRemoveSaturdayDelivery() {
		Document commonCodeOut = YFCDocument.getDocumentFor("<CommonCodeList> \t<CommonCode CodeLength='0' " +
				"CodeLongDescription='COLLECT AT STORE SKU' CodeName='' CodeShortDescription='COLLECT AT STORE' " +
				"CodeSymbol='' CodeType='BRB_NC_DELIVERY_SERV' CodeValue='26000156' OrganizationCode='Zenvenia'/> " +
				"\t<CommonCode CodeLength='0' CodeLongDescription='Delivery Service for Transfers' CodeName='' " +
				"CodeShortDescription='TRANSFER' CodeSymbol='' CodeType='BRB_NC_DELIVERY_SERV' CodeValue='26000990' " +
				"OrganizationCode='Zenvenia'/> \t<CommonCode CodeLength='0' CodeLongDescription='Sundat Delivery SKU' " +
				"CodeName='' CodeShortDescription='SUNDAY' CodeSymbol='' CodeType='BRB_NC_DELIVERY_SERV' CodeValue='26000991' " +
				"OrganizationCode='Zenvenia'/> \t<CommonCode CodeLength='0' CodeLongDescription='RETURNS' CodeName='' " +
				"CodeShortDescription='RETURNS' CodeSymbol='' CodeType='BRB_NC_DELIVERY_SERV' CodeValue='RETURNS' " +
				"OrganizationCode='Zenvenia'/> \t<CommonCode CodeLength='0' CodeLongDescription='TRANSFER' CodeName='' " +
				"CodeShortDescription='TRANSFER' CodeSymbol='' CodeType='BRB_NC_DELIVERY_SERV' CodeValue='TRANSFER' " +
				"OrganizationCode='Zenvenia'/> \t<CommonCode CodeLength='0' CodeLongDescription='Saturday Delivery SKU' " +
				"CodeName='' CodeShortDescription='SATURDAY' CodeSymbol='' CodeType='BRB_NC_DELIVERY_SERV' CodeValue='26000155' " +
				"OrganizationCode='Zenvenia'/> </CommonCodeList>").getDocument();
		String saturdayDeliveryService = "26000155";
		GeneralUtils.removeMatchingLines(commonCodeOut,
				"/CommonCodeList/CommonCode[@CodeValue='" + saturdayDeliveryService + "']");

		System.out.println(GeneralUtils.convertDocToString(commonCodeOut));

	}

	/**
	 * Loads delivery and non-delivery SKU lists from files, copies the CommonCode with the given
	 * CodeValue into the non-delivery list, and prints the list before and after; a single-code
	 * form of excludeCarrierServiceSkus.
	 */
	private static void testAddSaturdayDeliveryToExcludedList() {
		String filePath = "D:\\Projects\\ExampleCo\\poc\\deliverySKUCommonCode.xml";
		String filePath2 = "D:\\Projects\\ExampleCo\\poc\\nondeliverySKUCommonCode.xml";
		File file = new File(filePath);
		File file2 = new File(filePath2);
		Document deliverySkus = YFCDocument.getDocumentFor(file).getDocument();
		deliverySkus.getDocumentElement();

		Document excludedDeliverySkus = YFCDocument.getDocumentFor(file2).getDocument();
		Element excludedDeliverySkusElement = excludedDeliverySkus.getDocumentElement();

		System.out.println("Excluded Delivery SKUs Before ::" + GeneralUtils
				.convertDocToString(excludedDeliverySkus));

		String saturdayDeliverySku = "26000155";
		Node saturdayDeliveryCommonCode = GeneralUtils.extractNode(deliverySkus,
				"/CommonCodeList/CommonCode[@CodeValue='" + saturdayDeliverySku + "']");
		System.out.println("Saturday CommonCode : " + GeneralUtils
				.convertNodeToString(saturdayDeliveryCommonCode));
		Node saturdayDeliveryClonedElement = saturdayDeliveryCommonCode.cloneNode(true);
		excludedDeliverySkusElement.appendChild(excludedDeliverySkus
				.importNode(saturdayDeliveryClonedElement, true));
		System.out.println("Excluded Delivery SKUs After ::" + GeneralUtils
				.convertDocToString(excludedDeliverySkus));
	}

	private static void testDistanceCalculation() {
		double shipToLong = 48.854;
		double shipToLat = 2.33172;
		double shipFromLat = 2.31935;
		double shipFromLong = 48.86963;

		// The calculator takes arguments as ship-to latitude, ship-to longitude, ship-from
		// latitude, ship-from longitude.
		double distance = YFSTransitTimeAndDateCalculator.getDistance(
				shipToLat, shipToLong, shipFromLat, shipFromLong);
		System.out.println("Distance:" + distance);
	}

	/**
	 * Each reassignment of filePath replaces the previous one, so only the last path is read; the
	 * loaded document is printed before and after markStoreIgnoreForLinesWithPersonalization.
	 */
	private static void testReqPreparation() {
		String filePath = "C:\\GSOT\\ExampleCo\\poc\\promising\\findInventory_1line2Nodes.txt";
		filePath = "C:\\GSOT\\ExampleCo\\poc\\promising\\findInventory_input.txt";
		filePath = "C:\\GSOT\\ExampleCo\\poc\\promising\\si_input_with_options.txt";
		File file = new File(filePath);
		Document promisingOutput = YFCDocument.getDocumentFor(file).getDocument();
		System.out.println("Input:" + GeneralUtils.convertDocToString(promisingOutput));

		AvailabilityWrapper wraper = new AvailabilityWrapper();
		wraper.markStoreIgnoreForLinesWithPersonalization(promisingOutput);
		System.out.println("source:" + GeneralUtils.convertDocToString(promisingOutput));

	}

	/**
	 * Loads a saved response from the last assigned path and prints it before and after a call to
	 * prepareMockResponseForSurroundingStores.
	 */
	private static void testLegacySurroundingStoresEnrichment() {
		String filePath = "C:\\GSOT\\ExampleCo\\poc\\promising\\legacy_store_response_with_surroundingstores_available.txt";
		filePath = "C:\\GSOT\\ExampleCo\\poc\\promising\\legacy_store_response_with_surroundingstores_unavailable.txt";
		File file = new File(filePath);
		Document promisingOutput = YFCDocument.getDocumentFor(file).getDocument();
		System.out.println("Input:" + GeneralUtils.convertDocToString(promisingOutput));

		AvailabilityWrapper wraper = new AvailabilityWrapper();
		wraper.prepareMockResponseForSurroundingStores(null, null, promisingOutput);
		System.out.println("source:" + GeneralUtils.convertDocToString(promisingOutput));
	}

	/**
	 * Checks the unavailable-quantity XPath against a saved store response, then runs
	 * updateStoreAvailabilityResponseFromFindInventoryResponse on three saved documents; in each
	 * group only the last assigned path is read.
	 */
	private static void testAvailabilityRetry() {
		String filePath = "C:\\GSOT\\ExampleCo\\poc\\promising\\findInventory_1line2Nodes.txt";
		filePath = "C:\\GSOT\\ExampleCo\\poc\\promising\\store_availability_res_unavailable.txt";
		File file = new File(filePath);
		Document promisingOutput = YFCDocument.getDocumentFor(file).getDocument();
		System.out.println("Input:" + GeneralUtils.convertDocToString(promisingOutput));
		boolean hasUnavailableQty = GeneralUtils.evaluateBoolean(promisingOutput,
				"/Promise/PromiseLines/PromiseLine/CurrentStorePickup/@UnavailableQty > 0");
		System.out.println("unavail qty:" + hasUnavailableQty);

		filePath = "C:\\GSOT\\ExampleCo\\poc\\promising\\store_availability_procure_input.txt";
		filePath = "C:\\GSOT\\ExampleCo\\poc\\promising\\3_sa_procure_input.txt";
		file = new File(filePath);
		Document storeAvailabilityInput = YFCDocument.getDocumentFor(file).getDocument();

		filePath = "C:\\GSOT\\ExampleCo\\poc\\promising\\3_sa_procure_output.txt";
		file = new File(filePath);
		Document storeAvailabilityResponse = YFCDocument.getDocumentFor(file).getDocument();

		filePath = "C:\\GSOT\\ExampleCo\\poc\\promising\\3_fi_procure_output.txt";
		file = new File(filePath);
		Document findInventoryResponse = YFCDocument.getDocumentFor(file).getDocument();

		AvailabilityWrapper wraper = new AvailabilityWrapper();
		Document data = wraper.updateStoreAvailabilityResponseFromFindInventoryResponse(
				storeAvailabilityInput, storeAvailabilityResponse, findInventoryResponse);

		System.out.println("data:" + GeneralUtils.convertDocToString(data));

	}

	/**
	 * Loads a saved request, renames its root to Promise the same way renameRootElementAsPromise
	 * does, and prints it before and after.
	 */
	private static void testRequestConversion() {
		String filePath = "C:\\GSOT\\ExampleCo\\poc\\promising\\get_availability_input.txt";
		File file = new File(filePath);
		Document availabilityInput = YFCDocument.getDocumentFor(file).getDocument();
		System.out.println("Input:" + GeneralUtils.convertDocToString(availabilityInput));
		Element availabilityElement = availabilityInput.getDocumentElement();
		availabilityInput.renameNode(availabilityElement, null, "Promise");

		System.out.println("Input updated:" + GeneralUtils.convertDocToString(availabilityInput));
	}

	/**
	 * Runs createStoreAvailabilityResponseFromFindInventoryResponse on a saved legacy input and a
	 * saved find-inventory output, each from the last path assigned in its group.
	 */
	private static void testResponseConversion() {
		String filePath = "C:\\GSOT\\ExampleCo\\poc\\promising\\findInventory_1line2Nodes.txt";
		filePath = "C:\\GSOT\\ExampleCo\\poc\\promising\\legacy_fi_input.txt";
		filePath = "C:\\GSOT\\ExampleCo\\poc\\promising\\legacy_fi_input_1.txt";
		File file = new File(filePath);
		Document legacyInput = YFCDocument.getDocumentFor(file).getDocument();
		System.out.println("Input:" + GeneralUtils.convertDocToString(legacyInput));

		filePath = "C:\\GSOT\\ExampleCo\\poc\\promising\\findinventory_response.txt";
		filePath = "C:\\GSOT\\ExampleCo\\poc\\promising\\findInventory_unavailable_response.txt";
		filePath = "C:\\GSOT\\ExampleCo\\poc\\promising\\findinventory_op_legacy.txt";
		filePath = "C:\\GSOT\\ExampleCo\\poc\\promising\\findinventory_op_legacy_1.txt";
		file = new File(filePath);
		Document findOutput = YFCDocument.getDocumentFor(file).getDocument();
		System.out.println("output:" + GeneralUtils.convertDocToString(findOutput));

		AvailabilityWrapper wraper = new AvailabilityWrapper();
		Document data = wraper
				.createStoreAvailabilityResponseFromFindInventoryResponse(legacyInput, findOutput);
		System.out.println("data:" + GeneralUtils.convertDocToString(data));
	}

	/**
	 * Prints whether a saved output contains any UnavailableLine, the second condition tested by
	 * hasUnavailablePromiseLines.
	 */
	private static void testResponseMassaging() {
		String filePath = "C:\\GSOT\\ExampleCo\\poc\\promising\\findInventory_1line2Nodes.txt";
		filePath = "C:\\GSOT\\ExampleCo\\poc\\promising\\unavailable_response.txt";
		File file = new File(filePath);
		Document promisingOutput = YFCDocument.getDocumentFor(file).getDocument();
		System.out.println("Input:" + GeneralUtils.convertDocToString(promisingOutput));

		boolean none = GeneralUtils.evaluateBoolean(promisingOutput,
				"/Promise/SuggestedOption/UnavailableLines/UnavailableLine");
		System.out.println("none:" + none);
	}

	/**
	 * Holds the shift start, shift end and carrier pickup times of day, each placed on the current
	 * zoned date by fetchOrganizationHierarchyInfo; any of them can be null when no shift, no
	 * pickup time or a parse failure was met.
	 */
	private static class OrganizationHierarchyInfo {

		private Date shiftStartTime;
		private Date shiftEndTime;
		private Date pickupTime;

		OrganizationHierarchyInfo(Date shiftStartTime, Date shiftEndTime, Date pickupTime) {
			this.shiftStartTime = shiftStartTime;
			this.shiftEndTime = shiftEndTime;
			this.pickupTime = pickupTime;
		}

		@Override
		public String toString() {
			// Each time is formatted as HH:mm:ss for the verbose log line written in
			// fetchOrganizationHierarchyInfo.
			return new StringBuilder("OrganizationHierarchyInfo{")
					.append("shiftStartTime=").append(GeneralUtils.getFormattedDate(shiftStartTime,
							"HH:mm:ss")).append("]")
					.append(", shiftEndTime=").append(GeneralUtils.getFormattedDate(shiftEndTime,
							"HH:mm:ss")).append("]")
					.append(", pickupTime=").append(GeneralUtils.getFormattedDate(pickupTime,
							"HH:mm:ss")).append("]")
					.append('}')
					.toString();
		}
	}
}
