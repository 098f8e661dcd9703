package com.zenvenia.om.api;

import com.zenvenia.om.annotation.SDFComponent;
import com.zenvenia.om.common.ComplexQueryBuilder;
import com.zenvenia.om.common.enums.AttributeNamesEnum;
import com.zenvenia.om.common.enums.CallAPIEnum;
import com.google.common.collect.Lists;
import com.yantra.yfc.dom.YFCDocument;
import com.yantra.yfc.log.YFCLogCategory;
import com.yantra.yfs.japi.YFSEnvironment;
import com.yantra.yfs.japi.YFSException;

import java.util.List;

import org.apache.commons.lang3.math.NumberUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import static com.zenvenia.om.common.GeneralUtils.convertDocToString;
import static com.zenvenia.om.common.GeneralUtils.extractAttribute;
import static com.zenvenia.om.common.GeneralUtils.extractAttributeValues;
import static com.zenvenia.om.common.GeneralUtils.extractNodes;
import static com.zenvenia.om.common.GeneralUtils.isValidNodeList;
import static com.zenvenia.om.common.GeneralUtils.isValidString;

/**
 * Custom API for store goods receipt of transfer orders. It lists TOs with their shipment
 * containers and marks each container with a receipt status computed only from that order's lines.
 */
public class TOGoodsReceiptCustomAPI extends AbstractCustomAPI {

    private static final YFCLogCategory LOGGER = YFCLogCategory.instance(TOGoodsReceiptCustomAPI.class);
    //property names
    private static final String BATCH_SIZE = "BATCH_SIZE";
    private static final String DEFAULT_BATCH_SIZE = "15";
    //xpaths
    private static final String FIND_CONTAINER_DETAILS_BY_ORDER_XPATH = "./ContainerDetails/ContainerDetail/ShipmentLine[@OrderNo='%s']";
    /**
     * sum() adds every receipt line for the same shipment line. For example, receipts of 2 and 3
     * give 5, and no matching line gives 0.
     */
    private static final String FIND_RECEIPT_QTY_XPATH = "sum(/ReceiptLineList/ReceiptLine[@ShipmentLineKey='%s']/@Quantity)";
    //ExtnContainerStatusByOrder statuses
    private static final String CONTAINER_STATUS_BY_ORDER_PARTIALLY_RECEIVED = "PartiallyReceived";
    private static final String CONTAINER_STATUS_BY_ORDER_RECEIVED = "Received";
    private static final String CONTAINER_STATUS_BY_ORDER_SHIPPED = "Shipped";
    //API inputs and output templates
    private static final String GET_ORDER_LIST_TEMPLATE_FILE = "getOrderList_TOGoodsReceiptCustomAPI";
    private static final String GET_SHIPMENT_CONTAINER_LIST_TEMPLATE_FILE = "getShipmentContainerList_TOGoodsReceiptCustomAPI";
    private static final String GET_SHIPMENT_CONTAINER_LIST = "<Container>" +
            "<Shipment>" +
            "<ShipmentLines>" +
            "<ShipmentLine>%s</ShipmentLine>" +
            "</ShipmentLines>" +
            "</Shipment>" +
            "</Container>";
    /**
     * Format arguments are the document type, the chained-from order header key and the receiving
     * node. Only orders in one of the three listed statuses are returned.
     */
    private static final String GET_TO_LIST_BY_SO_HEADER_KEY_INPUT = "<Order DocumentType='%s'>" +
            " <OrderStatus Status=\"\">" +
            "  <ComplexQuery>" +
            "   <Or>" +
            "    <Exp Name=\"Status\" Value=\"3700\"/>" +
            "    <Exp Name=\"Status\" Value=\"3900\"/>" +
            "    <Exp Name=\"Status\" Value=\"3950\"/>" +
            "   </Or>" +
            "  </ComplexQuery>" +
            " </OrderStatus>" +
            "<OrderLine ChainedFromOrderHeaderKey='%s' ReceivingNode='%s'></OrderLine></Order>";
    /**
     * Format arguments are the document type, the TO number and the receiving node, with the same
     * status filter.
     */
    private static final String GET_TRANSFER_ORDER_INPUT = "<Order DocumentType='%s' OrderNo='%s'>" +
            " <OrderStatus Status=\"\">" +
            "  <ComplexQuery>" +
            "   <Or>" +
            "    <Exp Name=\"Status\" Value=\"3700\"/>" +
            "    <Exp Name=\"Status\" Value=\"3900\"/>" +
            "    <Exp Name=\"Status\" Value=\"3950\"/>" +
            "   </Or>" +
            "  </ComplexQuery>" +
            " </OrderStatus>" +
            " <OrderLine ReceivingNode='%s'></OrderLine></Order>";
    private static final String GET_SALES_ORDER_INPUT = "<Order DocumentType='%s' OrderNo='%s'></Order>";
    private static final String GET_SO_LIST_TEMPLATE_FILE = "getOrderList_OrderDataAPIUtils_getTransferOrdersBySalesOrderNo";
    private static final String GET_TO_LIST_BY_SO_HEADER_KEY_TEMPLATE_FILE = "getOrderList_OrderDataUtils_getTransferOrdersBySalesOrderHeaderKey";
    private static final String GET_RECEIPT_LINES_BY_ORDER_INPUT = "<ReceiptLine OrderNo='%s'/>";
    private static final String GET_RECEIPT_LINES_BY_ORDER_TEMPLATE = "getReceiptLineList_TOGoodsReceiptCustomAPI";

