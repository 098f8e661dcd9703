/*
 * Before a customer-pick confirmation is recorded, collects the shipment lines whose
 * ShortageReason is one of the enterprise's configured shortage reason codes. When there is at
 * least one, it sends them in a separate changeShipment call with BackOrderRemovedQuantity Y. Each
 * collected line carries its picked quantity as Quantity, along with its key, line numbers,
 * shortage quantity and reason. SHORTCC as message type and source, and the incoming document, are
 * stored in the environment context through DataTransferUtils before that call. The incoming
 * document is returned as received.
 */
package com.zenvenia.om.ue;

import com.zenvenia.om.api.AbstractCustomAPI;
import com.zenvenia.om.api.CommonCodeAPIUtils;
import com.zenvenia.om.api.DataTransferUtils;
import com.zenvenia.om.api.SOShipmentCustomAPI;
import com.zenvenia.om.common.GeneralUtils;
import com.zenvenia.om.common.enums.AttributeNamesEnum;
import com.zenvenia.om.common.enums.CallAPIEnum;
import com.zenvenia.om.common.enums.LiteralValuesEnum;
import com.yantra.pca.ycd.japi.ue.YCDBeforeConfirmShipmentOfRecordCustomerPickUE;
import com.yantra.yfc.dom.YFCDocument;
import com.yantra.yfc.log.YFCLogCategory;
import com.yantra.yfs.japi.YFSEnvironment;
import com.yantra.yfs.japi.YFSUserExitException;

