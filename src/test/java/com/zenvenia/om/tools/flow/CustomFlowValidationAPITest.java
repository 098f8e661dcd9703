/*
 * Seeds YFS_SUB_FLOW rows through the stub environment's database connection, answers getFlowList
 * with matching flows, and runs validateFlows. The report is expected to count flows that have
 * components under the custom package prefixes, split them into valid and invalid, and list each
 * failing API method or condition class with a reason code. The tests rely on validateFlows
 * matching each listed flow's FlowKey to the inserted rows.
 */
package com.zenvenia.om.tools.flow;

import static com.zenvenia.om.HostRun.API;
import static com.zenvenia.om.HostRun.attr;
import static com.zenvenia.om.HostRun.run;
import static org.junit.Assert.assertEquals;

import java.sql.PreparedStatement;

import org.junit.Before;
import org.junit.Test;
import org.w3c.dom.Document;

import stubs.StubEnvironment;

public class CustomFlowValidationAPITest {

	private static final String API_NODE = "<Node NodeType='API'><Properties APIType='Custom' ClassName='%s' MethodName='%s'/></Node>";
	private static final String CONDITION_NODE = "<Node NodeType='Condition'><Properties ConditionValue='%s'/></Node>";

	private final StubEnvironment env = new StubEnvironment("admin", "test");

	@Before
	public void reset() throws Exception {
		API.reset();
		// Rows from earlier tests would otherwise be validated again and change the counts.
		env.getDBConnection().createStatement().execute("DELETE FROM YFS_SUB_FLOW");
	}

	/**
	 * Each flow gets one sub-flow row whose CONFIG_XML wraps the given nodes; the sub-flow key and
	 * name are derived from the flow key.
	 */
	private void flow(String key, String... nodes) throws Exception {
		PreparedStatement insert = env.getDBConnection().prepareStatement(
				"INSERT INTO YFS_SUB_FLOW (SUB_FLOW_KEY, FLOW_KEY, SUB_FLOW_NAME, CONFIG_XML) VALUES (?, ?, ?, ?)");
		insert.setString(1, "S" + key);
		insert.setString(2, key);
		insert.setString(3, "Sub" + key);
		insert.setString(4, "<SubFlowConfig>" + String.join("", nodes) + "</SubFlowConfig>");
		insert.execute();
	}

	private Document validate(String... flowKeys) throws Exception {
		StringBuilder flows = new StringBuilder("<FlowList>");
		for (String key : flowKeys) {
			flows.append(String.format("<Flow FlowKey='%s' FlowName='%s_FLOW' FlowGroupName='GROUP'/>", key, key));
		}
		API.answer("getFlowList", flows.append("</FlowList>").toString());
		// Two prefixes, comma and space separated; com.missing makes the absent class count as
		// custom.
		return run(env, CustomFlowValidationAPI.class, "validateFlows", "<Flow/>", "CustomPackagePrefixes=com.zenvenia, com.missing");
	}

	@Test
	public void aFlowWithAMissingClassIsReportedAndAWorkingOneCounted() throws Exception {
		// F1 names an existing class and method and a condition class that is accepted; F2 names a
		// class that cannot be loaded.
		flow("F1", String.format(API_NODE, CustomFlowValidationAPI.class.getName(), "validateFlows"),
				String.format(CONDITION_NODE, "com.zenvenia.om.condition.XPathConditionImpl"));
		flow("F2", String.format(API_NODE, "com.missing.NoSuchAPI", "run"));
		Document report = validate("F1", "F2");
		assertEquals("2", attr(report, "/Results/Summary/@CustomFlows"));
		assertEquals("1", attr(report, "/Results/Summary/@ValidFlows"));
		assertEquals("1", attr(report, "/Results/Summary/@InvalidFlows"));
		// The reason code is followed by the class and method joined with a dot in brackets.
		assertEquals("CLASS_NOT_FOUND :: [com.missing.NoSuchAPI.run]",
				attr(report, "/Results/InvalidFlows/Flow[@FlowName='F2_FLOW']/Methods/Method/text()"));
	}

	@Test
	public void methodsAndConditionsAreCheckedOnlyUnderTheCustomPrefixes() throws Exception {
		// The class exists but the method is reported as METHOD_NOT_FOUND, and GeneralUtils is
		// reported as not implementing the condition interface.
		flow("F1", String.format(API_NODE, CustomFlowValidationAPI.class.getName(), "getFlowsWithCustomComponents"),
				String.format(CONDITION_NODE, "com.zenvenia.om.common.GeneralUtils"));
		// F2 lies wholly under org.other, outside both prefixes, so it is not counted, leaving
		// CustomFlows at 1.
		flow("F2", String.format(API_NODE, "org.other.NoSuchAPI", "run"), String.format(CONDITION_NODE, "org.other.NoSuchCondition"));
		Document report = validate("F1", "F2");
		assertEquals("1", attr(report, "/Results/Summary/@CustomFlows"));
		assertEquals("METHOD_NOT_FOUND :: [" + CustomFlowValidationAPI.class.getName() + ".getFlowsWithCustomComponents]",
				attr(report, "//Flow[@FlowName='F1_FLOW']/Methods/Method/text()"));
		assertEquals("CLASS_NOT_IMPLEMENTING_INTERFACE :: [com.zenvenia.om.common.GeneralUtils]",
				attr(report, "//Flow[@FlowName='F1_FLOW']/Conditions/Condition/text()"));
	}
}
