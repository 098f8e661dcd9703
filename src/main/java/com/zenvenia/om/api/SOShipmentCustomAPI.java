/*
 * Custom API hooks for store and transfer shipments on the YFC/YFS order management platform. Each
 * public method takes the environment and an event or input document, fills the String.format XML
 * templates declared as fields, and calls platform APIs through invokeAPI or invokeService.
 * Release events either create a store shipment or fold the released lines into an existing one.
 * Auto pick records full backroom picks and then moves the shipment status. Transfer packing
 * cancels ready shipments and merges their lines into one shipment. Message methods trim lines and
 * stamp message types, and shipment confirmation either queues a task or publishes every confirmed
 * shipment of a fully shipped order. Values shared between steps of one transaction are read from
 * the environment context through DataTransferUtils: the auto pick flag, goods receive input,
 * transfer shipment data and shortage reason.
 */
package com.zenvenia.om.api;

import com.zenvenia.om.annotation.SDFComponent;
import com.zenvenia.om.common.GeneralUtils;
import com.zenvenia.om.common.enums.AttributeNamesEnum;
import com.zenvenia.om.common.enums.CallAPIEnum;
import com.zenvenia.om.common.enums.LiteralValuesEnum;
import com.zenvenia.om.common.enums.SOShipmentStatusEnum;
import com.zenvenia.om.common.enums.SOStatusEnum;
import com.zenvenia.om.common.enums.TOShipmentStatusEnum;
import com.zenvenia.om.common.enums.TransactionIdEnum;
import com.yantra.yfc.dom.YFCDocument;
import com.yantra.yfc.log.YFCLogCategory;
import com.yantra.yfs.japi.YFSEnvironment;
import com.yantra.yfs.japi.YFSException;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Extends AbstractCustomAPI, which supplies invokeAPI, invokeService, getProperty and
 * getProperties; none of these are declared here, yet every platform call below goes through them.
 */
public class SOShipmentCustomAPI extends AbstractCustomAPI {

	/**
	 * Filled in order with release number, document type, enterprise code, order number and a hold
	 * fragment. The trailing %s gets CREATE_SHIPMENT_HOLD_FRAGMENT or an empty string, so the same
	 * pattern creates the shipment with or without the hold.
	 */
	private static final String CREATE_SHIPMENT_INPUT = "<Shipment><OrderReleases><OrderRelease ReleaseNo='%s' ><Order DocumentType='%s' EnterpriseCode='%s' OrderNo='%s'/></OrderRelease></OrderReleases>%s</Shipment>";

	/**
	 * Filters only on OrderHeaderKey, so shipments from every ship node of the order come back.
	 * Each caller narrows the result itself: getExistingShipment by ShipNode,
	 * publishConsolidatedOrderShipments by status and instruction.
	 */
	public static final String GET_SHIPMENT_LIST_FOR_ORDER_INPUT = "<Order OrderHeaderKey='%s' />";

	/**
	 * Output template for getShipmentListForOrder. It carries every path that
	 * publishConsolidatedOrderShipments filters on: the Status child,
	 * Instructions/InstructionUsage and ShipmentLine Quantity. It also carries the container and
	 * serial data that is published.
	 */
	private static final String GET_SHIPMENT_LIST_FOR_ORDER_OUTPUT_TEMPLATE_XML = "<ShipmentList TotalNumberOfRecords=''>"
			+ "<Shipment DeliveryMethod='' EnterpriseCode='' SellerOrganizationCode='' ShipNode='' ShipmentNo='' HoldLocation=''"
			+ " Status='' >"
			+ "<Containers><Container ContainerNo='' TrackingNo=''><ContainerDetails>"
			+ "<ContainerDetail Quantity=''><ShipmentLine ShipmentLineNo='' /><ShipmentTagSerials><ShipmentTagSerial Quantity='' SerialNo='' /></ShipmentTagSerials>"
			+ "</ContainerDetail></ContainerDetails></Container></Containers>"
			+ "<Status Description='' Status='' StatusName='' />"
			+ "<Instructions><Instruction InstructionUsage='' /></Instructions>"
			+ "<ShipmentLines><ShipmentLine DocumentType='' ItemID='' OrderNo='' PrimeLineNo='' Quantity=''"
			+ " ReleaseNo=''  ReceivedQuantity='' ShipmentLineNo='' ShipmentSubLineNo='' SubLineNo='' UnitOfMeasure=''>"
			+ "<ShipmentTagSerials><ShipmentTagSerial Quantity='' SerialNo='' /></ShipmentTagSerials></ShipmentLine></ShipmentLines></Shipment></ShipmentList>";

	/**
	 * Parsed once when the class loads. The same Document instance is then passed as the output
	 * template to every getShipmentListForOrder call in this class.
	 */
	public static final Document GET_SHIPMENT_LIST_FOR_ORDER_OUTPUT_TEMPLATE = YFCDocument
			.getDocumentFor(GET_SHIPMENT_LIST_FOR_ORDER_OUTPUT_TEMPLATE_XML)
			.getDocument();

	/**
	 * Used once per shipment inside one multiApi call by markShipmentsAsSentToATG. The SENT_ATG
	 * instruction added here is what publishConsolidatedOrderShipments later looks for, so that a
	 * shipment is not published a second time.
	 */
	private static final String CHANGE_SHIPMENT_TO_RECORD_SENT_TO_ATG = "<Shipment SellerOrganizationCode='%s' ShipNode='%s' ShipmentNo='%s'>"
			+ "<Instructions><Instruction InstructionText='This shipment info is sent to ATG' InstructionUsage='SENT_ATG'/></Instructions></Shipment>";

	/**
	 * Placeholders in order: ShipmentKey, BaseDropStatus (target status), ShipNode,
	 * SellerOrganizationCode, ShipmentNo, TransactionId. autoPickShipment passes a real key.
	 * manageMergedTransferShipment passes an empty key and relies on node, seller and number.
	 */
	private static final String CHANGE_SHIPMENT_STATUS_INPUT = "<Shipment ShipmentKey='%s' BaseDropStatus='%s'"
			+ " ShipNode='%s' SellerOrganizationCode='%s' ShipmentNo='%s' TransactionId='%s'/>";

	/**
	 * The empty ShipmentLines element is the anchor that autoPickShipment appends picked lines to.
	 * HoldLocation is not in this pattern; it is set on the parsed root element afterwards.
	 */
	private static final String CHANGE_SHIPMENT_TO_RECORD_PICKALL = "<Shipment ShipmentKey='%s' AssignedToUserId='%s' SellerOrganizationCode='%s' ShipNode='%s' ShipmentNo='%s'><ShipmentLines/></Shipment>";

	/**
	 * The trailing %s takes RESOLVE_SHIPMENT_HOLD_FRAGMENT or an empty string. The empty
	 * ShipmentLines element is filled through the DOM after parsing, one line per released order
	 * line.
	 */
	private static final String CHANGE_SHIPMENT_TO_ADD_LINES = "<Shipment SellerOrganizationCode='%s' ShipNode='%s' ShipmentNo='%s' HoldLocation='%s' ><ShipmentLines/>%s</Shipment>";

	/**
	 * Sends the PRINT_PACK_HOLD hold type with Status 1300 for the shipment identified by seller,
	 * node and number; used only by finishPackForPickupOrder.
	 */
	private static final String CHANGE_SHIPMENT_TO_RESOLVE_PRINT_PACK_HOLD = "<Shipment SellerOrganizationCode='%s' ShipNode='%s' ShipmentNo='%s'><ShipmentHoldTypes>"
			+ "<ShipmentHoldType HoldType='PRINT_PACK_HOLD' Status='1300' />"
			+ "</ShipmentHoldTypes>"
			+ "</Shipment>";

	/**
	 * Identifies one shipment by seller, node and number, for the read-back in
	 * finishPackForPickupOrder.
	 */
	private static final String GET_SHIPMENT_LIST_INPUT = "<Shipment SellerOrganizationCode='%s' ShipNode='%s' ShipmentNo='%s' />";

	/**
	 * Asks for Status and HoldLocation on the header and BackroomPickedQuantity on lines; this is
	 * the shape handed to markOrderAsReadyForCollection.
	 */
	private static final String GET_SHIPMENT_LIST_OUTPUT_TEMPLATE_XML = "<Shipments><Shipment DocumentType='' ShipmentNo='' ShipNode='' "
			+ "SellerOrganizationCode='' EnterpriseCode='' ReceivingNode='' HoldLocation='' ShipmentKey='' Status=''>"
			+ "<ShipmentLines>"
			+ "<ShipmentLine DocumentType='' ItemID='' OrderNo='' PrimeLineNo='' BackroomPickedQuantity='' Quantity='' ReleaseNo='' "
			+ "SubLineNo='' UnitOfMeasure='' /></ShipmentLines></Shipment></Shipments>";

	private static final Document GET_SHIPMENT_LIST_OUTPUT_TEMPLATE = YFCDocument
			.getDocumentFor(GET_SHIPMENT_LIST_OUTPUT_TEMPLATE_XML)
			.getDocument();

	/**
	 * Lists the order's lines at one ship node; anyRelatedLineStillNotReleased needs only
	 * MinLineStatus from the result.
	 */
	private static final String GET_ORDER_LINE_LIST_INPUT = "<OrderLine OrderHeaderKey='%s' ShipNode='%s'/>";

	private static final String GET_ORDER_LINE_LIST_OUTPUT_TEMPLATE_XML = "<OrderLineList>"
			+ "<OrderLine OrderLineKey='' PrimeLineNo='' MinLineStatus='' MaxLineStatus='' /></OrderLineList>";

	private static final Document GET_ORDER_LINE_LIST_OUTPUT_TEMPLATE = YFCDocument
			.getDocumentFor(GET_ORDER_LINE_LIST_OUTPUT_TEMPLATE_XML)
			.getDocument();

	/**
	 * Same hold type as RESOLVE_SHIPMENT_HOLD_FRAGMENT but with Status 1100. Only the create path
	 * uses it, and only when related lines are still below released.
	 */
	private static final String CREATE_SHIPMENT_HOLD_FRAGMENT = "<ShipmentHoldTypes>"
			+ "<ShipmentHoldType HoldType='AWAIT_ITEMS_HOLD' Status='1100' ReasonText='Few other lines are expected to arrive from other stores/hub'/>"
			+ "</ShipmentHoldTypes>";

