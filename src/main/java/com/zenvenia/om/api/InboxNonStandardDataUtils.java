/*
 * Writes an inbound Status value into the EXTN_ADDR_TRANS_REPORT column of the YFS_INBOX row whose
 * INBOX_KEY matches, and returns the input document unchanged. updateInboxStatus reads both values
 * from root attributes and takes the database connection from the environment. It then hands the
 * parameterised UPDATE to updateInboxExtnAddrTransReport.
 */
package com.zenvenia.om.api;

import com.zenvenia.om.common.GeneralUtils;
import com.yantra.yfc.log.YFCLogCategory;
import com.yantra.yfs.japi.YFSConnectionHolder;
import com.yantra.yfs.japi.YFSEnvironment;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class InboxNonStandardDataUtils {
	private static final YFCLogCategory LOGGER = YFCLogCategory
			.instance(InboxNonStandardDataUtils.class);
	private static final String UPDATE_STATEMENT="UPDATE YFS_INBOX SET EXTN_ADDR_TRANS_REPORT = ? WHERE INBOX_KEY = ? ";
	private static final String INBOX_KEY="InboxKey";
	private static final String STATUS="Status";
	
	

	public Document updateInboxStatus(YFSEnvironment env, Document inputDoc){
		LOGGER.beginTimer("InboxNonStandardDataUtils: begin updateInboxStatus");
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("Input to updateInboxStatus: " + GeneralUtils.convertDocToString(inputDoc));
		}		
		// The environment must also be a YFSConnectionHolder, or this cast throws
		// ClassCastException. The connection is only borrowed and is never closed here.
		YFSConnectionHolder connectionHolder = (YFSConnectionHolder)env;
		Connection connection = connectionHolder.getDBConnection();
		
		Element eleRoot = inputDoc.getDocumentElement();
		// DOM getAttribute returns an empty string for an absent attribute, and that empty string
		// is bound to the statement unchanged.
		String inboxKey=eleRoot.getAttribute(INBOX_KEY);
		String status=eleRoot.getAttribute(STATUS);
		LOGGER.debug("Status: "+ status);
		LOGGER.debug("InboxKey: "+ inboxKey);
		try {
			int result=updateInboxExtnAddrTransReport(connection,status,inboxKey);			
			LOGGER.debug("updateInboxStatus number of rows updated : " + result);
		} catch (SQLException e) {	
			// The SQLException is wrapped as unchecked, and the timer is ended before the throw so
			// it is closed on the failure path as well.
			LOGGER.error("Error occurred updating YFS_INBOX: " + e.getMessage(), e);
			LOGGER.endTimer("InboxNonStandardDataUtils: end updateInboxStatus");
			throw new RuntimeException("Error occurred updating YFS_INBOX: " + e.getMessage(), e);
		}
		LOGGER.endTimer("InboxNonStandardDataUtils: end updateInboxStatus");
		return inputDoc;
	}
	private int updateInboxExtnAddrTransReport(Connection connection,String status, String inboxKey) throws SQLException {
		PreparedStatement prepareUpdateStatement = null;
		try {
			prepareUpdateStatement = connection.prepareStatement(UPDATE_STATEMENT);
			LOGGER.sqldebug("Update STATEMENT:"+UPDATE_STATEMENT);			
			prepareUpdateStatement.setString(1, status);
			prepareUpdateStatement.setString(2, inboxKey);			
			return prepareUpdateStatement.executeUpdate();
		} finally {		
			if (prepareUpdateStatement != null) {
				prepareUpdateStatement.close();						
			}			
		}
	}

}
