/*
 * Reads a site list from the first sheet of an Excel workbook and turns it into eight text files,
 * each holding one MultiApi XML document whose children are API calls built from the string
 * templates below. main reads the rows once into StoreData objects, then hands that same list to
 * each prepare method, which formats a template per selected store (or per countryMap entry),
 * parses the text into a DOM fragment through GeneralUtils and imports it under a fresh MultiApi
 * root. The constructor fills the static countryMap and additionalValidStores, so an instance must
 * exist before any prepare method runs. The store feed and teams select stores by the row's
 * required flag alone; resource pools and calendars also take additionalValidStores, and
 * writeXMLFile saves every result under outFilePath.
 */
package com.zenvenia.om.test;

import com.zenvenia.om.common.GeneralUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * All paths and lookup tables are static, so the values main sets from its arguments are the ones
 * writeXMLFile reads later.
 */
public class StoreFeedExcelToXml {

    /**
     * Default input workbook; main replaces it with the first argument when given, and its
     * extension decides which POI parser readStoresFromFile uses.
     */
    public static String inFilePath = "D:\\Projects\\Acme\\MasterDataSetup\\PROD\\EMEIAGoLive\\PR1 Full Site List v0.5.xlsx";
    /**
     * Output directory prefix that must end in a separator, because writeXMLFile appends the bare
     * file name directly to it.
     */
    public static String outFilePath = "D:\\Projects\\Acme\\MasterDataSetup\\PROD\\EMEIAGoLive\\temp\\";
    /**
     * Each output name pairs with one prepare method in main; the files are named .txt but hold
     * the serialized MultiApi XML.
     */
    public static final String storesFileName = "store_feed.txt";
    public static final String parentOrgFileName = "parent_organization.txt";
    public static final String teamsFileName = "team_feed.txt";

    /**
     * Ship and pick pools each get two files, one creating the pool and one setting its capacity,
     * written in that order by main.
     */
    public static final String shipResourcePoolFileName="resource_pool_ship.txt";
    public static final String shipResourcePoolCapacityFileName="resource_pool_ship_capacity.txt";
    public static final String pickResourcePoolFileName="resource_pool_pick.txt";
    public static final String pickResourcePoolCapacityFileName="resource_pool_pick_capacity.txt";
    public static final String storeCalendarFeedFileName="store_calendar_feed.txt";

    
    public static final String COUNTRY_CODE_US = "US";

    public static final String US_STORE_LOCALE = "en_US_UTC";
    /**
     * Fallback locale that prepareStoreFeedXML applies to any required store whose row gives no
     * usable locale.
     */
    public static final String ROW_STORE_LOCALE = "en_GB_UTC";

    
    /**
     * Takes twenty values in this order: code, name, parent, locale, then first name, address,
     * city, country, state and postal code for the corporate address, the same six again for
     * billing plus latitude and longitude, then the code twice more for ShipNode and
     * OrganizationKey. Attributes are quoted with apostrophes, which is why readStoresFromFile
     * escapes the free-text fields.
     */
    public static final String STORE_FEED_TEMPLATE = "<API FlowName='ProcessStoreFeed'><Input><Organization OrganizationCode='%s' OrganizationName='%s' ParentOrganizationCode='%s' CapacityOrganizationCode='Zenvenia' CatalogOrganizationCode='Zenvenia' InventoryOrganizationCode='Zenvenia' IsNode='Y' LocaleCode='%s' OwnerOrganizationCode='Zenvenia' PrimaryEnterpriseKey='Zenvenia' StoreConfigOrganizationCode='Zenvenia'><CorporatePersonInfo FirstName='%s' AddressLine1='%s' AddressLine2='' AddressLine3='' AddressLine4='' AddressLine5='' AddressLine6='' City='%s' Country='%s' State='%s' ZipCode='%s'  /><BillingPersonInfo FirstName='%s' AddressLine1='%s' AddressLine2='' AddressLine3='' AddressLine4='' AddressLine5='' AddressLine6='' City='%s' Company='' Country='%s' State='%s' ZipCode='%s' Latitude='%s' Longitude='%s'/><Node ProcureToShipAllowed='Y' ShipNode='%s' /><OrgRoleList><OrgRole OrganizationKey='%s' RoleKey='NODE'/></OrgRoleList><EnterpriseOrgList><OrgEnterprise EnterpriseOrganizationKey='Zenvenia'/></EnterpriseOrgList></Organization></Input></API>";
    /**
     * Takes eight values: the country code for OrganizationCode and PrimaryEnterpriseKey, the
     * country name, the region as parent, then the code four more times for both address countries
     * and both OrgRole keys.
     */
    public static final String PARENT_ORG_TEMPLATE = "<API Name='manageOrganizationHierarchy'><Input><Organization LocaleCode='en_US_UTC' OrganizationCode='%s' PrimaryEnterpriseKey='%s' OrganizationName='%s' ParentOrganizationCode='%s' OwnerOrganizationCode='Zenvenia' CapacityOrganizationCode='Zenvenia' CatalogOrganizationCode='Zenvenia' InventoryOrganizationCode='Zenvenia' StoreConfigOrganizationCode='Zenvenia'><CorporatePersonInfo Country='%s' AddressLine1='' AddressLine2='' AddressLine3='' AddressLine4='' AddressLine5='' AddressLine6='' City='' State='' ZipCode=''  /><BillingPersonInfo Country='%s' AddressLine1='' AddressLine2='' AddressLine3='' AddressLine4='' AddressLine5='' AddressLine6='' City='' Company='' State='' ZipCode='' Latitude='' Longitude=''/><OrgRoleList><OrgRole OrganizationKey='%s' RoleKey='ENTERPRISE'/><OrgRole OrganizationKey='%s' RoleKey='SELLER'/></OrgRoleList><EnterpriseOrgList><OrgEnterprise EnterpriseOrganizationKey='Zenvenia'/></EnterpriseOrgList></Organization></Input></API>";
    /**
     * Takes the country code and the country name; TeamNodesList is left empty so
     * prepareTeamFeedXML can append TeamNodes children after parsing.
     */
    public static final String TEAM_INPUT_TEMPLATE = "<API Name='manageTeam'><Input><Team TeamId='BRB_%s' Description='Zenvenia %s' DocumentTypeAccessMode='01' EnterpriseAccessMode='01' OrganizationCode='DEFAULT' ParentTeamKey='' ShipNodeAccessMode='03' ><TeamEnterpriseList><TeamEnterprise EnterpriseOrgCode='DEFAULT' /></TeamEnterpriseList><TeamNodesList/></Team></Input></API>";

