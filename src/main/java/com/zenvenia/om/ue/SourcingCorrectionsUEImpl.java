/*
 * Builds a reduced sourcing-correction response from a promise request, dropping ship nodes whose
 * names begin with ZEM or ZUK. The output is a new Promise document, not a copy of the input. For
 * each PromiseLine and PromiseServiceLine it carries over only the LineId, each sourcing rule
 * detail's SeqNo and the ShipNode values that survive the filter. Both kinds of line go through
 * adjustPromiseLinesDetails, which places SourcingRuleDetails directly under the line instead of
 * under a SourcingRuleHeader.
 */
package com.zenvenia.om.ue;

import com.zenvenia.om.common.GeneralUtils;
import com.yantra.yfc.dom.YFCDocument;
import com.yantra.yfc.log.YFCLogCategory;
import com.yantra.yfs.japi.YFSEnvironment;
import com.yantra.yfs.japi.YFSUserExitException;
import com.yantra.yfs.japi.ue.OMPGetSourcingCorrectionsUE;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/*
 * Description - Minor adjustment to remove ship nodes starting with ZEM or ZUK
 * 
 */

public class SourcingCorrectionsUEImpl implements OMPGetSourcingCorrectionsUE {

	private static YFCLogCategory LOGGER = YFCLogCategory
			.instance(SourcingCorrectionsUEImpl.class);

	@Override
	public Document getSourcingCorrections(YFSEnvironment env, Document input)
			throws YFSUserExitException {
		if (LOGGER.isVerboseEnabled()) {
			LOGGER.verbose("Input to SourcingCorrectionsUEImpl:"
					+ YFCDocument.getDocumentFor(input));
		}

		Document output = GeneralUtils.createDocument("Promise");
		Element promiseElement = output.getDocumentElement();

		NodeList inputPromiseLines = GeneralUtils.extractNodes(input,
				"/Promise/PromiseLines/PromiseLine");
		// The PromiseLines wrapper is created only when at least one input line exists, so a
		// request with no lines of either kind yields a bare Promise element.
		if (inputPromiseLines != null && inputPromiseLines.getLength() > 0) {
			Element promiseLines = (Element) promiseElement
					.appendChild(output.createElement("PromiseLines"));

			for (int i = 0; i < inputPromiseLines.getLength(); i++) {
				Element inputPromiseLine = (Element) inputPromiseLines.item(i);

				Element promiseLine = (Element) promiseLines
						.appendChild(output.createElement("PromiseLine"));
				adjustPromiseLinesDetails(inputPromiseLine, promiseLine, output);
			}
		}
		NodeList inputPromiseServiceLines = GeneralUtils.extractNodes(input,
				"/Promise/PromiseServiceLines/PromiseServiceLine");
		// Service lines are handled the same way as promise lines, under their own wrapper
		// element.
		if (inputPromiseServiceLines != null
				&& inputPromiseServiceLines.getLength() > 0) {
			Element promiseServiceLines = (Element) promiseElement
					.appendChild(output.createElement("PromiseServiceLines"));

			for (int i = 0; i < inputPromiseServiceLines.getLength(); i++) {
				Element inputPromiseServiceLine = (Element) inputPromiseServiceLines
						.item(i);

				Element promiseServiceLine = (Element) promiseServiceLines
						.appendChild(output
								.createElement("PromiseServiceLine"));
				adjustPromiseLinesDetails(inputPromiseServiceLine,
						promiseServiceLine, output);
			}
		}

		if (LOGGER.isVerboseEnabled()) {
			LOGGER.verbose("Output of SourcingCorrectionsUEImpl:"
					+ YFCDocument.getDocumentFor(output));
		}
		return output;
	}

	/**
	 * Copies one line into the output and filters its ship nodes; the output document is passed in
	 * so that new elements are created by the document that will own them.
	 */
	private void adjustPromiseLinesDetails(Element inputPromiseLine,
			Element outputPromiseLine, Document output) {
		outputPromiseLine.setAttribute("LineId",
				inputPromiseLine.getAttribute("LineId"));
		// SourcingRuleDetails is always added, even when the input line has no rule details, so
		// every output line carries this element.
		Element sourcingRuleDetails = (Element) outputPromiseLine
				.appendChild(output.createElement("SourcingRuleDetails"));

		NodeList inputSourcingRuleDetails = GeneralUtils
				.extractNodes(
						inputPromiseLine,
						"./SourcingRuleHeader/SourcingRuleDetails/SourcingRuleDetail");

		for (int j = 0; j < inputSourcingRuleDetails.getLength(); j++) {
			Element inputSourcingRuleDetail = (Element) inputSourcingRuleDetails
					.item(j);
			Element sourcingRuleDetail = (Element) sourcingRuleDetails
					.appendChild(output
							.createElement("SourcingRuleDetail"));
			// getAttribute returns an empty string when SeqNo is absent, so such a detail still
			// gets a SeqNo attribute, set to empty.
			sourcingRuleDetail.setAttribute("SeqNo",
					inputSourcingRuleDetail.getAttribute("SeqNo"));

			NodeList inputShipNodes = GeneralUtils.extractNodes(
					inputSourcingRuleDetail, "./ShipNodes/ShipNode");
			// ShipNodes is created before filtering, so a detail whose nodes all start with ZEM or
			// ZUK still gets an empty ShipNodes element; a detail with no input nodes gets none.
			if (inputShipNodes != null && inputShipNodes.getLength() > 0) {
				Element shipNodes = (Element) sourcingRuleDetail
						.appendChild(output.createElement("ShipNodes"));

				for (int k = 0; k < inputShipNodes.getLength(); k++) {
					Element inputShipNode = (Element) inputShipNodes.item(k);
					String inputShipNodeValue = inputShipNode
							.getAttribute("ShipNode");

					// startsWith is case-sensitive, so ZEM01 and ZUK7 are dropped while zem01 and
					// AZEM are kept.
					if (inputShipNodeValue.startsWith("ZEM")
							|| inputShipNodeValue.startsWith("ZUK")) {
						// skip these
						// Donot add these under ShipNodes
					} else {
						Element shipNode = (Element) shipNodes
								.appendChild(output.createElement("ShipNode"));
						shipNode.setAttribute("ShipNode", inputShipNodeValue);
					}

				}
			}

		}
	}

	/**
	 * Runs the exit on an XML file outside the platform; null is passed as the environment, which
	 * getSourcingCorrections does not use.
	 */
	public static void main(String[] args) {
		String filePath = "C:\\GSOT\\acme\\poc\\SourcingCorrectionInput.txt";
		try {
			YFCDocument inputDocument = YFCDocument
					.getDocumentForXMLFile(filePath);

			SourcingCorrectionsUEImpl souringCorrectionImpl = new SourcingCorrectionsUEImpl();
			Document output = souringCorrectionImpl.getSourcingCorrections(
					null, inputDocument.getDocument());
			System.out.println("Output:"
					+ GeneralUtils.convertDocToString(output));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