	/**
	 * Status 1300 for AWAIT_ITEMS_HOLD. Only the consolidation path uses it, and only once no
	 * related line is pending release.
	 */
	private static final String RESOLVE_SHIPMENT_HOLD_FRAGMENT = "<ShipmentHoldTypes>"
			+ "<ShipmentHoldType HoldType='AWAIT_ITEMS_HOLD' Status='1300' />"
			+ "</ShipmentHoldTypes>";

	/**
	 * A property key, not a service name. publishConsolidatedOrderShipments reads the actual
	 * service name from the configured properties under this key.
	 */
	public static final String PUBLISH_ORDER_SHIPPED_DATA_SERVICE = "PUBLISHED_SHIPPED_DATA_SERVICE_NAME";

	/**
	 * Lists shipments of the node with status in a range (StatusQryType BETWEEN). Both callers
	 * pass READY_FOR_PACKING as FromStatus and SHIPMENT_BEING_PACKED as ToStatus, so both end
	 * statuses come back.
	 */
	private static final String GET_TRANSFER_SHIPMENTS_TO_PACK_INPUT = "<Shipment DocumentType='%s' ShipNode='%s' "
			+ "ReceivingNode='%s' FromStatus='%s' ToStatus='%s' StatusQryType='BETWEEN'  />";

	/**
	 * Same content as GET_SHIPMENT_LIST_OUTPUT_TEMPLATE_XML. Status, ReceivingNode, ShipmentLine
	 * OrderNo and Quantity are the fields the packing methods filter and count on.
	 */
	private static final String GET_TRANSFER_SHIPMENTS_TO_PACK_OUTPUT_TEMPLATE_XML = "<Shipments><Shipment DocumentType='' ShipmentNo='' ShipNode='' "
			+ "SellerOrganizationCode='' EnterpriseCode='' ReceivingNode='' HoldLocation='' ShipmentKey='' Status=''>"
			+ "<ShipmentLines>"
			+ "<ShipmentLine DocumentType='' ItemID='' OrderNo='' PrimeLineNo='' BackroomPickedQuantity='' Quantity='' ReleaseNo='' "
			+ "SubLineNo='' UnitOfMeasure='' /></ShipmentLines></Shipment></Shipments>";

	private static final Document GET_TRANSFER_SHIPMENTS_TO_PACK_OUTPUT_TEMPLATE = YFCDocument
			.getDocumentFor(
					GET_TRANSFER_SHIPMENTS_TO_PACK_OUTPUT_TEMPLATE_XML)
			.getDocument();

	/**
	 * A changeShipment input with Action='Cancel'. prepareShipmentCancelAsMultiAPIInput wraps it
	 * so several cancels can go in a single multiApi call.
	 */
	private static final String CANCEL_SHIPMENT_INPUT = "<Shipment ShipmentNo='%s' ShipNode='%s' SellerOrganizationCode='%s' Action='Cancel' />";

	/**
	 * One API entry: %s for the API name, then %s for the raw input XML. Entries are concatenated
	 * and wrapped once by MULTIAPI_FRAGMENT.
	 */
	private static final String MULTIAPI_API_FRAGMENT = "<API Name='%s'><Input>%s</Input></API>";

	private static final String MULTIAPI_FRAGMENT = "<MultiApi>%s</MultiApi>";

	/**
	 * Header for the merged transfer shipment. When an active shipment exists, ShipmentKey and
	 * ShipmentNo are added after parsing and the same input goes to changeShipment instead of
	 * createShipment.
	 */
	private static final String CREATE_SHIPMENT_HEADER_FRAGMENT = "<Shipment SellerOrganizationCode='%s' EnterpriseCode='%s' ShipNode='%s' HoldLocation='%s'><ShipmentLines/></Shipment>";

	/**
	 * Sets TrackingNo on one container of the shipment; the container is identified by
	 * ShipmentContainerKey.
	 */
	private static final String CHANGE_SHIPMENT_SAVE_TRACKING_NO_INPUT = "<Shipment ShipmentKey='%s'><Containers>"
			+ "<Container TrackingNo='%s' ShipmentContainerKey='%s'/></Containers></Shipment>";

	/**
	 * Output template for getShipmentContainerDetails in manageCarrierBooking: container identity
	 * and tracking fields, carrier fields of the parent shipment, and the detail keys.
	 */
	private static final String CHANGE_SHIPMENT_SAVE_TRACKING_NO_OUTPUT_TEMPLATE_XML = "<Container ActualWeight='' ActualWeightUOM='' "
			+ "ContainerNo='' ContainerScm='' ContainerSeqNo='' ShipmentContainerKey='' TrackingNo='' "
			+ "TrackingURL=''><Shipment CarrierServiceCode='' SCAC='' ScacAndService=''/><ContainerDetails "
			+ "TotalNumberOfRecords=''><ContainerDetail ContainerDetailsKey=''/></ContainerDetails></Container>";

	private static final Document CHANGE_SHIPMENT_SAVE_TRACKING_NO_OUTPUT_TEMPLATE = YFCDocument
			.getDocumentFor(
					CHANGE_SHIPMENT_SAVE_TRACKING_NO_OUTPUT_TEMPLATE_XML)
			.getDocument();

	private static final YFCLogCategory LOGGER = YFCLogCategory
			.instance(SOShipmentCustomAPI.class);

	/**
	 * Creates a store shipment for the release, or, when the receipt is marked
	 * as auto pick and a shipment for the same order and ship node already
	 * exists, adds the released lines to that shipment as backroom picked.
	 * <p>
	 * A new shipment is put on AWAIT_ITEMS_HOLD while related lines of the
	 * order are not yet released; on consolidation the hold is resolved once
	 * no such lines remain.
	 * </p>
	 * 
	 * @param env
	 * @param releaseCreateOrChangeEvent
	 * @return the input release document
	 */
	public Document createOrConsolidateStoreShipment(YFSEnvironment env,
			Document releaseCreateOrChangeEvent) {

		LOGGER.beginTimer("createOrConsolidateStoreShipment");

		if (LOGGER.isVerboseEnabled()) {
			LOGGER.verbose("input for createOrConsolidateStoreShipment: "
					+ GeneralUtils.convertDocToString(releaseCreateOrChangeEvent));
		}

		// The input release is returned unchanged; all effects happen through the createShipment
		// or changeShipment call.
		Document output = releaseCreateOrChangeEvent;

		Element releaseElement = releaseCreateOrChangeEvent
				.getDocumentElement();

		String releaseNo = releaseElement
				.getAttribute(AttributeNamesEnum.ReleaseNo.name());

		String documentType = releaseElement
				.getAttribute(AttributeNamesEnum.DocumentType.name());

		String enterpriseCode = releaseElement
				.getAttribute(AttributeNamesEnum.EnterpriseCode.name());

		// The order number is read from SalesOrderNo on the release. It is used as Order/@OrderNo
		// for creation and as ShipmentLine OrderNo for consolidation.
		String orderNo = releaseElement
				.getAttribute(AttributeNamesEnum.SalesOrderNo.name());

		String orderHeaderKey = releaseElement
				.getAttribute(AttributeNamesEnum.OrderHeaderKey.name());

		String shipNode = releaseElement
				.getAttribute(AttributeNamesEnum.ShipNode.name());

		boolean consolidateToExistingShipment = false;

		Element existingShipment = null;
		// Consolidation is considered only when the auto pick flag is in the environment context.
		// Without the flag, a new shipment is created even if the order already has one at this
		// node.
		if (DataTransferUtils.isMarkedReceiveAsAutoPick(env)) {
			existingShipment = getExistingShipment(env, orderHeaderKey,
					shipNode);
			if (existingShipment != null) {
				consolidateToExistingShipment = true;
				LOGGER.info("Marked as auto pick and associated shipment is found. Will go ahead and add the released lines to existing shipment.");
				if (LOGGER.isVerboseEnabled()) {
					LOGGER.verbose("Marked as auto pick and existing shipment is located:"
							+ GeneralUtils
									.convertDocToString(existingShipment
											.getOwnerDocument()));
				}
			} else {
				LOGGER.info("Marked as auto pick; however no shipments found. So will be creating it as new store shipment.");
			}
		} else {
			LOGGER.info("No auto pick or anything. Will simply create new store shipment.");
		}

		if (consolidateToExistingShipment) {

			String shipmentNo = existingShipment
					.getAttribute(AttributeNamesEnum.ShipmentNo.name());

			String sellerOrgCode = existingShipment
					.getAttribute(AttributeNamesEnum.SellerOrganizationCode
							.name());

			String oldHoldLocation = existingShipment
					.getAttribute(AttributeNamesEnum.HoldLocation.name());

			// On consolidation, a pending related line yields an empty fragment, so the existing
			// shipment's hold is left as is. Only when nothing is pending is
			// RESOLVE_SHIPMENT_HOLD_FRAGMENT sent.
			boolean relatedLinesPendingRelease = anyRelatedLineStillNotReleased(
					env, releaseElement, documentType);

			String shipmentHoldData = (relatedLinesPendingRelease ? ""
					: RESOLVE_SHIPMENT_HOLD_FRAGMENT);

			// Merge the existing hold location with the one from the goods
			// receive input, when that input is available in the context.

			Document goodsReceiveInput = DataTransferUtils
					.fetchGoodsReceiveInputFromContext(env);

			// A set, so equal locations collapse: existing "B12" and received "B12" give one
			// entry, while "B12" and "C3" give two. DOM getAttribute returns "" for an absent
			// attribute, so "" can also be an entry.
			Set<String> holdLocations = new HashSet<String>();
			holdLocations.add(oldHoldLocation);

			if (goodsReceiveInput != null) {
				String newHoldLocation = goodsReceiveInput
						.getDocumentElement()
						.getAttribute(
								AttributeNamesEnum.HoldLocation.name());

				holdLocations.add(newHoldLocation);
			}

			// HashSet iteration order is not defined, so the order of entries handed to
			// mergeContent, with 40 as its first argument, can differ between runs.
			String stagingLocation = GeneralUtils.mergeContent(40, holdLocations
					.toArray(new String[holdLocations.size()]));

			String shipmentInputXML = (String.format(
					CHANGE_SHIPMENT_TO_ADD_LINES, sellerOrgCode, shipNode,
					shipmentNo, stagingLocation, shipmentHoldData));

			Document changeShipmentInput = YFCDocument.getDocumentFor(
					shipmentInputXML).getDocument();

			Element shipmentLines = (Element) GeneralUtils.extractNode(
					changeShipmentInput, "/Shipment/ShipmentLines");

			// Each OrderLine of the release becomes one ShipmentLine recorded as fully picked. For
			// example, OrderedQty 3 gives Quantity 3, BackroomPickedQuantity 3 and
			// BackroomPickComplete Y.
			NodeList releasedLines = GeneralUtils.extractNodes(
					releaseCreateOrChangeEvent,
					"/OrderRelease/OrderLine");

			for (int i = 0; i < releasedLines.getLength(); i++) {

				Element releasedLine = (Element) releasedLines.item(i);

				Element shipmentLine = changeShipmentInput
						.createElement("ShipmentLine");

				shipmentLine.setAttribute(
						AttributeNamesEnum.OrderNo.name(), orderNo);

				shipmentLine.setAttribute(
						AttributeNamesEnum.ReleaseNo.name(), releaseNo);

				shipmentLine
						.setAttribute(
								AttributeNamesEnum.PrimeLineNo.name(),
								releasedLine.getAttribute(AttributeNamesEnum.PrimeLineNo
										.name()));

				shipmentLine
						.setAttribute(
								AttributeNamesEnum.SubLineNo.name(),
								releasedLine.getAttribute(AttributeNamesEnum.SubLineNo
										.name()));

				shipmentLine
						.setAttribute(
								AttributeNamesEnum.Quantity.name(),
								releasedLine
										.getAttribute(AttributeNamesEnum.OrderedQty
												.name()));

				shipmentLine
						.setAttribute(
								AttributeNamesEnum.BackroomPickedQuantity
										.name(),
								releasedLine
										.getAttribute(AttributeNamesEnum.OrderedQty
												.name()));

				shipmentLine.setAttribute(
						AttributeNamesEnum.BackroomPickComplete.name(), "Y");

				// Each released OrderLine is expected to have an Item child carrying ItemID and
				// UnitOfMeasure. Both are copied onto the new shipment line.
				Element itemElement = (Element) GeneralUtils.extractNode(
						releasedLine, "./Item");

				shipmentLine
						.setAttribute(
								AttributeNamesEnum.ItemID.name(),
								itemElement
										.getAttribute(AttributeNamesEnum.ItemID
												.name()));

				shipmentLine
						.setAttribute(
								AttributeNamesEnum.UnitOfMeasure.name(),
								itemElement
										.getAttribute(AttributeNamesEnum.UnitOfMeasure
												.name()));

				shipmentLines.appendChild(shipmentLine);

			}

			// Must run after all lines are appended, because it finds target lines by ItemID
			// inside changeShipmentInput.
			verifyAndAddShipmentTagSerialNoFromTransfer(env, changeShipmentInput);

			invokeAPI(env, CallAPIEnum.changeShipment.name(),
					changeShipmentInput);

		} else {

			// For a transfer order this is false with no lookup, so transfer releases are created
			// without AWAIT_ITEMS_HOLD.
			boolean relatedLinesPendingRelease = anyRelatedLineStillNotReleased(
					env, releaseElement, documentType);

			String shipmentHoldData = (relatedLinesPendingRelease ? CREATE_SHIPMENT_HOLD_FRAGMENT
					: "");

			// Example: release "1" of order "SO1" with a pending related line gives a Shipment
			// with that release, order reference and one AWAIT_ITEMS_HOLD entry at Status 1100.
			// With nothing pending, the trailing %s is empty and no hold types are sent.
			String shipmentInputXML = (String.format(CREATE_SHIPMENT_INPUT,
					releaseNo, documentType, enterpriseCode, orderNo,
					shipmentHoldData));

			Document createShipmentInput = YFCDocument.getDocumentFor(
					shipmentInputXML).getDocument();

			invokeAPI(env, CallAPIEnum.createShipment.name(),
					createShipmentInput);

		}

		LOGGER.endTimer("createOrConsolidateStoreShipment");

		return output;
	}

