/*
 * Store transfer-order shipment steps run by the SDF framework. They count the shipments waiting
 * to be packed, merge ready shipments into one shipment being packed, move single units between
 * shipments during consolidation, record pack shortages and carrier bookings, finish packing, and
 * adjust pick, short-pick and ship event documents. Each step builds XML input from the
 * format-string constants, calls platform APIs through the inherited invokeAPI with the prebuilt
 * output templates, and reads the results back with GeneralUtils XPath helpers. Packing follows a
 * status path: startTOPacking merges ready shipments into one being packed,
 * transferContainerDetails shifts one unit per call, and finishTOPack moves the shipment to
 * packed. There are no instance fields, so calls share state only through the YFSEnvironment and
 * the static templates built when the class loads.
 */
package com.zenvenia.om.api;

import com.zenvenia.om.annotation.SDFComponent;
import com.zenvenia.om.common.DateUtils;
import com.zenvenia.om.common.GeneralUtils;
import com.zenvenia.om.common.enums.AttributeNamesEnum;
import com.zenvenia.om.common.enums.CallAPIEnum;
import com.zenvenia.om.common.enums.LiteralValuesEnum;
import com.zenvenia.om.common.enums.SOStatusEnum;
import com.zenvenia.om.common.enums.TOShipmentStatusEnum;
import com.zenvenia.om.common.enums.TransactionIdEnum;
import com.yantra.yfc.dom.YFCDocument;
import com.yantra.yfc.log.YFCLogCategory;
import com.yantra.yfs.japi.YFSEnvironment;

import java.io.File;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.math.NumberUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The Class TOShipmentCustomAPI.
 */
public class TOShipmentCustomAPI extends AbstractCustomAPI {

	// -------------------------------------------------------------------------
	// Constants
	// --------------------------------------------------------------------------

	/**
	 * The Constant GET_SHIPMENT_LIST_FOR_ORDER_INPUT.
	 */
	public static final String GET_SHIPMENT_LIST_FOR_ORDER_INPUT = "<Order OrderHeaderKey='%s' />";
	
	/** The Constant GET_SHIPMENT_DETAILS_INPUT. */
	public static final String GET_SHIPMENT_DETAILS_INPUT = "<Shipment ShipmentKey='%s'/>";

	/**
	 * The Constant GET_SHIPMENT_CONTAINER_LIST_INPUT.
	 */
	public static final String GET_SHIPMENT_CONTAINER_LIST_INPUT = "<Container ShipmentKey='%s' DisplayLocalizedFieldInLocale='%s'/>";

	/**
	 * The Constant GET_SHIPMENT_LIST_FOR_ORDER_OUTPUT_TEMPLATE_XML.
	 */
	private static final String GET_SHIPMENT_LIST_FOR_ORDER_OUTPUT_TEMPLATE_XML = "<ShipmentList "
			+ "TotalNumberOfRecords=''>"
			+ "<Shipment DocumentType='' DeliveryMethod='' EnterpriseCode='' SellerOrganizationCode='' "
			+ "ShipNode='' ShipmentNo='' HoldLocation='' Status='' ShipmentKey='' ReceivingNode=''>"
			+ "<Extn/><Containers><Container ContainerNo='' TrackingNo=''><ContainerDetails><ContainerDetail "
			+ "ItemID='' UnitOfMeasure='' Quantity='' ShipmentLineKey=''><ShipmentLine DocumentType='' OrderNo='' PrimeLineNo='' "
			+ "SubLineNo='' ReleaseNo='' ShipmentLineNo='' ShipmentSubLineNo='' />"
			+ "<ShipmentTagSerials><ShipmentTagSerial Quantity='' SerialNo='' /></ShipmentTagSerials></ContainerDetail></ContainerDetails></Container>"
			+ "</Containers><Status " + "Description='' Status='' StatusName='' />" + "<ShipmentLines>"
			+ "<ShipmentLine PlacedQuantity='' ShortageQty='' OriginalQuantity='' DocumentType='' ItemID='' "
			+ "OrderNo='' PrimeLineNo='' BackroomPickedQuantity='' Quantity='' ReleaseNo=''  ReceivedQuantity='' "
			+ "ShipmentLineNo='' ShipmentSubLineNo='' OrderLineKey='' "
			+ "SubLineNo='' UnitOfMeasure='' ShipmentLineKey='' ShipmentKey=''/></ShipmentLines>"
			+ "</Shipment></ShipmentList>";
	/**
	 * Parsed once when the class loads and passed to getShipmentListForOrder by
	 * recordShortageForPack and transferContainerDetails. Their XPaths rely on what it requests:
	 * the Status child element, whose Status attribute they filter on before climbing back to the
	 * Shipment with '..'; the Extn element, whose Merge and CarrierName they test; and the
	 * ShipmentLine attributes Quantity, ItemID, OrderNo, ShipmentKey and ShipmentLineKey.
	 */
	public static final Document GET_SHIPMENT_LIST_FOR_ORDER_OUTPUT_TEMPLATE = YFCDocument
			.getDocumentFor(GET_SHIPMENT_LIST_FOR_ORDER_OUTPUT_TEMPLATE_XML).getDocument();

	/**
	 * The Constant CHANGE_SHIPMENT_STATUS_INPUT.
	 */
	private static final String CHANGE_SHIPMENT_STATUS_INPUT = "<Shipment ShipmentKey='%s' BaseDropStatus='%s' ShipNode='%s' SellerOrganizationCode='%s' ShipmentNo='%s' TransactionId='%s'/>";

	/**
	 * The Constant PUBLISH_ORDER_SHIPPED_DATA_SERVICE.
	 */
	public static final String PUBLISH_ORDER_SHIPPED_DATA_SERVICE = "PUBLISHED_SHIPPED_DATA_SERVICE_NAME";

	/** The Constant GET_TRANSFER_SHIPMENTS_TO_PACK_INPUT. */
	private static final String GET_TRANSFER_SHIPMENTS_TO_PACK_INPUT = "<Shipment DocumentType='%s' "
			+ "ShipNode='%s' ReceivingNode='%s' FromStatus='%s' "
			+ "ToStatus='%s' StatusQryType='BETWEEN'  />";

	/** The Constant GET_TRANSFER_SHIPMENTS_TO_PACK_OUTPUT_TEMPLATE_XML. */
	private static final String GET_TRANSFER_SHIPMENTS_TO_PACK_OUTPUT_TEMPLATE_XML = "<Shipments>"
			+ "<Shipment BuyerOrganizationCode='' DeliveryMethod='' DocumentType='' EnterpriseCode='' ReceivingNode='' "
			+ "SellerOrganizationCode='' ShipNode='' ShipmentContainerizedFlag='' ShipmentKey='' "
			+ "ShipmentNo='' Status='' HoldLocation=''><Containers><Container ContainerNo='' ContainerScm='' "
			+ "ContainerSeqNo='' ContainerType='' IsManifested='' ParentContainerNo='' "
			+ "ShipmentContainerKey='' Ucc128code=''/></Containers><ShipmentLines>"
			+ "<ShipmentLine PlacedQuantity='' ShortageQty= '' OriginalQuantity='' DocumentType='' ItemID='' OrderNo='' PrimeLineNo='' "
			+ "BackroomPickedQuantity='' Quantity='' ReleaseNo='' SubLineNo='' UnitOfMeasure='' "
			+ "OrderHeaderKey='' ShipmentLineKey='' ShipmentKey='' OrderLineKey=''><OrderLine ChainedFromOrderLineKey='' "
			+ "ChainedFromOrderHeaderKey='' OrderHeaderKey='' OrderLineKey='' Status=''><ItemDetails DisplayItemId='' "
			+ "ItemID='' UnitOfMeasure='' OrganizationCode=''><PrimaryInformation ExtendedDisplayDescription='' "
			+ "ShortDescription='' ImageID='' ImageLabel='' ImageLocation=''/><ItemLocaleList TotalNumberOfRecords=''><ItemLocale "
			+ "Country='' Language='' Variant=''><Extn Size=''/></ItemLocale></ItemLocaleList></ItemDetails></OrderLine></ShipmentLine>"
			+ "</ShipmentLines></Shipment></Shipments>";

	/** The Constant GET_TRANSFER_SHIPMENTS_TO_PACK_OUTPUT_TEMPLATE. */
	private static final Document GET_TRANSFER_SHIPMENTS_TO_PACK_OUTPUT_TEMPLATE = YFCDocument
			.getDocumentFor(GET_TRANSFER_SHIPMENTS_TO_PACK_OUTPUT_TEMPLATE_XML).getDocument();

	/** The Constant GET_TRANSFER_SHIPMENTS_TO_PACK_COUNT_OUTPUT_TEMPLATE_XML. */
	private static final String GET_TRANSFER_SHIPMENTS_TO_PACK_COUNT_OUTPUT_TEMPLATE_XML = "<Shipments>"
			+ "<Shipment EnterpriseCode='' ReceivingNode='' SellerOrganizationCode='' "
			+ "Currency=''><ShipmentLines><ShipmentLine OrderNo='' Quantity=''></ShipmentLine></ShipmentLines></Shipment></Shipments>";

	/** The Constant GET_TRANSFER_SHIPMENTS_TO_PACK_COUNT_OUTPUT_TEMPLATE. */
	private static final Document GET_TRANSFER_SHIPMENTS_TO_PACK_COUNT_OUTPUT_TEMPLATE = YFCDocument
			.getDocumentFor(GET_TRANSFER_SHIPMENTS_TO_PACK_COUNT_OUTPUT_TEMPLATE_XML).getDocument();

	/**
	 * Input for the exact-status getShipmentList in transferOrderReadyToConsolidate. Its format
	 * arguments go in the order Status, ReceivingNode, ShipNode, DocumentType, which differs from
	 * GET_TRANSFER_SHIPMENTS_TO_PACK_INPUT, so callers must pass the values in this order.
	 */
	private static final String GET_TRANSFER_SHIPMENTS_TO_DETAILS_INPUT = "<Shipment Status='%s' "
			+ "ReceivingNode='%s' ShipNode='%s' DocumentType='%s'/>";

	/** The Constant GET_CONTAINER_DETAILS_INPUT. */
	private static final String GET_CONTAINER_DETAILS_INPUT = "<Container ShipmentKey='%s' "
			+ "ShipmentContainerKey='%s'/>";

	/** The Constant CANCEL_SHIPMENT_INPUT. */
	private static final String CANCEL_SHIPMENT_INPUT = "<Shipment ShipmentNo='%s' "
			+ "ShipNode='%s' SellerOrganizationCode='%s' Action='Cancel' />";

	/** The Constant MULTIAPI_API_FRAGMENT. */
	private static final String MULTIAPI_API_FRAGMENT = "<API Name='%s'><Input>%s</Input></API>";

	/** The Constant MULTIAPI_FRAGMENT. */
	private static final String MULTIAPI_FRAGMENT = "<MultiApi>%s</MultiApi>";

	/** The Constant CREATE_SHIPMENT_HEADER_FRAGMENT. */
	private static final String CREATE_SHIPMENT_HEADER_FRAGMENT = "<Shipment SellerOrganizationCode='%s' EnterpriseCode='%s' "
			+ "ShipNode='%s' HoldLocation='%s'><ShipmentLines/></Shipment>";

	/** The Constant CHANGE_SHIPMENT_SAVE_TRACKING_NO_INPUT. */
	private static final String CHANGE_SHIPMENT_SAVE_TRACKING_NO_INPUT = "<Shipment ShipmentKey='%s' "
			+ "SCAC='%s'><Extn CarrierName='%s' /><Containers><Container TrackingNo='%s' "
			+ "ShipmentContainerKey='%s'><Extn CarrierSelectionMode='%s'/></Container></Containers> </Shipment>";

	/** The Constant CHANGE_SHIPMENT_SAVE_TRACKING_NO_OUTPUT_TEMPLATE_XML. */
	private static final String CHANGE_SHIPMENT_SAVE_TRACKING_NO_OUTPUT_TEMPLATE_XML = "<Container ActualWeight='' "
			+ "ActualWeightUOM='' ContainerNo='' ContainerScm='' ContainerSeqNo='' "
			+ "ShipmentContainerKey='' TrackingNo='' TrackingURL='' ShipmentKey=''><Shipment "
			+ "CarrierServiceCode='' SCAC='' ScacAndService='' EnterpriseCode=''><Extn CarrierName=''/></Shipment><ContainerDetails "
			+ "TotalNumberOfRecords=''><ContainerDetail " + "ContainerDetailsKey=''/></ContainerDetails></Container>";

	/** The Constant CHANGE_SHIPMENT_SAVE_TRACKING_NO_OUTPUT_TEMPLATE. */
	private static final Document CHANGE_SHIPMENT_SAVE_TRACKING_NO_OUTPUT_TEMPLATE = YFCDocument
			.getDocumentFor(CHANGE_SHIPMENT_SAVE_TRACKING_NO_OUTPUT_TEMPLATE_XML).getDocument();

	/** The Constant GET_TRANSFER_SHIPMENTS_DETAILS_INPUT. */
	private static final String GET_TRANSFER_SHIPMENTS_DETAILS_INPUT = "<Shipment BuyerOrganizationCode='' DeliveryMethod='' DocumentType='' EnterpriseCode='' ReceivingNode='' "
			+ "SellerOrganizationCode='' ShipNode='' ShipmentContainerizedFlag='' ShipmentKey='' "
			+ "ShipmentNo='' Status=''><Containers><Container ContainerNo='' ContainerScm='' "
			+ "ContainerSeqNo='' ContainerType='' IsManifested='' ParentContainerNo='' "
			+ "ShipmentContainerKey='' Ucc128code=''><ContainerDetails><ContainerDetail QuantityPlaced='' "
			+ "ContainerDetailsKey='' EnterpriseKey='' ItemID='' ProductClass='' "
			+ "Quantity='' ShipmentContainerKey='' ShipmentKey='' ShipmentLineKey='' "
			+ "UnitOfMeasure=''></ContainerDetail></ContainerDetails></Container></Containers><Instructions/><ShipmentLines>"
			+ "<ShipmentLine PlacedQuantity='' ShortageQty= '' OriginalQuantity='' DocumentType='' ItemID='' OrderNo='' PrimeLineNo='' "
			+ "BackroomPickedQuantity='' Quantity='' ReleaseNo='' SubLineNo='' UnitOfMeasure='' "
			+ "OrderHeaderKey='' ShipmentLineKey='' ShipmentKey='' OrderLineKey=''><OrderLine ChainedFromOrderLineKey='' "
			+ "ChainedFromOrderHeaderKey='' OrderHeaderKey='' OrderLineKey=''><ItemDetails DisplayItemId='' "
			+ "ItemID='' UnitOfMeasure='' OrganizationCode=''><PrimaryInformation ExtendedDisplayDescription='' "
			+ "ShortDescription='' ImageID='' ImageLabel='' ImageLocation=''/></ItemDetails></OrderLine><Extn/></ShipmentLine>"
			+ "</ShipmentLines></Shipment>";

