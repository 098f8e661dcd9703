/*
 * Reads a transit-time workbook with three sheets (transfer schedules, carrier pickup schedules,
 * buffer times) into in-memory maps and a set, filters them against the active stores loaded from
 * the store feed, and writes four MultiApi XML files. prepareAllTransitTimeScripts runs the steps
 * in a fixed order: read the workbook, load the active stores, build each XML string into an
 * instance field, then write the strings under outFilePath. The three inner classes hold one
 * store, one from-to transfer row and one pickup row, and their equals methods decide which rows
 * count as duplicates. Rows whose stores are not active are collected in the ignored lists and
 * printed at the end.
 */
package com.zenvenia.om.test;

import com.zenvenia.om.common.GeneralUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * In this utility, prepare Node Notification (Buffer time) XML,  org relationship XML, Node Transfer Schedule XML
 * and Carrier Pickup Schedule XML based on the Excel sheet.
 */
public class PrepareTransitTimeScript
{
	/**
	 * Default workbook path, replaced in main by the first program argument.
	 */
	public static String inFilePath = "D:\\Projects\\Acme\\MasterDataSetup\\PROD\\EMEIAGoLive\\Carrier Transfer Schedule Transit times and Buffer times - EMEIA Production 06072018.xlsx";
	/**
	 * Default output directory; it must end with a separator because writeXMLFile joins it to the
	 * file name by plain string concatenation, and main adds File.separator to an argument value.
	 */
	public static String outFilePath =  "D:\\Projects\\Acme\\MasterDataSetup\\PROD\\EMEIAGoLive\\temp\\";
	/**
	 * Output file names, each joined to outFilePath by writeXMLFile; the transfer relationship and
	 * transfer schedule files are both produced by prepareTransferScheduleXML.
	 */
	public static final String nodeNotificationTimefileName =  "time_node_notification.txt";
	public static final String transferRelationshipsFileName =  "time_transfer_relationships.txt";
	public static final String nodeTransferScheduleFileName =  "time_transfer_schedule.txt";
	public static final String nodeCarrierScheduleFileName =  "time_carrier_schedule_feed.txt";
	//For all these API's, use XML template and replace placeholders and also append all records to an XML doc and
	//use multi API array.
	
	public static final String STORE_BUFFER_TIME_TEMPLATE = "<API Name='manageNodeNotificationPeriod'><Input><NodeNotificationPeriod EffectiveFromDate='2017-01-01' EffectiveToDate='2099-12-31' OrganizationCode='%s' Operation='Manage' ><NodeNotificationList Reset='N'><NodeNotification LevelOfService='' MinNotificationTime='%s' Operation='Manage' /></NodeNotificationList></NodeNotificationPeriod></Input></API>";
	/**
	 * Filled by String.format with the from node and then the to node; one element is made per
	 * accepted transfer row.
	 */
	public static final String MANAGE_ORG_RELATIONSHIP_TEMPLATE = "<API Name='manageOrgRelationship'><Input><OrgRelationship FromOrgCode='%s' ToOrgCode='%s' Operation='' RelationshipTypeID='TRANSFER' /></Input></API>";
	/**
	 * A MessageFormat pattern, so each doubled quote renders as one literal single quote in the
	 * output; {10} is repeated so every weekday gets the same cut-off time, {2} is the rounded
	 * transit value and {11} to {17} are the per-day values derived in setTransitTime.
	 */
	public static final String MANAGE_NODE_TRANSFER_SCHEDULE_HR_TEMPLATE = "<API FlowName=''ProcessNodeTransferScheduleFeed''><Input><NodeTransferSchedule TransitUnitOfMeasure=''HR'' FromNode=''{0}'' ToNode=''{1}'' DefaultTransitTime=''{2}''  MondayShip=''{3}'' TuesdayShip=''{4}''  WednesdayShip=''{5}'' ThursdayShip=''{6}'' FridayShip=''{7}''  SaturdayShip=''{8}''  SundayShip=''{9}'' MondayCutOffTime=''{10}'' TuesdayCutOffTime=''{10}'' WednesdayCutOffTime=''{10}'' ThursdayCutOffTime=''{10}'' FridayCutOffTime=''{10}'' SaturdayCutOffTime=''{10}'' SundayCutOffTime=''{10}''  MondayTransitTime=''{11}'' TuesdayTransitTime=''{12}''  WednesdayTransitTime=''{13}'' ThursdayTransitTime=''{14}'' FridayTransitTime=''{15}''  SaturdayTransitTime=''{16}''  SundayTransitTime=''{17}''  Operation=''''  EffectiveFromDate=''2017-01-01'' EffectiveToDate=''2099-12-31'' /></Input></API>";
	
	public static final String MANAGE_NODE_TRANSFER_SCHEDULE_DAY_TEMPLATE = "<API FlowName=''ProcessNodeTransferScheduleFeed''><Input><NodeTransferSchedule TransitUnitOfMeasure=''DAY'' FromNode=''{0}'' ToNode=''{1}'' DefaultTransitTime=''{2}''  MondayShip=''{3}'' TuesdayShip=''{4}''  WednesdayShip=''{5}'' ThursdayShip=''{6}'' FridayShip=''{7}''  SaturdayShip=''{8}''  SundayShip=''{9}'' MondayCutOffTime=''{10}'' TuesdayCutOffTime=''{10}'' WednesdayCutOffTime=''{10}'' ThursdayCutOffTime=''{10}'' FridayCutOffTime=''{10}'' SaturdayCutOffTime=''{10}'' SundayCutOffTime=''{10}''  MondayTransitTime=''{11}'' TuesdayTransitTime=''{12}''  WednesdayTransitTime=''{13}'' ThursdayTransitTime=''{14}'' FridayTransitTime=''{15}''  SaturdayTransitTime=''{16}''  SundayTransitTime=''{17}''  Operation=''''  EffectiveFromDate=''2017-01-01'' EffectiveToDate=''2099-12-31'' /></Input></API>";
	
