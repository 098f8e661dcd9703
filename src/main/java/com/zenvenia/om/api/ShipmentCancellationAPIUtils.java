package com.zenvenia.om.api;

import com.zenvenia.om.common.GeneralUtils;
import com.zenvenia.om.common.enums.AttributeNamesEnum;
import com.zenvenia.om.common.enums.LiteralValuesEnum;
import com.yantra.yfs.japi.YFSEnvironment;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ShipmentCancellationAPIUtils extends AbstractCustomAPI {
    /**
     * Marks the whole shipment for cancellation when lines are being cancelled
     * on a non HUB node, the shipment belongs to a SO/TO and every line that
     * is not yet cancelled is part of the cancellation.
     */
    public void handleShipmentCancellation(YFSEnvironment env, Document changeShipmentInput, Element changeShipmentElement, Document shipmentList) {
        String documentType = GeneralUtils.extractAttribute(shipmentList, "/Shipments/Shipment/@DocumentType");
        String shipNode = GeneralUtils.extractAttribute(shipmentList, "/Shipments/Shipment/@ShipNode");
        String nodeType = new MasterDataAPIUtils().getShipNodeType(env, shipNode);
        // Only lines flagged Action='Cancel' in the input count toward cancelling the whole
        // shipment.
        NodeList shipmentLines = GeneralUtils.extractNodes(changeShipmentInput, "/Shipment/ShipmentLines/ShipmentLine[@Action='Cancel']");
        boolean shouldHandleShipmentCancellation = shouldHandleShipmentCancellation(env, shipmentLines, nodeType); 
        // getLength is called on shipmentLines unconditionally, so extractNodes must return a list
        // here.
        boolean shouldCancelWholeShipment = shouldCancelWholeShipment(shipmentList, documentType, shipmentLines.getLength());
        if (shouldHandleShipmentCancellation && shouldCancelWholeShipment) {
            markShipmentForCancellation(changeShipmentElement);
        }
    }

    /*
     * Only handled when lines are being cancelled; shipments from HUB nodes are disregarded.
     */
    private boolean shouldHandleShipmentCancellation(YFSEnvironment env, NodeList shipmentLines, String nodeType) {
        return GeneralUtils.isValidNodeList(shipmentLines) && !MasterDataAPIUtils.isHUB(env, nodeType);
    }

    /*
     * If SO/TO and all lines are going to be cancelled
     * Then mark for cancellation
     * 
     * @param
     *  getShipmentListOutput : shipment list output containing all ShipmentLines.
     * @param 
     *  documentType : document type of the order of which the shipment has to be cancelled.
     * @param
     *  shipmentLinesToCancelCount: Count of shipment Lines for which the shipments cancellation is in place
     *  
     * @returns Boolean flag indicating whether to cancel the shipment or not.
     */
    private boolean shouldCancelWholeShipment(Document getShipmentListOutput, String documentType, int shipmentLinesToCancelCount) {
        // Only lines whose Quantity is exactly the text '0.00' count as already cancelled, because
        // the comparison is on strings.
        NodeList currentNotCancelledLines = GeneralUtils.extractNodes(getShipmentListOutput, "/Shipments/Shipment/ShipmentLines/ShipmentLine[@Quantity!='0.00']");
        // For example, 3 open lines with 3 cancel lines in the input gives true, while 3 open
        // lines with 2 cancelling gives false.
        return GeneralUtils.isValidNodeList(currentNotCancelledLines) &&
               (GeneralUtils.isSalesOrder(documentType) 
               || GeneralUtils.isTransferOrder(documentType))&& 
                currentNotCancelledLines.getLength() <= shipmentLinesToCancelCount;
    }

    // Mark shipment for cancellation and mark lines for cancellation
    private void markShipmentForCancellation(Element changeShipmentElement) {
        // Every line in the input gets Action=Cancel along with the shipment, not only the lines
        // already flagged.
        changeShipmentElement.setAttribute(AttributeNamesEnum.Action.name(), LiteralValuesEnum.Cancel.name());
        NodeList currentShipmentLines = GeneralUtils.extractNodes(changeShipmentElement, "./ShipmentLines/ShipmentLine");
        for (int i = 0; i < currentShipmentLines.getLength(); i++) {
            Element shipmentLine = (Element) currentShipmentLines.item(i);
            shipmentLine.setAttribute(AttributeNamesEnum.Action.name(), LiteralValuesEnum.Cancel.name());
        }
    }
}