	/** The Constant GET_TRANSFER_SHIPMENTS_DETAILS_OUTPUT_TEMPLATE_XML. */
	private static final Document GET_TRANSFER_SHIPMENTS_DETAILS_OUTPUT_TEMPLATE_XML = YFCDocument
			.getDocumentFor(
					"<Shipment BuyerOrganizationCode='' DeliveryMethod='' DocumentType='' EnterpriseCode='' ReceivingNode='' "
							+ "SellerOrganizationCode='' ShipNode='' ShipmentContainerizedFlag='' ShipmentKey='' "
							+ "ShipmentNo='' Status=''><Containers><Container ContainerNo='' ContainerScm='' "
							+ "ContainerSeqNo='' ContainerType='' IsManifested='' ParentContainerNo='' "
							+ "ShipmentContainerKey='' Ucc128code=''><ContainerDetails><ContainerDetail QuantityPlaced='' "
							+ "ContainerDetailsKey='' EnterpriseKey='' ItemID='' ProductClass='' "
							+ "Quantity='' ShipmentContainerKey='' ShipmentKey='' ShipmentLineKey='' "
							+ "UnitOfMeasure=''></ContainerDetail></ContainerDetails></Container></Containers><Instructions/><ShipmentLines>"
							+ "<ShipmentLine PlacedQuantity='' ShortageQty= '' OriginalQuantity='' DocumentType='' ItemID='' OrderNo='' PrimeLineNo='' "
							+ "BackroomPickedQuantity='' Quantity='' ReleaseNo='' SubLineNo='' UnitOfMeasure='' "
							+ "OrderHeaderKey='' ShipmentLineKey='' ShipmentKey='' OrderLineKey=''><OrderLine ChainedFromOrderLineKey='' "
							+ "ChainedFromOrderHeaderKey='' OrderHeaderKey='' OrderLineKey=''><ItemDetails DisplayItemId='' "
							+ "ItemID='' UnitOfMeasure='' OrganizationCode=''><PrimaryInformation ExtendedDisplayDescription='' "
							+ "ShortDescription='' ImageID='' ImageLabel='' ImageLocation=''/></ItemDetails></OrderLine><Extn/></ShipmentLine>"
							+ "</ShipmentLines></Shipment>")
					.getDocument();

	/**
	 * Output template for getShipmentContainerList. transferContainerDetails uses it to return the
	 * containers of the shipment that received a unit, with item, order, locale size and address
	 * details for each container line.
	 */
	private static final String GET_SHIPMENT_CONTAINER_LIST_OUTPUT = "<Containers><Container ActualWeight='' ActualWeightUOM='' ContainerNo=''"
			+ " ContainerScm='' ContainerSeqNo='' ShipmentContainerKey='' "
			+ "ShipmentKey='' TrackingNo='' TrackingURL='' ContainerType=''>"
			+ "<Extn /><ContainerDetails TotalNumberOfRecords=''><ContainerDetail ContainerDetailsKey=''>"
			+ "<ShipmentLine Quantity='' OrderHeaderKey='' ShipmentLineKey='' ShipmentKey=''"
			+ " OrderNo='' OrderLineKey=''><Order OrderHeaderKey=''><Extn OrderSource=''/></Order>"
			+ "<OrderLine ChainedFromOrderLineKey='' ChainedFromOrderHeaderKey='' OrderHeaderKey='' "
			+ "OrderLineKey=''><ItemDetails DisplayItemId='' ItemID='' UnitOfMeasure='' "
			+ "OrganizationCode=''><PrimaryInformation ExtendedDisplayDescription='' "
			+ "ShortDescription='' ImageID='' ImageLabel='' ImageLocation=''/>"
			+ "<ClassificationCodes Model=''/><ItemLocaleList TotalNumberOfRecords=''>"
			+ "<ItemLocale Country='' Language='' Variant=''>" + "<Extn Size=''/></ItemLocale>"
			+ "</ItemLocaleList></ItemDetails></OrderLine><Extn/></ShipmentLine>"
			+ "</ContainerDetail></ContainerDetails><Shipment " + "ShipmentKey='' CarrierServiceCode='' "
			+ "EnterpriseCode=''><Extn /><ToAddress Country=''/><FromAddress Country=''/></Shipment "
			+ "></Container></Containers>";

	/**
	 * Built once from the string above. It is referenced only by the getShipmentContainerList call
	 * in transferContainerDetails.
	 */
	private static final Document GET_SHIPMENT_CONTAINER_LIST_OUTPUT_TEMPLATE_XML = YFCDocument
			.getDocumentFor(GET_SHIPMENT_CONTAINER_LIST_OUTPUT).getDocument();

	/**
	 * Used as the output template for changeShipment, not as input. It is parsed into
	 * GET_CHANGE_SHIPMENT_OUTPUT_TEMPLATE_XML, which the private changeShipment helper applies.
	 * Results from that helper therefore carry the header keys and codes listed here, plus each
	 * line's Quantity, ShipmentLineKey and OrderLineKey, which moveShipmentQuantityToNewShipment,
	 * unPackTOShipment and finishTOPack read back.
	 */
	private static final String GET_CHANGE_SHIPMENT_INPUT = "<Shipment BuyerOrganizationCode='' DeliveryMethod='' "
			+ "DocumentType='' EnterpriseCode='' ReceivingNode='' "
			+ "SellerOrganizationCode='' ShipNode='' ShipmentContainerizedFlag='' ShipmentKey=''"
			+ " ShipmentNo='' Status=''><ShipmentLines>"
			+ "<ShipmentLine PlacedQuantity='' ShortageQty= '' OriginalQuantity='' DocumentType='' "
			+ "ItemID='' OrderNo='' PrimeLineNo='' "
			+ "BackroomPickedQuantity='' Quantity='' ReleaseNo='' SubLineNo='' UnitOfMeasure=''"
			+ " OrderHeaderKey='' ShipmentLineKey='' ShipmentKey='' "
			+ "OrderLineKey='' ShipmentLineNo=''/></ShipmentLines></Shipment>";

	/**
	 * Applied by the private changeShipment helper to every call it makes. Removing an attribute
	 * here would blank it in each document those callers read from the result.
	 */
	private static final Document GET_CHANGE_SHIPMENT_OUTPUT_TEMPLATE_XML = YFCDocument
			.getDocumentFor(GET_CHANGE_SHIPMENT_INPUT).getDocument();

	/**
	 * Lowers the source line in moveShipmentQuantityToNewShipment. The line is addressed by
	 * ShipmentLineKey together with its order numbering. The arguments go in this order:
	 * ShipmentKey, ShipmentNo, OrderNo, PrimeLineNo, new Quantity, ReleaseNo, ShipmentLineKey,
	 * SubLineNo.
	 */
	private static final String CHANGE_OLD_SHIPMENT = "<Shipment Action='Modify' IgnoreOrdering='Y' "
			+ "ShipmentKey='%s' ShipmentNo='%s'><ShipmentLines>"
			+ "<ShipmentLine OrderNo='%s' PrimeLineNo='%s' Quantity='%s' ReleaseNo='%s' "
			+ "ShipmentLineKey='%s' SubLineNo='%s'/></ShipmentLines></Shipment>";

	/**
	 * Sets a line's quantity on the target shipment. The line is identified by OrderLineKey with
	 * no ShipmentLineKey, so the same input both raises an existing line and adds a new one. The
	 * twelve arguments follow the attribute order shown, starting with seller, ShipmentKey,
	 * enterprise and ShipmentNo.
	 */
	private static final String CHANGE_NEW_SHIPMENT = "<Shipment Action='Modify' IgnoreOrdering='Y' "
			+ "SellerOrganizationCode='%s' ShipmentKey='%s' EnterpriseCode='%s' ShipmentNo='%s'>"
			+ "<ShipmentLines><ShipmentLine BackroomPickedQuantity='%s' DocumentType='%s' "
			+ "ItemID='%s' OrderNo='%s' Quantity='%s' ReleaseNo='%s' "
			+ "OrderLineKey='%s' UnitOfMeasure='%s' /></ShipmentLines></Shipment>";

	/**
	 * Sets Quantity and QuantityPlaced to the same value for one ShipmentLineKey inside the
	 * container named by ContainerNo. An empty ContainerNo is used when the shipment has no
	 * container yet. Weight, container type and the pack-complete flag are fixed literals on every
	 * use.
	 */
	private static final String CHANGE_NEW_SHIPMENT_CONTAINER = "<Shipment Action='Modify' IgnoreOrdering='Y' "
			+ "SellerOrganizationCode='%s' ShipmentKey='%s' EnterpriseCode='%s' ShipmentNo='%s'>"
			+ "<Containers><Container ActualWeight='0.00' ContainerType='Case' IsPackProcessComplete='N' "
			+ "ContainerNo='%s'><ContainerDetails><ContainerDetail Quantity='%s' "
			+ "QuantityPlaced='%s' ShipmentKey='%s' "
			+ "ShipmentLineKey='%s'/></ContainerDetails></Container></Containers "
			+ "></Shipment>";

	/**
	 * Only ShipmentKey is substituted. finishTOPack sends this first and reads ShipNode, seller
	 * and ShipmentNo from the reply for the following status change.
	 */
	private static final String CHANGE_SHIPMENT_MARK_PACKCOMPLETE_INPUT = "<Shipment Action='Modify' IgnoreOrdering='Y' ShipmentKey='%s' IsPackProcessComplete='Y'/>";

	/** The Constant LOGGER. */
	private static final YFCLogCategory LOGGER = YFCLogCategory.instance(TOShipmentCustomAPI.class);

	/**
	 * This method is invoked by SDF framework.
	 */
	@SDFComponent(flows = "BRB_STORE_TO_FULFILMENT->GetTOShipmentCountToPack")
	public Document getTransferShipmentsToPack(YFSEnvironment env, Document startPackingForStoreInput) {
		// Counts distinct orders, and optionally the orders for each receiving node, among
		// shipments between ready-for-packing and being-packed. It makes no changes; the response
		// is a new Shipments document and not the API output.
		LOGGER.beginTimer("getTransferShipmentsToPack");
		if (LOGGER.isVerboseEnabled()) {
			LOGGER.verbose(String.format("input for getTransferShipmentsToPack: %s",
					GeneralUtils.convertDocToString(startPackingForStoreInput)));
		}
		Element startPackingInput = startPackingForStoreInput.getDocumentElement();
		// Get the ShipNode from input and the value should not be
		// empty. If empty then cannot find the shipment for that ship
		// node
		String documentType = startPackingInput.getAttribute(AttributeNamesEnum.DocumentType.name());
		String shipNode = startPackingInput.getAttribute(AttributeNamesEnum.ShipNode.name());
		String receivingNode = startPackingInput.getAttribute(AttributeNamesEnum.ReceivingNode.name());
		// ExtnNodeLevelCount on the input turns on the per-receiving-node breakdown. Without it
		// the response carries only ExtnDistinctOrdersCount.
		boolean calculateNodeLevelCount = GeneralUtils
				.getBooleanValue(startPackingInput.getAttribute("ExtnNodeLevelCount"));
		// A receiving node that GeneralUtils.isValidString rejects becomes an empty string, so the
		// query gets ReceivingNode='' rather than whatever the raw value was.
		receivingNode = GeneralUtils.isValidString(receivingNode) ? receivingNode : "";

		Document emptyShipmentForPacking = YFCDocument.createDocument("Shipments").getDocument();

		// No ShipNode means no API call. The caller gets an empty Shipments root with an
		// ErrorMessage and TotalNumberOfRecords='0' instead of a count.
		if (!GeneralUtils.isValidString(shipNode)) {
			emptyShipmentForPacking.getDocumentElement().setAttribute("ErrorMessage", "ShipNode cannot be empty");
			emptyShipmentForPacking.getDocumentElement().setAttribute("TotalNumberOfRecords", "0");
			return emptyShipmentForPacking;

		}
		// The query uses StatusQryType BETWEEN, so both endpoint statuses are included: shipments
		// still ready for packing and shipments already being packed are counted together.
		String getShipmentListInputXML = String.format(GET_TRANSFER_SHIPMENTS_TO_PACK_INPUT,
				escapeXmlAttribute(documentType), escapeXmlAttribute(shipNode),
				escapeXmlAttribute(receivingNode), TOShipmentStatusEnum.READY_FOR_PACKING.getStatusCode(),
				TOShipmentStatusEnum.SHIPMENT_BEING_PACKED.getStatusCode());
		Document getShipmentListInput = YFCDocument.getDocumentFor(getShipmentListInputXML).getDocument();
		// The count template returns only the header codes, Currency, and each line's OrderNo and
		// Quantity. That is all the later XPaths read, and it keeps this lookup lighter than the
		// one in startTOPacking.
		Document shipmentsInPackingStage = invokeAPI(env, CallAPIEnum.getShipmentList.name(), getShipmentListInput,
				GET_TRANSFER_SHIPMENTS_TO_PACK_COUNT_OUTPUT_TEMPLATE);
		// Remove all shipment lines whose quantity is zero
		GeneralUtils.removeMatchingLines(shipmentsInPackingStage,
				"/Shipments/Shipment/ShipmentLines/ShipmentLine[@Quantity < 1]");
		// get the distinct orders for which the packing is happening.
		// single shipment can hold multiple orders.
		NodeList orderNos = GeneralUtils.extractNodes(shipmentsInPackingStage,
				"/Shipments/Shipment/ShipmentLines/ShipmentLine/@OrderNo");
		// this set will hold all the distinct order numbers
		Set<String> distinctOrders = new HashSet<String>();
		// The HashSet collapses repeated order numbers, including the same order split across
		// several shipments. For example, lines for orders T1, T1 and T2 give a count of 2. With
		// no shipments the count is 0.
		for (int i = 0; i < orderNos.getLength(); i++) {
			distinctOrders.add(orderNos.item(i).getNodeValue());
		}
		Document shipmentsToPackResponse = YFCDocument.createDocument("Shipments").getDocument();

		Element shipmentsToPack = shipmentsToPackResponse.getDocumentElement();
		// Set before the optional breakdown, so this attribute is present in every successful
		// response.
		shipmentsToPack.setAttribute("ExtnDistinctOrdersCount", String.valueOf(distinctOrders.size()));
		if (calculateNodeLevelCount) {
			NodeList receivingNodes = GeneralUtils.extractNodes(shipmentsInPackingStage,
					"/Shipments/Shipment/@ReceivingNode");
			// this set will hold all the distinct receiving nodes
			Set<String> distinctReceiveNodes = new HashSet<String>();
			for (int i = 0; i < receivingNodes.getLength(); i++) {
				distinctReceiveNodes.add(receivingNodes.item(i).getNodeValue());
			}
			// The wrapper is attached to the root before any Node children exist. DOM appends are
			// live, so children added in the loop below appear in the response.
			Element nodeOrderCount = shipmentsToPackResponse.createElement("NodeOrderCount");
			shipmentsToPack.appendChild(nodeOrderCount);
			MasterDataAPIUtils masterDataAPIUtils = new MasterDataAPIUtils();
			// One Node element is written per distinct ReceivingNode value. The order follows
			// HashSet iteration, not the order of the API output.
			for (String receiveNode : distinctReceiveNodes) {
				// The receiving node code is pasted into the XPath string literal. The counts and
				// codes for this node come only from shipments whose ReceivingNode equals it.
				NodeList orderNosByNode = GeneralUtils.extractNodes(shipmentsInPackingStage, String.format(
						"/Shipments/Shipment[@ReceivingNode='%s']/ShipmentLines/ShipmentLine/@OrderNo", receiveNode));
				String sellerOrg = GeneralUtils.extractAttribute(shipmentsInPackingStage,
						String.format("/Shipments/Shipment[@ReceivingNode='%s']/@SellerOrganizationCode", receiveNode));
				String enterpriseCode = GeneralUtils.extractAttribute(shipmentsInPackingStage,
						String.format("/Shipments/Shipment[@ReceivingNode='%s']/@EnterpriseCode", receiveNode));
				String currency = GeneralUtils.extractAttribute(shipmentsInPackingStage,
						String.format("/Shipments/Shipment[@ReceivingNode='%s']/@Currency", receiveNode));
				// One master-data lookup per distinct receiving node, to put a display name beside
				// the code.
				String receiveNodeName = masterDataAPIUtils.getShipNodeName(env, receiveNode);
				Set<String> distinctOrdersByNode = new HashSet<String>();
				for (int i = 0; i < orderNosByNode.getLength(); i++) {
					distinctOrdersByNode.add(orderNosByNode.item(i).getNodeValue());
				}
				Element nodeOrderElement = shipmentsToPackResponse.createElement("Node");
				nodeOrderElement.setAttribute(AttributeNamesEnum.ReceivingNode.name(), receiveNode);
				nodeOrderElement.setAttribute(AttributeNamesEnum.SellerOrganizationCode.name(), sellerOrg);
				nodeOrderElement.setAttribute(AttributeNamesEnum.EnterpriseCode.name(), enterpriseCode);
				nodeOrderElement.setAttribute(AttributeNamesEnum.Currency.name(), currency);
				nodeOrderElement.setAttribute(AttributeNamesEnum.ReceivingNodeName.name(), receiveNodeName);
				// Distinct order numbers for this node only. For example, node N1 with lines for
				// T1, T1 and T3 gets ExtnOrdersCount '2', even if T1 also ships to another node.
				nodeOrderElement.setAttribute("ExtnOrdersCount", String.valueOf(distinctOrdersByNode.size()));
				nodeOrderCount.appendChild(nodeOrderElement);

			}
		}
		if (LOGGER.isVerboseEnabled()) {
			LOGGER.verbose(
					String.format("Output from getTransferShipmentsToPack: %s", GeneralUtils.convertDocToString(shipmentsToPackResponse)));
		}
		LOGGER.endTimer("getTransferShipmentsToPack");

		return shipmentsToPackResponse;
	}

