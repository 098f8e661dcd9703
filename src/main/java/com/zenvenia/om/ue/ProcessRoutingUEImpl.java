/*
 * Flags promise shipments for rejection when their ship node is on a configured list. The input
 * root is deep-copied into a new document, and NODES_TO_REJECT is split on commas. Each
 * PromiseShipment in the copy whose ShipNode matches an entry gets RejectShipment="true", and
 * shipments that do not match are left as they were. Two platform configuration properties are
 * also written to the log.
 */
package com.zenvenia.om.ue;

import com.zenvenia.om.api.AbstractCustomAPI;
import com.zenvenia.om.common.GeneralUtils;
import com.yantra.yfc.dom.YFCDocument;
import com.yantra.yfc.log.YFCLogCategory;
import com.yantra.yfc.util.YFCConfigurator;
import com.yantra.yfs.japi.YFSEnvironment;
import com.yantra.yfs.japi.YFSUserExitException;
import com.yantra.yfs.japi.ue.OMPProcessRoutingExternallyUE;

import java.util.Arrays;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/*
 * Description - Rejects promise shipments whose ship node is in the
 * configured NODES_TO_REJECT list
 * 
 */

public class ProcessRoutingUEImpl extends AbstractCustomAPI implements
		OMPProcessRoutingExternallyUE {

	private static YFCLogCategory LOGGER = YFCLogCategory
			.instance(ProcessRoutingUEImpl.class);

	private static String NODES_TO_REJECT_PARAMETER = "NODES_TO_REJECT";

	@Override
	public Document processRoutingExternally(YFSEnvironment env, Document input)
			throws YFSUserExitException {
		if (LOGGER.isVerboseEnabled()) {
			LOGGER.verbose("Input to processRoutingExternallyUEImpl:"
					+ YFCDocument.getDocumentFor(input));
		}
		Element inputRootElement = input.getDocumentElement();
		Document output = GeneralUtils.createDocument();
		output.appendChild(output.importNode(inputRootElement, true));

		String nodesToRejectParameter = getProperty(NODES_TO_REJECT_PARAMETER);
		// Tokens are not trimmed, so "N1, N2" yields " N2", and a shipment at node N2 would then
		// not be rejected.
		List<String> nodesToReject = Arrays.asList(nodesToRejectParameter
				.split(","));
		LOGGER.verbose("Nodes to Reject:" + nodesToReject);

		NodeList promiseShipments = GeneralUtils.extractNodes(output,
				"/PromiseShipments/PromiseShipment");
		for (int i = 0; i < promiseShipments.getLength(); i++) {
			Element promiseShipment = (Element) promiseShipments.item(i);
			String shipNode = promiseShipment.getAttribute("ShipNode");
			LOGGER.verbose("ShipNode:" + shipNode);

			// contains uses String.equals, so the match is exact and case-sensitive. A shipment
			// without a ShipNode attribute reads as an empty string, which matches only if the
			// list holds an empty token, as "N1,,N2" does.
			if (nodesToReject != null && nodesToReject.contains(shipNode)) {
				promiseShipment.setAttribute("RejectShipment", "true");
			}
			LOGGER.verbose("node:" + YFCDocument.getNodeFor(promiseShipment));
		}

		// These log lines only report configuration values and do not affect the output.
		LOGGER.verbose("reading from property file:"
				+ YFCConfigurator.getInstance().getProperty(
						"xapirest.servlet.authstyle"));

		LOGGER.verbose("reading from property file - yfs.send_to_test_queue_ste:"
				+ YFCConfigurator.getInstance().getProperty(
						"yfs.send_to_test_queue_ste"));

		if (LOGGER.isVerboseEnabled()) {
			LOGGER.verbose("Output of processRoutingExternallyUEImpl:"
					+ YFCDocument.getDocumentFor(output));
		}
		return output;
	}
}