    // ResourcePool - >ResourcePoolID->NODE_SHP_RP_INV
    public static final String SHIP_RESOURCE_POOL_FEED_TEMPLATE = "<API FlowName='ProcessResourcePoolCreationFeed'><Input><ResourcePool ResourcePoolId='%s_SHP_RP_INV' Node='%s' ResourcePoolDescription='%s %s Ship Resource Pool for Inventory Capacity' Purpose='INVENTORY'  CapacityOrganizationCode='Zenvenia' CapacityUnitOfMeasure='UNIT' ItemGroupCode='PROD' ServiceSlotGroupId=''><ResourcePoolAttributeList><ResourcePoolAttribute DeliveryMethod='SHP'/></ResourcePoolAttributeList></ResourcePool></Input></API>";
    /**
     * The first two values are the store code for the pool id and node; the remaining seven are
     * the per-day capacities, which the ship capacity method fills with one shared value.
     */
    public static final String SHIP_RESOURCE_POOL_CAPACITY_FEED_TEMPLATE = "<API Name='changeResourcePool'><Input><ResourcePool ResourcePoolId='%s_SHP_RP_INV' Node='%s' CapacityOrganizationCode='Zenvenia'><EffectiveDateRanges><EffectiveDateRange EffectiveStartDate='2017-01-01' EffectiveEndDate='2099-12-31' ><CapacitiesPerSlot><CapacityPerSlot MondayCapacity='%s' TuesdayCapacity='%s' WednesdayCapacity='%s' ThursdayCapacity='%s' FridayCapacity='%s' SaturdayCapacity='%s' SundayCapacity='%s' /></CapacitiesPerSlot></EffectiveDateRange></EffectiveDateRanges></ResourcePool></Input></API>";
    /**
     * Takes the code for the pool id, the code for the node, then code and name for the
     * description, the same four-value order as the ship creation template.
     */
    public static final String PICK_RESOURCE_POOL_FEED_TEMPLATE = "<API FlowName='ProcessResourcePoolCreationFeed'><Input><ResourcePool ResourcePoolId='%s_PICK_RP_INV' Node='%s' ResourcePoolDescription='%s %s Pick Resource Pool for Inventory Capacity' CapacityOrganizationCode='Zenvenia' CapacityUnitOfMeasure='UNIT' ItemGroupCode='PROD' Purpose='INVENTORY' ServiceSlotGroupId=''><ResourcePoolAttributeList><ResourcePoolAttribute DeliveryMethod='PICK'/></ResourcePoolAttributeList></ResourcePool></Input></API>";
    /**
     * Only the two store-code placeholders are open; the seven day capacities are fixed in the
     * text, so spreadsheet capacity never reaches pick pools.
     */
    public static final String PICK_RESOURCE_POOL_CAPACITY_FEED_TEMPLATE = "<API Name='changeResourcePool'><Input><ResourcePool ResourcePoolId='%s_PICK_RP_INV' Node='%s' CapacityOrganizationCode='Zenvenia'><EffectiveDateRanges><EffectiveDateRange EffectiveStartDate='2017-01-01' EffectiveEndDate='2099-12-31' ><CapacitiesPerSlot><CapacityPerSlot MondayCapacity='9999' TuesdayCapacity='9999' WednesdayCapacity='9999' ThursdayCapacity='9999' FridayCapacity='9999' SaturdayCapacity='9999' SundayCapacity='9999' /></CapacitiesPerSlot></EffectiveDateRange></EffectiveDateRanges></ResourcePool></Input></API>";
    
    
    
    /**
     * Takes the organization code followed by the seven working-day values from Monday to Sunday,
     * exactly as read from the sheet.
     */
    public static final String STORE_CALENDAR_FEED_TEMPLATE="<API FlowName='ProcessStoreCalendarFeed'><Input><Calendar OrganizationCode='%s'><EffectivePeriods><EffectivePeriod><Shifts><Shift MondayValid='%s' TuesdayValid='%s' WednesdayValid='%s' ThursdayValid='%s' FridayValid='%s'  SaturdayValid='%s' SundayValid='%s' /></Shifts></EffectivePeriod></EffectivePeriods></Calendar></Input></API>";
    
    /**
     * Keyed by two-letter country code; each entry yields one parent organization and one team.
     * Being a HashMap, countries come out in hash order, not in the order they are put.
     */
    public static final Map<String, CountryData> countryMap = new HashMap<>();
    /**
     * Matched with String equals against organizationCode, so the sheet's site text must equal
     * these codes exactly, surrounding spaces included.
     */
    public static final List<String> additionalValidStores = new ArrayList<>();
    
