/*
 * Exercises AvailabilityWrapper's entry points against canned API answers: getAvailability for
 * home and same-day delivery, getStoreAvailability for Store and LEGACY nodes, and
 * reserveAvailableInventory. Each test registers the inventory answer it needs, runs the method
 * with name=value properties, then checks the recorded inputs of downstream calls as well as the
 * returned document. The setup gives every test three common codes and two carrier delivery
 * options, which the same-day tests replace with their own.
 */
package com.zenvenia.om.api.availability;

import static com.zenvenia.om.HostRun.API;
import static com.zenvenia.om.HostRun.attr;
import static com.zenvenia.om.HostRun.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import com.zenvenia.om.common.GeneralUtils;

import stubs.StubApi;
import stubs.StubEnvironment;

public class AvailabilityWrapperTest {

	/**
	 * A single home-delivery line for a UK ship-to; the same-day and reservation tests derive
	 * their requests from it by text replacement.
	 */
	private static final String PROMISE = "<Promise OrganizationCode='ZEN' EnterpriseCode='ZEN' SourcingClassification='uk'>"
			+ "<ShipToAddress Country='GB' City='Leeds' ZipCode='LS1'/><PromiseLines>"
			+ "<PromiseLine LineId='1' ItemID='I1' RequiredQty='1' LineType='HD' UnitOfMeasure='EACH'/></PromiseLines></Promise>";
	private final StubEnvironment env = new StubEnvironment("admin", "test");

	@Before
	public void reset() {
		API.reset();
		// Three common codes, which the weekend test sees again among the excluded delivery
		// groups.
		API.answer("getCommonCodeList", "<CommonCodeList><CommonCode CodeValue='NONDEL'/><CommonCode CodeValue='SAT'/>"
				+ "<CommonCode CodeValue='SUN'/></CommonCodeList>");
		API.answer("GetDeliveryOptions", "<GetDeliveryOptionsOutput><DeliveryOptions>"
				+ "<DeliveryOption CarrierServiceCode='STD' ExpectedDeliveryDateFrom='2026-12-22T09:00:00.000Z' ExpectedDeliveryDateTo='2026-12-22T18:00:00.000Z'/>"
				+ "<DeliveryOption CarrierServiceCode='NDD' ExpectedDeliveryDateFrom='2026-12-21T09:00:00.000Z' ExpectedDeliveryDateTo='2026-12-21T18:00:00.000Z'/>"
				+ "</DeliveryOptions></GetDeliveryOptionsOutput>");
	}

	/**
	 * Builds an interaction for one node, with the ship node and the ship-to both in GB and a
	 * fixed ship date.
	 */
	private static String interaction(String node, String no) {
		return "<Interaction Node='" + node + "' InteractionNo='" + no + "' ShipDate='2026-12-20T10:00:00+00:00'><ShipNode ShipNode='" + node
				+ "'><ShipNodePersonInfo Country='GB'/></ShipNode><PersonInfoShipTo Country='GB'/></Interaction>";
	}

	private static String line(String id, String node, String no, String procurement) {
		return "<PromiseLine LineId='" + id + "' ItemID='I" + id + "' FulfillmentType='HD'><Assignments><Assignment ShipNode='" + node
				+ "' InteractionNo='" + no + "'>" + procurement + "</Assignment></Assignments></PromiseLine>";
	}

	@Test
	public void homeDeliveryAvailabilityCarriesTheCarrierDeliveryOptionsPerAssignment() throws Exception {
		API.answer("FindInventoryService", "<Promise><SuggestedOption><Option><Interactions>" + interaction("DC1", "1")
				+ "</Interactions><PromiseLines>" + line("1", "DC1", "1", "") + "</PromiseLines></Option></SuggestedOption></Promise>");
		Document result = run(env, AvailabilityWrapper.class, "getAvailability", PROMISE, "BBA_UK_CARRIERSERVICECODE=BBA");
		// The request sent to inventory is stamped HD from the line's LineType.
		assertEquals("HD", attr(API.getCalls("FindInventoryService").get(0).input, "//PromiseLine/@FulfillmentType"));
		// Both carrier options are copied under the assignment.
		assertEquals("2", attr(result, "count(//Assignment/DeliveryOptions/DeliveryOption)"));
		// The carrier's UTC time ending in Z comes back with an explicit +00:00 offset and without
		// milliseconds.
		assertEquals("2026-12-21T18:00:00+00:00", attr(result, "//Assignment//DeliveryOption[@CarrierServiceCode='NDD']/@ExpectedDeliveryDateTo"));
		// Delivery options are requested from the assignment's ship node.
		assertEquals("DC1", attr(API.getCalls("GetDeliveryOptions").get(0).input, "/DeliveryUnit/ShipNode/@ShipNode"));
	}

