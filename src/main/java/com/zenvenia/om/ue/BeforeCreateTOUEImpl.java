/*
 * Prepares a transfer-order create document by copying data from the sales order it is chained
 * from. beforeCreateOrder reads one ChainedFromOrderHeaderKey from the order lines and fetches
 * that sales order with line options through OrderDataAPIUtils. It copies the sales order's Extn
 * OrderSource and Language onto the transfer order header. For each transfer line whose matching
 * sales line has an OrderLineOption, it imports that sales line's OrderLineOptions and notes whose
 * reason codes are configured. The note types come from the NOTE_TYPES_TO_COPY property and are
 * cached in an instance field on first use. A missing header key raises YFSException and nothing
 * is copied.
 */
package com.zenvenia.om.ue;

import com.zenvenia.om.annotation.SDFComponent;
import com.zenvenia.om.api.AbstractCustomAPI;
import com.zenvenia.om.api.OrderDataAPIUtils;
import com.zenvenia.om.common.GeneralUtils;
import com.zenvenia.om.common.enums.AttributeNamesEnum;
import com.yantra.yfc.dom.YFCDocument;
import com.yantra.yfc.log.YFCLogCategory;
import com.yantra.yfs.japi.YFSEnvironment;
import com.yantra.yfs.japi.YFSException;
import com.yantra.yfs.japi.YFSUserExitException;
import com.yantra.yfs.japi.ue.YFSBeforeCreateOrderUE;