	public static final String MANAGE_ORG_CARRIER_PICKUP_SCHEDULE_TEMPLATE = "<API FlowName='ProcessStoreFeed'><Input><Organization OrganizationCode='%s' ><Node><NodeCarrierServicePickupScheduleList  Reset='Y'><NodeCarrierServicePickupSchedule CarrierServiceCode='%s' MondayPickupTime='%s' TuesdayPickupTime='%s' WednesdayPickupTime='%s' ThursdayPickupTime='%s' FridayPickupTime='%s' SaturdayPickupTime='%s' SundayPickupTime='%s' /></NodeCarrierServicePickupScheduleList></Node></Organization></Input></API>";
	/**
	 * Wraps all pickup fragments of one organization: the first %s is the organization code and
	 * the second receives the concatenated fragments, so one store yields one API element holding
	 * every delivery SKU, with Reset='Y'.
	 */
	public static final String MANAGE_ORG_CARRIER_PICKUP_SCHEDULE_HOLDER_TEMPLATE = "<API FlowName='ProcessStoreFeed'><Input><Organization OrganizationCode='%s' ><Node><NodeCarrierServicePickupScheduleList  Reset='Y'>%s</NodeCarrierServicePickupScheduleList></Node></Organization></Input></API>";
	/**
	 * One pickup schedule per delivery SKU; the eight %s slots take the SKU and then the Monday to
	 * Sunday times in order, matching the argument order in prepareCarrierScheduleXML.
	 */
	public static final String MANAGE_ORG_CARRIER_PICKUP_SCHEDULE_FRAGMENT = "<NodeCarrierServicePickupSchedule CarrierServiceCode='%s' MondayPickupTime='%s' TuesdayPickupTime='%s' WednesdayPickupTime='%s' ThursdayPickupTime='%s' FridayPickupTime='%s' SaturdayPickupTime='%s' SundayPickupTime='%s' />";
	
	/**
	 * Filter used by all three prepare methods: only codes present here are written out. Filled by
	 * initializeStores, so it is empty until that runs.
	 */
	Map <String, StoreFeedExcelToXml.StoreData> activeStores = new HashMap<String, StoreFeedExcelToXml.StoreData>();//Key - organization code, Value - Store object
	/**
	 * One entry per from-store on sheet 0; several rows for the same store merge into one object's
	 * transfer schedule set.
	 */
	Map <String, StoreTransitData> storesNodeTransferSchedule = new HashMap<String, StoreTransitData>();//Key - organization code, Value - Store Tr object
	/**
	 * One entry per store on sheet 1, each collecting its pickup rows by delivery SKU.
	 */
	Map <String, StoreTransitData> storesCarrierPickupSchedule = new HashMap<String, StoreTransitData>();//Key - organization code, Value - Store Carrier object
	/**
	 * Holds one buffer-time row per store: StoreTransitData equality uses only the organization
	 * code, so the set also serves as the duplicate check in readStoresFromFile.
	 */
	Set<StoreTransitData> storesBufferTime = new HashSet<StoreTransitData>();//Buffer Time => bufferTime
	/**
	 * The three ignored lists are filled by the prepare methods when a store or destination is
	 * missing from activeStores, and are printed by printIgnoredContent.
	 */
	List <StoreTransitData> ignoredNodeNotificationStores = new ArrayList<StoreTransitData>();
	List <StoreTransferScheduleData> ignoredTransferScheduleStores = new ArrayList<StoreTransferScheduleData>();
	List <StoreTransitData> ignoredCarrierScheduleStores = new ArrayList<StoreTransitData>();
	
	/**
	 * Generated MultiApi XML strings, null until the matching prepare method runs;
	 * prepareTransferScheduleXML sets both orgRelationshipXML and nodeTransferScheduleXML.
	 */
	String nodeNotificationTimeXML = null;
	String orgRelationshipXML = null;
	String nodeTransferScheduleXML = null;
	String nodeCarrierPickupScheduleXML = null;
	
	public static void main(String[] args) throws ParserConfigurationException, FileNotFoundException, IOException, TransformerException
	{
		// Optional arguments in order: workbook path, output directory, store feed path. They are
		// stored in the static fields before prepareAllTransitTimeScripts, which reads them.
		inFilePath = args.length > 0 ? args[0] : inFilePath;
		outFilePath = args.length > 1 ? args[1] + File.separator : outFilePath;
		StoreFeedExcelToXml.inFilePath = args.length > 2 ? args[2] : StoreFeedExcelToXml.inFilePath;
		System.out.println("time:"+"15:30".lastIndexOf(":"));
		prepareAllTransitTimeScripts();
		
	}
	
	private static void testMessageFormat()
	{
		String notesTemplate = "Orderline number ({0}) - {1} ({2}) will be delayed from {3} to {4} not sure {2} may be {1}";
		String lineSpecificNote = MessageFormat.format( notesTemplate,"1", "nice belt", "tem00931","6437309", "35782578");
		System.out.println("lineSpecificNote:"+lineSpecificNote);
		String formattedContent = MessageFormat.format(MANAGE_NODE_TRANSFER_SCHEDULE_HR_TEMPLATE,"test", "hghs");
		System.out.println("raw content:"+MANAGE_NODE_TRANSFER_SCHEDULE_HR_TEMPLATE);
		System.out.println("Formatted content:"+formattedContent);
	}
	