    /**
     * Used in the GetGoodsReceiptTOs and GetGoGetGoodsReceiptTOs flows.
     * Custom API will be used to invoke getOrderList method. getOrderList will return all the TOs assigned to that store based on input criteria.
     * That list might be too long. The API will loop through this list by batch size and will invoke getShipmentContainerList to display containers under each TO/ shipment.
     *
     * @param transferOrderListInput input document
     * @return getOrderList output document with containers.
     */
    @SDFComponent(flows = {"BRB_STORE_FULFILMENT->GetGoodsReceiptTOs", "BRB_STORE_TO_FULFILMENT->GetGoGetGoodsReceiptTOs"})
    public Document getTransferOrderList(YFSEnvironment env, Document transferOrderListInput) {
        LOGGER.beginTimer("getTransferOrderList");
        if (LOGGER.isVerboseEnabled()) {
            LOGGER.verbose("input for getTransferOrderList: " + convertDocToString(transferOrderListInput));
        }

        //call getOrderList
        Document orderList = invokeAPI(env, CallAPIEnum.getOrderList.name(), transferOrderListInput, GET_ORDER_LIST_TEMPLATE_FILE);

        //prepare batches for processing
        String batchSizePropery = getProperty(BATCH_SIZE, DEFAULT_BATCH_SIZE);
        // BATCH_SIZE must be a positive integer. Non-numeric text fails here, and zero or a
        // negative value is rejected by Lists.partition.
        int ordersBatchSize = Integer.parseInt(batchSizePropery);
        List<String> orderNos = extractAttributeValues(orderList, "/OrderList/Order", AttributeNamesEnum.OrderNo.toString());
        // Lists.partition yields consecutive sublists. For example, 32 order numbers with batch
        // size 15 give batches of 15, 15 and 2, which means three getShipmentContainerList calls.
        // With no orders there are no batches and the order list is returned without containers.
        List<List<String>> orderNoBatches = Lists.partition(orderNos, ordersBatchSize);
        orderNoBatches.forEach(batch -> {
            Document apiInput = ComplexQueryBuilder.composeOrComplexQueryInput(GET_SHIPMENT_CONTAINER_LIST,
                    AttributeNamesEnum.OrderNo.toString(),
                    ComplexQueryBuilder.QueryType.EQ,
                    batch);
            Document containerList = invokeAPI(env, CallAPIEnum.getShipmentContainerList.name(), apiInput, GET_SHIPMENT_CONTAINER_LIST_TEMPLATE_FILE);
            // Containers from this batch's response are merged into orderList in place.
            addContainersInOrderList(env, orderList, containerList);
        });
        if (LOGGER.isVerboseEnabled()) {
            LOGGER.verbose("Output from getTransferOrderList: " + convertDocToString(orderList));
        }
        LOGGER.endTimer("getTransferOrderList");
        return orderList;
    }


