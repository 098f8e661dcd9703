package com.zenvenia.om.common;

import com.zenvenia.om.annotation.SDFComponent;
import com.zenvenia.om.api.DataTransferUtils;
import com.yantra.interop.japi.YIFCustomApi;
import com.yantra.yfc.dblayer.YFCContext;
import com.yantra.yfc.dom.YFCDocument;
import com.yantra.yfc.log.YFCLogCategory;
import com.yantra.yfs.japi.YFSConnectionHolder;
import com.yantra.yfs.japi.YFSEnvironment;
import com.yantra.yfs.japi.YFSException;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.w3c.dom.Document;

/**
 * This custom API can be used to echo input.
 * This is for testing and debug purposes only.
 */
public class Echo implements YIFCustomApi
{
	private static YFCLogCategory log = YFCLogCategory.instance(Echo.class);
	/**
	 * Stays null until setProperties is called; getProperty then returns null.
	 */
	private Properties properties;
	private static final String API_NAME_PROPERTY = "API_NAME";
	
	/**
     * This method prints all the debug information mentioned below.Have seperate components to test exceptions 
     * <ol>
     * <li>ApiName</li>
     * <li>Properties</li>
     * <li>InputXML</li>
     * <li>App context</li>
     * <li>TxnObjectMap in App context</li>
     * </ol>
     * 
     * @param env
     * 			the environment
     * @param docInXML
     * 			the input document
     * @return Document 
     * 			Passed Input as it is as output.
     */
	@SDFComponent(flows = {"BRB_COMMON->Echo", "BRB_ORDER_MONITORING->CollectionReminderToCustomer_Sync_EX",
			"BRB_RETURNS_PROCESSING->MassageAndPublishROCreateData"})
	public Document echo(YFSEnvironment env, Document docInXML) {
		
		// Guarded so the document conversion and context fetch run only when verbose logging is
		// on.
		if (log.isVerboseEnabled()) {
			log.verbose("API Name:" + getProperty(API_NAME_PROPERTY));
			log.verbose("Properties:" + properties);
			log.verbose("Input to the component:" + YFCDocument.getDocumentFor(docInXML));
			log.verbose("extract data:" + DataTransferUtils.fetchShortageMessageTypeFromContext(env));
		}
		
		// required context info
		log.verbose("Adapter Name:" + env.getAdapterName());
		log.verbose("resource ID:" + env.getResourceId());
		log.verbose("System Name:" + env.getSystemName());
		log.verbose("Prog ID:" + env.getProgId());
		
		YFCContext context = (YFCContext)env;
		Map txnObjectMap = env.getTxnObjectMap();
		// Entries are logged in the key set's iteration order.
		if (txnObjectMap != null) {
			Set<Object> keys = txnObjectMap.keySet();	
			for (Iterator iterator = keys.iterator(); iterator.hasNext();) {
				Object key = iterator.next();	
				Object value = txnObjectMap.get(key);
				log.verbose("Key:"+key+":Value:"+value);
			}			
		}
		return docInXML;
	}
	
	/**
     * This method turns off auto commit on the DB connection and then throws an exception.
     * 
     * @param env
     * 			the environment
     * @param docInXML
     * 			the input document
     * @return Document 
     * 			Passed Input as it is as output.
 	 * @throws YFSException
     */	
	public Document echoExceptionWithAutoCommit(YFSEnvironment env,
			Document docInXML) {
		
		log.verbose("Inside echoException method");
		// Requires env to also implement YFSConnectionHolder, otherwise this cast throws
		// ClassCastException.
		YFSConnectionHolder connectionHolder = (YFSConnectionHolder)env;
		Connection connection = connectionHolder.getDBConnection();
		try {
			log.sqldebug("Current auto commit setting:"+connection.getAutoCommit());
			log.sqldebug("is rollback only setting:"+env.isRollbackOnly());
			connection.setAutoCommit(false);
			log.sqldebug("setting auto commit as true:"+connection.getAutoCommit());
		} catch (SQLException e) {
			// An SQLException here is only printed, and execution still continues to the throwing
			// call.
			e.printStackTrace();
		}
		
		// echoException always throws, so the return below is never reached.
		echoException(env, docInXML);
		return docInXML;
	}
	
	/**
	 * This method throws an exception with explicit rollback.
	 * 
	 * @param env
	 * 			the environment
	 * @param docInXML
	 * 			the input document
	 * @return Document 
	 * 			Passed Input as it is as output.
	 * @throws YFSException
	 */
	public Document echoExceptionWithExplicitRollback(YFSEnvironment env, Document docInXML) {
		
		log.verbose("Inside echoException method");
		try {
			echoException(env, docInXML);
		} catch (Exception e) {
			// Marks the transaction rollback-only before rethrowing, so the exception still
			// reaches the caller. The rethrow needs no throws clause because the try block can
			// throw only unchecked exceptions.
			env.setRollbackOnly(true);
			throw e;
		}
		return docInXML;
	}

	/**
     * This method throws back an exception if a particular condition is fulfilled.
     * 
     * @param env
     * 			the environment
     * @param docInXML
     * 			the input document
     * @return Document 
     * 			Passed Input as it is as output.
 	 * @throws YFSException
     */	
	public Document echoException(YFSEnvironment env,
			Document docInXML) {
		
		log.verbose("Inside echoException method");
		// testData is fixed to true, so every call throws a YFSException.
		boolean testData = true;
		if (testData) {
		throw new YFSException("My Custom Exception");
		}
		return docInXML;
	}
		
	/**
	 * This method stores the properties from the config.
	 * @param properties
	 * @throws Exception
	 */
	public void setProperties(Properties properties) throws Exception {
		this.properties = properties;
	}
	/**
	 * This method retrieves the properties from config
	 * @param key
	 * @return String
	 * 		The value for the key, or null if no properties are set.
	 */
	private String getProperty(String key) {
		String value = null;
		if( properties != null )
			value = properties.getProperty(key);
		return value;			
	}	
}
