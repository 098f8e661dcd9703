/*
 * Posts a two-sheet workbook to the stock protection upload servlet as a hand-built multipart
 * request, then reads the text the servlet writes back. The request and response are JDK dynamic
 * proxies that answer only the few methods the upload needs. The request body is served from a
 * byte array through a minimal ServletInputStream. Item lookups and creates go through the
 * multiApi stub, whose answers decide which SKUs are reported invalid.
 */
package com.zenvenia.om.api.sbc;

import static com.zenvenia.om.HostRun.API;
import static com.zenvenia.om.Workbooks.xlsx;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;

import javax.servlet.ReadListener;
import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.Test;

public class ManageUploadStockProtectionServletTest {

	@Test
	public void anUploadedWorkbookReportsTheInvalidSkusOfEachSheet() throws Exception {
		API.reset();
		API.answer("multiApi", "<MultiApi><API><Output><ItemList/></Output></API></MultiApi>");
		// The first multiApi call finds GOOD1; every later one finds nothing.
		API.answer("multiApi.1", "<MultiApi><API><Output><ItemList><Item ItemID='GOOD1'/></ItemList></Output></API></MultiApi>");
		String boundary = "XyZ";
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		// The part header names the form field file and the upload sf.xlsx, which the reply
		// echoes.
		body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"sf.xlsx\"\r\n"
				+ "Content-Type: application/octet-stream\r\n\r\n").getBytes(StandardCharsets.UTF_8));
		// Each argument is one sheet with rows split on |: a country sheet with GOOD1 and BAD1,
		// then a store sheet with BAD2.
		body.write(xlsx(new String[] { "CountryCode|SKU|Restricted|SafetyQuantity|Delete", "GB|GOOD1|N|1|N", "GB|BAD1|N|1|N" },
				new String[] { "StoreCode|SKU|Restricted|SafetyQuantity|Delete", "S1|BAD2|Y|0|N" }));
		// The closing boundary with its trailing dashes ends the multipart body.
		body.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
		ByteArrayInputStream in = new ByteArrayInputStream(body.toByteArray());
		ServletInputStream stream = new ServletInputStream() {
			public int read() {
				return in.read();
			}

			public boolean isFinished() {
				// Finished once the byte array has no bytes left; a byte array read never blocks,
				// so isReady can always answer true.
				return in.available() == 0;
			}

			public boolean isReady() {
				return true;
			}

			public void setReadListener(ReadListener listener) {
			}
		};
		// Any method other than the four below returns null.
		HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { HttpServletRequest.class }, (proxy, method, args) -> {
					switch (method.getName()) {
					case "getContentType":
						return "multipart/form-data; boundary=" + boundary;
					case "getInputStream":
						return stream;
					case "getContentLength":
						// The length of the whole multipart body, boundaries included.
						return body.size();
					case "getMethod":
						return "POST";
					default:
						return null;
					}
				});
		StringWriter text = new StringWriter();
		HttpServletResponse response = (HttpServletResponse) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { HttpServletResponse.class },
				(proxy, method, args) -> "getWriter".equals(method.getName()) ? new PrintWriter(text) : null);
		new ManageUploadStockProtectionServlet().doPost(request, response);
		String reply = text.toString();
		assertTrue(reply, reply.startsWith("{success: true, message: "));
		// BAD1 was missing from the first lookup and BAD2 from the second, so each sheet reports
		// one invalid SKU.
		assertTrue(reply, reply.contains("Invalid Items from Sheet1: BAD1, Invalid Items from Sheet2: BAD2, "));
		assertTrue(reply, reply.contains("sf.xlsx"));
		// The third multiApi call is the create of a country item factor.
		assertEquals("createCountryItemSafetyFactor", com.zenvenia.om.HostRun.attr(API.getCalls("multiApi").get(2).input, "//API/@Name"));
	}
}
