/*
 * Runs the HTTP client classes against an AnswerServer that replies from files in a temporary
 * folder, then checks both what each client returned and the request the server recorded. start
 * writes the answer files, builds a one-page PDF with PDFBox to serve as a label, and starts the
 * server on a free port; stop shuts it down after every test. Each answer file is named after the
 * last path segment the tests request. Later tests cover auditing through the AuditLog service,
 * and the error codes raised for an HTTP 500 and for a refused connection.
 */
package com.zenvenia.om.integration.wsclient;

import static com.zenvenia.om.HostRun.API;
import static com.zenvenia.om.HostRun.attr;
import static com.zenvenia.om.HostRun.onlyCall;
import static com.zenvenia.om.HostRun.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import javax.imageio.ImageIO;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;

import com.sun.net.httpserver.HttpServer;
import com.yantra.yfs.japi.YFSException;

import stubs.AnswerServer;
import stubs.StubEnvironment;

public class HttpClientsTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private final StubEnvironment env = new StubEnvironment("admin", "test");
	private AnswerServer server;
	private String base;
	private byte[] label;

	@Before
	public void start() throws Exception {
		// API is a static recorder shared across tests, so its answers and recorded calls are
		// cleared before each one.
		API.reset();
		File answers = folder.newFolder("answers");
		// PrintParcel and Failed are XML replies, the second with Success='N' for the error-path
		// tests; find and print are JSON replies.
		write(answers, "PrintParcel", "<ParcelData Success='Y' TrackingNo='1Z'/>");
		write(answers, "Failed", "<ParcelData Success='N' Message='No service'/>");
		write(answers, "find", "{\"options\":[{\"sku\":\"NDD\",\"price\":5},{\"sku\":\"STD\",\"price\":3}],\"status\":\"ok\"}");
		write(answers, "print", "{\"d\":{\"Status\":\"OK\"}}");
		// A real PDF with a filled rectangle gives the image conversion something to render; label
		// keeps its exact bytes for the byte-for-byte comparison.
		ByteArrayOutputStream pdf = new ByteArrayOutputStream();
		try (PDDocument document = new PDDocument()) {
			PDPage page = new PDPage();
			document.addPage(page);
			try (PDPageContentStream content = new PDPageContentStream(document, page)) {
				content.addRect(50, 50, 200, 100);
				content.fill();
			}
			document.save(pdf);
		}
		label = pdf.toByteArray();
		// TRK1 is the tracking code the Deliv tests put in the order line, so the label is served
		// at the path ending in that code.
		Files.write(new File(answers, "TRK1").toPath(), label);
		// Port 0 lets the server take any free port; base is built from the port it actually
		// bound.
		server = new AnswerServer(0, answers);
		base = "http://localhost:" + server.getPort();
	}

	@After
	public void stop() {
		server.stop();
	}

	private static void write(File folder, String name, String text) throws Exception {
		Files.write(new File(folder, name).toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Fails the test unless exactly one request reached the server since it started.
	 */
	private AnswerServer.Request onlyRequest() {
		List<AnswerServer.Request> requests = server.getRequests();
		assertEquals(1, requests.size());
		return requests.get(0);
	}

	@Test
	public void carrierSystemCallsPostTheInputAndParseTheReply() throws Exception {
		// All three methods post to the same PrintParcel answer, so each returns TrackingNo 1Z;
		// after the loop, request index 2 is the printGiftMessage call.
		for (String method : new String[] { "callCMSPrintParcel", "callCMSCloseShipment", "printGiftMessage" }) {
			Document result = run(env, CMSHttpWSClient.class, method, "<Shipment ShipmentNo='SH1'/>", "URL=" + base + "/cms/PrintParcel",
					"METHOD_TYPE=POST", "H_SOAPAction=PrintParcel");
			assertEquals("1Z", attr(result, "/ParcelData/@TrackingNo"));
		}
		AnswerServer.Request request = server.getRequests().get(2);
		assertEquals("POST", request.method);
		assertTrue(request.body.contains("ShipmentNo=\"SH1\""));
		// H_SOAPAction is expected to be sent as a SOAPAction header; the recorded header map
		// reports the name as Soapaction, so that is the key read.
		assertEquals("PrintParcel", request.headers.get("Soapaction").get(0));
	}

	@Test
	public void deliveryOptionsAreAskedWithQueryParametersAndTheJsonReplyBecomesXml() throws Exception {
		// The Parameters attributes become query parameters; the JSON reply comes back as XML
		// under a json root, with each array entry as a repeated element, so options[2] is the
		// second entry, sku STD.
		Document result = run(env, CMSSimpleHttpClient.class, "getDeliveryOptions", "<GetDeliveryOptionInput><Parameters "
				+ "c_cc='GB' c_pc='AB1 2CD' skus='item11'/></GetDeliveryOptionInput>", "URL=" + base + "/cms/find", "METHOD_TYPE=GET");
		assertEquals("STD", attr(result, "/json/options[2]/@sku"));
		assertEquals("ok", attr(result, "/json/@status"));
		AnswerServer.Request request = onlyRequest();
		assertEquals("GET", request.method);
		// The query is also the failure message; the space in the postcode must arrive
		// form-encoded as a plus sign.
		assertTrue(request.query, request.query.contains("c_pc=AB1+2CD"));
		assertTrue(request.query.contains("skus=item11"));
	}

	@Test
	public void delivLabelIsRenderedToAnEncodedImage() throws Exception {
		// The common code list answer lets the client name the carrier; the result carries the
		// CodeValue DELIV as CarrierName.
		API.answer("getCommonCodeList", "<CommonCodeList><CommonCode CodeValue='DELIV' CodeShortDescription='Deliv'/></CommonCodeList>");
		// The @trackingCode placeholder in the URL is replaced by the order line's
		// ExtnDelivTrackingCode, giving the path /deliv/labels/TRK1; ConvertResponseToImage
		// renders the PDF, and EncodeResponseText puts it in DespatchLabel as Base64.
		Document result = run(env, DelivHttpClient.class, "fetchDespatchLabel", "<Containers><Container><Order><OrderLines><OrderLine>"
				+ "<Extn ExtnDelivTrackingCode='TRK1'/></OrderLine></OrderLines></Order></Container></Containers>",
				"URL=" + base + "/deliv/labels/@trackingCode", "METHOD_TYPE=GET", "ConvertResponseToImage=true", "EncodeResponseText=true");
		assertEquals("DELIV", attr(result, "/ParcelData/@CarrierName"));
		assertEquals("TRK1", attr(result, "/ParcelData/@TrackingNo"));
		byte[] png = Base64.getDecoder().decode(attr(result, "/ParcelData/DespatchLabel"));
		// Only checks that the decoded bytes are an image ImageIO can read with a nonzero width,
		// not any pixel content.
		assertTrue(ImageIO.read(new ByteArrayInputStream(png)).getWidth() > 0);
		assertEquals("/deliv/labels/TRK1", onlyRequest().path);
	}

	@Test
	public void delivLabelIsEncodedByteForByte() throws Exception {
		// Without ConvertResponseToImage the PDF bytes must survive Base64 encoding unchanged; an
		// empty code list is enough for this path.
		API.answer("getCommonCodeList", "<CommonCodeList/>");
		Document result = run(env, DelivHttpClient.class, "fetchDespatchLabel", "<Containers><Container><Order><OrderLines><OrderLine>"
				+ "<Extn ExtnDelivTrackingCode='TRK1'/></OrderLine></OrderLines></Order></Container></Containers>",
				"URL=" + base + "/deliv/labels/@trackingCode", "METHOD_TYPE=GET", "EncodeResponseText=true");
		assertTrue(Arrays.equals(label, Base64.getDecoder().decode(attr(result, "/ParcelData/DespatchLabel"))));
	}

	@Test
	public void delivCancellationIsASuccessOnlyOnA204() throws Exception {
		// The %s fills the @code placeholder of the cancel URL with the line's tracking code.
		String order = "<Order OrderNo='O1'><OrderLines><OrderLine><Extn ExtnDelivTrackingCode='%s'/></OrderLine></OrderLines></Order>";
		// No answer file is named GONE, and the call is expected to come back as 204 and be
		// recorded as a Success.
		Document cancelled = run(env, DelivHttpClient.class, "cancelDelivery", String.format(order, "GONE"),
				"URL=" + base + "/deliv/cancel/@code", "METHOD_TYPE=DELETE");
		assertEquals("Success", attr(cancelled, "/DelivResponse/@CancelDelivery"));
		assertEquals("204", attr(cancelled, "/DelivResponse/@HttpStatusCode"));
		assertEquals("DELETE", onlyRequest().method);
		// Failed does have an answer file, so the server replies with a body, and the response
		// then carries no HttpStatusCode attribute.
		Document answered = run(env, DelivHttpClient.class, "cancelDelivery", String.format(order, "Failed"),
				"URL=" + base + "/deliv/cancel/@code", "METHOD_TYPE=DELETE");
		assertEquals("", attr(answered, "/DelivResponse/@HttpStatusCode"));
	}

	@Test
	public void sapPrintsPostTheTransformedJsonAndReadTheJsonReply() throws Exception {
		// The relative path means the test must run with the project root as working directory.
		String container = new String(Files.readAllBytes(new File("src/test/resources/print/container.xml").toPath()), StandardCharsets.UTF_8);
		String[] prints = { "printGiftMessage", "printDespatchNotes", "printDespatchLabel", "printReturnNotes", "printReturnLabel",
				"printCommercialInvoice", "printTransferNote" };
		for (String print : prints) {
			// Each print method posts to the same print answer, so every result must read Status
			// OK under /json/d.
			Document result = run(env, SAPHttpJsonWSClient.class, print, container, "URL=" + base + "/sap/print", "METHOD_TYPE=POST");
			assertEquals(print, "OK", attr(result, "/json/d/@Status"));
		}
		List<AnswerServer.Request> requests = server.getRequests();
		assertEquals(prints.length, requests.size());
		// Request index 1 is printDespatchNotes, second in prints; its JSON body must carry order
		// number, city and line type taken from container.xml.
		org.json.JSONObject despatchNotes = new org.json.JSONObject(requests.get(1).body).getJSONObject("d");
		assertEquals("O1", despatchNotes.getString("STR_Order_Number"));
		assertEquals("Leeds", despatchNotes.getString("Ship_City"));
		assertEquals("SHP", despatchNotes.getJSONArray("ShipNote_ISet").getJSONObject(0).getString("Item_Line_Type"));
		assertTrue(requests.get(0).body.contains("Happy Birthday"));
		// The XML variant of the same print client posts to the PrintParcel answer and parses the
		// XML reply.
		Document xmlPrint = run(env, SAPHttpWSClient.class, "printGiftMessage", "<Shipment ShipmentNo='SH1'/>",
				"URL=" + base + "/sap/PrintParcel", "METHOD_TYPE=POST");
		assertEquals("1Z", attr(xmlPrint, "/ParcelData/@TrackingNo"));
	}

	@Test
	public void sapPrintPreparationStepsPassTheirInputOn() throws Exception {
		// Each preparation step must hand its input on with ShipmentNo intact.
		for (String step : new String[] { "prepareForPrintGiftMessage", "prepareForPrintDespatchLabel", "prepareForPrintDespatchNotes",
				"prepareForPrintReturnLabel", "prepareForPrintReturnNotes", "prepareForPrintCommercialInvoice", "prepareForPrintTransferNote" }) {
			assertEquals(step, "SH1", attr(run(env, SAPTransformerUtil.class, step, "<Shipment ShipmentNo='SH1'/>"), "/Shipment/@ShipmentNo"));
		}
	}

	/**
	 * CMS_PRINT is the transaction looked up in the common code list, the reference id is read
	 * from the input by AUDIT_REFERENCE_ID_XPATH, and ERROR_XPATH marks a reply with Success='N'
	 * as an error; callAudited adds the URL.
	 */
	private static final String[] AUDIT = { "AUDIT_TRANSACTION_NAME=CMS_PRINT", "LOGGER_SERVICE=AuditLog", "AUDIT_SOURCE=OMS",
			"AUDIT_TARGET=CMS", "AUDIT_REFERENCE_ID_XPATH=/Shipment/@ShipmentNo", "METHOD_TYPE=POST",
			"ERROR_XPATH=/ParcelData/@Success='N'" };

	private Document callAudited(String path) throws Exception {
		// copyOf makes a one-longer copy so the URL can be appended without touching the shared
		// AUDIT array.
		String[] properties = java.util.Arrays.copyOf(AUDIT, AUDIT.length + 1);
		properties[AUDIT.length] = "URL=" + base + "/cms/" + path;
		return run(env, CMSHttpWSClient.class, "callCMSPrintParcel", "<Shipment ShipmentNo='SH1'/>", properties);
	}

	@Test
	public void outsideCallsAreAuditedAndErrorRepliesRaisedAfterTheirAudit() throws Exception {
		// CMS_PRINT with short description Y switches auditing on for this transaction.
		API.answer("getCommonCodeList", "<CommonCodeList><CommonCode CodeValue='CMS_PRINT' CodeShortDescription='Y'/></CommonCodeList>");
		callAudited("PrintParcel");
		Document audit = onlyCall("AuditLog").input;
		assertEquals("Y", attr(audit, "/EXTNOmsInterfaceAudit/@SuccessIndicator"));
		assertEquals("SH1", attr(audit, "/EXTNOmsInterfaceAudit/@ReferenceID"));
		assertEquals("CMS", attr(audit, "/EXTNOmsInterfaceAudit/@Destination"));
		assertTrue(attr(audit, "/EXTNOmsInterfaceAudit/@Response").contains("1Z"));
		// The code list is asked for with OrganizationCode DEFAULT.
		assertEquals("DEFAULT", attr(onlyCall("getCommonCodeList").input, "/CommonCode/@OrganizationCode"));
		// Clearing the recorder between the two calls lets onlyCall see just the second audit
		// record.
		API.reset();
		API.answer("getCommonCodeList", "<CommonCodeList><CommonCode CodeValue='CMS_PRINT' CodeShortDescription='Y'/></CommonCodeList>");
		try {
			callAudited("Failed");
			fail("expected the error reply to be raised");
		} catch (YFSException expected) {
			assertTrue(expected.getMessage().contains("No service"));
		}
		assertEquals("N", attr(onlyCall("AuditLog").input, "/EXTNOmsInterfaceAudit/@SuccessIndicator"));
	}

	@Test
	public void auditSwitchedOffSendsNoRecord() throws Exception {
		// ALL_OFF set to Y must suppress the audit record even though CMS_PRINT is also Y.
		API.answer("getCommonCodeList", "<CommonCodeList><CommonCode CodeValue='ALL_OFF' CodeShortDescription='Y'/>"
				+ "<CommonCode CodeValue='CMS_PRINT' CodeShortDescription='Y'/></CommonCodeList>");
		callAudited("PrintParcel");
		assertTrue(API.getCalls("AuditLog").isEmpty());
	}

	@Test
	public void httpErrorsAndRefusedConnectionsReachTheCaller() throws Exception {
		// A second, local JDK server answers 500 with a Fault body on every path.
		HttpServer failing = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		failing.createContext("/", exchange -> {
			byte[] body = "<Fault/>".getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(500, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		failing.start();
		int port = failing.getAddress().getPort();
		try {
			// An HTTP 500 reply is expected to surface as a YFSException with code EXTERR101.
			run(env, CMSHttpWSClient.class, "callCMSPrintParcel", "<Shipment/>", "URL=http://localhost:" + port + "/cms", "METHOD_TYPE=POST");
			fail("expected the HTTP error to be raised");
		} catch (YFSException e) {
			assertEquals("EXTERR101", e.getErrorCode());
		} finally {
			failing.stop(0);
		}
		// The server has been stopped, so the same port now refuses the connection, which must
		// surface as EXTERR100.
		try {
			run(env, CMSHttpWSClient.class, "callCMSPrintParcel", "<Shipment/>", "URL=http://localhost:" + port + "/cms", "METHOD_TYPE=POST");
			fail("expected the refused connection to be raised");
		} catch (YFSException e) {
			assertEquals("EXTERR100", e.getErrorCode());
		}
	}
}
