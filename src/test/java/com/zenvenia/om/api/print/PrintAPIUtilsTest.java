/*
 * Exercises the shipment printing code through the stub host. A container is first enriched with
 * its order. It is then passed as a string to the sales order, transfer order or collection pack
 * print method, together with properties naming each print service. Every print service answers a
 * success by default, and the carrier booking service refuses its first call and books on later
 * ones, so each test starts from one date retry unless it overrides an answer. Tests check the
 * calls recorded on the shared API stub, the booking details written back through changeShipment,
 * and the Messages list the print method returns.
 */
package com.zenvenia.om.api.print;

import static com.zenvenia.om.HostRun.API;
import static com.zenvenia.om.HostRun.attr;
import static com.zenvenia.om.HostRun.onlyCall;
import static com.zenvenia.om.HostRun.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.w3c.dom.Document;

import com.zenvenia.om.common.GeneralUtils;

import stubs.StubApi;
import stubs.StubEnvironment;

public class PrintAPIUtilsTest {

	private static final String PRINTED = "<Response Success='Y' Message='Printed'/>";
	/**
	 * Property strings in key=value form that point each print step at a stub service name; the
	 * two booking services are CMSPrint and DelivPrint.
	 */
	private static final String[] SERVICES = { "AWB_SERVICE_NAME=CMSPrint", "DELIV_SERVICE_NAME=DelivPrint",
			"PRINT_DESPATCH_NOTES_SERVICE_NAME=Notes", "PRINT_DESPATCH_LABEL_SERVICE_NAME=Label", "PRINT_GIFT_MESSAGE_SERVICE_NAME=Gift",
			"PRINT_COMMERCIAL_INVOICE_SERVICE_NAME=Invoice", "PRINT_RETURN_LABEL_SERVICE_NAME=ReturnLabel",
			"PRINT_RETURN_NOTES_SERVICE_NAME=ReturnNotes", "PRINT_TRANSFER_NOTE_SERVICE_NAME=TransferNote" };
	private final StubEnvironment env = new StubEnvironment("admin", "test");
	/**
	 * Some tests rewrite this text and answer getShipmentContainerList with it again.
	 */
	private String container;

	@Before
	public void answers() throws Exception {
		API.reset();
		// Strips a ParcelData element from the stored container, so that any parcel data the tests
		// read comes from the booking answers.
		container = new String(Files.readAllBytes(new File("src/test/resources/print/container.xml").toPath()), StandardCharsets.UTF_8)
				.replaceAll("<ParcelData.*</ParcelData>", "");
		for (String service : new String[] { "Notes", "Label", "Gift", "Invoice", "ReturnLabel", "ReturnNotes", "TransferNote" }) {
			API.answer(service, PRINTED);
		}
		API.answer("getShipmentContainerList", container);
		API.answer("getOrderList", "<OrderList><Order OrderNo='O1'/></OrderList>");
		// The .1 answer serves the first booking call, a refusal with status 2107, and the plain
		// answer serves later calls, so a default run books on its second try.
		API.answer("CMSPrint.1", "<ParcelData StatusCode='2107' Success='N'/>");
		API.answer("CMSPrint", BOOKED);
	}

	/**
	 * A booking with two despatch labels and one return label; each despatch label leads to its
	 * own Label print, which is why tests expect two Label calls.
	 */
	private static final String BOOKED = "<ParcelData Success='Y' StatusCode='0' TrackingNo='1Z' CarrierName='UPS'><DespatchLabel>AAA</DespatchLabel>"
			+ "<DespatchLabel>CCC</DespatchLabel><ReturnLabel>BBB</ReturnLabel></ParcelData>";

	private Document printSalesOrder(String... extra) throws Exception {
		Document enriched = run(env, PrintAPIUtils.class, "enrichShipmentData", "<Container ShipmentContainerKey='SC1'/>");
		// Appends any extra properties after the fixed service names, keeping the fixed ones
		// first.
		String[] properties = java.util.Arrays.copyOf(SERVICES, SERVICES.length + extra.length);
		System.arraycopy(extra, 0, properties, SERVICES.length, extra.length);
		// The enriched document is serialized because run takes its input as a string.
		return run(env, PrintAPIUtils.class, "printAllSalesOrderDocuments", GeneralUtils.convertDocToString(enriched), properties);
	}

	@Test
	public void enrichShipmentDataAddsTheOrderToTheContainer() throws Exception {
		Document enriched = run(env, PrintAPIUtils.class, "enrichShipmentData", "<Container ShipmentContainerKey='SC1'/>");
		// Two Order elements end up under the container after enrichment.
		assertEquals("2", attr(enriched, "count(/Containers/Container/Order)"));
		// The order lookup uses the container's order header key OH1.
		assertEquals("OH1", attr(onlyCall("getOrderList").input, "/Order/@OrderHeaderKey"));
		// The untouched input is kept in the transaction under PRINT_INPUT.
		assertEquals("SC1", attr((Document) env.getTxnObject("PRINT_INPUT"), "/Container/@ShipmentContainerKey"));
	}