    /**
     * Fills the shared static collections that the prepare methods read; CountryData is an inner
     * class, so its instances need this enclosing object to be created.
     */
    public StoreFeedExcelToXml() {
    	countryMap.put("AE", new CountryData("AE", "United Arab Emirates", "EMEIA"));
    	countryMap.put("AT", new CountryData("AT", "Austria", "EMEIA"));
    	countryMap.put("AU", new CountryData("AU", "Australia", "EMEIA"));
    	countryMap.put("BE", new CountryData("BE", "Belgium", "EMEIA"));
    	countryMap.put("CH", new CountryData("CH", "Switzerland", "EMEIA"));
    	// The third argument is the region, which prepareParentOrgPartcModel sets as the country
    	// organization's parent, so CN ends up under APAC.
    	countryMap.put("CN", new CountryData("CN", "China", "APAC"));
    	countryMap.put("CZ", new CountryData("CZ", "Czech Republic", "EMEIA"));
    	countryMap.put("DE", new CountryData("DE", "Germany", "EMEIA"));
    	countryMap.put("ES", new CountryData("ES", "Spain", "EMEIA"));
    	countryMap.put("FR", new CountryData("FR", "France", "EMEIA"));
    	countryMap.put("GB", new CountryData("GB", "Great Britain", "EMEIA"));
    	countryMap.put("HK", new CountryData("HK", "Hongkong", "APAC"));
    	countryMap.put("HU", new CountryData("HU", "Hungary", "EMEIA"));
    	countryMap.put("IT", new CountryData("IT", "Italy", "EMEIA"));
    	countryMap.put("JP", new CountryData("JP", "Japan", "APAC"));
    	countryMap.put("KR", new CountryData("KR", "Korea", "APAC"));
    	countryMap.put("KW", new CountryData("KW", "Kuwait", "EMEIA"));
    	countryMap.put("MO", new CountryData("MO", "Macau", "EMEIA"));
    	countryMap.put("MY", new CountryData("MY", "Malaysia", "APAC"));
    	countryMap.put("NL", new CountryData("NL", "Neterlands", "EMEIA"));
    	countryMap.put("QA", new CountryData("QA", "Qatar", "EMEIA"));
    	countryMap.put("SG", new CountryData("SG", "Singapore", "APAC"));
    	countryMap.put("TW", new CountryData("TW", "Taiwan", "APAC"));
    	// The only entry whose region is Americas; every other entry here uses EMEIA or APAC.
    	countryMap.put("US", new CountryData("US", "United States of America", "Americas"));
    	
    	// additional countries
    	countryMap.put("BH", new CountryData("BH", "Bahrain", "EMEIA"));
    	countryMap.put("CA", new CountryData("CA", "Canada", "EMEIA"));
    	countryMap.put("IE", new CountryData("IE", "Ireland", "EMEIA"));
    	countryMap.put("MX", new CountryData("MX", "Mexico", "EMEIA"));
    	countryMap.put("PT", new CountryData("PT", "Portugal", "EMEIA"));
    	countryMap.put("RU", new CountryData("RU", "Russia", "EMEIA"));
    	countryMap.put("SA", new CountryData("SA", "Saudi Arabia", "EMEIA"));
    	countryMap.put("TH", new CountryData("TH", "Thailand", "EMEIA"));
    	
    	// stores that get resource pools and calendars even when not marked as required
    	additionalValidStores.add("1009");
    	additionalValidStores.add("1010");
    	additionalValidStores.add("1255");
    	additionalValidStores.add("1289");
    	
    }

    /**
     * Runs the whole conversion: read rows, build each feed from the same store list, write each
     * file, then report once.
     */
    public static void main(String[] args) throws ParserConfigurationException, FileNotFoundException, IOException, TransformerException {
        // An optional first argument replaces the input workbook path.
        inFilePath = args.length > 0 ? args[0] : inFilePath;
        // An optional second argument is taken as a directory, and the separator is added so
        // writeXMLFile can concatenate a file name onto it.
        outFilePath = args.length > 1 ? args[1] + File.separator : outFilePath;
        // Creating the instance fills countryMap and additionalValidStores, which every prepare
        // call below relies on.
        StoreFeedExcelToXml storeFeedUtil = new StoreFeedExcelToXml();
        // Read stores from Excel file
        List<StoreData> stores = storeFeedUtil.readStoresFromFile(inFilePath);
        // Prepare respective XMLs
        String storesXML = storeFeedUtil.prepareStoreFeedXML(stores);
        // isWriteSuccess stays false once any write fails, so the success message prints only
        // when every file was written. A failure also shows as a stack trace.
        boolean isWriteSuccess = writeXMLFile(storesXML, storesFileName);
      
        // The parent organization feed comes from countryMap alone and does not look at the
        // spreadsheet rows.
        String orgParentXML = storeFeedUtil.prepareParentOrgPartcModel();
        // The compound &= always evaluates its right side, so each later file is still written
        // after an earlier write fails.
        isWriteSuccess &= writeXMLFile(orgParentXML, parentOrgFileName);
        
        String teamsInputXML = storeFeedUtil.prepareTeamFeedXML(stores);
        isWriteSuccess &= writeXMLFile(teamsInputXML, teamsFileName );
        
         // Creation and capacity files refer to the same pool id, built from the store code plus a
         // fixed suffix, so each capacity file pairs with the creation file written just before
         // it.
         String createShipResourcePoolXML= storeFeedUtil.prepareShipResourcePoolXML(stores);
         isWriteSuccess &= writeXMLFile(createShipResourcePoolXML, shipResourcePoolFileName);
         
         String updateShipResourcePoolCapacityXML= storeFeedUtil.prepareSetCapacityForShipResourcePoolXML(stores);
         isWriteSuccess &= writeXMLFile(updateShipResourcePoolCapacityXML, shipResourcePoolCapacityFileName);
         
         String createPickResourcePoolXML= storeFeedUtil.preparePickResourcePoolXML(stores);
         isWriteSuccess &= writeXMLFile(createPickResourcePoolXML, pickResourcePoolFileName);
         
         String uddatePickResourcePoolCapacityXML= storeFeedUtil.prepareSetCapacityForPickResourcePoolXML(stores);
         isWriteSuccess &= writeXMLFile(uddatePickResourcePoolCapacityXML, pickResourcePoolCapacityFileName);
         
          String storeCalendarFeedXML = storeFeedUtil.prepareStoreCalendarFeedXML(stores);
          isWriteSuccess &= writeXMLFile(storeCalendarFeedXML,storeCalendarFeedFileName);

        // Only reached with all eight writes reporting success; the eight lines repeat the paths
        // in the order the files were written.
        if (isWriteSuccess) {
            System.out.println("File Written in the Path :" + outFilePath + storesFileName);
            System.out.println("File Written in the Path :" + outFilePath + parentOrgFileName);
            System.out.println("File Written in the Path :" + outFilePath + teamsFileName);
            System.out.println("File Written in the Path :" + outFilePath + shipResourcePoolFileName);
            System.out.println("File Written in the Path :" + outFilePath + shipResourcePoolCapacityFileName);
            System.out.println("File Written in the Path :" + outFilePath + pickResourcePoolFileName);
            System.out.println("File Written in the Path :" + outFilePath + pickResourcePoolCapacityFileName);
            System.out.println("File Written in the Path :" + outFilePath + storeCalendarFeedFileName);
        } else {
            System.out.println("File Write Error !!");
        }
    }
    /**
     * Returns a String despite the Object type, so callers cast; the result is the cell's text, or
     * an empty string when the row has no cell at that index.
     */
    private static Object getData(Row row, int colIndex) {

        Cell cell = row.getCell(colIndex);
        String cellData = ""; // stays empty when the cell is missing
        if (cell != null) {
            System.out.println("Cell data type:" + colIndex + ":" + cell.getCellType() + ":" + cell);
            // Forcing the string type lets getStringCellValue read numeric cells, such as a site
            // code typed as a number, instead of throwing; this changes only the in-memory cell,
            // as the workbook is never saved.
            cell.setCellType(Cell.CELL_TYPE_STRING);
            cellData = cell.getStringCellValue();
        } else {
            System.out.println("Invalid data:RowNumber:" + row.getRowNum() + ":Column:" + colIndex);
        }
        return cellData;
    }

