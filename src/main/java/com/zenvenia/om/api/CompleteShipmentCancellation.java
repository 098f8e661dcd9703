/*
 * On a quantity-reduction event, when the shortage message type read from the environment is
 * CUSTPICK in any letter case, looks up the shipment by its number and cancels it through
 * changeShipment once no line has a positive quantity. The event document is returned unchanged in
 * every case, whether or not anything was cancelled.
 */
package com.zenvenia.om.api;

import com.zenvenia.om.common.GeneralUtils;
import com.zenvenia.om.common.enums.AttributeNamesEnum;
import com.zenvenia.om.common.enums.CallAPIEnum;
import com.zenvenia.om.common.enums.LiteralValuesEnum;
import com.yantra.yfc.dom.YFCDocument;
import com.yantra.yfc.log.YFCLogCategory;
import com.yantra.yfs.japi.YFSEnvironment;

import org.apache.commons.lang3.math.NumberUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * This class cancels the Complete Shipment once all lines qty are ZERO. 1)
 * getShipmentList will fetch the shipmentLines 2) for each line check if
 * Quantity > ZERO then skip cancelling Shipment 3) Lastly cancel ShipmentKey.
 */
public class CompleteShipmentCancellation extends AbstractCustomAPI {

	private static YFCLogCategory LOGGER = YFCLogCategory.instance(CompleteShipmentCancellation.class);

	private static final String GET_SHIPMENT_DETAILS_INPUT_TEMPLATE = "<Shipment ShipmentNo='%s' />";

	private static final String GET_SHIPMENT_LIST_OUTPUT_TEMPLATE = "<Shipments><Shipment ShipmentKey=''><ShipmentLines>"
			+ "<ShipmentLine ActualQuantity='' DocumentType='' Quantity='' OriginalQuantity='' ShortageReasonCode='' ShortageQty='' QuantityReduced='' "
			+ "><OrderLine LineType=''/></ShipmentLine></ShipmentLines></Shipment></Shipments>";
	/**
	 * Parsed once and shared across calls; it limits getShipmentList output to the shipment key
	 * and line fields, of which only ShipmentKey and Quantity are read here.
	 */
	private static final Document GET_SHIPMENT_LIST_OUTPUT_TEMPLATE_DOC = YFCDocument
			.getDocumentFor(GET_SHIPMENT_LIST_OUTPUT_TEMPLATE).getDocument();

	public Document cancelShipmentForAllLinesZeroQty(YFSEnvironment env, Document quantityReductionEvent) {
		LOGGER.verbose("Begin Method cancelShipmentForAllLinesZeroQty" + GeneralUtils.convertDocToString(quantityReductionEvent));
		String messageType = DataTransferUtils.fetchShortageMessageTypeFromContext(env);
		String shipmentNo = quantityReductionEvent.getDocumentElement().getAttribute(AttributeNamesEnum.ShipmentNo.name());
		LOGGER.verbose(String.format("messageType : %s, shipmentNo: %s", messageType, shipmentNo));

		// Any other message type returns the event without calling an API.
		if (LiteralValuesEnum.CUSTPICK.name().equalsIgnoreCase(messageType)) {
			// perform getShipmentList on shipmentNo to check complete cancelled
			Document getShipmentLineListInput = YFCDocument
					.getDocumentFor(String.format(GET_SHIPMENT_DETAILS_INPUT_TEMPLATE, shipmentNo)).getDocument();
			Document getShipmentLineListOutput = invokeAPI(env, CallAPIEnum.getShipmentList.name(),
					getShipmentLineListInput, GET_SHIPMENT_LIST_OUTPUT_TEMPLATE_DOC);

			if (isCompleteShipmentCancellation(getShipmentLineListOutput)) {
				// The XPath reads the key of the first Shipment in the list.
				String shipmentKey = GeneralUtils.extractAttribute(getShipmentLineListOutput, "/Shipments/Shipment/@ShipmentKey");
				cancelShipment(env, shipmentKey);
			}
		}

		return quantityReductionEvent;
	}

	private boolean isCompleteShipmentCancellation(Document getShipmentLineListOutput) {
		NodeList getshipmentLineele = GeneralUtils.extractNodes(getShipmentLineListOutput,
				"/Shipments/Shipment/ShipmentLines/ShipmentLine");
		if (GeneralUtils.isValidNodeList(getshipmentLineele)) {
			for (int i = 0; i < getshipmentLineele.getLength(); ++i) {
				Element getshipmentLine = (Element) getshipmentLineele.item(i);
				String strQuantity = getshipmentLine.getAttribute(AttributeNamesEnum.Quantity.name());

				if (NumberUtils.toDouble(strQuantity) > NumberUtils.DOUBLE_ZERO) {
					return false;
				}
			}
		}
		return true;
	}

	private void cancelShipment(YFSEnvironment env, String shipmentKey) {

		// When the key is not a valid string, for example when no shipment was found, nothing is
		// sent.
		if (GeneralUtils.isValidString(shipmentKey)) {
			Document cancelDoc = GeneralUtils.createDocument("Shipment");

			Element eleShipmentLine = cancelDoc.getDocumentElement();
			// The root Shipment element carries Action=Cancel and the key; changeShipment reads
			// this to cancel the whole shipment.
			eleShipmentLine.setAttribute(AttributeNamesEnum.Action.name(), LiteralValuesEnum.Cancel.name());
			eleShipmentLine.setAttribute(AttributeNamesEnum.ShipmentKey.name(), shipmentKey);

			invokeAPI(env, CallAPIEnum.changeShipment.name(), cancelDoc);
		}
	}
}
