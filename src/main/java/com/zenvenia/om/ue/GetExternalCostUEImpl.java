/*
 * Marks promise assignment options at configured ship nodes as rejected. getExternalCostForOptions
 * deep-copies the Promise input and reads the comma-separated NODES_TO_REJECT property. It sets
 * RejectChoice to Y, with a reason, on each PossibleAssignments/Assignment whose ShipNode exactly
 * matches a listed node, then returns the copy.
 */
package com.zenvenia.om.ue;

import com.zenvenia.om.api.AbstractCustomAPI;
import com.zenvenia.om.common.GeneralUtils;
import com.yantra.yfc.dom.YFCDocument;
import com.yantra.yfc.log.YFCLogCategory;
import com.yantra.yfc.util.YFCConfigurator;
import com.yantra.yfs.japi.YFSEnvironment;
import com.yantra.yfs.japi.YFSUserExitException;
import com.yantra.yfs.japi.ue.OMPGetExternalCostForOptionsUE;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class GetExternalCostUEImpl extends AbstractCustomAPI implements OMPGetExternalCostForOptionsUE {

	private static YFCLogCategory LOGGER = YFCLogCategory.instance(GetExternalCostUEImpl.class);
	private static String NODES_TO_REJECT_PARAMETER = "NODES_TO_REJECT";

	@Override
	public Document getExternalCostForOptions(YFSEnvironment env, Document input) throws YFSUserExitException {
		if (LOGGER.isVerboseEnabled()) {
			LOGGER.verbose("Input to getExternalCostForOptionsUEImpl:" + YFCDocument.getDocumentFor(input));
		}

		Element inputRootElement = input.getDocumentElement();
		Document output = GeneralUtils.createDocument();
		output.appendChild(output.importNode(inputRootElement, true));

		String nodesToRejectParameter = getProperty(NODES_TO_REJECT_PARAMETER);

		// An unset parameter gives an empty list, so no option is rejected; entries are not
		// trimmed, so " N2" never matches "N2".
		List<String> nodesToReject = GeneralUtils.isValidString(nodesToRejectParameter)
				? Arrays.asList(nodesToRejectParameter.split(","))
				: new ArrayList<String>();

		LOGGER.verbose("Nodes to Reject:" + nodesToReject);

		NodeList possibleAssignments = GeneralUtils.extractNodes(output,
				"/Promise/PromiseLines/PromiseLine/PossibleAssignments/Assignment");
		for (int i = 0; i < possibleAssignments.getLength(); i++) {
			Element possibleAssignment = (Element) possibleAssignments.item(i);
			String shipNode = possibleAssignment.getAttribute("ShipNode");
			LOGGER.verbose("ShipNode:" + shipNode);

			if (nodesToReject != null && nodesToReject.contains(shipNode)) {
				// For node N1 the reason reads "N1 is part of node to be rejected".
				possibleAssignment.setAttribute("RejectChoice", "Y");
				possibleAssignment.setAttribute("RejectionReason", shipNode + " is part of node to be rejected");
			}
			LOGGER.verbose("node:" + YFCDocument.getNodeFor(possibleAssignment));
		}

		// Logs the whole configurator property set at verbose level on every call.
		LOGGER.verbose("reading from property file:" + YFCConfigurator.getInstance().getProperties());

		if (LOGGER.isVerboseEnabled()) {
			LOGGER.verbose("Output of getExternalCostForOptionsUEImpl:" + YFCDocument.getDocumentFor(output));
		}
		return output;
	}

}
