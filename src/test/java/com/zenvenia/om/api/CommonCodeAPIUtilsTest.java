/*
 * Checks that getSupportedCarriers and getBoxTypeCodeList each make one getCommonCodeList call
 * with the input's OrganizationCode and their own CodeType, and return that call's answer as the
 * result.
 */
package com.zenvenia.om.api;

import static com.zenvenia.om.HostRun.API;
import static com.zenvenia.om.HostRun.attr;
import static com.zenvenia.om.HostRun.onlyCall;
import static com.zenvenia.om.HostRun.run;
import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;
import org.w3c.dom.Document;

import stubs.StubApi;
import stubs.StubEnvironment;

public class CommonCodeAPIUtilsTest {

	private final StubEnvironment env = new StubEnvironment("admin", "test");

	@Before
	public void answers() {
		API.reset();
		API.answer("getCommonCodeList", "<CommonCodeList><CommonCode CodeValue='DHL'/><CommonCode CodeValue='UPS'/></CommonCodeList>");
	}

	/**
	 * Shared check: the answer comes back unchanged and in order. CodeValue is expected empty, so
	 * the lookup is not narrowed to a single code.
	 */
	private void assertCommonCodeLookup(String method, String codeType) throws Exception {
		Document result = run(env, CommonCodeAPIUtils.class, method, "<Input OrganizationCode='ZEN_UK'/>");
		assertEquals("UPS", attr(result, "/CommonCodeList/CommonCode[2]/@CodeValue"));
		StubApi.Call call = onlyCall("getCommonCodeList");
		assertEquals("ZEN_UK", attr(call.input, "/CommonCode/@OrganizationCode"));
		assertEquals(codeType, attr(call.input, "/CommonCode/@CodeType"));
		assertEquals("", attr(call.input, "/CommonCode/@CodeValue"));
	}

	@Test
	public void getSupportedCarriersReadsTheCarrierCodes() throws Exception {
		assertCommonCodeLookup("getSupportedCarriers", "BRB_CARRIER_CODE");
	}

	@Test
	public void getBoxTypeCodeListReadsTheBoxTypes() throws Exception {
		assertCommonCodeLookup("getBoxTypeCodeList", "BOX_TYPE");
	}
}