	/**
	 * This method is invoked by SDF framework.
	 */
	@SDFComponent(flows = "BRB_STORE_TO_FULFILMENT->StartTOConsolidationForPack")
	public Document startTOPacking(YFSEnvironment env, Document startPackingForStoreInput) {
		// Merges every ready-for-packing shipment into a single shipment for packing. It returns
		// the header of the shipment already being packed when nothing new is ready. Otherwise it
		// returns the output of changeShipment or createShipment on the merged shipment.
		LOGGER.beginTimer("startTOPacking");
		if (LOGGER.isVerboseEnabled()) {
			LOGGER.verbose("input for startTOPacking: " + GeneralUtils.convertDocToString(startPackingForStoreInput));
		}
		Element startPackingInput = startPackingForStoreInput.getDocumentElement();
		String documentType = startPackingInput.getAttribute(AttributeNamesEnum.DocumentType.name());
		String shipNode = startPackingInput.getAttribute(AttributeNamesEnum.ShipNode.name());
		String receivingNode = startPackingInput.getAttribute(AttributeNamesEnum.ReceivingNode.name());
		String sellerOrganizationCode = null;
		String enterpriseCode = null;

		// Same status-range query as the count step, but with the full template. The lines then
		// carry order-line, item and quantity details, which manageMergedTransferShipment copies
		// whole into the merged shipment.
		String getShipmentListInputXML = String.format(GET_TRANSFER_SHIPMENTS_TO_PACK_INPUT,
				escapeXmlAttribute(documentType), escapeXmlAttribute(shipNode),
				escapeXmlAttribute(receivingNode), TOShipmentStatusEnum.READY_FOR_PACKING.getStatusCode(),
				TOShipmentStatusEnum.SHIPMENT_BEING_PACKED.getStatusCode());
		Document getShipmentListInput = YFCDocument.getDocumentFor(getShipmentListInputXML).getDocument();
		Document shipmentsInPackingStage = invokeAPI(env, CallAPIEnum.getShipmentList.name(), getShipmentListInput,
				GET_TRANSFER_SHIPMENTS_TO_PACK_OUTPUT_TEMPLATE);
		// New candidates are the shipments still exactly in ready-for-packing status. Shipments
		// already being packed are handled separately below.
		NodeList shipmentsReadyForPacking = GeneralUtils.extractNodes(shipmentsInPackingStage,
				"/Shipments/Shipment[@Status='" + TOShipmentStatusEnum.READY_FOR_PACKING.getStatusCode() + "']");

		// The null check covers an extractNodes result of null as well as an empty list.
		boolean noNewShipmentsAvailableForPack = shipmentsReadyForPacking == null
				|| shipmentsReadyForPacking.getLength() == 0;

		// extractNode yields a single element, so at most one shipment being packed becomes the
		// merge target even if several are in that status.
		Element shipmentBeingPacked = (Element) GeneralUtils.extractNode(shipmentsInPackingStage,
				"/Shipments/Shipment[@Status='" + TOShipmentStatusEnum.SHIPMENT_BEING_PACKED.getStatusCode() + "']");

		boolean anyActiveShipmentInPacking = shipmentBeingPacked != null;

		// Starts as an empty Shipment root. It is filled only when an active shipment exists, so
		// the early return below sends back either that header or a bare <Shipment/>.
		Document activeShipmentForPacking = YFCDocument.createDocument("Shipment").getDocument();
		Set<String> holdLocations = new HashSet<String>();
		if (anyActiveShipmentInPacking) {
			// the shipment already in consolidation is to be considered
			Element shipmentElement = activeShipmentForPacking.getDocumentElement();
			shipmentElement.setAttribute(AttributeNamesEnum.ShipmentNo.name(),
					shipmentBeingPacked.getAttribute(AttributeNamesEnum.ShipmentNo.name()));
			shipmentElement.setAttribute(AttributeNamesEnum.SellerOrganizationCode.name(),
					shipmentBeingPacked.getAttribute(AttributeNamesEnum.SellerOrganizationCode.name()));
			shipmentElement.setAttribute(AttributeNamesEnum.ShipNode.name(),
					shipmentBeingPacked.getAttribute(AttributeNamesEnum.ShipNode.name()));
			shipmentElement.setAttribute(AttributeNamesEnum.ShipmentKey.name(),
					shipmentBeingPacked.getAttribute(AttributeNamesEnum.ShipmentKey.name()));

			// The active shipment's hold location joins those of the ready shipments, so the
			// merged header can reflect all of them.
			holdLocations.add(shipmentBeingPacked.getAttribute(AttributeNamesEnum.HoldLocation.name()));

		}
		// Nothing ready to merge means no cancel and no create or change call; the caller gets the
		// active header as it stands.
		if (noNewShipmentsAvailableForPack) {
			return activeShipmentForPacking;

		}

		StringBuilder multiApiInputs = new StringBuilder();

		// Each ready shipment contributes one cancel fragment and its hold location. The seller
		// and enterprise codes are overwritten on every pass, so the merged shipment header uses
		// the values from the last ready shipment in the list.
		for (int i = 0; i < shipmentsReadyForPacking.getLength(); i++) {
			Element shipment = (Element) shipmentsReadyForPacking.item(i);
			String shipmentNo = shipment.getAttribute(AttributeNamesEnum.ShipmentNo.name());
			sellerOrganizationCode = shipment.getAttribute(AttributeNamesEnum.SellerOrganizationCode.name());
			enterpriseCode = shipment.getAttribute(AttributeNamesEnum.EnterpriseCode.name());
			holdLocations.add(shipment.getAttribute(AttributeNamesEnum.HoldLocation.name()));

			// cancel this shipment. This shipment lines has to be
			// moved to a merged shipment.
			// prepare multi API for cancel Shipment
			String cancelShipmentAsMultiApiInput = prepareShipmentCancelAsMultiAPIInput(
					CallAPIEnum.changeShipment.name(), shipmentNo, shipNode, sellerOrganizationCode);
			multiApiInputs.append(cancelShipmentAsMultiApiInput);
		}
		// All cancels are wrapped in one MultiApi document and sent in a single multiApi call,
		// before any merged shipment is created or changed.
		String multiApiXml = String.format(MULTIAPI_FRAGMENT, multiApiInputs.toString());
		if (LOGGER.isVerboseEnabled()) {
			LOGGER.verbose("Shipment operations - Multi API input:" + multiApiXml);
		}
		Document multiApiInput = YFCDocument.getDocumentFor(multiApiXml).getDocument();
		// The lines to move were already read into shipmentsInPackingStage before this call.
		// Cancelling the source shipments therefore does not change the copy that
		// manageMergedTransferShipment reads next.
		Document multiApiOutput = invokeAPI(env, CallAPIEnum.multiApi.name(), multiApiInput);
		if (LOGGER.isVerboseEnabled()) {
			LOGGER.verbose("Shipment operations - Multi API output:" + GeneralUtils.convertDocToString(multiApiOutput));
		}
		// move all the shipment lines to the merged shipment
		Document createOrChangeMergedShipmentOutput = manageMergedTransferShipment(env, shipmentsInPackingStage,
				activeShipmentForPacking, holdLocations, shipNode, sellerOrganizationCode, enterpriseCode,
				anyActiveShipmentInPacking);
		LOGGER.endTimer("startTOPacking");

		return createOrChangeMergedShipmentOutput;
	}

	/**
	 * Adds the lines of the shipments ready for packing to the active merged
	 * shipment, or creates a new merged shipment and marks it as picked.
	 */
	private Document manageMergedTransferShipment(YFSEnvironment env, Document shipmentsInPackingStage,
			Document activeShipmentForPacking, Set<String> holdLocations, String shipNode,
			String sellerOrganizationCode, String enterpriseCode, boolean anyActiveShipmentInPacking) {

		// Only lines with positive quantity are taken, and only from shipments in
		// ready-for-packing status. Lines of the active shipment are not copied again.
		NodeList shipmentLines = GeneralUtils.extractNodes(shipmentsInPackingStage,
				"/Shipments/Shipment[@Status='" + TOShipmentStatusEnum.READY_FOR_PACKING.getStatusCode()
						+ "']/ShipmentLines/ShipmentLine[@Quantity > 0]");
		// Hold locations come from the set, so duplicates are already removed before
		// GeneralUtils.mergeContent combines them into one header value.
		String holdLocation = GeneralUtils.mergeContent(40, holdLocations.toArray(new String[holdLocations.size()]));
		// The header is the same for both branches below. The change branch adds ShipmentKey and
		// ShipmentNo to it, while the create branch sends it without keys.
		String createMergedShipmentXML = String.format(CREATE_SHIPMENT_HEADER_FRAGMENT,
				escapeXmlAttribute(sellerOrganizationCode), escapeXmlAttribute(enterpriseCode),
				escapeXmlAttribute(shipNode), escapeXmlAttribute(holdLocation));
		Document createOrChangeMergedShipmentInput = YFCDocument.getDocumentFor(createMergedShipmentXML).getDocument();

		Element mergedShipmentLines = (Element) GeneralUtils.extractNode(createOrChangeMergedShipmentInput,
				"/Shipment/ShipmentLines");
		// The ShipmentLineNo is blanked on the source element itself, which also changes
		// shipmentsInPackingStage. importNode then deep-copies the line, children included, into
		// the merged input document.
		for (int i = 0; i < shipmentLines.getLength(); i++) {
			Element shipmentLine = (Element) shipmentLines.item(i);
			// don't pass any shipment line no now
			shipmentLine.setAttribute(AttributeNamesEnum.ShipmentLineNo.name(), "");
			Element mergedShipmentLine = (Element) createOrChangeMergedShipmentInput.importNode(shipmentLine, true);
			mergedShipmentLines.appendChild(mergedShipmentLine);
		}
		Document createOrChangeMergedShipmentOutput = null;
		// With an active shipment, the copied lines are added to it through changeShipment.
		// Otherwise a new shipment is created and then moved forward by status.
		if (anyActiveShipmentInPacking) {
			// move all shipment lines to the currently active shipment for packing
			createOrChangeMergedShipmentOutput = activeShipmentForPacking;
			Element changeShipmentElement = createOrChangeMergedShipmentInput.getDocumentElement();
			String activeShipmentKey = activeShipmentForPacking.getDocumentElement()
					.getAttribute(AttributeNamesEnum.ShipmentKey.name());
			String activeShipmentNo = activeShipmentForPacking.getDocumentElement()
					.getAttribute(AttributeNamesEnum.ShipmentNo.name());
			changeShipmentElement.setAttribute(AttributeNamesEnum.ShipmentKey.name(), activeShipmentKey);
			changeShipmentElement.setAttribute(AttributeNamesEnum.ShipmentNo.name(), activeShipmentNo);

			// The changeShipment output replaces the earlier reference to
			// activeShipmentForPacking, so the caller receives the API result rather than the
			// copied header.
			createOrChangeMergedShipmentOutput = invokeAPI(env, CallAPIEnum.changeShipment.name(),
					createOrChangeMergedShipmentInput);
		} else {
			// no shipment is being packed: create a new merged shipment
			DataTransferUtils.markPickAsAutoPick(env);
			createOrChangeMergedShipmentOutput = invokeAPI(env, CallAPIEnum.createShipment.name(),
					createOrChangeMergedShipmentInput);
			// add automatic pick change status API invocation
			Element mergedShipment = createOrChangeMergedShipmentOutput.getDocumentElement();
			String shipmentNo = mergedShipment.getAttribute(AttributeNamesEnum.ShipmentNo.name());
			// ShipmentKey is left empty; the status change finds the new shipment by ShipmentNo,
			// ShipNode and SellerOrganizationCode. It moves to ready-for-packing under the
			// backroom-pick transaction.
			String changeShipmentStatusInputXML = String.format(CHANGE_SHIPMENT_STATUS_INPUT, "",
					TOShipmentStatusEnum.READY_FOR_PACKING.getStatusCode(), escapeXmlAttribute(shipNode),
					escapeXmlAttribute(sellerOrganizationCode), escapeXmlAttribute(shipmentNo),
					TransactionIdEnum.RECORD_BACKROOM_PICK_TO_TXN.getTxnId());
			Document changeShipmentStatusInput = YFCDocument.getDocumentFor(changeShipmentStatusInputXML)
					.getDocument();

			LOGGER.info("Performing autopick for ShipmentNo (" + shipmentNo
					+ ") - calling ChangeShipmentStatus to move the status to Ready for Packing ("
					+ TOShipmentStatusEnum.READY_FOR_PACKING.name() + ").");
			// The status-change result is not kept; the method returns the createShipment output.
			invokeAPI(env, CallAPIEnum.changeShipmentStatus.name(), changeShipmentStatusInput);

		}
		return createOrChangeMergedShipmentOutput;
	}

	/**
	 * Builds the multiApi fragment that cancels the given shipment.
	 */
	private String prepareShipmentCancelAsMultiAPIInput(String apiName, String shipmentNo, String shipNode,
			String sellerOrganizationCode) {
		// The shipment is cancelled by number, node and seller through the given API name with
		// Action='Cancel'. apiName is inserted into the fragment without escaping.
		String cancelShipmentInputXML = String.format(CANCEL_SHIPMENT_INPUT, escapeXmlAttribute(shipmentNo),
				escapeXmlAttribute(shipNode), escapeXmlAttribute(sellerOrganizationCode));
		String cancelShipmentAsApiFragment = String.format(MULTIAPI_API_FRAGMENT, apiName, cancelShipmentInputXML);
		return cancelShipmentAsApiFragment;
	}

	/**
	 * This method is invoked by SDF framework.
	 */
	@SDFComponent(flows = "BRB_STORE_TO_FULFILMENT->PrintTransferOrderNo")
	public Document printTransferOrderLabel(YFSEnvironment env, Document printTransferOrderInput) {
		// Returns the input document unchanged; the only effect is verbose logging.
		if (LOGGER.isVerboseEnabled()) {
			LOGGER.verbose("printTransferOrderLabel :" + GeneralUtils.convertDocToString(printTransferOrderInput));
		}
		return printTransferOrderInput;
	}

	/**
	 * This method is invoked by SDF framework.
	 */
	@SDFComponent(flows = "BRB_STORE_TO_FULFILMENT->PrintTOPackDocuments")
	public Document printTranferPackDocuments(YFSEnvironment env, Document printTransferPackInput) {
		// Returns the input document unchanged; the only effect is verbose logging.
		if (LOGGER.isVerboseEnabled()) {
			LOGGER.verbose("printTranferPackDocuments :" + GeneralUtils.convertDocToString(printTransferPackInput));
		}
		return printTransferPackInput;
	}

