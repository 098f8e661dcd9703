/*
 * Converts a two-sheet spreadsheet of stock protection settings into two XML feed files. Rows of
 * the first sheet hold country, SKU, restriction flag and safety quantity, and rows of the second
 * sheet hold a store node in place of the country. main sets the paths, then
 * readStockProtectionDataFromFile fills the two instance lists. The two prepare methods turn each
 * row into one API element under a shared root document, and writeXMLFile saves each serialized
 * string under outFilePath. Reading must happen before the prepare calls, because only reading
 * fills the lists.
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
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class ManageStockProtectionData {

	
	/**
	 * Default input workbook, replaced by the first argument when one is given. Its extension
	 * decides which workbook parser is used.
	 */
	public static String inFilePath = "D:\\Projects\\ClientProject\\MasterDataSetup\\StockProtectionRestriction\\PROD\\SS18 MD Protection Store&Article - New Format - De duplicated.xlsx";
	/**
	 * Output directory prefix. writeXMLFile joins it straight to the file name, so it must end
	 * with a separator; main adds File.separator to an argument for this reason.
	 */
	public static String outFilePath = "D:\\Projects\\ClientProject\\MasterDataSetup\\StockProtectionRestriction\\PROD\\temp\\";
	public static final String countrySkuProtectionFileName="country_sku_stock_protection_feed.txt";
	public static final String nodeSkuProtectionFileName="node_sku_stock_protection_feed.txt";
	
	/**
	 * The four %s slots are filled in order with country code, item ID, restricted flag and safety
	 * quantity. Values go in as they are, so each must be valid inside a single-quoted XML
	 * attribute for the later parse to succeed.
	 */
	public static final String CREATE_COUNTRY_ITEM_SF_TEMPLATE = "<API IsExtendedDbApi='Y' Name='createCountryItemSafetyFactor'><Input><CountryItemSafetyFactor CountryCode='%s' ItemID='%s' Restricted='%s' SafetyQuantity='%s' /></Input></API>";
	/**
	 * Same slot order as the country template, with the node identifier in the ShipNode attribute.
	 */
	public static final String CREATE_NODE_ITEM_SF_TEMPLATE = "<API IsExtendedDbApi='Y' Name='createNodeItemSafetyFactor'><Input><NodeItemSafetyFactor ShipNode='%s' ItemID='%s' Restricted='%s' SafetyQuantity='%s' /></Input></API>";
	
	
	/**
	 * Filled by readCountrySkuData and read by prepareCountrySkuSFFeedXML. Nothing clears it, so
	 * reading twice appends a second copy of every row.
	 */
	private List<CountrySKUData> countrySkuData = new ArrayList<CountrySKUData>();
	private List<NodeSKUData> nodeSkuData = new ArrayList<NodeSKUData>();
	
	
	public static void main(String[] args) throws ParserConfigurationException, FileNotFoundException, IOException, TransformerException {
		inFilePath = args.length > 0 ? args[0] : inFilePath;
		outFilePath = args.length > 1 ? args[1] + File.separator : outFilePath;
		// Prints the country template filled with fixed sample values; this has no effect on the
		// files written.
		System.out.println("CREATE_COUNTRY_ITEM_SF_TEMPLATE:"+String.format(CREATE_COUNTRY_ITEM_SF_TEMPLATE,"US", "123123124","Y","5"));
		ManageStockProtectionData stockProtectionFeedUtil = new ManageStockProtectionData();
		stockProtectionFeedUtil.readStockProtectionDataFromFile(inFilePath);
		String countrySkuSFXML = stockProtectionFeedUtil.prepareCountrySkuSFFeedXML(stockProtectionFeedUtil.countrySkuData);
		String nodeSkuSFXML = stockProtectionFeedUtil.prepareNodeSkuSFFeedXML(stockProtectionFeedUtil.nodeSkuData);
		boolean isWriteSuccess = writeXMLFile(countrySkuSFXML,countrySkuProtectionFileName);
		// The non-short-circuit &= always attempts the second write, and success requires both
		// writes.
		isWriteSuccess &= writeXMLFile(nodeSkuSFXML,nodeSkuProtectionFileName);
		if(isWriteSuccess) {
			System.out.println("File Written in the Path :"+outFilePath+countrySkuProtectionFileName);
			System.out.println("File Written in the Path :"+outFilePath+nodeSkuProtectionFileName);	
		}else {
			System.out.println("File Write Error !!");	
		}
		
	}
	
	
	/**
	 * Reads a cell as text. A missing cell is logged and yields "", so callers never receive null.
	 * The cell's type is changed in the loaded workbook itself, and callers cast the Object result
	 * back to String.
	 */
	private static Object getData(Row row,int colIndex){
		Cell cell=row.getCell(colIndex);
		  String cellData= "";
		if(cell!=null){
			System.out.println("Cell data type:"+colIndex+":"+cell.getCellType());
			// read every cell as text
			cell.setCellType(Cell.CELL_TYPE_STRING);
			cellData=cell.getStringCellValue();
		}else
		{
			System.out.println("Invalid data:RowNumber:"+row.getRowNum()+":Column:"+colIndex);
		}
	  
	   return cellData;
	}
	

	
	void readStockProtectionDataFromFile( String storesFilePath)
			throws ParserConfigurationException, FileNotFoundException, IOException {
		// An "xlsx" extension in any case selects XSSF, and every other extension, including none,
		// goes to HSSF.
		String fileExtension = FilenameUtils.getExtension(storesFilePath);
		System.out.println("File Extension : "+fileExtension);
		Sheet countrySkuSheet = null;
		Sheet nodeSkuSheet = null;
		// Both workbook constructors read the whole stream into memory, so the sheets stay usable
		// after the stream closes here.
		try (FileInputStream storesFileStream = new FileInputStream(new File(storesFilePath))) {
			if (fileExtension.equalsIgnoreCase("xlsx")) {
				Workbook xssfWorkBook = new XSSFWorkbook(storesFileStream);
				// Sheet order is fixed: index 0 holds country rows and index 1 holds node rows. A
				// workbook with only one sheet throws at getSheetAt(1).
				countrySkuSheet = xssfWorkBook.getSheetAt(0);
				nodeSkuSheet = xssfWorkBook.getSheetAt(1);
			} else {
				Workbook hssfWorkBook = new HSSFWorkbook(storesFileStream);
				countrySkuSheet = hssfWorkBook.getSheetAt(0);
				nodeSkuSheet = hssfWorkBook.getSheetAt(1);
			}
		}
		readCountrySkuData(countrySkuSheet);
		readNodeSkuData(nodeSkuSheet);
		 
	}
	
	
	/**
	 * Columns are fixed at 0 to 3. Rows with no physical record in the sheet are not visited, and
	 * the method returns the shared instance list, not a new one.
	 */
	List<CountrySKUData> readCountrySkuData(Sheet sheet) {
		int countryCodeColNum = 0;
		int skuIdColNum = 1;
		int restrictionFlagColNum = 2;
		int safetyQuantityColNum = 3;
		
		Iterator<Row> rows = sheet.rowIterator();
		
		Row firstRow = sheet.getRow(0);
		while (rows.hasNext()) {
			firstRow = (Row) rows.next();
			int rowNumber = firstRow.getRowNum();
			System.out.println(rowNumber +" : number of columns:" + firstRow.getLastCellNum());
			// row 0 is the header
			if (rowNumber > 0) {
				// Blank cells become "", so a partly empty row still produces a record with empty
				// strings, and those reach the XML template.
				String countryCode = (String)getData(firstRow, countryCodeColNum);
				String skuId = (String)getData(firstRow, skuIdColNum);
				String restrictionFlag = (String)getData(firstRow, restrictionFlagColNum);
				String safetyQuantity =(String)getData(firstRow, safetyQuantityColNum);
				CountrySKUData countrySkuData = new CountrySKUData();
				countrySkuData.countryCode = countryCode;
				countrySkuData.skuId = skuId;
				countrySkuData.restrictionFlag = restrictionFlag;
				countrySkuData.safetyQuantity = safetyQuantity;
				// Duplicates are kept, because List.add does not consult the equals override.
				this.countrySkuData.add(countrySkuData);
				System.out.println("CountrySKuData:"+countrySkuData);
			}

		}

		return this.countrySkuData;
	}
	
	/**
	 * Mirrors readCountrySkuData, but column 0 is read as the store identifier.
	 */
	List<NodeSKUData> readNodeSkuData(Sheet sheet) {
		int storeIdColNum = 0;
		int skuIdColNum = 1;
		int restrictionFlagColNum = 2;
		int safetyQuantityColNum = 3;
		
		Iterator<Row> rows = sheet.rowIterator();
		
		Row firstRow = sheet.getRow(0);
		while (rows.hasNext()) {
			firstRow = (Row) rows.next();
			int rowNumber = firstRow.getRowNum();
			System.out.println(rowNumber +" : number of columns:" + firstRow.getLastCellNum());
			// row 0 is the header
			if (rowNumber > 0) {
				String storeId = (String)getData(firstRow, storeIdColNum);
				String skuId = (String)getData(firstRow, skuIdColNum);
				String restrictionFlag = (String)getData(firstRow, restrictionFlagColNum);
				String safetyQuantity =(String)getData(firstRow, safetyQuantityColNum);
				NodeSKUData nodeSkuData = new NodeSKUData();
				// The store identifier is stored as nodeId and later fills the ShipNode attribute.
				nodeSkuData.nodeId = storeId;
				nodeSkuData.skuId = skuId;
				nodeSkuData.restrictionFlag = restrictionFlag;
				nodeSkuData.safetyQuantity = safetyQuantity;
				this.nodeSkuData.add(nodeSkuData);
				System.out.println("NodeSKuData:"+nodeSkuData);
			}

		}

		return this.nodeSkuData;
	}
	
	private String prepareNodeSkuSFFeedXML(List<NodeSKUData> nodeSkuSFData) {

		// One document collects every row's API element as a child of its root element; an empty
		// list still yields the root alone.
		Document nodeSkuSFMultiAPIDoc = GeneralUtils.createDocument("MultiApi");
		Element nodeSkuMultiAPIElement = nodeSkuSFMultiAPIDoc.getDocumentElement();
		for (NodeSKUData nodeSkuConfig : nodeSkuSFData) {
			String nodeSkuSFInputXML = String.format(CREATE_NODE_ITEM_SF_TEMPLATE,nodeSkuConfig.nodeId, nodeSkuConfig.skuId,
					nodeSkuConfig.restrictionFlag,nodeSkuConfig.safetyQuantity);
			Document nodeSkuSFInputXMLDoc = GeneralUtils.convertToDocument(nodeSkuSFInputXML);
			Element nodeSkuInputXMLElement = nodeSkuSFInputXMLDoc.getDocumentElement();
			// A deep import copies the element and its Input subtree into this document. Appending
			// a node owned by another document would raise a DOM WRONG_DOCUMENT_ERR.
			Node parentOrgXMLElementImported = nodeSkuSFMultiAPIDoc.importNode(nodeSkuInputXMLElement, true);
			nodeSkuMultiAPIElement.appendChild(parentOrgXMLElementImported);
		}
		// The serialized string is what gets written to node_sku_stock_protection_feed.txt.
		String nodeSkuSFInputXML = GeneralUtils.convertDocToString(nodeSkuSFMultiAPIDoc);

		return nodeSkuSFInputXML;
	}

	/**
	 * Same steps as the node feed, using the country template on the country list.
	 */
	private String prepareCountrySkuSFFeedXML(List<CountrySKUData> countrySkuSFData) {

		Document countrySkuSFMultiAPIDoc = GeneralUtils.createDocument("MultiApi");
		Element countrySkuMultiAPIElement = countrySkuSFMultiAPIDoc.getDocumentElement();
		for (CountrySKUData countrySkuConfig : countrySkuSFData) {
			String countrySkuSFInputXML = String.format(CREATE_COUNTRY_ITEM_SF_TEMPLATE,countrySkuConfig.countryCode, countrySkuConfig.skuId,
					countrySkuConfig.restrictionFlag,countrySkuConfig.safetyQuantity);
			Document countrySkuSFInputXMLDoc = GeneralUtils.convertToDocument(countrySkuSFInputXML);
			Element countrySkuInputXMLElement = countrySkuSFInputXMLDoc.getDocumentElement();
			Node parentOrgXMLElementImported = countrySkuSFMultiAPIDoc.importNode(countrySkuInputXMLElement, true);
			countrySkuMultiAPIElement.appendChild(parentOrgXMLElementImported);
		}
		String countrySkuSFInputXML = GeneralUtils.convertDocToString(countrySkuSFMultiAPIDoc);
		
		return countrySkuSFInputXML;
	}
	
	/**
	 * The target path is read from the static outFilePath at call time. commons-io creates missing
	 * parent directories, overwrites any existing file and uses the platform default encoding. An
	 * IOException is printed and reported as false, not rethrown.
	 */
	public static boolean writeXMLFile(String outDoc,String fileName) {
		boolean flag = true;
		File messagesFile = new File(outFilePath+fileName);
		try {
			FileUtils.writeStringToFile(messagesFile, outDoc);
		} catch (IOException e) {
			flag = false;
			e.printStackTrace();
		}
		return flag;
	}

	/**
	 * Inner (non-static) class, so instances are created only through an enclosing
	 * ManageStockProtectionData. Identity is country plus SKU, so two rows that differ only in
	 * flag or quantity compare equal.
	 */
	public class CountrySKUData {
		String countryCode;
		String skuId;
		String restrictionFlag;
		String safetyQuantity;

		@Override
		public boolean equals(Object anotherData) {
			CountrySKUData anotherSFData = (CountrySKUData) anotherData;
			return this.countryCode.equals(anotherSFData.countryCode) && this.skuId.equals(anotherSFData.skuId);
		}

		@Override
		public int hashCode() {
			// Sums the hashes of the same two fields that equals compares, so equal records hash
			// alike.
			return countryCode.hashCode() + skuId.hashCode();
		}

		@Override
		public String toString() {
			// Colon-joined form used only in the log line printed while reading.
			return countryCode +":"+skuId+":"+restrictionFlag+":"+safetyQuantity;
		}
	}
	
	/**
	 * Node counterpart of CountrySKUData, with identity given by node plus SKU.
	 */
	public class NodeSKUData {
		String nodeId;
		String skuId;
		String restrictionFlag;
		String safetyQuantity;

		@Override
		public boolean equals(Object anotherData) {
			NodeSKUData anotherSFData = (NodeSKUData) anotherData;
			return this.nodeId.equals(anotherSFData.nodeId) && this.skuId.equals(anotherSFData.skuId);
		}

		@Override
		public int hashCode() {
			return nodeId.hashCode() + skuId.hashCode();
		}

		@Override
		public String toString() {
			return nodeId +":"+skuId+":"+restrictionFlag+":"+safetyQuantity;
		}
	}

}
