/*
 * Accepts a multipart upload of an .xlsx workbook and applies stock-protection settings from it.
 * The first sheet is keyed by country code and the second by store code. doPost turns each
 * uploaded part into a workbook and gives each sheet's header row and row iterator to the matching
 * sheet reader. It then joins the two readers' results into one JSON entry. Each reader maps
 * header names to column indexes from row 0, then passes each later row that has both a location
 * code and a SKU to a ManageUploadStockProtectionAPI call.
 */
package com.zenvenia.om.api.sbc;

import com.zenvenia.om.common.GeneralUtils;
import com.yantra.yfc.log.YFCLogCategory;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.util.Iterator;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.xpath.XPathExpressionException;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileItemFactory;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.commons.json.JSONArray;
import org.apache.commons.json.JSONException;
import org.apache.commons.json.JSONObject;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class ManageUploadStockProtectionServlet extends HttpServlet {
	private static final long serialVersionUID = 1L;

	/**
	 * Shared by both sheet readers, which log every row's formatted values only when verbose
	 * logging is enabled.
	 */
	private static YFCLogCategory LOG = YFCLogCategory.instance(ManageUploadStockProtectionServlet.class);


	public void doPost(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {

		String content_type = request.getContentType();
		String fName = null;
		InputStream uploadedFileStream = null;
		PrintWriter out = response.getWriter();
		response.setContentType("text/html");

		// Gets one object per processed part; the text written for a part is the whole array built
		// so far.
		JSONArray localJSONArray = new JSONArray();
		JSONObject localJSONObject = null;

		String invalidItemstring = "";
		String stringjsonarray = "";

		Iterator<Row> rows = null;
		// These defaults stay in place when a sheet reader throws ParserConfigurationException, so
		// the entry then reads, for example, "Invalid Items from Sheet1: Sheet1 Items: ".
		String output1 = "Sheet1 Items: ";
		String output2 = "Sheet2 Items: ";

		Row firstRow = null;
		Iterator<Row> rows2 = null;

		Row firstRow2 = null;
		DataFormatter formatter = new DataFormatter();

		// A substring test, so a header such as "multipart/form-data; boundary=xyz" also matches;
		// any other content type gets an empty response body.
		if ((content_type != null) && (content_type.indexOf("multipart/form-data") >= 0)) {
			FileItemFactory diskFileItemFactory = new DiskFileItemFactory();

			ServletFileUpload servletFileUpload = new ServletFileUpload(diskFileItemFactory);
			List<FileItem> fields = null;
			try {
				// A malformed multipart body fails the whole request as a ServletException.
				fields = servletFileUpload.parseRequest(request);
			} catch (FileUploadException e) {
				throw new ServletException(e);
			}
			Iterator<FileItem> it = fields.iterator();

			while (it.hasNext()) {
				System.out.println("Inside while");
				FileItem fileItem = it.next();
				fName = fileItem.getName();
				// Every part, a plain form field included, is read as a workbook, so each part
				// must hold .xlsx data.
				uploadedFileStream = fileItem.getInputStream();

				Workbook xssfWorkBook;
				try {
					// XSSFWorkbook reads the entire stream when it is built, so the stream can be
					// closed in finally right after, whether or not parsing succeeded.
					xssfWorkBook = new XSSFWorkbook(uploadedFileStream);
				} finally {
					uploadedFileStream.close();
				}

				Sheet xssfWorkSheet1 = xssfWorkBook.getSheetAt(0); // Reading
																	// first
																	// sheet
				rows = xssfWorkSheet1.rowIterator();
				firstRow = xssfWorkSheet1.getRow(0);

				// The workbook must have at least two sheets; POI rejects index 1 otherwise.
				Sheet xssfWorkSheet2 = xssfWorkBook.getSheetAt(1); // Reading
																	// second
																	// sheet
				rows2 = xssfWorkSheet2.rowIterator();
				firstRow2 = xssfWorkSheet2.getRow(0);

				// XPath and Transformer failures end the request. A ParserConfigurationException
				// keeps only its message and carries on. If sheet 1 throws, sheet 2 is not read.
				try {
					try {
						output1 = getValuesFromSheet1(formatter, firstRow, rows);
						output2 = getValuesFromSheet2(formatter, firstRow2, rows2);
					} catch (XPathExpressionException e) {
						throw new ServletException(e);
					}
				} catch (ParserConfigurationException e) {
					invalidItemstring = e.getMessage();
					e.printStackTrace();
				} catch (TransformerException e) {
					throw new ServletException(e);
				}

				// Both parts are joined with no separator, e.g. "Invalid Items from Sheet1:
				// AInvalid Items from Sheet2: B" when the readers return "A" and "B".
				String sheet1output = "Invalid Items from Sheet1: ";
				sheet1output = sheet1output + output1;
				String sheet2output = "Invalid Items from Sheet2: ";
				sheet2output = sheet2output + output2;

				localJSONObject = new JSONObject();
				try {
					localJSONObject.put("filePath", "" + fName);
					localJSONObject.put("ErrorItems", sheet1output + sheet2output);
					localJSONArray.add(localJSONObject);
				} catch (JSONException e) {
					e.printStackTrace();
				}

				// Escaping runs on the serialized array, so every string value in it is covered
				// before it reaches the text/html body.
				stringjsonarray = escapeMarkupChars(localJSONArray.toString());

				// Only the message value comes from the JSON library; the surrounding keys are
				// written unquoted.
				out.println("{success: true, message: " + stringjsonarray + "}");
				response.setHeader("Cache-Control", "cache, must-revalidate");
				response.setHeader("Pragma", "public");
				out.close();

			}
		}

	}

	private static String escapeMarkupChars(String json) {
		StringBuilder sb = new StringBuilder(json.length());
		for (int i = 0; i < json.length(); i++) {
			char c = json.charAt(i);
			switch (c) {
			case '<':
				sb.append("\\u003c");
				break;
			case '>':
				sb.append("\\u003e");
				break;
			case '&':
				sb.append("\\u0026");
				break;
			default:
				sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * Reads country-level rows. It locates each column by its header text, then sends each
	 * qualifying data row to executeCountryItemStockProtection. The result comes only from the
	 * last call made, or "" when no row qualified.
	 */
	private String getValuesFromSheet1(DataFormatter formatter, Row firstRow, Iterator<Row> rows)
			throws ParserConfigurationException, TransformerException, XPathExpressionException {
		String output = "";
		// A new API object per sheet, so each sheet reports only its own invalid SKUs.
		ManageUploadStockProtectionAPI manageUploadStockProtectionApiObj = new ManageUploadStockProtectionAPI();

		// header names of the Sheet1 columns
		String countryCode = "CountryCode";
		String sku = "SKU";
		String restricted = "Restricted";
		String safetyQuantity = "SafetyQuantity";
		String delete = "Delete";

		// A header that is not found leaves its index at 0, so that field is read from the first
		// column.
		int countryCodeColNum = 0;
		int skuColNum = 0;
		int restrictedColNum = 0;
		int safetyQuantityColNum = 0;
		int deleteColNum = 0;

		// Creating an iterator for all cells of first row
		Iterator<Cell> firstColumnCells = firstRow.iterator();
		// Loop through first row cells and store the column index if the cell
		// value matches the column variable name
		while (firstColumnCells.hasNext()) {
			Cell firstColumnCell = firstColumnCells.next();
			// Header cells must hold text. POI throws for a numeric header cell, and that
			// exception is not caught here.
			String eachCellValue = firstColumnCell.getStringCellValue();
			// Matching ignores case, so "sku" or "Sku" also works. If a header appears twice, the
			// later column wins.
			if (eachCellValue.equalsIgnoreCase(countryCode)) {
				countryCodeColNum = firstColumnCell.getColumnIndex();
			}
			if (eachCellValue.equalsIgnoreCase(sku)) {
				skuColNum = firstColumnCell.getColumnIndex();
			}
			if (eachCellValue.equalsIgnoreCase(restricted)) {
				restrictedColNum = firstColumnCell.getColumnIndex();
			}
			if (eachCellValue.equalsIgnoreCase(safetyQuantity)) {
				safetyQuantityColNum = firstColumnCell.getColumnIndex();
			}
			if (eachCellValue.equalsIgnoreCase(delete)) {
				deleteColNum = firstColumnCell.getColumnIndex();
			}
		}
		// Iterating the rows
		while (rows.hasNext()) {
			// The row iterator starts at the header row itself and skips rows that hold no data at
			// all. This is why the row number, not a counter, is checked below.
			firstRow = rows.next();
			int rowNumber = firstRow.getRowNum();
			// getting cell of each row based on index value of each column
			Cell countryCodeCell = firstRow.getCell(countryCodeColNum);
			Cell skuCell = firstRow.getCell(skuColNum);
			Cell restrictedCell = firstRow.getCell(restrictedColNum);
			Cell safetyquantityCell = firstRow.getCell(safetyQuantityColNum);
			Cell deleteCell = firstRow.getCell(deleteColNum);

			// storing the cell value based of string variable
			String countryCodeValue = formatter.formatCellValue(countryCodeCell);
			// DataFormatter gives "" for a missing cell and returns numbers as Excel displays
			// them, so a cell holding 5 reads "5", not "5.0".
			String skuValue = formatter.formatCellValue(skuCell);
			String restrictedValue = formatter.formatCellValue(restrictedCell);
			String safetyQuantityValue = formatter.formatCellValue(safetyquantityCell);
			String deleteValue = formatter.formatCellValue(deleteCell);
			if (LOG.isVerboseEnabled()) {
				LOG.verbose("countryCodeValue " + countryCodeValue + "skuValue " + skuValue + "restrictedValue "
						+ restrictedValue + "safetyQuantityValue " + safetyQuantityValue + "deleteValue "
						+ deleteValue);
			}
			// setting row value greater than 0 because first row has column name
			if (rowNumber > 0) {
				// Rows without both a country code and a SKU are skipped silently. Each call
				// replaces output instead of adding to it.
				if (GeneralUtils.isValidString(countryCodeValue) && GeneralUtils.isValidString(skuValue)) {
					output = manageUploadStockProtectionApiObj.executeCountryItemStockProtection(countryCodeValue,
							skuValue, restrictedValue, safetyQuantityValue, deleteValue);
				}
			}
		}
		return output;
	}

	/**
	 * Mirrors getValuesFromSheet1 for store-level rows and calls executeNodeItemStockProtection
	 * instead. It declares no checked exceptions, so the caller's catch blocks apply only to the
	 * sheet 1 call.
	 */
	private String getValuesFromSheet2(DataFormatter formatter, Row firstRow2, Iterator<Row> rows2) {

		String output = "";
		ManageUploadStockProtectionAPI manageUploadStockProtectionApiObj = new ManageUploadStockProtectionAPI();

		// header names of the Sheet2 columns
		String storeCode = "StoreCode";
		String sku = "SKU";
		String restricted = "Restricted";
		String safetyQuantity = "SafetyQuantity";
		String delete = "Delete";

		// As on sheet 1, an absent header leaves its index at 0 and reads the first column.
		int storeCodeColNum = 0;
		int skuColNum = 0;
		int restrictedColNum = 0;
		int safetyQuantityColNum = 0;
		int deleteColNum = 0;

		// Creating an iterator for all cells of first row
		Iterator<Cell> firstColumnCells2 = firstRow2.iterator();

		// Loop through first row cells and store the column index if the cell
		// value matches the column variable name
		while (firstColumnCells2.hasNext()) {
			Cell firstColumnCell2 = firstColumnCells2.next();
			// This sheet's header cells must also be text, or POI throws here.
			String eachCellValue = firstColumnCell2.getStringCellValue();

			if (eachCellValue.equalsIgnoreCase(storeCode)) {
				storeCodeColNum = firstColumnCell2.getColumnIndex();
			}
			if (eachCellValue.equalsIgnoreCase(sku)) {
				skuColNum = firstColumnCell2.getColumnIndex();
			}
			if (eachCellValue.equalsIgnoreCase(restricted)) {
				restrictedColNum = firstColumnCell2.getColumnIndex();
			}
			if (eachCellValue.equalsIgnoreCase(safetyQuantity)) {
				safetyQuantityColNum = firstColumnCell2.getColumnIndex();
			}
			if (eachCellValue.equalsIgnoreCase(delete)) {
				deleteColNum = firstColumnCell2.getColumnIndex();
			}
		}

		// Iterating the rows for sheet2

		while (rows2.hasNext()) {
			// The header row also comes out of this iterator and is filtered by its row number
			// below.
			firstRow2 = rows2.next();
			int rowNumber = firstRow2.getRowNum();
			// getting cell of each row based on index value of each column
			Cell storeCodeCell = firstRow2.getCell(storeCodeColNum);
			Cell skuCell = firstRow2.getCell(skuColNum);
			Cell restrictedCell = firstRow2.getCell(restrictedColNum);
			Cell safetyquantityCell = firstRow2.getCell(safetyQuantityColNum);
			Cell deleteCell = firstRow2.getCell(deleteColNum);

			// storing the cell value based of string variable
			String storeCodeValue = formatter.formatCellValue(storeCodeCell);
			String skuValue = formatter.formatCellValue(skuCell);
			String restrictedValue = formatter.formatCellValue(restrictedCell);
			String safetyQuantityValue = formatter.formatCellValue(safetyquantityCell);
			String deleteValue = formatter.formatCellValue(deleteCell);

			if (LOG.isVerboseEnabled()) {
				LOG.verbose("storeCodeValue " + storeCodeValue + "skuValue " + skuValue + "restrictedValue "
						+ restrictedValue + "safetyQuantityValue " + safetyQuantityValue + "deleteValue "
						+ deleteValue);
			}
			// setting row value greater than 0 because first row has column name
			if (rowNumber > 0) {
				// A row needs both a store code and a SKU to qualify. As before, only the latest
				// call's result is kept.
				if (GeneralUtils.isValidString(storeCodeValue) && GeneralUtils.isValidString(skuValue)) {
					output = manageUploadStockProtectionApiObj.executeNodeItemStockProtection(storeCodeValue, skuValue,
							restrictedValue, safetyQuantityValue, deleteValue);
				}
			}
		}
		// This is "" when no row on the sheet qualified. The caller then reports "Invalid Items
		// from Sheet2: " with nothing after it.
		return output;
	}
}
