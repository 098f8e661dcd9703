/*
 * Runs the three preparation steps of CMSRequestTransformer through HostRun.run, passing XML input
 * plus KEY=value properties, and checks both the returned document and the credentials afterwards
 * read from HttpPropertiesData's static getters. Each credential assertion relies on the property
 * given to that run having been stored before the getter is read.
 */
package com.zenvenia.om.integration.wsclient;

import static com.zenvenia.om.HostRun.attr;
import static com.zenvenia.om.HostRun.run;
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.w3c.dom.Document;

import com.zenvenia.om.integration.wsclient.core.HttpPropertiesData;

import stubs.StubEnvironment;

public class CMSRequestTransformerTest {

	/**
	 * JUnit 4 builds a new test instance per test method, so the txn object set in
	 * collectionPrintingMarksTheContext never reaches the other tests.
	 */
	private final StubEnvironment env = new StubEnvironment("admin", "test");

	@Test
	public void printParcelShipsToTheTranslatedAddress() throws Exception {
		// The shipment starts with its own ToAddress city, and the order carries a
		// TRANSLATED_SHIP_TO additional address whose PersonInfo says Beijing; the test expects
		// that PersonInfo to replace the ToAddress.
		Document result = run(env, CMSRequestTransformer.class, "prepareForPrintParcelCall", "<Containers><Container><Shipment>"
				+ "<ToAddress City='\u5317\u4eac'/></Shipment><Order><AdditionalAddresses><AdditionalAddress AddressType='TRANSLATED_SHIP_TO'>"
				+ "<PersonInfo City='Beijing'/></AdditionalAddress></AdditionalAddresses></Order></Container></Containers>", "CMS_PASSWORD=secret");
		assertEquals("Beijing", attr(result, "/Containers/Container/Shipment/ToAddress/@City"));
		// The count guards against the translated address being appended next to the old ToAddress
		// instead of replacing it.
		assertEquals("1", attr(result, "count(/Containers/Container/Shipment/ToAddress)"));
		assertEquals("secret", HttpPropertiesData.getCMSPassword());
	}

	@Test
	public void collectionPrintingMarksTheContext() throws Exception {
		// Only with PRINT_CONTEXT set to PRINT_COLLECTION in the transaction is the root expected
		// to gain Context='Collection'.
		env.setTxnObject("PRINT_CONTEXT", "PRINT_COLLECTION");
		assertEquals("Collection", attr(run(env, CMSRequestTransformer.class, "prepareForPrintParcelCall", "<Shipments><Shipment/></Shipments>"),
				"/Shipments/@Context"));
	}

	@Test
	public void optionsAndCloseShipmentCallsCarryTheCredentials() throws Exception {
		// The result is ignored here; only the key stored from the CMS_KEY property is checked.
		run(env, CMSRequestTransformer.class, "prepareForGetDeliveryOptionsCall", "<GetDeliveryOptionInput/>", "CMS_KEY=k1");
		assertEquals("k1", HttpPropertiesData.getCMSKey());
		assertEquals("SH1", attr(run(env, CMSRequestTransformer.class, "prepareForCloseShipmentCall", "<Shipment ShipmentNo='SH1'/>",
				"CMS_USER_NAME=u1"), "/Shipment/@ShipmentNo"));
		assertEquals("u1", HttpPropertiesData.getCMSUserName());
	}
}