    /**
     * Searches TOs by TransferOrderNo or SalesOrderNo for the given ReceivingNode.
     */
    @SDFComponent(flows = "BRB_STORE_TO_FULFILMENT->AdvancedTransferOrderSearch")
    public Document searchTransferOrders(YFSEnvironment env, Document getOrderListInput) {
        //fetch data from input
        Element inputElement = getOrderListInput.getDocumentElement();
        String salesOrderNo = inputElement.getAttribute("SalesOrderNo");
        String transferOrderNo = inputElement.getAttribute("TransferOrderNo");
        String receivingNode = inputElement.getAttribute("ReceivingNode");
        // DOM getAttribute returns an empty string, not null, for a missing attribute.
        boolean hasTransferOrderNo = isValidString(transferOrderNo);
        boolean hasSalesOrderNo = isValidString(salesOrderNo);
        if (!isValidString(receivingNode)) {
            throw new YFSException("Receiving Node is empty " + convertDocToString(getOrderListInput));
        }
        if (!hasTransferOrderNo && !hasSalesOrderNo) {
            throw new YFSException("No SalesOrderNo and TransferOrderNo" + convertDocToString(getOrderListInput));
        }

        //if TransferOrderNo is present - invoke getOrderList for a single TO search
        if (hasTransferOrderNo) {
            Document getTransferOrderInput = YFCDocument.getDocumentFor(
                    String.format(GET_TRANSFER_ORDER_INPUT, "0006", escapeXmlAttribute(transferOrderNo), escapeXmlAttribute(receivingNode)))
                    .getDocument();
            // A single-TO search returns plain getOrderList output, without containers or
            // container statuses.
            return invokeAPI(env, CallAPIEnum.getOrderList.name(), getTransferOrderInput);
        } else if (hasSalesOrderNo) {
            //if only SalesOrderNo is present - invoke getOrderList to get SO header key and then invoke getTransferOrderList to find all TOs
            Document getSalesOrderInput = YFCDocument.getDocumentFor(
                    String.format(GET_SALES_ORDER_INPUT, "0001", escapeXmlAttribute(salesOrderNo)))
                    .getDocument();
            Document salesOrder = invokeAPI(env, CallAPIEnum.getOrderList.name(), getSalesOrderInput,
                    GET_SO_LIST_TEMPLATE_FILE);
            String orderHeaderKey = extractAttribute(salesOrder, "/OrderList/Order/@OrderHeaderKey");
            if (isValidString(orderHeaderKey)) {
                String getTransferOrderListInput = String.format(GET_TO_LIST_BY_SO_HEADER_KEY_INPUT, "0006", escapeXmlAttribute(orderHeaderKey), escapeXmlAttribute(receivingNode));
                Document getTransferOrderListInputDoc = YFCDocument.getDocumentFor(getTransferOrderListInput).getDocument();
                // TOs found through a sales order go through getTransferOrderList, so they do
                // carry containers and statuses.
                return getTransferOrderList(env, getTransferOrderListInputDoc);
            }
        }
        // Reached when the sales order lookup yields no OrderHeaderKey.
        return null;
    }