    /**
     * Returns one StoreData per data row of the first sheet, required or not, with free-text
     * fields already XML-escaped; header-named columns are located first, then every row below the
     * header is read.
     */
    List<StoreData> readStoresFromFile(String storesFilePath) throws ParserConfigurationException, FileNotFoundException, IOException {
        // An extension of xlsx in any letter case selects XSSF; every other extension, including
        // none, is parsed as the older binary format by HSSF.
        String fileExtension = FilenameUtils.getExtension(storesFilePath);
        System.out.println("File Extension : " + fileExtension);
        List<StoreData> stores = new ArrayList<>();
        String organizationColName = "Site";
        String organizationNameColName = "Name 1";
        String organizationAddressColName = "Street and House Number";
        String orgPostalCodeColName = "Postal Code";
        String orgCityColName = "City";
        String orgStateName = "Region";
        String orgCountryColName = "Country Key";
        String orgLatitudeColName = "latitude";
        String orgLongitudeColName = "longitude";

        // Header-located indexes start at 0 and change only when a matching header text is found;
        // a header that never appears leaves its field reading the first column.
        int organizationColNum = 0;
        int organizationNameColNum = 0;
        // Address, postal code, city, required flag, capacity, the seven working days and locale
        // use these fixed zero-based indexes, so inserting a sheet column before them shifts what
        // every row reads.
        int organizationAddressColNum = 7;
        int orgPostalCodeColNum = 9;
        int orgCityColNum = 10;
        int orgStateNum = 0;
        int orgCountryColNum = 0;
        int orgLatitudeColNum = 0;
        int orgLongitudeColNum = 0;
        int storeRequiredColNum = 17;
        
        int storeCapacityColNum = 30;
        int storeWorkingMondayColNum = 31;
        int storeWorkingTuesdayColNum = 32;
        int storeWorkingWednesdayColNum = 33;
        int storeWorkingThursdayColNum = 34;
        int storeWorkingFridayColNum = 35;
        int storeWorkingSaturdayColNum = 36;
        int storeWorkingSundayColNum = 37;
        int storeLocaleColNum = 40;

        // Both workbook constructors read the whole stream into memory, so the iterator and header
        // row kept here stay usable after the try block closes the stream.
        Iterator<Row> rows = null;
        Row firstRow = null;
        if (fileExtension.equalsIgnoreCase("xlsx")) {
            try (FileInputStream xssfInputStream = new FileInputStream(new File(storesFilePath))) {
                Workbook xssfWorkBook = new XSSFWorkbook(xssfInputStream);
                Sheet xssfWorkSheet = xssfWorkBook.getSheetAt(0);
                rows = xssfWorkSheet.rowIterator();
                firstRow = xssfWorkSheet.getRow(0); // header row
            }
        } else {
            try (FileInputStream hssfInputStream = new FileInputStream(new File(storesFilePath))) {
                Workbook hssfWorkBook = new HSSFWorkbook(hssfInputStream);
                Sheet hssfWorkSheet = hssfWorkBook.getSheetAt(0);
                rows = hssfWorkSheet.rowIterator();
                firstRow = hssfWorkSheet.getRow(0); // header row
            }
        }

        // find the column numbers for site, name, region, country, latitude and
        // longitude from the header row
        for (Cell firstRowCells : firstRow) {
            // Header matching is exact and case-sensitive, and getStringCellValue is called on
            // every header cell, so each header cell needs to hold text.
            if (firstRowCells.getStringCellValue().equals(organizationColName)) {
                organizationColNum = firstRowCells.getColumnIndex();
            }
            if (firstRowCells.getStringCellValue().equals(organizationNameColName)) {
                organizationNameColNum = firstRowCells.getColumnIndex();
            }
            if (firstRowCells.getStringCellValue().equals(orgStateName)) {
                orgStateNum = firstRowCells.getColumnIndex();
            }
            if (firstRowCells.getStringCellValue().equals(orgCountryColName)) {
                orgCountryColNum = firstRowCells.getColumnIndex();
            }
            if (firstRowCells.getStringCellValue().equals(orgLatitudeColName)) {
                orgLatitudeColNum = firstRowCells.getColumnIndex();
            }
            if (firstRowCells.getStringCellValue().equals(orgLongitudeColName)) {
                orgLongitudeColNum = firstRowCells.getColumnIndex();
            }
        }

        // The iterator also returns the header row, which the row-number check skips; rows the
        // sheet never created are not returned at all.
        while (rows.hasNext()) {
            // Reuses the header-row variable to hold the current data row.
            firstRow = rows.next();
            int rowNumber = firstRow.getRowNum();
            System.out.println(rowNumber + " : number of columns:" + firstRow.getLastCellNum());
            // A row with cells but an empty site cell still becomes a StoreData, with an empty
            // code.
            if (rowNumber > 0) {
                StoreData storeData = new StoreData();
                storeData.organizationCode = (String) getData(firstRow, organizationColNum);
                storeData.organizationName = (String) getData(firstRow, organizationNameColNum);
                System.out.println("Code:" + storeData.organizationCode + " " + storeData.organizationName);
                storeData.organizationAddress = (String) getData(firstRow, organizationAddressColNum);
                storeData.orgPostalCode = (String) getData(firstRow, orgPostalCodeColNum);
                storeData.orgCity = (String) getData(firstRow, orgCityColNum);
                storeData.orgState = (String) getData(firstRow, orgStateNum);
                storeData.orgCountry = (String) getData(firstRow, orgCountryColNum);
                storeData.orgLatitude = (String) getData(firstRow, orgLatitudeColNum);
                storeData.orgLongitude = (String) getData(firstRow, orgLongitudeColNum);
                storeData.required = (String) getData(firstRow, storeRequiredColNum);
                
                storeData.capacity = (String) getData(firstRow, storeCapacityColNum);
                storeData.mondayWorking = (String) getData(firstRow, storeWorkingMondayColNum);
                storeData.tuesdayWorking = (String) getData(firstRow, storeWorkingTuesdayColNum);
                storeData.wednesdayWorking = (String) getData(firstRow, storeWorkingWednesdayColNum);
                storeData.thursdayWorking = (String) getData(firstRow, storeWorkingThursdayColNum);
                storeData.fridayWorking = (String) getData(firstRow, storeWorkingFridayColNum);
                storeData.saturdayWorking = (String) getData(firstRow, storeWorkingSaturdayColNum);
                storeData.sundayWorking = (String) getData(firstRow, storeWorkingSundayColNum);
                // Called after organizationCode is set so its warning for a rejected locale can
                // name the store.
                storeData.setLocale((String) getData(firstRow, storeLocaleColNum));
                
                // escape the string
                storeData.organizationName = StringEscapeUtils.escapeXml(storeData.organizationName);
                // Templates quote attributes with apostrophes, so a name like Baker's Corner would
                // end the attribute early; escapeXml turns the apostrophe and the other XML
                // special characters into entities. Only these five fields are escaped, and the
                // escaped name is what the resource pool descriptions receive.
                storeData.organizationAddress = StringEscapeUtils.escapeXml(storeData.organizationAddress);
                storeData.orgCity = StringEscapeUtils.escapeXml(storeData.orgCity);
                storeData.orgState = StringEscapeUtils.escapeXml(storeData.orgState);
                storeData.orgPostalCode = StringEscapeUtils.escapeXml(storeData.orgPostalCode);

                // The parent is the country code, so a GB store hangs under the GB organization
                // that prepareParentOrgPartcModel creates, which in turn sits under EMEIA.
                storeData.parentRegion = storeData.orgCountry;
                // Every data row is kept; each prepare method applies its own filter.
                stores.add(storeData);
            }
        }
        return stores;
    }

