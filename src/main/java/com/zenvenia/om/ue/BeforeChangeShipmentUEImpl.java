/*
 * Adjusts a changeShipment input document in place before the platform applies it, using a fresh
 * getShipmentList read of the same shipment to compare the incoming line quantities with the
 * stored ones. beforeChangeShipment fetches the stored shipment, then sends STORE requests to the
 * customer-pick or store handling. Those steps rewrite line quantities, set header removal flags
 * and save the shortage source, reason, message type and input document in the environment context
 * through DataTransferUtils. For requests other than CUSTPICK it then recomputes backroom picked
 * quantities from the stored values, and finally hands the same document and stored shipment to
 * ShipmentCancellationAPIUtils. The customer-pick path ends by running the store path, and the
 * backroom update runs after both, so it sees their rewritten Quantity and ShortageQty.
 */
package com.zenvenia.om.ue;

import com.zenvenia.om.api.AbstractCustomAPI;
import com.zenvenia.om.api.DataTransferUtils;
import com.zenvenia.om.api.ShipmentCancellationAPIUtils;
import com.zenvenia.om.common.GeneralUtils;
import com.zenvenia.om.common.enums.AttributeNamesEnum;
import com.zenvenia.om.common.enums.CallAPIEnum;
import com.zenvenia.om.common.enums.LiteralValuesEnum;
import com.sterlingcommerce.tools.datavalidator.XmlUtils;
import com.yantra.ydm.japi.ue.YDMBeforeChangeShipment;
import com.yantra.yfc.dom.YFCDocument;
import com.yantra.yfc.log.YFCLogCategory;
import com.yantra.yfs.japi.YFSEnvironment;
import com.yantra.yfs.japi.YFSUserExitException;