    //appends the containers found for each order under it and sets their ExtnContainerStatusByOrder attribute
    private void addContainersInOrderList(YFSEnvironment env, Document orderList, Document containerList) {
        //fetch orders from orderList doc
        NodeList orders = extractNodes(orderList, "/OrderList/Order");
        if (isValidNodeList(orders)) {
            //iterate through all the orders to see if it has corresponding container(s)
            for (int i = 0; i < orders.getLength(); i++) {
                Node order = orders.item(i);
                String orderNo = extractAttribute(order, "@OrderNo");
                //find corresponding Container node
                String containersXpath = String.format("/Containers/Container[ContainerDetails/ContainerDetail/ShipmentLine/@OrderNo='%s']", orderNo);
                NodeList orderContainers = extractNodes(containerList, containersXpath);
                //if found any, import it to orderList doc
                if (isValidNodeList(orderContainers)) {
                    //create Containers node and append it to order
                    Element containers = orderList.createElement("Containers");
                    // A Containers element is added only when at least one container matched this
                    // order.
                    Node orderContainersNode = order.appendChild(containers);
                    //iterate through orderContainers list and append it to order
                    for (int j = 0; j < orderContainers.getLength(); j++) {
                        Node container = orderContainers.item(j);
                        // Nodes from containerList belong to another document, so they must be
                        // imported before appending. A deep copy also lets the same container
                        // appear under several orders, each copy with its own status.
                        Node containerImported = orderList.importNode(container, true);
                        //add a custom attribute to this container based on receipts against the same order
                        defineContainerStatusByOrderNo(env, orderNo, containerImported);
                        //append imported node to parent container
                        orderContainersNode.appendChild(containerImported);
                    }
                }
            }
        }
    }