	@Test
	public void weekendServicesAreExcludedOnlyForTheInteractionWithProcurements() throws Exception {
		// Three nodes, each on its own interaction; the lines on DC1 and DC3 carry a procurement,
		// while DC2's does not.
		API.answer("FindInventoryService", "<Promise><SuggestedOption><Option><Interactions>" + interaction("DC1", "1")
				+ interaction("DC2", "2") + interaction("DC3", "3") + "</Interactions><PromiseLines>"
				+ line("1", "DC1", "1", "<Procurements><Procurement/></Procurements>") + line("2", "DC2", "2", "")
				+ line("3", "DC3", "3", "<Procurements><Procurement/></Procurements>") + "</PromiseLines></Option></SuggestedOption></Promise>");
		run(env, AvailabilityWrapper.class, "getAvailability", PROMISE, "BBA_UK_CARRIERSERVICECODE=BBA",
				"SATURDAY_HD_CARRIERSERVICECODE=SAT", "SUNDAY_HD_CARRIERSERVICECODE=SUN");
		Map<String, String> excluded = new HashMap<String, String>();
		for (StubApi.Call call : API.getCalls("GetDeliveryOptions")) {
			excluded.put(attr(call.input, "/DeliveryUnit/ShipNode/@ShipNode"),
					attr(call.input, "count(/DeliveryUnit/ExcludedDeliveryGroups/CommonCodeList/CommonCode)"));
		}
		// Interactions with a procurement get five excluded groups against three for DC2; the
		// difference of two matches the Saturday and Sunday service properties.
		assertEquals("5", excluded.get("DC1"));
		assertEquals("3", excluded.get("DC2"));
		assertEquals("5", excluded.get("DC3"));
	}

	/**
	 * Sets up a same-day run: a calendar shift and an SDD1 pickup schedule valid every day until
	 * 23:59:59, common codes marking SDD1 as SAMEDAY plus a CARRIER_SLA code, no available
	 * inventory, an SDD suggestion from store S1 to the given ship-to, and an SDD1 carrier option
	 * for today.
	 */
	private void sameDayAnswers(String shipTo) {
		String days = "";
		// Builds MondayValid='Y' MondayPickupTime='23:59:59' and so on for all seven days, used by
		// both the shift and the pickup schedule.
		for (String day : new String[] { "Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday", "Sunday" }) {
			days += day + "Valid='Y' " + day + "PickupTime='23:59:59' ";
		}
		API.answer("getOrganizationHierarchy", "<Organization><Calendars><Calendar><EffectivePeriods><EffectivePeriod><Shifts>"
				+ "<Shift " + days + "ShiftStartTime='00:00:00' ShiftEndTime='23:59:59'/></Shifts></EffectivePeriod></EffectivePeriods>"
				+ "</Calendar></Calendars><Node><NodeCarrierServicePickupScheduleList><NodeCarrierServicePickupSchedule "
				+ "CarrierServiceCode='SDD1' " + days + "/></NodeCarrierServicePickupScheduleList></Node></Organization>");
		API.answer("getCommonCodeList", "<CommonCodeList><CommonCode CodeValue='SDD1' CodeShortDescription='SAMEDAY'/>"
				+ "<CommonCode CodeValue='CARRIER_SLA' CodeShortDescription='90'/></CommonCodeList>");
		API.answer("getAvailableInventory", "<Promise><PromiseLines/></Promise>");
		API.answer("FindInventoryService", "<Promise EnterpriseCode='ZEN'><SuggestedOption><Option><Interactions>"
				+ interaction("S1", "1").replace("<PersonInfoShipTo Country='GB'/>", "<PersonInfoShipTo " + shipTo + "/>")
				+ "</Interactions><PromiseLines>" + line("1", "S1", "1", "").replace("FulfillmentType='HD'", "FulfillmentType='SDD'")
				+ "</PromiseLines></Option></SuggestedOption></Promise>");
		// Today's date in the JVM's default time zone, so the canned option falls on the day the
		// test runs.
		String today = new java.text.SimpleDateFormat("yyyy-MM-dd").format(new java.util.Date());
		API.answer("GetDeliveryOptions", "<GetDeliveryOptionsOutput><DeliveryOptions><DeliveryOption CarrierServiceCode='SDD1' "
				+ "ExpectedDeliveryDateFrom='" + today + "T12:00:00.000Z' ExpectedDeliveryDateTo='" + today + "T18:00:00.000Z'/>"
				+ "</DeliveryOptions></GetDeliveryOptionsOutput>");
	}