    /**
     * Builds one ProcessStoreFeed call per required store, substituting the fallback locale where
     * none was read, and logs how many were ignored, defaulted and added.
     */
    private String prepareStoreFeedXML(List<StoreData> stores) {
        Document storeFeedMultiAPIDoc = GeneralUtils.createDocument("MultiApi");
        Element storeFeedMultiAPIElement = storeFeedMultiAPIDoc.getDocumentElement();
        int invalidLocaleCount = 0;
        int addedCount = 0;
        int ignoredCount = 0;
        for (StoreData storeData : stores) {

            // Only the row's required flag counts here; additionalValidStores does not add stores
            // to this feed.
            if (!storeData.isStoreRequired()) {
                ignoredCount++;
                continue;
            }
            String locale = storeData.locale;
            // A locale stays null when setLocale rejected an empty value or "0", which lands here
            // and takes the fallback.
            if (!GeneralUtils.isValidString(locale)) {
                locale = ROW_STORE_LOCALE;
                invalidLocaleCount++;
                System.out.println(
                        "No locale configured for the store " + storeData.organizationCode + "-" + storeData.orgCountry + " will use the default locale:" + locale + ":Count:" + invalidLocaleCount);
            }
            // For site 1009 this yields OrganizationCode, ShipNode and OrganizationKey all 1009,
            // FirstName "Site No 1009", and ParentOrganizationCode equal to the row's country
            // code.
            String storeFeedXML = String.format(STORE_FEED_TEMPLATE, storeData.organizationCode, storeData.organizationName, storeData.parentRegion, locale, storeData.getFirstName(),
                    storeData.organizationAddress, storeData.orgCity, storeData.orgCountry, storeData.orgState, storeData.orgPostalCode, storeData.getFirstName(), storeData.organizationAddress,
                    storeData.orgCity, storeData.orgCountry, storeData.orgState, storeData.orgPostalCode, storeData.orgLatitude, storeData.orgLongitude, storeData.organizationCode,
                    storeData.organizationCode);
            addedCount++;

            // The parsed fragment belongs to its own document, so it must be deep-copied with
            // importNode before it can be appended under the MultiApi root; appending it directly
            // would raise a wrong-document DOM error.
            Document storeFeedXMLDoc = GeneralUtils.convertToDocument(storeFeedXML);
            Element storeFeedXMLElement = storeFeedXMLDoc.getDocumentElement();
            Node storeFeedXMLElementImported = storeFeedMultiAPIDoc.importNode(storeFeedXMLElement, true);
            storeFeedMultiAPIElement.appendChild(storeFeedXMLElementImported);
        }
        // Each store is counted exactly once as ignored or added, so the two counts sum to the
        // list size; the invalid-locale count is a subset of the added ones.
        System.out.println("STORES SUMMARY: IGNORED:" + ignoredCount + ":INVALID LOCALE COUNT:" + invalidLocaleCount + ": ADDED COUNT:" + addedCount);
        String storeFeedMultiAPIXML = GeneralUtils.convertDocToString(storeFeedMultiAPIDoc);
        return storeFeedMultiAPIXML;
    }

   
    
