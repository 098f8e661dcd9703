/*
 * Holds one checked flow's name, group and failure messages for its methods and conditions; a flow
 * is valid only when both lists are empty, and FlowValidationResults groups results by that test.
 */
package com.zenvenia.om.tools.flow;

import java.util.List;

final class FlowValidationResult {

	private final String flowName;

	private final String flowGroupName;

	private final List<String> invalidMethods; 

	private final List<String> invalidConditions;


	public FlowValidationResult(final String flowName, final String flowGroupName, final List<String> invalidMethods,
			final List<String> invalidConditions) {

		super();
		this.flowName = flowName;
		this.flowGroupName = flowGroupName;
		this.invalidMethods = invalidMethods;
		this.invalidConditions = invalidConditions;
	}

	public String getFlowName() {
		return flowName;
	}

	public String getFlowGroupName() {
		return flowGroupName;
	}

	public List<String> getInvalidMethods() {
		return invalidMethods;
	}

	public List<String> getInvalidConditions() {
		return invalidConditions;
	}
	
	public boolean isFlowValid() {
		return ( invalidMethods.isEmpty() && invalidConditions.isEmpty() );
	}
	
}