	/**
	 * Runs only when the context flags tagged serials in the transfer shipment data. For each
	 * container-side line that holds a ShipmentTagSerial with Quantity above 0, it finds that
	 * line's ItemID and copies the serials under the matching ItemID line of changeShipmentInput.
	 * A line number whose item has no match in the input is skipped.
	 */
	private void verifyAndAddShipmentTagSerialNoFromTransfer(YFSEnvironment env,
			Document changeShipmentInput) {

		if (DataTransferUtils.isGCPresentInTransferShipment(env)) {

			Document shipments = DataTransferUtils
					.fetchTransferShipmentDataFromContext(env);

			// From a ShipmentTagSerial with Quantity above 0, the two ".." steps climb through
			// ShipmentTagSerials to ContainerDetail. From there the path reads the ShipmentLineNo
			// of that detail's ShipmentLine.
			NodeList giftCardShipmentLineNos = GeneralUtils
					.extractNodes(
							shipments,
							"/ShipmentList/Shipment/Containers/Container/ContainerDetails/ContainerDetail/ShipmentTagSerials/ShipmentTagSerial[@Quantity > 0]/../../ShipmentLine/@ShipmentLineNo");

			for (int i = 0; i < giftCardShipmentLineNos.getLength(); i++) {

				String shipmentLineNo = giftCardShipmentLineNos.item(i)
						.getNodeValue();

				// The container-side ShipmentLine is read only for ShipmentLineNo, so ItemID is
				// looked up in the shipment's own ShipmentLines by that number.
				String itemID = GeneralUtils.extractAttribute(shipments,
						"/ShipmentList/Shipment/ShipmentLines/ShipmentLine[@ShipmentLineNo='"
								+ shipmentLineNo + "']/@ItemID");

				// Matching is by ItemID, and extractNode yields a single element. If two input
				// lines share an item, the serials go to the first of them.
				Element shipmentLine = (Element) GeneralUtils
						.extractNode(
								changeShipmentInput,
								"/Shipment/ShipmentLines/ShipmentLine[@ItemID='"
										+ itemID + "']");

				NodeList giftCardSerialNos = GeneralUtils
						.extractNodes(
								shipments,
								"/ShipmentList/Shipment/Containers/Container/ContainerDetails/ContainerDetail/ShipmentLine[@ShipmentLineNo='"
										+ shipmentLineNo
										+ "']/../ShipmentTagSerials/ShipmentTagSerial");

				if (giftCardSerialNos != null && shipmentLine != null) {

					// One ShipmentTagSerials element per matched line number. Serial nodes belong
					// to the context document, so importNode makes deep copies owned by
					// changeShipmentInput before they are appended.
					Element shipmentTagSerials = changeShipmentInput
							.createElement("ShipmentTagSerials");

					shipmentLine.appendChild(shipmentTagSerials);

					for (int j = 0; j < giftCardSerialNos.getLength(); j++) {
						Element tagSerialNo = (Element) giftCardSerialNos
								.item(j);

						shipmentTagSerials.appendChild(changeShipmentInput
								.importNode(tagSerialNo, true));

					}

				}

			}

		}

	}

	/**
	 * Answers whether any line of the same order at the release's ship node is still below the
	 * RELEASED status. Transfer orders return false without an API call. The result decides
	 * between adding, resolving or leaving AWAIT_ITEMS_HOLD.
	 */
	private boolean anyRelatedLineStillNotReleased(YFSEnvironment env,
			Element releaseElement, String documentType) {

		boolean relatedLinesPendingRelease = false;

		if (GeneralUtils.isTransferOrder(documentType)) {
			return relatedLinesPendingRelease;
		}

		String orderHeaderKey = releaseElement
				.getAttribute(AttributeNamesEnum.OrderHeaderKey.name());

		String shipNode = releaseElement
				.getAttribute(AttributeNamesEnum.ShipNode.name());

		String getOrderLineListInputXML = String.format(
				GET_ORDER_LINE_LIST_INPUT, orderHeaderKey, shipNode);

		Document getOrderLineListInput = YFCDocument.getDocumentFor(
				getOrderLineListInputXML).getDocument();

		Document getOrderLineListOutput = invokeAPI(env,
				CallAPIEnum.getOrderLineList.name(), getOrderLineListInput,
				GET_ORDER_LINE_LIST_OUTPUT_TEMPLATE);

		// Under XPath node-set comparison this is true when at least one line's MinLineStatus is
		// numerically below the RELEASED code. Example: one line below that code and two at it
		// give true; all at or above it, or no lines at the node, give false.
		relatedLinesPendingRelease = GeneralUtils
				.evaluateBoolean(getOrderLineListOutput,
						"/OrderLineList/OrderLine/@MinLineStatus < '"
								+ SOStatusEnum.RELEASED.getStatusCode() + "'");

		LOGGER.verbose("Pending lines for order (" + orderHeaderKey
				+ ") for the ship node (" + shipNode + "):"
				+ relatedLinesPendingRelease);

		return relatedLinesPendingRelease;
	}

	/**
	 * Fetches every shipment of the order and keeps the first whose ShipNode equals the release's
	 * node, whatever its status. Returns null when none matches, which sends the caller to the
	 * create path.
	 */
	private Element getExistingShipment(YFSEnvironment env,
			String orderHeaderKey, String shipNode) {

		String getShipmentListForOrderInputXML = String.format(
				GET_SHIPMENT_LIST_FOR_ORDER_INPUT, orderHeaderKey);

		Document getShipmentListForOrderInput = YFCDocument.getDocumentFor(
				getShipmentListForOrderInputXML).getDocument();
		Document shipmentListForOrder = invokeAPI(env,
				CallAPIEnum.getShipmentListForOrder.name(),
				getShipmentListForOrderInput,
				GET_SHIPMENT_LIST_FOR_ORDER_OUTPUT_TEMPLATE);

		Element existingShipment = (Element) GeneralUtils.extractNode(
				shipmentListForOrder, "/ShipmentList/Shipment[@ShipNode='"
						+ shipNode + "']");

		return existingShipment;
	}