	/**
	 * Loads the store feed through StoreFeedExcelToXml and keeps only stores whose isStoreRequired
	 * returns true, keyed by organization code; a later entry with the same code replaces an
	 * earlier one.
	 */
	private void initializeStores() throws FileNotFoundException, ParserConfigurationException, IOException
	{
		StoreFeedExcelToXml storeFeedUtil = new StoreFeedExcelToXml();
		List <StoreFeedExcelToXml.StoreData> stores = storeFeedUtil.readStoresFromFile(StoreFeedExcelToXml.inFilePath);
		for (StoreFeedExcelToXml.StoreData storeData : stores)
		{
			if (storeData.isStoreRequired())
			{
				activeStores.put(storeData.organizationCode, storeData);
			}
			
		}
		
		//Dummy data for Hub stores.
		StoreFeedExcelToXml.StoreData gb20HubData = storeFeedUtil.new StoreData();
		gb20HubData.organizationCode = "GB20";
		StoreFeedExcelToXml.StoreData us20HubData = storeFeedUtil.new StoreData();
		us20HubData.organizationCode = "US20";
		StoreFeedExcelToXml.StoreData cn20HubData = storeFeedUtil.new StoreData();
		cn20HubData.organizationCode = "CN20";
		StoreFeedExcelToXml.StoreData hrw1289Data = storeFeedUtil.new StoreData();
		hrw1289Data.organizationCode = "1289";
		
		// The four fixed codes are added as active keys with only organizationCode set, so
		// transfer and notification rows naming them pass the activeStores filter even when the
		// feed does not list them.
		activeStores.put(gb20HubData.organizationCode, gb20HubData);
		activeStores.put(us20HubData.organizationCode, us20HubData);
		activeStores.put(cn20HubData.organizationCode, cn20HubData);
		activeStores.put(hrw1289Data.organizationCode, hrw1289Data);
	}
	/**
	 * Runs the whole conversion. readStoresFromFile and initializeStores must both finish before
	 * the prepare calls, because the prepare methods filter against activeStores and fill the
	 * ignored lists that printIgnoredContent reports last.
	 */
	private static void prepareAllTransitTimeScripts() throws FileNotFoundException, ParserConfigurationException, IOException
	{
		PrepareTransitTimeScript storeFeedUtil = new PrepareTransitTimeScript();
		storeFeedUtil.readStoresFromFile(inFilePath);
		storeFeedUtil.initializeStores();
		System.out.println("storesNodeTransferSchedule::"+storeFeedUtil.storesNodeTransferSchedule);
		System.out.println("storesCarrierPickupSchedule::"+storeFeedUtil.storesCarrierPickupSchedule);
		System.out.println("storesBufferTime::"+storeFeedUtil.storesBufferTime);
		
		storeFeedUtil.prepareNodeNotificationTimeXML();
		storeFeedUtil.prepareTransferScheduleXML();
		storeFeedUtil.prepareCarrierScheduleXML();
		
		// The non-short-circuit &= means all four files are attempted even after an earlier write
		// fails; the flag stays true only if every write succeeded.
		boolean isWriteSuccess = writeXMLFile(storeFeedUtil.nodeNotificationTimeXML, nodeNotificationTimefileName);
		isWriteSuccess &= writeXMLFile(storeFeedUtil.orgRelationshipXML, transferRelationshipsFileName);
		isWriteSuccess &= writeXMLFile(storeFeedUtil.nodeTransferScheduleXML, nodeTransferScheduleFileName);
		isWriteSuccess &= writeXMLFile(storeFeedUtil.nodeCarrierPickupScheduleXML, nodeCarrierScheduleFileName);
		if (isWriteSuccess)
		{
			System.out.println("File Written in the Path :" + outFilePath + nodeNotificationTimefileName);
			System.out.println("File Written in the Path :" + outFilePath + transferRelationshipsFileName);
			System.out.println("File Written in the Path :" + outFilePath + nodeTransferScheduleFileName);
			System.out.println("File Written in the Path :" + outFilePath + nodeCarrierScheduleFileName);
		}
		else
		{
			System.out.println("File Write Error !!");
		}
		storeFeedUtil.printIgnoredContent();
		
		System.out.println();
	}
	
	/**
	 * Prints the rows left out by the prepare methods; for carrier schedules it prints the number
	 * of distinct SKUs of each ignored store rather than the rows themselves.
	 */
	private void printIgnoredContent()
	{
		System.out.println("Ignored Transfer Schedules count:"+ignoredTransferScheduleStores.size());
		for (StoreTransferScheduleData ignoredStore : ignoredTransferScheduleStores)
		{
			System.out.println("Transfer Schedule:"+ignoredStore);
		}
		System.out.println("Ignored Node Notification count:"+ignoredNodeNotificationStores.size());
		for (StoreTransitData ignoredStore : ignoredNodeNotificationStores)
		{
			System.out.println("Node Notification:"+ ignoredStore.organizationCode +"-"+ignoredStore.bufferTime);
		}
		System.out.println("Ignored Carrier Schedule stores count:"+ignoredCarrierScheduleStores.size());
		for (StoreTransitData ignoredStore : ignoredCarrierScheduleStores)
		{
			System.out.println("Carrier Schedule:"+ ignoredStore.organizationCode +"-"+ ignoredStore.nodeCarrierScheduleData.size());
		}
	}
	
