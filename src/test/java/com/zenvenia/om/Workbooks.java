package com.zenvenia.om;

import java.io.ByteArrayOutputStream;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * Workbooks made in tests.
 */
public final class Workbooks {

	private Workbooks() {
	}

	/** An .xlsx with one sheet per array of rows; the cells of a row are split at '|', empty ones left out. */
	public static byte[] xlsx(String[]... sheets) throws Exception {
		try (Workbook book = new XSSFWorkbook(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
			for (String[] rows : sheets) {
				Sheet sheet = book.createSheet();
				for (int r = 0; r < rows.length; r++) {
					Row row = sheet.createRow(r);
					String[] cells = rows[r].split("\\|", -1);
					for (int c = 0; c < cells.length; c++) {
						if (!cells[c].isEmpty()) {
							row.createCell(c).setCellValue(cells[c]);
						}
					}
				}
			}
			book.write(out);
			return out.toByteArray();
		}
	}
}