	/**
	 * Saves a manually entered carrier and tracking number on one container, then returns that
	 * container's details. The input root is a Container carrying ShipmentKey,
	 * ShipmentContainerKey, TrackingNo and CarrierName.
	 */
	@SDFComponent(flows = "BRB_STORE_FULFILMENT->ManualUpdateCarrier")
	public Document recordCarrierBookingInOMS(YFSEnvironment env, Document containerData) {
		Element containerElement = containerData.getDocumentElement();
		String shipmentKey = containerElement.getAttribute(AttributeNamesEnum.ShipmentKey.name());
		String shipmentContainerKey = containerElement.getAttribute(AttributeNamesEnum.ShipmentContainerKey.name());
		String trackingNo = containerElement.getAttribute(AttributeNamesEnum.TrackingNo.name());
		// The same CarrierName value fills both the shipment SCAC and the shipment Extn
		// CarrierName in the change input.
		String defaultSCACCode = containerElement.getAttribute(AttributeNamesEnum.CarrierName.name());
		String carrierSelectionMode = GeneralUtils.extractAttribute(containerData,
				"/Container/Extn/@CarrierSelectionMode");
		// A missing Extn/@CarrierSelectionMode becomes an empty string so that String.format does
		// not write the text null into the attribute.
		carrierSelectionMode = carrierSelectionMode == null ? "" : carrierSelectionMode;

		String changeShipmentInputXML = String.format(CHANGE_SHIPMENT_SAVE_TRACKING_NO_INPUT, escapeXmlAttribute(shipmentKey),
				escapeXmlAttribute(defaultSCACCode), escapeXmlAttribute(defaultSCACCode), escapeXmlAttribute(trackingNo),
				escapeXmlAttribute(shipmentContainerKey), escapeXmlAttribute(carrierSelectionMode));
		Document changeShipmentInput = YFCDocument.getDocumentFor(changeShipmentInputXML).getDocument();
		// The changeShipment result is not used. The reply comes from getShipmentContainerDetails,
		// called with the original container input, so it reflects the saved tracking number.
		invokeAPI(env, CallAPIEnum.changeShipment.name(), changeShipmentInput);
		Document containerDetails = invokeAPI(env, CallAPIEnum.getShipmentContainerDetails.name(), containerData,
				CHANGE_SHIPMENT_SAVE_TRACKING_NO_OUTPUT_TEMPLATE);
		if (LOGGER.isVerboseEnabled()) {
			LOGGER.verbose("recordCarrierBookingInOMS Updating  bookingResponse :" + GeneralUtils.convertDocToString(containerData));
		}
		return containerDetails;

	}

	/**
	 * Older form of recordCarrierBookingInOMS for a Containers root. Keys come from
	 * Container/Shipment and Container, tracking and carrier from ParcelData, and
	 * CarrierSelectionMode is always blank. It builds its own container-details input from the two
	 * keys.
	 */
	public Document recordCarrierBookingInOMSOld(YFSEnvironment env, Document containerData) {
		@SuppressWarnings("unused")
		Element containerElement = containerData.getDocumentElement();
		String shipmentKey = GeneralUtils.extractAttribute(containerData, "/Containers/Container/Shipment/@ShipmentKey");
		String shipmentContainerKey = GeneralUtils.extractAttribute(containerData,
				"/Containers/Container/@ShipmentContainerKey");
		String trackingNo = GeneralUtils.extractAttribute(containerData, "/Containers/ParcelData/@TrackingNo");
		String defaultSCACCode = GeneralUtils.extractAttribute(containerData, "/Containers/ParcelData/@CarrierName");

		String changeShipmentInputXML = String.format(CHANGE_SHIPMENT_SAVE_TRACKING_NO_INPUT, escapeXmlAttribute(shipmentKey),
				escapeXmlAttribute(defaultSCACCode), escapeXmlAttribute(defaultSCACCode), escapeXmlAttribute(trackingNo),
				escapeXmlAttribute(shipmentContainerKey), "");
		Document changeShipmentInput = YFCDocument.getDocumentFor(changeShipmentInputXML).getDocument();
		invokeAPI(env, CallAPIEnum.changeShipment.name(), changeShipmentInput);
		String container = String.format(GET_CONTAINER_DETAILS_INPUT, escapeXmlAttribute(shipmentKey),
				escapeXmlAttribute(shipmentContainerKey));
		Document containerDetailsInput = YFCDocument.getDocumentFor(container).getDocument();
		Document containerDetails = invokeAPI(env, CallAPIEnum.getShipmentContainerDetails.name(), containerDetailsInput,
				CHANGE_SHIPMENT_SAVE_TRACKING_NO_OUTPUT_TEMPLATE);
		return containerDetails;

	}

	/**
	 * Marks the backroom pick event as Picked and drops lines with zero quantity.
	 */
	public Document massageTOPickedStatusMessage(YFSEnvironment env, Document backroomPickSuccessEvent) {
		// output refers to the same document as the input, so the event is changed in place and
		// returned.
		Document output = backroomPickSuccessEvent;
		Element backroomPickSuccessElement = backroomPickSuccessEvent.getDocumentElement();
		// The fixed message type Picked marks this as a pick message. Lines with Quantity 0 are
		// removed so that only picked quantities remain.
		backroomPickSuccessElement.setAttribute(AttributeNamesEnum.MessageType.name(), LiteralValuesEnum.Picked.name());
		removeMatchingLines(backroomPickSuccessEvent, "/Shipment/ShipmentLines/ShipmentLine[@Quantity = 0]");
		if (LOGGER.isVerboseEnabled()) {
			LOGGER.verbose("massageTOPickedStatusMessage :" + GeneralUtils.convertDocToString(output));
		}
		return output;
	}

	/**
	 * Adds the shortage reason code and message type from the context and drops
	 * lines without a reduced quantity.
	 */
	public Document massageTOShortPickMessage(YFSEnvironment env, Document quantityReductionEvent) {
		if (LOGGER.isVerboseEnabled()) {
			LOGGER.verbose("before massaging TO ShortPickMessage :" + GeneralUtils.convertDocToString(quantityReductionEvent));
		}
		Element quantityReductionElement = quantityReductionEvent.getDocumentElement();
		// Reason code and message type are read from the environment, not from the event, so they
		// must have been placed in the context earlier in the same transaction.
		String reasonCode = DataTransferUtils.fetchShortageReasonCodeFromContext(env);
		quantityReductionElement.setAttribute(AttributeNamesEnum.ShortageReasonCode.name(), reasonCode);
		String messageType = DataTransferUtils.fetchShortageMessageTypeFromContext(env);
		quantityReductionElement.setAttribute(AttributeNamesEnum.MessageType.name(), messageType);
		// Lines whose QuantityReduced is 0 had no shortage and are removed, leaving only the
		// reduced lines in the message.
		removeMatchingLines(quantityReductionEvent, "/Shipment/ShipmentLines/ShipmentLine[@QuantityReduced = 0]");
		if (LOGGER.isVerboseEnabled()) {
			LOGGER.verbose("after massaging TO ShortPickMessage :" + GeneralUtils.convertDocToString(quantityReductionEvent));
		}
		return quantityReductionEvent;
	}

	/**
	 * This method is invoked by SDF framework.
	 */
	@SDFComponent(flows = "BRB_STORE_TO_FULFILMENT->MassageAndPublishTOStoreShipData")
	public Document massageTOShippedMessage(YFSEnvironment env, Document confirmShipmentSuccessEvent) {
		if (LOGGER.isVerboseEnabled()) {
			LOGGER.verbose("before massaging TO ShippedMessage :" + GeneralUtils.convertDocToString(confirmShipmentSuccessEvent));
		}
		@SuppressWarnings("unused")
		Element order = confirmShipmentSuccessEvent.getDocumentElement();
		// Edits the event in place by removing lines whose QuantityReduced is 0; nothing else on
		// the document changes.
		removeMatchingLines(confirmShipmentSuccessEvent, "/Shipment/ShipmentLines/ShipmentLine[@QuantityReduced = 0]");

		if (LOGGER.isVerboseEnabled()) {
			LOGGER.verbose("after massaging TO ShippedMessage :" + GeneralUtils.convertDocToString(confirmShipmentSuccessEvent));
		}
		return confirmShipmentSuccessEvent;
	}

	/**
	 * This method is invoked by SDF framework.
	 */
	@SDFComponent(flows = "BRB_STORE_TO_FULFILMENT->UpdateTransferOrdersAttributes")
	public Document updateTransferOrdersAttribute(YFSEnvironment env, Document confirmShipmentSuccessEvent) {
		if (LOGGER.isVerboseEnabled()) {
			LOGGER.verbose("updateTransferOrdersAttribute /Order/ReqDeliveryDate/ : " + GeneralUtils.convertDocToString(confirmShipmentSuccessEvent));
		}
		// set the ReqDeliveryDate for the Transfer Orders as shipment
		// confirmation date plus 1 day
		String actualShipmentDate = GeneralUtils.extractAttribute(confirmShipmentSuccessEvent,
				"/Shipment/@ActualShipmentDate");
		// The requested delivery date is the shipment's ActualShipmentDate moved forward by one
		// day through DateUtils.getPlusDaysDate. The same date is used for every order on the
		// shipment.
		String reqDeliveryDate = DateUtils.getPlusDaysDate(actualShipmentDate, 1);
		// One OrderHeaderKey value is read per ShipmentLine, so a shipment holding several lines
		// of one order may list that key more than once.
		List<String> orderHeaderKeys = GeneralUtils.extractAttributeValues(confirmShipmentSuccessEvent,
				"/Shipment/ShipmentLines/ShipmentLine", "OrderHeaderKey");

		if (GeneralUtils.isValidList(orderHeaderKeys)) {
			// set the ReqDeliveryDate on order.
			OrderDataAPIUtils orderUtils = new OrderDataAPIUtils();
			// setReqDeliveryDate runs once for each element of the list, repeated keys included.
			// The event document itself is returned unchanged.
			orderHeaderKeys.forEach(orderHeadeKey -> orderUtils.setReqDeliveryDate(env, orderHeadeKey, reqDeliveryDate));
		}

		return confirmShipmentSuccessEvent;
	}

	/**
	 * This method is invoked by SDF framework.
	 */
	@SDFComponent(flows = "BRB_STORE_TO_FULFILMENT->TOPackRecordShortage")
	public Document recordShortageForPack(YFSEnvironment env, Document recordShortageInput) {
		// Records a pack shortage through changeShipment. With ShipmentKey and ShipmentLineKey it
		// shorts the whole remaining line. Otherwise it finds a ready-for-packing line by order
		// and item and shorts one unit. If no such line exists it returns the input flagged
		// RecordShortageFailure='Y'.
		if (LOGGER.isVerboseEnabled()) {
			LOGGER.verbose("Input" + GeneralUtils.convertDocToString(recordShortageInput));
		}
		String changeShipmentHeaderInputTemplate = "<Shipment ApplicationID='%s' AssignedToUserId='%s' "
				+ "BackOrderRemovedQuantity='%s' CancelShipmentOnZeroTotalQuantity='%s' "
				+ "DisplayLocalizedFieldInLocale='%s' DocumentType='%s' EnterpriseCode='%s' "
				+ "ExtnProcess='%s' ExtnShortageReasonCode='%s' ShortageReason='%s'/>";
		// Each header attribute is copied from the input root into the changeShipment header, so
		// the shortage reason and process travel with the change.
		String applicationID = GeneralUtils.extractAttribute(recordShortageInput, "/Shipment/@ApplicationID");
		String assignedToUserId = GeneralUtils.extractAttribute(recordShortageInput, "/Shipment/@AssignedToUserId");
		String backOrderRemovedQuantity = GeneralUtils.extractAttribute(recordShortageInput,
				"/Shipment/@BackOrderRemovedQuantity");
		String cancelShipmentOnZeroTotalQuantity = GeneralUtils.extractAttribute(recordShortageInput,
				"/Shipment/@CancelShipmentOnZeroTotalQuantity");
		String displayLocalizedFieldInLocale = GeneralUtils.extractAttribute(recordShortageInput,
				"Shipment/@DisplayLocalizedFieldInLocale");
		String documentType = GeneralUtils.extractAttribute(recordShortageInput, "/Shipment/@DocumentType");
		String enterpriseCode = GeneralUtils.extractAttribute(recordShortageInput, "/Shipment/@EnterpriseCode");
		String extnProcess = GeneralUtils.extractAttribute(recordShortageInput, "/Shipment/@ExtnProcess");
		String extnShortageReasonCode = GeneralUtils.extractAttribute(recordShortageInput,
				"/Shipment/@ExtnShortageReasonCode");
		String shortageReason = GeneralUtils.extractAttribute(recordShortageInput, "/Shipment/@ShortageReason");
		String changeShipmentHeaderInputXML = String.format(changeShipmentHeaderInputTemplate,
				escapeXmlAttribute(applicationID), escapeXmlAttribute(assignedToUserId),
				escapeXmlAttribute(backOrderRemovedQuantity), escapeXmlAttribute(cancelShipmentOnZeroTotalQuantity),
				escapeXmlAttribute(displayLocalizedFieldInLocale), escapeXmlAttribute(documentType),
				escapeXmlAttribute(enterpriseCode), escapeXmlAttribute(extnProcess),
				escapeXmlAttribute(extnShortageReasonCode), escapeXmlAttribute(shortageReason));
		Document changeShipmentHeaderInput = YFCDocument.getDocumentFor(changeShipmentHeaderInputXML).getDocument();
		Element shipmentHeadElm = changeShipmentHeaderInput.getDocumentElement();
		Element shipmentLinesElm = changeShipmentHeaderInput.createElement("ShipmentLines");
		Element shipmentLineElement = changeShipmentHeaderInput.createElement("ShipmentLine");
		String shipmentLineKey = GeneralUtils.extractAttribute(recordShortageInput, "/Shipment/@ShipmentLineKey");
		String shipmentKey = GeneralUtils.extractAttribute(recordShortageInput, "/Shipment/@ShipmentKey");
		// The whole-line path needs both keys. If either is missing, the order and item path below
		// is used instead.
		if (GeneralUtils.isValidString(shipmentKey) && GeneralUtils.isValidString(shipmentLineKey)) {
			changeShipmentHeaderInput.getDocumentElement().setAttribute("ShipmentKey", shipmentKey);
			String getShipmentListInputXML = String.format(GET_SHIPMENT_DETAILS_INPUT, escapeXmlAttribute(shipmentKey));
			Document getShipmentListInput = YFCDocument.getDocumentFor(getShipmentListInputXML).getDocument();
			if (LOGGER.isVerboseEnabled()) {
				LOGGER.verbose("getShipmentDetails Input:" + GeneralUtils.convertDocToString(getShipmentListInput));
			}
			// getShipmentList is queried by ShipmentKey only, with the pack template, to read the
			// line's current ShortageQty, OriginalQuantity and Quantity.
			Document shipmentsInPackingStage = invokeAPI(env, CallAPIEnum.getShipmentList.name(), getShipmentListInput,
					GET_TRANSFER_SHIPMENTS_TO_PACK_OUTPUT_TEMPLATE);
			if (LOGGER.isVerboseEnabled()) {
				LOGGER.verbose("getShipmentDetails Output:" + GeneralUtils.convertDocToString(shipmentsInPackingStage));
			}
			String shortageQty = GeneralUtils.extractAttribute(shipmentsInPackingStage,
					"/Shipments/Shipment/ShipmentLines/ShipmentLine[@ShipmentLineKey = '" + shipmentLineKey
							+ "']/@ShortageQty");
			String originalQty = GeneralUtils.extractAttribute(shipmentsInPackingStage,
					"/Shipments/Shipment/ShipmentLines/ShipmentLine[@ShipmentLineKey = '" + shipmentLineKey
							+ "']/@OriginalQuantity");
			String quantity = GeneralUtils.extractAttribute(shipmentsInPackingStage,
					"/Shipments/Shipment/ShipmentLines/ShipmentLine[@ShipmentLineKey = '" + shipmentLineKey
							+ "']/@Quantity");

			// Short quantity is total quantity + previous short quantity
			String displayShortageQty = Double.toString(NumberUtils.toDouble(shortageQty) + NumberUtils.toDouble(quantity));
			String qty = "0";

			shipmentLineElement.setAttribute("ShipmentLineKey", shipmentLineKey);
			shipmentLineElement.setAttribute("DisplayShortQty", displayShortageQty);
			shipmentLineElement.setAttribute("ExtnShortageQty", displayShortageQty);
			shipmentLineElement.setAttribute("Quantity", qty);
			shipmentLineElement.setAttribute("ExtnQuantity", qty);
			shipmentLineElement.setAttribute("OriginalQuantity", originalQty);

			shipmentLinesElm.appendChild(shipmentLineElement);
			shipmentHeadElm.appendChild(shipmentLinesElm);

		} else {

			// Order and item path: the line is found through the order's shipments rather than by
			// key.
			String orderHeaderKey = GeneralUtils.extractAttribute(recordShortageInput,
					"/Shipment/Order/@OrderHeaderKey");
			String itemID = GeneralUtils.extractAttribute(recordShortageInput, "/Shipment/Order/@ItemID");
			Document order = YFCDocument.createDocument("Order").getDocument();
			Element orderElement = order.getDocumentElement();
			orderElement.setAttribute(AttributeNamesEnum.OrderHeaderKey.name(), orderHeaderKey);
			Document shipmentOrderList = invokeAPI(env, CallAPIEnum.getShipmentListForOrder.name(), order,
					GET_SHIPMENT_LIST_FOR_ORDER_OUTPUT_TEMPLATE);
			if (LOGGER.isVerboseEnabled()) {
				LOGGER.verbose("getShipmentListForOrder Output:" + GeneralUtils.convertDocToString(shipmentOrderList));
			}
			// The XPath keeps shipments whose Status element is ready-for-packing, steps back to
			// the Shipment with '..', and takes the first line with positive quantity for the
			// item.
			Element originalShipmentLine = (Element) GeneralUtils.extractNode(shipmentOrderList,
					"/ShipmentList/Shipment/Status[@Status='" + TOShipmentStatusEnum.READY_FOR_PACKING.getStatusCode()
							+ "']/../ShipmentLines/ShipmentLine[@Quantity > 0 and @ItemID='" + itemID + "']");
			if (LOGGER.isVerboseEnabled()) {
				if (originalShipmentLine != null) {
					LOGGER.verbose("Display the Old Shipment Line, cancel one qty :" + YFCDocument.getNodeFor(originalShipmentLine));

				}
			}
			// No matching line means no changeShipment call. The caller gets its own input back
			// with RecordShortageFailure='Y'.
			if (originalShipmentLine == null) {
				recordShortageInput.getDocumentElement().setAttribute("RecordShortageFailure", "Y");
				return recordShortageInput;
			}

			String shortageQty = originalShipmentLine.getAttribute("ShortageQty");
			String originalQty = originalShipmentLine.getAttribute("OriginalQuantity");
			String qty = originalShipmentLine.getAttribute("Quantity");
			shipmentLineKey = originalShipmentLine.getAttribute("ShipmentLineKey");
			shipmentKey = originalShipmentLine.getAttribute("ShipmentKey");
			// Moves exactly one unit from quantity to shortage. For example, ShortageQty '' and
			// Quantity '3.00' become '1.0' and '2.0'. The line and shipment keys come from the
			// found line.
			String displayShortageQty = Double.toString(NumberUtils.toDouble(shortageQty) + 1.0);
			String quantity = Double.toString(NumberUtils.toDouble(qty) - 1.0);
			changeShipmentHeaderInput.getDocumentElement().setAttribute("ShipmentKey", shipmentKey);
			shipmentLineElement.setAttribute("DisplayShortQty", displayShortageQty);
			shipmentLineElement.setAttribute("ExtnShortageQty", displayShortageQty);
			shipmentLineElement.setAttribute("Quantity", quantity);
			shipmentLineElement.setAttribute("ExtnQuantity", quantity);
			shipmentLineElement.setAttribute("OriginalQuantity", originalQty);
			shipmentLineElement.setAttribute("ShipmentLineKey", shipmentLineKey);

			shipmentLinesElm.appendChild(shipmentLineElement);
			shipmentHeadElm.appendChild(shipmentLinesElm);

		}
		if (LOGGER.isVerboseEnabled()) {
			LOGGER.verbose("Change Shipment Input" + GeneralUtils.convertDocToString(changeShipmentHeaderInput));
		}
		// The same single changeShipment call serves both paths; its templated output is the
		// response.
		Document changeShipmentOutput = changeShipment(env, changeShipmentHeaderInput);
		return changeShipmentOutput;

	}