import org.apache.commons.lang3.math.NumberUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class BeforeChangeShipmentUEImpl extends AbstractCustomAPI implements YDMBeforeChangeShipment {

	private static YFCLogCategory LOGGER = YFCLogCategory.instance(BeforeChangeShipmentUEImpl.class);

	/**
	 * Input for getShipmentList; its only placeholder is the shipment key, which getShipmentList
	 * fills in with String.format.
	 */
	private static final String GET_SHIPMENT_DETAILS_INPUT_TEMPLATE =
			"<Shipment ShipmentKey='%s' />";

	/**
	 * Output template that limits the getShipmentList result to the header key, document type and
	 * ship node, plus each line's key and quantity fields.
	 */
	private static final String GET_SHIPMENT_DETAILS_OUTPUT_TEMPLATE =
			"<Shipment ShipmentKey='' DocumentType='' ShipNode=''>"
					+ "<ShipmentLines>"
					+ "<ShipmentLine ShipmentLineKey='' Quantity='' CustomerPickedQuantity='' BackroomPickedQuantity='' ShortageQty=''/>"
					+ "</ShipmentLines>"
					+ "</Shipment>";

	/**
	 * Parsed once when the class loads and passed to every getShipmentList call, so the template
	 * string is not parsed again for each request.
	 */
	private static final Document GET_SHIPMENT_DETAILS_OUTPUT_TEMPLATE_DOC =
			YFCDocument.getDocumentFor(GET_SHIPMENT_DETAILS_OUTPUT_TEMPLATE).getDocument();

	/**
	 * Works on the caller's document and returns that same instance, so every change made below
	 * happens in place on changeShipmentInput.
	 */
	@Override
	public Document beforeChangeShipment(YFSEnvironment env, Document changeShipmentInput) throws YFSUserExitException {

		LOGGER.verbose("Before Tailored change shipment input:" + GeneralUtils.convertDocToString(changeShipmentInput));

		Element changeShipmentElement = changeShipmentInput.getDocumentElement();

		// 1.Get the ApplicationID and ExtnProcess(Message Type)
		String applicationID = changeShipmentElement.getAttribute(AttributeNamesEnum.ApplicationID.name());
		// DOM getAttribute returns an empty string for a missing attribute, so messageType is
		// never null and the equalsIgnoreCase calls on it below still work when ExtnProcess is
		// absent.
		String messageType = changeShipmentElement.getAttribute(AttributeNamesEnum.ExtnProcess.name());

		String shipmentKey = changeShipmentElement.getAttribute(AttributeNamesEnum.ShipmentKey.name());

		// The stored shipment is read once before branching because the customer-pick path, the
		// backroom update and the cancellation helper all compare the request with it.
		Document getShipmentListOutput = getShipmentList(env, shipmentKey);

		LOGGER.verbose("getShipmentListOutput:" + GeneralUtils.convertDocToString(getShipmentListOutput));

		// STORE with CUSTPICK takes the customer-pick path, and STORE with any other or blank
		// ExtnProcess takes the plain store path. A non-STORE ApplicationID skips both, so this
		// method saves no shortage context values for it.
		if (LiteralValuesEnum.STORE.name().equalsIgnoreCase(applicationID)
				&& LiteralValuesEnum.CUSTPICK.name().equalsIgnoreCase(messageType)) {
			beforeChangeShipmentStoreCustomerPick(env, changeShipmentInput, getShipmentListOutput, changeShipmentElement);
		} else if (LiteralValuesEnum.STORE.name().equalsIgnoreCase(applicationID)
				&& !changeShipmentElement.getAttribute(AttributeNamesEnum.ExtnProcess.name()).equalsIgnoreCase(LiteralValuesEnum.CUSTPICK.name())) {
			beforeChangeShipmentStore(env, changeShipmentInput, changeShipmentElement);
		}

		// Runs for every request whose ExtnProcess is not CUSTPICK, whatever the ApplicationID.
		// For STORE requests it comes after the store path, so each line's Quantity and
		// ShortageQty have already been rewritten from their Extn attributes.
		if (!messageType.equalsIgnoreCase(LiteralValuesEnum.CUSTPICK.name())) {
			updateBackroomPickedQuantity(changeShipmentElement, getShipmentListOutput);
		}

		ShipmentCancellationAPIUtils shipmentCancellationAPIUtils = new ShipmentCancellationAPIUtils();

		// Called last, after all line and header changes, so it receives the fully adjusted
		// request together with the stored shipment.
		shipmentCancellationAPIUtils.handleShipmentCancellation(env, changeShipmentInput, changeShipmentElement, getShipmentListOutput);

		if (LOGGER.isVerboseEnabled()) {
			LOGGER.verbose("Tailored change shipment input:" + GeneralUtils.convertDocToString(changeShipmentInput));
		}

		return changeShipmentInput;
	}

	/**
	 * Before Tailored change shipment customer pick.
	 *
	 * @param env
	 * @param changeShipmentInput
	 * @param getShipmentListOutput
	 * @param changeShipmentElement
	 */
	private void beforeChangeShipmentStoreCustomerPick(YFSEnvironment env, Document changeShipmentInput, Document getShipmentListOutput, Element changeShipmentElement) {

		// Sets the message type to CUSTPICK up front; the store path called at the end writes the
		// same value again only if it reaches its per-line loop.
		DataTransferUtils.saveShortageMessageTypeInContext(env, LiteralValuesEnum.CUSTPICK.name());
		NodeList getshipmentLines = GeneralUtils.extractNodes(changeShipmentInput, "/Shipment/ShipmentLines/ShipmentLine");

		for (int i = 0; i < getshipmentLines.getLength(); i++) {

			Element getshipmentLine = (Element) getshipmentLines.item(i);
			String getshipmentLineKey = getshipmentLine.getAttribute(AttributeNamesEnum.ShipmentLineKey.name());

			LOGGER.verbose("getshipmentLineKey=" + getshipmentLineKey);

			String strShortageResolutionReason = getshipmentLine.getAttribute(AttributeNamesEnum.ShortageResolutionReason.name());

			// Only lines marked for cancellation get their Quantity reset to the stored
			// customer-picked amount. For example, stored CustomerPickedQuantity 3 with a
			// requested 5 becomes Quantity 3.0; other lines pass through unchanged.
			if (strShortageResolutionReason.equalsIgnoreCase(LiteralValuesEnum.Cancel.name())) {

				// Matches the request line to the stored line by ShipmentLineKey in the
				// getShipmentList output.
				Element customerShipmentLine = (Element) GeneralUtils.extractNode(getShipmentListOutput,
						String.format("/Shipments/Shipment/ShipmentLines/ShipmentLine[@ShipmentLineKey='%s']", getshipmentLineKey));

				// A stored line without a CustomerPickedQuantity attribute gets Quantity 0. One
				// with the attribute present but blank keeps the Quantity that was sent.
				if (customerShipmentLine.hasAttribute(AttributeNamesEnum.CustomerPickedQuantity.name())) {

					String strcustomerPickedQuantity = customerShipmentLine.getAttribute(AttributeNamesEnum.CustomerPickedQuantity.name());
					double CustomerPickedQuantity = NumberUtils.toDouble(strcustomerPickedQuantity);

					if (GeneralUtils.isValidString(strcustomerPickedQuantity)) {
						getshipmentLine.setAttribute(AttributeNamesEnum.Quantity.name(), String.valueOf(CustomerPickedQuantity));

					}
				} else {
					getshipmentLine.setAttribute(AttributeNamesEnum.Quantity.name(), NumberUtils.INTEGER_ZERO.toString());
				}
			}
		}

		// The store path runs after the line quantities are set, so the input document it saves in
		// the context already holds the adjusted quantities.
		beforeChangeShipmentStore(env, changeShipmentInput, changeShipmentElement);
	}

	/**
	 * Before Tailored change shipment store.
	 *
	 * @param env
	 * @param changeShipmentInput
	 * @param changeShipmentElement
	 */
	private void beforeChangeShipmentStore(YFSEnvironment env, Document changeShipmentInput, Element changeShipmentElement) {

		// Records the shortage source as changeShipment and the request document in the context
		// before any check, so both are set even when the method returns early.
		DataTransferUtils.saveShortageSourceInContext(env, CallAPIEnum.changeShipment.name());
		DataTransferUtils.saveShortageInputDocumentInContext(env, changeShipmentInput);

		// 2.Get the CancelReason and ShortPickReason
		String cancelReasonCode = changeShipmentElement.getAttribute(AttributeNamesEnum.CancelReason.name());
		String shortageReasonCode = extractShortageReason(changeShipmentInput);
		String messageType = changeShipmentElement.getAttribute(AttributeNamesEnum.ExtnProcess.name());

		LOGGER.verbose("Cancel Reason Code:" + cancelReasonCode + ": ShortPick Reason Code:" + shortageReasonCode);

		// With no cancel reason, no shortage reason and no ExtnProcess there is nothing to
		// classify. The lines, header flags, and the context reason code and message type are all
		// left untouched.
		if (!GeneralUtils.isValidString(cancelReasonCode) && !GeneralUtils.isValidString(shortageReasonCode)
				&& !GeneralUtils.isValidString(messageType)) {
			return;
		}

		String documentType = changeShipmentElement.getAttribute(AttributeNamesEnum.DocumentType.name());

		// 3.Get each Shipment line
		NodeList shipmentLines = GeneralUtils.extractNodes(changeShipmentInput, "/Shipment/ShipmentLines/ShipmentLine");

		// 4.Get the ExtnShortageQty and OriginalQuantity
		for (int i = 0; i < shipmentLines.getLength(); i++) {
			Element shipmentLine = (Element) shipmentLines.item(i);
			// Extn attributes take precedence, and the plain attribute is used only when the Extn
			// one is blank. For example, an absent ExtnQuantity with Quantity 4 gives
			// originalQuantity 4.
			String shortageQuantity = extractAttributeValue(shipmentLine, AttributeNamesEnum.ExtnShortageQty,
					AttributeNamesEnum.ShortageQty);
			String originalQuantity = extractAttributeValue(shipmentLine, AttributeNamesEnum.ExtnQuantity,
					AttributeNamesEnum.Quantity);

			double shortageQty = NumberUtils.toDouble(shortageQuantity);
			double originalQty = NumberUtils.toDouble(originalQuantity);

			// Outside CUSTPICK, each line's Quantity and ShortageQty are rewritten as doubles from
			// the chosen values. For example, ExtnShortageQty 2 becomes ShortageQty 2.0, and a
			// line with neither attribute gets 0.0.
			if (!messageType.equalsIgnoreCase(LiteralValuesEnum.CUSTPICK.name())) {
				shipmentLine.setAttribute(AttributeNamesEnum.Quantity.name(), String.valueOf(originalQty));
				shipmentLine.setAttribute(AttributeNamesEnum.ShortageQty.name(), String.valueOf(shortageQty));
			}

			LOGGER.verbose("Is Transfer Order:" + GeneralUtils.isTransferOrder(documentType));

			boolean isCancelOrder = shouldHandleAsCancellation(documentType, cancelReasonCode);

			// Header flags are rewritten on every pass of the line loop, so the last line decides
			// BackOrderRemovedQuantity. Once any line sets CancelRemovedQuantity to Y, the else
			// branch does not clear it.
			if (isCancelOrder || (messageType.equalsIgnoreCase(LiteralValuesEnum.CUSTPICK.name())
					&& shipmentLine.getAttribute(AttributeNamesEnum.ShortageResolutionReason.name()).equalsIgnoreCase(LiteralValuesEnum.Cancel.name()))) {
				LOGGER.verbose("Tailored cancel order change shipment input:");
				changeShipmentElement.setAttribute(AttributeNamesEnum.BackOrderRemovedQuantity.name(), "");
				changeShipmentElement.setAttribute(AttributeNamesEnum.CancelRemovedQuantity.name(), LiteralValuesEnum.Y.name());
				LOGGER.verbose("changeShipmentElement:" + XmlUtils.getString(changeShipmentElement));

			} else {
				LOGGER.verbose("Tailored backorder change shipment input:");
				changeShipmentElement.setAttribute(AttributeNamesEnum.BackOrderRemovedQuantity.name(), LiteralValuesEnum.Y.name());
			}

			// When a cancel reason is present, it is stored as the shortage reason code in
			// preference to the extracted shortage reason.
			if (!GeneralUtils.isValidString(cancelReasonCode)) {
				DataTransferUtils.saveShortageReasonCodeInContext(env, shortageReasonCode);
			} else {
				DataTransferUtils.saveShortageReasonCodeInContext(env, cancelReasonCode);
			}

			// PICK and PACK map to SHORTPICK and SHORTPACK, and CUSTPICK is kept. Any other value
			// leaves the context message type as it was.
			if ("PICK".equalsIgnoreCase(messageType)) {
				DataTransferUtils.saveShortageMessageTypeInContext(env, LiteralValuesEnum.SHORTPICK.name());
			} else if ("PACK".equalsIgnoreCase(messageType)) {
				DataTransferUtils.saveShortageMessageTypeInContext(env, LiteralValuesEnum.SHORTPACK.name());
			} else if ("CUSTPICK".equalsIgnoreCase(messageType)) {
				DataTransferUtils.saveShortageMessageTypeInContext(env, LiteralValuesEnum.CUSTPICK.name());
			}
		}
	}

	/**
	 * Update backroom picked quantity of the shipment lines after cancellation
	 *
	 * @param changeShipmentInput
	 * @param shipmentList
	 */
	private void updateBackroomPickedQuantity(Element changeShipmentInput, Document shipmentList) {

		// The path is relative to the request's root element, and each request line is paired with
		// its stored counterpart by ShipmentLineKey.
		NodeList shipmentLines = GeneralUtils.extractNodes(changeShipmentInput, "./ShipmentLines/ShipmentLine");

		for (int i = 0; i < shipmentLines.getLength(); i++) {

			Element shipmentLine = (Element) shipmentLines.item(i);
			String shipmentLineKey = shipmentLine.getAttribute(AttributeNamesEnum.ShipmentLineKey.name());
			Element actualShipmentLine = (Element) GeneralUtils.extractNode(shipmentList,
					String.format("/Shipments/Shipment/ShipmentLines/ShipmentLine[@ShipmentLineKey='%s']", shipmentLineKey));

			// Both the request and stored lines accept either BackroomPickedQuantity or
			// BackroomPickedQty. A key with no stored match yields an empty stored value through
			// the null check in extractAttributeValue, so that line is skipped.
			String currentBackroomPickedQty = extractAttributeValue(shipmentLine, AttributeNamesEnum.BackroomPickedQuantity,
					AttributeNamesEnum.BackroomPickedQty);
			String actualBackroomPickedQty = extractAttributeValue(actualShipmentLine, AttributeNamesEnum.BackroomPickedQuantity,
					AttributeNamesEnum.BackroomPickedQty);
			// Only lines that had a stored picked quantity and arrive without one are recomputed;
			// a request that states its own backroom picked quantity keeps it.
			if (GeneralUtils.isValidString(actualBackroomPickedQty) && !GeneralUtils.isValidString(currentBackroomPickedQty)) {

				String currentQuantity = shipmentLine.getAttribute(AttributeNamesEnum.Quantity.name());
				String actualQuantity = actualShipmentLine.getAttribute(AttributeNamesEnum.Quantity.name());
				String shortageQty = shipmentLine.getAttribute(AttributeNamesEnum.ShortageQty.name());

				String newBackroomPickedQuantity = calculateBackroomPickedQuantity(currentQuantity, actualQuantity, actualBackroomPickedQty);

				shipmentLine.setAttribute(AttributeNamesEnum.BackroomPickedQuantity.name(), newBackroomPickedQuantity);
				// The value is written under both attribute names, so an empty result from the
				// calculation blanks both.
				shipmentLine.setAttribute(AttributeNamesEnum.BackroomPickedQty.name(), newBackroomPickedQuantity);

				// Completion is judged from the stored picked quantity, not the recomputed one,
				// against the request's ShortageQty and Quantity. For example, stored picked 6
				// with Quantity 6.0 marks the line complete.
				if (isBackroomPickCompleted(actualBackroomPickedQty, shortageQty, currentQuantity)) {

					shipmentLine.setAttribute(AttributeNamesEnum.BackroomPickComplete.name(), "Y");

				}

			}
		}

	}

	/**
	 * Extract ExtnShortageReasonCode or ShortageReason or ShortageReasonCode based on which one is populated
	 *
	 * @param changeShipment
	 * @return
	 */
	private String extractShortageReason(Document changeShipment) {

		// The expression matches the attribute on any element, header or line, so a reason on any
		// shipment line counts for the whole request.
		String xpathTemplate = "//*/@%s";

		String[] reasonAttributeNames = { AttributeNamesEnum.ExtnShortageReasonCode.name(), AttributeNamesEnum.ShortageReason.name(),
				AttributeNamesEnum.ShortageReasonCode.name() };

		// Names are tried in the order ExtnShortageReasonCode, ShortageReason, ShortageReasonCode,
		// and the first non-blank value found wins; an empty string is returned when none is set.
		for (String attributeName : reasonAttributeNames) {
			String shortageReason = GeneralUtils.extractAttribute(changeShipment, String.format(xpathTemplate, attributeName));

			if (GeneralUtils.isValidString(shortageReason)) {
				return shortageReason;
			}
		}

		return "";
	}

	/**
	 * Extract the given attribute or if not found the given alternative attribute value from the shipment line.
	 *
	 * @param shipmentLine
	 * @param attribute
	 * @param alternativeAttribute
	 * @return
	 */
	private String extractAttributeValue(Element shipmentLine, AttributeNamesEnum attribute, AttributeNamesEnum alternativeAttribute) {

		// A null line, as when no stored line matches a key, yields an empty string instead of an
		// exception.
		if (shipmentLine == null) {
			return "";
		}

		String attributeValue = shipmentLine.getAttribute(attribute.name());

		return GeneralUtils.isValidString(attributeValue) ? attributeValue : shipmentLine.getAttribute(alternativeAttribute.name());
	}

	/**
	 * Check whether the pick count is completed - basically if the picked quantity matches the total quantity (or) the shortage quantity
	 *
	 * @param backroomPickedQuantity
	 * @param shortageQty
	 * @param quantity
	 * @return
	 */
	private boolean isBackroomPickCompleted(String backroomPickedQuantity, String shortageQty, String quantity) {
		// True when the picked amount is at least the quantity, or the shortage is at least the
		// picked amount; each test is ignored when both of its values are zero. For example,
		// picked 4, quantity 6 and shortage 5 is complete through the second test, while all three
		// at 0 is not.
		return (!isZeroPair(backroomPickedQuantity, quantity) && Double.compare(NumberUtils.toDouble(backroomPickedQuantity), NumberUtils.toDouble(quantity)) >= 0)
				|| (!isZeroPair(shortageQty, backroomPickedQuantity)
				&& Double.compare(NumberUtils.toDouble(shortageQty), NumberUtils.toDouble(backroomPickedQuantity)) >= 0);
	}

	/**
	 * Check whether both of the given values are zero
	 *
	 * @param firstValue
	 * @param secondValue
	 * @return
	 */
	private boolean isZeroPair(String firstValue, String secondValue) {
		return Double.compare(NumberUtils.toDouble(firstValue), NumberUtils.DOUBLE_ZERO.doubleValue()) == 0
				&& Double.compare(NumberUtils.toDouble(secondValue), NumberUtils.DOUBLE_ZERO.doubleValue()) == 0;
	}

	/**
	 * Calculate the new backroom picked quantity after cancellation of shipment lines.
	 *
	 * Cancel Qty = Actual Qty - Current Qty, Non Picked Qty = Actual Qty - Backroom Picked Qty.
	 * If Backroom Picked Qty equals Actual Qty, the new quantity is Backroom Picked Qty - Cancel Qty.
	 * Otherwise, if Cancel Qty <= Non Picked Qty, Backroom Picked Qty is kept unchanged;
	 * otherwise the unpicked quantity is cancelled first and the rest comes off the picked quantity,
	 * so the new quantity is Actual Qty - Cancel Qty.
	 * Blank is returned if the new backroom picked quantity is 0.
	 *
	 * @param currentQuantity
	 * @param actualQuantity
	 * @param backroomPickedQuantity
	 * @return
	 */
	private String calculateBackroomPickedQuantity(String currentQuantity, String actualQuantity, String backroomPickedQuantity) {

		double currentQuantityNum = NumberUtils.toDouble(currentQuantity);
		double actualQuantityNum = NumberUtils.toDouble(actualQuantity);
		double backroomPickedQuantityNum = NumberUtils.toDouble(backroomPickedQuantity);

		double cancelledQuantity = actualQuantityNum - currentQuantityNum;
		double nonPickedQuantity = actualQuantityNum - backroomPickedQuantityNum;

		double newBackroomPickedQuantity;

		// The equality test compares the raw strings, so 10 and 10.0 differ and take the else
		// branch. There the non-picked amount is 0, so any positive cancel still gives actual
		// minus cancel, the same result.
		if (backroomPickedQuantity.equals(actualQuantity)) {
			newBackroomPickedQuantity = backroomPickedQuantityNum - cancelledQuantity;
		} else {
			// A cancel that fits within the unpicked amount returns the original picked string
			// untouched. For example, actual 10, picked 6 and current 8 cancels 2 against 4
			// unpicked and returns 6.
			if (Double.compare(cancelledQuantity, nonPickedQuantity) <= 0) {
				return backroomPickedQuantity;
			} else if (Double.compare(cancelledQuantity, backroomPickedQuantityNum) > 0) {
				// Example: actual 10, picked 6 and current 1 cancel 9, which is more than both the
				// 4 unpicked and the 6 picked: the 4 unpicked and 5 picked go, giving 1.0.
				newBackroomPickedQuantity = actualQuantityNum - cancelledQuantity;
			} else {
				// A cancel that exceeds the unpicked amount but not the picked one also comes off
				// the picked quantity. For example, actual 10, picked 6 and current 5 cancels 5
				// against 4 unpicked, giving 5.0.
				newBackroomPickedQuantity = actualQuantityNum - cancelledQuantity;
			}
		}

		// A zero result is returned as an empty string, so the caller blanks the attributes. For
		// example, actual and picked both 10 with current 0 gives 0.
		return Double.compare(newBackroomPickedQuantity, NumberUtils.DOUBLE_ZERO.doubleValue()) == 0 ? "" : Double.toString(newBackroomPickedQuantity);
	}

	/**
	 * Handle shipment cancellation (or) not.
	 *
	 * @param documentType
	 * @param cancelReasonCode
	 * @return
	 */
	private boolean shouldHandleAsCancellation(String documentType, String cancelReasonCode) {
		// Transfer orders are always treated as cancellations; other requests are treated as
		// cancellations only when they carry a cancel reason.
		return GeneralUtils.isTransferOrder(documentType) || GeneralUtils.isValidString(cancelReasonCode);
	}

	/**
	 * Call the API to get shipment lines for each line quantity, customer picked quantity and backroom picked quantity
	 *
	 * @param env
	 * @param shipmentKey
	 * @return
	 */
	private Document getShipmentList(final YFSEnvironment env, final String shipmentKey) {

		// The request's ShipmentKey fills the template, and it is blank when the request has none;
		// invokeAPI from the parent class runs getShipmentList with the shared output template.
		final Document getShipmentListInput = YFCDocument.getDocumentFor(String.format(GET_SHIPMENT_DETAILS_INPUT_TEMPLATE, shipmentKey)).getDocument();

		return invokeAPI(env, CallAPIEnum.getShipmentList.name(), getShipmentListInput, GET_SHIPMENT_DETAILS_OUTPUT_TEMPLATE_DOC);
	}

}