	/**
	 * SDF : BRB_STORE_FULFILMENT->VerifyAndHandleAutoPick <br/>
	 * <p>
	 * When the receipt is marked as auto pick, records all the shipment lines
	 * as backroom picked and then changes the shipment status to "Ready for
	 * Customer" (delivery method PICK) or "Ready for Packing" (any other
	 * delivery method).
	 * </p>
	 * 
	 * @param env
	 * @param readyForBackroomPickSuccessEvent
	 * @return the input shipment document
	 */
	@SDFComponent(flows = { "BRB_STORE_FULFILMENT->VerifyAndHandleAutoPick" })
	public Document autoPickShipment(YFSEnvironment env,
			Document readyForBackroomPickSuccessEvent) {

		// Without the auto pick flag the event passes through untouched and no API is called.
		if (!DataTransferUtils.isMarkedReceiveAsAutoPick(env)) {
			return readyForBackroomPickSuccessEvent;
		}

		Document output = readyForBackroomPickSuccessEvent;

		// The shipment information for which, the backroom quantity is expected
		// to be recorded and move the state to Ready for pick (if Pick) or
		// Ready for Packing (all other delivery methods)
		Element shipmentToPick = readyForBackroomPickSuccessEvent
				.getDocumentElement();

		// All five values come from the event's root Shipment. They identify the shipment for both
		// calls below and choose the target status.
		String shipmentNo = shipmentToPick
				.getAttribute(AttributeNamesEnum.ShipmentNo.name());

		String shipmentKey = shipmentToPick
				.getAttribute(AttributeNamesEnum.ShipmentKey.name());

		String shipNode = shipmentToPick
				.getAttribute(AttributeNamesEnum.ShipNode.name());

		String sellerOrgCode = shipmentToPick
				.getAttribute(AttributeNamesEnum.SellerOrganizationCode.name());

		String deliveryMethod = shipmentToPick
				.getAttribute(AttributeNamesEnum.DeliveryMethod.name());

		// In the context, there could be goodsReceiveInput. If it exists /
		// found, this information
		// would be helpful for us to understand the assigned to user and hold
		// location that could
		// be passed on to ChangeShipment

		Document goodsReceiveInput = DataTransferUtils
				.fetchGoodsReceiveInputFromContext(env);

		// Stays null when the context has no goods receive input. With input, InspectedBy is used,
		// and AssignedToUserId is the fallback when InspectedBy is not a valid string.
		String assignToUser = null;
		String holdLocation = "";

		if (goodsReceiveInput != null) {
			Element receiveInputElement = goodsReceiveInput
					.getDocumentElement();
			holdLocation = receiveInputElement
					.getAttribute(AttributeNamesEnum.HoldLocation.name());
			assignToUser = receiveInputElement
					.getAttribute(AttributeNamesEnum.InspectedBy.name());

			if (!GeneralUtils.isValidString(assignToUser)) {
				assignToUser = receiveInputElement
						.getAttribute("AssignedToUserId");
			}
		}

		// Only the no-input case can still be null here. Without this step String.format would
		// write the text "null" into AssignedToUserId.
		assignToUser = (assignToUser == null ? "" : assignToUser);

		holdLocation = (holdLocation == null ? "" : holdLocation);

		String changeShipmentToPickAllInputXML = String.format(
				CHANGE_SHIPMENT_TO_RECORD_PICKALL, shipmentKey, assignToUser,
				sellerOrgCode, shipNode, shipmentNo);

		Document changeShipmentToPickAllInput = YFCDocument.getDocumentFor(
				changeShipmentToPickAllInputXML).getDocument();

		Element changeShipmentElement = changeShipmentToPickAllInput
				.getDocumentElement();

		// Set even when empty, so the change always carries a HoldLocation value taken from the
		// receive input or "".
		changeShipmentElement.setAttribute(
				AttributeNamesEnum.HoldLocation.name(), holdLocation);

		Element pickAllShipmentLines = (Element) GeneralUtils
				.extractNode(changeShipmentToPickAllInput,
						"/Shipment/ShipmentLines");

		// Every event line is recorded as fully picked. Quantity 2 gives BackroomPickedQuantity 2
		// and BackroomPickComplete Y, and ShipmentLineNo ties each line to the existing shipment.
		NodeList shipmentLines = GeneralUtils.extractNodes(
				readyForBackroomPickSuccessEvent,
				"/Shipment/ShipmentLines/ShipmentLine");

		for (int i = 0; i < shipmentLines.getLength(); i++) {
			Element shipmentLine = (Element) shipmentLines.item(i);

			Element pickAllShipmentLine = changeShipmentToPickAllInput
					.createElement("ShipmentLine");

			pickAllShipmentLine.setAttribute(AttributeNamesEnum.ItemID.name(),
					shipmentLine.getAttribute(AttributeNamesEnum.ItemID.name()));

			pickAllShipmentLine.setAttribute(
					AttributeNamesEnum.BackroomPickedQuantity.name(),
					shipmentLine.getAttribute(AttributeNamesEnum.Quantity
							.name()));

			pickAllShipmentLine.setAttribute(
					AttributeNamesEnum.BackroomPickComplete.name(), "Y");

			pickAllShipmentLine.setAttribute(
					AttributeNamesEnum.ShipmentLineNo.name(),
					shipmentLine.getAttribute(AttributeNamesEnum.ShipmentLineNo
							.name()));

			pickAllShipmentLine.setAttribute(
					AttributeNamesEnum.Quantity.name(), shipmentLine
							.getAttribute(AttributeNamesEnum.Quantity.name()));

			pickAllShipmentLines.appendChild(pickAllShipmentLine);

		}

		// Runs after the lines exist, because serials are attached by ItemID to lines already
		// appended.
		verifyAndAddShipmentTagSerialNoFromTransfer(env,
				changeShipmentToPickAllInput);

		LOGGER.info("Performing autopick for ShipmentNo (" + shipmentNo
				+ ") - calling ChangeShipment to record backroompicked quantity");
		// Pick quantities are recorded first; the status change follows as a separate call.
		invokeAPI(env, CallAPIEnum.changeShipment.name(),
				changeShipmentToPickAllInput);

		String shipmentStatus = null;

		// Case-insensitive: "PICK" or "pick" leads to READY_FOR_CUSTOMER, and any other value,
		// including empty, leads to READY_FOR_PACKING.
		if ("PICK".equalsIgnoreCase(deliveryMethod)) {
			shipmentStatus = SOShipmentStatusEnum.READY_FOR_CUSTOMER
					.getStatusCode();
		} else {
			shipmentStatus = SOShipmentStatusEnum.READY_FOR_PACKING
					.getStatusCode();
		}

		// The chosen code is sent as BaseDropStatus under the RECORD_BACKROOM_PICK_SO_TXN
		// transaction, with the shipment identified by both its key and its number.
		String changeShipmentStatusInputXML = (String.format(
				CHANGE_SHIPMENT_STATUS_INPUT, shipmentKey, shipmentStatus,
				shipNode, sellerOrgCode, shipmentNo,
				TransactionIdEnum.RECORD_BACKROOM_PICK_SO_TXN.getTxnId()));

		Document changeShipmentStatusInput = YFCDocument.getDocumentFor(
				changeShipmentStatusInputXML).getDocument();

		LOGGER.info("Performing autopick for ShipmentNo ("
				+ shipmentNo
				+ ") - calling ChangeShipmentStatus to move the status to Ready for Customer (for PICK)/Ready for Packing (for anything else) based on the delivery method:"
				+ deliveryMethod);
		invokeAPI(env, CallAPIEnum.changeShipmentStatus.name(),
				changeShipmentStatusInput);

		return output;
	}

	/**
	 * Resolves the PRINT_PACK_HOLD on the shipment and marks the order as
	 * ready for collection.
	 * 
	 * Input : <Shipment SellerOrganizationCode="" ShipNode="" ShipmentKey=""
	 * ShipmentNo="" />
	 */
	public Document finishPackForPickupOrder(YFSEnvironment env,
			Document finishPackForPickupOrderInput) {

		LOGGER.beginTimer("finishPackForPickupOrder");

		if (LOGGER.isVerboseEnabled()) {
			LOGGER.verbose("input for finishPackForPickupOrder: "
					+ GeneralUtils
							.convertDocToString(finishPackForPickupOrderInput));
		}

		// The input document is returned; the results of the two API calls are not passed back.
		Document finishPackForPickupOrderOutput = finishPackForPickupOrderInput;

		Element shipment = finishPackForPickupOrderInput.getDocumentElement();

		String shipmentNo = shipment
				.getAttribute(AttributeNamesEnum.ShipmentNo.name());

		shipment.getAttribute(AttributeNamesEnum.ShipmentKey.name());

		String shipNode = shipment.getAttribute(AttributeNamesEnum.ShipNode
				.name());

		String sellerOrgCode = shipment
				.getAttribute(AttributeNamesEnum.SellerOrganizationCode.name());

		// Resolves PRINT_PACK_HOLD first, then reads the shipment back. This way
		// markOrderAsReadyForCollection gets lines and status shaped by
		// GET_SHIPMENT_LIST_OUTPUT_TEMPLATE rather than the four-attribute input.
		String changeShipmentToPickAllInputXML = (String.format(
				CHANGE_SHIPMENT_TO_RESOLVE_PRINT_PACK_HOLD, sellerOrgCode,
				shipNode, shipmentNo));

		Document changeShipmentToPickAllInput = YFCDocument.getDocumentFor(
				changeShipmentToPickAllInputXML).getDocument();

		LOGGER.verbose("calling ChangeShipment to resolve Print/Pack Hold to allow Customer Pickup ("
				+ shipmentNo + ")");
		invokeAPI(env, CallAPIEnum.changeShipment.name(),
				changeShipmentToPickAllInput);

		String getShipmentListInputXML = String.format(GET_SHIPMENT_LIST_INPUT,
				sellerOrgCode, shipNode, shipmentNo);

		Document getShipmentListInput = YFCDocument.getDocumentFor(
				getShipmentListInputXML).getDocument();

		Document shipmentData = invokeAPI(env,
				CallAPIEnum.getShipmentList.name(), getShipmentListInput,
				GET_SHIPMENT_LIST_OUTPUT_TEMPLATE);

		// Mark the order as ready for collection based on the shipment data.
		OrderDataAPIUtils orderApiUtils = new OrderDataAPIUtils();
		orderApiUtils.markOrderAsReadyForCollection(env, shipmentData);

		LOGGER.endTimer("finishPackForPickupOrder");

		return finishPackForPickupOrderOutput;
	}