	/**
	 * Gets the transfer shipments with the given status and nodes.
	 *
	 * @param env
	 *            the env
	 * @param input
	 *            the input
	 * @return the document
	 */
	@SDFComponent(flows = "BRB_STORE_TO_FULFILMENT->GetFullTOShipmentDetails")
	public Document transferOrderReadyToConsolidate(YFSEnvironment env, Document input) {
		// Returns the getShipmentList output for the given status, nodes and document type. The
		// ShipmentLine elements are regrouped before returning.
		Element shipment = input.getDocumentElement();
		String documentType = shipment.getAttribute(AttributeNamesEnum.DocumentType.name());
		String shipNode = shipment.getAttribute(AttributeNamesEnum.ShipNode.name());
		String receivingNode = shipment.getAttribute(AttributeNamesEnum.ReceivingNode.name());
		String status = shipment.getAttribute(AttributeNamesEnum.Status.name());

		String getShipmentListInputXML = String.format(GET_TRANSFER_SHIPMENTS_TO_DETAILS_INPUT, escapeXmlAttribute(status),
				escapeXmlAttribute(receivingNode), escapeXmlAttribute(shipNode), escapeXmlAttribute(documentType));
		Document getShipmentListInput = YFCDocument.getDocumentFor(getShipmentListInputXML).getDocument();
		Document shipmentsListOutput = invokeAPI(env, CallAPIEnum.getShipmentList.name(), getShipmentListInput,
				GET_TRANSFER_SHIPMENTS_TO_PACK_OUTPUT_TEMPLATE);

		// appendChild moves each existing node rather than copying it, so every line from every
		// shipment ends up under the first shipment's ShipmentLines, in document order.
		NodeList shipmentLine = GeneralUtils.extractNodes(shipmentsListOutput,
				"/Shipments/Shipment/ShipmentLines/ShipmentLine");
		Element shipmentData = (Element) GeneralUtils.extractNode(shipmentsListOutput,
				"/Shipments/Shipment/ShipmentLines");
		for (int i = 0; i < shipmentLine.getLength(); i++) {
			Element shipmentLineElement = (Element) shipmentLine.item(i);
			shipmentData.appendChild(shipmentLineElement);
		}

		return shipmentsListOutput;
	}

	@SDFComponent(flows = "BRB_STORE_TO_FULFILMENT->UnPackTOShipment")
	public Document unPackTOShipment(YFSEnvironment env, Document input) {
		// Sends the unpack change as given, then returns the shipment to ready-for-packing under
		// the record-pack transaction. The changeShipment output is returned.
		LOGGER.info("UnPackTOShipment Start");

		Document unpackOutput = changeShipment(env, input);
		String shipNode = GeneralUtils.extractAttribute(unpackOutput, "/Shipment/@ShipNode");
		String nSellerOrganizationCode = GeneralUtils.extractAttribute(unpackOutput,
				"/Shipment/@SellerOrganizationCode");
		String nShipmentNo = GeneralUtils.extractAttribute(unpackOutput, "/Shipment/@ShipmentNo");
		// ShipNode, seller and ShipmentNo come from the changeShipment output, so the change must
		// run first. These values go into the status input without escapeXmlAttribute.
		String changeShipmentStatusInputXML = String.format(CHANGE_SHIPMENT_STATUS_INPUT, "",
				TOShipmentStatusEnum.READY_FOR_PACKING.getStatusCode(), shipNode, nSellerOrganizationCode, nShipmentNo,
				TransactionIdEnum.RECORD_PACK_SHIPMENT_TO_TXN.getTxnId());
		LOGGER.info("Performing autopick AND CHANGE TO pack for ShipmentNo (" + nShipmentNo
				+ ") - calling ChangeShipmentStatus to move the status to Ready for Packing ("
				+ TOShipmentStatusEnum.READY_FOR_PACKING.name() + "). "
				+ TransactionIdEnum.RECORD_PACK_SHIPMENT_TO_TXN.getTxnId() + " Transcation ");
		Document changeShipmentStatusInput = YFCDocument.getDocumentFor(changeShipmentStatusInputXML).getDocument();
		invokeAPI(env, CallAPIEnum.changeShipmentStatus.name(), changeShipmentStatusInput);
		LOGGER.info("UnPackTOShipment End");
		return unpackOutput;
	}

	@SDFComponent(flows = "BRB_STORE_TO_FULFILMENT->ConsolidateTOShipment")
	public Document transferContainerDetails(YFSEnvironment env, Document input) {
		// Moves one unit of an item into the caller's shipment. It prefers a ready-for-packing
		// unmerged shipment of the order, and then, if MergeShipment is Y, another user's merged
		// shipment. When neither applies it flags the input RemoveFromMergedShipment='Y' and
		// returns it.
		if (LOGGER.isVerboseEnabled()) {
			LOGGER.verbose("Input" + GeneralUtils.convertDocToString(input));
		}
		String orderHeaderKey = GeneralUtils.extractAttribute(input, "/Shipment/Transfer/@OrderHeaderKey");
		String orderNo = GeneralUtils.extractAttribute(input, "/Shipment/Transfer/@OrderNo");
		@SuppressWarnings("unused")
		String orderLineKey = GeneralUtils.extractAttribute(input, "/Shipment/Transfer/@OrderLineKey");
		String itemID = GeneralUtils.extractAttribute(input, "/Shipment/Transfer/@ItemID");
		String shipmentKey = GeneralUtils.extractAttribute(input, "/Shipment/@ShipmentKey");
		@SuppressWarnings("unused")
		String shipmentNo = GeneralUtils.extractAttribute(input, "/Shipment/@ShipmentNo");
		String mergeShipment = GeneralUtils.extractAttribute(input, "/Shipment/@MergeShipment");
		String locale = GeneralUtils.extractAttribute(input, "/Shipment/@DisplayLocalizedFieldInLocale");
		@SuppressWarnings("unused")
		String shipNode = GeneralUtils.extractAttribute(input, "/Shipment/@ShipNode");

		// The caller's own shipment is read with the pack template.
		// moveShipmentQuantityToNewShipment takes the target keys, codes and container number from
		// it.
		String getShipmentDetailsInputXML = String.format(GET_SHIPMENT_DETAILS_INPUT, escapeXmlAttribute(shipmentKey));
		Document getShipmentDetailsInput = YFCDocument.getDocumentFor(getShipmentDetailsInputXML).getDocument();
		Document getCurrentShipmentDetailsOutput = invokeAPI(env, CallAPIEnum.getShipmentList.name(),
				getShipmentDetailsInput, GET_TRANSFER_SHIPMENTS_TO_PACK_OUTPUT_TEMPLATE);
		Document order = YFCDocument.createDocument("Order").getDocument();
		Element orderElement = order.getDocumentElement();
		orderElement.setAttribute(AttributeNamesEnum.OrderHeaderKey.name(), orderHeaderKey);
		// All shipments of the transfer order are fetched once, and the three lookups below select
		// different lines from that result.
		Document shipmentOrderList = invokeAPI(env, CallAPIEnum.getShipmentListForOrder.name(), order,
				GET_SHIPMENT_LIST_FOR_ORDER_OUTPUT_TEMPLATE);

		// Source from a ready-for-packing shipment: its Extn element must not have Merge='Y', and
		// the line must have positive quantity for the item.
		Element originalShipmentLine = (Element) GeneralUtils.extractNode(shipmentOrderList,
				"/ShipmentList/Shipment/Status[@Status='" + TOShipmentStatusEnum.READY_FOR_PACKING.getStatusCode()
						+ "']/../Extn[not(@Merge ='Y')]/../ShipmentLines/ShipmentLine[@Quantity > 0 and @ItemID='"
						+ itemID + "']");

		// The caller's line: the item and order on the shipment named in the input, which must be
		// being packed, merged, and without a carrier name.
		Element currentUserShipmentLine = (Element) GeneralUtils.extractNode(shipmentOrderList,
				"/ShipmentList/Shipment/Status[@Status = '" + TOShipmentStatusEnum.SHIPMENT_BEING_PACKED.getStatusCode()
						+ "']/../Extn[@Merge ='Y' and (@CarrierName='' or not(@CarrierName))]/../ShipmentLines/ShipmentLine[@ShipmentKey = '"
						+ shipmentKey + "' and @ItemID='" + itemID + "' and @OrderNo='" + orderNo + "']");

		// A donor line on a different merged shipment being packed with no carrier name, matched
		// by item only.
		Element otherUsersShipmentLine = (Element) GeneralUtils.extractNode(shipmentOrderList,
				"/ShipmentList/Shipment/Status[@Status = '" + TOShipmentStatusEnum.SHIPMENT_BEING_PACKED.getStatusCode()
						+ "']/../Extn[@Merge ='Y' and (@CarrierName='' or not(@CarrierName))]/../ShipmentLines/ShipmentLine[not(@ShipmentKey = '"
						+ shipmentKey + "')and @ItemID='" + itemID + "']");
		if (LOGGER.isVerboseEnabled()) {
			if (originalShipmentLine != null) {
				LOGGER.verbose("Display the Old Shipment Line which is originalShiment  :"
						+ YFCDocument.getNodeFor(originalShipmentLine));

			}
			if (currentUserShipmentLine != null) {
				LOGGER.verbose("Display the currentUserShipmentLine  :" + YFCDocument.getNodeFor(currentUserShipmentLine));

			}
		}
		Document updatedCurrentShipment = null;
		// A ready-for-packing source always wins. After the move, the container list of the
		// updated shipment is fetched so the caller sees its containers with item and order
		// detail.
		if (originalShipmentLine != null) {
			// move one unit from the original shipment to the current shipment
			Document getUpdatedShipment = moveShipmentQuantityToNewShipment(env, originalShipmentLine,
					getCurrentShipmentDetailsOutput, currentUserShipmentLine, locale);
			String getShipmentContainerListInputXML = String.format(GET_SHIPMENT_CONTAINER_LIST_INPUT,
					escapeXmlAttribute(GeneralUtils.extractAttribute(getUpdatedShipment, "/Shipment/@ShipmentKey")),
					locale);
			Document getShipmentContainerListInput = YFCDocument
					.getDocumentFor(getShipmentContainerListInputXML).getDocument();

			updatedCurrentShipment = invokeAPI(env, CallAPIEnum.getShipmentContainerList.name(),
					getShipmentContainerListInput, GET_SHIPMENT_CONTAINER_LIST_OUTPUT_TEMPLATE_XML);
		} else if ("Y".equalsIgnoreCase(mergeShipment) && otherUsersShipmentLine != null) {
			// move one unit from another user's merged shipment
			updatedCurrentShipment = moveShipmentQuantityToNewShipment(env, otherUsersShipmentLine,
					getCurrentShipmentDetailsOutput, currentUserShipmentLine, locale);
		} else {
			// No merge required or no unit to move: flag the line for removal from the merged shipment
			Element inputElement = input.getDocumentElement();
			// Nothing is moved in this branch. The flag is added to the input document itself,
			// which is returned.
			inputElement.setAttribute("RemoveFromMergedShipment", "Y");
			updatedCurrentShipment = input;
		}
		if (LOGGER.isVerboseEnabled()) {
			LOGGER.verbose("Display the Old Shipment Line which is originalShiment  :"
					+ originalShipmentLine + " Display the currentUserShipmentLine  :" + currentUserShipmentLine
					+ " Display the otherUsersShipmentLine  :" + otherUsersShipmentLine);
			LOGGER.verbose("updated new shipment details " + GeneralUtils.convertDocToString(updatedCurrentShipment));
		}
		return updatedCurrentShipment;
	}