import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class BeforeConfirmShipmentRecordCustPickUEImpl extends AbstractCustomAPI implements YCDBeforeConfirmShipmentOfRecordCustomerPickUE {

	private static YFCLogCategory LOGGER = YFCLogCategory.instance(BeforeConfirmShipmentRecordCustPickUEImpl.class);
	
	/**
	 * Template for the separate changeShipment request: the first placeholder is the shipment key
	 * and the second the BackOrderRemovedQuantity flag, with lines appended under the empty
	 * ShipmentLines element.
	 */
	private static final String CHANGE_CUSTOM_SHOTRAGE = "<Shipment ShipmentKey='%s' BackOrderRemovedQuantity='%s' ><ShipmentLines/></Shipment>";

	@Override
	public Document beforeConfirmShipmentOfRecordCustomerPick(final YFSEnvironment env,
			final Document customerReportPickConfShipmentInput) throws YFSUserExitException {

		Document output = customerReportPickConfShipmentInput;
		
		LOGGER.verbose("Tailored Input before beforeConfirmShipmentOfRecordCustomerPick:" + GeneralUtils.convertDocToString(output));
		
		String organizationCode = SOShipmentCustomAPI.extractEnterpriseCode(customerReportPickConfShipmentInput);
		Boolean callChangeShipemt = false;
		
		CommonCodeAPIUtils commonCodeUtils = new CommonCodeAPIUtils();
		// Reason codes configured for the enterprise. A line's reason must appear here exactly,
		// since List.contains compares with equals and is case-sensitive.
		List<String> shortageReasonCodeList = commonCodeUtils.getShortageReasonCodes(env, organizationCode);
		
		NodeList shipmentLines = GeneralUtils.extractNodes(customerReportPickConfShipmentInput,
				"/Shipment/ShipmentLines/ShipmentLine");
		
		LOGGER.verbose("Tailored Output shipmentLines:" + shipmentLines);

		Element changeShipmentElement = customerReportPickConfShipmentInput.getDocumentElement();
		String shipmentKey = changeShipmentElement.getAttribute(AttributeNamesEnum.ShipmentKey.name());
		
		String backOrderRemovedQuantity = "Y";
		
		String customShortageInput = String.format(CHANGE_CUSTOM_SHOTRAGE, shipmentKey, backOrderRemovedQuantity);
		final Document changeShipmentInput = YFCDocument.getDocumentFor(customShortageInput).getDocument();
		// The ShipmentLines element of the new request, to which qualifying lines are appended.
		Element shipmentLiness = (Element) GeneralUtils.extractNode(changeShipmentInput, "/Shipment/ShipmentLines");
		
		for (int i = 0; i < shipmentLines.getLength(); i++) {

			final Element shipmentLine = (Element) shipmentLines.item(i);
			
			String shortageReason = shipmentLine.getAttribute(AttributeNamesEnum.ShortageReason.name());
			
			// A line with a listed ShortageReason, PickedQty 2 and ShortageQuantity 3 becomes a
			// request line with Quantity 2 and ShortageQuantity 3. Lines with a blank or unlisted
			// reason are left out.
			if (GeneralUtils.isValidString(shortageReason) && shortageReasonCodeList.contains(shortageReason)) {
				
				String pickedQty = shipmentLine.getAttribute(AttributeNamesEnum.PickedQty.name());
				String shipmentLineKey = shipmentLine.getAttribute(AttributeNamesEnum.ShipmentLineKey.name());
				String shipmentLineNo = shipmentLine.getAttribute(AttributeNamesEnum.ShipmentLineNo.name());
				String shortageQuantity = shipmentLine.getAttribute(AttributeNamesEnum.ShortageQuantity.name());
				String shipmentSubLineNo = shipmentLine.getAttribute(AttributeNamesEnum.ShipmentSubLineNo.name());
				
				Element customShipmentLine = changeShipmentInput.createElement("ShipmentLine");
				
				customShipmentLine.setAttribute(AttributeNamesEnum.Quantity.name(), pickedQty);
				customShipmentLine.setAttribute(AttributeNamesEnum.ShipmentLineKey.name(), shipmentLineKey);
				customShipmentLine.setAttribute(AttributeNamesEnum.ShipmentLineNo.name(), shipmentLineNo);
				customShipmentLine.setAttribute(AttributeNamesEnum.ShortageQuantity.name(), shortageQuantity);
				customShipmentLine.setAttribute(AttributeNamesEnum.ShipmentSubLineNo.name(), shipmentSubLineNo);
				customShipmentLine.setAttribute(AttributeNamesEnum.ShortageReason.name(), shortageReason);
				
				shipmentLiness.appendChild(customShipmentLine);
				
				callChangeShipemt = true;

			}
		}
		
		LOGGER.verbose("Tailored Output beforeConfirmShipmentOfRecordCustomerPick input:" + GeneralUtils.convertDocToString(customerReportPickConfShipmentInput));

		// Context values are saved whether or not any line qualified, and before changeShipment is
		// invoked, so they are already in place while that call runs.
		DataTransferUtils.saveShortageMessageTypeInContext(env, LiteralValuesEnum.SHORTCC.name());
		DataTransferUtils.saveShortageInputDocumentInContext(env, customerReportPickConfShipmentInput);
		DataTransferUtils.saveShortageSourceInContext(env, LiteralValuesEnum.SHORTCC.name());

		// changeShipment is called only when at least one line was appended, so a request with no
		// qualifying lines is not sent.
		if (callChangeShipemt) {
			invokeAPI(env, CallAPIEnum.changeShipment.name(), changeShipmentInput);
		}

		if (LOGGER.isVerboseEnabled()) {
			LOGGER.verbose("Tailored beforeConfirmShipmentOfRecordCustomerPick input:"
					+ GeneralUtils.convertDocToString(output));

			LOGGER.verbose("Tailored changeShipment customer pick shortage input:"
					+ GeneralUtils.convertDocToString(changeShipmentInput));
		}

		// The incoming document is returned unchanged; the shortage adjustments go only through
		// the separate changeShipment call.
		return output;
	}
	
	public static void main(String[] args) {
		testBeforeConfirm();
	}

	/**
	 * Reads the XML input from a fixed local path, runs the user exit with a null environment and
	 * prints the returned document, printing the stack trace of any exception.
	 */
	private static void testBeforeConfirm() {
		String filePath = "C:\\Users\\devuser\\Documents\\project\\Input\\ConfirmAssignmentsInput.txt";
		try {
			YFCDocument inputDocument = YFCDocument.getDocumentForXMLFile(filePath);
			BeforeConfirmShipmentRecordCustPickUEImpl confirmAssignmentsUEImpl = new BeforeConfirmShipmentRecordCustPickUEImpl();
			Document output = confirmAssignmentsUEImpl.beforeConfirmShipmentOfRecordCustomerPick(null, inputDocument.getDocument());
			System.out.println("Output:" + GeneralUtils.convertDocToString(output));
		} catch (Exception e) {
			e.printStackTrace();
		} 
	}

}
