/*
 * Drives the MasterDataFeedUtils feed handlers with scripted host answers and checks the documents
 * each handler sent to the host. The handlers cover items, stores, carrier schedules, calendars,
 * users, resource pools, transfer schedules, categories and multi-API messages. An answer keyed
 * with a ".1" or ".2" suffix serves the first or second call of that API, so one test can see a
 * record exist on one lookup and be missing on the next. API is static and is reset before every
 * test. The store test also reads the stub environment's database to see the zip code row the
 * handler wrote.
 */
package com.zenvenia.om.api;

import static com.zenvenia.om.HostRun.API;
import static com.zenvenia.om.HostRun.attr;
import static com.zenvenia.om.HostRun.onlyCall;
import static com.zenvenia.om.HostRun.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.sql.ResultSet;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.w3c.dom.Document;

import stubs.StubApi;
import stubs.StubEnvironment;

public class MasterDataFeedUtilsTest {

	private final StubEnvironment env = new StubEnvironment("admin", "test");

	@Before
	public void reset() {
		// Answers and recorded calls would otherwise carry over from the previous test into this
		// one's assertions.
		API.reset();
	}

	@Test
	public void itemFeedCreatesTheMissingCategoryAndAssociatesWithEachItemsOwnUnit() throws Exception {
		API.answer("getCategoryList", "<CategoryList/>");
		API.answer("manageItem", "<ItemList Saved='Y'/>");
		// Item I1 has a level-4 description and I2 has none, so only one manageCategory call is
		// expected. The trailing KEY=VALUE argument supplies the domain key L4 that the new
		// category must carry.
		Document result = run(env, MasterDataFeedUtils.class, "processItemFeed", "<ItemList>"
				+ "<Item Action='Create' ItemID='I1' UnitOfMeasure='EACH'><Extn Level4HierarchyDescription='Trench &amp; Coats'/>"
				+ "<AssociationList ItemID='I1'/></Item>"
				+ "<Item Action='Create' ItemID='I2' UnitOfMeasure='PAIR'><AssociationList ItemID='I2'/></Item></ItemList>",
				"LEVEL4_HIERARCHY_CATEGORY_DOMAIN_KEY=L4");
		assertEquals("Y", attr(result, "/ItemList/@Saved"));
		Document category = onlyCall("manageCategory").input;
		String categoryId = attr(category, "/CategoryList/Category/@CategoryID");
		// The escaped ampersand in the feed arrives decoded, so the short description is the plain
		// text "Trench & Coats".
		assertEquals("Trench & Coats", attr(category, "/CategoryList/Category/@ShortDescription"));
		assertEquals("L4", attr(category, "/CategoryList/Category/@CategoryDomainKey"));
		// Whatever CategoryID the handler generated must come back as I1's CommodityCode, which
		// ties the item to the category just created.
		assertEquals(categoryId, attr(onlyCall("manageItem").input, "/ItemList/Item[@ItemID='I1']/ClassificationCodes/@CommodityCode"));
		List<StubApi.Call> associations = API.getCalls("modifyItemAssociations");
		// Association calls follow feed order, and each uses its own item's unit: EACH for I1,
		// then PAIR for I2, rather than one unit for the whole feed.
		assertEquals("EACH", attr(associations.get(0).input, "/AssociationList/@UnitOfMeasure"));
		assertEquals("PAIR", attr(associations.get(1).input, "/AssociationList/@UnitOfMeasure"));
	}

	@Test
	public void itemFeedReusesAnExistingCategory() throws Exception {
		// The lookup already returns category 77, so no category is created and 77 becomes the
		// item's CommodityCode.
		API.answer("getCategoryList", "<CategoryList><Category CategoryID='77'/></CategoryList>");
		run(env, MasterDataFeedUtils.class, "processItemFeed",
				"<ItemList><Item Action='Create' ItemID='I1'><Extn Level4HierarchyDescription='Coats'/></Item></ItemList>");
		assertTrue(API.getCalls("manageCategory").isEmpty());
		assertEquals("77", attr(onlyCall("manageItem").input, "//ClassificationCodes/@CommodityCode"));
	}