	/**
	 * Reduces the given shipment line by one and adds one unit to the current
	 * shipment, creating the line and container there when needed.
	 */
	private Document moveShipmentQuantityToNewShipment(YFSEnvironment env, Element shipmentLine,
			Document getCurrentShipmentDetailsOutput, Element currentUserShipmentLine, String locale) {
		// Takes one unit off the given source line, deleting the line or cancelling its shipment
		// when nothing is left, then adds one unit to the caller's shipment. It creates the line,
		// the container and the status changes when they are missing, and returns the last
		// container change output.
		LOGGER.info("moveShipmentQuantityToNewShipment Start");
		String tOrder = shipmentLine.getAttribute(AttributeNamesEnum.OrderNo.name());
		String tPrimeLineNo = shipmentLine.getAttribute(AttributeNamesEnum.PrimeLineNo.name());
		String tQuantity = shipmentLine.getAttribute(AttributeNamesEnum.Quantity.name());
		String tReleaseNo = shipmentLine.getAttribute(AttributeNamesEnum.ReleaseNo.name());
		String tShipmentLineKey = shipmentLine.getAttribute(AttributeNamesEnum.ShipmentLineKey.name());
		String tSubLineNo = shipmentLine.getAttribute(AttributeNamesEnum.SubLineNo.name());
		String tUnitOfMeasure = shipmentLine.getAttribute(AttributeNamesEnum.UnitOfMeasure.name());
		String tBackroomPickedQuantity = shipmentLine.getAttribute(AttributeNamesEnum.BackroomPickedQuantity.name());
		String tItemID = shipmentLine.getAttribute(AttributeNamesEnum.ItemID.name());
		String tOrderLineKey = shipmentLine.getAttribute(AttributeNamesEnum.OrderLineKey.name());
		// The new source quantity is one less than the current one; for example a line quantity of
		// 3 gives 2. The integer is later formatted into the change inputs.
		int changedQuantity = GeneralUtils.convertFloatToInt(tQuantity) - 1;
		// '../..' climbs from ShipmentLine through ShipmentLines to Shipment, so the key and
		// number are those of the shipment that owns the source line.
		String tShipmentKey = GeneralUtils.extractAttribute(shipmentLine, "../../@ShipmentKey");
		String tShipmentNo = GeneralUtils.extractAttribute(shipmentLine, "../../@ShipmentNo");
		// A container detail for the source line means the unit is packed into a container, so the
		// container quantity has to be lowered as well.
		Element tContainerDetail = (Element) GeneralUtils.extractNode(shipmentLine,
				"../../Containers/Container/ContainerDetails/ContainerDetail[@ShipmentLineKey = '" + tShipmentLineKey
						+ "']");

		// Built in both branches. Only the order of calls and the follow-up deletion differ.
		String changeOldShipmentInputXML = String.format(CHANGE_OLD_SHIPMENT, tShipmentKey, tShipmentNo, tOrder,
				tPrimeLineNo, changedQuantity, tReleaseNo, tShipmentLineKey, tSubLineNo);
		if (tContainerDetail != null) {
			String tContainerNo = GeneralUtils.extractAttribute(tContainerDetail, "../../@ContainerNo");
			String changeNewShipmentContainerInputXML = String.format(CHANGE_NEW_SHIPMENT_CONTAINER, "",
					tShipmentKey, "", tShipmentNo, tContainerNo, changedQuantity, changedQuantity,
					tShipmentKey, tShipmentLineKey);
			if (LOGGER.isVerboseEnabled()) {
				LOGGER.verbose(String.format("Remove Shipment Line From merged Shipment Remove Form Container Input:%s Remove From ShipmentLine Input %s",
						changeNewShipmentContainerInputXML, changeOldShipmentInputXML));
			}
			// The container is lowered before the line, so between the two calls the container
			// quantity is never above the line quantity. Seller and enterprise are sent empty in
			// this input.
			changeShipment(env, YFCDocument.getDocumentFor(changeNewShipmentContainerInputXML).getDocument());
			changeShipment(env, YFCDocument.getDocumentFor(changeOldShipmentInputXML).getDocument());
		} else {
			if (LOGGER.isVerboseEnabled()) {
				LOGGER.verbose(String.format("Remove Shipment From Old Shipment Input%s", changeOldShipmentInputXML));
			}
			Document changeOldShipmentOutput = changeShipment(env,
					YFCDocument.getDocumentFor(changeOldShipmentInputXML).getDocument());
			// In some cases delete the shipment line.
			LOGGER.info(String.format("Change Old Shipment Output::%s", GeneralUtils.convertDocToString(changeOldShipmentOutput)));
			// When the lowered line reaches a quantity below 1, the returned shipment document is
			// reused as a delete request.
			boolean deleteShipmentReqd = GeneralUtils.isValidNodeList(
					GeneralUtils.extractNodes(changeOldShipmentOutput, "/Shipment/ShipmentLines/ShipmentLine[@Quantity < 1]"));
			if (deleteShipmentReqd) {
				LOGGER.info("Delete Shipment Line");
				// Lines that still have quantity are removed from the reused document, so only the
				// emptied lines stay to be marked Delete. The count returned is kept for the
				// cancel decision.
				int nonZeroQuantityLines = GeneralUtils.removeMatchingLines(changeOldShipmentOutput,
						"/Shipment/ShipmentLines/ShipmentLine[@Quantity > 0]");
				NodeList shipmentLineList = GeneralUtils.extractNodes(changeOldShipmentOutput,
						"/Shipment/ShipmentLines/ShipmentLine");
				for (int i = 0; i < shipmentLineList.getLength(); i++) {
					Element eachShipmentLineEle = (Element) shipmentLineList.item(i);
					eachShipmentLineEle.setAttribute(AttributeNamesEnum.Action.name(), LiteralValuesEnum.Delete.name());
				}
				LOGGER.info("Delete Shipment Line " + GeneralUtils.convertDocToString(changeOldShipmentOutput));

				// When the stored count is zero the whole shipment is also marked Cancel on the
				// same request.
				if (nonZeroQuantityLines == 0) {
					changeOldShipmentOutput.getDocumentElement().setAttribute(AttributeNamesEnum.Action.name(),
							LiteralValuesEnum.Cancel.name());
					LOGGER.info(String.format("Cancel the shipment as it no longer has shipment lines %s", GeneralUtils.convertDocToString(changeOldShipmentOutput)));
				}
				// Uses the changeShipment output document as input; its header keys from the
				// output template identify the shipment.
				changeShipment(env, changeOldShipmentOutput);
			}
		}

		// The relative XPaths start at the document node, so they read the first Shipment of the
		// current-shipment lookup.
		String nSellerOrganizationCode = GeneralUtils.extractAttribute(getCurrentShipmentDetailsOutput,
				"Shipments/Shipment/@SellerOrganizationCode");
		String nEnterpriseCode = GeneralUtils.extractAttribute(getCurrentShipmentDetailsOutput,
				"Shipments/Shipment/@EnterpriseCode");
		String nShipmentNo = GeneralUtils.extractAttribute(getCurrentShipmentDetailsOutput,
				"Shipments/Shipment/@ShipmentNo");
		String nShipmentKey = GeneralUtils.extractAttribute(getCurrentShipmentDetailsOutput,
				"Shipments/Shipment/@ShipmentKey");
		String nDocumentType = GeneralUtils.extractAttribute(getCurrentShipmentDetailsOutput,
				"Shipments/Shipment/@DocumentType");

		// The first container number of the caller's shipment, or nothing when it has none. It
		// decides below whether a new container is opened.
		String nCurrentShipmentContainer = GeneralUtils.extractAttribute(getCurrentShipmentDetailsOutput,
				"Shipments/Shipment/Containers/Container/@ContainerNo");
		Document changeNewShipmentContainerOutput;
		// If the caller's shipment already has this line, its quantity goes up by one; otherwise a
		// line of quantity 1 is added.
		if (currentUserShipmentLine != null) {
			String currentLineQty = currentUserShipmentLine.getAttribute(AttributeNamesEnum.Quantity.name());
			// For example, a current line with Quantity 2 is sent as 3, both on the line and on
			// its container detail.
			int changedCurrentQuantity = GeneralUtils.convertFloatToInt(currentLineQty) + 1;

			String changeNewShipmentInputXML = String.format(CHANGE_NEW_SHIPMENT, nSellerOrganizationCode, nShipmentKey,
					nEnterpriseCode, nShipmentNo, tBackroomPickedQuantity, nDocumentType, tItemID, tOrder,
					changedCurrentQuantity, tReleaseNo, tOrderLineKey, tUnitOfMeasure);
			String currentShipmentLineKey = currentUserShipmentLine
					.getAttribute(AttributeNamesEnum.ShipmentLineKey.name());
			String changeNewShipmentContainerInputXML = String.format(CHANGE_NEW_SHIPMENT_CONTAINER,
					nSellerOrganizationCode, nShipmentKey, nEnterpriseCode, nShipmentNo, nCurrentShipmentContainer,
					changedCurrentQuantity, changedCurrentQuantity, nShipmentKey, currentShipmentLineKey);
			
			if (LOGGER.isVerboseEnabled()) {
				LOGGER.verbose(String.format("Current Shipment Line Input %s and Container Input %s",
						changeNewShipmentInputXML, changeNewShipmentContainerInputXML));
			}
			// The line is raised before the container, so the container quantity again never
			// exceeds the line quantity between calls. The container call's output is returned.
			changeShipment(env, YFCDocument.getDocumentFor(changeNewShipmentInputXML).getDocument());
			changeNewShipmentContainerOutput = changeShipment(env,
					YFCDocument.getDocumentFor(changeNewShipmentContainerInputXML).getDocument());
		} else {
			// a new line is to be added to the current shipment.
			int newQuantity = 1;
			String changeNewShipmentInputXML = String.format(CHANGE_NEW_SHIPMENT, nSellerOrganizationCode, nShipmentKey,
					nEnterpriseCode, nShipmentNo, tBackroomPickedQuantity, nDocumentType, tItemID, tOrder, newQuantity,
					tReleaseNo, tOrderLineKey, tUnitOfMeasure);
			if (LOGGER.isVerboseEnabled()) {
				LOGGER.verbose(String.format("Add ShipmentLine to current Shipment Input  %s current Container %s",
						changeNewShipmentInputXML, nCurrentShipmentContainer));
			}
			// The new line is added first because the container detail needs the ShipmentLineKey
			// that only this output supplies.
			Document addShipmentLineOutput = changeShipment(env,
					YFCDocument.getDocumentFor(changeNewShipmentInputXML).getDocument());
			// The new ShipmentLineKey is found by the source OrderLineKey on the changeShipment
			// output.
			String currentShipmentLineKey = GeneralUtils.extractAttribute(addShipmentLineOutput,
					"/Shipment/ShipmentLines/ShipmentLine[@OrderLineKey='" + tOrderLineKey + "']/@ShipmentLineKey");
			String changeNewShipmentContainerInputXML;
			// An existing container receives a detail of quantity 1 for the new line.
			if (GeneralUtils.isValidString(nCurrentShipmentContainer)) {
				// the current shipment already has a container
				changeNewShipmentContainerInputXML = String.format(CHANGE_NEW_SHIPMENT_CONTAINER, nSellerOrganizationCode,
						nShipmentKey, nEnterpriseCode, nShipmentNo, nCurrentShipmentContainer, newQuantity, newQuantity,
						nShipmentKey, currentShipmentLineKey);
				if (LOGGER.isVerboseEnabled()) {
					LOGGER.verbose(String.format("Add Shipment container present Input  %s",
							changeNewShipmentContainerInputXML));
				}
				changeNewShipmentContainerOutput = changeShipment(env,
						YFCDocument.getDocumentFor(changeNewShipmentContainerInputXML).getDocument());
			} else {
				// the current shipment has no container yet
				nCurrentShipmentContainer = "";
				// With an empty ContainerNo the change opens a new container on the shipment; it
				// is parsed to a document so its weight unit can be set.
				changeNewShipmentContainerInputXML = String.format(CHANGE_NEW_SHIPMENT_CONTAINER, nSellerOrganizationCode,
						nShipmentKey, nEnterpriseCode, nShipmentNo, nCurrentShipmentContainer, newQuantity, newQuantity,
						nShipmentKey, currentShipmentLineKey);
				Document changeNewShipmentContainerInputDoc = GeneralUtils.convertToDocument(changeNewShipmentContainerInputXML);
				MasterDataAPIUtils masterDataAPIUtils = new MasterDataAPIUtils();
				// The weight unit comes from the locale list for the caller's locale, and is set
				// only when GeneralUtils.isValidString accepts it.
				Document getLocaleListOut = masterDataAPIUtils.getLocaleList(env, locale);
				String localeWeightUoM = GeneralUtils.extractAttribute(getLocaleListOut,
						"/LocaleList/Locale/@WeightUom");
				if (GeneralUtils.isValidString(localeWeightUoM)) {
					Element newShipmentContainerEle = (Element) GeneralUtils.extractNode(changeNewShipmentContainerInputDoc,
							"/Shipment/Containers/Container");
					newShipmentContainerEle.setAttribute("ActualWeightUOM", localeWeightUoM);
				}
				if (LOGGER.isVerboseEnabled()) {
					LOGGER.verbose(String.format("Add Shipment Input  %s",
							GeneralUtils.convertDocToString(changeNewShipmentContainerInputDoc)));
				}
				
				// The container output supplies the ShipNode used to address the status changes
				// that follow.
				changeNewShipmentContainerOutput = changeShipment(env,
						changeNewShipmentContainerInputDoc);
				String newShipmentShipNode = GeneralUtils.extractAttribute(changeNewShipmentContainerOutput,
						"Shipment/@ShipNode");
				// Mark as auto pick
				DataTransferUtils.markPickAsAutoPick(env);
				// First step: with auto-pick marked, move the shipment to ready-for-packing under
				// the backroom-pick transaction.
				String changeShipmentStatusInputXML = String.format(CHANGE_SHIPMENT_STATUS_INPUT, "",
						TOShipmentStatusEnum.READY_FOR_PACKING.getStatusCode(), newShipmentShipNode,
						nSellerOrganizationCode, nShipmentNo, TransactionIdEnum.RECORD_BACKROOM_PICK_TO_TXN.getTxnId());
				Document changeShipmentStatusInput = YFCDocument.getDocumentFor(changeShipmentStatusInputXML)
						.getDocument();
				LOGGER.info(String.format(
						"Performing autopick for ShipmentNo (%s) - calling ChangeShipmentStatus to move the status to Ready for Packing (%s).",
						nShipmentNo, TOShipmentStatusEnum.READY_FOR_PACKING.name()));
				invokeAPI(env, CallAPIEnum.changeShipmentStatus.name(), changeShipmentStatusInput);

				// Second step, run after the first: move the shipment to being-packed under the
				// record-pack transaction. Both use ShipmentNo, node and seller with an empty
				// ShipmentKey.
				changeShipmentStatusInputXML = String.format(CHANGE_SHIPMENT_STATUS_INPUT, "",
						TOShipmentStatusEnum.SHIPMENT_BEING_PACKED.getStatusCode(), newShipmentShipNode,
						nSellerOrganizationCode, nShipmentNo, TransactionIdEnum.RECORD_PACK_SHIPMENT_TO_TXN.getTxnId());
				changeShipmentStatusInput = YFCDocument.getDocumentFor(changeShipmentStatusInputXML).getDocument();
				LOGGER.info(String.format(
						"Performing autopick AND CHANGE TO pack for ShipmentNo (%s) - calling ChangeShipmentStatus to move the status to Ready for Packing (%s).",
						nShipmentNo, TOShipmentStatusEnum.SHIPMENT_BEING_PACKED.name()));
				invokeAPI(env, CallAPIEnum.changeShipmentStatus.name(), changeShipmentStatusInput);

			}

		}
		if (LOGGER.isVerboseEnabled()) {
			LOGGER.verbose(String.format("Change Current Shipment Output %s", GeneralUtils.convertDocToString(changeNewShipmentContainerOutput)));
		}
		return changeNewShipmentContainerOutput;
	}

