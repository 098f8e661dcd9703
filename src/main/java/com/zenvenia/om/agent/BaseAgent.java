/*
 * Runs a generic two-phase agent. getJobs reads settings from the criteria root's attributes,
 * calls the configured GetJobs service, and turns each matching child of its output into a
 * separate job document that carries those settings. executeJob then sends each job document to
 * the service named in its ExecuteJobServiceName attribute. State passes between batches through
 * lastMessage. The last job of a batch carries AgentRunTime and the fetched root's attributes.
 * When a lastMessage is passed in, it is nested into the next fetch's input. Both methods wrap any
 * failure in a YFSException with their own error code.
 */
package com.zenvenia.om.agent;

import com.zenvenia.om.api.AbstractCustomAPI;
import com.zenvenia.om.common.GeneralUtils;
import com.zenvenia.om.common.util.xml.XMLUtil;
import com.yantra.ycp.japi.util.YCPBaseAgent;
import com.yantra.yfc.log.YFCLogCategory;
import com.yantra.yfs.japi.YFSEnvironment;
import com.yantra.yfs.japi.YFSException;

import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;

/**
 * Purpose of this class is to hold generic agent services implementation
 */
public class BaseAgent extends YCPBaseAgent {

  private static final YFCLogCategory LOGGER = YFCLogCategory.instance(BaseAgent.class);

  private static final String EXECUTEJOBSERVICENAME = "ExecuteJobServiceName";

  private static final String GETJOBSSERVICENAME = "GetJobsServiceName";

  private static final String RUNONCE = "RunOnce";

  private static final String NUM_RECORDS = "NumRecordsToBuffer";

  private static final String ACTION = "Action";

  private static final String IDENTIFIER = "Identifier";

  private static final String AGENT_RUN_TIME = "AgentRunTime";

  private static final String LAST_MESSAGE = "LastMessage";

  /**
   * Upper bound on jobs per getJobs call when NumRecordsToBuffer is absent or blank; it is also
   * the fallback passed to convertToInt.
   */
  private static final int DEFAULT_NUM_RECORDS = 5000;

  /**
   * Returns null to tell the agent framework there is nothing more to do; otherwise returns one
   * document per job, possibly an empty list.
   */
  public List getJobs(YFSEnvironment env, Document inputDoc, Document lastMessage) throws YFSException {
    LOGGER.beginTimer("BaseAgent: start getJobs");
    try {
      if (inputDoc == null) {
        throw new YFSException("Input document is null for getJobs");
      }
      if (inputDoc.getDocumentElement() == null) {
        throw new YFSException("Input document root element is empty for getJobs");
      }
      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug("Input to getJobs: " + GeneralUtils.convertDocToString(inputDoc));
      }
      Element eleRoot = inputDoc.getDocumentElement();
      Hashtable attributes = XMLUtil.getAttributes(eleRoot);
      String runOnceFlag = (String)attributes.get(RUNONCE);
      // With RunOnce=Y, any non-null lastMessage means a batch was already handed out, so
      // returning null stops the agent after one batch.
      if ((lastMessage != null) && ("Y".equalsIgnoreCase(runOnceFlag))) {
        LOGGER.debug("getJobs exiting, no action is required");
        LOGGER.debug("RunOnce: " + runOnceFlag);
        LOGGER.debug("lastMessage: " + GeneralUtils.convertDocToString(lastMessage));
        return null;
      }
      // The first batch uses the current time; later batches take AgentRunTime from lastMessage,
      // so every batch in a run carries the same run time.
      String agentRunTime = GeneralUtils.getFormattedDate(new Date());
      if ((lastMessage != null) && (lastMessage.getDocumentElement() != null)) {
        LOGGER.debug("lastMessage: " + GeneralUtils.convertDocToString(lastMessage));
        Element lastMessageRoot = lastMessage.getDocumentElement();
        agentRunTime = lastMessageRoot.getAttribute(AGENT_RUN_TIME);
        // importNode is needed because a node cannot be appended into another document; the copy
        // is nested under a new LastMessage child so the GetJobs service can see where the
        // previous batch ended.
        Element newLastMessage = (Element)inputDoc.importNode(lastMessage.getDocumentElement(), true);
        Element lastMessageElement = XMLUtil.appendChild(inputDoc, eleRoot, "LastMessage", null);
        lastMessageElement.appendChild(newLastMessage);
      }
      LOGGER.debug("strAgentRunTime: " + agentRunTime);
      // Dropping Action from the map keeps it from being copied onto every job document by
      // setAttributes below.
      attributes.remove("Action");
      String getJobsServiceName = (String)attributes.get(GETJOBSSERVICENAME);
      // Identifier names the element in the service output that represents one job.
      String identifier = (String)attributes.get("Identifier");
      int numRecords = DEFAULT_NUM_RECORDS;
      String numRecordsTxt = (String)attributes.get(NUM_RECORDS);
      if (StringUtils.isNotBlank(numRecordsTxt)) {
        // For example, NumRecordsToBuffer="200" caps the batch at 200 jobs.
        numRecords = GeneralUtils.convertToInt(numRecordsTxt, DEFAULT_NUM_RECORDS);
      }
      AgentCustomAPI api = new AgentCustomAPI();
      Document docOutXML = api.executeService(env, getJobsServiceName, inputDoc);
      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug("Output of GetJobsServiceName: " + GeneralUtils.convertDocToString(docOutXML));
      }
      List<Document> newDocumentList = new ArrayList<Document>();

