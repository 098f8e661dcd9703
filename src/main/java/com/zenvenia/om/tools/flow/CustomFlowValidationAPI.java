/*
 * Checks every flow returned by the getFlowList API for custom API nodes and dynamic conditions
 * whose classes fall under the configured package prefixes, and reports those whose classes or
 * methods cannot be resolved by reflection. Control runs from validateFlows through getFlowList,
 * which calls the API and then attaches each flow's sub-flow row read over JDBC, to
 * getFlowsWithCustomComponents, which builds a FlowDetails per flow and keeps only flows with
 * custom components. validateCustomFlows then checks the methods and conditions of each kept flow,
 * and FlowValidationResults turns the collected outcomes into the report document. Sub-flows must
 * be appended before any FlowDetails is built, because FlowDetails reads the ConfigXML attribute
 * from the appended SubFlow element.
 */
package com.zenvenia.om.tools.flow;

import com.zenvenia.om.api.AbstractCustomAPI;
import com.zenvenia.om.common.GeneralUtils;
import com.zenvenia.om.common.enums.CallAPIEnum;
import com.yantra.shared.ycp.YFSContext;
import com.yantra.ycp.japi.YCPDynamicCondition;
import com.yantra.ycp.japi.YCPDynamicConditionEx;
import com.yantra.yfc.dom.YFCDocument;
import com.yantra.yfc.log.YFCLogCategory;
import com.yantra.yfs.japi.YFSEnvironment;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class CustomFlowValidationAPI extends AbstractCustomAPI {

	private static final YFCLogCategory LOGGER = YFCLogCategory.instance(CustomFlowValidationAPI.class);
	
	/** Property key holding a comma separated list of custom package prefixes */
	public static final String CUSTOM_PACKAGE_PREFIXES_KEY = "CustomPackagePrefixes";
	
	/**
	 * getSubFlow reads only the first matching row; CONFIG_XML is column 1 and SUB_FLOW_NAME is
	 * column 2, which matches the indexes used there.
	 */
	private static final String SUB_FLOW_QUERY = "SELECT CONFIG_XML, SUB_FLOW_NAME FROM YFS_SUB_FLOW WHERE FLOW_KEY = ?";
	
	/**
	 * VALID means the check passed; any other value is printed by its name as the failure reason
	 * in the report, e.g. METHOD_NOT_PUBLIC.
	 */
	private static enum ValidationStatus { VALID, CLASS_NOT_FOUND, CLASS_NOT_IMPLEMENTING_INTERFACE, METHOD_NOT_FOUND, METHOD_NOT_PUBLIC}
	
	
	/**
	 * Validate the configuration of flows defined within the OM suite
	 * Returns a detailed report identifying the flows and contained APIs/Conditions which are not configured correctly
	 * E.g. Does the referenced Custom API actually exist?
	 * 
	 * Note: Currently the validation is limited to flow components whose classes start with one of the configured custom package prefixes
	 * 
	 * The output document is in the following format:
	 * <Results>
	 * 		<Summary CustomFlows="X" ValidFlows="Y" InvalidFlows="Z" />
	 * 		<InvalidFlows>
	 * 			<Flow FlowName="FLOW_NAME_1" FlowGroupName="FLOW_GROUP_1">
	 * 				<Methods>
	 * 					<Method>Failure reason :: [Full Method Name]</Method>
	 * 				</Methods>
	 * 				<Conditions>
	 * 					<Condition>Failure reason :: [Full Class Name]</Condition>
	 * 				</Conditions>
	 * 			</Flow>
	 * 			<Flow FlowName="FLOW_NAME_2" FlowGroupName="FLOW_GROUP_2">
	 * 				...
	 * 			</Flow>
	 * 		</InvalidFlows> 
	 * </Results>
	 * 
	 * @param env
	 * @param inputDocument - Not used
	 * @return the validation report
	 */
	public Document validateFlows(final YFSEnvironment env, final Document inputDocument) {
		FlowValidationResults results = validateFlows(env);
		Document output = results.buildResultsDocument();
		
		if ( LOGGER.isVerboseEnabled() ) {
			LOGGER.verbose(String.format("validateFlows output: \n%s", GeneralUtils.convertDocToString(output)));
		}
		
		return output;
	}
	
	public FlowValidationResults validateFlows(final YFSEnvironment env) {
		List<FlowDetails> customFlows = getFlowsWithCustomComponents(env);
		
		FlowValidationResults results = validateCustomFlows(customFlows);
		
		return results;
	}
	
	public List<FlowDetails> getFlowsWithCustomComponents(final YFSEnvironment env) {
		Document flowList = getFlowList(env);
		
		// When the property is unset the prefix list is empty, so no class counts as custom and
		// every flow is dropped. Each entry is trimmed, so "a.b, c.d" yields the prefixes "a.b"
		// and "c.d".
		String prefixes = getProperty(CUSTOM_PACKAGE_PREFIXES_KEY);
		List<String> packagePrefixes = (prefixes == null) ? 
				Collections.emptyList() 
				: Stream.of(prefixes.split(",")).map(String::trim).collect(Collectors.toList());
		
		List<FlowDetails> flowApiList = new ArrayList<>();
		NodeList flows = GeneralUtils.extractNodes(flowList, "/FlowList/Flow");
		for(int i=0; i < flows.getLength(); ++i) {
			Element flow = (Element)flows.item(i);
			String flowName = flow.getAttribute("FlowName");
			String flowGroupName = flow.getAttribute("FlowGroupName");
			// This SubFlow child exists only because getFlowList has already run appendSubFlows on
			// this document.
			Node subFlow = GeneralUtils.extractNode(flow, "./SubFlow");
			
			FlowDetails flowDetails = new FlowDetails(flowName, flowGroupName, subFlow, packagePrefixes);
			
			// Flows with neither a custom API nor a custom condition are left out of the report
			// entirely, so they count towards neither ValidFlows nor InvalidFlows.
			if (flowDetails.hasCustomApi() || flowDetails.hasDynamicCondition()) {
				flowApiList.add(flowDetails);
			}
		}
		
		LOGGER.info(String.format("Number of flows containing custom components [%s]", flowApiList.size()));
		return flowApiList;
	}
	
	private Document getFlowList(final YFSEnvironment env) {
		// The input element carries no attributes, so no filter values are passed to the API.
		Document inDoc = YFCDocument.getDocumentFor("<Flow />").getDocument();
		
		Document flowList = invokeAPI(env, CallAPIEnum.getFlowList.name(), inDoc);
		
		// The XPath count result is only logged and plays no part in the validation.
		String count = GeneralUtils.extractAttribute(flowList, "count (/FlowList/Flow)");
		LOGGER.info(String.format("Total number of flows found [%s]", count));
		
		appendSubFlows(env, flowList);
		return flowList;
	}
	
	private FlowValidationResults validateCustomFlows(final List<FlowDetails> flows) {
		LOGGER.info("Validating flows with custom components...");
		
		FlowValidationResults results = new FlowValidationResults();
		for(FlowDetails flowDetails : flows) {
			String group = flowDetails.getFlowGroupName();
			String flow = flowDetails.getFlowName();
			
			// Both lists hold only failures, so two empty lists mean the flow passes.
			List<String> invalidMethods = validateFlowMethods(flowDetails);
			List<String> invalidConditions = validateFlowConditions(flowDetails);
			
			FlowValidationResult result = new FlowValidationResult(flow, group, invalidMethods, invalidConditions);
			results.addResult(result);
		}
		
		return results;
	}
	
	private List<String> validateFlowMethods(final FlowDetails flowDetails) {
		List<String> invalidMethods = new ArrayList<>();
		for(String customApi : flowDetails.getCustomApiList()) {
			String className = FlowDetails.getCustomApiClass(customApi);
			String methodName = FlowDetails.getCustomApiMethod(customApi);
			
			ValidationStatus status = validateMethod(className, methodName);
			if (ValidationStatus.VALID != status) {
				// Example: a class that loads but lacks the method gives "METHOD_NOT_FOUND ::
				// [pkg.MyApi.invoke]".
				String invalidMethod = String.format("%s :: [%s.%s]", status, className, methodName);
				invalidMethods.add(invalidMethod);
			}
		}
		
		return invalidMethods;
	}
	
	/**
	 * Returns a status indicating if the method has been implemented correctly
	 * Valid methods are public, declared on the class and accept a YFSEnvironment and Document
	 * @param className
	 * @param methodName
	 * @return the validation status
	 */
	private ValidationStatus validateMethod(final String className, final String methodName) {
		ValidationStatus result = ValidationStatus.VALID;
		
		try {
			// Class.forName also initialises the class, so a failing static initialiser surfaces
			// as a LinkageError and is reported as CLASS_NOT_FOUND.
			Class<?> clazz = Class.forName(className);
			// getDeclaredMethod looks only at methods declared on this class itself, so a method
			// inherited from a superclass reports METHOD_NOT_FOUND; the parameters must be exactly
			// YFSEnvironment then Document.
			Method method = clazz.getDeclaredMethod(methodName, YFSEnvironment.class, Document.class);
			
			if ( Modifier.isPublic(method.getModifiers()) == false ) {
				result = ValidationStatus.METHOD_NOT_PUBLIC;
			}
		} catch ( NoSuchMethodException | SecurityException e ) {
			result = ValidationStatus.METHOD_NOT_FOUND;
		} catch ( ClassNotFoundException | LinkageError e ) {
			result = ValidationStatus.CLASS_NOT_FOUND;
		}
		
		LOGGER.verbose(String.format("Validation of Method [%s.%s] result: %s", className, methodName, result));
		return result;
	}
		
	private List<String> validateFlowConditions(final FlowDetails flowDetails) {
		List<String> invalidConditions = new ArrayList<>();
		for(String dynamicCondition : flowDetails.getDynamicConditionList()) {
			ValidationStatus status = validateDynamicConditionClass(dynamicCondition);
			
			if ( ValidationStatus.VALID != status ) {
				String invalidCondition = String.format("%s :: [%s]", status, dynamicCondition);
				invalidConditions.add(invalidCondition);
			}
		}
		
		return invalidConditions;
	}
	
	/**
	 * Returns a status indicating if the dynamic condition has been implemented correctly
	 * Valid conditions implement YCPDynamicCondition or YCPDynamicConditionEx
	 * @param className
	 * @return the validation status
	 */
	private ValidationStatus validateDynamicConditionClass(final String className) {
		ValidationStatus result = ValidationStatus.VALID;
		
		try {
			Class<?> clazz = Class.forName(className);
			
			// Passing requires implementing either interface, directly or through a supertype; a
			// class that implements neither yields CLASS_NOT_IMPLEMENTING_INTERFACE.
			if (false == ((YCPDynamicCondition.class.isAssignableFrom(clazz)) || (YCPDynamicConditionEx.class.isAssignableFrom(clazz)))) {
				result = ValidationStatus.CLASS_NOT_IMPLEMENTING_INTERFACE;
			}
		} catch ( ClassNotFoundException | LinkageError e ) {
			result = ValidationStatus.CLASS_NOT_FOUND;
		}
		
		LOGGER.verbose(String.format("Validation of Dynamic Condition Class [%s] result: %s", className, result));
		return result;
	}
	
	private void appendSubFlows(final YFSEnvironment env, final Document flowList) {
		NodeList flows = GeneralUtils.extractNodes(flowList, "/FlowList/Flow");
		for(int i=0; i < flows.getLength(); ++i) {
			Element flow = (Element)flows.item(i);
			String flowKey = GeneralUtils.extractAttribute(flow, "@FlowKey");
			
			// The cast needs the environment to be a YFSContext at runtime, because getSubFlow
			// takes its database connection from it.
			Document subFlow = getSubFlow((YFSContext)env, flowKey);
			
			// importNode deep-copies the element into the document that owns flowList, since DOM
			// does not allow appending a node that belongs to another document.
			Node subFlowElement = flowList.importNode(subFlow.getDocumentElement(), true);				
			flow.appendChild(subFlowElement);
		}
	}
	
	private Document getSubFlow(final YFSContext ctx, final String flowKey) {
		// A flow without a FlowKey attribute stops the whole run with this exception instead of
		// being skipped.
		if (GeneralUtils.isValidString(flowKey) == false) {
			throw new IllegalArgumentException("flowKey must have value");
		}
		// The element is returned even when no row matches or the query fails, and in that case it
		// lacks the ConfigXML and SubFlowName attributes.
		Document subFlow = GeneralUtils.createDocument("SubFlow");	
		
		PreparedStatement ps = null;
		ResultSet rs = null;
		
		try {
			// The connection is taken from the context and is not closed here; only the result set
			// and the statement are closed in finally.
			Connection connection = ctx.getDBConnection();
			ps = connection.prepareStatement(SUB_FLOW_QUERY);
			ps.setString(1, flowKey);
			
			rs = ps.executeQuery();
			if (rs.next()) {
				subFlow.getDocumentElement().setAttribute("ConfigXML", rs.getString(1));
				subFlow.getDocumentElement().setAttribute("SubFlowName", rs.getString(2));
			}
		} catch (SQLException e) {
			// The SQL error is logged and not rethrown, so validation continues with an empty
			// SubFlow for this flow.
			LOGGER.error("Failed to execute query");
			LOGGER.error(e);
		} finally {
			close(rs, ps);
		}
		
		return subFlow;
	}
	
	/**
	 * Closes the result set before the statement and catches each failure on its own, so one
	 * failed close does not stop the other; null arguments, as when prepareStatement threw, are
	 * skipped.
	 */
	private void close(final ResultSet rs, final PreparedStatement ps) {
		if (rs != null) {
			try {
				rs.close();
			} catch (SQLException e) {
				LOGGER.error("The result set cannot be closed");
				LOGGER.error(e);
			}
		}
		
		if (ps != null) {
			try {
				ps.close();
			} catch (SQLException e) {
				LOGGER.error("The statement cannot be closed");
				LOGGER.error(e);
			}
		}
	}
	
}