	@Test
	public void changedItemsGoThroughTheProtectionRestrictionTriggerOnlyInCurrentMode() throws Exception {
		String feed = "<ItemList><Item Action='Modify' ItemID='I3' UnitOfMeasure='EACH' OrganizationCode='ZEN'/></ItemList>";
		// The same single Modify feed runs twice, and only the mode differs. With
		// STOCK_PROTECTION_MODE=LEGACY no getItemList call is made.
		run(env, MasterDataFeedUtils.class, "processItemFeed", feed, "STOCK_PROTECTION_MODE=LEGACY");
		assertTrue(API.getCalls("getItemList").isEmpty());
		// Without the property, getItemList is queried for I3.
		run(env, MasterDataFeedUtils.class, "processItemFeed", feed);
		assertEquals("I3", attr(onlyCall("getItemList").input, "//@ItemID"));
	}

	/**
	 * Returns the stored zip location as "latitude,longitude,lockid", or null when no row exists,
	 * so the test can see both the values and how often the row was written.
	 */
	private String zipRow(String zipCode) throws Exception {
		try (ResultSet rows = env.getDBConnection().createStatement().executeQuery(
				"SELECT LATITUDE, LONGITUDE, LOCKID FROM YFS_ZIP_CODE_LOCATION WHERE ZIP_CODE = '" + zipCode + "'")) {
			return rows.next() ? rows.getString(1) + "," + rows.getString(2) + "," + rows.getInt(3) : null;
		}
	}

	@Test
	public void storeFeedManagesTheHierarchyAndTheStoresZipCodeLocation() throws Exception {
		// The host already holds S100 with a DHL pickup schedule whose day key K1 must survive
		// when the feed's schedules are applied.
		API.answer("getOrganizationList", "<OrganizationList><Organization OrganizationCode='S100'><Node>"
				+ "<NodeCarrierServicePickupScheduleList><NodeCarrierServicePickupSchedule CarrierServiceCode='DHL' "
				+ "EffectiveToDate='2099-12-31' NodeServicePickupDowKey='K1'/></NodeCarrierServicePickupScheduleList></Node>"
				+ "</Organization></OrganizationList>");
		API.answer("manageOrganizationHierarchy", "<Organization OrganizationCode='S100' Done='Y'/>");
		// The %s is the latitude, so the same store can be fed twice with only one coordinate
		// changed.
		String store = "<Organization OrganizationCode='S100'><BillingPersonInfo ZipCode='ZS1 1AA' Country='GB' Latitude='%s' "
				+ "Longitude='-0.12'/><Node><NodeCarrierServicePickupScheduleList><NodeCarrierServicePickupSchedule CarrierServiceCode='DHL'/>"
				+ "<NodeCarrierServicePickupSchedule CarrierServiceCode='UPS'/></NodeCarrierServicePickupScheduleList></Node></Organization>";
		Document result = run(env, MasterDataFeedUtils.class, "processStoreFeed", String.format(store, "51.5"));
		assertEquals("Y", attr(result, "/Organization/@Done"));
		Document hierarchy = onlyCall("manageOrganizationHierarchy").input;
		// The billing first name is derived from the organization code: "Site No " followed by
		// S100.
		assertEquals("Site No S100", attr(hierarchy, "/Organization/BillingPersonInfo/@FirstName"));
		assertEquals("K1", attr(hierarchy, "//NodeCarrierServicePickupSchedule[@CarrierServiceCode='DHL']/@NodeServicePickupDowKey"));
		// UPS is unknown to the host, so its schedule gets the default effective-from date, while
		// DHL keeps the host's existing key.
		assertEquals("2017-01-01", attr(hierarchy, "//NodeCarrierServicePickupSchedule[@CarrierServiceCode='UPS']/@EffectiveFromDate"));
		// The first feed inserts the zip code row with LOCKID 0.
		assertEquals("51.5,-0.12,0", zipRow("ZS1 1AA"));
		run(env, MasterDataFeedUtils.class, "processStoreFeed", String.format(store, "51.6"));
		// The second feed updates the same row instead of adding one: latitude moves from 51.5 to
		// 51.6 and LOCKID rises from 0 to 1.
		assertEquals("51.6,-0.12,1", zipRow("ZS1 1AA"));
	}