      Element eleRootInXML = XMLUtil.getRootElement(docOutXML);
      List aJobElementsList = XMLUtil.getSubNodeList(eleRootInXML, identifier);

      // For example, a limit of 5000 with 37 matching elements yields 37 jobs; zero elements
      // yields an empty list, not null.
      numRecords = Math.min(numRecords, aJobElementsList.size());
      for (int i = 0; i < numRecords; i++) {
        Document doc = XMLUtil.toDocument((Element)aJobElementsList.get(i));
        Element ele = doc.getDocumentElement();
        // Every job gets the remaining criteria attributes, including ExecuteJobServiceName, which
        // executeJob needs to route the job.
        XMLUtil.setAttributes(ele, attributes);
        // Only the last job, index 36 of 37 in the example, gets AgentRunTime and the output
        // root's attributes; these overwrite any same-named criteria attributes set just above.
        if (i == numRecords - 1) {
          XMLUtil.setAttribute(ele, AGENT_RUN_TIME, agentRunTime);
          NamedNodeMap attrSource = eleRootInXML.getAttributes();
          for (int iSourceAttCount = 0; iSourceAttCount < attrSource.getLength(); iSourceAttCount++) {
            XMLUtil.setAttribute(ele, attrSource.item(iSourceAttCount).getNodeName(), attrSource.item(iSourceAttCount).getNodeValue());
          }
        }
        newDocumentList.add(doc);
      }
      return newDocumentList;
    } catch (Exception e) {
      LOGGER.error("Unable complete getJobs due to " + e.getMessage(), e);
      throw new YFSException("Unable complete getJobs", "AGENT_GET_JOBS_ERR_001", e.getMessage());
    } finally {
      LOGGER.endTimer("BaseAgent: end getJobs");
    }
  }

  public void executeJob(YFSEnvironment env, Document inputDoc) throws YFSException {
    LOGGER.beginTimer("BaseAgent: start executeJob");
    try {
      if (inputDoc == null) {
        throw new YFSException("Input document is null for BaseAgent.executeJob");
      }
      if (inputDoc.getDocumentElement() == null) {
        throw new YFSException("Input document root element is empty for BaseAgent.executeJob");
      }
      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug("Input to executeJob: " + GeneralUtils.convertDocToString(inputDoc));
      }
      Element eleXML = inputDoc.getDocumentElement();
      String executeJobServiceName = eleXML.getAttribute("ExecuteJobServiceName");
      if (StringUtils.isNotEmpty(executeJobServiceName)) {
        // The routing attribute is removed before the call so the target service receives only job
        // data.
        eleXML.removeAttribute("ExecuteJobServiceName");
        AgentCustomAPI api = new AgentCustomAPI();
        if (LOGGER.isDebugEnabled()) {
          LOGGER.debug("Executing service: " + executeJobServiceName + " with input: " + GeneralUtils.convertDocToString(inputDoc));
        }
        api.executeService(env, executeJobServiceName, inputDoc);
      } else {
        // A job without a service name is logged and skipped without raising an error.
        LOGGER.warn("No value for ExecuteJobServiceName found from input document: " + GeneralUtils.convertDocToString(inputDoc));
      }
    } catch (Exception e) {
      LOGGER.error("Unable complete executeJob due to " + e.getMessage(), e);
      throw new YFSException("Unable complete executeJob", "AGENT_EXECUTE_JOB_ERR_001", e.getMessage());
    } finally {
      LOGGER.endTimer("BaseAgent: end executeJob");
    }
  }

  /**
   * Thin wrapper that lets the agent call invokeService inherited from AbstractCustomAPI; a new
   * instance is created for each call.
   */
  class AgentCustomAPI
    extends AbstractCustomAPI {
    AgentCustomAPI() {}

    public Document executeService(YFSEnvironment env, String serviceName, Document inputDocument) {
      return invokeService(env, serviceName, inputDocument);
    }
  }
}