	/**
	 * Lists the transfer shipments of the ship node that are between "ready
	 * for packing" and "being packed", adding the count of distinct orders
	 * and, when ExtnNodeLevelCount is set, the count of distinct orders per
	 * receiving node. Input: <Shipment DocumentType="" ReceivingNode=""
	 * ShipNode="" ExtnNodeLevelCount="" />
	 */
	public Document getTransferShipmentsToPack(YFSEnvironment env,
			Document startPackingForStoreInput) {

		LOGGER.beginTimer("getTransferShipmentsToPack");

		if (LOGGER.isVerboseEnabled()) {
			LOGGER.verbose("input for getTransferShipmentsToPack: "
					+ GeneralUtils
							.convertDocToString(startPackingForStoreInput));
		}

		Element startPackingInput = startPackingForStoreInput
				.getDocumentElement();

		String documentType = startPackingInput
				.getAttribute(AttributeNamesEnum.DocumentType.name());

		String shipNode = startPackingInput
				.getAttribute(AttributeNamesEnum.ShipNode.name());

		String receivingNode = startPackingInput
				.getAttribute(AttributeNamesEnum.ReceivingNode.name());

		// ExtnNodeLevelCount on the input switches on the per-receiving-node breakdown added
		// further down.
		boolean calculateNodeLevelCount = GeneralUtils
				.getBooleanValue(startPackingInput
						.getAttribute("ExtnNodeLevelCount"));

		// A missing ReceivingNode becomes "" so that String.format does not insert "null" into the
		// query.
		receivingNode = (GeneralUtils.isValidString(receivingNode) ? receivingNode
				: "");

		Document emptyShipmentForPacking = YFCDocument.createDocument(
				"Shipments").getDocument();

		// With no ShipNode, no API is called. The caller gets an empty Shipments element with
		// ErrorMessage and TotalNumberOfRecords 0.
		if (!GeneralUtils.isValidString(shipNode)) {
			emptyShipmentForPacking.getDocumentElement().setAttribute(
					"ErrorMessage", "ShipNode cannot be empty");
			emptyShipmentForPacking.getDocumentElement().setAttribute(
					"TotalNumberOfRecords", "0");
			return emptyShipmentForPacking;
		}

		String getShipmentListInputXML = String.format(
				GET_TRANSFER_SHIPMENTS_TO_PACK_INPUT, documentType, shipNode,
				receivingNode, TOShipmentStatusEnum.READY_FOR_PACKING
						.getStatusCode(),
				TOShipmentStatusEnum.SHIPMENT_BEING_PACKED.getStatusCode());

		Document getShipmentListInput = YFCDocument.getDocumentFor(
				getShipmentListInputXML).getDocument();

		Document shipmentsInPackingStage = invokeAPI(env,
				CallAPIEnum.getShipmentList.name(), getShipmentListInput,
				GET_TRANSFER_SHIPMENTS_TO_PACK_OUTPUT_TEMPLATE);

		NodeList orderNos = GeneralUtils.extractNodes(
				shipmentsInPackingStage,
				"/Shipments/Shipment/ShipmentLines/ShipmentLine/@OrderNo");

		// With no lines, the list goes back as the API returned it, without
		// ExtnDistinctOrdersCount.
		if (orderNos == null || orderNos.getLength() == 0) {
			return shipmentsInPackingStage;
		} else {

			// Counts orders, not shipments or lines. Example: shipment S1 with lines of orders O1,
			// O1, O2 and shipment S2 with a line of O2 give ExtnDistinctOrdersCount 2.
			Set<String> distinctOrders = new HashSet<String>();

			for (int i = 0; i < orderNos.getLength(); i++) {
				distinctOrders.add(orderNos.item(i).getNodeValue());
			}

			Element shipmentsToPack = shipmentsInPackingStage
					.getDocumentElement();

			shipmentsToPack.setAttribute("ExtnDistinctOrdersCount",
					String.valueOf(distinctOrders.size()));

			if (calculateNodeLevelCount) {

				// Continuing the example, with S1 received by N1 and S2 by N2: NodeOrderCount gets
				// Node N1 with ExtnOrdersCount 2 and Node N2 with ExtnOrdersCount 1. An order
				// spread over both nodes is counted under each.
				NodeList receivingNodes = GeneralUtils.extractNodes(
						shipmentsInPackingStage,
						"/Shipments/Shipment/@ReceivingNode");

				Set<String> distinctReceiveNodes = new HashSet<String>();

				for (int i = 0; i < receivingNodes.getLength(); i++) {
					distinctReceiveNodes.add(receivingNodes.item(i)
							.getNodeValue());
				}

				Element nodeOrderCount = shipmentsInPackingStage
						.createElement("NodeOrderCount");

				shipmentsToPack.appendChild(nodeOrderCount);

				for (String receiveNode : distinctReceiveNodes) {

					// Re-queries the same result document for each receiving node. A node value
					// read from the data is inserted between single quotes in the XPath.
					NodeList orderNosByNode = GeneralUtils
							.extractNodes(
									shipmentsInPackingStage,
									"/Shipments/Shipment[@ReceivingNode='"
											+ receiveNode
											+ "']/ShipmentLines/ShipmentLine/@OrderNo");

					Set<String> distinctOrdersByNode = new HashSet<String>();

					for (int i = 0; i < orderNosByNode.getLength(); i++) {
						distinctOrdersByNode.add(orderNosByNode.item(i)
								.getNodeValue());
					}

					Element nodeOrderElement = shipmentsInPackingStage
							.createElement("Node");

					nodeOrderElement.setAttribute(
							AttributeNamesEnum.ReceivingNode.name(),
							receiveNode);

					nodeOrderElement.setAttribute("ExtnOrdersCount",
							String.valueOf(distinctOrdersByNode.size()));

					nodeOrderCount.appendChild(nodeOrderElement);
				}
			}

			if (LOGGER.isVerboseEnabled()) {
				LOGGER.verbose("Output from getTransferShipmentsToPack: "
						+ GeneralUtils
								.convertDocToString(shipmentsInPackingStage));
			}

			LOGGER.endTimer("getTransferShipmentsToPack");

			return shipmentsInPackingStage;

		}

	}

	/**
	 * Cancels the transfer shipments in "ready for packing" status through a
	 * multi API call and merges their lines either into the shipment already
	 * "being packed" or into a newly created shipment. Input: <Shipment
	 * DocumentType="" ReceivingNode="" ShipNode="" />
	 */
	public Document startTOPacking(YFSEnvironment env,
			Document startPackingForStoreInput) {

		LOGGER.beginTimer("startTOPacking");

		if (LOGGER.isVerboseEnabled()) {
			LOGGER.verbose("input for startTOPacking: "
					+ GeneralUtils
							.convertDocToString(startPackingForStoreInput));
		}

		Element startPackingInput = startPackingForStoreInput
				.getDocumentElement();

		String documentType = startPackingInput
				.getAttribute(AttributeNamesEnum.DocumentType.name());

		String shipNode = startPackingInput
				.getAttribute(AttributeNamesEnum.ShipNode.name());

		String receivingNode = startPackingInput
				.getAttribute(AttributeNamesEnum.ReceivingNode.name());

		String sellerOrganizationCode = null;
		String enterpriseCode = null;

		String getShipmentListInputXML = String.format(
				GET_TRANSFER_SHIPMENTS_TO_PACK_INPUT, documentType, shipNode,
				receivingNode, TOShipmentStatusEnum.READY_FOR_PACKING
						.getStatusCode(),
				TOShipmentStatusEnum.SHIPMENT_BEING_PACKED.getStatusCode());

		Document getShipmentListInput = YFCDocument.getDocumentFor(
				getShipmentListInputXML).getDocument();

		Document shipmentsInPackingStage = invokeAPI(env,
				CallAPIEnum.getShipmentList.name(), getShipmentListInput,
				GET_TRANSFER_SHIPMENTS_TO_PACK_OUTPUT_TEMPLATE);

		// Of the shipments in the status range, only those exactly at READY_FOR_PACKING are
		// cancelled and merged.
		NodeList shipmentsReadyForPacking = GeneralUtils.extractNodes(
				shipmentsInPackingStage,
				"/Shipments/Shipment[@Status='"
						+ TOShipmentStatusEnum.READY_FOR_PACKING
								.getStatusCode() + "']");

		boolean noNewShipmentsAvailableForPack = (shipmentsReadyForPacking == null || shipmentsReadyForPacking
				.getLength() == 0);

		// extractNode yields one element, so if several shipments were being packed, only the
		// first is treated as the active shipment to merge into.
		Element shipmentBeingPacked = (Element) GeneralUtils.extractNode(
				shipmentsInPackingStage,
				"/Shipments/Shipment[@Status='"
						+ TOShipmentStatusEnum.SHIPMENT_BEING_PACKED
								.getStatusCode() + "']");

		boolean anyActiveShipmentInPacking = (shipmentBeingPacked != null);

		// Starts as a bare Shipment element and gets the active shipment's number, seller, node
		// and key when there is one. It is returned as is when nothing new is ready.
		Document activeShipmentForPacking = YFCDocument.createDocument("Shipment")
				.getDocument();

		Set<String> holdLocations = new HashSet<String>();

		if (anyActiveShipmentInPacking) {

			Element shipmentElement = activeShipmentForPacking
					.getDocumentElement();

			shipmentElement.setAttribute(
					AttributeNamesEnum.ShipmentNo.name(),
					shipmentBeingPacked
							.getAttribute(AttributeNamesEnum.ShipmentNo.name()));

			shipmentElement
					.setAttribute(
							AttributeNamesEnum.SellerOrganizationCode.name(),
							shipmentBeingPacked
									.getAttribute(AttributeNamesEnum.SellerOrganizationCode
											.name()));

			shipmentElement.setAttribute(
					AttributeNamesEnum.ShipNode.name(),
					shipmentBeingPacked
							.getAttribute(AttributeNamesEnum.ShipNode.name()));

			shipmentElement
					.setAttribute(
							AttributeNamesEnum.ShipmentKey.name(),
							shipmentBeingPacked
									.getAttribute(AttributeNamesEnum.ShipmentKey
											.name()));

			// The active shipment's hold location joins the set, so the merged value covers it as
			// well as those of the shipments being cancelled.
			holdLocations.add(shipmentBeingPacked
					.getAttribute(AttributeNamesEnum.HoldLocation.name()));

		}

		// Nothing new to pack
		if (noNewShipmentsAvailableForPack) {
			return activeShipmentForPacking;
		}

		StringBuilder multiApiInputs = new StringBuilder();

		// Seller and enterprise are overwritten on each pass. The merged shipment therefore takes
		// them from the last ready shipment in the list.
		for (int i = 0; i < shipmentsReadyForPacking.getLength(); i++) {

			Element shipment = (Element) shipmentsReadyForPacking.item(i);

			String shipmentNo = shipment
					.getAttribute(AttributeNamesEnum.ShipmentNo.name());

			sellerOrganizationCode = shipment
					.getAttribute(AttributeNamesEnum.SellerOrganizationCode
							.name());

			enterpriseCode = shipment
					.getAttribute(AttributeNamesEnum.EnterpriseCode.name());

			holdLocations.add(shipment
					.getAttribute(AttributeNamesEnum.HoldLocation.name()));

			// The cancel input is sent under the changeShipment API name with Action='Cancel',
			// identified by number, node and the shipment's own seller.
			String cancelShipmentAsMultiApiInput = prepareShipmentCancelAsMultiAPIInput(
					CallAPIEnum.changeShipment.name(), shipmentNo, shipNode,
					sellerOrganizationCode);

			multiApiInputs.append(cancelShipmentAsMultiApiInput);

		}

		String multiApiXml = String.format(MULTIAPI_FRAGMENT,
				multiApiInputs.toString());

		if (LOGGER.isVerboseEnabled()) {
			LOGGER.verbose("Shipment operations - Multi API input:"
					+ multiApiXml);
		}

		Document multiApiInput = YFCDocument.getDocumentFor(multiApiXml)
				.getDocument();

		// All cancels go in one multiApi call, and only then is the merged shipment built. The
		// lines merged come from the list read earlier, not from this output.
		Document multiApiOutput = invokeAPI(env, CallAPIEnum.multiApi.name(),
				multiApiInput);

		if (LOGGER.isVerboseEnabled()) {
			LOGGER.verbose("Shipment operations - Multi API output:"
					+ GeneralUtils.convertDocToString(multiApiOutput));
		}

		Document createOrChangeMergedShipmentOutput = manageMergedTransferShipment(
				env, shipmentsInPackingStage, activeShipmentForPacking,
				holdLocations, shipNode, sellerOrganizationCode,
				enterpriseCode, anyActiveShipmentInPacking);

		LOGGER.endTimer("startTOPacking");

		return createOrChangeMergedShipmentOutput;
	}

