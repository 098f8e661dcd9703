/*
 * Converts the first sheet of an Excel workbook of categories into an XML feed of Category create
 * elements. main takes the input and output paths from its arguments. readCategoryFromFile then
 * loads the sheet and readCategoryData fills the instance's categories list.
 * prepareCategoryFeedXML wraps that list in a CategoryList document, and writeXMLFile writes it to
 * outFilePath plus category_feed.txt. outFilePath is a static field that writeXMLFile reads, so
 * main must set it before the write. Each data row yields one element with a fixed action,
 * organization code and status.
 */
package com.zenvenia.om.test;

import com.zenvenia.om.common.GeneralUtils;
import com.zenvenia.om.common.enums.LiteralValuesEnum;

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

public class ManageCategoryData
{

	/**
	 * Default input workbook, replaced by main when a first argument is given.
	 */
	public static String inFilePath = "D:\\Projects\\Northwind\\MasterDataSetup\\CategoryUpload\\L4s from Alex 25042018.xlsx";

	/**
	 * Output folder ending in a separator, because writeXMLFile appends the file name to it by
	 * plain concatenation.
	 */
	public static String outFilePath = "D:\\Projects\\Northwind\\MasterDataSetup\\CategoryUpload\\temp\\";
	
	public static final String categoryFileName = "category_feed.txt";
	
	/**
	 * Filled by readCategoryData and read by prepareCategoryFeedXML. It is never cleared, so a
	 * second read would add every row again.
	 */
	private List<CategoryData> categories = new ArrayList<CategoryData>();
	
	/**
	 * Slots in order: organization code, category domain key, description, short description.
	 * CategoryID and CategoryPath stay empty.
	 */
	public static final String MANAGE_CATEGORY_INPUT = "<Category Action='Create' OrganizationCode='%s' CategoryDomainKey='%s' CategoryID='' CategoryPath='' IsClassification='Y' Description='%s'  ShortDescription='%s' Status='3000' />";

	public static void main(String[] args) throws ParserConfigurationException, FileNotFoundException, IOException,
			TransformerException
	{
		inFilePath = args.length > 0 ? args[0] : inFilePath;
		// The separator is appended here because writeXMLFile joins the folder and the file name
		// with a plain + and adds none itself.
		outFilePath = args.length > 1 ? args[1] + File.separator : outFilePath;
		ManageCategoryData categoryFeedUtil = new ManageCategoryData();
		categoryFeedUtil.readCategoryFromFile(inFilePath);
		String categoryXML = categoryFeedUtil.prepareCategoryFeedXML(categoryFeedUtil.categories);

		boolean isWriteSuccess = writeXMLFile(categoryXML, categoryFileName);
		if (isWriteSuccess)
		{
			System.out.println("File Written in the Path :" +outFilePath+categoryFileName);	
		}else{
			System.out.println("File Write Error !!");
		}

	}