	@SDFComponent(flows = "BRB_STORE_TO_FULFILMENT->FinishTOPack")
	public Document finishTOPack(YFSEnvironment env, Document input) {
		// Sets the pack-complete flag, then moves the shipment to packed under the pack-complete
		// transaction. The changeShipment output is returned.
		LOGGER.info("finishTOPack Start");
		String shipmentKey = GeneralUtils.extractAttribute(input, "/Shipment/@ShipmentKey");
		Document changeShipmentInput = GeneralUtils
				.convertToDocument(String.format(CHANGE_SHIPMENT_MARK_PACKCOMPLETE_INPUT, escapeXmlAttribute(shipmentKey)));
		// Must run first, because the status change needs ShipNode, seller and ShipmentNo from its
		// output.
		Document changeShipmentOutDoc = changeShipment(env, changeShipmentInput);
		String shipNode = GeneralUtils.extractAttribute(changeShipmentOutDoc, "/Shipment/@ShipNode");
		String nSellerOrganizationCode = GeneralUtils.extractAttribute(changeShipmentOutDoc,
				"/Shipment/@SellerOrganizationCode");
		String nShipmentNo = GeneralUtils.extractAttribute(changeShipmentOutDoc, "/Shipment/@ShipmentNo");
		String changeShipmentStatusInputXML = String.format(CHANGE_SHIPMENT_STATUS_INPUT, "",
				TOShipmentStatusEnum.SHIPMENT_PACKED.getStatusCode(), shipNode, nSellerOrganizationCode, nShipmentNo,
				TransactionIdEnum.PACK_SHIPMENT_COMPLETE_TO_TXN.getTxnId());
		LOGGER.info("CHANGE TO pack for ShipmentNo (" + nShipmentNo
				+ ") - calling ChangeShipmentStatus to move the status to Packed ("
				+ TOShipmentStatusEnum.SHIPMENT_PACKED.name() + "). "
				+ TransactionIdEnum.PACK_SHIPMENT_COMPLETE_TO_TXN.getTxnId() + " Transcation ");
		Document changeShipmentStatusInput = YFCDocument.getDocumentFor(changeShipmentStatusInputXML).getDocument();
		invokeAPI(env, CallAPIEnum.changeShipmentStatus.name(), changeShipmentStatusInput);

		LOGGER.info("finishTOPack End");
		return changeShipmentOutDoc;

	}

	/**
	 * Always treats the quantity reduction as an actual shortage.
	 */
	public boolean isActualShortage(YFSEnvironment env, Document quantityReductionEvent) {
		// Returns true for any event; the input is only logged.
		if (LOGGER.isVerboseEnabled()) {
			LOGGER.verbose("Input to isActualShortage:" + GeneralUtils.convertDocToString(quantityReductionEvent));
		}
		return true;
	}

	/**
	 * Invokes changeShipment with the change shipment output template.
	 *
	 * @param env
	 *            the env
	 * @param changeShipmentInput
	 *            the change shipment input
	 * @return the document
	 */
	private Document changeShipment(YFSEnvironment env, Document changeShipmentInput) {

		// Every caller of this helper gets the GET_CHANGE_SHIPMENT_OUTPUT_TEMPLATE_XML shape.
		// Direct invokeAPI changeShipment calls elsewhere in the class do not.
		Document addShipmentLineOutput = invokeAPI(env, CallAPIEnum.changeShipment.name(), changeShipmentInput,
				GET_CHANGE_SHIPMENT_OUTPUT_TEMPLATE_XML);
		return addShipmentLineOutput;

	}

	/**
	 * Escapes a value for use inside an XML attribute of a template.
	 */
	private static String escapeXmlAttribute(String value) {
		// A null value stays null, so String.format then writes the text null into the attribute.
		if (value == null) {
			return null;
		}
		// '&' is replaced first so that the entities added afterwards are not escaped again. For
		// example, a&'b becomes a&amp;&apos;b.
		return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("'", "&apos;")
				.replace("\"", "&quot;");
	}

	/**
	 * Removes the elements matching the given XPath from the document.
	 */
	private void removeMatchingLines(Document sourceDocument, String removalConditionXpath) {
		// Each matching element is detached from its parent. A null node list leaves the document
		// as it was.
		NodeList linesToRemove = GeneralUtils.extractNodes(sourceDocument, removalConditionXpath);
		if (linesToRemove != null) {
			for (int i = 0; i < linesToRemove.getLength(); i++) {
				Element lineToRemove = (Element) linesToRemove.item(i);
				Node parentNode = lineToRemove.getParentNode();
				parentNode.removeChild(lineToRemove);
			}
		}
	}

	/**
	 * Runs recorShortage, then parses a fixed sample shortage document, which is discarded.
	 */
	public static void main(String[] args) {
		recorShortage();
		String getShipmentList = "<Shipment ApplicationID='STORE' AssignedToUserId='1001' "
				+ "BackOrderRemovedQuantity='Y' CancelShipmentOnZeroTotalQuantity='Y' "
				+ "DisplayLocalizedFieldInLocale='en_US_EDT' DocumentType='0006' "
				+ "EnterpriseCode='Acme' ExtnProcess='PACK' ExtnShortageReasonCode='PA02' "
				+ "ShipmentKey='' ShortageReason='PA02' ShipmentLineKey=''> <ShipmentLines> "
				+ "<ShipmentLine DisplayShortQty='1' ExtnQuantity='4' ExtnShortageQty='1' OriginalQuantity='5' "
				+ "Quantity='5' ShipmentLineKey='20180314153558582430'/> </ShipmentLines> "
				+ "<Order OrderHeaderKey='2334' ItemID='01_41001'/> </Shipment>";
		YFCDocument.getDocumentFor(getShipmentList).getDocument();
	}

	/**
	 * Offline form of the order-and-item shortage path. It formats a header from literal values,
	 * reads a saved getShipmentListForOrder output from a local file, applies the same
	 * ready-for-packing XPath, and prints the results.
	 */
	private static void recorShortage() {
		String changeShipmentHeaderInputTemplate = "<Shipment ApplicationID='%s' AssignedToUserId='%s' "
				+ "BackOrderRemovedQuantity='%s' CancelShipmentOnZeroTotalQuantity='%s' "
				+ "DisplayLocalizedFieldInLocale='%s' DocumentType='%s' EnterpriseCode='%s' "
				+ "ExtnProcess='%s' ExtnShortageReasonCode='%s' ShortageReason='%s'/>";
		String applicationID = "app";
		String assignedToUserId = "uesr";
		String backOrderRemovedQuantity = "remocie";
		String cancelShipmentOnZeroTotalQuantity = "y";
		String displayLocalizedFieldInLocale = "GB";
		String documentType = "0006";
		String enterpriseCode = "Acme";
		String extnProcess = "PACK";
		String extnShortageReasonCode = "2";
		String shortageReason = "PS";
		@SuppressWarnings("unused")
		String shipmenKey = null;
		String shipmentLineKey = null;
		String changeShipmentHeaderInputXML = String.format(changeShipmentHeaderInputTemplate, applicationID,
				assignedToUserId, backOrderRemovedQuantity, cancelShipmentOnZeroTotalQuantity,
				displayLocalizedFieldInLocale, documentType, enterpriseCode, extnProcess, extnShortageReasonCode,
				shortageReason);
		Document changeShipmentHeaderInput = YFCDocument.getDocumentFor(changeShipmentHeaderInputXML).getDocument();
		String itemID = "02_41001";
		// The file path is fixed, so this only runs on a machine that has that file.
		File getShipmentListForOrderOutput = new File("D:\\shipmentOrder.txt");
		Document shipmentOrderList = YFCDocument.getDocumentFor(getShipmentListForOrderOutput).getDocument();
		Element originalShipmentLine = (Element) GeneralUtils.extractNode(shipmentOrderList,
				"/ShipmentList/Shipment/Status[@Status='" + TOShipmentStatusEnum.READY_FOR_PACKING.getStatusCode()
				+ "']/../ShipmentLines/ShipmentLine[@Quantity > 0 and @ItemID='" + itemID + "']");
		if (originalShipmentLine != null) {
			System.out.println("Input File " + YFCDocument.getNodeFor(originalShipmentLine));
			LOGGER.verbose("Display the Old Shipment Line, cancel one qty :" + YFCDocument.getNodeFor(originalShipmentLine));
		} else {
			System.out.println(YFCDocument.getNodeFor((Element) GeneralUtils.extractNode(shipmentOrderList,
					"/ShipmentList/Shipment/Status[@Status='" + TOShipmentStatusEnum.READY_FOR_PACKING.getStatusCode()
					+ "']/../ShipmentLines/ShipmentLine[@Quantity > 0 and @ItemID ='" + itemID + "']")));
		}

		if (LOGGER.isVerboseEnabled()) {
			System.out.println("Input File " + YFCDocument.getNodeFor(originalShipmentLine));
			if (originalShipmentLine != null) {
				System.out.println("Input File " + YFCDocument.getNodeFor(originalShipmentLine));
				LOGGER.verbose("Display the Old Shipment Line, cancel one qty :" + YFCDocument.getNodeFor(originalShipmentLine));
			}
		}

		if (originalShipmentLine != null) {
			String shortageqty = originalShipmentLine.getAttribute("ShortageQty");
			@SuppressWarnings("unused")
			String originalQty = originalShipmentLine.getAttribute("OriginalQuantity");
			String qty = originalShipmentLine.getAttribute("Quantity");
			@SuppressWarnings("unused")
			String sItemID = originalShipmentLine.getAttribute("ItemID");

			shipmentLineKey = originalShipmentLine.getAttribute("ShipmentLineKey");
			shipmenKey = originalShipmentLine.getAttribute("ShipmentKey");

			// Uses integer conversion and adds and subtracts one unit like the live path, but the
			// results are not written to the document built below.
			int displayShortageQty = GeneralUtils.convertToInt(shortageqty) + 1;
			int quantity = GeneralUtils.convertToInt(qty) - 1;

			Element headElem = changeShipmentHeaderInput.getDocumentElement();
			Element shipmentLinesElm = changeShipmentHeaderInput.createElement("ShipmentLines");
			System.out.println(shipmentLinesElm.toString());

			System.out.println("Org " + shipmentLinesElm);
			Element shipmentLineElement = changeShipmentHeaderInput.createElement("ShipmentLine");
			shipmentLineElement.setAttribute("asd", "ads");
			System.out.println(GeneralUtils.convertDocToString(changeShipmentHeaderInput));
			shipmentLinesElm.appendChild(shipmentLineElement);
			headElem.appendChild(shipmentLinesElm);

			System.out.println(GeneralUtils.convertDocToString(changeShipmentHeaderInput));
		}

	}