	/**
	 * Reads a cell as text by forcing it to the string cell type, which changes the cell in the
	 * loaded workbook; a missing cell yields an empty string. The return type is Object but the
	 * value is always a String, so callers cast it.
	 */
	private static Object getData (Row row, int colIndex)
	{
		Cell cell = row.getCell(colIndex);
		String cellData = "";
		if (cell != null)
		{
			cell.setCellType(Cell.CELL_TYPE_STRING);
			cellData = cell.getStringCellValue();
		}
		return cellData;
	}
	/**
	 * Get data by rendering as original column type.
	 * This is necessary for time values which seem to be displayed as 15:3 15:15 15:1 when taken as String  type.
	 * @param row
	 * @param colIndex
	 * @return
	 */
	private static Object getDataAsOriginalColumnType (Row row, int colIndex)
	{
		// A missing cell yields an empty string, as in getData.
		Cell cell = row.getCell(colIndex);
		String cellData = "";
		if (cell != null)
		{
			System.out.println("Cell data type:"+cell.getCellType());
			System.out.println("cell:"+cell);
			// DataFormatter renders the value with the cell's own number format, so a time cell
			// comes back as displayed, for example 15:30, and appendSuffixForTime can then add
			// seconds; the printed lines do not affect the result.
			DataFormatter formatter = new DataFormatter();
			String formattedValue = formatter.formatCellValue(cell);
			System.out.println("formattedValue:"+formattedValue);
			cellData = formattedValue;
			
			System.out.println("cell:"+cell);
			System.out.println("cell style:"+cell.getCellStyle().getDataFormat());
			System.out.println("cell style:"+cell.getCellStyle().getDataFormatString());
			
		}
		return cellData;
	}
	/**
	 * Read the transfer schedule, carrier pickup schedule and buffer time sheets of the master data file.
	 * Only the extension is taken from the given path; the workbook is always opened from inFilePath.
	 * @param storesFilePath
	 * @throws ParserConfigurationException
	 * @throws FileNotFoundException
	 * @throws IOException
	 */
	private void readStoresFromFile (String storesFilePath) throws ParserConfigurationException, FileNotFoundException, IOException
	{
		// Only the extension decides the workbook class: xlsx, in any letter case, selects
		// XSSFWorkbook, and anything else, including no extension, selects HSSFWorkbook.
		String fileExtension = FilenameUtils.getExtension(storesFilePath);
		System.out.println("File Extension : "+ fileExtension);
		Iterator<Row> storeTransferScheduleRows = null, storeCarrierPickupScheduleRows = null, storeBufferTimeRows = null;
		// Both workbook constructors read the whole stream into memory, so the row iterators taken
		// here remain usable after the try block closes the stream. Sheets are taken by position
		// 0, 1 and 2, so a workbook with fewer than three sheets fails here.
		try (FileInputStream transitFileStream = new FileInputStream(new File(inFilePath)))
		{
			if (fileExtension.equalsIgnoreCase("xlsx"))
			{
				//XSSFWorkbook will be used for .xlsx file
				Workbook xssfWorkBook = new XSSFWorkbook(transitFileStream);
				Sheet storeTransferScheduleSheet = xssfWorkBook.getSheetAt(0);
				storeTransferScheduleRows = storeTransferScheduleSheet.rowIterator();
				Sheet storeCarrierPickupScheduleSheet = xssfWorkBook.getSheetAt(1);
				storeCarrierPickupScheduleRows = storeCarrierPickupScheduleSheet.rowIterator();
				Sheet storeBufferTimeSheet = xssfWorkBook.getSheetAt(2);
				storeBufferTimeRows = storeBufferTimeSheet.rowIterator();
			}
			else
			{
				//On the other hand, HSSFWorkBook is for older .xls file.
				Workbook hssfWorkBook = new HSSFWorkbook(transitFileStream);
				Sheet storeTransferScheduleSheet = hssfWorkBook.getSheetAt(0);
				storeTransferScheduleRows = storeTransferScheduleSheet.rowIterator();
				Sheet storeCarrierPickupScheduleSheet = hssfWorkBook.getSheetAt(1);
				storeCarrierPickupScheduleRows = storeCarrierPickupScheduleSheet.rowIterator();
				Sheet storeBufferTimeSheet = hssfWorkBook.getSheetAt(2);
				storeBufferTimeRows = storeBufferTimeSheet.rowIterator();
			}
		}
		
		// Sheet 0 has one header row, so rows from index 1 on are read. Column 0 is the from
		// store, 1 the destination, 2 the transit time, 3 to 9 the Monday to Sunday ship flags and
		// 12 the cut-off time.
		while(storeTransferScheduleRows.hasNext())
		{
			Row storeTransferScheduleRow = storeTransferScheduleRows.next();
			int rowNum = storeTransferScheduleRow.getRowNum();
			if (rowNum > 0)
			{
				// Forcing the string type turns a numeric store id cell such as 1289 into the text
				// 1289, so it can match the string keys in activeStores.
				String storeId =(String) getData(storeTransferScheduleRow, 0);
				System.out.println("rownum:"+rowNum+":"+storeId);
				if (!GeneralUtils.isValidString(storeId))
				{
					//Empty record. ignore that.
					continue;
				}
				// Get-or-create: all rows of one from-store share a single StoreTransitData in the
				// map.
				StoreTransitData storeData = storesNodeTransferSchedule.get(storeId);
				if (storeData == null)
				{
					storeData = new StoreTransitData();
					storesNodeTransferSchedule.put(storeId, storeData);
				}
				storeData.organizationCode = storeId;
				int toNodeColNum = 1;
				int transitHoursColNum = 2;
				int mondayShipColNum = 3;
				int tuesdayShipColNum = 4;
				int wednesdayShipColNum = 5;
				int thursdayShipColNum = 6;
				int fridayShipColNum = 7;
				int saturdayShipColNum = 8;
				int sundayShipColNum = 9;
				int cutOffTimeColNum = 12;
				
				StoreTransferScheduleData transferScheduleData = new StoreTransferScheduleData();
				transferScheduleData.fromNode = storeId;
				transferScheduleData.toNode = (String) getData(storeTransferScheduleRow, toNodeColNum);
				transferScheduleData.mondayShip = (String) getData(storeTransferScheduleRow, mondayShipColNum);
				transferScheduleData.tuesdayShip = (String) getData(storeTransferScheduleRow, tuesdayShipColNum);
				transferScheduleData.wednesdayShip = (String) getData(storeTransferScheduleRow, wednesdayShipColNum);
				transferScheduleData.thursdayShip = (String) getData(storeTransferScheduleRow, thursdayShipColNum);
				transferScheduleData.fridayShip = (String) getData(storeTransferScheduleRow, fridayShipColNum);
				transferScheduleData.saturdayShip = (String) getData(storeTransferScheduleRow, saturdayShipColNum);
				transferScheduleData.sundayShip = (String) getData(storeTransferScheduleRow, sundayShipColNum);
				// Must run after the seven ship flags are set: setTransitTime copies the rounded
				// transit time only into days whose flag is Y, so calling it earlier would leave
				// every per-day value at 0.
				transferScheduleData.setTransitTime((String) getData(storeTransferScheduleRow, transitHoursColNum));//This will internally set weekly day specific/active timings
				// The cut-off is read as displayed and then given seconds, so a cell shown as
				// 17:00 becomes 17:00:00.
				transferScheduleData.cutOffTime = appendSuffixForTime((String)getDataAsOriginalColumnType(storeTransferScheduleRow, cutOffTimeColNum));
				// A second row with the same destination for this store is dropped here, since
				// StoreTransferScheduleData equality uses only toNode; the first row is kept.
				storeData.addTransferSchedule(transferScheduleData);
				
			}
		}
		

		// Sheet 1 has two header rows, hence the rowNum > 1 check. Column 0 is the store, 15 the
		// delivery SKU and 16 to 22 the Monday to Sunday pickup times; the columns in between are
		// not read.
		while(storeCarrierPickupScheduleRows.hasNext())
		{
			Row storeCarrierPickupScheduleRow = storeCarrierPickupScheduleRows.next();
			int rowNum = storeCarrierPickupScheduleRow.getRowNum();
			if (rowNum > 1)
			{
				String storeId =(String) getData(storeCarrierPickupScheduleRow, 0);
				System.out.println("rownum:"+rowNum+":"+storeId);
				if (!GeneralUtils.isValidString(storeId))
				{
					//Empty record. ignore that.
					continue;
				}
				StoreTransitData storeData = storesCarrierPickupSchedule.get(storeId);
				if (storeData == null)
				{
					storeData = new StoreTransitData();
					storesCarrierPickupSchedule.put(storeId, storeData);
				}
				storeData.organizationCode = storeId;
				int deliverySKUColNum = 15, mondayCutOffColNum = 16, tuesdayCutOffColNum=17, wednesdayCutOffColNum=18, thursdayCutOffColNum=19, fridayCutOffColNum=20, saturdayCutOffColNum=21, sundayCutOffColNum=22;
				
				StoreCarrierScheduleData carrierPickupScheduleData = new StoreCarrierScheduleData();
				carrierPickupScheduleData.deliverySku = (String) getData(storeCarrierPickupScheduleRow, deliverySKUColNum);
				carrierPickupScheduleData.mondayCutoffTime = appendSuffixForTime((String)getDataAsOriginalColumnType(storeCarrierPickupScheduleRow, mondayCutOffColNum));
				carrierPickupScheduleData.tuesdayCutoffTime = appendSuffixForTime((String)getDataAsOriginalColumnType(storeCarrierPickupScheduleRow, tuesdayCutOffColNum));
				carrierPickupScheduleData.wednesdayCutoffTime = appendSuffixForTime((String)getDataAsOriginalColumnType(storeCarrierPickupScheduleRow, wednesdayCutOffColNum));
				carrierPickupScheduleData.thursdayCutoffTime = appendSuffixForTime((String)getDataAsOriginalColumnType(storeCarrierPickupScheduleRow, thursdayCutOffColNum));
				carrierPickupScheduleData.fridayCutoffTime = appendSuffixForTime((String)getDataAsOriginalColumnType(storeCarrierPickupScheduleRow, fridayCutOffColNum));
				carrierPickupScheduleData.saturdayCutoffTime = appendSuffixForTime((String)getDataAsOriginalColumnType(storeCarrierPickupScheduleRow, saturdayCutOffColNum));
				carrierPickupScheduleData.sundayCutoffTime = appendSuffixForTime((String)getDataAsOriginalColumnType(storeCarrierPickupScheduleRow, sundayCutOffColNum));
				// Rows repeating a delivery SKU for the same store are dropped, keeping the first.
				storeData.addNodeCarrierSchedule(carrierPickupScheduleData);
			}
		}
		
		// Sheet 2 has one header row; column 0 is the store and column 1 its buffer time.
		while(storeBufferTimeRows.hasNext())
		{
			Row storeBufferTimeRow = storeBufferTimeRows.next();
			int rowNumber = storeBufferTimeRow.getRowNum();
			if (rowNumber > 0)
			{
				String storeId =(String) getData(storeBufferTimeRow, 0);
				System.out.println("rownum:"+rowNumber+":"+storeId);
				if (!GeneralUtils.isValidString(storeId))
				{
					//Empty record. ignore that.
					continue;
				}
				StoreTransitData storeData = new StoreTransitData();
				storeData.organizationCode = storeId;
				storeData.bufferTime = (String) getData(storeBufferTimeRow, 1);
				// contains compares only organization codes, so a second row for a store is
				// skipped even when its buffer time differs, and the first row's value is kept.
				if (storesBufferTime.contains(storeData))
				{
					System.out.println("Ignoring Row number:"+rowNumber+" as it appears to be a duplicate."+storeData);
					continue;
				}
				storesBufferTime.add(storeData);
			}
		}
		
	}
	/** Appends ":00" when the last colon, if any, is at or before index 2,
	 *  so "16" becomes "16:00" and "16:00" becomes "16:00:00".
	 * @param sourceTime
	 * @return
	 */
	private String appendSuffixForTime(String sourceTime)
	{
		// Input that fails isValidString is returned as is. Otherwise lastIndexOf gives -1 when
		// there is no colon, so 1600 becomes 1600:00, while 9:30:00 has its last colon at index 4
		// and is left unchanged.
		String formattedTime = sourceTime;
		if (GeneralUtils.isValidString(sourceTime) && sourceTime.lastIndexOf(":") <= 2)
		{
			formattedTime += ":00";
		}
		return formattedTime;
	}
	