	/**
	 * Builds one shipment input holding every line with Quantity above 0 from the
	 * READY_FOR_PACKING shipments. It changes the active shipment when there is one. Otherwise it
	 * creates a new shipment and moves it to READY_FOR_PACKING. Returns the changeShipment or
	 * createShipment output.
	 */
	private Document manageMergedTransferShipment(YFSEnvironment env,
			Document shipmentsInPackingStage,
			Document activeShipmentForPacking, Set<String> holdLocations,
			String shipNode, String sellerOrganizationCode,
			String enterpriseCode, boolean anyActiveShipmentInPacking) {

		// Lines with Quantity 0 are left out, so a ready shipment whose lines are all 0 adds
		// nothing to the merge.
		NodeList shipmentLines = GeneralUtils.extractNodes(
				shipmentsInPackingStage,
				"/Shipments/Shipment[@Status='"
						+ TOShipmentStatusEnum.READY_FOR_PACKING
								.getStatusCode()
						+ "']/ShipmentLines/ShipmentLine[@Quantity > 0]");

		// Same merge as in consolidation, with 40 as the first argument; the set holds the active
		// shipment's location, if any, plus each cancelled shipment's location.
		String holdLocation = GeneralUtils.mergeContent(40, holdLocations
				.toArray(new String[holdLocations.size()]));

		// Prepare input for create or change shipment
		String createMergedShipmentXML = String.format(
				CREATE_SHIPMENT_HEADER_FRAGMENT, sellerOrganizationCode,
				enterpriseCode, shipNode, holdLocation);

		Document createOrChangeMergedShipmentInput = YFCDocument.getDocumentFor(
				createMergedShipmentXML).getDocument();

		Element mergedShipmentLines = (Element) GeneralUtils.extractNode(
				createOrChangeMergedShipmentInput, "/Shipment/ShipmentLines");

		for (int i = 0; i < shipmentLines.getLength(); i++) {

			Element shipmentLine = (Element) shipmentLines.item(i);

			// Cleared on the source line before the copy, so the merged lines carry no line number
			// from their old shipment. This changes shipmentsInPackingStage itself.
			shipmentLine.setAttribute(AttributeNamesEnum.ShipmentLineNo.name(),
					"");

			Element mergedShipmentLine = (Element) createOrChangeMergedShipmentInput
					.importNode(shipmentLine, true);

			mergedShipmentLines.appendChild(mergedShipmentLine);
		}

		Document createOrChangeMergedShipmentOutput = null;

		if (anyActiveShipmentInPacking) {

			createOrChangeMergedShipmentOutput = activeShipmentForPacking;

			Element changeShipmentElement = createOrChangeMergedShipmentInput
					.getDocumentElement();

			String activeShipmentKey = activeShipmentForPacking
					.getDocumentElement().getAttribute(
							AttributeNamesEnum.ShipmentKey.name());

			String activeShipmentNo = activeShipmentForPacking
					.getDocumentElement().getAttribute(
							AttributeNamesEnum.ShipmentNo.name());

			// Adding ShipmentKey and ShipmentNo turns the header into a changeShipment input that
			// targets the active shipment and appends the lines to it.
			changeShipmentElement.setAttribute(
					AttributeNamesEnum.ShipmentKey.name(), activeShipmentKey);

			changeShipmentElement.setAttribute(
					AttributeNamesEnum.ShipmentNo.name(), activeShipmentNo);

			createOrChangeMergedShipmentOutput = invokeAPI(env,
					CallAPIEnum.changeShipment.name(),
					createOrChangeMergedShipmentInput);
		} else {

			// New shipment path: its ShipmentNo is read from the createShipment output for the
			// status change that follows.
			createOrChangeMergedShipmentOutput = invokeAPI(env,
					CallAPIEnum.createShipment.name(),
					createOrChangeMergedShipmentInput);

			Element mergedShipment = createOrChangeMergedShipmentOutput
					.getDocumentElement();

			String shipmentNo = mergedShipment
					.getAttribute(AttributeNamesEnum.ShipmentNo.name());

			// Empty ShipmentKey: the status change identifies the new shipment by node, seller and
			// number, under the RECORD_BACKROOM_PICK_TO_TXN transaction.
			String changeShipmentStatusInputXML = (String.format(
					CHANGE_SHIPMENT_STATUS_INPUT,
					"",
					TOShipmentStatusEnum.READY_FOR_PACKING.getStatusCode(),
					shipNode,
					sellerOrganizationCode,
					shipmentNo,
					TransactionIdEnum.RECORD_BACKROOM_PICK_TO_TXN.getTxnId()));

			Document changeShipmentStatusInput = YFCDocument
					.getDocumentFor(changeShipmentStatusInputXML)
					.getDocument();

			LOGGER.info("Performing autopick for ShipmentNo (" + shipmentNo
					+ ") - calling ChangeShipmentStatus to move the status to "
					+ "Ready for Packing ("
					+ TOShipmentStatusEnum.READY_FOR_PACKING.name() + ").");

			invokeAPI(env, CallAPIEnum.changeShipmentStatus.name(),
					changeShipmentStatusInput);

		}

		return createOrChangeMergedShipmentOutput;
	}

	/**
	 * Example: apiName changeShipment and shipment "S9" give one API element named changeShipment
	 * whose Input holds the Action='Cancel' Shipment for S9.
	 */
	private String prepareShipmentCancelAsMultiAPIInput(String apiName,
			String shipmentNo, String shipNode, String sellerOrganizationCode) {

		String cancelShipmentInputXML = (String.format(CANCEL_SHIPMENT_INPUT,
				shipmentNo, shipNode, sellerOrganizationCode));

		String cancelShipmentAsApiFragment = String.format(
				MULTIAPI_API_FRAGMENT, apiName, cancelShipmentInputXML);

		return cancelShipmentAsApiFragment;
	}

	/**
	 * Input : <Container ShipmentContainerKey="" ShipmentKey="" />
	 * 
	 * @param env
	 * @param containerData
	 */
	public Document manageCarrierBooking(YFSEnvironment env,
			Document containerData) {

		Element containerElement = containerData.getDocumentElement();

		String shipmentKey = containerElement
				.getAttribute(AttributeNamesEnum.ShipmentKey.name());

		String shipmentContainerKey = containerElement
				.getAttribute(AttributeNamesEnum.ShipmentContainerKey.name());

		// The tracking number is derived from the container key, not obtained from any carrier:
		// key "C100" gives "TR_C100".
		String trackingNo = "TR_" + shipmentContainerKey;

		String changeShipmentInputXML = String.format(
				CHANGE_SHIPMENT_SAVE_TRACKING_NO_INPUT, shipmentKey,
				trackingNo, shipmentContainerKey);

		Document changeShipmentInput = YFCDocument.getDocumentFor(
				changeShipmentInputXML).getDocument();

		// The tracking number is saved first, so the container details read next include it.
		invokeAPI(env, CallAPIEnum.changeShipment.name(), changeShipmentInput);

		// The original input serves as the getShipmentContainerDetails input, and its result is
		// the method's output.
		Document containerDetails = invokeAPI(env,
				CallAPIEnum.getShipmentContainerDetails.name(), containerData,
				CHANGE_SHIPMENT_SAVE_TRACKING_NO_OUTPUT_TEMPLATE);

		return containerDetails;
	}

