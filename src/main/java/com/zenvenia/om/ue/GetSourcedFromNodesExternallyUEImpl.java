/*
 * Assigns one configured ship node to every promise line of a sourcing request. The input root is
 * deep-copied into a new document, so the caller's document is left unchanged. Each PromiseLine in
 * the copy then gets a ShipNodes element holding a single ShipNode, whose value comes from the
 * SHIPNODE_TO_ASSIGN property.
 */
package com.zenvenia.om.ue;

import com.zenvenia.om.api.AbstractCustomAPI;
import com.zenvenia.om.common.GeneralUtils;
import com.yantra.yfc.dom.YFCDocument;
import com.yantra.yfc.log.YFCLogCategory;
import com.yantra.yfc.util.YFCConfigurator;
import com.yantra.yfs.japi.YFSEnvironment;
import com.yantra.yfs.japi.YFSUserExitException;
import com.yantra.yfs.japi.ue.OMPGetSourcedFromNodesExternallyUE;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class GetSourcedFromNodesExternallyUEImpl extends AbstractCustomAPI
		implements OMPGetSourcedFromNodesExternallyUE {

	private static YFCLogCategory LOGGER = YFCLogCategory
			.instance(GetSourcedFromNodesExternallyUEImpl.class);

	private static String SHIPNODE_TO_ASSIGN = "SHIPNODE_TO_ASSIGN";

	@Override
	public Document getSourcedFromNodesExternally(YFSEnvironment env,
			Document input) throws YFSUserExitException {
		if (LOGGER.isVerboseEnabled()) {
			LOGGER.verbose("Input to getSourcedFromNodesExternallyUEImpl:"
					+ YFCDocument.getDocumentFor(input));
		}

		Element inputRootElement = input.getDocumentElement();
		Document output = GeneralUtils.createDocument();
		// importNode with deep=true copies the whole subtree; appending the original element
		// directly would fail, because a DOM node cannot be added to a document other than its
		// owner.
		output.appendChild(output.importNode(inputRootElement, true));

		// The property is read once per call, and the same node value is used for every line.
		String shipNodeToAssign = getProperty(SHIPNODE_TO_ASSIGN);
		LOGGER.verbose("shipNodeToAssign:" + shipNodeToAssign);

		NodeList promiseLines = GeneralUtils.extractNodes(output,
				"/Promise/PromiseLines/PromiseLine");
		for (int i = 0; i < promiseLines.getLength(); i++) {
			Element promiseLine = (Element) promiseLines.item(i);

			// <ShipNodes>
			// <ShipNode ShipNode="3629"/>
			// </ShipNodes>

			Element shipNodesElement = output.createElement("ShipNodes");
			promiseLine.appendChild(shipNodesElement);

			Element shipNode = output.createElement("ShipNode");
			shipNode.setAttribute("ShipNode", shipNodeToAssign);

			shipNodesElement.appendChild(shipNode);

			LOGGER.verbose("node:" + YFCDocument.getNodeFor(promiseLine));
		}

		LOGGER.verbose("send_to_test_queue_ste property:"
				+ YFCConfigurator.getInstance().getProperty(
						"send_to_test_queue_ste"));

		if (LOGGER.isVerboseEnabled()) {
			LOGGER.verbose("Output of getSourcedFromNodesExternallyUEImpl:"
					+ YFCDocument.getDocumentFor(output));
		}
		return output;
	}
}
