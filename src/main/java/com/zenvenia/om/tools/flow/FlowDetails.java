/*
 * Parses one flow's sub-flow config XML during construction into two lists: custom API nodes,
 * stored as class and method, and condition nodes, stored as class names. Both lists keep only
 * classes that start with one of the given package prefixes. The lists are built once, and the
 * getters return them without copying. The has methods tell the caller whether the flow contains
 * any custom component.
 */
package com.zenvenia.om.tools.flow;

import com.zenvenia.om.common.GeneralUtils;
import com.yantra.yfc.dom.YFCDocument;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public final class FlowDetails {

	private final String flowName;
	private final String flowGroupName;
	/**
	 * Entries take the form className:methodName, e.g. pkg.MyApi:invoke; getCustomApiClass and
	 * getCustomApiMethod split them back at the colon into index 0 and index 1.
	 */
	private List<String> customApiList;
	private List<String> dynamicConditionList;
	private List<String> customPackagePrefixes;
	
	
	/**
	 * Selects only API nodes whose Properties child has APIType Custom; API nodes of other types
	 * are never examined.
	 */
	private static final String CUSTOM_API_NODES_XPATH = "/SubFlowConfig/Node[@NodeType='API'][Properties/@APIType='Custom']";
	/**
	 * Every condition node is selected here; the prefix test in initialiseDynamicConditionList
	 * alone decides which of them are kept.
	 */
	private static final String CONDITION_NODES_XPATH = "/SubFlowConfig/Node[@NodeType='Condition']";
	private static final String METHOD_DELIMETER = ":";
	
	
	public FlowDetails(final String flowName, final String flowGroupName, final Node subFlow, final List<String> customPackagePrefixes) {
		this.flowName = flowName;
		this.flowGroupName = flowGroupName;
		this.customPackagePrefixes = customPackagePrefixes;
		
		initialiseSubFlowDetails(subFlow);
	}
	
	private void initialiseSubFlowDetails(final Node subFlow) {
		String config = GeneralUtils.extractAttribute(subFlow, "@ConfigXML");
		
		Document configXML = YFCDocument.getDocumentFor(config).getDocument();
		
		initialiseCustomApiList(configXML);
		
		initialiseDynamicConditionList(configXML);
	}
	
	private void initialiseCustomApiList(final Document configXML) {
		customApiList = new ArrayList<>();
		
		NodeList customApiNodes = GeneralUtils.extractNodes(configXML, CUSTOM_API_NODES_XPATH);
		if (GeneralUtils.isValidNodeList(customApiNodes)) {
			for(int i=0; i < customApiNodes.getLength(); ++i) {
				Element customApi = (Element)customApiNodes.item(i);
				
				String className = GeneralUtils.extractAttribute(customApi, "./Properties/@ClassName");
				String methodName = GeneralUtils.extractAttribute(customApi, "./Properties/@MethodName");
				
				if (isCustomClass(className)) {
					customApiList.add(className + METHOD_DELIMETER + methodName);
				}
			}
		}
	}
	
	private void initialiseDynamicConditionList(final Document configXML) {
		dynamicConditionList = new ArrayList<>();
		
		NodeList dynamicConditionNodes = GeneralUtils.extractNodes(configXML, CONDITION_NODES_XPATH);
		if (GeneralUtils.isValidNodeList(dynamicConditionNodes)) {
			for(int i=0; i < dynamicConditionNodes.getLength(); ++i) {
				Element dynamicCondition = (Element)dynamicConditionNodes.item(i);
				
				String className = GeneralUtils.extractAttribute(dynamicCondition, "./Properties/@ConditionValue");
				
				if (isCustomClass(className)) {
					dynamicConditionList.add(className);
				}
			}
		}
	}
	
	/**
	 * This is a plain string prefix test, so the prefix pkg.a matches pkg.a.X and also pkg.ab.Y.
	 * With an empty prefix list it always returns false.
	 */
	private boolean isCustomClass(final String className) {
		for(String prefix : customPackagePrefixes) {
			if (className.startsWith(prefix)) {
				return true;
			}
		}
		
		return false;
	}

	public String getFlowName() {
		return flowName;
	}

	public String getFlowGroupName() {
		return flowGroupName;
	}
	
	public List<String> getCustomApiList() {
		return customApiList;
	}
	
	public boolean hasCustomApi() {
		return (customApiList.isEmpty() == false);
	}
	
	public static String getCustomApiClass(final String customApi) {
		return customApi.split(METHOD_DELIMETER)[0];
	}
	
	public static String getCustomApiMethod(final String customApi) {
		return customApi.split(METHOD_DELIMETER)[1];
	}

	public List<String> getDynamicConditionList() {
		return dynamicConditionList;
	}
	
	public boolean hasDynamicCondition() {
		return (dynamicConditionList.isEmpty() == false);
	}
	
}
