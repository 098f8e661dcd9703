/*
 * Builds xlsx workbooks with Workbooks.xlsx, where each String[] is one sheet and each string one
 * row with cells separated by '|'. The test runs a tool's main with the workbook path and an out
 * folder under the temporary root, then parses the text files the tool wrote there as XML. Cell
 * positions in the rows matter, since several tools read columns by index rather than by header.
 */
package com.zenvenia.om.test;

import static com.zenvenia.om.HostRun.attr;
import static com.zenvenia.om.HostRun.xml;
import static com.zenvenia.om.Workbooks.xlsx;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;

/**
 * Runs each command-line tool from its main on a workbook made here and reads the files it writes.
 */
public class CommandLineToolsTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * The varargs give one String[] per sheet, in sheet order.
	 */
	private File workbook(String name, String[]... sheets) throws Exception {
		File file = new File(folder.getRoot(), name);
		FileUtils.writeByteArrayToFile(file, xlsx(sheets));
		return file;
	}

	/**
	 * Every tool writes its files under out/ in the temporary root; each file must be well-formed
	 * XML in UTF-8.
	 */
	private Document written(String name) throws Exception {
		return xml(FileUtils.readFileToString(new File(folder.getRoot(), "out/" + name), StandardCharsets.UTF_8));
	}

	private String out() {
		return new File(folder.getRoot(), "out").getPath();
	}

	private static final String SITE_HEADER = "Site|Name 1|Region|Country Key|latitude|longitude";

	/** A site-list row: the named columns first, the rest at the fixed positions the tool reads. */
	private static String site(String code, String country, String required, String capacity) {
		// 41 cells make index 40 exist; filling with empty strings matters because String.join
		// writes a null cell as the text null.
		String[] cells = new String[41];
		Arrays.fill(cells, "");
		cells[0] = code;
		cells[1] = "Shop & Co " + code;
		cells[2] = "LDN";
		cells[3] = country;
		cells[4] = "51.5";
		cells[5] = "-0.1";
		cells[7] = "1 High St";
		cells[9] = "W1";
		cells[10] = "London";
		cells[17] = required;
		cells[30] = capacity;
		// The end index 38 is exclusive, so columns 31 to 37, seven in all, are set to Y.
		Arrays.fill(cells, 31, 38, "Y");
		cells[40] = "0";
		return String.join("|", cells);
	}

	@Test
	public void storeFeedWritesStoresOrganizationsTeamsPoolsAndCalendars() throws Exception {
		// Site 1001 is GB, marked Y in column 17 with capacity INFINATE; 1002 is GB, N, capacity
		// 5; 1009 is US, N, with no capacity.
		File sites = workbook("sites.xlsx", new String[] { SITE_HEADER, site("1001", "GB", "Y", "INFINATE"),
				site("1002", "GB", "N", "5"), site("1009", "US", "N", "") });
		StoreFeedExcelToXml.main(new String[] { sites.getPath(), out() });
		Document stores = written("store_feed.txt");
		// Only one Organization, 1001, comes out of the three sites in store_feed.
		assertEquals("1", attr(stores, "count(//Organization)"));
		assertEquals("Shop & Co 1001", attr(stores, "//Organization[@OrganizationCode='1001']/@OrganizationName"));
		assertEquals("en_GB_UTC", attr(stores, "//Organization/@LocaleCode"));
		// The GB country organization is written with EMEIA as its parent.
		assertEquals("EMEIA", attr(written("parent_organization.txt"), "//Organization[@OrganizationCode='GB']/@ParentOrganizationCode"));
		assertEquals("1001", attr(written("team_feed.txt"), "//Team[@TeamId='BRB_GB']/TeamNodesList/TeamNodes/@ShipnodeKey"));
		// Ship resource pools are written for 1001 and 1009, in that order.
		assertEquals("1001 1009", attr(written("resource_pool_ship.txt"), "concat((//ResourcePool)[1]/@Node, ' ', (//ResourcePool)[2]/@Node)"));
		Document capacity = written("resource_pool_ship_capacity.txt");
		assertEquals("1", attr(capacity, "count(//ResourcePool)"));
		// Only one capacity pool is written, and its Sunday capacity per slot is 9999.
		assertEquals("9999", attr(capacity, "//CapacityPerSlot/@SundayCapacity"));
		assertEquals("2", attr(written("resource_pool_pick.txt"), "count(//ResourcePool)"));
		assertEquals("2", attr(written("resource_pool_pick_capacity.txt"), "count(//ResourcePool)"));
		assertEquals("Y", attr(written("store_calendar_feed.txt"), "//Calendar[@OrganizationCode='1009']//Shift/@MondayValid"));
	}

	@Test
	public void usersAreWrittenPerUserTypeAndTeamsCollectTheirStores() throws Exception {
		// The first sheet is skipped; users are on the second, with a header row, and teams on the
		// third.
		File users = workbook("users.xlsx", new String[] { "ignored" },
				new String[] { "Name|Id|Password|Locale|Roles|Type|Store|Team", "Ann|ann|pw1|en_GB|R1,R2|Hub_User|GB20|",
						"Bob|bob|pw2|en_GB||Multi_Store_User|1001|", "Cy|cy|pw3|en_US||CCC_User||", "Di|di|pw4|en_US||Control_Tower_User||CT" },
				new String[] { "Team|Store", "T1|1001", "T1|1002", "T2|" });
		ManageUsers.main(new String[] { users.getPath(), out() });
		Document feed = written("user_feed_prod.txt");
		// Four user rows go in and three users come out.
		assertEquals("3", attr(feed, "count(//User)"));
		assertEquals("GB20", attr(feed, "//User[@Loginid='ann']/@OrganizationKey"));
		// The comma-separated roles R1,R2 give one UserGroupList per role, in order.
		assertEquals("R1 R2", attr(feed, "concat(//User[@Loginid='ann']//UserGroupList[1]/@UsergroupId, ' ', "
				+ "(//User[@Loginid='ann']//UserGroupList)[2]/@UsergroupId)"));
		// cy, the CCC_User, receives seven queue subscriptions.
		assertEquals("7", attr(feed, "count(//User[@Loginid='cy']//QueueSubscription)"));
		assertEquals("CT", attr(feed, "//User[@Loginid='di']/@DataSecurityGroupId"));
		Document teams = written("team_feed_prod.txt");
		// T2 has no store yet is still written, so there are two teams; T1 gathers the stores of
		// both its rows.
		assertEquals("2", attr(teams, "count(//Team)"));
		assertEquals("2", attr(teams, "count(//Team[@TeamId='T1']//TeamNodes)"));
	}

	@Test
	public void transitTimesBecomeNotificationsRelationshipsAndSchedulesForActiveStores() throws Exception {
		// The site list holds only 1001, so rows for 7777 and 8888 refer to stores outside it.
		File sites = workbook("sites.xlsx", new String[] { SITE_HEADER, site("1001", "GB", "Y", "1") });
		// Sheets are transit times, carrier pickups with carrier code, lead value and time at
		// columns 15 to 17, and store buffers where 1001 appears twice.
		File transit = workbook("transit.xlsx",
				new String[] { "From|To|Hours|Mon|Tue|Wed|Thu|Fri|Sat|Sun|||CutOff", "1001|GB20|36.2|Y|N|Y|Y|Y|N|N|||15:30",
						"1001|7777|24|Y|Y|Y|Y|Y|Y|Y|||10:00" },
				new String[] { "Carrier pickup", "Store", "1001|||||||||||||||DHL|16|16:00|||||", "8888|||||||||||||||UPS|9" },
				new String[] { "Store|Buffer", "1001|2.5", "1001|9", "8888|1" });
		PrepareTransitTimeScript.main(new String[] { transit.getPath(), out(), sites.getPath() });
		Document notification = written("time_node_notification.txt");
		assertEquals("1", attr(notification, "count(//NodeNotificationPeriod)"));
		// Only 1001 gets a notification period, and its first buffer, 2.5 hours, is written as 3.
		assertEquals("3", attr(notification, "//NodeNotificationPeriod[@OrganizationCode='1001']//NodeNotification/@MinNotificationTime"));
		Document relationships = written("time_transfer_relationships.txt");
		// Only the GB20 relationship from 1001 is written; the 1001 to 7777 row gives none.
		assertEquals("1", attr(relationships, "count(//OrgRelationship)"));
		assertEquals("GB20", attr(relationships, "//OrgRelationship[@FromOrgCode='1001']/@ToOrgCode"));
		Document schedule = written("time_transfer_schedule.txt");
		// The 36.2-hour transit becomes 37 on Monday, Tuesday is 0 because its flag is N, and the
		// 15:30 cutoff gains seconds as 15:30:00.
		assertEquals("37 0 15:30:00", attr(schedule, "concat(//NodeTransferSchedule/@MondayTransitTime, ' ', "
				+ "//NodeTransferSchedule/@TuesdayTransitTime, ' ', //NodeTransferSchedule/@SundayCutOffTime)"));
		Document carrier = written("time_carrier_schedule_feed.txt");
		assertEquals("1", attr(carrier, "count(//Organization)"));
		// Only 1001's carrier schedule is written; Monday keeps 16:00 as given while Tuesday is
		// written as 16:00:00.
		assertEquals("16:00 16:00:00", attr(carrier, "concat(//NodeCarrierServicePickupSchedule[@CarrierServiceCode='DHL']/@MondayPickupTime, ' ', "
				+ "//NodeCarrierServicePickupSchedule/@TuesdayPickupTime)"));
	}

	@Test
	public void categoriesKeepTheirLongAndShortDescriptionsApart() throws Exception {
		// Columns are domain, short and long description; the ampersand checks that the text is
		// escaped in the written XML.
		File categories = workbook("categories.xlsx", new String[] { "Domain|Short|Long", "MERCH|Bags|Bags & luggage" });
		ManageCategoryData.main(new String[] { categories.getPath(), out() });
		Document feed = written("category_feed.txt");
		assertEquals("Bags & luggage", attr(feed, "/CategoryList/Category[@CategoryDomainKey='MERCH']/@Description"));
		assertEquals("Bags", attr(feed, "/CategoryList/Category/@ShortDescription"));
	}

	@Test
	public void itemSafetyFactorsAreWrittenPerCountryAndPerNode() throws Exception {
		// The first sheet gives country-level rows, the second node-level rows.
		File protection = workbook("items.xlsx", new String[] { "Country|SKU|Restricted|Quantity", "GB|SKU1|Y|5" },
				new String[] { "Node|SKU|Restricted|Quantity", "1001|SKU2|N|2", "1002|SKU2|Y|0" });
		ManageStockProtectionData.main(new String[] { protection.getPath(), out() });
		assertEquals("5", attr(written("country_sku_stock_protection_feed.txt"),
				"//CountryItemSafetyFactor[@CountryCode='GB' and @ItemID='SKU1' and @Restricted='Y']/@SafetyQuantity"));
		Document nodes = written("node_sku_stock_protection_feed.txt");
		assertEquals("2", attr(nodes, "count(//NodeItemSafetyFactor[@ItemID='SKU2'])"));
		// Each node keeps its own Restricted flag even for the same SKU.
		assertEquals("N", attr(nodes, "//NodeItemSafetyFactor[@ShipNode='1001']/@Restricted"));
	}

	@Test
	public void categorySafetyFactorsAreWrittenPerCountryAndPerNode() throws Exception {
		File protection = workbook("categories.xlsx", new String[] { "Country|Category|Restricted|Quantity", "US|BAGS|N|3" },
				new String[] { "Node|Category|Restricted|Quantity", "1001|SHOES|Y|1" });
		ManageCategoryProtectionData.main(new String[] { protection.getPath(), out() });
		assertEquals("3", attr(written("country_category_stock_protection_feed.txt"),
				"//CountryCategorySafetyFactor[@CountryCode='US' and @Category='BAGS']/@SafetyQuantity"));
		assertEquals("Y", attr(written("node_category_stock_protection_feed.txt"),
				"//NodeCategorySafetyFactor[@ShipNode='1001' and @Category='SHOES']/@Restricted"));
	}

	@Test
	public void theSchemaLosesItsAnnotationsNamespaceAndPrefixes() throws Exception {
		// The schema carries annotations, a targetNamespace and a yfc-prefixed type; the tool
		// writes schemaConverted.xsd into the same folder.
		File schemas = folder.newFolder("schema");
		FileUtils.writeStringToFile(new File(schemas, "YFS_ORDER_CREATE.ON_SUCCESS.xsd"), "<xsd:schema "
				+ "xmlns:xsd='http://www.w3.org/2001/XMLSchema' xmlns:yfc='urn:yfc' targetNamespace='urn:order'>"
				+ "<xsd:annotation><xsd:documentation>Order</xsd:documentation></xsd:annotation><xsd:element name='Order' "
				+ "type='yfc:OrderType'><xsd:annotation/></xsd:element></xsd:schema>", StandardCharsets.UTF_8);
		CleanupSchema.main(new String[] { schemas.getPath() });
		String cleaned = FileUtils.readFileToString(new File(schemas, "schemaConverted.xsd"), StandardCharsets.UTF_8);
		Document schema = xml(cleaned);
		assertEquals("0", attr(schema, "count(//*[local-name()='annotation'])"));
		assertEquals("false", attr(schema, "boolean(/*/@targetNamespace)"));
		assertEquals("OrderType", attr(schema, "//*[local-name()='element']/@type"));
		// The yfc prefix must be gone from the text, not just from the parsed type value.
		assertFalse(cleaned.contains("yfc:"));
	}
}
