/*
 * Evaluates a boolean XPath expression, configured under the XPathExpression property, against the
 * input document. A null input or a missing expression raises a YFSException. When the expression
 * is true, the result comes from the protected two-argument evaluateCondition, which here returns
 * true and which a subclass can override to add further checks. setProperties copies the map into
 * a fresh Properties object on each call and passes it to the inherited setter that getProperty
 * reads from.
 */
package com.zenvenia.om.condition;

import com.zenvenia.om.api.AbstractCustomAPI;
import com.zenvenia.om.common.GeneralUtils;
import com.yantra.ycp.japi.YCPDynamicConditionEx;
import com.yantra.yfc.log.YFCLogCategory;
import com.yantra.yfs.japi.YFSEnvironment;
import com.yantra.yfs.japi.YFSException;

import java.util.Map;
import java.util.Properties;

import org.w3c.dom.Document;

public class XPathConditionImpl extends AbstractCustomAPI implements YCPDynamicConditionEx {

	private static final YFCLogCategory LOGGER = YFCLogCategory.instance(XPathConditionImpl.class);
	
	private static final String XPATH_EXPRESSION_PROPERTY = "XPathExpression";
	private static final String LOG_MSG = "XPathConditionImpl input: \n%s \nname: %s \nXPathExpression: %s";

	@Override
	public boolean evaluateCondition(YFSEnvironment env, String name, Map arguments, Document input) {
		
		if (input == null) {
			throw new YFSException("Input document is null for XPathConditionImpl.evaluateCondition");
		}
		
		String xPathExpression = getProperty(XPATH_EXPRESSION_PROPERTY);
		
		if (!GeneralUtils.isValidString(xPathExpression)) {
			throw new YFSException(String.format("Missing required XPath expression with property name [%s]", XPATH_EXPRESSION_PROPERTY));
		}

		LOGGER.verbose(String.format(LOG_MSG, GeneralUtils.convertDocToString(input), name, xPathExpression));
		
		boolean result = GeneralUtils.evaluateBoolean(input, xPathExpression);
		LOGGER.debug(String.format("XPathConditionImpl [%s] xpath result [%s]", name, result));
		
		// The hook runs only after the XPath check passes, so a false expression is returned as is
		// without reaching it.
		if (result) {
			result = evaluateCondition(env, input);
		}
		
		LOGGER.debug(String.format("XPathConditionImpl [%s] returning result [%s]", name, result));
		
		return result;
	}

	/**
	 * Default extra check that always passes; an overriding class receives only the environment
	 * and the input.
	 */
	protected boolean evaluateCondition(YFSEnvironment env, org.w3c.dom.Document input) {
		return true;
	}

	@Override
	public void setProperties(Map map) {
		// A null map still results in an empty Properties object being passed on, in which case
		// the next evaluation fails for want of an expression unless the inherited setter keeps
		// earlier values.
		Properties properties = new Properties();
		if (map != null) {
			properties.putAll(map);
		}
		
		setProperties(properties);
	}

}
