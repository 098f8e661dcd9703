/*
 * Decides whether a monitored order holds a genuine backorder. evaluateCondition selects the order
 * lines under /MonitorConsolidation/Order whose IntentionalBackorder attribute equals the N
 * literal, then walks each line's OrderStatuses/OrderStatus entries. It returns true at the first
 * Status that matches the backordered status code, ignoring case, and false otherwise.
 * setProperties merges configured values into a Properties object that this class only logs. main
 * runs a copy of the same scan against an XML file whose root is Order, and prints the result.
 */
package com.zenvenia.om.condition;

import com.zenvenia.om.api.AbstractCustomAPI;
import com.zenvenia.om.common.GeneralUtils;
import com.zenvenia.om.common.enums.AttributeNamesEnum;
import com.zenvenia.om.common.enums.LiteralValuesEnum;
import com.zenvenia.om.common.enums.SOStatusEnum;
import com.yantra.ycp.japi.YCPDynamicConditionEx;
import com.yantra.yfc.dom.YFCDocument;
import com.yantra.yfc.log.YFCLogCategory;
import com.yantra.yfs.japi.YFSEnvironment;

import java.io.File;
import java.util.Map;
import java.util.Properties;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class IsNotPreOrderImpl extends AbstractCustomAPI implements YCPDynamicConditionEx {

	private static final YFCLogCategory LOG = YFCLogCategory
			.instance(IsNotPreOrderImpl.class);

	private Properties properties = new Properties();

	/**
	 * Constructor
	 */
	public IsNotPreOrderImpl() {
		super();
	} // End-Constructor()

	/**
	 * This method is used for implementing the condition.
	 *
	 * @param env
	 *            YFS Environment
	 * @param name
	 *            Name of the Condition
	 * @param arguments
	 *            Arguments passed to the condition
	 * @param input
	 *            Input XML for evaluating the condition
	 * @return true or false for result of evaluation
	 */

	public boolean evaluateCondition(YFSEnvironment env, String name,
			Map arguments, Document input) {

		if (LOG.isVerboseEnabled()) {
			LOG.verbose("Name:" + name);
			LOG.verbose("arguments:" + arguments);
			LOG.verbose("Properties:" + properties);

			if (input != null)
				LOG.verbose("Input Document:"
						+ YFCDocument.getDocumentFor(input));
			else
				LOG.verbose("Input Document:" + input);
		}

		// The flag is not set to true in this method, because a match returns early; reaching the
		// final return means no line matched.
		boolean IsGenuieneBackorder=false;
		LOG.verbose("Backorder Monitor Condition Input: "+GeneralUtils.convertDocToString(input));
		// Lines whose IntentionalBackorder is missing or holds another value, such as 'Y', are
		// left out, so intentional backorders can never make the condition true.
		NodeList nonIntentialBackorderLines=GeneralUtils.extractNodes(input, "/MonitorConsolidation/Order/OrderLines/OrderLine[@IntentionalBackorder='"+LiteralValuesEnum.N.name()+"']");
		// With no qualifying lines the loops are skipped and the method returns false.
		if (GeneralUtils.isValidNodeList(nonIntentialBackorderLines)) {
			for(int i=0;i<nonIntentialBackorderLines.getLength();i++){
				Element eachNonIntBackOrderLine=(Element)nonIntentialBackorderLines.item(i);
				// The relative path keeps the search inside the current line, so statuses of other
				// lines are not mixed in.
				NodeList statusCodeList=GeneralUtils.extractNodes(eachNonIntBackOrderLine, "./OrderStatuses/OrderStatus");
				if(GeneralUtils.isValidNodeList(statusCodeList)){
					for(int j=0;j<statusCodeList.getLength();j++){
						Element eachStatusLine=(Element)statusCodeList.item(j);
						if(eachStatusLine.getAttribute(AttributeNamesEnum.Status.name()).equalsIgnoreCase(SOStatusEnum.BACKORDERED.getStatusCode())){
							// Returns at the first backordered status found on any qualifying
							// line; the remaining lines and statuses are not examined.
							return true;//genuine backordered 
						}	
					}
				}
			}
		}
		LOG.verbose("Is Genuine Backorder:"+IsGenuieneBackorder);
		return IsGenuieneBackorder;
	}
	
	/**
	 * This method is used to set the property map.
	 *
	 * @param map
	 *            Property Map
	 */
	public void setProperties(java.util.Map map) {
		// A null map leaves the stored values unchanged, and keys that appear again overwrite
		// earlier values.
		if (map != null) {
			this.properties.putAll(map);
		}
	}
	
	

	
	public static void main(String[] args){
		testConditionEvaluation();
	}
	
	private static void testConditionEvaluation(){
		
		// Reads a fixed local file path, so this test only runs where that file exists.
		File file=new File("D:\\Projects\\Sample\\poc\\IntentionalBackorderCheck.xml");
		Document input=YFCDocument.getDocumentFor(file).getDocument();
		
		boolean IsGenuieneBackorder=false;
		// Unlike evaluateCondition, this path expects Order as the document root rather than
		// MonitorConsolidation.
		NodeList nonIntentialBackorderLines=GeneralUtils.extractNodes(input, "/Order/OrderLines/OrderLine[@IntentionalBackorder='"+LiteralValuesEnum.N.name()+"']");
		
		if (GeneralUtils.isValidNodeList(nonIntentialBackorderLines)) {
			for(int i=0;i<nonIntentialBackorderLines.getLength();i++){
				Element eachNonIntBackOrderLine=(Element)nonIntentialBackorderLines.item(i);
				NodeList statusCodeList=GeneralUtils.extractNodes(eachNonIntBackOrderLine, "./OrderStatuses/OrderStatus");
				if(GeneralUtils.isValidNodeList(statusCodeList)){
					for(int j=0;j<statusCodeList.getLength();j++){
						Element eachStatusLine=(Element)statusCodeList.item(j);
						if(eachStatusLine.getAttribute(AttributeNamesEnum.Status.name()).equalsIgnoreCase(SOStatusEnum.BACKORDERED.getStatusCode())){
							// There is no early return here, so scanning continues after a match;
							// the printed result is the same.
							IsGenuieneBackorder=true;//genuine backordered
						}	
					}
				}
			}
		}
		
		
		System.out.println("result:"+IsGenuieneBackorder);
	}


} // End-IsNotPreOrderImpl
