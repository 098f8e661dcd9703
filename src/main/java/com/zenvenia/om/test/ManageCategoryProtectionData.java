/*
 * Reads stock protection rules from a two-sheet Excel workbook and writes two XML feeds of
 * extended database API calls. Sheet 0 holds country rows and sheet 1 holds ship-node rows. Each
 * sheet is read into its own instance list, and each list becomes a MultiApi document with one API
 * element per row. That document is written to outFilePath under a fixed file name. main sets both
 * paths from its arguments, tries both writes, and reports one combined result. Every cell is read
 * as text and XML-escaped before it goes into a template.
 */
package com.zenvenia.om.test;

import com.zenvenia.om.common.GeneralUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class ManageCategoryProtectionData
{

	/**
	 * Default input workbook, replaced by main when a first argument is given.
	 */
	public static String inFilePath = "D:\\Projects\\Northwind\\MasterDataSetup\\StockProtectionRestriction\\Category Stock protection and restriction rules_PROD.xlsx";

	/**
	 * Output folder ending in a separator, because writeXMLFile joins the file names to it by
	 * plain concatenation.
	 */
	public static String outFilePath = "D:\\Projects\\Northwind\\MasterDataSetup\\StockProtectionRestriction\\temp\\";
	
	/**
	 * File name for the feed built from sheet 0.
	 */
	public static final String countryCategoryProtectionFileName = "country_category_stock_protection_feed.txt";
	
	/**
	 * File name for the feed built from sheet 1.
	 */
	public static final String nodeCategoryProtectionFileName = "node_category_stock_protection_feed.txt";
	
	/**
	 * The slots are country code, category, restricted flag and safety quantity, in that order.
	 * Values are XML-escaped before they are inserted.
	 */
	public static final String CREATE_COUNTRY_CATEGORY_SF_TEMPLATE="<API IsExtendedDbApi='Y' Name='createCountryCategorySafetyFactor'><Input><CountryCategorySafetyFactor CountryCode='%s' Category='%s' Restricted='%s' SafetyQuantity='%s' /></Input></API>";
	
	/**
	 * Same slot order as the country template, with the ship node in place of the country code;
	 * values are escaped before they are inserted.
	 */
	public static final String CREATE_NODE_CATEGORY_SF_TEMPLATE="<API IsExtendedDbApi='Y' Name='createNodeCategorySafetyFactor'><Input><NodeCategorySafetyFactor ShipNode='%s' Category='%s' Restricted='%s' SafetyQuantity='%s' /></Input></API>";
	

	/**
	 * Filled by readcountryCategoryData and read by prepareCountryCategorySFFeedXML. It is never
	 * cleared, so repeated reads accumulate rows.
	 */
	private List<countryCategoryData> countryCategoryData = new ArrayList<countryCategoryData>();
	
	/**
	 * Filled by readnodeCategoryData and read by prepareNodeCategorySFFeedXML. It is never cleared
	 * either.
	 */
	private List<nodeCategoryData> nodeCategoryData = new ArrayList<nodeCategoryData>();

	public static void main(String[] args) throws ParserConfigurationException, FileNotFoundException, IOException,
			TransformerException
	{
		inFilePath = args.length > 0 ? args[0] : inFilePath;
		// The separator is appended because writeXMLFile joins the folder and the file name with a
		// plain + and adds none itself.
		outFilePath = args.length > 1 ? args[1] + File.separator : outFilePath;
		ManageCategoryProtectionData stockProtectionFeedUtil = new ManageCategoryProtectionData();
		stockProtectionFeedUtil.readStockProtectionDataFromFile(inFilePath);
		String countryCategorySFXML = stockProtectionFeedUtil.prepareCountryCategorySFFeedXML(stockProtectionFeedUtil.countryCategoryData);
		String nodeCategorySFXML = stockProtectionFeedUtil.prepareNodeCategorySFFeedXML(stockProtectionFeedUtil.nodeCategoryData);		

		boolean isWriteSuccess = writeXMLFile(countryCategorySFXML, countryCategoryProtectionFileName);
		// The non-short-circuit &= always evaluates its right side, so the node feed is written
		// even if the country write failed. The flag ends true only when both writes succeed.
		isWriteSuccess&=writeXMLFile(nodeCategorySFXML,nodeCategoryProtectionFileName);
		if (isWriteSuccess)
		{
			// Both paths are printed only when both writes succeeded; a single failure prints just
			// the error line.
			System.out.println("File Written in the Path :" +outFilePath+countryCategoryProtectionFileName);	
			System.out.println("File Written in the Path :" +outFilePath+nodeCategoryProtectionFileName);	
			
		}else{
			System.out.println("File Write Error !!");
		}

	}

	/**
	 * Forces each present cell to string type and returns its text, so callers can cast the result
	 * to String. A missing cell prints a warning and yields an empty string, which then reaches
	 * the feed as an empty attribute.
	 */
	private static Object getData(Row row, int colIndex)
	{
		Cell cell = row.getCell(colIndex);

		String cellData = "";
		if (cell != null)
		{
			System.out.println("Cell data type:" + colIndex + ":" + cell.getCellType());
			cell.setCellType(HSSFCell.CELL_TYPE_STRING);
			cellData = cell.getStringCellValue();
			
		}
		else
		{
			System.out.println("Invalid data:RowNumber:" + row.getRowNum() + ":Column:" + colIndex);
		}

		return cellData;
	}

	/**
	 * Loads the workbook and passes sheet 0 to the country reader and sheet 1 to the node reader.
	 * A workbook with only one sheet makes getSheetAt(1) throw before either reader runs.
	 */
	void readStockProtectionDataFromFile(String storesFilePath) throws ParserConfigurationException, FileNotFoundException,
			IOException
	{

		String fileExtension = FilenameUtils.getExtension(storesFilePath);
		System.out.println("File Extension : " + fileExtension);

		Sheet countryCategorySheet = null;
		Sheet nodeCategorySheet = null;
		// The extension picks the parser: xlsx gets XSSFWorkbook, and any other extension is
		// parsed as the older binary format.
		if (fileExtension.equalsIgnoreCase("xlsx"))
		{
			System.out.println("Inside .xlsx");
			FileInputStream xlsxStream = new FileInputStream(new File(storesFilePath));
			try
			{
				Workbook xssfWorkBook = new XSSFWorkbook(xlsxStream);
				countryCategorySheet = xssfWorkBook.getSheetAt(0);
				nodeCategorySheet=xssfWorkBook.getSheetAt(1);
			}
			finally
			{
				xlsxStream.close();
			}
			
		}
		else
		{
			System.out.println("Inside .xl");
			Workbook hssfWorkBook = new HSSFWorkbook(new FileInputStream(new File(storesFilePath)));
			countryCategorySheet = hssfWorkBook.getSheetAt(0);
			nodeCategorySheet=hssfWorkBook.getSheetAt(1);
		}

		// The country sheet is read first and the node sheet second; each fills its own list.
		readcountryCategoryData(countryCategorySheet);
		readnodeCategoryData(nodeCategorySheet);
	}

	/**
	 * Columns 0 to 3 hold country code, category, restricted flag and safety quantity, all kept as
	 * strings. Row 0 is the header. Rows that repeat a country code and category are all kept,
	 * because the list is appended to without any equality check.
	 */
	List<countryCategoryData> readcountryCategoryData(Sheet sheet)
	{
		int countryCodeColNum=0;
		int CategoryColNum=1;
		int restrictionFlagColNum=2;
		int safetyQuantityColNum=3;

		// Get iterator to all the rows in current sheet
		Iterator<Row> rows = sheet.rowIterator();
		Row firstRow = sheet.getRow(0);

		// Traversing over each row of the sheet
		while (rows.hasNext())
		{
			firstRow = rows.next();
			int rowNumber = firstRow.getRowNum();

			System.out.println(rowNumber + " : number of columns:" + firstRow.getLastCellNum());
			if (rowNumber > 0) // to skip the header row
			{
				
				String countryCode=(String)getData(firstRow, countryCodeColNum);
				String category=(String)getData(firstRow, CategoryColNum);
				String restrictionFlag=(String)getData(firstRow, restrictionFlagColNum);
				String safetyQuantity=(String)getData(firstRow, safetyQuantityColNum);
				
			
				
				// this.new is needed because the holder is a non-static inner class. This local
				// shadows the field of the same name, which is why the add below goes through
				// this.
				ManageCategoryProtectionData.countryCategoryData countryCategoryData = this.new countryCategoryData();
				countryCategoryData.countryCode=countryCode;
				countryCategoryData.category=category;
				countryCategoryData.restrictionFlag=restrictionFlag;
				countryCategoryData.safetyQuantity=safetyQuantity;				
				
				this.countryCategoryData.add(countryCategoryData);
				System.out.println("countryCategoryData:" + countryCategoryData);
			}
		}
		// The loop's local is out of scope here, so this name refers to the field and the whole
		// accumulated list is returned.
		return countryCategoryData;
	}
	
	/**
	 * Same reading rules as the country reader, with column 0 taken as the ship node id.
	 */
	List<ManageCategoryProtectionData.nodeCategoryData> readnodeCategoryData(Sheet sheet)
	{
		int storeIdColNum=0;
		int CategoryColNum=1;
		int restrictionFlagColNum=2;
		int safetyQuantityColNum=3;

		// Get iterator to all the rows in current sheet
		Iterator<Row> rows = sheet.rowIterator();
		Row firstRow = sheet.getRow(0);

		// Traversing over each row of the sheet
		while (rows.hasNext())
		{
			firstRow = rows.next();
			int rowNumber = firstRow.getRowNum();

			System.out.println(rowNumber + " : number of columns:" + firstRow.getLastCellNum());
			if (rowNumber > 0) // to skip the header row
			{
				
				String storeId=(String)getData(firstRow, storeIdColNum);
				String category=(String)getData(firstRow, CategoryColNum);
				String restrictionFlag=(String)getData(firstRow, restrictionFlagColNum);
				String safetyQuantity=(String)getData(firstRow, safetyQuantityColNum);
				
				ManageCategoryProtectionData.nodeCategoryData nodeCategoryData = this.new nodeCategoryData();
				nodeCategoryData.nodeId=storeId;
				nodeCategoryData.category=category;
				nodeCategoryData.restrictionFlag=restrictionFlag;
				nodeCategoryData.safetyQuantity=safetyQuantity;				
				
				this.nodeCategoryData.add(nodeCategoryData);
				System.out.println("nodeCategoryData:" + nodeCategoryData);
			}
		}
		// This name refers to the field, so the accumulated node list is returned.
		return nodeCategoryData;
	}
	
	/**
	 * Builds a MultiApi document with one API element per node row. Each formatted snippet is
	 * parsed on its own, then imported into the MultiApi document before appending, because DOM
	 * nodes cannot move directly between documents.
	 */
	private String prepareNodeCategorySFFeedXML(List<nodeCategoryData> nodeCategorySFData)
	{
		Document nodeCategorySFMultiAPIDoc = GeneralUtils.createDocument("MultiApi");
		Element nodeCategoryMultiAPIElement = nodeCategorySFMultiAPIDoc.getDocumentElement();

		for (nodeCategoryData nodeCategoryConfig:nodeCategorySFData)
		{
			// For a row N1, C, Y, 5 this yields an API element named
			// createNodeCategorySafetyFactor whose NodeCategorySafetyFactor has ShipNode N1,
			// Category C, Restricted Y and SafetyQuantity 5. Escaping keeps quotes and ampersands
			// from breaking the single-quoted attributes.
			String nodeCategorySFInputXML = String.format(CREATE_NODE_CATEGORY_SF_TEMPLATE,StringEscapeUtils.escapeXml(nodeCategoryConfig.nodeId),StringEscapeUtils.escapeXml(nodeCategoryConfig.category),StringEscapeUtils.escapeXml(nodeCategoryConfig.restrictionFlag),StringEscapeUtils.escapeXml(nodeCategoryConfig.safetyQuantity));
			Document nodeCategorySFInputXMLDoc = GeneralUtils.convertToDocument(nodeCategorySFInputXML);
			Element nodeCategoryInputXMLElement = nodeCategorySFInputXMLDoc.getDocumentElement();
			Node parentOrgXMLElementImported = nodeCategorySFMultiAPIDoc.importNode(nodeCategoryInputXMLElement, true);
			nodeCategoryMultiAPIElement.appendChild(parentOrgXMLElementImported);
		}

		String nodeCategorySFInputXML = GeneralUtils.convertDocToString(nodeCategorySFMultiAPIDoc);
		return nodeCategorySFInputXML;
	}

	/**
	 * Same steps as the node builder, using the country template and the country list.
	 */
	private String prepareCountryCategorySFFeedXML(List<countryCategoryData> countryCategorySFData)
	{
		Document countryCategorySFMultiAPIDoc = GeneralUtils.createDocument("MultiApi");
		Element countryCategoryMultiAPIElement = countryCategorySFMultiAPIDoc.getDocumentElement();

		for (countryCategoryData countryCategoryConfig:countryCategorySFData)
		{
			String countryCategorySFInputXML = String.format(CREATE_COUNTRY_CATEGORY_SF_TEMPLATE,StringEscapeUtils.escapeXml(countryCategoryConfig.countryCode),StringEscapeUtils.escapeXml(countryCategoryConfig.category),StringEscapeUtils.escapeXml(countryCategoryConfig.restrictionFlag),StringEscapeUtils.escapeXml(countryCategoryConfig.safetyQuantity));
			Document countryCategorySFInputXMLDoc = GeneralUtils.convertToDocument(countryCategorySFInputXML);
			Element countryCategoryInputXMLElement = countryCategorySFInputXMLDoc.getDocumentElement();
			Node parentOrgXMLElementImported = countryCategorySFMultiAPIDoc.importNode(countryCategoryInputXMLElement, true);
			countryCategoryMultiAPIElement.appendChild(parentOrgXMLElementImported);
		}

		String countryCategorySFInputXML = GeneralUtils.convertDocToString(countryCategorySFMultiAPIDoc);
		return countryCategorySFInputXML;
	}	
	
	/**
	 * Joins outFilePath and the file name and writes the string. If the write throws, it prints
	 * the stack trace and returns false, so it never throws itself.
	 */
	public static boolean writeXMLFile(String outDoc, String fileName)
	{

		boolean flag = true;
		// write the content into xml file
		File messagesFile = new File(outFilePath + fileName);
		try
		{
			FileUtils.writeStringToFile(messagesFile, outDoc);
		}
		catch (IOException e)
		{
			flag = false;
			e.printStackTrace();
		}

		return flag;

	}

	/**
	 * Holder for one country row. equals and hashCode use only the country code and category, so
	 * two rows that differ only in flag or quantity count as equal. Both methods need those two
	 * fields to be non-null.
	 */
	public class countryCategoryData
	{
		String countryCode;
		String category;
		String restrictionFlag;
		String safetyQuantity;
		
		@Override
		public boolean equals(Object anotherData)
		{
			// The cast expects another countryCategoryData; an argument of any other type raises
			// ClassCastException.
			countryCategoryData anotherSFData=(countryCategoryData)anotherData;
			return (countryCode.equals(anotherSFData.countryCode)&&category.equals(anotherSFData.category));
		}
		
		@Override
		public int hashCode()
		{
			// The sum of the two string hashes depends only on the fields equals compares, so
			// equal rows hash alike.
			return countryCode.hashCode()+category.hashCode();
		}

		@Override
		public String toString()
		{
			// Gives colon-joined text such as GB:C1:Y:5 for the log lines.
			return countryCode + ":" + category + ":" + restrictionFlag + ":" + safetyQuantity;
		}
	}
	
	/**
	 * Holder for one ship-node row. Its equality and hash use only the node id and category, and
	 * both need those fields to be non-null.
	 */
	public class nodeCategoryData
	{
		String nodeId;
		String category;
		String restrictionFlag;
		String safetyQuantity;
		
		@Override
		public boolean equals(Object anotherData)
		{
			// The cast expects another nodeCategoryData; an argument of any other type raises
			// ClassCastException.
			nodeCategoryData anotherSFData=(nodeCategoryData)anotherData;
			return (nodeId.equals(anotherSFData.nodeId)&&category.equals(anotherSFData.category));
		}
		
		@Override
		public int hashCode()
		{
			return nodeId.hashCode()+category.hashCode();
		}

		@Override
		public String toString()
		{
			return nodeId + ":" + category + ":" + restrictionFlag + ":" + safetyQuantity;
		}
	}

}