	@Test
	public void sameDayDeliveryIsAskedFirstAndItsOptionsGetSlotTimes() throws Exception {
		sameDayAnswers("Country='GB' City='London'");
		// SDD_UK's value is the key of another property, SDD_UK_CITIES, whose list includes
		// London; SDD_TIMEZONES is a semicolon list with a space after the separator.
		Document result = run(env, AvailabilityWrapper.class, "getAvailability", PROMISE.replace("Leeds", "London"),
				"BBA_UK_CARRIERSERVICECODE=BBA", "SDD_UK=SDD_UK_CITIES", "SDD_UK_CITIES=London,Manchester",
				"SDD_TIMEZONES=America/New_York; Europe/London");
		// Same-day is asked for first, then a second inventory call asks for home delivery.
		assertEquals("SDD", attr(API.getCalls("FindInventoryService").get(0).input, "//PromiseLine/@FulfillmentType"));
		assertEquals("HD", attr(API.getCalls("FindInventoryService").get(1).input, "//PromiseLine/@FulfillmentType"));
		Element option = (Element) GeneralUtils.extractNode(result, "//DeliveryOption[@CarrierServiceCode='SDD1']");
		// Slot times are plain HH:mm:ss values with no date part.
		assertTrue(option.getAttribute("SlotStartTime").matches("\\d\\d:\\d\\d:\\d\\d"));
		assertTrue(option.getAttribute("SlotEndTime").matches("\\d\\d:\\d\\d:\\d\\d"));
		// The hierarchy template holds no MondayValid on Shift but does ask for pickup-override
		// times.
		assertEquals("", attr(API.getCalls("getOrganizationHierarchy").get(0).template, "//Shift/@MondayValid"));
		assertEquals("true", attr(API.getCalls("getOrganizationHierarchy").get(0).template, "boolean(//NodeCarrierServicePickupOverride/@PickupTime)"));
	}

	@Test
	public void usSameDayOrdersWithoutAnEarliestShipDateGetAReadyByOption() throws Exception {
		sameDayAnswers("Country='US' City='New York'");
		// No carrier options this time, so any SDD1 option in the result is produced by the
		// wrapper.
		API.answer("GetDeliveryOptions", "<GetDeliveryOptionsOutput><DeliveryOptions/></GetDeliveryOptionsOutput>");
		String request = PROMISE.replace("uk", "us").replace("GB", "US").replace("Leeds", "New York");
		String[] properties = { "BBA_UK_CARRIERSERVICECODE=BBA", "SDD_US=SDD_US_CITIES", "SDD_US_CITIES=New York", "SDD_TIMEZONES=America/New_York" };
		Document result = run(env, AvailabilityWrapper.class, "getAvailability", request, properties);
		// The ReadyBy value must be a full date-time beginning with a four-digit year.
		assertTrue(attr(result, "//DeliveryOption[@CarrierServiceCode='SDD1'][1]/@ReadyBy").matches("\\d{4}-\\d\\d-\\d\\dT.*"));
		// The carrier's own same-day option carries slot times but no ReadyBy.
		sameDayAnswers("Country='US' City='New York'");
		// Reruns with the SDD1 carrier option restored by sameDayAnswers; the first SDD1 option is
		// still expected to hold a ReadyBy date-time.
		Document withCarrierOption = run(env, AvailabilityWrapper.class, "getAvailability", request, properties);
		assertTrue(attr(withCarrierOption, "//DeliveryOption[@CarrierServiceCode='SDD1'][1]/@ReadyBy").matches("\\d{4}-\\d\\d-\\d\\dT.*"));
	}

	private static final String STORE_REQUEST = "<StoreAvailability Store='S1' EnterpriseCode='ZEN' SourcingClassification='uk'><PromiseLines>"
			+ "<PromiseLine LineId='1' ItemID='I1' RequiredQty='1' LineType='CIS'><PromiseLineOptions><PromiseLineOption OptionItemID='MONO'/>"
			+ "</PromiseLineOptions></PromiseLine><PromiseLine LineId='2' ItemID='I2' RequiredQty='1' LineType='CIS'/></PromiseLines></StoreAvailability>";

