/*
 * Exercises address validation in two ways. OrderDataAPIUtils.updateAdditionalAddress and
 * validateOrderAddresses run through HostRun with RULES as service properties, and
 * AddressValidationAPI is also built directly from Properties. A CONFIG entry maps a sourcing
 * classification to a rule prefix. The numbered entries under that prefix each pair a validator
 * with the fields it checks, and DEFAULT entries cover sites without a CONFIG entry. getOrderList
 * is answered with a uk_site order whose ship-to holds the phone and e-mail that the saved address
 * is expected to keep.
 */
package com.zenvenia.om.api;

import static com.zenvenia.om.HostRun.API;
import static com.zenvenia.om.HostRun.attr;
import static com.zenvenia.om.HostRun.onlyCall;
import static com.zenvenia.om.HostRun.run;
import static com.zenvenia.om.HostRun.xml;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Properties;

import org.junit.Before;
import org.junit.Test;
import org.w3c.dom.Document;

import com.zenvenia.om.common.enums.AddressType;

import stubs.StubEnvironment;

public class AddressValidationTest {

	/**
	 * Only cn_site has a CONFIG entry. A uk_site order therefore falls to the DEFAULT rule, which
	 * requires English in FirstName and City.
	 */
	private static final String[] RULES = { "ADDRESS_VALIDATION_CONFIG_CN_SITE=ADDRESS_VALIDATION_CHINA",
			"ADDRESS_VALIDATION_CHINA_1=ChineseRestrictedLatin:AddressLine1", "ADDRESS_VALIDATION_CHINA_2=Chinese:City",
			"ADDRESS_VALIDATION_DEFAULT_1=English:FirstName,City" };
	private final StubEnvironment env = new StubEnvironment("admin", "test");

	@Before
	public void reset() {
		API.reset();
		API.answer("getOrderList", "<OrderList><Order OrderNo='O1' SourcingClassification='uk_site'>"
				+ "<PersonInfoShipTo FirstName='Ann' City='London' DayPhone='0123' EMailID='ann@example.com'/></Order></OrderList>");
	}

	/**
	 * Sends a TRANSLATED_SHIP_TO address with only FirstName and City. The contact details are
	 * expected to come from the order returned by getOrderList.
	 */
	private Document updateAddress(String city) throws Exception {
		return run(env, OrderDataAPIUtils.class, "updateAdditionalAddress", "<Order OrderHeaderKey='OH1'><AdditionalAddresses>"
				+ "<AdditionalAddress AddressType='TRANSLATED_SHIP_TO'><PersonInfo FirstName='Ann' City='" + city + "'/>"
				+ "</AdditionalAddress></AdditionalAddresses></Order>", RULES);
	}

	@Test
	public void aValidAdditionalAddressIsSavedWithTheOriginalContactDetails() throws Exception {
		API.answer("changeOrder", "<Order OrderHeaderKey='OH1'/>");
		Document result = updateAddress("Leeds");
		assertEquals("Y", attr(result, "/Order/@AddressChangePassed"));
		assertEquals("0123", attr(onlyCall("changeOrder").input, "//PersonInfo/@DayPhone"));
	}

	@Test
	public void anInvalidAdditionalAddressIsRefusedWithItsFields() throws Exception {
		// A city in Chinese characters fails the English rule. The response names the failing
		// field in ErrorMessage, and no changeOrder is sent.
		Document result = updateAddress("\u5317\u4eac");
		assertEquals("N", attr(result, "/Order/@AddressChangePassed"));
		assertEquals("City", attr(result, "/Order/@ErrorMessage"));
		assertTrue(API.getCalls("changeOrder").isEmpty());
	}

	@Test
	public void orderAddressesAreValidatedWithTheSitesStrategy() throws Exception {
		// A cn_site order, so the China rules apply. AddressLine1 is checked as
		// ChineseRestrictedLatin and City as Chinese. Both address flags and ChinaFlag are
		// expected to be Y.
		API.answer("getOrderList", "<OrderList><Order SourcingClassification='cn_site'>"
				+ "<PersonInfoShipTo AddressLine1='\u671d\u9633\u8def 1 Acmewear' City='\u5317\u4eac'/><PersonInfoBillTo AddressLine1='ab \u8def' City='Beijing'/>"
				+ "<AdditionalAddresses><AdditionalAddress AddressType='TRANSLATED_BILL_TO'><PersonInfo AddressLine1='x\u8def' City='\u5317\u4eac'/>"
				+ "</AdditionalAddress></AdditionalAddresses></Order></OrderList>");
		Document result = run(env, OrderDataAPIUtils.class, "validateOrderAddresses", "<Order OrderHeaderKey='OH1'/>", RULES);
		assertEquals("Y", attr(result, "/Order/@ShippingAddressValid"));
		assertEquals("Y", attr(result, "/Order/@BillingAddressValid"));
		assertEquals("Y", attr(result, "/Order/@ChinaFlag"));
	}

	@Test
	public void eachValidatorRefusesWhatItsRuleForbids() {
		// Each validator gets one field that passes and one that fails. validateAddress is
		// expected to return only the failing field names, in rule order.
		Properties properties = new Properties();
		properties.setProperty("ADDRESS_VALIDATION_DEFAULT_1", "English:E1,E2");
		properties.setProperty("ADDRESS_VALIDATION_DEFAULT_2", "Chinese:C1,C2");
		properties.setProperty("ADDRESS_VALIDATION_DEFAULT_3", "ChineseOrLatin:L1,L2");
		properties.setProperty("ADDRESS_VALIDATION_DEFAULT_4", "ChineseRestrictedLatin:R1,R2");
		AddressValidationAPI validation = new AddressValidationAPI(properties, "anywhere");
		// E2 is Chinese under English, C2 is Latin under Chinese, and L2 is Cyrillic under
		// ChineseOrLatin. R2 has two Latin letters before the Chinese and fails, where R1 with one
		// letter passes.
		assertEquals(Arrays.asList("E2", "C2", "L2", "R2"), validation.validateAddress(xml("<PersonInfo "
				+ "E1='10 Main St.' E2='\u5317\u4eac' C1='\u5317\u4eac 10' C2='Beijing' L1='\u5317\u4eac Road' L2='\u0411\u0435\u0440' "
				+ "R1='a\u5317\u4eac' R2='ab\u5317\u4eac'/>").getDocumentElement(), AddressType.SHIP_TO));
	}
}
