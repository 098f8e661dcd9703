/*
 * Cancels matching quantities on transfer orders chained from a sales order when a change to that
 * order carries a cancellation reason code. beforeChangeOrder passes the input to
 * handleTOCancellation. That method acts only when the input's ModificationReasonCode is one of
 * the enterprise's cancellation reason codes; it then lists the transfer orders chained from the
 * order whose max status is not cancelled and processes each in turn. For each eligible transfer
 * order, the shipments still in a cancellable status are reduced or cancelled first, through
 * changeShipment or a multiApi batch. The transfer order lines are then reduced through
 * changeOrder. Quantities come from the sales lines being cancelled, capped at each transfer line
 * and shipment line quantity.
 */
package com.zenvenia.om.ue;

import static com.zenvenia.om.common.enums.AttributeNamesEnum.*;

import com.zenvenia.om.api.AbstractCustomAPI;
import com.zenvenia.om.api.CommonCodeAPIUtils;
import com.zenvenia.om.common.GeneralUtils;
import com.zenvenia.om.common.MultiAPIBuilder;
import com.zenvenia.om.common.enums.CallAPIEnum;
import com.zenvenia.om.common.enums.LiteralValuesEnum;
import com.zenvenia.om.common.enums.SOShipmentStatusEnum;
import com.zenvenia.om.common.enums.SOStatusEnum;
import com.sterlingcommerce.baseutil.SCXmlUtil;
import com.yantra.yfc.dom.YFCDocument;
import com.yantra.yfc.log.YFCLogCategory;
import com.yantra.yfs.japi.YFSEnvironment;
import com.yantra.yfs.japi.ue.YFSBeforeChangeOrderUE;

import java.util.List;

import org.apache.commons.lang3.math.NumberUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Implements the before-change-order user exit; all order and shipment reads and writes go through
 * invokeAPI calls.
 */