	@Test
	public void storeAvailabilityAddsNearbyStoresAndRetriesTheUnavailableLines() throws Exception {
		// An organization with a Store node and a GB corporate address.
		API.answer("getOrganizationList", "<OrganizationList><Organization ParentOrganizationCode='ZEN'><Node NodeType='Store'/>"
				+ "<CorporatePersonInfo Country='GB' ZipCode='LS1'/></Organization></OrganizationList>");
		// S1 is the requesting store itself, so only S2 should become an alternate.
		API.answer("getSurroundingNodeList", "<GetSurroundingNodeList><NodeList><Node ShipNode='S1'/><Node ShipNode='S2' NodeType='Store'/>"
				+ "</NodeList></GetSurroundingNodeList>");
		API.answer("getStoreAvailability", "<Promise><PromiseLines><PromiseLine LineId='1'><CurrentStorePickup UnavailableQty='0'/></PromiseLine>"
				+ "<PromiseLine LineId='2'><CurrentStorePickup UnavailableQty='1'/></PromiseLine></PromiseLines></Promise>");
		API.answer("FindInventoryService", "<Promise><SuggestedOption><Option><PromiseLines><PromiseLine LineId='2'><Assignments>"
				+ "<Assignment ShipNode='DC1' Quantity='1'/></Assignments></PromiseLine></PromiseLines></Option></SuggestedOption></Promise>");
		run(env, AvailabilityWrapper.class, "getStoreAvailability", STORE_REQUEST, "DISTANCE_TO_CONSIDER=12");
		// DISTANCE_TO_CONSIDER is passed through as DistanceToConsider.
		assertEquals("12", attr(API.getCalls("getSurroundingNodeList").get(0).input, "/GetSurroundingNodeList/@DistanceToConsider"));
		Document storeRequest = API.getCalls("getStoreAvailability").get(0).input;
		assertEquals("S2", attr(storeRequest, "//PromiseLine[@LineId='2']/AlternateNodes/AlternateNode/@Node"));
		assertEquals("N", attr(storeRequest, "//PromiseLine[@LineId='1']/@ConsiderCurrentStoreInventory"));
		Document retry = API.getCalls("FindInventoryService").get(0).input;
		assertEquals("1", attr(retry, "count(//PromiseLine)"));
		assertEquals("S1", attr(retry, "//PromiseLine[@LineId='2']/@ShipNode"));
	}

	@Test
	public void legacyStoreAvailabilityComesFromFindInventory() throws Exception {
		// A LEGACY node type means no getStoreAvailability call; the answer is built from the
		// inventory result alone.
		API.answer("getOrganizationList", "<OrganizationList><Organization><Node NodeType='LEGACY'/></Organization></OrganizationList>");
		API.answer("FindInventoryService", "<Promise><SuggestedOption><Option><PromiseLines><PromiseLine LineId='1' RequiredQty='1'>"
				+ "<Assignments><Assignment ShipNode='S1' InvQty='1' ExpectedDeliveryDateTo='2026-12-20T10:00:00'/></Assignments></PromiseLine>"
				+ "</PromiseLines></Option><UnavailableLines><UnavailableLine LineId='2' RequiredQty='1'/></UnavailableLines></SuggestedOption></Promise>");
		Document result = run(env, AvailabilityWrapper.class, "getStoreAvailability", STORE_REQUEST);
		// The node type is copied into CurrentStorePickup, unavailable quantities are 0 and 1, and
		// the assignment's ExpectedDeliveryDateTo becomes the pickup date.
		assertEquals("LEGACY", attr(result, "//PromiseLine[@LineId='1']/CurrentStorePickup/@NodeType"));
		assertEquals("0", attr(result, "//PromiseLine[@LineId='1']/CurrentStorePickup/@UnavailableQty"));
		assertEquals("1", attr(result, "//PromiseLine[@LineId='2']/CurrentStorePickup/@UnavailableQty"));
		assertEquals("2026-12-20T10:00:00", attr(result, "//PromiseLine[@LineId='1']/CurrentStorePickup/Pickup/@PickupDate"));
		assertEquals("S1", attr(API.getCalls("FindInventoryService").get(0).input, "//PromiseLine[@LineId='1']/@ShipNode"));
		assertTrue(API.getCalls("getStoreAvailability").isEmpty());
	}

	@Test
	public void reservationGoesToTheReservationService() throws Exception {
		API.answer("ReserveAvailableInventoryService", "<Promise><SuggestedOption><Option><PromiseLines><PromiseLine LineId='1'>"
				+ "<Assignments><Assignment ShipNode='DC1'/></Assignments></PromiseLine></PromiseLines></Option></SuggestedOption></Promise>");
		// The request root is renamed Reservation, yet the reservation service receives a Promise
		// root, and its assignment is returned in the result.
		Document result = run(env, AvailabilityWrapper.class, "reserveAvailableInventory", PROMISE.replace("<Promise ", "<Reservation ")
				.replace("</Promise>", "</Reservation>"), "BBA_UK_CARRIERSERVICECODE=BBA");
		assertEquals("DC1", attr(result, "//Assignment/@ShipNode"));
		assertEquals("Promise", API.getCalls("ReserveAvailableInventoryService").get(0).input.getDocumentElement().getNodeName());
	}
}