    //START_S01: Ship resource pool creation and capacity
    private String prepareShipResourcePoolXML(List<StoreData> stores) {
        // Builds one pool creation call per selected store, with no check on capacity or calendar
        // data.
        Document resourcePoolMultiAPIDoc = GeneralUtils.createDocument("MultiApi");
        Element resourcePoolMultiAPIElement = resourcePoolMultiAPIDoc.getDocumentElement();
        for (StoreData storeData : stores) {
        	String storeID=storeData.organizationCode;
        	// A store qualifies when its required flag passes or its code is listed in
        	// additionalValidStores; the capacity, pick and calendar methods use the same rule.
        	boolean requiredStore=(storeData.isStoreRequired() ||  additionalValidStores.contains(storeID));
            if (!requiredStore) {
                continue;
            }
            // For code 1009 and name Central this gives ResourcePoolId 1009_SHP_RP_INV, Node 1009
            // and a description starting "1009 Central".
            String createResourcePoolXML = String.format(SHIP_RESOURCE_POOL_FEED_TEMPLATE, storeData.organizationCode, storeData.organizationCode, storeData.organizationCode,storeData.organizationName);
            Document resourcePoolXMLDoc = GeneralUtils.convertToDocument(createResourcePoolXML);
            Element resourcePoolXMLElement = resourcePoolXMLDoc.getDocumentElement();
            Node storeFeedXMLElementImported = resourcePoolMultiAPIDoc.importNode(resourcePoolXMLElement, true);
            resourcePoolMultiAPIElement.appendChild(storeFeedXMLElementImported);

        }
        String resourcePoolMultiAPIXML = GeneralUtils.convertDocToString(resourcePoolMultiAPIDoc);
        return resourcePoolMultiAPIXML;
    }

    
    /**
     * Sets capacity on the ship pools, skipping selected stores with no capacity text; stores that
     * fail the selection rule are skipped without being counted.
     */
    private String prepareSetCapacityForShipResourcePoolXML(List<StoreData> stores) {
        Document setShipRPCapacityMultiAPIDoc = GeneralUtils.createDocument("MultiApi");
        Element setShipRPCapacityMultiAPIElement = setShipRPCapacityMultiAPIDoc.getDocumentElement();
        int ignoredCount = 0;
        int addedCount = 0;
        for (StoreData storeData : stores) {
        	String storeID=storeData.organizationCode;
        	boolean requiredStore=(storeData.isStoreRequired() ||  additionalValidStores.contains(storeID));
            if (!requiredStore) {
                continue;
            }
            if (!storeData.isCapacityConfigured()) {
                ignoredCount++;
                System.out.println("Capacity data does not seem to be configured for the store :" + storeID+". Count:"+ignoredCount);
                continue;
            }
            // Trimming lets a cell of " 40 " produce "40", and lets the word comparison below
            // ignore padding.
            String capacity = storeData.capacity.trim();
            // An "INFINATE" capacity is replaced by 9999, which stands for
            // infinite capacity.
            if("INFINATE".equalsIgnoreCase(capacity)) {
            	capacity="9999";
            }
            // The one capacity value fills all seven day slots, so a store reading 40 gets 40
            // every day of the week.
            String setResourcePoolCapacityXML = String.format(SHIP_RESOURCE_POOL_CAPACITY_FEED_TEMPLATE, 
                storeData.organizationCode, storeData.organizationCode, capacity, capacity,capacity,capacity,capacity,capacity,capacity);
            addedCount++;

            Document setResourcePoolCapacityXMLDoc = GeneralUtils.convertToDocument(setResourcePoolCapacityXML);
            Element setResourcePoolCapacityXMLElement = setResourcePoolCapacityXMLDoc.getDocumentElement();
            Node setRPCapacityXMLElementImported = setShipRPCapacityMultiAPIDoc.importNode(setResourcePoolCapacityXMLElement, true);
            setShipRPCapacityMultiAPIElement.appendChild(setRPCapacityXMLElementImported);
        }
        System.out.println("SHIP RP SET CAPACITY SUMMARY: IGNORED:" + ignoredCount+ ": ADDED COUNT:" + addedCount);
        String setShipRPCapacityMultiAPIXML = GeneralUtils.convertDocToString(setShipRPCapacityMultiAPIDoc);
        return setShipRPCapacityMultiAPIXML;
    }
    //END_S01
    
    
    
    //START_S02: Pick resource pool, set capacity for all the required stores.
    
    private String prepareSetCapacityForPickResourcePoolXML(List<StoreData> stores) {
        // Sets the fixed capacities from the pick template on every selected store's pick pool;
        // unlike the ship version it never reads the capacity column.
        Document resourcePoolMultiAPIDoc = GeneralUtils.createDocument("MultiApi");
        Element resourcePoolMultiAPIElement = resourcePoolMultiAPIDoc.getDocumentElement();
        for (StoreData storeData : stores) {
        	String storeID=storeData.organizationCode;
        	boolean requiredStore=(storeData.isStoreRequired() ||  additionalValidStores.contains(storeID));
            if (!requiredStore) {
                continue;
            }
            // Only the code is substituted, as pool id prefix and node.
            String createResourcePoolXML = String.format(PICK_RESOURCE_POOL_CAPACITY_FEED_TEMPLATE, storeData.organizationCode, storeData.organizationCode);
            Document resourcePoolXMLDoc = GeneralUtils.convertToDocument(createResourcePoolXML);
            Element resourcePoolXMLElement = resourcePoolXMLDoc.getDocumentElement();
            Node storeFeedXMLElementImported = resourcePoolMultiAPIDoc.importNode(resourcePoolXMLElement, true);
            resourcePoolMultiAPIElement.appendChild(storeFeedXMLElementImported);

        }
        String resourcePoolMultiAPIXML = GeneralUtils.convertDocToString(resourcePoolMultiAPIDoc);
        return resourcePoolMultiAPIXML;
    }