	/**
	 * Prepare Node Notification XML based on the buffer time data of active stores.
	 */
	private void prepareNodeNotificationTimeXML()
	{
		// All stores' elements are collected under one MultiApi root; each store's filled template
		// is parsed into its own document and its root copied into this one.
		Document storeFeedMultiAPIDoc = GeneralUtils.createDocument("MultiApi");
		Element storeFeedMultiAPIElement = storeFeedMultiAPIDoc.getDocumentElement();
		Set<StoreTransitData> stores = storesBufferTime;
		// Iteration follows HashSet order, so the order of API elements in the output need not
		// match the sheet order.
		for (StoreTransitData storeData : stores)
		{
			//Create XML only if buffer time is set.
			if (GeneralUtils.isValidString(storeData.bufferTime))
			{
				String storeID = storeData.organizationCode;
				// Rows with a blank buffer time are skipped without being recorded, whereas rows
				// for inactive stores go to the ignored list.
				if (!activeStores.containsKey(storeID))
				{
					ignoredNodeNotificationStores.add(storeData);
					continue;
				}
				// getBufferTime rounds up, so a sheet value of 2.5 is written as
				// MinNotificationTime='3'.
				String storeFeedXML = String.format(STORE_BUFFER_TIME_TEMPLATE, storeData.organizationCode, storeData.getBufferTime());
				Document storeFeedXMLDoc =  GeneralUtils.convertToDocument(storeFeedXML);
				Element storeFeedXMLElement = storeFeedXMLDoc.getDocumentElement();
			    Node storeFeedXMLElementImported = storeFeedMultiAPIDoc.importNode(storeFeedXMLElement, true);//import needed for appending this element to a different doc.
				storeFeedMultiAPIElement.appendChild(storeFeedXMLElementImported);
			}
		}
		// Serialized once after the loop, so the field is set even when no store qualifies.
		nodeNotificationTimeXML = GeneralUtils.convertDocToString(storeFeedMultiAPIDoc);
	}
	