	@Test
	public void anUnknownStoreIsCreatedAsALegacyNode() throws Exception {
		API.answer("getOrganizationList", "<OrganizationList/>");
		run(env, MasterDataFeedUtils.class, "processCarrierScheduleFeed", "<Organization OrganizationCode='S200'><Node/></Organization>");
		// No organization is found for S200, so the carrier schedule feed creates it with a LEGACY
		// node.
		assertEquals("LEGACY", attr(onlyCall("manageOrganizationHierarchy").input, "/Organization/Node/@NodeType"));
	}

	@Test
	public void storeCalendarFeedCreatesTheCalendarAndSetsItOnTheNode() throws Exception {
		// No calendar exists yet, so createCalendar is expected, and its answer is what the
		// handler returns.
		API.answer("getCalendarList", "<Calendars/>");
		API.answer("createCalendar", "<Calendar Created='Y'/>");
		Document result = run(env, MasterDataFeedUtils.class, "processStoreCalendarFeed", "<Calendar OrganizationCode='S100'>"
				+ "<EffectivePeriods><EffectivePeriod><Shifts><Shift/></Shifts></EffectivePeriod></EffectivePeriods>"
				+ "<CalendarDayExceptions><CalendarDayException Date='2026-12-25' ExceptionType='1'/></CalendarDayExceptions></Calendar>");
		assertEquals("Y", attr(result, "/Calendar/@Created"));
		Document calendar = onlyCall("createCalendar").input;
		// The key is the organization code plus "_CALENDAR", giving S100_CALENDAR.
		assertEquals("S100_CALENDAR", attr(calendar, "/Calendar/@CalendarKey"));
		assertEquals("GENERAL", attr(calendar, "//Shifts/Shift/@ShiftName"));
		// The bare Shift is named GENERAL, and the day exception gets a shift ending at 23:59:59.
		assertEquals("23:59:59", attr(calendar, "//CalendarDayException/ExceptionShifts/ExceptionShift/Shift/@ShiftEndTime"));
		// Once the calendar exists, the node is pointed at it through ShippingCalendarKey.
		assertEquals("S100_CALENDAR", attr(onlyCall("manageOrganizationHierarchy").input, "/Organization/Node/@ShippingCalendarKey"));
	}

	@Test
	public void storeCalendarFeedChangesAnExistingCalendar() throws Exception {
		API.answer("getCalendarList", "<Calendars><Calendar CalendarKey='CK1'/></Calendars>");
		run(env, MasterDataFeedUtils.class, "processStoreCalendarFeed", "<Calendar OrganizationCode='S100'/>");
		// An existing calendar turns the request into changeCalendar addressed by CalendarId
		// S100_CALENDAR, and no calendar is created.
		assertEquals("S100_CALENDAR", attr(onlyCall("changeCalendar").input, "/Calendar/@CalendarId"));
		assertTrue(API.getCalls("createCalendar").isEmpty());
	}

