/*
 * Handles order release messages for several fulfilment flows, changing each incoming DOM document
 * in place and returning it. A short-pick message is rewritten into changeRelease input. The same
 * pass builds a changeOrder input with shortage notes, an adjustInventory input, and for document
 * type 0006 a changeOrder that cancels the chained source lines; these APIs are then called in a
 * fixed order. Release events are given pickup-store data or node types and ChainedFrom references
 * to the source order lines, and backorder events cancel lines for configured order sources. Two
 * helpers escape values placed into XML attribute strings and XPath literals.
 */
package com.zenvenia.om.api;

import com.zenvenia.om.annotation.SDFComponent;
import com.zenvenia.om.common.GeneralUtils;
import com.zenvenia.om.common.enums.AttributeNamesEnum;
import com.zenvenia.om.common.enums.CallAPIEnum;
import com.zenvenia.om.common.enums.LineTypeEnum;
import com.zenvenia.om.common.enums.LiteralValuesEnum;
import com.yantra.yfc.dom.YFCDocument;
import com.yantra.yfc.log.YFCLogCategory;
import com.yantra.yfs.japi.YFSEnvironment;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ReleaseCustomAPI extends AbstractCustomAPI {
    /**
     * Fragments 1 to 3 are joined into one changeOrder document: fragment 1 opens it with the
     * header keys, fragment 2 is appended once per short-picked line, and fragment 3 closes it.
     * Each %s is filled with an escaped value so the joined string still parses.
     */
    private static final String ADD_ORDER_LINE_NOTES_FRAGMENT_1 = "<Order Action='MODIFY' DocumentType='%s' EnterpriseCode='%s' OrderNo='%s'><OrderLines>";
    private static final String ADD_ORDER_LINE_NOTES_FRAGMENT_2 = "<OrderLine PrimeLineNo='%s' SubLineNo='%s'><Notes><Note NoteText='Shortage reported with the reson code: %s and reason text: %s .' /></Notes></OrderLine>";
    private static final String ADD_ORDER_LINE_NOTES_FRAGMENT_3 = "</OrderLines></Order>";
    /**
     * The sales order fragments follow the same open, repeat, close pattern, addressed by
     * OrderHeaderKey and OrderLineKey with Override='Y' on the header and Action='CANCEL' on every
     * appended line.
     */
    private static final String SO_ADD_ORDER_LINE_NOTES_FRAGMENT_1 = "<Order Action='MODIFY' OrderHeaderKey='%s' Override='Y'><OrderLines>";
    private static final String SO_ADD_ORDER_LINE_NOTES_FRAGMENT_2 = "<OrderLine Action='CANCEL' OrderLineKey='%s' ><Notes><Note NoteText='Shortage reported with the reson code: %s and reason text: %s .' /></Notes></OrderLine>";
    private static final String SO_ADD_ORDER_LINE_NOTES_FRAGMENT_3 = "</OrderLines></Order>";
    /**
     * The property value is split on commas and matched exactly, so a value of "a, b" yields the
     * entries "a" and " b", and an OrderSource of "b" would not match.
     */
    private static final String ORDER_SOURCE_TO_CANCEL_ON_BACKORDER = "ORDER_SOURCE_TO_CANCEL_ON_BACKORDER"; // comma separated list of order source (sales order) on which we need to cancel backorder
    private static final YFCLogCategory LOGGER = YFCLogCategory.instance(ReleaseCustomAPI.class);

    /**
     * Loops over the short-picked lines once, editing each line for changeRelease while adding to
     * three other inputs. Then it saves the shortage details in the environment context and calls
     * changeRelease, changeOrder for notes, adjustInventory and, only if a line was cancelled on a
     * 0006 order, changeOrder on the sales order. It returns the same document, now in
     * changeRelease form.
     */
    @SDFComponent(flows = "BRB_HUB_FULFILMENT->ProcessShortPickFromSAP")
    public Document handleShortPickMessage(YFSEnvironment env, Document shortPickMessage) {
        if (LOGGER.isVerboseEnabled()) {
            LOGGER.verbose("ShortPick message received:" + GeneralUtils.convertDocToString(shortPickMessage));
        }
        Element shortPickMessageElement = shortPickMessage.getDocumentElement();
        boolean SOCancellationRequired = false;
        NodeList orderLines = GeneralUtils.extractNodes(shortPickMessage, "/OrderRelease/OrderLines/OrderLine");
        // When extractNodes returns null, the message comes back unchanged and no API is called.
        if (orderLines == null) {
            return shortPickMessage;
        }
        String organizationCode = shortPickMessageElement.getAttribute(AttributeNamesEnum.EnterpriseCode.name());
        String documentType = shortPickMessageElement.getAttribute(AttributeNamesEnum.DocumentType.name());
        String orderNo = shortPickMessageElement.getAttribute(AttributeNamesEnum.OrderNo.name());
        String shipNode = shortPickMessageElement.getAttribute(AttributeNamesEnum.ShipNode.name());
        StringBuilder addNotesChangeOrderInput = new StringBuilder();
        addNotesChangeOrderInput.append(String.format(ADD_ORDER_LINE_NOTES_FRAGMENT_1, escapeXmlAttribute(documentType), escapeXmlAttribute(organizationCode), escapeXmlAttribute(orderNo)));
        StringBuilder salesOrderChangeOrderInput = new StringBuilder();
        Document getOrderListOutput = null;
        // Only document type 0006 (compared case-insensitively) looks up the chained sales order
        // header and opens the sales order input. For other types that builder later holds only
        // the closing fragment, which is never parsed because SOCancellationRequired stays false.
        if (documentType.equalsIgnoreCase("0006")) {
            OrderDataAPIUtils orderApiUtils = new OrderDataAPIUtils();
            getOrderListOutput = orderApiUtils.getTOOrderDetails(env, orderNo, documentType, organizationCode);
            String salesOrderHeaderKey = GeneralUtils.extractAttribute(getOrderListOutput, "/OrderList/Order/OrderLines/OrderLine/@ChainedFromOrderHeaderKey");
            salesOrderChangeOrderInput.append(String.format(SO_ADD_ORDER_LINE_NOTES_FRAGMENT_1, escapeXmlAttribute(salesOrderHeaderKey)));
        }
        CommonCodeAPIUtils commonCodeUtils = new CommonCodeAPIUtils();
        // Cancellation codes are fetched per enterprise. A line whose ModificationReasonCode is in
        // this list gets Action CANCEL below.
        List<String> cancellationCodesList = commonCodeUtils.getCancellationCodes(env, organizationCode);
        LOGGER.verbose("Codes that identifies cancellation of shipment:" + cancellationCodesList);
        OrderDataAPIUtils orderAPIUtils = new OrderDataAPIUtils();
        // This second order lookup is used only to map each line's PrimeLineNo to its ItemID for
        // the inventory adjustment.
        Document orderListData = orderAPIUtils.getOrderListToCheckItemID(env, orderNo, documentType, organizationCode);
        Document inventoryAdjustmentInput = YFCDocument.createDocument("Items").getDocument();
        for (int i = 0; i < orderLines.getLength(); i++) {
            Element orderLine = (Element) orderLines.item(i);
            // make changes for Release API
            // change status quantity to change in quantity.
            // set release action to cancel if modification reason code is a cancellation code
            String shortPickedQuantity = orderLine.getAttribute(AttributeNamesEnum.StatusQuantity.name());
            // The picked status quantity becomes a negative change. For example, StatusQuantity 3
            // becomes ChangeInQuantity "-3", and the original attribute is removed so the
            // changeRelease input carries only the change.
            orderLine.setAttribute(AttributeNamesEnum.ChangeInQuantity.name(), "-" + shortPickedQuantity);
            orderLine.removeAttribute(AttributeNamesEnum.StatusQuantity.name());
            String modificationReasonCode = orderLine.getAttribute(AttributeNamesEnum.ModificationReasonCode.name());
            if (cancellationCodesList.contains(modificationReasonCode)) {
                orderLine.setAttribute(AttributeNamesEnum.Action.name(), LiteralValuesEnum.CANCEL.name());
            }
            // make changes for add shortage notes to order
            String primeLineNo = orderLine.getAttribute(AttributeNamesEnum.PrimeLineNo.name());
            String subLineNo = orderLine.getAttribute(AttributeNamesEnum.SubLineNo.name());
            String modificationReasonText = orderLine.getAttribute("ModificationReasonText");
            addNotesChangeOrderInput
                    .append(String.format(ADD_ORDER_LINE_NOTES_FRAGMENT_2, escapeXmlAttribute(primeLineNo), escapeXmlAttribute(subLineNo), escapeXmlAttribute(modificationReasonCode), escapeXmlAttribute(modificationReasonText)));
            // make changes for inventory adjustment
            String salesOrderItemId = GeneralUtils.extractAttribute(orderListData, "/OrderList/Order/OrderLines/OrderLine[@PrimeLineNo=" + xpathLiteral(primeLineNo) + "]/Item/@ItemID");
            Element itemElement = inventoryAdjustmentInput.getDocumentElement();
            Element itemToAdjust = inventoryAdjustmentInput.createElement("Item");
            // An ABSOLUTE adjustment with Quantity 0 and SupplyType ONHAND sets the item's on-hand
            // supply at the message's ship node to zero. One Item element is added per
            // short-picked line.
            itemToAdjust.setAttribute(AttributeNamesEnum.RemoveInventoryNodeControl.name(), "A");
            itemToAdjust.setAttribute(AttributeNamesEnum.ItemID.name(), salesOrderItemId);
            itemToAdjust.setAttribute(AttributeNamesEnum.UnitOfMeasure.name(), "EACH");
            itemToAdjust.setAttribute(AttributeNamesEnum.Quantity.name(), "0");
            itemToAdjust.setAttribute(AttributeNamesEnum.ShipNode.name(), shipNode);
            itemToAdjust.setAttribute(AttributeNamesEnum.SupplyType.name(), "ONHAND");
            itemToAdjust.setAttribute(AttributeNamesEnum.AdjustmentType.name(), "ABSOLUTE");
            itemToAdjust.setAttribute(AttributeNamesEnum.OrganizationCode.name(), organizationCode);
            itemElement.appendChild(itemToAdjust);
            // make changes for change order to cancel quantity on Sales Order
            if (documentType.equalsIgnoreCase("0006") && orderLine.getAttribute(AttributeNamesEnum.Action.name()).equalsIgnoreCase(LiteralValuesEnum.CANCEL.name())) {
                SOCancellationRequired = true;
                // The sales order line key comes from the matching line's ChainedFromOrderLineKey
                // in the 0006 order details fetched before the loop.
                String salesOrderLineKey = GeneralUtils.extractAttribute(getOrderListOutput, "/OrderList/Order/OrderLines/OrderLine[@PrimeLineNo=" + xpathLiteral(primeLineNo)
                        + "]/@ChainedFromOrderLineKey");
                salesOrderChangeOrderInput.append(String.format(SO_ADD_ORDER_LINE_NOTES_FRAGMENT_2, escapeXmlAttribute(salesOrderLineKey), escapeXmlAttribute(modificationReasonCode), escapeXmlAttribute(modificationReasonText)));
            }
        }
        // Both closing fragments are appended only after the loop, so every per-line fragment sits
        // inside OrderLines.
        addNotesChangeOrderInput.append(ADD_ORDER_LINE_NOTES_FRAGMENT_3);
        salesOrderChangeOrderInput.append(SO_ADD_ORDER_LINE_NOTES_FRAGMENT_3);
        // save shortage source and input in context
        DataTransferUtils.saveShortageSourceInContext(env, CallAPIEnum.changeRelease.name());
        DataTransferUtils.saveShortageInputDocumentInContext(env, shortPickMessage);
        // Call API changeRelease
        if (LOGGER.isVerboseEnabled()) {
            LOGGER.verbose("ShortPick message modified to Change Release Input:" + GeneralUtils.convertDocToString(shortPickMessage));
        }
        invokeAPI(env, CallAPIEnum.changeRelease.name(), shortPickMessage);
        // call change order to add notes
        if (LOGGER.isVerboseEnabled()) {
            LOGGER.verbose("Change Order to record notes about shortage:" + addNotesChangeOrderInput);
        }
        // The built string is parsed here. Because of the escaping in the loop, a reason text that
        // contains &, <, ' or " still gives well-formed XML.
        Document addNotesChangeOrderInputDoc = YFCDocument.getDocumentFor(addNotesChangeOrderInput.toString()).getDocument();
        invokeAPI(env, CallAPIEnum.changeOrder.name(), addNotesChangeOrderInputDoc);
        // call inventory adjustment API to set on-hand quantity of the short picked items to zero
        if (LOGGER.isVerboseEnabled()) {
            LOGGER.verbose("Calling inventory adjustment for QC failed items:" + GeneralUtils.convertDocToString(inventoryAdjustmentInput));
        }
        // Sent as one call for all lines; a message with zero lines sends an empty Items root.
        invokeAPI(env, CallAPIEnum.adjustInventory.name(), inventoryAdjustmentInput);
        // call change order to cancel items on sales order.
        if (SOCancellationRequired) {
            Document salesOrderChangeOrderInputDoc = YFCDocument.getDocumentFor(salesOrderChangeOrderInput.toString()).getDocument();
            invokeAPI(env, CallAPIEnum.changeOrder.name(), salesOrderChangeOrderInputDoc);
        }
        return shortPickMessage;
    }

    // Escapes a value placed inside a single-quoted XML attribute
    private static String escapeXmlAttribute(String value) {
        if (value == null) {
            return null;
        }
        return value.replace("&", "&amp;").replace("<", "&lt;").replace("'", "&apos;").replace("\"", "&quot;");
    }

    // Builds an XPath string literal for the given value
    private static String xpathLiteral(String value) {
        if (value == null) {
            value = "";
        }
        if (value.indexOf('\'') < 0) {
            return "'" + value + "'";
        }
        if (value.indexOf('"') < 0) {
            return "\"" + value + "\"";
        }
        return "concat('" + value.replace("'", "',\"'\",'") + "')";
    }

    /**
     * Every release line loses its ReceivingNode attribute and its Extn PickupStore attribute.
     * Only the pickup store and LineType of the last line are kept. When that line type is CIS or
     * RIS and the store is non-empty, the release gets LCISNode and the store's corporate address
     * is copied onto the ship-to address.
     */
    @SDFComponent(flows = "BRB_HUB_FULFILMENT->MassageAndPublishSOReleaseData")
    public Document massageSOReleaseMessage(YFSEnvironment env, Document releaseCreateOrChangeEvent) {
        NodeList orderLines = GeneralUtils.extractNodes(releaseCreateOrChangeEvent, "/OrderRelease/OrderLine");
        Element orderReleaseElement = releaseCreateOrChangeEvent.getDocumentElement();
        // A release with no lines is logged at info level and returned unchanged.
        if (!GeneralUtils.isValidNodeList(orderLines)) {
            LOGGER.info("This cannot happen orderlines cannot be empty; something wrong here" + GeneralUtils.convertDocToString(releaseCreateOrChangeEvent));
            return releaseCreateOrChangeEvent;
        }
        String receivingNode = null;
        String lineType = null;
        for (int i = 0; i < orderLines.getLength(); i++) {
            Element orderLine = (Element) orderLines.item(i);
            if (LOGGER.isVerboseEnabled()) {
                LOGGER.verbose("Release OrderLine Input " + YFCDocument.getNodeFor(orderLine));
            }
            Element storePickupElement = (Element) GeneralUtils.extractNode(orderLine, "./Extn");
            receivingNode = storePickupElement.getAttribute(AttributeNamesEnum.PickupStore.name());
            lineType = orderLine.getAttribute(AttributeNamesEnum.LineType.name());
            orderLine.removeAttribute(AttributeNamesEnum.ReceivingNode.name());
            storePickupElement.removeAttribute(AttributeNamesEnum.PickupStore.name());
        }
        // The pickup decision rests on the last line's LineType alone, compared
        // case-insensitively.
        boolean isPickupOrder = LineTypeEnum.CIS.name().equalsIgnoreCase(lineType) || LineTypeEnum.RIS.name().equalsIgnoreCase(lineType);
        if (GeneralUtils.isValidString(receivingNode) && isPickupOrder) {
            orderReleaseElement.setAttribute(AttributeNamesEnum.LCISNode.name(), receivingNode);
            MasterDataAPIUtils masterDataAPI = new MasterDataAPIUtils();
            Document storeData = masterDataAPI.getStoreDetails(env, receivingNode);
            Element storeAddress = (Element) GeneralUtils.extractNode(storeData, "//CorporatePersonInfo");
            Element orderAddress = (Element) GeneralUtils.extractNode(releaseCreateOrChangeEvent, "/OrderRelease/Order/PersonInfoShipTo");
            if (orderAddress != null && storeAddress != null && storeAddress.getAttributes() != null) {
                // Each attribute of the store address overwrites the attribute of the same name on
                // PersonInfoShipTo. Ship-to attributes the store address lacks keep their values.
                Map<String, String> attributes = YFCDocument.getNodeFor(storeAddress).getAttributes();
                Set<String> attributeNames = attributes.keySet();
                for (String attributeName : attributeNames) {
                    orderAddress.setAttribute(attributeName, attributes.get(attributeName));
                }
            }
        }
        return releaseCreateOrChangeEvent;
    }

    /**
     * Adds the node types of the ship node and receiving node to the release. It then loads the
     * source order once, using the ChainedFromOrderHeaderKey found on the release lines. Each
     * release line gets a ChainedFrom child carrying that order's DocumentType, EnterpriseCode and
     * OrderNo, plus the PrimeLineNo and SubLineNo of the source line whose OrderLineKey matches
     * the line's ChainedFromOrderLineKey.
     */
    @SDFComponent(flows = "BRB_HUB_TO_FULFILMENT->MassageAndPublishTOReleaseData")
    public Document massageTOReleaseMessage(YFSEnvironment env, Document releaseCreateOrChangeEvent) {
        // get shipnodetype and publish it to the node.
        Element orderRelease = releaseCreateOrChangeEvent.getDocumentElement();
        String shipNode = orderRelease.getAttribute(AttributeNamesEnum.ShipNode.name());
        String receivingNode = orderRelease.getAttribute(AttributeNamesEnum.ReceivingNode.name());
        MasterDataAPIUtils masterDataUtils = new MasterDataAPIUtils();
        String nodeType = masterDataUtils.getShipNodeType(env, shipNode);
        orderRelease.setAttribute("ShipNodeType", nodeType);
        // The nodeType variable is reused for the receiving node after the ship node's value has
        // already been written.
        nodeType = masterDataUtils.getShipNodeType(env, receivingNode);
        orderRelease.setAttribute("ReceivingNodeType", nodeType);
        // The header key is read once for the whole release, so all lines are resolved against
        // this one source order.
        String salesOrderkey = GeneralUtils.extractAttribute(releaseCreateOrChangeEvent, "/OrderRelease/OrderLine/@ChainedFromOrderHeaderKey");
        OrderDataAPIUtils orderApiUtils = new OrderDataAPIUtils();
        Document getOrderListOutput = orderApiUtils.getOrderListWithBasicLineDetails(env, salesOrderkey);
        Element orderElement = (Element) GeneralUtils.extractNode(getOrderListOutput, "/OrderList/Order");
        String orderNo = orderElement.getAttribute(AttributeNamesEnum.OrderNo.name());
        String documentType = orderElement.getAttribute(AttributeNamesEnum.DocumentType.name());
        String enterpriseCode = orderElement.getAttribute(AttributeNamesEnum.EnterpriseCode.name());
        NodeList orderLines = GeneralUtils.extractNodes(releaseCreateOrChangeEvent, "/OrderRelease/OrderLine");
        for (int i = 0; i < orderLines.getLength(); i++) {
            Element orderLine = (Element) orderLines.item(i);
            Element chainedFrom = releaseCreateOrChangeEvent.createElement("ChainedFrom");
            chainedFrom.setAttribute(AttributeNamesEnum.DocumentType.name(), documentType);
            chainedFrom.setAttribute(AttributeNamesEnum.EnterpriseCode.name(), enterpriseCode);
            String salesOrderLineKey = orderLine.getAttribute(AttributeNamesEnum.ChainedFromOrderLineKey.name());
            // The source line is matched by key through xpathLiteral, so a key containing quotes
            // still forms a valid predicate.
            Element salesOrderLine = (Element) GeneralUtils.extractNode(getOrderListOutput, "/OrderList/Order/OrderLines/OrderLine[@OrderLineKey=" + xpathLiteral(salesOrderLineKey) + "]");
            chainedFrom.setAttribute(AttributeNamesEnum.OrderNo.name(), orderNo);
            chainedFrom.setAttribute(AttributeNamesEnum.PrimeLineNo.name(), salesOrderLine.getAttribute(AttributeNamesEnum.PrimeLineNo.name()));
            chainedFrom.setAttribute(AttributeNamesEnum.SubLineNo.name(), salesOrderLine.getAttribute(AttributeNamesEnum.SubLineNo.name()));
            orderLine.appendChild(chainedFrom);
        }
        return releaseCreateOrChangeEvent;
    }

    /**
     * Cancels backordered items when the event's Extn OrderSource is non-empty and exactly matches
     * an entry of the comma-separated property. For example, the property "marketplace_uk,web"
     * with OrderSource "web" cancels, while "Web" does not. The event is always returned unchanged
     * by this method itself.
     */
    @SDFComponent(flows = "BRB_ORDER_MANAGEMENT->BackorderEventHandler")
    public Document handleBackorderEvent(YFSEnvironment env, Document onBackorderEvent) {
        boolean cancelBackorderedLine = false;
        // get order sources from system property.
        String orderSourceToCancel = getProperty(ORDER_SOURCE_TO_CANCEL_ON_BACKORDER);
        List<String> orderSourcesToCancel = Arrays.asList(orderSourceToCancel.split(","));
        String orderSource = GeneralUtils.extractAttribute(onBackorderEvent, "/Order/Extn/@OrderSource");
        // is this order source present in the given list. if yes cancel.
        if (GeneralUtils.isValidString(orderSource)) {
            // The List.contains check is case-sensitive and compares the whole string.
            if (orderSourcesToCancel.contains(orderSource)) {
                cancelBackorderedLine = true;
            }
            if (cancelBackorderedLine) {
                OrderDataAPIUtils orderApiUtils = new OrderDataAPIUtils();
                orderApiUtils.cancelBackorderedItem(env, onBackorderEvent);
            }
        }
        return onBackorderEvent;
    }

    /**
     * Runs only the backorder check below, which calls no API.
     */
    public static void main(String[] args) {
        testBackorderEvent();
    }

    /**
     * Parses a sample short-pick XML file from the local disk, prints it, and runs
     * handleShortPickMessage with a null environment.
     */
    private static void testHandleShortPickByHub() {
        File file = new File("C:\\projects\\acme\\implementation\\xmls\\short_pick_hub.txt");
        Document shortPickMessage = YFCDocument.getDocumentFor(file).getDocument();
        System.out.println("Input:" + GeneralUtils.convertDocToString(shortPickMessage));
        ReleaseCustomAPI releaseAPI = new ReleaseCustomAPI();
        releaseAPI.handleShortPickMessage(null, shortPickMessage);
    }

    /**
     * Parses a sample release file, runs massageSOReleaseMessage with a null environment, and
     * prints the document before and after the change.
     */
    private static void testAddressPopulationForLegacyRelease() {
        File file = new File("C:\\projects\\acme\\implementation\\vm\\temp\\sample_release_message.txt");
        Document releaseMessage = YFCDocument.getDocumentFor(file).getDocument();
        System.out.println("Input:" + GeneralUtils.convertDocToString(releaseMessage));
        ReleaseCustomAPI releaseAPI = new ReleaseCustomAPI();
        releaseAPI.massageSOReleaseMessage(null, releaseMessage);
        System.out.println("converted message:" + GeneralUtils.convertDocToString(releaseMessage));
    }

    /**
     * Repeats handleBackorderEvent's split-and-contains test with fixed strings. Here the single
     * entry equals the source, so it prints true.
     */
    private static void testBackorderEvent() {
        String cancelBackOrderSource = "marketplace_uk";
        String orderSource = "marketplace_uk";
        List<String> orderSourcesToCancel = Arrays.asList(cancelBackOrderSource.split(","));
        System.out.println("CancelOrder:" + orderSourcesToCancel.contains(orderSource));
    }
}
