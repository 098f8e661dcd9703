/*
 * Checks that modifyXml treats each property value as an XPath and deletes what it selects: the
 * Note attribute and both Charge elements go, and the property holding "[[", which is not a valid
 * XPath, does not stop the run.
 */
package com.zenvenia.om.api;

import static org.junit.Assert.assertEquals;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

import com.yantra.yfc.dom.YFCDocument;

import stubs.Host;
import stubs.StubEnvironment;

public class XmlModifierAPITest {

	@Test
	public void modifyXmlRemovesTheAttributeAndElementsItsXPathsName() throws Exception {
		Map<String, String> properties = new HashMap<String, String>();
		properties.put("REMOVE_NOTE", "/Order/OrderLine/@Note");
		properties.put("REMOVE_CHARGES", "/Order/OrderLine/Charge");
		properties.put("NOT_AN_XPATH", "[[");
		String input = "<Order><OrderLine Note=\"n\" PrimeLineNo=\"1\"><Charge/><Charge/><Item/></OrderLine></Order>";
		Object result = Host.run(new StubEnvironment("admin", "test"), XmlModifierAPI.class.getName(), "modifyXml",
				YFCDocument.getDocumentFor(input).getDocument(), properties, null);
		// Whitespace is stripped from both sides so that only structure and values are compared.
		assertEquals(YFCDocument.getDocumentFor("<Order><OrderLine PrimeLineNo=\"1\"><Item/></OrderLine></Order>")
				.toString().replaceAll("\\s", ""), ((String) result).replaceAll("\\s", ""));
	}
}
