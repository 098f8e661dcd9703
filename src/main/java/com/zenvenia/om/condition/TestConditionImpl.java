/*
 * Always evaluates to true, after optionally logging its name, arguments, stored properties and
 * input at verbose level; setProperties merges the given map into properties that appear only in
 * that log.
 */
package com.zenvenia.om.condition;

import com.yantra.ycp.japi.YCPDynamicConditionEx;
import com.yantra.yfc.dom.YFCDocument;
import com.yantra.yfc.log.YFCLogCategory;
import com.yantra.yfs.japi.YFSEnvironment;

import java.util.Map;
import java.util.Properties;

import org.w3c.dom.Document;

public class TestConditionImpl implements YCPDynamicConditionEx {

	private static final YFCLogCategory LOG = YFCLogCategory
			.instance(TestConditionImpl.class);

	private Properties properties = new Properties();


	public TestConditionImpl() {
		super();
	} // End-Constructor()


	public boolean evaluateCondition(YFSEnvironment env, String name,
			Map arguments, Document inputDocument) {

		if (LOG.isVerboseEnabled()) {
			LOG.verbose("Name:" + name);
			LOG.verbose("arguments:" + arguments);
			LOG.verbose("Properties:" + properties);
			LOG.verbose("Input Document:"
					+ YFCDocument.getDocumentFor(inputDocument));
		}
		
		
		
		// The result does not depend on the input, arguments or properties.
		return true;
	}
	
	
	@Override
	public void setProperties(Map map) {
		if (map != null) {
			this.properties.putAll(map);
		}

	}

} // End-TestConditionImpl