public class BeforeChangeOrderUEImpl extends AbstractCustomAPI implements
		YFSBeforeChangeOrderUE {

	private static final YFCLogCategory LOGGER = YFCLogCategory
			.instance(BeforeChangeOrderUEImpl.class);

	/**
	 * Keyed by OrderHeaderKey only; the placeholder takes the header key read from the change
	 * input.
	 */
	private static final String GET_ORDER_LIST_INPUT_TEMPLATE = "<Order OrderHeaderKey='%s'/>";

	/**
	 * Output template shared by the sales order lookup and the transfer order lookup. Each line
	 * keeps ChainedFromOrderLineKey and MaxLineStatus, which the later XPath filters and the
	 * sales-to-transfer line matching depend on.
	 */
	private static final String GET_ORDER_LIST_OUTPUT_TEMPLATE = "<OrderList>" + "<Order DocumentType='' EnterpriseCode='' "
			+ "OrderNo='' OrderHeaderKey='' MaxOrderStatus=''>" + "<OrderLines>"
			+ "<OrderLine PrimeLineNo='' OrderedQty='' MaxLineStatus='' OrderLineKey='' ChainedFromOrderLineKey=''/>"
			+ "</OrderLines>" + "</Order>" + "</OrderList>";

	/**
	 * Parsed once when the class loads; this same Document instance is passed to every
	 * getOrderList call.
	 */
	private static final Document GET_ORDER_LIST_OUTPUT_TEMPLATE_DOC = YFCDocument
			.getDocumentFor(GET_ORDER_LIST_OUTPUT_TEMPLATE).getDocument();

	/**
	 * DocumentType is fixed here; the first placeholder is the enterprise code and the second is
	 * the sales order header key that transfer order lines are chained from.
	 */
	private static final String GET_TO_ORDER_LIST_INPUT_TEMPLATE = "<Order DocumentType='0006' EnterpriseCode='%s'>" +
			"<OrderLine ChainedFromOrderHeaderKey='%s'/></Order>";

	private static final String GET_ORDER_DETAILS_INPUT_TEMPLATE = "<Order OrderHeaderKey='%s'/>";

	/**
	 * Lines carry ChainedFromOrderLineKey and MaxLineStatus so prepareChangeOrderDocument can pick
	 * the non-cancelled transfer line chained from each sales line.
	 */
	private static final String GET_ORDER_DETAILS_OUTPUT_TEMPLATE = "<Order OrderHeaderKey=''>" + "<OrderLines>"
			+ "<OrderLine OrderLineKey='' OrderedQty='' PrimeLineNo='' ChainedFromOrderLineKey='' MaxLineStatus=''/>"
			+ "</OrderLines>" + "</Order>";

	private static final Document GET_ORDER_DETAILS_OUTPUT_TEMPLATE_DOC = YFCDocument
			.getDocumentFor(GET_ORDER_DETAILS_OUTPUT_TEMPLATE).getDocument();

	/**
	 * Placeholders in order: document type, enterprise code, order number, matching the argument
	 * order used in getExistingShipments.
	 */
	private static final String GET_SHIPMENT_LIST_FOR_ORDER_INPUT_WITH_ORDER_NO = "<Order DocumentType='%s' EnterpriseCode='%s' OrderNo='%s' />";

	/**
	 * Each shipment keeps Status for the cancellability checks, and each line keeps OrderLineKey
	 * and Quantity for matching and quantity math. These line attributes are later copied into the
	 * changeShipment input.
	 */
	private static final String GET_SHIPMENT_LIST_FOR_ORDER_OUTPUT_TEMPLATE_XML = "<ShipmentList>" 
			+ "<Shipment DeliveryMethod='' EnterpriseCode='' SellerOrganizationCode='' ShipmentNo='' ShipmentKey='' Status=''>" + "<ShipmentLines>"
			+ "<ShipmentLine DocumentType='' OrderHeaderKey='' OrderLineKey='' ShipmentKey='' "
			+ "ShipmentLineKey='' ItemID='' OrderNo='' PrimeLineNo='' Quantity='' ReleaseNo='' ShipmentLineNo='' "
			+ "ShipmentSubLineNo='' ShortageQty='' SubLineNo='' UnitOfMeasure=''/>" + "</ShipmentLines>" + "</Shipment>"
			+ "</ShipmentList>";

	public static final Document GET_SHIPMENT_LIST_FOR_ORDER_OUTPUT_TEMPLATE = YFCDocument
			.getDocumentFor(GET_SHIPMENT_LIST_FOR_ORDER_OUTPUT_TEMPLATE_XML).getDocument();

	/**
	 * Starting point for every changeShipment call: ShipmentKey and ShipmentLines are filled in
	 * per shipment. The Action attribute is replaced with CANCEL when the whole shipment goes.
	 */
	private static final String BASIC_CHANGE_SHIPMENT_INPUT = "<Shipment Action='Modify' CancelRemovedQuantity='Y'>" +
			"<ShipmentLines></ShipmentLines></Shipment>";

	/**
	 * Starting point for every transfer order changeOrder call; OrderHeaderKey,
	 * ModificationReasonCode and the OrderLine children are added in prepareChangeOrderDocument.
	 */
	private static final String BASIC_CHANGE_ORDER_INPUT = "<Order IgnoreOrdering='Y'>" + "<OrderLines/>"
			+ "</Order>";

	// Maximum order status eligible for cancellation
	private final static double INCLUDED_IN_SHIPMENT_STATUS = NumberUtils.toDouble(SOStatusEnum.INCLUDED_IN_SHIPMENT
			.getStatusCode());

	/**
	 * Held as an int so it can be formatted with %d into XPath predicates; NumberUtils.toInt
	 * yields 0 when the status code is not an integer.
	 */
	private final static int CANCELLED_STATUS = NumberUtils.toInt(SOStatusEnum.CANCELLED.getStatusCode());

	// Minimum shipment status which is not cancellable
	private final double MIN_NON_CANCELLABLE_SHIPMENT_STATUS = NumberUtils.toDouble(GeneralUtils
			.parseStatusValue(SOShipmentStatusEnum.READY_FOR_CUSTOMER.getStatusCode()));

	/**
	 * Returns the same Document reference it received; any transfer order changes are made through
	 * separate API calls inside handleTOCancellation.
	 */
	@Override
	public Document beforeChangeOrder(YFSEnvironment yfsEnvironment, Document document) {

		handleTOCancellation(yfsEnvironment, document);

		return document;
	}
    
    /**
     * Runs in a fixed order: read the stored sales order, check the reason code, decide full or
     * partial cancellation, then walk the transfer orders. Nothing is changed when the reason code
     * is not a cancellation code for the enterprise or when no non-cancelled transfer orders are
     * found.
     */
    public void handleTOCancellation(YFSEnvironment env, Document orderInput) {

        // The guard avoids serializing the whole input document when verbose logging is off.
        if (LOGGER.isVerboseEnabled()) {
            LOGGER.verbose(String.format("handleTOCancellation message: %s",
            GeneralUtils.convertDocToString(orderInput)));
        }

        String orderHeaderKey = GeneralUtils.extractAttribute(orderInput, "/Order/@OrderHeaderKey");

        // The reason code decides whether any cancellation happens at all, and it is copied onto
        // each transfer order changeOrder call.
        String modificationReasonCode = GeneralUtils.extractAttribute(orderInput, "/Order/@ModificationReasonCode");
        // 1st invoke getOrderList to get the current order and to verify whether it qualifies for cancellation
        String getSalesOrderInput = String.format(GET_ORDER_LIST_INPUT_TEMPLATE, orderHeaderKey);

        Document getSalesOrderListOutput = invokeAPI(env, CallAPIEnum.getOrderList.name(),
            YFCDocument.getDocumentFor(getSalesOrderInput).getDocument(), GET_ORDER_LIST_OUTPUT_TEMPLATE_DOC);

        // The enterprise code comes from the stored order, not the change input, and drives both
        // the reason code lookup and the transfer order search.
        String enterpriseCode = GeneralUtils.extractAttribute(getSalesOrderListOutput, "/OrderList/Order/@EnterpriseCode");
        if(isOrderCancellation(env, modificationReasonCode, enterpriseCode))
        {
             // Computed once against the stored sales order and reused for every transfer order
             // below; when true, every new transfer line and shipment line quantity is forced to
             // 0.00.
             boolean isFullOrderCancellation = isFullOrderCancellation(orderInput, (Element) GeneralUtils.extractNode(
                    getSalesOrderListOutput, "/OrderList/Order"));

            // get transfer orders of the current enterprise chained from the current order
            String getTransferOrderInput = String
                    .format(GET_TO_ORDER_LIST_INPUT_TEMPLATE, enterpriseCode, orderHeaderKey);
            // Uses the same output template as the sales order lookup, so each transfer line
            // carries ChainedFromOrderLineKey for matching back to sales lines.
            Document getTransferOrderListOutput = invokeAPI(env, CallAPIEnum.getOrderList.name(),
                    YFCDocument.getDocumentFor(getTransferOrderInput).getDocument(), GET_ORDER_LIST_OUTPUT_TEMPLATE_DOC);
    
            // check wether there are not cancelled transfer orders
            NodeList transferOrders = GeneralUtils.extractNodes(getTransferOrderListOutput,
                    String.format("/OrderList/Order[@MaxOrderStatus!='%d']", CANCELLED_STATUS));
            if (GeneralUtils.isValidNodeList(transferOrders)) {

                // Built once and shared by all transfer orders in the loop; a whole-order CANCEL
                // yields the stored lines with QuantityToCancel filled in, while other actions
                // yield the input's own lines.
                NodeList currentOrderLines = getCurrentOrderLines(orderInput, getSalesOrderListOutput);

                for (int i = 0; i < transferOrders.getLength(); i++) {
                    Element transferOrder = (Element) transferOrders.item(i);

                    // remove cancelled transfer order lines from input
                    GeneralUtils.removeMatchingLines(transferOrder, String.format(
                            "./OrderLines/OrderLine[@MaxLineStatus='%d']", CANCELLED_STATUS));

                    // transferOrder is passed after the removal above, so the
                    // ChainedFromOrderLineKey lookups in prepareChangeShipmentDocument run against
                    // the remaining lines.
                    cancelTransferOrder(env, currentOrderLines, enterpriseCode, modificationReasonCode,
                            isFullOrderCancellation, transferOrder);
                }
            }

        }
    }
    
    /**
     * Yields the sales lines that drive the cancellation quantities. For Action CANCEL, the stored
     * lines are used and each gets QuantityToCancel equal to its OrderedQty, so a line ordered at
     * 5 cancels 5; this writes into the getOrderList output document. For other actions, the input
     * lines are returned as they are, and an absent QuantityToCancel reads as an empty string that
     * later parses to zero.
     */
    private NodeList getCurrentOrderLines(Document orderInput, Document actualOrder) {
        String action = GeneralUtils.extractAttribute(orderInput, "/Order/@Action");
        if(LiteralValuesEnum.CANCEL.name().equals(action))
        {
            NodeList actualOrderLines = GeneralUtils.extractNodes(actualOrder, "/OrderList/Order/OrderLines/OrderLine");
            for (int i = 0; i < actualOrderLines.getLength(); i++) {
                Element orderLine = (Element) actualOrderLines.item(i);
                String orderedQuantity = orderLine.getAttribute(OrderedQty.name());
                orderLine.setAttribute(QuantityToCancel.name(), orderedQuantity);
            }
            return actualOrderLines;

        }

        return GeneralUtils.extractNodes(orderInput, "/Order/OrderLines/OrderLine");
    }


    /**
     * Fetches the organization's cancellation reason codes through CommonCodeAPIUtils on every
     * call and tests exact string membership of the given code.
     */
    private boolean isOrderCancellation(YFSEnvironment env, String modificationReasonCode, String organizationCode) {
        CommonCodeAPIUtils utils = new CommonCodeAPIUtils();
        List<String> cancelReasonCodes = utils.getCancellationReasonCodes(env, organizationCode);
        return cancelReasonCodes.contains(modificationReasonCode);
    }

    /**
     * Handles one transfer order: it fetches the shipments, checks eligibility, cancels shipments,
     * then issues changeOrder for the lines. The shipment document is fetched once and shared, so
     * eligibility is judged on the full list before cancelTransferOrderShipments prunes the
     * non-cancellable shipments from it.
     */
    private void cancelTransferOrder(YFSEnvironment env, NodeList currentOrderLines, String enterpriseCode,
            String modificationReasonCode, boolean isFullOrderCancellation, Element transferOrder) {
        String documentType = transferOrder.getAttribute(DocumentType.name());
        String transferOrderNo = transferOrder.getAttribute(OrderNo.name());
        String maxOrderStatus = GeneralUtils.parseStatusValue(transferOrder.getAttribute(MaxOrderStatus.name()));

        Document transferOrderShipments = getExistingShipments(env, transferOrderNo, documentType, enterpriseCode);

        // Check if TO is eligible for cancellation
        if(isOrderEligibleForCancellation(transferOrderShipments, maxOrderStatus)) {
            // Invoke getOrderDetails for current transfer order
            String transferOrderHeaderKey = transferOrder.getAttribute("OrderHeaderKey");
            // changeOrder lines are matched and filtered on this fresh result, not on the
            // transferOrder element from the list call.
            Document transferOrderDetails = invokeAPI(env, CallAPIEnum.getOrderDetails.name(), 
                    YFCDocument.getDocumentFor(String.format(GET_ORDER_DETAILS_INPUT_TEMPLATE, transferOrderHeaderKey)).
                    getDocument(), GET_ORDER_DETAILS_OUTPUT_TEMPLATE_DOC);

            // cancel transfer order shipments
            cancelTransferOrderShipments(env, currentOrderLines, transferOrder, transferOrderShipments,
                    isFullOrderCancellation);
            // Built after the shipment changes are sent; its quantities come from the sales lines,
            // capped at each transfer line's OrderedQty.
            Document changeTOInput = prepareChangeOrderDocument(transferOrderDetails, currentOrderLines,
                    modificationReasonCode, isFullOrderCancellation);
            LOGGER.info(String.format("changeOrder will be invoked with input: %s",
                    GeneralUtils.convertDocToString(changeTOInput)));
            // The result is used only for logging.
            Document cancelledTransferOrder = invokeAPI(env, CallAPIEnum.changeOrder.name(), changeTOInput);
            if (LOGGER.isVerboseEnabled()) {
                LOGGER.verbose(String.format("changeOrder result is: %s",
                        GeneralUtils.convertDocToString(cancelledTransferOrder)));
            }
        }

    }
    
    /**
     * A transfer order qualifies only when both conditions hold. First, its max status must be at
     * or below the included-in-shipment status. Second, at least one shipment must sit below the
     * minimum non-cancellable shipment status. A transfer order with no shipments in the list is
     * therefore never eligible.
     */
    private boolean isOrderEligibleForCancellation(Document transferOrderShipments, String maxOrderStatus) {
        // check that order status does not exceed Included In Shipment
        double maxOrderStatusNumber = NumberUtils.toDouble(maxOrderStatus, 1000000);
        boolean isOrderInEligibleForCancellationStatus = Double.compare(maxOrderStatusNumber,
            INCLUDED_IN_SHIPMENT_STATUS) <= 0;

        boolean hasCancellableShipments = false;
        // check if there are cancellable shipments
        NodeList shipments = GeneralUtils.extractNodes(transferOrderShipments, "/ShipmentList/Shipment");
        if (GeneralUtils.isValidNodeList(shipments)) {
            for (int i = 0; i < shipments.getLength(); i++) {
                Element shipment = (Element) shipments.item(i);
                String status = shipment.getAttribute(Status.name());
                // Unlike the order status above, an empty or unparseable shipment status parses to
                // 0.0 here.
                double statusNumber = NumberUtils.toDouble(GeneralUtils.parseStatusValue(status));

                // One cancellable shipment is enough; the loop does not stop early, but the flag
                // only ever turns true.
                if (Double.compare(statusNumber, MIN_NON_CANCELLABLE_SHIPMENT_STATUS) < 0) {
                    hasCancellableShipments = true;
                }
            }
        }

        return isOrderInEligibleForCancellationStatus && hasCancellableShipments;
    }

    /**
     * Builds changeOrder input for one transfer order, with one OrderLine per sales line that has
     * a non-cancelled transfer line chained from it; sales lines without one add nothing. Example
     * of a partial cancel: a sales line with OrderedQty 10 and QuantityToCancel 4, against a
     * transfer line of 6, gives QuantityToCancel 4 and OrderedQty 6 - 4 = 2.0.
     */
    private Document prepareChangeOrderDocument(Document transferOrderDetails, NodeList currentOrderLines,
            String modificationReasonCode, boolean isFullOrderCancellation) {

        // create changeOrder Input
        Document changeOrderDocument = YFCDocument
                .getDocumentFor(BASIC_CHANGE_ORDER_INPUT).getDocument();

        // set reason code
        GeneralUtils.modifyAttribute(changeOrderDocument, "/Order", ModificationReasonCode.name(),
                modificationReasonCode);

        // set transfer order header key
        GeneralUtils.modifyAttribute(changeOrderDocument, "/Order", OrderHeaderKey.name(),
                GeneralUtils.extractAttribute(transferOrderDetails, "/Order/@OrderHeaderKey"));

        Node orderLinesNode = GeneralUtils.extractNode(changeOrderDocument, "/Order/OrderLines");

        if (GeneralUtils.isValidNodeList(currentOrderLines)) {
            for (int i = 0; i < currentOrderLines.getLength(); i++) {
                Element orderLine = (Element) currentOrderLines.item(i);
                String orderLineKey = orderLine.getAttribute(OrderLineKey.name());
                String quantityToCancel = orderLine.getAttribute(QuantityToCancel.name());
                String orderLineQuantity = orderLine.getAttribute(OrderedQty.name());

                // retrieve transfer order order line not cancelled only
                Element transferOrderLine = (Element) GeneralUtils.extractNode(transferOrderDetails,
                        String.format("/Order/OrderLines/OrderLine[@ChainedFromOrderLineKey='%s' and "
                                + "(not(@MaxLineStatus) or @MaxLineStatus!='%s')]",
                                orderLineKey, SOStatusEnum.CANCELLED.getStatusCode()));

                // Null when no transfer line is chained from this sales line or when all such
                // lines are cancelled; the query also accepts lines that have no MaxLineStatus.
                if (transferOrderLine != null) {
                    String transferOrderLineKey = transferOrderLine.getAttribute(OrderLineKey.name());
                    String primeLineNo = transferOrderLine.getAttribute(PrimeLineNo.name());
                    String transferOrderLineQuantity = transferOrderLine.getAttribute(OrderedQty.name());

                    // Capped at the transfer line quantity: cancelling 8 against a transfer line
                    // of 6 cancels 6.
                    String currentTOLineQuantityToCancel = calculateQuantityToCancel(quantityToCancel,
                            transferOrderLineQuantity);
                    // A full order cancellation zeroes the line outright instead of deriving a
                    // remainder.
                    String newOrderedQty = isFullOrderCancellation ? "0.00" : calculateNewQuantity(orderLineQuantity,
                            transferOrderLineQuantity, currentTOLineQuantityToCancel);
                    // create OrderLine
                    Element newTOLine = changeOrderDocument.createElement("OrderLine");
                    orderLinesNode.appendChild(newTOLine);
                    newTOLine.setAttribute(OrderLineKey.name(), transferOrderLineKey);
                    newTOLine.setAttribute(PrimeLineNo.name(), primeLineNo);
                    newTOLine.setAttribute(QuantityToCancel.name(), currentTOLineQuantityToCancel);
                    newTOLine.setAttribute(OrderedQty.name(), newOrderedQty);
                }
            }
        }

        return changeOrderDocument;
    }

    /**
     * Prunes the shipments that may no longer be cancelled, editing the shared shipment document
     * in place. It then sends one changeShipment when a single shipment remains, or a multiApi
     * batch when several remain; nothing is sent when none remain.
     */
    private void cancelTransferOrderShipments(YFSEnvironment env, NodeList orderLines, Element transferOrder,
            Document transferOrderShipments, boolean isFullOrderCancellation) {

        // remove shipments that are no longer cancellable
        filterNonCancellableShipments(transferOrderShipments);

        // cancel valid shipments
        NodeList shipments = GeneralUtils.extractNodes(transferOrderShipments, "/ShipmentList/Shipment");

        if (GeneralUtils.isValidNodeList(shipments)) {
            if (shipments.getLength() > 1) {
                cancelMultipleShipments(env, orderLines, transferOrder, shipments, isFullOrderCancellation);
            } else {
                cancelSingleShipment(env, orderLines, transferOrder, shipments, isFullOrderCancellation);
            }
        }

    }

    /**
     * Removes from the document every shipment whose parsed status is at or above
     * MIN_NON_CANCELLABLE_SHIPMENT_STATUS, so the later extraction in cancelTransferOrderShipments
     * sees only the cancellable ones.
     */
    private void filterNonCancellableShipments(Document transferOrderShipments) {
        NodeList shipments = GeneralUtils.extractNodes(transferOrderShipments, "/ShipmentList/Shipment");

        if (GeneralUtils.isValidNodeList(shipments)) {
            for (int i = 0; i < shipments.getLength(); i++) {
                Element shipment = (Element) shipments.item(i);
                String shipmentKey = shipment.getAttribute(ShipmentKey.name());
                String status = shipment.getAttribute(Status.name());
                double statusNumber = NumberUtils.toDouble(GeneralUtils.parseStatusValue(status)); 

                // shipment is in non cancellable status
                if (Double.compare(statusNumber, MIN_NON_CANCELLABLE_SHIPMENT_STATUS) >= 0) {
                    // remove this shipment from document
                    SCXmlUtil.removeNode(shipment);
                    LOGGER.verbose(String.format("Shipment [%s] is not cancellable. Status is [%s]", shipmentKey,
                            status));
                }
            }
        }
    }

    /**
     * Collects one changeShipment call per shipment into a single multiApi request, so all
     * shipment changes go out in one API invocation. Each shipment is deep-cloned, and
     * prepareChangeShipmentDocument reads the copy.
     */
    private void cancelMultipleShipments(YFSEnvironment env, NodeList orderLines, Element transferOrder,
            NodeList shipments, boolean isFullOrderCancellation) {

        // create multiple APIs
        MultiAPIBuilder multiAPIBuilder = new MultiAPIBuilder();

        for (int i = 0; i < shipments.getLength(); i++) {
            Element shipment = (Element) shipments.item(i).cloneNode(true);

            Document changeShipmentInput = prepareChangeShipmentDocument(orderLines, transferOrder, shipment,
                    isFullOrderCancellation);

            multiAPIBuilder.appendAPICall(CallAPIEnum.changeShipment.name(),
                    GeneralUtils.convertDocToStringWithoutNamespace(changeShipmentInput));

        }

        // invoke changeShipment
        if (multiAPIBuilder.hasAPICalls()) {
            Document multiApiInput = multiAPIBuilder.getInputDocument();
            if (LOGGER.isVerboseEnabled()) {
                LOGGER.verbose(String.format("Input to MultiApi for TO Shipment cancellation: %s",
                        GeneralUtils.convertDocToString(multiApiInput)));
            }

            // The output is used only for logging.
            Document multiApiOutput = invokeAPI(env, CallAPIEnum.multiApi.name(), multiApiInput);
            if (LOGGER.isVerboseEnabled()) {
                LOGGER.verbose(String.format("TO Shipment cancellation MultiApi result is: %s",
                        GeneralUtils.convertDocToString(multiApiOutput)));
            }
        }

    }

    /**
     * Used when exactly one cancellable shipment remains; the shipment is read in place, not
     * cloned, and a direct changeShipment call is made.
     */
    private void cancelSingleShipment(YFSEnvironment env, NodeList orderLines, Element transferOrder,
            NodeList shipments, boolean isFullOrderCancellation) {
        Element shipment = (Element) shipments.item(0);

        Document changeShipmentInput = prepareChangeShipmentDocument(orderLines, transferOrder, shipment,
                isFullOrderCancellation);
        if (LOGGER.isVerboseEnabled()) {
            LOGGER.verbose(String.format("Input to changeShipment for TO Shipment cancellation: %s",
                    GeneralUtils.convertDocToString(changeShipmentInput)));
        }

        Document cancelShipmentOutput = invokeAPI(env, CallAPIEnum.changeShipment.name(), changeShipmentInput);
        if (LOGGER.isVerboseEnabled()) {
            LOGGER.verbose(String.format("changeShipment - TO Shipment cancellation result is: %s",
                    GeneralUtils.convertDocToString(cancelShipmentOutput)));
        }
    }

    private Document prepareChangeShipmentDocument(NodeList orderLines, Element transferOrder, Element shipment,
            boolean isFullOrderCancellation) {
        // create changeShipment Input
        Document changeShipmentDocument = YFCDocument.getDocumentFor(
                BASIC_CHANGE_SHIPMENT_INPUT).getDocument();

        GeneralUtils.modifyAttribute(changeShipmentDocument, "/Shipment", ShipmentKey.name(),
                shipment.getAttribute(ShipmentKey.name()));

        Node shipmentLinesNode = GeneralUtils.extractNode(changeShipmentDocument, "/Shipment/ShipmentLines");

        if (GeneralUtils.isValidNodeList(orderLines)) {
            for (int i = 0; i < orderLines.getLength(); i++) {
                Element orderLine = (Element) orderLines.item(i);
                String salesOrderLineKey = orderLine.getAttribute(OrderLineKey.name());
                String transferOrderLineKey = GeneralUtils.extractAttribute(transferOrder,
                        String.format("./OrderLines/OrderLine[@ChainedFromOrderLineKey='%s']/@OrderLineKey",
                                salesOrderLineKey));

                // Used only to decide whether the whole transfer line is being cancelled.
                String transferOrderLineQuantity = GeneralUtils.extractAttribute(transferOrder,
                        String.format("./OrderLines/OrderLine[@ChainedFromOrderLineKey='%s']/@OrderedQty",
                                salesOrderLineKey));
                String orderLineQuantity = orderLine.getAttribute(OrderedQty.name());
                String quantityToCancel = orderLine.getAttribute(QuantityToCancel.name());

                // retrieve transfer order shipment line
                Element shipmentLine = (Element) GeneralUtils.extractNode(shipment,
                        String.format("./ShipmentLines/ShipmentLine[@OrderLineKey='%s']", transferOrderLineKey));

                if (shipmentLine != null) {
                    String shipmentLineQuantity = shipmentLine.getAttribute(Quantity.name());

                    // Capped at the shipment line quantity, in the same way as the order line
                    // case.
                    String quantityReduced = calculateQuantityToCancel(quantityToCancel,
                            shipmentLineQuantity);
                    String newQuantity = isFullOrderCancellation ? "0.00" : calculateNewQuantity(orderLineQuantity,
                            shipmentLineQuantity, quantityReduced);

                    Element newShipmentLine = changeShipmentDocument.createElement("ShipmentLine");
                    shipmentLinesNode.appendChild(newShipmentLine);

                    // Copies the stored line's attributes onto the new line first; the attributes
                    // set after this call replace any copied values of the same name.
                    GeneralUtils.copyAttributeValuesToElement(shipmentLine, newShipmentLine);

                    // A partial reduction sets the new quantity and the amount reduced; otherwise
                    // the line is marked Cancel. Example: a transfer line of 3 with
                    // QuantityToCancel 5 is a full line cancellation, and so is a sales line
                    // ordered at 0.
                    if (!isFullOrderCancellation && !isFullTransferOrderLineCancellation(orderLineQuantity,
                            transferOrderLineQuantity, quantityToCancel)) {
                        newShipmentLine.setAttribute(ActualQuantity.name(), newQuantity);
                        newShipmentLine.setAttribute(Quantity.name(), newQuantity);
                        newShipmentLine.setAttribute(QuantityReduced.name(), quantityReduced);
                    } else {
                        newShipmentLine.setAttribute(Action.name(), LiteralValuesEnum.Cancel.name());
                    }

                }

            }
        }

        // The top-level Action becomes CANCEL, replacing Modify, when the whole order is cancelled
        // or when every non-zero shipment line is being zeroed or cancelled.
        if (isFullOrderCancellation || isFullShipmentCancellation(shipment, changeShipmentDocument)) {
            // set shipment setAction="CANCEL"
            changeShipmentDocument.getDocumentElement().setAttribute(Action.name(), LiteralValuesEnum.CANCEL.name());
        }

        return changeShipmentDocument;
    }

    /**
     * Returns the smaller of the two quantities as the original string: 5 against 3 gives "3", and
     * 2 against 3 gives "2". Empty or unparseable values read as 0, so an absent QuantityToCancel
     * returns the empty string.
     */
    private String calculateQuantityToCancel(String quantityToCancel, String targetLineQuantity) {
        double quantityToCancelNumber = NumberUtils.toDouble(quantityToCancel);
        double targetLineQuantityNumber = NumberUtils.toDouble(targetLineQuantity);

        if (Double.compare(quantityToCancelNumber, targetLineQuantityNumber) > 0) {
            return targetLineQuantity;
        }

        return quantityToCancel;
    }

    /**
     * Gives the quantity left on the target line. When the sales line quantity is at or below the
     * target, the sales quantity itself is returned: 4 against a target of 10 yields "4".
     * Otherwise the result is target minus cancelled: arguments 10, 6 and 2 yield "4.0", since
     * String.valueOf keeps the decimal.
     */
    private String calculateNewQuantity(String orderLineQuantity, String quantityToCompareAgainst,
            String cancelledQuantity) {
        double orderLineQuantityNumber = NumberUtils.toDouble(orderLineQuantity);
        double quantityToCompareAgainstNumber = NumberUtils.toDouble(quantityToCompareAgainst);

        if (Double.compare(orderLineQuantityNumber, quantityToCompareAgainstNumber) <= 0) {
            return orderLineQuantity;
        }

        double newQuantity = quantityToCompareAgainstNumber - NumberUtils.toDouble(cancelledQuantity);

        return String.valueOf(newQuantity);
    }

    /**
     * Lists the shipments for one order by document type, enterprise code and order number,
     * limited to the attributes in the shipment list output template.
     */
    public Document getExistingShipments(YFSEnvironment env, String orderNo, String documentType,
            String enterpriseCode) {

        String getShipmentListForOrderInputXML = String.format(
                GET_SHIPMENT_LIST_FOR_ORDER_INPUT_WITH_ORDER_NO, documentType, enterpriseCode, orderNo);
        Document getShipmentListForOrderInput = YFCDocument.getDocumentFor(getShipmentListForOrderInputXML)
                .getDocument();

        // Invoke getShipmentListForOrder API
        Document shipments = invokeAPI(env, CallAPIEnum.getShipmentListForOrder.name(), getShipmentListForOrderInput,
                GET_SHIPMENT_LIST_FOR_ORDER_OUTPUT_TEMPLATE);

        return shipments;
    }

    /**
     * True when the sales line is ordered at 0 or when the amount to cancel covers the whole
     * transfer line; for example, a transfer line of 3 with 5 to cancel counts, and so does 3 with
     * 3.
     */
    private boolean isFullTransferOrderLineCancellation(String orderedQty, String transferOrderLineQty,
            String quantityToCancel) {
        double orderedQtyNumber = NumberUtils.toDouble(orderedQty);
        double transferOrderLineQtyNumber = NumberUtils.toDouble(transferOrderLineQty);
        double quantityToCancelNumber = NumberUtils.toDouble(quantityToCancel);
        return Double.compare(orderedQtyNumber, NumberUtils.DOUBLE_ZERO) == 0
                || Double.compare(transferOrderLineQtyNumber, quantityToCancelNumber) <= 0;
    }

    /**
     * A CANCEL action always means a full cancellation. Otherwise, the count of stored lines not
     * in cancelled status must equal the count of input lines whose OrderedQty is exactly the text
     * '0.00'. For example, 3 stored lines with 1 cancelled, against 2 input lines at 0.00, counts
     * as full. Matching is by count only and by that literal text, so a value written as '0' is
     * not counted.
     */
    private boolean isFullOrderCancellation(Document currentOrder, Element actualOrder) {
        String action = GeneralUtils.extractAttribute(currentOrder, "/Order/@Action");
        if (LiteralValuesEnum.CANCEL.name().equals(action)) {
            return true;
        }

        NodeList actualNotCancelledOrderLines = GeneralUtils.extractNodes(actualOrder,
            String.format("./OrderLines/OrderLine[@MaxLineStatus!='%d']", CANCELLED_STATUS));

        NodeList cancelledOrderLines = GeneralUtils.extractNodes(currentOrder,
            "/Order/OrderLines/OrderLine[@OrderedQty='0.00']");

        return cancelledOrderLines != null && actualNotCancelledOrderLines != null 
                && actualNotCancelledOrderLines.getLength() == cancelledOrderLines.getLength();
    }

    /**
     * Compares two counts: stored lines whose Quantity text is not '0.00', and new lines whose
     * Quantity is numerically 0 or whose Action is Cancel. Equal counts mean the whole shipment is
     * cancelled; for example, two live stored lines and two new lines marked Cancel.
     */
    private boolean isFullShipmentCancellation(Element actualShipment, Document currentShipment) {
        NodeList notCancelledShipmentLines = GeneralUtils.extractNodes(actualShipment,
            "./ShipmentLines/ShipmentLine[@Quantity!='0.00']");

        NodeList shipmentLinesForCancellation = GeneralUtils.extractNodes(currentShipment.getDocumentElement(), 
            String.format("./ShipmentLines/ShipmentLine[number(@Quantity)=0 or @Action='%s']", LiteralValuesEnum.Cancel.name()));

        return notCancelledShipmentLines != null && shipmentLinesForCancellation != null 
                && notCancelledShipmentLines.getLength() == shipmentLinesForCancellation.getLength();
    }

}
