/*
 * Writes one interface audit record per call to logTransaction, using the request, response,
 * success flag and settings held per thread in AuditLoggerData. logTransaction asks
 * CommonCodeAPIUtils whether auditing is on for the transaction. When it is, logTransaction builds
 * an EXTNOmsInterfaceAudit document with prepareLoggerXML and passes it to a configurable service.
 * The thread's audit state is cleared at the end whether or not a record was written, so callers
 * must fill AuditLoggerData on the same thread before calling.
 */
package com.zenvenia.om.integration.audit;

import com.zenvenia.om.api.AbstractCustomAPI;
import com.zenvenia.om.api.CommonCodeAPIUtils;
import com.zenvenia.om.common.GeneralUtils;
import com.yantra.yfc.log.YFCLogCategory;
import com.yantra.yfs.japi.YFSEnvironment;

import java.util.Properties;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class AuditAPIUtil extends AbstractCustomAPI {

	public static final YFCLogCategory LOGGER = YFCLogCategory.instance(AuditAPIUtil.class);
	private static final String LOGGER_SERVICE_DEFAULT = "BRBInterfaceAuditLoggerClient";
	private static final String LOGGER_SERVICE_ARGUMENT = "LOGGER_SERVICE";

	public Document logTransaction(YFSEnvironment env, Document inputDocument,
			Properties properties) {

		// The name comes from Properties stored earlier in AuditLoggerData on this thread, not
		// from the properties argument, which is applied only below once auditing is known to be
		// on; it also keys the timer.
		String transactionName = AuditLoggerData.getTransactionName();
		LOGGER.beginTimer("logTransaction:" + transactionName);

		Document response = null;
		try {
			CommonCodeAPIUtils masterDataAPI = new CommonCodeAPIUtils();
			boolean auditEnabledForTransaction = masterDataAPI
					.isAuditEnabledForTransaction(env,
							AuditLoggerData.getTransactionName());

			if (LOGGER.isVerboseEnabled() && !auditEnabledForTransaction) {
				LOGGER.verbose("Audit disabled for " + transactionName
						+ "; so not logging");
			}

			if (auditEnabledForTransaction) {

				setProperties(properties);
				LOGGER.verbose("Properties:" + properties);

				Document loggerDocument = prepareLoggerXML(inputDocument);

				// Without a LOGGER_SERVICE entry the default audit client service is invoked; when
				// auditing is off, response stays null and is returned as such.
				String serviceName = getProperty(LOGGER_SERVICE_ARGUMENT,
						LOGGER_SERVICE_DEFAULT);
				response = invokeService(env, serviceName, loggerDocument);
			}
		} finally {
			// Clearing in finally stops a pooled thread's next transaction from inheriting this
			// request, response or success flag, even when the master data check or the service
			// call throws.
			AuditLoggerData.reset();
		}

		LOGGER.endTimer("logTransaction:" + transactionName);

		return response;
	}

	/**
	 * Builds a new audit document rather than editing inputDocument; the input is read only to
	 * resolve a reference ID through an XPath.
	 */
	public static Document prepareLoggerXML(Document inputDocument) {

		String source = AuditLoggerData.getSource();
		String destination = AuditLoggerData.getDestination();
		String successIndicator = GeneralUtils.getBooleanText(AuditLoggerData
				.getSuccessIndicator());
		String transaction = AuditLoggerData.getTransactionName();
		String referenceType = AuditLoggerData.getReferenceType();
		String referenceIdXpath = AuditLoggerData.getReferenceIdXpath();
		String referenceId = AuditLoggerData.getReferenceId();

		Document loggerInputXML = GeneralUtils
				.createDocument("EXTNOmsInterfaceAudit");
		Element loggerInput = loggerInputXML.getDocumentElement();
		loggerInput.setAttribute("Source", source);
		loggerInput.setAttribute("Destination", destination);
		loggerInput.setAttribute("SuccessIndicator", successIndicator);
		loggerInput.setAttribute("Transaction", transaction);
		loggerInput.setAttribute("Request", AuditLoggerData.getRequest());
		loggerInput.setAttribute("Response", AuditLoggerData.getResponse());
		// ReferenceType is left out, rather than written empty, when it is not configured.
		if (GeneralUtils.isValidString(referenceType)) {
			loggerInput.setAttribute("ReferenceType", referenceType);
		}

		// A configured XPath takes precedence: its result from the input document replaces the
		// fixed AUDIT_REFERENCE_ID value.
		if (GeneralUtils.isValidString(referenceIdXpath)) {
			referenceId = GeneralUtils.extractAttribute(inputDocument,
					referenceIdXpath);
		}

		loggerInput.setAttribute("ReferenceID", referenceId);

		return loggerInputXML;
	}
}