	/**
	 * Forces each present cell to string type before reading it, so callers always get text
	 * whatever the cell held. A missing cell, such as column 2 on a row that has only two cells,
	 * prints a warning and returns an empty string. The declared type is Object, but the value is
	 * always a String, which callers cast.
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

	void readCategoryFromFile(String categoryFilePath) throws ParserConfigurationException, FileNotFoundException,
			IOException
	{

		// The extension picks the parser: xlsx gets XSSFWorkbook, and anything else is parsed as
		// the older binary format.
		String fileExtension = FilenameUtils.getExtension(categoryFilePath);
		System.out.println("File Extension : " + fileExtension);

		Sheet categorySheet = null;
		FileInputStream categoryFileStream = new FileInputStream(new File(categoryFilePath));
		try
		{
			if (fileExtension.equalsIgnoreCase("xlsx"))
			{
				Workbook xssfWorkBook = new XSSFWorkbook(categoryFileStream);
				categorySheet = xssfWorkBook.getSheetAt(0);

			}
			else
			{
				Workbook hssfWorkBook = new HSSFWorkbook(categoryFileStream);
				categorySheet = hssfWorkBook.getSheetAt(0);

			}
		}
		finally
		{
			// Closing the stream here is fine, because the workbook is fully loaded by then and
			// the sheet is read from memory afterwards.
			categoryFileStream.close();
		}

		readCategoryData(categorySheet);

	}

	/**
	 * Columns 0, 1 and 2 hold the category domain key, the short description and the description.
	 * Row 0 is the header. POI's row iterator returns only rows that exist in the sheet, so blank
	 * rows produce no entries. The method returns the instance list itself.
	 */
	List<CategoryData> readCategoryData(Sheet sheet)
	{

		int categoryDomainKey = 0;
		int categoryShortDesc = 1;
		int categoryDesc = 2;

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
				CategoryData categoryData = new CategoryData();
				
				categoryData.categoryDomain = (String) getData(firstRow, categoryDomainKey);
				categoryData.categoryShortDesc = (String) getData(firstRow, categoryShortDesc);
				categoryData.categoryDesc = (String) getData(firstRow, categoryDesc);
				System.out.println("CategoryDomain:" + categoryData.categoryDomain+" Category Description: " + categoryData.categoryDesc);
				categories.add(categoryData);
			}
		}
		return categories;
	}

	/**
	 * Each row is formatted into the template and parsed as its own document. Its root is then
	 * imported into the CategoryList document before appending, because DOM nodes cannot be
	 * appended across documents. The two descriptions are escaped, so a value like A&B becomes
	 * A&amp;B inside the attribute. The domain key is inserted as read.
	 */
	private String prepareCategoryFeedXML(List<CategoryData> categories)
	{
		Document manageCategoryListDoc = GeneralUtils.createDocument("CategoryList");
		Element manageCategoryElement = manageCategoryListDoc.getDocumentElement();

		for (CategoryData categoryData: categories)
		{
			String manageCategoryXML = "";
			String categoryDomainKey = categoryData.categoryDomain;
			String categoryShortDesc = StringEscapeUtils.escapeXml(categoryData.categoryShortDesc);
			String categoryDesc = StringEscapeUtils.escapeXml(categoryData.categoryDesc);

			// The template takes the description before the short description, which is the order
			// of the arguments here.
			manageCategoryXML = String.format(MANAGE_CATEGORY_INPUT, LiteralValuesEnum.Zenvenia.name(), categoryDomainKey, categoryDesc, categoryShortDesc);
			Document manageCategoryXMLDoc = GeneralUtils.convertToDocument(manageCategoryXML);
			Element manageCategoryXMLElement = manageCategoryXMLDoc.getDocumentElement();
			Node manageCategoryXMLElementImported = manageCategoryListDoc.importNode(manageCategoryXMLElement, true);
			manageCategoryElement.appendChild(manageCategoryXMLElementImported);
		}

		String manageCategoryAPIXML = GeneralUtils.convertDocToString(manageCategoryListDoc);
		return manageCategoryAPIXML;
	}

	/**
	 * Reports failure by returning false instead of throwing; the stack trace is printed. The
	 * file is written as UTF-8.
	 */
	public static boolean writeXMLFile(String outDoc, String fileName)
	{

		boolean flag = true;
		// write the content into xml file
		File messagesFile = new File(outFilePath + fileName);
		try
		{
			FileUtils.writeStringToFile(messagesFile, outDoc, "UTF-8");
		}
		catch (IOException e)
		{
			flag = false;
			e.printStackTrace();
		}

		return flag;

	}

	/**
	 * Holder for one sheet row. As a non-static inner class, each instance keeps a reference to
	 * its enclosing ManageCategoryData.
	 */
	public class CategoryData
	{
		String categoryDomain;
		String categoryShortDesc;
		String categoryDesc;

		@Override
		public String toString()
		{
			// Gives colon-joined text such as D1:Short:Long for the log lines.
			return categoryDomain + ":" + categoryShortDesc + ":" + categoryDesc;
		}
	}

}