	/**
	 * Marks the message as Picked and removes the shipment lines with zero
	 * quantity.
	 * 
	 * @param backroomPickSuccessEvent
	 */
	public Document massagePickedStatusMessage(YFSEnvironment env,
			Document backroomPickSuccessEvent) {

		Document output = backroomPickSuccessEvent;

		Element backroomPickSuccessElement = backroomPickSuccessEvent
				.getDocumentElement();

		// Message type Picked is stamped on the event root in place; the caller gets the same
		// document object back, changed.
		backroomPickSuccessElement.setAttribute(
				AttributeNamesEnum.MessageType.name(),
				LiteralValuesEnum.Picked.name());

		// A line with Quantity 0 is dropped, while Quantity 1 or more stays.
		removeMatchingLines(backroomPickSuccessEvent,
				"/Shipment/ShipmentLines/ShipmentLine[@Quantity = 0]");

		if (LOGGER.isVerboseEnabled()) {
			LOGGER.verbose("massagePickedStatusMessage :"
					+ GeneralUtils.convertDocToString(output));
		}

		return output;
	}

	/**
	 * Marks the transfer order message as Picked and removes the shipment
	 * lines with zero quantity.
	 * 
	 * @param backroomPickSuccessEvent
	 */
	public Document massageTOPickedStatusMessage(YFSEnvironment env,
			Document backroomPickSuccessEvent) {

		Document output = backroomPickSuccessEvent;

		Element backroomPickSuccessElement = backroomPickSuccessEvent
				.getDocumentElement();

		// Same steps as massagePickedStatusMessage; the two differ only in their log text.
		backroomPickSuccessElement.setAttribute(
				AttributeNamesEnum.MessageType.name(),
				LiteralValuesEnum.Picked.name());

		removeMatchingLines(backroomPickSuccessEvent,
				"/Shipment/ShipmentLines/ShipmentLine[@Quantity = 0]");

		if (LOGGER.isVerboseEnabled()) {
			LOGGER.verbose("massageTOPickedStatusMessage :"
					+ GeneralUtils.convertDocToString(output));
		}

		return output;
	}

	/**
	 * Removes the shipment lines with zero quantity.
	 * 
	 * @param confirmShipmentMessage
	 */
	public Document massageConfirmShipmentMessage(YFSEnvironment env,
			Document confirmShipmentMessage) {

		// No attribute is stamped here; only lines with Quantity 0 are dropped.
		removeMatchingLines(confirmShipmentMessage,
				"/Shipment/ShipmentLines/ShipmentLine[@Quantity = 0]");

		if (LOGGER.isVerboseEnabled()) {
			LOGGER.verbose("massageConfirmShipmentMessage :"
					+ GeneralUtils.convertDocToString(confirmShipmentMessage));
		}

		return confirmShipmentMessage;
	}

	/**
	 * Sets the shortage reason code from the context and the Shortage message
	 * type, and removes the shipment lines with no reduced quantity.
	 * 
	 * @param quantityReductionEvent
	 */
	public Document massageShortPickMessage(YFSEnvironment env,
			Document quantityReductionEvent) {

		if (LOGGER.isVerboseEnabled()) {
			LOGGER.verbose("before massaging ShortPickMessage :"
					+ GeneralUtils.convertDocToString(quantityReductionEvent));
		}

		Element quantityReductionElement = quantityReductionEvent
				.getDocumentElement();

		// The reason code is whatever an earlier step put in the environment context for this
		// transaction.
		String reasonCode = DataTransferUtils
				.fetchShortageReasonCodeFromContext(env);

		quantityReductionElement.setAttribute(
				AttributeNamesEnum.ShortageReasonCode.name(), reasonCode);

		quantityReductionElement.setAttribute(
				AttributeNamesEnum.MessageType.name(),
				LiteralValuesEnum.Shortage.name());

		// Keeps only lines that were reduced: QuantityReduced 0 is dropped, QuantityReduced 2
		// stays.
		removeMatchingLines(quantityReductionEvent,
				"/Shipment/ShipmentLines/ShipmentLine[@QuantityReduced = 0]");

		if (LOGGER.isVerboseEnabled()) {
			LOGGER.verbose("after massaging ShortPickMessage :"
					+ GeneralUtils.convertDocToString(quantityReductionEvent));
		}

		return quantityReductionEvent;
	}

	/**
	 * Sets the shortage reason code from the context and the Shortage message
	 * type on the transfer order message, and removes the shipment lines with
	 * no reduced quantity.
	 * 
	 * @param quantityReductionEvent
	 */
	public Document massageTOShortPickMessage(YFSEnvironment env,
			Document quantityReductionEvent) {

		if (LOGGER.isVerboseEnabled()) {
			LOGGER.verbose("before massaging TO ShortPickMessage :"
					+ GeneralUtils.convertDocToString(quantityReductionEvent));
		}

		Element quantityReductionElement = quantityReductionEvent
				.getDocumentElement();

		// Same steps as massageShortPickMessage, applied to the transfer order event.
		String reasonCode = DataTransferUtils
				.fetchShortageReasonCodeFromContext(env);

		quantityReductionElement.setAttribute(
				AttributeNamesEnum.ShortageReasonCode.name(), reasonCode);

		quantityReductionElement.setAttribute(
				AttributeNamesEnum.MessageType.name(),
				LiteralValuesEnum.Shortage.name());

		removeMatchingLines(quantityReductionEvent,
				"/Shipment/ShipmentLines/ShipmentLine[@QuantityReduced = 0]");

		if (LOGGER.isVerboseEnabled()) {
			LOGGER.verbose("after massaging TO ShortPickMessage :"
					+ GeneralUtils.convertDocToString(quantityReductionEvent));
		}

		return quantityReductionEvent;
	}

	/**
	 * Removes the shipment lines with no reduced quantity from the transfer
	 * order shipped message.
	 * 
	 * @param confirmShipmentSuccessEvent
	 */
	public Document massageTOShippedMessage(YFSEnvironment env,
			Document confirmShipmentSuccessEvent) {

		if (LOGGER.isVerboseEnabled()) {
			LOGGER.verbose("before massaging TO ShippedMessage :"
					+ GeneralUtils
							.convertDocToString(confirmShipmentSuccessEvent));
		}

		confirmShipmentSuccessEvent.getDocumentElement();

		// Filters on QuantityReduced rather than Quantity, unlike massageConfirmShipmentMessage.
		removeMatchingLines(confirmShipmentSuccessEvent,
				"/Shipment/ShipmentLines/ShipmentLine[@QuantityReduced = 0]");

		if (LOGGER.isVerboseEnabled()) {
			LOGGER.verbose("after massaging TO ShippedMessage :"
					+ GeneralUtils
							.convertDocToString(confirmShipmentSuccessEvent));
		}

		return confirmShipmentSuccessEvent;
	}

	/**
	 * Removes every node the XPath selects from its own parent, not only lines.
	 * publishConsolidatedOrderShipments uses it to drop whole Shipment and Instructions elements.
	 * Each match must be an Element because of the cast, and a query with no matches changes
	 * nothing.
	 */
	private void removeMatchingLines(Document sourceDocument,
			String removalConditionXpath) {
		NodeList linesToRemove = GeneralUtils.extractNodes(sourceDocument,
				removalConditionXpath);

		for (int i = 0; i < linesToRemove.getLength(); i++) {

			Element lineToRemove = (Element) linesToRemove.item(i);

			Node parentNode = lineToRemove.getParentNode();

			parentNode.removeChild(lineToRemove);
		}
	}

	/**
	 * When the whole order is shipped, publishes the consolidated order
	 * shipments to ATG. Otherwise creates a task queue entry for the shipment
	 * and removes the order header key from the shipment lines.
	 * 
	 * @param env
	 * @param shipmentConfirmedEvent
	 */
	public Document publishShipmentConfirmation(YFSEnvironment env,
			Document shipmentConfirmedEvent) {

		// Takes the OrderHeaderKey of the first ShipmentLine; all lines are taken to belong to one
		// order.
		String orderHeaderKey = GeneralUtils.extractAttribute(
				shipmentConfirmedEvent,
				"/Shipment/ShipmentLines/ShipmentLine/@OrderHeaderKey");

		if (!GeneralUtils.isValidString(orderHeaderKey)) {
			throw new YFSException(
					"Order Header Key missing; unable to proceed further to gather details related to the shipment being confirmed");
		}

		OrderDataAPIUtils orderUtils = new OrderDataAPIUtils();

		Document getOrderListOutput = orderUtils.getOrderListToCheckStatus(env,
				orderHeaderKey);

		// True when the order's MinOrderStatus is numerically at least 3700.
		boolean isOrderShipped = GeneralUtils
				.evaluateBoolean(
						getOrderListOutput,
						"/OrderList/Order/@MinOrderStatus >= '3700'");

		if (isOrderShipped) {

			// In this case the method returns the filtered shipment list, not the confirmation
			// event.
			return publishConsolidatedOrderShipments(env, orderHeaderKey);

		} else {

			CoreAPIUtils coreAPIUtils = new CoreAPIUtils();
			// Passes this API's configured properties on, so createTaskQEntry reads the same
			// configuration.
			coreAPIUtils.setProperties(getProperties());
			// The task entry is created from the event while it still has OrderHeaderKey; the
			// attribute is stripped only after this call.
			coreAPIUtils.createTaskQEntry(env, shipmentConfirmedEvent);

			// The order header key is only needed for the task queue entry;
			// remove it from the shipment lines.

			NodeList shipmentLines = GeneralUtils.extractNodes(
					shipmentConfirmedEvent,
					"/Shipment/ShipmentLines/ShipmentLine");

			for (int i = 0; i < shipmentLines.getLength(); i++) {

				Element shipmentLine = (Element) shipmentLines.item(i);

				shipmentLine
						.removeAttribute(AttributeNamesEnum.OrderHeaderKey
								.name());

			}

		}

		return shipmentConfirmedEvent;

	}