	@Test
	public void multiApiMessageIsSplitOneApiPerMessage() throws Exception {
		run(env, MasterDataFeedUtils.class, "splitMultiAPIMessageForAsyncProcessing",
				"<MultiApi><API Name='a'><Input/></API><API Name='b'><Input/></API></MultiApi>");
		List<StubApi.Call> sent = API.getCalls("SendToUtilityQ");
		// Two API elements must yield two SendToUtilityQ messages.
		assertEquals(2, sent.size());
		assertEquals("b", attr(sent.get(1).input, "/MultiApi/API/@Name"));
		// The second message holds API b alone, so order is kept and no message carries both APIs.
		assertEquals("1", attr(sent.get(1).input, "count(/MultiApi/API)"));
	}

	@Test
	public void userFeedModifiesAnExistingUserAndCreatesANewOne() throws Exception {
		// The first lookup finds u1 and the second finds nothing, so u1 is modified and u2 is
		// created, with one call of each kind.
		API.answer("getUserList.1", "<UserList><User Loginid='u1'/></UserList>");
		API.answer("getUserList.2", "<UserList/>");
		run(env, MasterDataFeedUtils.class, "manageUser", "<User Loginid='u1'/>");
		run(env, MasterDataFeedUtils.class, "manageUser", "<User Loginid='u2'/>");
		assertEquals("u1", attr(onlyCall("modifyUserHierarchy").input, "/User/@Loginid"));
		assertEquals("u2", attr(onlyCall("createUserHierarchy").input, "/User/@Loginid"));
	}

	@Test
	public void resourcePoolIsCreatedOnlyWhenMissing() throws Exception {
		// The first lookup is empty and the second finds RP1, so feeding the same pool twice
		// creates it only once.
		API.answer("getResourcePoolList.1", "<ResourcePools/>");
		API.answer("getResourcePoolList.2", "<ResourcePools><ResourcePool ResourcePoolId='RP1'/></ResourcePools>");
		String pool = "<ResourcePool ResourcePoolId='RP1' CapacityOrganizationCode='ZEN' Node='S100'/>";
		run(env, MasterDataFeedUtils.class, "manageResourcePoolCreation", pool);
		run(env, MasterDataFeedUtils.class, "manageResourcePoolCreation", pool);
		assertEquals("S100", attr(onlyCall("createResourcePool").input, "/ResourcePool/@Node"));
	}

	@Test
	public void transferScheduleUpdatesTheExistingSchedule() throws Exception {
		API.answer("getNodeTransferScheduleList", "<NodeTransferSchedules><NodeTransferSchedule NodeTransferScheduleKey='T1'/></NodeTransferSchedules>");
		run(env, MasterDataFeedUtils.class, "manageNodeTransferSchedule", "<NodeTransferSchedule FromNode='DC1' ToNode='S100'/>");
		// The existing schedule key T1 is reused rather than a new schedule being made.
		assertEquals("T1", attr(onlyCall("manageNodeTransferSchedule").input, "/NodeTransferSchedule/@NodeTransferScheduleKey"));
		// The ToNode S100 is the node the handler looks up as a ship node.
		assertEquals("S100", attr(onlyCall("getShipNodeList").input, "//@ShipNode"));
	}

	@Test
	public void categoryFeedDropsExistingCategoriesAndNumbersNewOnes() throws Exception {
		// The first category (Old) is found on lookup and the second (New) is not, so only New
		// reaches manageCategory.
		API.answer("getCategoryList.1", "<CategoryList><Category CategoryID='5'/></CategoryList>");
		API.answer("getCategoryList.2", "<CategoryList/>");
		run(env, MasterDataFeedUtils.class, "invokeManageCategory", "<CategoryList><Category CategoryDomainKey='L4' Description='Old'/>"
				+ "<Category CategoryDomainKey='L4' Description='New'/></CategoryList>");
		Document manage = onlyCall("manageCategory").input;
		assertEquals("1", attr(manage, "count(/CategoryList/Category)"));
		assertEquals("New", attr(manage, "/CategoryList/Category/@Description"));
		// The new category gets a generated all-digit CategoryID; its exact value is not fixed.
		assertTrue(attr(manage, "/CategoryList/Category/@CategoryID").matches("\\d+"));
	}
}