	@Test
	public void salesOrderIsBookedWithDateRetriesThenEveryDocumentPrinted() throws Exception {
		// Sets retry days to 2 and the GB:US code to B; the refuse-then-book sequence still comes
		// from the default CMSPrint answers.
		API.answer("getCommonCodeList", "<CommonCodeList><CommonCode CodeValue='STD' CodeShortDescription='STANDARD'/>"
				+ "<CommonCode CodeValue='CMS_PRINT_PARCEL_RETRY_DAYS' CodeShortDescription='2'/><CommonCode CodeValue='GB:US' CodeShortDescription='B'/>"
				+ "</CommonCodeList>");
		Document result = printSalesOrder();
		List<StubApi.Call> bookings = API.getCalls("CMSPrint");
		// One refused booking and one accepted, the second asking for the day after the first.
		assertEquals(2, bookings.size());
		assertTrue(attr(bookings.get(0).input, "//Container/@CustomerPromisedDeliveryDate").startsWith("2026-12-24"));
		assertTrue(attr(bookings.get(1).input, "//Container/@CustomerPromisedDeliveryDate").startsWith("2026-12-25"));
		// The accepted booking's tracking number is written back to the shipment in a single
		// changeShipment call.
		assertEquals("1Z", attr(onlyCall("changeShipment").input, "//Container/@TrackingNo"));
		assertEquals(2, API.getCalls("Label").size());
		// The second Label call prints the second despatch label, CCC.
		assertEquals("CCC", attr(API.getCalls("Label").get(1).input, "/Containers/ParcelData/DespatchLabel"));
		// The invoice print carries the B value from the GB:US common code.
		assertEquals("B", attr(onlyCall("Invoice").input, "/Containers/@InvoiceFlag"));
		// Messages appear in the order the steps ran, starting with the booking and ending with
		// the return notes.
		assertEquals("PRINT_PARCEL_CALL,PRINT_DESPATCH_NOTES,PRINT_DESPATCH_LABEL,PRINT_GIFT_MSG,PRINT_COMMERCIAL_INVOICE,"
				+ "PRINT_RETURN_LABEL,PRINT_RETURN_NOTES",
				String.join(",", GeneralUtils.extractAttributeValues(result, "/Container/Messages/Message", "MessageType")));
		// The order source from the container file is copied onto the result.
		assertEquals("web_uk", attr(result, "/Container/@OrderSource"));
	}

	@Test
	public void eachDateRetryAsksForTheNextDayThenTheLastBookingSkipsTheDate() throws Exception {
		API.answer("getCommonCodeList", "<CommonCodeList><CommonCode CodeValue='CMS_PRINT_PARCEL_RETRY_DAYS' CodeShortDescription='2'/>"
				+ "</CommonCodeList>");
		// Every booking is refused here, overriding the default accepted answer for later calls.
		API.answer("CMSPrint", "<ParcelData StatusCode='2107' Success='N'/>");
		Document result = printSalesOrder();
		List<StubApi.Call> bookings = API.getCalls("CMSPrint");
		// Retry days of 2 give four bookings: the first try, two retries each one day later, and a
		// last try with no date.
		assertEquals(4, bookings.size());
		for (int i = 0; i < 3; i++) {
			assertTrue(attr(bookings.get(i).input, "//Container/@CustomerPromisedDeliveryDate").startsWith("2026-12-2" + (4 + i)));
		}
		// The last booking sends no promised delivery date at all.
		assertEquals("", attr(bookings.get(3).input, "//Container/@CustomerPromisedDeliveryDate"));
		// The refusal's status code is reported on the booking message.
		assertEquals("2107", attr(result, "/Container/Messages/Message[@MessageType='PRINT_PARCEL_CALL']/@ErrorCode"));
	}

	@Test
	public void aFailedPrintStopsTheLaterPrintsAndIsReported() throws Exception {
		API.answer("getCommonCodeList", "<CommonCodeList/>");
		// An Errors document from the notes service counts as a failed print.
		API.answer("Notes", "<Errors><Error ErrorCode='SAP01' ErrorDescription='printer offline'/></Errors>");
		Document result = printSalesOrder();
		// The failure is reported with the error's code and description.
		assertEquals("FAILURE", attr(result, "/Container/Messages/Message[@MessageType='PRINT_DESPATCH_NOTES']/@Status"));
		assertEquals("printer offline", attr(result, "/Container/Messages/Message[@MessageType='PRINT_DESPATCH_NOTES']/@ErrorDescription"));
		assertEquals("SAP01", attr(result, "/Container/Messages/Message[@MessageType='PRINT_DESPATCH_NOTES']/@ErrorCode"));
		// The despatch label step, which comes after the notes, never runs.
		assertTrue(API.getCalls("Label").isEmpty());
	}