   // create a new pick resource pool for all the required stores.
    private String preparePickResourcePoolXML(List<StoreData> stores) {
        // Builds one pick pool creation call per selected store, mirroring the ship pool method
        // with the PICK suffix and delivery method.
        Document resourcePoolMultiAPIDoc = GeneralUtils.createDocument("MultiApi");
        Element resourcePoolMultiAPIElement = resourcePoolMultiAPIDoc.getDocumentElement();
        for (StoreData storeData : stores) {
        	String storeID=storeData.organizationCode;
        	boolean requiredStore=(storeData.isStoreRequired() ||  additionalValidStores.contains(storeID));
            if (!requiredStore) {
                continue;
            }
            String createResourcePoolXML = String.format(PICK_RESOURCE_POOL_FEED_TEMPLATE, storeData.organizationCode, storeData.organizationCode, storeData.organizationCode,storeData.organizationName);
            Document resourcePoolXMLDoc = GeneralUtils.convertToDocument(createResourcePoolXML);
            Element resourcePoolXMLElement = resourcePoolXMLDoc.getDocumentElement();
            Node storeFeedXMLElementImported = resourcePoolMultiAPIDoc.importNode(resourcePoolXMLElement, true);
            resourcePoolMultiAPIElement.appendChild(storeFeedXMLElementImported);

        }
        String resourcePoolMultiAPIXML = GeneralUtils.convertDocToString(resourcePoolMultiAPIDoc);
        return resourcePoolMultiAPIXML;
    }
    
    
    /**
     * Builds one calendar call per selected store whose seven working-day values are all present,
     * counting the selected stores skipped for missing days.
     */
    private String prepareStoreCalendarFeedXML(List<StoreData> stores) {
        Document storeCalendarFeedMultiAPIDoc = GeneralUtils.createDocument("MultiApi");
        Element storeCalendarFeedMultiAPIElement = storeCalendarFeedMultiAPIDoc.getDocumentElement();
        int ignoredCount=0;
        int addedCount=0;
        for (StoreData storeData : stores) {
        	String storeID=storeData.organizationCode;
        	boolean requiredStore=(storeData.isStoreRequired() ||  additionalValidStores.contains(storeID));
            if (!requiredStore) {
                continue;
            }
            // A single blank day excludes the whole store from the calendar feed.
            if(!storeData.isCalendarConfigured()) {
            	ignoredCount++;
            	System.out.println("Working Days data does not seem to be configured for the store :" + storeID+". Count:"+ignoredCount);
                continue;
            }
            // Day values are passed untrimmed, exactly as getData returned them.
            String storeCalendarFeedXML = String.format(STORE_CALENDAR_FEED_TEMPLATE, 
            		storeData.organizationCode, storeData.mondayWorking, storeData.tuesdayWorking,storeData.wednesdayWorking,storeData.thursdayWorking,storeData.fridayWorking,storeData.saturdayWorking,storeData.sundayWorking);
            addedCount++;
            Document calendarFeedFragmentDoc = GeneralUtils.convertToDocument(storeCalendarFeedXML);
            Element calendarFeedFragmentElement = calendarFeedFragmentDoc.getDocumentElement();
            Node storeCalendardFeedFragmentImported = storeCalendarFeedMultiAPIDoc.importNode(calendarFeedFragmentElement, true);
            storeCalendarFeedMultiAPIElement.appendChild(storeCalendardFeedFragmentImported);
        }
        System.out.println("CALENDAR FEED SUMMARY: IGNORED:" + ignoredCount+ ": ADDED COUNT:" + addedCount);
        String storeCalendarFeedMultiAPIXML = GeneralUtils.convertDocToString(storeCalendarFeedMultiAPIDoc);
        return storeCalendarFeedMultiAPIXML;
    }

    // START: Org. Hierarchy setup
    private String prepareParentOrgPartcModel() {
        // Builds one organization per countryMap entry, parented to that country's region; runs
        // without any spreadsheet input.
        Document parentOrgMultiAPIDoc = GeneralUtils.createDocument("MultiApi");
        Element parentOrgMultiAPIElement = parentOrgMultiAPIDoc.getDocumentElement();
        // Iteration follows HashMap order, so the order of the API calls in the file is not the
        // order of the constructor's puts.
        Set<String> countryCodes = countryMap.keySet();
        for (String countryCode : countryCodes) {
            CountryData countryData=countryMap.get(countryCode);
            // For FR this gives OrganizationCode and PrimaryEnterpriseKey FR, name France, parent
            // EMEIA, both address countries FR and both OrgRole keys FR.
            String parentOrgXML = String.format(PARENT_ORG_TEMPLATE, countryCode, countryCode, countryData.countryName , countryData.countryRegion, countryCode, countryCode, countryCode, countryCode);
            Document parentOrgXMLDoc = GeneralUtils.convertToDocument(parentOrgXML);
            Element parentOrgXMLElement = parentOrgXMLDoc.getDocumentElement();
            Node parentOrgXMLElementImported = parentOrgMultiAPIDoc.importNode(parentOrgXMLElement, true);
            parentOrgMultiAPIElement.appendChild(parentOrgXMLElementImported);
        }
        String parentOrgParticipantModelXML = GeneralUtils.convertDocToString(parentOrgMultiAPIDoc);
        return parentOrgParticipantModelXML;
    }
    
    
    // END: Org. Hierarchy setup
    
