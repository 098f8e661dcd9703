/*
 * Exercises MasterDataAPIUtils.fetchItemByBarCodeOrItemID against scripted host answers. When the
 * host's translateBarCode reply holds a translation, that reply is what the caller gets back. When
 * the reply has an empty Translations element, the method throws a YFSException. Both tests script
 * the answer, run the method through HostRun.run and read the outcome with XPath.
 */
package com.zenvenia.om.api;

import static com.zenvenia.om.HostRun.API;
import static com.zenvenia.om.HostRun.attr;
import static com.zenvenia.om.HostRun.onlyCall;
import static com.zenvenia.om.HostRun.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Before;
import org.junit.Test;

import com.yantra.yfs.japi.YFSException;

import stubs.StubEnvironment;

public class MasterDataAPIUtilsTest {

	/**
	 * Both tests send the same barcode lookup, so only the scripted translateBarCode answer
	 * decides which outcome is reached.
	 */
	private static final String INPUT = "<BarCode BarCodeData='5012345678900' BarCodeType='Item'><ContextualInfo OrganizationCode='ZEN'/></BarCode>";
	private final StubEnvironment env = new StubEnvironment("admin", "test");

	@Before
	public void reset() {
		// API is shared static state, so answers and calls recorded by an earlier test must be
		// cleared here.
		API.reset();
	}

	@Test
	public void fetchItemByBarCodeReturnsTheHostsTranslation() throws Exception {
		API.answer("translateBarCode", "<BarCode><Translations><Translation><ItemContextualInfo ItemID='I1'/></Translation></Translations></BarCode>");
		assertEquals("I1", attr(run(env, MasterDataAPIUtils.class, "fetchItemByBarCodeOrItemID", INPUT),
				"/BarCode/Translations/Translation/ItemContextualInfo/@ItemID"));
		// The barcode value in the input must reach the translateBarCode call unchanged.
		assertEquals("5012345678900", attr(onlyCall("translateBarCode").input, "/BarCode/@BarCodeData"));
	}

	@Test
	public void aBarCodeThatTranslatesToNothingRaises() throws Exception {
		API.answer("translateBarCode", "<BarCode><Translations/></BarCode>");
		try {
			run(env, MasterDataAPIUtils.class, "fetchItemByBarCodeOrItemID", INPUT);
			fail("expected the translation to be refused");
		} catch (YFSException e) {
			// The refusal is checked by its error code rather than by its message text.
			assertEquals("YCD00001", e.getErrorCode());
		}
	}
}