	@Test
	public void aPrintSystemRefusalIsReportedWithItsErrorCode() throws Exception {
		API.answer("getCommonCodeList", "<CommonCodeList/>");
		// A Response with Success N is a refusal even without an Errors element.
		API.answer("Label", "<Response Success='N' Message='Unable to print' ErrorCode='PRN01' ErrorDescription='Printer PRN-7 offline'/>");
		Document result = printSalesOrder();
		assertEquals("PRN01", attr(result, "/Container/Messages/Message[@MessageType='PRINT_DESPATCH_LABEL']/@ErrorCode"));
		// The gift message step after the label is skipped.
		assertTrue(API.getCalls("Gift").isEmpty());
	}

	@Test
	public void sameDayUsOrdersAreBookedWithDeliv() throws Exception {
		// Switching the order source to web_us, which the US common code lists, together with the
		// SAMEDAY mapping routes the booking to DelivPrint.
		container = container.replace("OrderSource=\"web_uk\"", "OrderSource=\"web_us\"");
		API.answer("getShipmentContainerList", container);
		API.answer("getCommonCodeList", "<CommonCodeList><CommonCode CodeValue='STD' CodeShortDescription='SAMEDAY'/>"
				+ "<CommonCode CodeValue='US' CodeLongDescription='web_us'/></CommonCodeList>");
		API.answer("DelivPrint", "<ParcelData Success='Y' TrackingNo='DV1'/>");
		Document result = printSalesOrder();
		assertTrue(API.getCalls("CMSPrint").isEmpty());
		assertEquals("DV1", attr(onlyCall("changeShipment").input, "//Container/@TrackingNo"));
		assertEquals("SUCCESS", attr(result, "/Container/Messages/Message[@MessageType='PRINT_PARCEL_CALL']/@Status"));
	}

	@Test
	public void transferOrderIsBookedThenItsNoteAndLabelsPrinted() throws Exception {
		// Document type 0006 in place of 0001, with the first booking made to succeed, so only one
		// booking is made.
		API.answer("getShipmentContainerList", container.replace("DocumentType=\"0001\" CarrierServiceCode", "DocumentType=\"0006\" CarrierServiceCode"));
		API.answer("CMSPrint.1", BOOKED);
		Document enriched = run(env, PrintAPIUtils.class, "enrichShipmentData", "<Container ShipmentContainerKey='SC1'/>");
		Document result = run(env, PrintAPIUtils.class, "printAllTransferOrderDocuments", GeneralUtils.convertDocToString(enriched), SERVICES);
		assertEquals(1, API.getCalls("CMSPrint").size());
		assertEquals(1, API.getCalls("TransferNote").size());
		assertEquals(2, API.getCalls("Label").size());
		assertEquals("3", attr(result, "count(/Container/Messages/Message)"));
	}

	@Test
	public void collectionPackPrintsTheNotesWithoutBooking() throws Exception {
		// A GB-to-GB shipment whose only line has LineType CIS, so the shipment reports no normal
		// item.
		API.answer("getShipmentList", "<Shipments><Shipment><FromAddress Country='GB'/><ToAddress Country='GB'/><ShipmentLines>"
				+ "<ShipmentLine><OrderLine LineType='CIS'><OrderLineOptions><OrderLineOption/></OrderLineOptions></OrderLine>"
				+ "<Order OrderHeaderKey='OH1' EnterpriseCode='ZEN'/></ShipmentLine></ShipmentLines></Shipment></Shipments>");
		API.answer("getCommonCodeList", "<CommonCodeList/>");
		Document result = run(env, PrintAPIUtils.class, "printCISPackDocuments", "<Shipment ShipmentKey='SK1'/>", SERVICES);
		// No carrier booking is made for this pack; only the despatch notes print.
		assertTrue(API.getCalls("CMSPrint").isEmpty());
		assertEquals(1, API.getCalls("Notes").size());
		assertEquals("PRINT_DESPATCH_NOTES", attr(result, "/Shipments/Messages/Message/@MessageType"));
		assertEquals("N", attr(result, "/Shipments/@ContainsNormalItem"));
		// The print context is left in the transaction as PRINT_COLLECTION.
		assertEquals("PRINT_COLLECTION", env.getTxnObject("PRINT_CONTEXT"));
	}
}
