/*
 * Collects per-flow results and renders them as the report XML by string formatting followed by
 * reparsing. Results are split by isFlowValid. Only invalid flows get a Flow element, while the
 * summary counts every result.
 */
package com.zenvenia.om.tools.flow;

import com.yantra.yfc.dom.YFCDocument;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringEscapeUtils;
import org.w3c.dom.Document;

public final class FlowValidationResults {

	private final List<FlowValidationResult> results = new ArrayList<>();
	
	/**
	 * Flow and group names are escaped before insertion; other values are inserted exactly as given.
	 */
	private static final String FLOW_XML = "<Flow FlowName='%s' FlowGroupName='%s'>%s%s</Flow>";
	private static final String METHOD_XML = "<Method>%s</Method>";
	private static final String METHODS_XML = "<Methods>%s</Methods>";
	private static final String CONDITION_XML = "<Condition>%s</Condition>";
	private static final String CONDITIONS_XML = "<Conditions>%s</Conditions>";
	private static final String RESULTS_XML = "<Results><Summary CustomFlows='%s' ValidFlows='%s' InvalidFlows='%s' /><InvalidFlows>%s</InvalidFlows></Results>";
	
	public void addResult(final FlowValidationResult result) {
		results.add(result);
	}
	
	public Document buildResultsDocument() {
		StringBuffer invalidFlows = new StringBuffer();
		
		Map<Boolean, List<FlowValidationResult>> resultsByStatus = results.stream()
				.collect(Collectors.groupingBy(FlowValidationResult::isFlowValid));
		
		// groupingBy creates no key for an outcome that never occurs, so a run with no invalid
		// flows gets null here, which is replaced by an empty list.
		List<FlowValidationResult> invalidResults = (resultsByStatus.get(Boolean.FALSE) == null) ? Collections.emptyList() : resultsByStatus.get(Boolean.FALSE);
		invalidResults.forEach((result) -> {
			StringBuffer methods = new StringBuffer();
			result.getInvalidMethods().forEach((method) -> {
				methods.append(String.format(METHOD_XML, method));
			});
			String methodsElement = String.format(METHODS_XML, methods.toString());
			
			StringBuffer conditions = new StringBuffer();
			result.getInvalidConditions().forEach((condition) -> {
				conditions.append(String.format(CONDITION_XML, condition));
			});
			String conditionsElement = String.format(CONDITIONS_XML, conditions.toString());
			
			// Flow elements follow the order in which results were added, because groupingBy keeps
			// encounter order within each group.
			invalidFlows.append(String.format(FLOW_XML, StringEscapeUtils.escapeXml(result.getFlowName()), StringEscapeUtils.escapeXml(result.getFlowGroupName()), methodsElement, conditionsElement));
		});
		
		List<FlowValidationResult> validResults = resultsByStatus.get(Boolean.TRUE);
		int validResultsCount = (validResults == null) ? 0 : validResults.size();
		// Example: three results of which one is invalid give CustomFlows='3' ValidFlows='2'
		// InvalidFlows='1' and a single Flow element.
		String output = String.format(RESULTS_XML, results.size(), validResultsCount, invalidResults.size(), invalidFlows.toString());
		
		return YFCDocument.getDocumentFor(output).getDocument();
	}
	
}