    // Team setup: one team per country with the country's required stores as nodes.
    private String prepareTeamFeedXML(List<StoreData> stores) {
        // Builds one team per countryMap entry, whatever its store count; a country with no
        // required stores gets a team with an empty TeamNodesList.
        Document teamsMultiAPIDoc = GeneralUtils.createDocument("MultiApi");
        Element teamsMultiAPIElement = teamsMultiAPIDoc.getDocumentElement();
        Set<String> countryCodes = countryMap.keySet();
        for (String countryCode : countryCodes) {
        CountryData countryData=countryMap.get(countryCode);
            // The team ID is "BRB_" plus the country code, and the description is "Zenvenia " plus
            // the country name, for example "BRB_GB" and "Zenvenia Great Britain".
            String teamInputXML = String.format(TEAM_INPUT_TEMPLATE, countryCode, countryData.countryName);
            Document teamInputXMLDoc = GeneralUtils.convertToDocument(teamInputXML);
            Element teamInputXMLElement = teamInputXMLDoc.getDocumentElement();
            
            // The list is looked up in teamInputXMLDoc, the document it was parsed into, so the
            // TeamNodes children below are created by that same document.
            Element teamNodes = (Element)GeneralUtils.extractNode(teamInputXMLDoc,"//TeamNodesList");
            for(StoreData storeData: stores) {
            	// Uses only the required flag, so stores listed in additionalValidStores join a
            	// team only when also marked required; the country match ignores case, so gb
            	// matches GB.
            	if(storeData.isStoreRequired()) {
            		if(countryCode.equalsIgnoreCase(storeData.orgCountry) && storeData.isStoreRequired()) {
            			Element teamNode=teamInputXMLDoc.createElement("TeamNodes");
            			teamNodes.appendChild(teamNode);
            			teamNode.setAttribute("ShipnodeKey",storeData.organizationCode);
            		}
            	}
            }
            
            
            // Import happens after the TeamNodes are appended so the deep copy carries them;
            // importing first would copy an empty list.
            Node parentOrgXMLElementImported = teamsMultiAPIDoc.importNode(teamInputXMLElement, true);
            teamsMultiAPIElement.appendChild(parentOrgXMLElementImported);
        }
        String teamsInputXML = GeneralUtils.convertDocToString(teamsMultiAPIDoc);
        return teamsInputXML;
    }

    
    /**
     * Writes the text as UTF-8 to outFilePath plus the name, reading outFilePath at call time and
     * replacing any existing file; commons-io creates missing parent directories.
     */
    public static boolean writeXMLFile(String outDoc, String fileName) {
        boolean flag = true;
        File messagesFile = new File(outFilePath + fileName);
        try {
            FileUtils.writeStringToFile(messagesFile, outDoc, "UTF-8");
        } catch (IOException e) {
            // An IOException is reported by returning false and printing the trace rather than by
            // propagating, so main keeps going with the remaining files.
            flag = false;
            e.printStackTrace();
        }
        return flag;
    }

    /**
     * One spreadsheet row as strings from getData; inner class, so readStoresFromFile creates it
     * through the enclosing instance. Equality and hashing use only organizationCode.
     */
    public class StoreData {
        String organizationCode;
        String organizationName;
        String organizationAddress;
        String orgPostalCode;
        String orgCity;
        String orgState;
        String orgCountry;
        String orgLatitude;
        String orgLongitude;
        /**
         * Set to the country code after reading, and used as ParentOrganizationCode in the store
         * feed.
         */
        String parentRegion;
        /**
         * Null until setLocale accepts a value; prepareStoreFeedXML replaces null with the
         * fallback locale.
         */
        String locale;
        
        //ADDITIONAL FIELDS FOR STORES 
        String required;
        /**
         * Raw capacity text, either a number or the word the ship capacity method maps to 9999.
         */
        String capacity;
        /**
         * Each day value is copied verbatim into the matching Valid attribute of the calendar
         * feed.
         */
        String mondayWorking;
        String tuesdayWorking;
        String wednesdayWorking;
        String thursdayWorking;
        String fridayWorking;
        String saturdayWorking;
        String sundayWorking;
        
        

        /**
         * For code 1009 returns "Site No 1009"; used as FirstName on both the corporate and
         * billing address.
         */
        private String getFirstName() {
        	return "Site No "+this.organizationCode;
        }
        
        /**
         * The text-to-boolean rule comes entirely from GeneralUtils.getBooleanValue applied to the
         * required column.
         */
        boolean isStoreRequired() {
        	return GeneralUtils.getBooleanValue(this.required);
        }
        
        /**
         * True only when all seven day values pass isValidString.
         */
        boolean isCalendarConfigured() {
        	boolean calendarConfigured=GeneralUtils.isValidString(mondayWorking) &&
        			GeneralUtils.isValidString(tuesdayWorking) &&
        			GeneralUtils.isValidString(wednesdayWorking) &&
        			GeneralUtils.isValidString(thursdayWorking) &&
        			GeneralUtils.isValidString(fridayWorking) &&
        			GeneralUtils.isValidString(saturdayWorking) &&
        			GeneralUtils.isValidString(sundayWorking);
        	return calendarConfigured;
        }
        
        /**
         * The presence test comes from GeneralUtils.isValidString; the value itself is trimmed and
         * mapped later, in the ship capacity method.
         */
        boolean isCapacityConfigured() {
        	boolean capacityConfigured=GeneralUtils.isValidString(capacity);
        	return capacityConfigured;
        }
        
        // Empty values and "0" leave the locale unset.
        void setLocale(String locale) {
        	// The value is trimmed before the "0" check, so " 0 " is rejected and " en_GB_UTC " is
        	// stored without padding.
        	if(GeneralUtils.isValidString(locale)) {
        		locale=locale.trim();
        		if("0".equals(locale)) {
	        		System.out.println("Invalid entry for locale for the store:"+this.organizationCode+"-"+this.orgCountry);
        		} else {
        			this.locale=locale;
        		}
        	}
        }

        
        /**
         * Two rows with the same site code compare equal, though the stores list is an ArrayList
         * and keeps both.
         */
        @Override
		public boolean equals(Object anotherData) {
        	StoreData anotherStore=(StoreData)anotherData;
        	return this.organizationCode.equals(anotherStore.organizationCode);
        	
        }
        /**
         * Consistent with equals, since both rest on organizationCode alone.
         */
        @Override
        public int hashCode() {
        	return this.organizationCode.hashCode();
        }
        
    }
    
    /**
     * Country entry filled once by the constructor; the parent organization and team methods read
     * its name, and the parent organization method also reads its region.
     */
    public class CountryData {
    	
    	String countryCode;
    	String countryName;
    	String countryRegion;
    	
    	/**
    	 * Inner-class constructor, so it is called through the StoreFeedExcelToXml instance that
    	 * is filling countryMap.
    	 */
    	public CountryData(String countryCode, String countryName,String countryRegion) {
    		this.countryCode=countryCode;
    		this.countryName=countryName;
    		this.countryRegion=countryRegion;
    	}
    }

}