	/**
	 * Prepare XML based on the Input stores data. This XML preparation produces 2 docs:
	 * org relationships and node transfer schedules.
	 */
	private void prepareTransferScheduleXML()
	{
		// Two parallel MultiApi documents are built in the same loop, so every accepted transfer
		// row adds exactly one relationship element and one schedule element, and a rejected row
		// adds neither.
		Document orgRelationshipMultiAPIDoc = GeneralUtils.createDocument("MultiApi");
		Element orgrelationshipMultiAPIElement = orgRelationshipMultiAPIDoc.getDocumentElement();
		
		Document nodeTransferScheduleMultiAPIDoc = GeneralUtils.createDocument("MultiApi");
		Element nodeTransferScheduleMultiAPIElement = nodeTransferScheduleMultiAPIDoc.getDocumentElement();
		Set<String> stores = storesNodeTransferSchedule.keySet();
		for (String store : stores)
		{
			StoreTransitData storeData = storesNodeTransferSchedule.get(store);
			Set<StoreTransferScheduleData> transfersScheduleData = storeData.nodeTransferScheduleData;
			// A store with no schedules contributes nothing and is not recorded as ignored.
			if (transfersScheduleData == null || transfersScheduleData.isEmpty())
			{
				continue;
			}
			Iterator iterator = transfersScheduleData.iterator();
			while (iterator.hasNext())
			{
				StoreTransferScheduleData storeTransferScheduleData = (StoreTransferScheduleData) iterator.next();
				// Both ends must be active stores; the fixed codes added in initializeStores let
				// rows pointing at those codes through.
				if (!activeStores.containsKey(storeData.organizationCode) || !activeStores.containsKey(storeTransferScheduleData.toNode))
				{
					ignoredTransferScheduleStores.add(storeTransferScheduleData);
					continue;
				}
				//Create org relationship XML
				String nodeRelationshipXML = String.format(MANAGE_ORG_RELATIONSHIP_TEMPLATE, storeData.organizationCode, storeTransferScheduleData.toNode);
				Document orgRelationshipXMLDoc =  GeneralUtils.convertToDocument(nodeRelationshipXML);
				Element orgRelationshipXMLElement = orgRelationshipXMLDoc.getDocumentElement();
				Node orgrelationshipXMLElementImported = orgRelationshipMultiAPIDoc.importNode(orgRelationshipXMLElement, true);//import needed for appending this element to a different doc.
				
				orgrelationshipMultiAPIElement.appendChild(orgrelationshipXMLElementImported);
				
				// Uses the HR template for every row. Example: a row with transit 1.5 and ship
				// flags Y only on Monday and Friday gives DefaultTransitTime 2, MondayTransitTime
				// and FridayTransitTime 2, and 0 on the other five days.
				String nodeTransferScheduleXML = MessageFormat.format(MANAGE_NODE_TRANSFER_SCHEDULE_HR_TEMPLATE, storeData.organizationCode, storeTransferScheduleData.toNode, storeTransferScheduleData.transitDaysOrHours, storeTransferScheduleData.mondayShip, storeTransferScheduleData.tuesdayShip, storeTransferScheduleData.wednesdayShip, storeTransferScheduleData.thursdayShip, storeTransferScheduleData.fridayShip, storeTransferScheduleData.saturdayShip, storeTransferScheduleData.sundayShip,  storeTransferScheduleData.cutOffTime, storeTransferScheduleData.mondayTransitTime, storeTransferScheduleData.tuesdayTransitTime, storeTransferScheduleData.wednesdayTransitTime, storeTransferScheduleData.thursdayTransitTime, storeTransferScheduleData.fridayTransitTime, storeTransferScheduleData.saturdayTransitTime, storeTransferScheduleData.sundayTransitTime);//so that arguments {0} will be at correct numbered place holders.
				Document nodeTransferScheduleXMLDoc =  GeneralUtils.convertToDocument(nodeTransferScheduleXML);
				Element nodeTransferScheduleXMLElement = nodeTransferScheduleXMLDoc.getDocumentElement();
				Node nodeTransferScheduleXMLElementImported = nodeTransferScheduleMultiAPIDoc.importNode(nodeTransferScheduleXMLElement, true);//import needed for appending this element to a different doc.
				
				nodeTransferScheduleMultiAPIElement.appendChild(nodeTransferScheduleXMLElementImported);			  
			}
			
		}
		orgRelationshipXML = GeneralUtils.convertDocToString(orgRelationshipMultiAPIDoc);
		nodeTransferScheduleXML = GeneralUtils.convertDocToString(nodeTransferScheduleMultiAPIDoc);
		
	}
	
