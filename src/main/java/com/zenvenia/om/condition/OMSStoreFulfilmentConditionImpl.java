/*
 * Decides whether an order's ship node fulfils as a store. evaluateCondition resolves ShipNode,
 * DeliveryMethod and DocumentType through getAttributeValue, then looks up the node's type through
 * MasterDataAPIUtils. It returns true when that type is a new-style store or a legacy store. Hub,
 * transfer and pickup flags are computed and logged but do not change the result. The ship node
 * XPath comes from the SHIPNODE_XPATH property, read through the inherited getProperty, so
 * setProperties must have run before evaluation for that XPath to be used.
 */
package com.zenvenia.om.condition;

import com.zenvenia.om.api.AbstractCustomAPI;
import com.zenvenia.om.api.MasterDataAPIUtils;
import com.zenvenia.om.common.GeneralUtils;
import com.zenvenia.om.common.enums.AttributeNamesEnum;
import com.yantra.ycp.japi.YCPDynamicConditionEx;
import com.yantra.yfc.dom.YFCDocument;
import com.yantra.yfc.log.YFCLogCategory;
import com.yantra.yfs.japi.YFSEnvironment;
import com.yantra.yfs.japi.YFSException;

import java.util.Map;
import java.util.Properties;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class OMSStoreFulfilmentConditionImpl extends AbstractCustomAPI
		implements YCPDynamicConditionEx {

	private static final YFCLogCategory LOGGER = YFCLogCategory
			.instance(OMSStoreFulfilmentConditionImpl.class);

	private static final String SHIPNODE_XPATH_PARAMETER="SHIPNODE_XPATH";
	private static final String DELIVERY_METHOD_XPATH_CONDITION="DELIVERY_METHOD_CONDITION";
	
	private Properties properties = new Properties();

	/**
	 * Constructor
	 */
	public OMSStoreFulfilmentConditionImpl() {
		super();
	} // End-Constructor()

	
	@Override
	public boolean evaluateCondition(YFSEnvironment env, String name,
			Map arguments, Document input) {

		if (LOGGER.isVerboseEnabled()) {
			LOGGER.verbose("Name:" + name);
			LOGGER.verbose("arguments:" + arguments);
			LOGGER.verbose("Properties:" + properties);

			if (input != null)
				LOGGER.verbose("Input Document:"
						+ YFCDocument.getDocumentFor(input));
			else
				LOGGER.verbose("Input Document:" + input);
		}

		boolean isStore=false;
		
		// This may be absent; getAttributeValue then falls back to the root element and the
		// arguments map.
		String shipNodeXPath=getProperty(SHIPNODE_XPATH_PARAMETER);
		String shipNode=getAttributeValue(arguments, input, AttributeNamesEnum.ShipNode.name(), shipNodeXPath);	
		// DeliveryMethod and DocumentType get no XPath of their own and rely on the root attribute
		// and the arguments fallbacks.
		String deliveryMethod=getAttributeValue(arguments, input, AttributeNamesEnum.DeliveryMethod.name(), "");
		String documentType=getAttributeValue(arguments, input, AttributeNamesEnum.DocumentType.name(), null);
		
		// Fails the evaluation with a YFSException that carries the whole input and arguments when
		// no source yields a ship node.
		if(!GeneralUtils.isValidString(shipNode)){
			throw new YFSException("Unable to fetch the shipnode details from given input:"+GeneralUtils.convertDocToString(input)+":arguments:"+arguments);
		}
		
		if(!GeneralUtils.isValidString(shipNode)){
			throw new YFSException("Value for shipnode seems to be null/empty - verify the template is an option:"+GeneralUtils.convertDocToString(input)+":arguments:"+arguments);
		}
		
		MasterDataAPIUtils masterDataUtils = new MasterDataAPIUtils();
		// The node type drives every store check below; the helper instance is created fresh for
		// each evaluation.
		String nodeType = masterDataUtils.getShipNodeType(env, shipNode);
		// isHub, isTransferOrder and isPickupOrder are only used in the verbose log that follows.
		boolean isHub = MasterDataAPIUtils.isHUB(env, nodeType);
		boolean isNewStyleStore = MasterDataAPIUtils.isNewStyleStore(env, nodeType);
		boolean isLegacyStore=MasterDataAPIUtils.isLegacyStore(env, nodeType);
		boolean isTransferOrder=GeneralUtils.isTransferOrder(documentType);
		boolean isPickupOrder=GeneralUtils.isPickupOrder(deliveryMethod);
		
		if (LOGGER.isVerboseEnabled()) {
			LOGGER.verbose("NodeType:"+nodeType+" - isHub:"+isHub+" - isLegacyStore:"+isLegacyStore+"- is NewStyleStore:"+isNewStyleStore);
			LOGGER.verbose("DeliveyMethod:"+deliveryMethod+" - isPickupOrder:"+isPickupOrder);
			LOGGER.verbose("DocumentType:"+documentType+" - IsTransferOrder:"+isTransferOrder);
		}
		
		boolean isOMStoreFulfilment=false;
		// Example: a node whose type is classed as a legacy store gives true; a type that is
		// neither kind of store gives false.
		isOMStoreFulfilment=(isNewStyleStore||isLegacyStore);
		LOGGER.verbose("isOMStoreFulfilment:"+isOMStoreFulfilment);
		
		return isOMStoreFulfilment;
	}
	
	
	
	
	/**
	 * Tries three sources in order and stops at the first usable value: the XPath on the input,
	 * then the same-named attribute on the input's root element, then the arguments map. For
	 * example, if the XPath finds nothing but the root carries ShipNode='1214', the result is
	 * '1214' and the arguments are not read. The result is null when input and arguments are both
	 * null.
	 */
	private String getAttributeValue(Map arguments,Document input,String attributeName,String attributeValueXPath){
		
		String attributeValue=null;
		if(GeneralUtils.isValidString(attributeValueXPath)&&(input!=null)){
			attributeValue=GeneralUtils.extractAttribute(input, attributeValueXPath);
		}
		
		if(!GeneralUtils.isValidString(attributeValue)&& (input!=null)){
			Element conditionInputElement=input.getDocumentElement();
			attributeValue=conditionInputElement.getAttribute(attributeName);
		}
		
		if(!GeneralUtils.isValidString(attributeValue)&& (arguments!=null)){
			// The cast throws ClassCastException if the argument stored under that name is not a
			// String.
			attributeValue=(String)arguments.get(attributeName);
		}
		
		return attributeValue;
		
	}
	
	
	
	
	
	
	
	
	
	
	
	@Override
	public void setProperties(Map map) {
		if (map != null) {
			// Values merge into the local copy, so repeated calls keep earlier keys unless they
			// are overwritten.
			this.properties.putAll(map);
			// Handed on, as getProperty reads the properties of AbstractCustomAPI.
			setProperties(this.properties);
		}
		
	}

	
	
	
	
	
	
	
	public static void main(String[] args){
		testConditionEvaluation();
	
	}
	
	
	private static void testConditionEvaluation()
	{
		
		// Builds an in-memory ShipNodeList so the boolean XPath helper can be tried without a
		// running system.
		String shipNodeListOutput="<ShipNodeList><ShipNode NodeType='Store' ShipNode='1214'/></ShipNodeList>";
	
		String Expression= "/ShipNodeList/ShipNode/@NodeType='Store'";
	
		boolean test=GeneralUtils.evaluateBoolean(YFCDocument.getDocumentFor(shipNodeListOutput).getDocument(), Expression);
		
		System.out.println("result:"+test);
	}
	
	
	
	
	
}