	/**
	 * Publishes all confirmed shipments of an order that have not been published yet. It reads
	 * every shipment of the order, filters out the others, marks the rest as sent, then hands the
	 * list to the configured service. Throws YFSException when the key is not a valid string.
	 */
	public Document publishConsolidatedOrderShipments(YFSEnvironment env,
			String orderHeaderKey) {

		if (!GeneralUtils.isValidString(orderHeaderKey)) {
			throw new YFSException(
					"Order Header Key missing; unable to find any details related to shipment");
		}

		String getShipmentListForOrderInputXML = String.format(
				GET_SHIPMENT_LIST_FOR_ORDER_INPUT, orderHeaderKey);

		Document getShipmentListForOrderInput = YFCDocument.getDocumentFor(
				getShipmentListForOrderInputXML).getDocument();

		// The first removal below drops each Shipment whose Status child is not '1400', climbing
		// from Status to its Shipment with "/..".
		Document shipmentListForOrder = invokeAPI(env,
				CallAPIEnum.getShipmentListForOrder.name(),
				getShipmentListForOrderInput,
				GET_SHIPMENT_LIST_FOR_ORDER_OUTPUT_TEMPLATE);

		// removing unwanted shipment, shipment lines, instructions, etc.

		removeMatchingLines(shipmentListForOrder,
				"/ShipmentList/Shipment/Status[@Status != '1400']/..");

		// Runs before Instructions are stripped, because it needs Instruction elements to find
		// shipments already marked SENT_ATG. The "/../.." steps climb from Instruction through
		// Instructions to Shipment.
		removeMatchingLines(shipmentListForOrder,
				"/ShipmentList/Shipment/Instructions/Instruction[@InstructionUsage = 'SENT_ATG']/../..");

		// Once they have served the filter above, the remaining Instructions are removed from the
		// published payload.
		removeMatchingLines(shipmentListForOrder,
				"/ShipmentList/Shipment/Instructions");

		// Zero-quantity lines are removed inside the shipments that remain.
		removeMatchingLines(shipmentListForOrder,
				"/ShipmentList/Shipment/ShipmentLines/ShipmentLine[@Quantity = 0]");

		NodeList shipments = GeneralUtils.extractNodes(shipmentListForOrder,
				"/ShipmentList/Shipment");

		if (shipments != null && shipments.getLength() > 0) {

			// Shipments are marked before publishing, so a later run for the same order removes
			// them with the SENT_ATG filter above.
			markShipmentsAsSentToATG(env, shipments);

			Element shipmentListElement = shipmentListForOrder
					.getDocumentElement();

			// After the removals above, the count would no longer match the shipments left, so the
			// attribute is removed.
			shipmentListElement
					.removeAttribute(AttributeNamesEnum.TotalNumberOfRecords
							.name());

			// The service name is resolved from configuration at call time under the
			// PUBLISH_ORDER_SHIPPED_DATA_SERVICE key.
			String serviceName = getProperty(PUBLISH_ORDER_SHIPPED_DATA_SERVICE);

			if (LOGGER.isVerboseEnabled()) {
				LOGGER.verbose("Will publish :"
						+ GeneralUtils.convertDocToString(shipmentListForOrder)
						+ " to the service :" + serviceName);
			}

			invokeService(env, serviceName, shipmentListForOrder);

		} else {

			// When nothing remains, nothing is published or marked. The filtered list is still
			// returned.
			LOGGER.verbose("The order ("
					+ orderHeaderKey
					+ ") does not seem to have any open shipments that can be sent to ATG."
					+ "No shipments left out to publish. This could happen if the TaskQ based agent attempts "
					+ "to send the shipment updates to ATG, however the updates were sent already during confirm shipment. "
					+ "The scenario could be like "
					+ "this morning shipped from Store (TaskQ entry created) and evening another shipment shipped out of Hub (will publish to ATG "
					+ "in case the complete order is shipped). Shipments in that order:"
					+ orderHeaderKey
					+ " shipmentListForOrder:"
					+ GeneralUtils.convertDocToString(shipmentListForOrder));

		}

		return shipmentListForOrder;
	}

	/**
	 * Adds the SENT_ATG instruction to every given shipment in one multiApi call, one
	 * changeShipment entry per shipment, identified by seller, node and number.
	 */
	private void markShipmentsAsSentToATG(YFSEnvironment env, NodeList shipments) {

		// Only null is skipped. An empty list would still send a MultiApi with no API entries,
		// though the caller here passes only non-empty lists.
		if (shipments == null) {
			return;
		}

		StringBuilder changeShipmentMultiApiXml = new StringBuilder();

		changeShipmentMultiApiXml.append("<MultiApi>");

		for (int i = 0; i < shipments.getLength(); i++) {

			Element shipment = (Element) shipments.item(i);

			String sellerOrganizationCode = shipment
					.getAttribute(AttributeNamesEnum.SellerOrganizationCode
							.name());

			String shipNode = shipment.getAttribute(AttributeNamesEnum.ShipNode
					.name());

			String shipmentNo = shipment
					.getAttribute(AttributeNamesEnum.ShipmentNo.name());

			String changeShipmentInputXml = String.format(
					CHANGE_SHIPMENT_TO_RECORD_SENT_TO_ATG,
					sellerOrganizationCode, shipNode, shipmentNo);

			String apiName = String
					.format("<API Name='%s'><Input>",
							CallAPIEnum.changeShipment.name());

			changeShipmentMultiApiXml.append(apiName);
			changeShipmentMultiApiXml.append(changeShipmentInputXml);
			changeShipmentMultiApiXml.append("</Input></API>");

		}

		changeShipmentMultiApiXml.append("</MultiApi>");

		Document changeShipmentMultiApiInput = YFCDocument.getDocumentFor(
				changeShipmentMultiApiXml.toString()).getDocument();

		invokeAPI(env, CallAPIEnum.multiApi.name(), changeShipmentMultiApiInput);
	}

	/**
	 * Resolves the enterprise in three steps. First the Shipment's EnterpriseCode, then the first
	 * line's EnterpriseCode, and if neither is a valid string, the name of a fixed
	 * LiteralValuesEnum constant.
	 */
	public static String extractEnterpriseCode(Document shipmentInput) {

		String organizationCode = null;

		organizationCode = GeneralUtils.extractAttribute(shipmentInput,
				"/Shipment/@EnterpriseCode");

		if (!GeneralUtils.isValidString(organizationCode)) {
			organizationCode = GeneralUtils
					.extractAttribute(
							shipmentInput,
							"/Shipment/ShipmentLines/ShipmentLine/@EnterpriseCode");
		}

		if (!GeneralUtils.isValidString(organizationCode)) {
			organizationCode = LiteralValuesEnum.Zenvenia.name();
		}

		return organizationCode;
	}

	/**
	 * Only runs testOrderListStatus; the other test methods are not reached from here.
	 */
	private static void main(String[] args) {
		testOrderListStatus();
	}

	/**
	 * Reads a sample release document from a local file and runs createOrConsolidateStoreShipment
	 * with a null environment.
	 */
	private static void testCreateStoreShipment() {

		File file = new File(
				"C:\\GSOT\\acmeretail\\implementation\\xmls\\release_creation_or_change.xml");

		Document input = YFCDocument.getDocumentFor(file).getDocument();

		System.out.println("Input:" + GeneralUtils.convertDocToString(input));

		SOShipmentCustomAPI shipmentAPI = new SOShipmentCustomAPI();

		shipmentAPI.createOrConsolidateStoreShipment(null, input);
	}

	/**
	 * Evaluates, on sample files, the same XPath expressions used by publishShipmentConfirmation
	 * and anyRelatedLineStillNotReleased, and prints both results.
	 */
	private static void testOrderListStatus() {

		File file = new File(
				"C:\\GSOT\\acmeretail\\poc\\getOrderListShipped.txt");

		Document input = YFCDocument.getDocumentFor(file).getDocument();

		System.out.println("Input:" + GeneralUtils.convertDocToString(input));

		boolean test = GeneralUtils.evaluateBoolean(input,
				"/OrderList/Order/@MinOrderStatus >= '3700'");

		System.out.println("result:" + test);

		file = new File(
				"C:\\GSOT\\acmeretail\\implementation\\xmls\\getOrderLineListForRelatedLineStatus.txt");

		Document getOrderLineListOutput = YFCDocument.getDocumentFor(file)
				.getDocument();

		boolean relatedLinesPendingRelease = GeneralUtils
				.evaluateBoolean(getOrderLineListOutput,
						"/OrderLineList/OrderLine/@MinLineStatus < '"
								+ SOStatusEnum.RELEASED.getStatusCode() + "'");

		System.out.println("result min line status:" + relatedLinesPendingRelease);

	}

	/**
	 * Repeats the removeMatchingLines loop inline for the QuantityReduced = 0 filter, printing
	 * each removed line and the final document.
	 */
	private static void testRemovalOfUnwantedShipmentLine() {

		File file = new File(
				"C:\\GSOT\\acmeretail\\implementation\\xmls\\ChangeShipmentQuantityReduction.txt");

		Document input = YFCDocument.getDocumentFor(file).getDocument();

		System.out.println("Input:" + GeneralUtils.convertDocToString(input));

		NodeList linesToRemove = GeneralUtils.extractNodes(input,
				"/Shipment/ShipmentLines/ShipmentLine[@QuantityReduced = 0]");

		for (int i = 0; i < linesToRemove.getLength(); i++) {

			Element lineToRemove = (Element) linesToRemove.item(i);

			Node parentNode = lineToRemove.getParentNode();

			parentNode.removeChild(lineToRemove);

			System.out.println("node:"
					+ YFCDocument.getNodeFor(lineToRemove));
		}

		System.out.println("Output:" + GeneralUtils.convertDocToString(input));

	}

	/**
	 * Applies, on a sample shipment list, the same four removals as
	 * publishConsolidatedOrderShipments and in the same order, then prints the result.
	 */
	private static void testConfirmShipmentConsolidationMassaging() {

		File file = new File(
				"C:\\GSOT\\acmeretail\\implementation\\xmls\\getShipmentListForOrder.txt");

		Document input = YFCDocument.getDocumentFor(file).getDocument();

		System.out.println("Input:" + GeneralUtils.convertDocToString(input));

		SOShipmentCustomAPI api = new SOShipmentCustomAPI();
		api.removeMatchingLines(input,
				"/ShipmentList/Shipment/Status[@Status != '1400']/..");

		api.removeMatchingLines(input,
				"/ShipmentList/Shipment/Instructions/Instruction[@InstructionUsage = 'SENT_ATG']/../..");

		api.removeMatchingLines(input,
				"/ShipmentList/Shipment/Instructions");

		api.removeMatchingLines(input,
				"/ShipmentList/Shipment/ShipmentLines/ShipmentLine[@Quantity = 0]");

		System.out.println("Output:" + GeneralUtils.convertDocToString(input));

	}
}
