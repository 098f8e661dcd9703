/*
 * Publishes consolidated shipment data for one order per task-queue record. It reads the task key
 * and the order header key from the TaskQueue criteria. It then configures SOShipmentCustomAPI
 * with the service named in the transaction filters and runs the publish. In every case it then
 * records the outcome with registerProcessCompletion, closing the task only on success, and
 * returns the criteria document.
 */
package com.zenvenia.om.agent;

import com.zenvenia.om.api.CoreAPIUtils;
import com.zenvenia.om.api.SOShipmentCustomAPI;
import com.zenvenia.om.common.GeneralUtils;
import com.yantra.ycp.japi.util.YCPBaseTaskAgent;
import com.yantra.yfc.log.YFCLogCategory;
import com.yantra.yfs.japi.YFSEnvironment;

import java.util.Properties;

import org.w3c.dom.Document;

public class PublishConsolidatedOrderShipmentAgent extends YCPBaseTaskAgent {
	
	private static YFCLogCategory LOG = YFCLogCategory.instance(PublishConsolidatedOrderShipmentAgent.class);
	private static final String SERVICE_TO_INVOKE_XPATH = "/TaskQueue/TransactionFilters/@SERVICE_TO_INVOKE";

	@Override
	public Document executeTask(YFSEnvironment env, Document criteriaDoc) throws Exception {

		LOG.beginTimer("executeTask");
		LOG.verbose("PublishConsolidatedOrderShipmentAgent::executeTask-Begin:"
				+ GeneralUtils.convertDocToString(criteriaDoc));
		String taskQKey = null;
		// Defaults to keep open, so a task without a DataKey, or one whose publish throws, stays
		// in the queue.
		String keepTaskOpenFlag = "Y";
		String orderHeaderKey = null;
		try {
			taskQKey = GeneralUtils.extractAttribute(criteriaDoc, "/TaskQueue/@TaskQKey");
			orderHeaderKey = GeneralUtils.extractAttribute(criteriaDoc, "/TaskQueue/@DataKey");
			if (GeneralUtils.isValidString(orderHeaderKey)) {

				final String serviceToInvoke = GeneralUtils.extractAttribute(criteriaDoc,
						SERVICE_TO_INVOKE_XPATH);
				final SOShipmentCustomAPI customShipmentAPI = new SOShipmentCustomAPI();
				final Properties properties = new Properties();
				// The service name read from SERVICE_TO_INVOKE reaches the publishing logic only
				// through this property key.
				properties.setProperty("PUBLISHED_SHIPPED_DATA_SERVICE_NAME", serviceToInvoke);
				customShipmentAPI.setProperties(properties);
				customShipmentAPI.publishConsolidatedOrderShipments(env, orderHeaderKey);
				// Reached only when the publish returns without throwing.
				keepTaskOpenFlag = "N";
			}
		} catch (final Exception e) {
			LOG.error(
					"Publish Consolidated SHipment Agent failed while executing the order header key:" + orderHeaderKey
							+ " and TaskQKey:" + taskQKey + " due to " + e.getMessage(),
					e);
			keepTaskOpenFlag = "Y";
		}

		// Runs after the try/catch, so completion is registered on both paths, even when taskQKey
		// is still null because extraction failed.
		final CoreAPIUtils coreAPIUtils = new CoreAPIUtils();
		coreAPIUtils.registerProcessCompletion(env, criteriaDoc, keepTaskOpenFlag, taskQKey);
		LOG.verbose(
				"PublishConsolidatedOrderShipmentAgent::executeTask-End for " + orderHeaderKey + ", TaskQ Key:" + taskQKey);
		LOG.endTimer("executeTask");

		return criteriaDoc;

	}

}