    /**
     * Sets ExtnContainerStatusByOrder on the imported copy of the container. Each call costs one
     * getReceiptLineList call, so there is one call per container per order. Only ShipmentLines of
     * this order count. If a receipt exists for one line and none for another, the container is
     * PartiallyReceived. If every line's receipt is at least the shipped quantity, it is Received.
     * Otherwise it is Shipped.
     */
    private void defineContainerStatusByOrderNo(YFSEnvironment env, String orderNo, Node containerImported) {
        //call receiptList with input orderNo to get already received shipmentLines under current order
        Document receiptLinesResponse = fetchReceiptLinesByOrderNo(env, orderNo);
        //determine containerDetails list from container by ordeNo
        String findContainersByOrderXPathFormatted = String.format(FIND_CONTAINER_DETAILS_BY_ORDER_XPATH, orderNo);
        NodeList containerDetailsFetchedByOrder = extractNodes(containerImported, findContainersByOrderXPathFormatted);
        //preset partial and status received flags to false - will update method state if anything is found
        Element containerImportedElmnt = (Element) containerImported;
        boolean isPartiallyReceivedContainerDetailFound = false;
        boolean isFullyReceivedContainerDetailFound = false;
        boolean isShippedContainerDetailFound = false;
        //before processing any further - check if there were any receipts against TO for given order
        int receiptListTotalRecords = Integer.parseInt(extractAttribute(receiptLinesResponse, "/ReceiptLineList/@TotalNumberOfRecords"));
        //if there are no receipts found for given order - assign SHIPPED status for container
        if (receiptListTotalRecords == 0) {
            containerImportedElmnt.setAttribute("ExtnContainerStatusByOrder", CONTAINER_STATUS_BY_ORDER_SHIPPED);
        } else {
            //otherwise - receipt lines found - process container statuses as follows
            //iterate through containerDetails extracted for current order and check each against receipts back from API
            for (int i = 0; i < containerDetailsFetchedByOrder.getLength(); i++) {
                Element containerDetail = (Element) containerDetailsFetchedByOrder.item(i);
                //get shipmentLineKey from containerDetail
                String containerShipmentLineKey = extractAttribute(containerDetail, "./@ShipmentLineKey");
                String containerShipmentLineQuantity = extractAttribute(containerDetail, "./@Quantity");
                int containerShipmentLineQuantityInt = ((int) NumberUtils.toDouble(containerShipmentLineQuantity));
                //extract receipt quantity from receipt response by shipmentLineKey
                String findReceiptQtyXPathFormatted = String.format(FIND_RECEIPT_QTY_XPATH, containerShipmentLineKey);
                String receiptQuantity = extractAttribute(receiptLinesResponse, findReceiptQtyXPathFormatted);
                int receiptQuantityInt = ((int) NumberUtils.toDouble(receiptQuantity));
                //compare quantities and determine a state of receipt
                //if given item is not in receiptLineList but has corresponding container detail under current order
                //then the container is shipped
                if (receiptQuantityInt == 0) {
                    // A zero receipt total marks this line as not yet received.
                    isShippedContainerDetailFound = true;
                }
                //if any receivedQuantity is less than shiped quantity it means this container is partially received
                else if (containerShipmentLineQuantityInt > receiptQuantityInt) {
                    // A receipt above the shipped quantity falls through to the else branch and
                    // counts as fully received. For example, shipped 3 and received 4 counts as
                    // received.
                    isPartiallyReceivedContainerDetailFound = true;
                    //if it's found - no reasons to process this method anymore
                    break;
                } else {
                    //if any receipt qty found to be equal to shipped qty - lets mention it all the way through.
                    //this will help to investigate if we have received some items in full
                    //and there are other items received partially.
                    isFullyReceivedContainerDetailFound = true;
                }
            }
            //after looping through containerList (that are under CURRENT order) we can provide the status for ExtnContainerStatusByOrder.
            if (isPartiallyReceivedContainerDetailFound || (isFullyReceivedContainerDetailFound && isShippedContainerDetailFound)) {
                // Shipped 5 and 3 with received 5 and 0 gives this branch through the
                // received-and-shipped mix. Once a partial line is found the loop breaks, because
                // no later line can change the result.
                containerImportedElmnt.setAttribute("ExtnContainerStatusByOrder", CONTAINER_STATUS_BY_ORDER_PARTIALLY_RECEIVED);
            } else if (isFullyReceivedContainerDetailFound && !isShippedContainerDetailFound) {
                // Reached only when no line of this order is unreceived. If the order has no
                // container details, the loop runs zero times and the container falls to Shipped.
                containerImportedElmnt.setAttribute("ExtnContainerStatusByOrder", CONTAINER_STATUS_BY_ORDER_RECEIVED);
            } else {
                //nothing received for the container details of current order - the container is only shipped
                containerImportedElmnt.setAttribute("ExtnContainerStatusByOrder", CONTAINER_STATUS_BY_ORDER_SHIPPED);
            }
        }
    }

    //invoke getReceiptLineList API with input of current orderNo and predefined template
    //not that much generic method - use with care!
    private Document fetchReceiptLinesByOrderNo(YFSEnvironment env, String orderNo) {
        // The order number goes inside a single-quoted attribute, so it is escaped first.
        Document getReceiptLinesByOrderInput = YFCDocument.getDocumentFor(String.format(GET_RECEIPT_LINES_BY_ORDER_INPUT, escapeXmlAttribute(orderNo))).getDocument();
        Document receiptLines = invokeAPI(env, CallAPIEnum.getReceiptLineList.name(), getReceiptLinesByOrderInput, GET_RECEIPT_LINES_BY_ORDER_TEMPLATE);
        return receiptLines;
    }

    //escapes a value so that it can be placed inside an XML attribute
    private static String escapeXmlAttribute(String value) {
        // Null passes through unchanged; String.format then writes the text "null" into the
        // attribute.
        if (value == null) {
            return null;
        }
        // The ampersand must be replaced first, or the entities added by the later replacements
        // would be escaped again, e.g. "<" would end up as "&amp;lt;".
        return value.replace("&", "&amp;")
                .replace("<", "&lt;")
                .replace(">", "&gt;")
                .replace("\"", "&quot;")
                .replace("'", "&apos;");
    }

}