import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class BeforeCreateTOUEImpl extends AbstractCustomAPI implements YFSBeforeCreateOrderUE {

	private static YFCLogCategory LOGGER = YFCLogCategory.instance(BeforeCreateTOUEImpl.class);
	private static final String NOTE_TYPES_TO_COPY = "NOTE_TYPES_TO_COPY";
	/**
	 * Used when NOTE_TYPES_TO_COPY is not configured.
	 */
	private static final String DEFAULT_NOTE_TYPE_TO_COPY = "Personalization";
	
	/**
	 * Filled by copyNotes on first use and kept for the life of the instance, so later property
	 * changes are not picked up.
	 */
	private List<String> noteTypesToCopy = null;

	@Override
	public String beforeCreateOrder(YFSEnvironment env, String arg1) throws YFSUserExitException {
		// The string variant returns null; only the Document variant below does any work.
		return null;
	}

	@Override
	@SDFComponent(flows="BRB_ORDER_TAKING->BeforeCreateTransferOrderUserExit")
	public Document beforeCreateOrder(YFSEnvironment env, Document beforeCreateToUEInput)
			throws YFSUserExitException {

		if (LOGGER.isVerboseEnabled()) {
			LOGGER.verbose("Input to BeforeCreateTOUEImpl:" + YFCDocument.getDocumentFor(beforeCreateToUEInput));
		}
		
		NodeList orderlines = GeneralUtils.extractNodes(beforeCreateToUEInput, "/Order/OrderLines/OrderLine");
		
		// One header key is read, and that one sales order is used to look up every transfer line.
		String salesOrderHeaderKey = GeneralUtils.extractAttribute(beforeCreateToUEInput, "/Order/OrderLines/OrderLine/@ChainedFromOrderHeaderKey");
		Document salesOrderDetatils = null;
		if (GeneralUtils.isValidString(salesOrderHeaderKey)) {
			
			OrderDataAPIUtils orderAPIUtils = new OrderDataAPIUtils();
			salesOrderDetatils = orderAPIUtils.getOrderListWithLineOptions(env, salesOrderHeaderKey);
			
			//Copy order source and language from the sales order
			copyOrderSource(beforeCreateToUEInput, salesOrderDetatils);
			
			
			for (int i = 0; i < orderlines.getLength(); i++) {
				
				Element transferOrderLine = (Element) orderlines.item(i);
				String soOrderLineKey = transferOrderLine.getAttribute(AttributeNamesEnum.ChainedFromOrderLineKey.name());
			
				// Each transfer line is matched to its sales line through its
				// ChainedFromOrderLineKey.
				Element salesOrderLine = (Element) GeneralUtils.extractNode(salesOrderDetatils, "/OrderList/Order/OrderLines/OrderLine[@OrderLineKey='" + soOrderLineKey + "']");
				
				Element soOrderLineOption = (Element) GeneralUtils.extractNode(salesOrderLine, "./OrderLineOptions/OrderLineOption");
				boolean hasOrderLineOption = soOrderLineOption != null;
				// Lines whose sales line has no option get neither options nor notes.
				if(hasOrderLineOption) {
					Element soOrderLineOptions = (Element) GeneralUtils.extractNode(salesOrderLine, "./OrderLineOptions");
					// importNode makes a deep copy owned by this document; DOM does not allow
					// appending a node from the fetched sales-order document directly.
					transferOrderLine.appendChild(beforeCreateToUEInput.importNode(soOrderLineOptions, true));
					
					copyNotes(transferOrderLine, salesOrderLine, beforeCreateToUEInput);
				}
				
			}
		} else {
			// Without the header key there is no sales order to copy from, so creation is stopped
			// here.
			throw new YFSException("Unable to create Transfer Order because could not locate sales order header key, sounds something wrong!! Pls check: " + 
										GeneralUtils.convertDocToString(beforeCreateToUEInput));
		}
		
		if (LOGGER.isVerboseEnabled()) {
			LOGGER.verbose("Output from BeforeCreateTOUEImpl:" +  YFCDocument.getDocumentFor(beforeCreateToUEInput));
		}
		
		return beforeCreateToUEInput;
	}

	/**
	 * For each configured note type, copies every sales-line Note whose ReasonCode equals that
	 * type into the transfer line's Notes. Notes is created only when at least one note matches.
	 * The XPath comparison is exact, so "PERSONALIZATION,Personalization" runs two separate
	 * lookups.
	 */
	private void copyNotes(Element transferOrderLine, Element salesOrderLine, Document beforeCreateToUEInput) {
		if (noteTypesToCopy == null) {
			String noteTypeToCopy = getProperty(NOTE_TYPES_TO_COPY);
			LOGGER.verbose("Note Types to copy:" + noteTypeToCopy);
			if (noteTypeToCopy == null) {
				noteTypeToCopy = DEFAULT_NOTE_TYPE_TO_COPY;
			}
			
			// The list is split on commas without trimming, so "A, B" yields " B", which matches
			// only a ReasonCode with that leading space.
			noteTypesToCopy = Arrays.asList(noteTypeToCopy.split(","));
		}
		
		if (GeneralUtils.isValidList(noteTypesToCopy)) {
			
			for (String notesType : noteTypesToCopy) {
				
				NodeList soOrderLineNotes = GeneralUtils.extractNodes(salesOrderLine, "./Notes/Note[@ReasonCode='" + notesType + "']");
				if (GeneralUtils.isValidNodeList(soOrderLineNotes)) {
					
					Element notes = (Element) GeneralUtils.extractNode(transferOrderLine, "./Notes");
					if (notes == null) {
						notes = beforeCreateToUEInput.createElement("Notes");
						transferOrderLine.appendChild(notes);
					}
					
					for (int i = 0; i < soOrderLineNotes.getLength(); i++) {
						Element soOrderLineNote = (Element) soOrderLineNotes.item(i);
						notes.appendChild(beforeCreateToUEInput.importNode(soOrderLineNote, true));
					}
				}
			}
		}
	}

	/**
	 * Appends a new Extn under the transfer order root holding the sales order's OrderSource and
	 * Language.
	 */
	private void copyOrderSource(Document beforeCreateToUEInput, Document salesOrderDetatils) {
		String orderSource = GeneralUtils.extractAttribute(salesOrderDetatils, "/OrderList/Order/Extn/@OrderSource");
		String language = GeneralUtils.extractAttribute(salesOrderDetatils, "/OrderList/Order/Extn/@Language");
		
		Element extnEle = beforeCreateToUEInput.createElement("Extn");
		extnEle.setAttribute(AttributeNamesEnum.OrderSource.name(), orderSource);
		extnEle.setAttribute(AttributeNamesEnum.Language.name(), language);
		
		beforeCreateToUEInput.getDocumentElement().appendChild(extnEle);
	}

	public static void main(String[] args) {
		
		String filePath = "C:\\GSOT\\examplecorp\\poc\\xmls\\BeforeCreateTOInput.txt";
		
		try {
			
			YFCDocument inputDocument = YFCDocument.getDocumentForXMLFile(filePath);
			BeforeCreateTOUEImpl beforeCreateTOUEImpl = new BeforeCreateTOUEImpl();
			
			Properties properties = new Properties();
			properties.put("ProcureFromNode", "GB20");
			properties.put("Blah", "blahblah");
			// Both spellings are listed because ReasonCode matching is case-sensitive.
			properties.put("NOTE_TYPES_TO_COPY", "PERSONALIZATION,Personalization");
			beforeCreateTOUEImpl.setProperties(properties);
			
			Document output = beforeCreateTOUEImpl.beforeCreateOrder(null, inputDocument.getDocument());
			System.out.println("Output:" + GeneralUtils.convertDocToString(output));

		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	
	
}