	/**
	 * Prepare XML based on the Input carrier pickup data. This XML preparation should have 1 doc
	 */
	private void prepareCarrierScheduleXML()
	{
		
		// One API element per active store, holding all of that store's SKU fragments.
		Document nodeCarrierPickupScheduleMultiAPIDoc = GeneralUtils.createDocument("MultiApi");
		Element nodeCarrierPickupScheduleMultiAPIElement = nodeCarrierPickupScheduleMultiAPIDoc.getDocumentElement();
		Set<String> stores = storesCarrierPickupSchedule.keySet();
		for (String store : stores)
		{
			StoreTransitData storeData = storesCarrierPickupSchedule.get(store);
			// The active check comes before the empty check, so an inactive store is recorded as
			// ignored whether or not it has pickup rows.
			if (!activeStores.containsKey(storeData.organizationCode))
			{
				ignoredCarrierScheduleStores.add(storeData);
				continue;
			}
			Set<StoreCarrierScheduleData> carrierPickupScheduleData = storeData.nodeCarrierScheduleData;
			if (carrierPickupScheduleData == null || carrierPickupScheduleData.isEmpty())
			{
				continue;
			}
			// Fragments are concatenated as text and parsed only once, inside the holder template.
			StringBuilder nodeCarrierPickupSchedules = new StringBuilder();
			Iterator iterator = carrierPickupScheduleData.iterator();
			while (iterator.hasNext())
			{
				StoreCarrierScheduleData storeCarrierPickupData = (StoreCarrierScheduleData) iterator.next();
			  
				//Create carrier pickup schedule fragment
				String nodeCarrierPickupScheduleFragment = String.format(MANAGE_ORG_CARRIER_PICKUP_SCHEDULE_FRAGMENT, storeCarrierPickupData.deliverySku, storeCarrierPickupData.mondayCutoffTime, storeCarrierPickupData.tuesdayCutoffTime, storeCarrierPickupData.wednesdayCutoffTime, storeCarrierPickupData.thursdayCutoffTime, storeCarrierPickupData.fridayCutoffTime, storeCarrierPickupData.saturdayCutoffTime, storeCarrierPickupData.sundayCutoffTime);
				nodeCarrierPickupSchedules.append(nodeCarrierPickupScheduleFragment);
			}
			String nodeCarrierPickupScheduleXML = String.format(MANAGE_ORG_CARRIER_PICKUP_SCHEDULE_HOLDER_TEMPLATE, storeData.organizationCode, nodeCarrierPickupSchedules.toString());
			Document nodeCarrierPickupScheduleXMLDoc =  GeneralUtils.convertToDocument(nodeCarrierPickupScheduleXML);
			Element nodeCarrierPickupScheduleXMLElement = nodeCarrierPickupScheduleXMLDoc.getDocumentElement();
			Node nodeCarrierPickupScheduleXMLElementImported = nodeCarrierPickupScheduleMultiAPIDoc.importNode(nodeCarrierPickupScheduleXMLElement, true);//import needed for appending this element to a different doc.
			
			nodeCarrierPickupScheduleMultiAPIElement.appendChild(nodeCarrierPickupScheduleXMLElementImported);			  
			
			
		}
		nodeCarrierPickupScheduleXML = GeneralUtils.convertDocToString(nodeCarrierPickupScheduleMultiAPIDoc);
		
	}
	
	/**
	 * Writes outDoc to outFilePath joined with fileName, replacing any existing file. On
	 * IOException it prints the stack trace and returns false instead of throwing, so the caller
	 * can combine the results.
	 */
	public static boolean writeXMLFile(String outDoc, String fileName)
	{
		boolean flag = true;
		File messagesFile = new File(outFilePath + fileName);
		try {
			FileUtils.writeStringToFile(messagesFile, outDoc);
		} catch (IOException e) {
			flag = false;
			e.printStackTrace();
		}
		return flag;
	}
	
	/**
	 * Contains data about each Store. In case of Excel, this is data specific to each row.
	 * It won't cover all the data specific to Store.
	 */
	public class StoreTransitData
	{
		/**
		 * Set from column 0 of whichever sheet created this object; equals and hashCode use only
		 * this field.
		 */
		String organizationCode;
		/**
		 * Raw buffer time text from sheet 2; stays null for objects made from the other sheets.
		 */
		String bufferTime;
		/**
		 * Per-store sets whose uniqueness comes from the element classes' equals: by destination
		 * node and by delivery SKU respectively.
		 */
		Set<StoreTransferScheduleData> nodeTransferScheduleData = new HashSet<StoreTransferScheduleData>();
		Set<StoreCarrierScheduleData> nodeCarrierScheduleData = new HashSet<StoreCarrierScheduleData>();
		
		/**
		 * Don't add duplicate values to the set.
		 * @param transferSchedule
		 */
		void addTransferSchedule(StoreTransferScheduleData transferSchedule)
		{
			// Null is ignored; contains relies on StoreTransferScheduleData equality, which
			// compares the destination node only.
			if (transferSchedule != null)
			{
				if (nodeTransferScheduleData.contains(transferSchedule))
				{
					System.out.println("Transfer schedule already exists for the combination "+organizationCode+"-"+transferSchedule.toNode+". so ignoring the transfer schedule data"+transferSchedule);
				}
				else
				{
					nodeTransferScheduleData.add(transferSchedule);
				}
			}
		}
		
		/**
		 * Same rule as addTransferSchedule, with duplicates decided by delivery SKU.
		 */
		void addNodeCarrierSchedule(StoreCarrierScheduleData nodeCarrierSchedule)
		{
			if (nodeCarrierSchedule != null)
			{
				if (nodeCarrierScheduleData.contains(nodeCarrierSchedule))
				{
					System.out.println("carrier Pickup schedule already exists for the combination "+organizationCode+"-"+nodeCarrierSchedule.deliverySku+". so ignoring the carrier schedule data"+nodeCarrierSchedule);
				}
				else
				{
					nodeCarrierScheduleData.add(nodeCarrierSchedule);
				}
			}
		}
		
		
		/**
		 * First convert to float; then round it to the next int value.
		 * because Node Notification script expects buffer time only in integer format.
		 * If the value seems to be set in float, then round of it to next full hr/day and return it
		 * @return
		 */
		int getBufferTime()
		{
			// Works as a ceiling of the parsed value: 0.25 becomes 1 and 4.0 stays 4.
			float bufferTimeFloat = GeneralUtils.convertToFloat(bufferTime);
			int bufferTimeInt = (int)bufferTimeFloat;
			if (bufferTimeFloat > bufferTimeInt)
			{
				bufferTimeInt += 1;
				System.out.println("Buffer Time seems to be set in float "+ bufferTime+" for the store "+this.organizationCode +"; so rounding off to next full number");
			}
			return bufferTimeInt;
		}
		/**
		 * Equality uses only organizationCode, which lets storesBufferTime reject a second row for
		 * the same store.
		 */
		@Override
		public boolean equals (Object anotherData)
		{
			StoreTransitData anotherNodeData = (StoreTransitData) anotherData;
			return this.organizationCode.equals(anotherNodeData.organizationCode);
		}
		