	/**
	 * Offline form of transferContainerDetails and moveShipmentQuantityToNewShipment. It matches
	 * by OrderLineKey instead of ItemID, reads saved outputs from local files, and prints the
	 * change inputs it would send instead of calling any API.
	 */
	private static void testTOConsolidate() {
		String inputString = "<Shipment ShipmentKey='20180315054554584337' ShipmentNo='100000640' MergeShipment='N'>"
				+ " \t<Transfer OrderNo='Y100004450' OrderHeaderKey='20180314132332581661' OrderLineKey='20180314132332581659' PrimeLineNo='1' SubLineNo='1' ItemID='02_41001'/>"
				+ " </Shipment>";
		Document input = YFCDocument.getDocumentFor(inputString).getDocument();
		File getShipmentListForOrderOutput = new File("D:\\VMShareFolder\\mockXML\\getShipmentListForOrder.txt");
		Document shipmentsListOutput = YFCDocument.getDocumentFor(getShipmentListForOrderOutput).getDocument();
		File currentShipmentDetailsOuptut = new File("D:\\VMShareFolder\\mockXML\\currenShipmetnDetails.txt");
		Document currentShipment = YFCDocument.getDocumentFor(currentShipmentDetailsOuptut).getDocument();
		System.out.println("ibput" + GeneralUtils.convertDocToString(input));
		System.out.println("fasd" + GeneralUtils.convertDocToString(input));
		@SuppressWarnings("unused")
		String orderHeaderKey = GeneralUtils.extractAttribute(input, "/Shipment/Transfer/@OrderHeaderKey");
		String orderLineKey = GeneralUtils.extractAttribute(input, "/Shipment/Transfer/@OrderLineKey");
		@SuppressWarnings("unused")
		String itemID = GeneralUtils.extractAttribute(input, "/Shipment/Transfer/@ItemID");
		String shipmentKey = GeneralUtils.extractAttribute(input, "/Shipment/@ShipmentKey");
		@SuppressWarnings("unused")
		String shipmentNo = GeneralUtils.extractAttribute(input, "/Shipment/@ShipmentNo");
		@SuppressWarnings("unused")
		String mergeShipment = GeneralUtils.extractAttribute(input, "/Shipment/@MergeShipment");

		// Same source, current and donor selections as the live method, keyed on OrderLineKey.
		Element originalShipmentLine = (Element) GeneralUtils.extractNode(shipmentsListOutput,
				"/ShipmentList/Shipment/Status[@Status='" + TOShipmentStatusEnum.READY_FOR_PACKING.getStatusCode()
				+ "']/../Extn[not(@Merge ='Y')]/../ShipmentLines/ShipmentLine[@Quantity > 0 and @OrderLineKey='"
				+ orderLineKey + "']");
		Element currentUserShipmentLine = (Element) GeneralUtils.extractNode(shipmentsListOutput,
				"/ShipmentList/Shipment/Status[@Status = '" + TOShipmentStatusEnum.SHIPMENT_BEING_PACKED.getStatusCode()
				+ "']/../Extn[@Merge ='Y' and (@CarrierName='' or not(@CarrierName))]/../ShipmentLines/ShipmentLine[@ShipmentKey = '"
				+ shipmentKey + "' and @OrderLineKey='" + orderLineKey + "']");
		Element otherUsersShipmentLine = (Element) GeneralUtils.extractNode(shipmentsListOutput,
				"/ShipmentList/Shipment/Status[@Status = '" + TOShipmentStatusEnum.SHIPMENT_BEING_PACKED.getStatusCode()
				+ "']/../Extn[@Merge ='Y' and (@CarrierName='' or not(@CarrierName))]/../ShipmentLines/ShipmentLine[not(@ShipmentKey = '"
				+ shipmentKey + "')and @OrderLineKey='" + orderLineKey + "']");

		System.out.println("Original shipemtn" + YFCDocument.getNodeFor(originalShipmentLine));
		String tOrder = originalShipmentLine.getAttribute(AttributeNamesEnum.OrderNo.name());
		String tPrimeLineNo = originalShipmentLine.getAttribute(AttributeNamesEnum.PrimeLineNo.name());
		String tQuantity = originalShipmentLine.getAttribute(AttributeNamesEnum.Quantity.name());
		String tReleaseNo = originalShipmentLine.getAttribute(AttributeNamesEnum.ReleaseNo.name());
		String tShipmentLineKey = originalShipmentLine.getAttribute(AttributeNamesEnum.ShipmentLineKey.name());
		String tSubLineNo = originalShipmentLine.getAttribute(AttributeNamesEnum.SubLineNo.name());
		String tUnitOfMeasure = originalShipmentLine.getAttribute(AttributeNamesEnum.UnitOfMeasure.name());
		String tBackroomPickedQuantity = originalShipmentLine
				.getAttribute(AttributeNamesEnum.BackroomPickedQuantity.name());
		String tItemID = originalShipmentLine.getAttribute(AttributeNamesEnum.ItemID.name());
		String tOrderLineKey = originalShipmentLine.getAttribute(AttributeNamesEnum.OrderLineKey.name());
		int changetQuantity = GeneralUtils.convertFloatToInt(tQuantity) - 1;

		System.out.println("shipment Element " + YFCDocument.getNodeFor(originalShipmentLine));

		String tShipmentKey = originalShipmentLine.getAttribute(AttributeNamesEnum.ShipmentKey.name());
		String tShipmentNo = GeneralUtils.extractAttribute(originalShipmentLine, "../../@ShipmentNo");
		String empty = "";
		Element tContainerDetail = (Element) GeneralUtils.extractNode(originalShipmentLine,
				"../../Containers/Container/ContainerDetails/ContainerDetail[@ShipmentLineKey = '" + tShipmentLineKey
						+ "']");

		if (tContainerDetail != null) {

			String tContainerNo = GeneralUtils.extractAttribute(tContainerDetail, "../../@ContainerNo");
			String changeNewshipmentContainerInputXML = String.format(CHANGE_NEW_SHIPMENT_CONTAINER, empty,
					tShipmentKey, empty, tShipmentNo, tContainerNo, changetQuantity, changetQuantity, tShipmentKey,
					tShipmentLineKey);
			System.out.println(" change Shipmetn CHANGE_NEW_SHIPMENT_CONTAINER Input : "
					+ changeNewshipmentContainerInputXML);
			String changeOldShipmentInputXML = String.format(CHANGE_OLD_SHIPMENT, tShipmentKey, tShipmentNo, tOrder,
					tPrimeLineNo, changetQuantity, tReleaseNo, tShipmentLineKey, tSubLineNo);

			System.out.println(" change Shipmetn CHANGE_OLD_SHIPMENT Input : " + changeOldShipmentInputXML);
		} else {
			String changeOldShipmentInputXML = String.format(CHANGE_OLD_SHIPMENT, tShipmentKey, tShipmentNo, tOrder,
					tPrimeLineNo, changetQuantity, tReleaseNo, tShipmentLineKey, tSubLineNo);
			System.out.println(" change Shipmetn CHANGE_OLD_SHIPMENT Input : " + changeOldShipmentInputXML);

			if (LOGGER.isVerboseEnabled()) {
				LOGGER.verbose("Remove Shipment From Old Shipment Input" + changeOldShipmentInputXML);
			}

		}

		// Here the container number is read from the current user's line, climbing two levels to
		// its shipment, rather than from the current-shipment document.
		String ncurrentShipmentContainer = GeneralUtils.extractAttribute(currentUserShipmentLine,
				"../../Containers/Container/@ContainerNo");
		String nSellerOrganizationCode = GeneralUtils.extractAttribute(currentShipment,
				"Shipments/Shipment/@SellerOrganizationCode");
		String nEnterpriseCode = GeneralUtils.extractAttribute(currentShipment, "Shipments/Shipment/@EnterpriseCode");
		String nShipmentNo = GeneralUtils.extractAttribute(currentShipment, "Shipments/Shipment/@ShipmentNo");
		String nShipmentKey = GeneralUtils.extractAttribute(currentShipment, "Shipments/Shipment/@ShipmentKey");
		String nDocumentType = GeneralUtils.extractAttribute(currentShipment, "Shipments/Shipment/@DocumentType");
		Document changeNewshipmentContainerOutput = null;
		if (currentUserShipmentLine != null) {
			String currenLineQty = currentUserShipmentLine.getAttribute(AttributeNamesEnum.Quantity.name());
			int changetCurrentQuantity = GeneralUtils.convertFloatToInt(currenLineQty) + 1;
			String changeNewshipmentInputXML = String.format(CHANGE_NEW_SHIPMENT, nSellerOrganizationCode, nShipmentKey,
					nEnterpriseCode, nShipmentNo, tBackroomPickedQuantity, nDocumentType, tItemID, tOrder,
					changetCurrentQuantity, tReleaseNo, tOrderLineKey, tUnitOfMeasure);
			System.out.println("cahgen new Shipmetn " + changeNewshipmentInputXML);
			String currentShipmentLineKey = currentUserShipmentLine
					.getAttribute(AttributeNamesEnum.ShipmentLineKey.name());
			String changeNewshipmentContainerInputXML = String.format(CHANGE_NEW_SHIPMENT_CONTAINER,
					nSellerOrganizationCode, nShipmentKey, nEnterpriseCode, nShipmentNo, ncurrentShipmentContainer,
					changetCurrentQuantity, changetCurrentQuantity, nShipmentKey, currentShipmentLineKey);
			System.out.println("cahgen new Shipmetn container  " + changeNewshipmentContainerInputXML);

		} else {
			int newQuantity = 1;
			String changeNewshipmentInputXML = String.format(CHANGE_NEW_SHIPMENT, nSellerOrganizationCode, nShipmentKey,
					nEnterpriseCode, nShipmentNo, tBackroomPickedQuantity, nDocumentType, tItemID, tOrder, newQuantity,
					tReleaseNo, tOrderLineKey, tUnitOfMeasure);
			System.out.println("cahgen new CHANGE_NEW_SHIPMENTr  " + changeNewshipmentInputXML);
			Node addShipmentLineOutput = null;
			String currentShipmentLineKey = GeneralUtils.extractAttribute(addShipmentLineOutput,
					"/Shipment/ShipmentLines/ShipmentLine[@OrderLineKey='" + tOrderLineKey + "']/@ShipmentLineKey");

			if (LOGGER.isVerboseEnabled()) {
				LOGGER.verbose("Add ShipmetLine to current Shpment Input  " + changeNewshipmentInputXML);
			}
			// When the container number is not a valid string it prints the container input as is.
			// Otherwise it clears the number and also builds and prints a ready-for-packing status
			// input.
			if (!GeneralUtils.isValidString(ncurrentShipmentContainer)) {
				String changeNewshipmentContainerInputXML = String.format(CHANGE_NEW_SHIPMENT_CONTAINER,
						nSellerOrganizationCode, nShipmentKey, nEnterpriseCode, nShipmentNo, ncurrentShipmentContainer,
						newQuantity, newQuantity, nShipmentKey, currentShipmentLineKey);
				System.out.println("cahgen new CHANGE_NEW_SHIPMENT_CONTAINER  " + changeNewshipmentContainerInputXML);
			} else {
				ncurrentShipmentContainer = "";
				String changeNewshipmentContainerInputXML = String.format(CHANGE_NEW_SHIPMENT_CONTAINER,
						nSellerOrganizationCode, nShipmentKey, nEnterpriseCode, nShipmentNo, ncurrentShipmentContainer,
						newQuantity, newQuantity, nShipmentKey, currentShipmentLineKey);
				System.out.println("cahgen new CHANGE_NEW_SHIPMENT_CONTAINER  " + changeNewshipmentContainerInputXML);

				String newShipmentShipNode = GeneralUtils.extractAttribute(changeNewshipmentContainerOutput,
						"Shipment/@ShipNode");
				String changeShipmentStatusInputXML = String.format(CHANGE_SHIPMENT_STATUS_INPUT, "",
						TOShipmentStatusEnum.READY_FOR_PACKING.getStatusCode(), newShipmentShipNode,
						nSellerOrganizationCode, nShipmentNo, TransactionIdEnum.RECORD_BACKROOM_PICK_TO_TXN.getTxnId());
				YFCDocument.getDocumentFor(changeShipmentStatusInputXML).getDocument();

				LOGGER.info("Performing autopick for ShipmentNo (" + nShipmentNo
						+ ") - calling ChangeShipmentStatus to move the status to Ready for Packing ("
						+ TOShipmentStatusEnum.READY_FOR_PACKING.name() + ").");
				System.out.println("cahgen new Status   " + changeShipmentStatusInputXML);
			}

		}
		if (LOGGER.isVerboseEnabled()) {
			LOGGER.verbose("Change Current Shipmetn Output "
					+ GeneralUtils.convertDocToString(changeNewshipmentContainerOutput));
		}
	}

	/**
	 * Offline form of transferOrderReadyToConsolidate: the same appendChild regrouping on a saved
	 * file, printed.
	 */
	private static void testTODetails() {
		File file = new File("D:\\VMShareFolder\\mockXML\\shipmentDetails.xml");
		Document shipmentsListOutput = YFCDocument.getDocumentFor(file).getDocument();

		NodeList shipmentLine = GeneralUtils.extractNodes(shipmentsListOutput,
				"/Shipments/Shipment/ShipmentLines/ShipmentLine");
		Element shipmentData = (Element) GeneralUtils.extractNode(shipmentsListOutput,
				"/Shipments/Shipment/ShipmentLines");
		for (int i = 0; i < shipmentLine.getLength(); i++) {
			Element shipmentLineElement = (Element) shipmentLine.item(i);
			shipmentData.appendChild(shipmentLineElement);
		}
		System.out.println(GeneralUtils.convertDocToString(shipmentsListOutput));

	}

	/**
	 * Evaluates two status comparisons on saved order and order-line lists and prints the results.
	 */
	private static void testOrderListStatus() {
		File file = new File("C:\\GSOT\\Acme\\poc\\getOrderListShipped.txt");
		Document input = YFCDocument.getDocumentFor(file).getDocument();
		System.out.println("Input:" + GeneralUtils.convertDocToString(input));
		// In XPath 1.0, a relational comparison between an attribute node-set and a string literal
		// compares them as numbers, and it is true if any matching node satisfies it.
		boolean test = GeneralUtils.evaluateBoolean(input, "/OrderList/Order/@MinOrderStatus >= '3700'");
		System.out.println("result:" + test);

		file = new File("C:\\GSOT\\Acme\\implementation\\xmls\\getOrderLineListForRelatedLineStatus.txt");
		Document getOrderLineListOutput = YFCDocument.getDocumentFor(file).getDocument();
		boolean relatedLinesPendingRelease = GeneralUtils.evaluateBoolean(getOrderLineListOutput,
				"/OrderLineList/OrderLine/@MinLineStatus < '" + SOStatusEnum.RELEASED.getStatusCode() + "'");
		System.out.println("result min line status:" + relatedLinesPendingRelease);
	}

	/**
	 * Offline counting variant that annotates the given document in place. It adds
	 * ExtnDistinctOrdersCount and one Order element per distinct order number with the summed line
	 * Quantity, and prints intermediate values.
	 */
	private static Document getTransferShipmentsToPack(Document shipmentsInPackingStage) {
		LOGGER.beginTimer("getTransferShipmentsToPack");

		GeneralUtils.removeMatchingLines(shipmentsInPackingStage,
				"/Shipments/Shipment/ShipmentLines/ShipmentLine[@Quantity < 1]");
		NodeList orderNos = GeneralUtils.extractNodes(shipmentsInPackingStage,
				"/Shipments/Shipment/ShipmentLines/ShipmentLine/@OrderNo");
		// With no order numbers left after zero-quantity lines are removed, the document is
		// returned without ExtnDistinctOrdersCount.
		if (orderNos == null || orderNos.getLength() == 0) {
			return shipmentsInPackingStage;
		}
		Set<String> distinctOrders = new HashSet<String>();
		for (int i = 0; i < orderNos.getLength(); i++) {
			System.out.println("Order NO  " + orderNos.item(i).getNodeValue());
			distinctOrders.add(orderNos.item(i).getNodeValue());
		}
		Element shipmentsToPack = shipmentsInPackingStage.getDocumentElement();
		shipmentsToPack.setAttribute("ExtnDistinctOrdersCount", String.valueOf(distinctOrders.size()));

		// For each distinct Order Number, sum quantity and assign to new Order element within Shipments as children
		Iterator<String> distingOrder = distinctOrders.iterator();
		while (distingOrder.hasNext()) {
			System.out.println(distingOrder.next() + " Nuber");
		}
		for (String distingOrde : distinctOrders) {
			// The two XPath sums are only printed. The total is computed again below by rounding
			// each line.
			String totalQuantity = GeneralUtils.extractAttribute(shipmentsInPackingStage,
					"sum(/Shipments/Shipment/ShipmentLines/ShipmentLine[@OrderNo='" + distingOrde + "']/@Quantity)");
			String containerizedQuantity = GeneralUtils.extractAttribute(shipmentsInPackingStage,
					"sum(/Shipments/Shipment/Containers/Container[@TrackingNo !='']/ContainerDetails/ContainerDetail/ShipmentLine[@OrderNo='"
							+ distingOrde + "']/../@Quantity)");
			System.out.println("OrderNo:" + distingOrde + ":Quantity:" + totalQuantity + ":Packed:"
					+ containerizedQuantity);
			String number = distingOrde;
			Document order = GeneralUtils.createDocument("Order");
			Element orderElement = order.getDocumentElement();
			NodeList orderDetails = GeneralUtils.extractNodes(shipmentsInPackingStage,
					"/Shipments/Shipment/ShipmentLines/ShipmentLine[@OrderNo='" + number + "']");

			int quantity = 0;
			for (int i = 0; i < orderDetails.getLength(); i++) {
				Element shipmentLine = (Element) orderDetails.item(i);

				String qty = shipmentLine.getAttribute("Quantity");

				// Each line quantity is rounded before summing. For example, '2.00' and '1.60'
				// give 2 + 2 = 4. An empty Quantity makes Float.valueOf throw
				// NumberFormatException.
				quantity = quantity + Math.round(Float.valueOf(qty));
			}
			orderElement.setAttribute("OrderNo", number);
			orderElement.setAttribute("Quantity", Integer.toString(quantity));

			Element orderDataClonedElement = (Element) orderElement.cloneNode(true);

			Element shipmentData = (Element) GeneralUtils.extractNode(shipmentsInPackingStage, "/Shipments");

			// The Order element belongs to a separate document, so it is imported into
			// shipmentsInPackingStage before it is appended under Shipments.
			shipmentData.appendChild(shipmentsInPackingStage.importNode(orderDataClonedElement, true));

		}
		System.out.println(GeneralUtils.convertDocToString(shipmentsInPackingStage));
		NodeList trackingDetails = GeneralUtils.extractNodes(shipmentsInPackingStage,
				"/Shipments/Shipment/Containers/Container");
		// getAttribute returns an empty string rather than null for a missing TrackingNo, so the
		// inner branch runs for every container and reads each appended Order's OrderNo without
		// changing anything.
		for (int i = 0; i < trackingDetails.getLength(); i++) {
			Element containerLine = (Element) trackingDetails.item(i);
			String trackingNo = containerLine.getAttribute("TrackingNo");
			System.out.println(trackingNo);
			if (trackingNo != null) {
				NodeList orderDeta = GeneralUtils.extractNodes(shipmentsInPackingStage, "/Shipments/Order");
				for (int j = 0; j < orderDeta.getLength(); j++) {
					Element orderEle = (Element) orderDeta.item(j);
					orderEle.getAttribute("OrderNo");
				}
			}

		}

		if (LOGGER.isVerboseEnabled()) {
			LOGGER.verbose("Output from getTransferShipmentsToPack: "
					+ GeneralUtils.convertDocToString(shipmentsInPackingStage));
		}
		LOGGER.endTimer("getTransferShipmentsToPack");

		return shipmentsInPackingStage;
	}

}
