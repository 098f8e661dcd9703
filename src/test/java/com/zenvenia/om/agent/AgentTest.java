/*
 * Drives BaseAgent and PublishConsolidatedOrderShipmentAgent through HostRun with canned StubApi
 * answers, then checks the inputs of the calls the host received. BaseAgent is fed job batches
 * from the GetJobs service, and each RunJob input is inspected. The shipment agent is run on a
 * task queue entry, and its publish, multiApi and registerProcessCompletion calls are checked. API
 * is one static StubApi shared by every test, so reset clears it and sets the batch answers again
 * before each test.
 */
package com.zenvenia.om.agent;

import static com.zenvenia.om.HostRun.API;
import static com.zenvenia.om.HostRun.attr;
import static com.zenvenia.om.HostRun.onlyCall;
import static com.zenvenia.om.HostRun.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.w3c.dom.Document;

import stubs.StubApi;
import stubs.StubEnvironment;

public class AgentTest {

	/**
	 * The %s slot takes RunOnce. With NumRecordsToBuffer='2', only the first two of the three jobs
	 * in the first batch are expected to run, which gives two RunJob calls when RunOnce is Y.
	 */
	private static final String CRITERIA = "<Criteria GetJobsServiceName='GetJobs' ExecuteJobServiceName='RunJob' "
			+ "Identifier='Job' NumRecordsToBuffer='2' RunOnce='%s' Action='Get'/>";
	private final StubEnvironment env = new StubEnvironment("admin", "test");

	@Before
	public void reset() {
		API.reset();
		// Answers for the first, second and third GetJobs call, as the suffixes number them. The
		// empty third batch is what ends the loop in the first test.
		API.answer("GetJobs.1", "<Jobs Batch='1'><Job Id='1'/><Job Id='2'/><Job Id='3'/></Jobs>");
		API.answer("GetJobs.2", "<Jobs><Job Id='4'/></Jobs>");
		API.answer("GetJobs.3", "<Jobs/>");
	}

	@Test
	public void baseAgentRunsEachJobBatchByBatchUntilNoneComeBack() throws Exception {
		run(env, BaseAgent.class, "getJobs", String.format(CRITERIA, "N"));
		List<StubApi.Call> jobs = API.getCalls("RunJob");
		assertEquals(3, jobs.size());
		// Three RunJob calls in all: jobs 1 and 2 from the first batch, then job 4 from the
		// second. Job 3 is expected never to run.
		assertEquals("4", attr(jobs.get(2).input, "/Job/@Id"));
		// Each job's input carries the criteria's GetJobsServiceName and its own batch's Batch
		// attribute. ExecuteJobServiceName and Action are expected to be empty.
		assertEquals("GetJobs", attr(jobs.get(0).input, "/Job/@GetJobsServiceName"));
		assertEquals("", attr(jobs.get(0).input, "/Job/@ExecuteJobServiceName"));
		assertEquals("", attr(jobs.get(0).input, "/Job/@Action"));
		assertEquals("1", attr(jobs.get(1).input, "/Job/@Batch"));
		List<StubApi.Call> getJobs = API.getCalls("GetJobs");
		assertEquals(3, getJobs.size());
		// The second GetJobs call carries the last job run so far, Id 2, under
		// Criteria/LastMessage, so the next batch follows on from it.
		assertEquals("2", attr(getJobs.get(1).input, "/Criteria/LastMessage/Job/@Id"));
		// Jobs from different batches share one AgentRunTime, so it is set once per getJobs run
		// and not once per batch.
		assertEquals(attr(jobs.get(1).input, "/Job/@AgentRunTime"), attr(jobs.get(2).input, "/Job/@AgentRunTime"));
	}

	@Test
	public void runOnceStopsAfterTheFirstBatch() throws Exception {
		run(env, BaseAgent.class, "getJobs", String.format(CRITERIA, "Y"));
		assertEquals(2, API.getCalls("RunJob").size());
		assertEquals(1, API.getCalls("GetJobs").size());
	}

	/**
	 * DataKey is filled in by each test. SERVICE_TO_INVOKE names the service the shipments go to,
	 * which is the PublishShipped call checked below.
	 */
	private static final String TASK = "<TaskQueue TaskQKey='TQ1' DataKey='%s'><TransactionFilters SERVICE_TO_INVOKE='PublishShipped' "
			+ "ELAPSED_HOURS='1'/></TaskQueue>";

	@Test
	public void consolidatedShipmentsArePublishedAndTheTaskClosed() throws Exception {
		// Shipment A has status 1400 and one line. Shipment B has no lines and a SENT_ATG
		// instruction. Only A is expected to be published and sent to multiApi.
		API.answer("getShipmentListForOrder", "<ShipmentList><Shipment ShipmentNo='A'><Status Status='1400'/><ShipmentLines>"
				+ "<ShipmentLine Quantity='1'/></ShipmentLines></Shipment><Shipment ShipmentNo='B'><Status Status='1400'/><Instructions>"
				+ "<Instruction InstructionUsage='SENT_ATG'/></Instructions></Shipment></ShipmentList>");
		Document result = run(env, PublishConsolidatedOrderShipmentAgent.class, "executeTask", String.format(TASK, "OH1"));
		assertEquals("TQ1", attr(result, "/TaskQueue/@TaskQKey"));
		Document published = onlyCall("PublishShipped").input;
		assertEquals("1", attr(published, "count(/ShipmentList/Shipment)"));
		assertEquals("A", attr(onlyCall("multiApi").input, "//Shipment/@ShipmentNo"));
		Document completion = onlyCall("registerProcessCompletion").input;
		// KeepTaskOpen N closes the task once publishing has succeeded.
		assertEquals("N", attr(completion, "/RegisterProcessCompletionInput/@KeepTaskOpen"));
		assertEquals("TQ1", attr(completion, "//CurrentTask/@TaskQKey"));
	}

	@Test
	public void aFailedOrEmptyTaskStaysOpen() throws Exception {
		// An Errors answer makes the shipment lookup fail, and the second run has an empty
		// DataKey. Both runs are expected to keep their task open and publish nothing.
		API.answer("getShipmentListForOrder", "<Errors><Error ErrorCode='X1' ErrorDescription='down'/></Errors>");
		run(env, PublishConsolidatedOrderShipmentAgent.class, "executeTask", String.format(TASK, "OH1"));
		run(env, PublishConsolidatedOrderShipmentAgent.class, "executeTask", String.format(TASK, ""));
		List<StubApi.Call> completions = API.getCalls("registerProcessCompletion");
		assertEquals(2, completions.size());
		for (StubApi.Call completion : completions) {
			assertEquals("Y", attr(completion.input, "/RegisterProcessCompletionInput/@KeepTaskOpen"));
		}
		assertTrue(API.getCalls("PublishShipped").isEmpty());
	}
}