		/**
		 * Consistent with equals; a null code hashes to 0.
		 */
		@Override
		public int hashCode() {
			return this.organizationCode == null ? 0 : this.organizationCode.hashCode();
		}
		
		@Override
		public String toString()
		{
			StringBuilder data = new StringBuilder();
			data.append(this.organizationCode).append("-").append(this.bufferTime);
			data.append("TransferSchedule").append(this.nodeTransferScheduleData);
			data.append("CarrierSchedule").append(this.nodeCarrierScheduleData);
			return data.toString();
		}
		
	}
	
	/**
	 * Contains data about FROM to TO node relationship / node to node transfer schedule.
	 */
	public class StoreTransferScheduleData
	{
		/**
		 * Rounded-up transit time for this pair, written as DefaultTransitTime.
		 */
		int transitDaysOrHours;
		String fromNode;
		String toNode;
		/**
		 * Ship flags as read from the sheet; only Y, in any letter case, counts as a shipping day.
		 */
		String mondayShip;
		String tuesdayShip;
		String wednesdayShip;
		String thursdayShip;
		String fridayShip;
		String saturdayShip;
		String sundayShip;
		/**
		 * Per-day transit times derived by setTransitTime: the rounded transit time on shipping
		 * days and 0 otherwise.
		 */
		int mondayTransitTime;
		int tuesdayTransitTime;
		int wednesdayTransitTime;
		int thursdayTransitTime;
		int fridayTransitTime;
		int saturdayTransitTime;
		int sundayTransitTime;
		/**
		 * Single cut-off time applied to all seven days of the schedule.
		 */
		String cutOffTime;
		/**
		 * First convert to float; then round it to the next int value.
		 * because nodetransferschedule script expects transit time only in integer format.
		 * If the value seems to be set in float, then round of it to next full hr/day and return it
		 * @param transitTime
		 */
		public void setTransitTime(String transitTime)
		{
			// Example: 2.2 becomes 3 and 2 stays 2, and the per-day values below are recomputed
			// from the current ship flags on every call.
			float transitTimeFloat = GeneralUtils.convertToFloat(transitTime);
			int transitTimeInt = (int)transitTimeFloat;
			if (transitTimeFloat > transitTimeInt)
			{
				transitTimeInt += 1;
			}
			this.transitDaysOrHours = transitTimeInt;
			
			this.mondayTransitTime = isActiveTransitDay(this.mondayShip)?transitDaysOrHours:0;
			this.tuesdayTransitTime = isActiveTransitDay(this.tuesdayShip)?transitDaysOrHours:0;
			this.wednesdayTransitTime = isActiveTransitDay(this.wednesdayShip)?transitDaysOrHours:0;
			this.thursdayTransitTime = isActiveTransitDay(this.thursdayShip)?transitDaysOrHours:0;
			this.fridayTransitTime = isActiveTransitDay(this.fridayShip)?transitDaysOrHours:0;
			this.saturdayTransitTime = isActiveTransitDay(this.saturdayShip)?transitDaysOrHours:0;
			this.sundayTransitTime = isActiveTransitDay(this.sundayShip)?transitDaysOrHours:0;
		}
		
		/**
		 * Case-insensitive match on Y; null, empty or any other text counts as not shipping.
		 */
		private boolean isActiveTransitDay(String shipAllowed)
		{
			return "Y".equalsIgnoreCase(shipAllowed);
		}
		
		/**
		 * Equality and hash use only toNode, and each set holds the rows of a single from-store,
		 * so one destination appears at most once per store.
		 */
		@Override
		public boolean equals (Object anotherData)
		{
			StoreTransferScheduleData anothernodeSchedule = (StoreTransferScheduleData) anotherData;
			return this.toNode.equals(anothernodeSchedule.toNode);
		}
		
		@Override
		public int hashCode() {
			return this.toNode.hashCode();
		}
		@Override
		public String toString()
		{
			StringBuilder data = new StringBuilder();
			data.append(this.fromNode).append("-").append(this.toNode).append("-").append(this.transitDaysOrHours);
			return data.toString();
		}
		
	}
	
	/**
	 * Contains carrier pickup schedule data of a node for one delivery SKU.
	 */
	public class StoreCarrierScheduleData
	{
		/**
		 * Pickup rows are unique per delivery SKU within a store; equals and hashCode use only
		 * this field.
		 */
		String deliverySku;
		/**
		 * Pickup times after appendSuffixForTime, copied into the fragment in Monday to Sunday
		 * order.
		 */
		String mondayCutoffTime;
		String tuesdayCutoffTime;
		String wednesdayCutoffTime;
		String thursdayCutoffTime;
		String fridayCutoffTime;
		String saturdayCutoffTime;
		String sundayCutoffTime;
		
		@Override
		public boolean equals (Object anotherData)
		{
			StoreCarrierScheduleData anothernodeSchedule = (StoreCarrierScheduleData) anotherData;
			return this.deliverySku.equals(anothernodeSchedule.deliverySku);
		}
		@Override
		public String toString()
		{
			StringBuilder data = new StringBuilder();
			data.append(this.deliverySku).append("-").append(this.mondayCutoffTime);
			return data.toString();
		}
		
		@Override
		public int hashCode() {
			return this.deliverySku.hashCode();
		}
	}
	
}
