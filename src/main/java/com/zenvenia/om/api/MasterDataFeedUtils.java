/*
 * Entry points for master-data feeds that turn incoming XML into platform API calls through
 * invokeAPI. Most of them query first, so a record that already exists is updated or skipped
 * instead of being created twice. Each feed arrives as one Document, which the method mostly
 * enriches in place before passing it to the API, so callers see the changed input afterwards. The
 * store feed fills address names and then hands its document to the carrier-schedule method, and
 * the calendar feed ends by linking the calendar to the node as its shipping calendar. Values
 * placed into XML templates go through escapeXml, values placed into XPath predicates go through
 * toXPathLiteral, and a separate splitter sends each API of a MultiApi message to a service on its
 * own.
 */
package com.zenvenia.om.api;

import com.zenvenia.om.annotation.SDFComponent;
import com.zenvenia.om.common.GeneralUtils;
import com.zenvenia.om.common.enums.ApiAction;
import com.zenvenia.om.common.enums.AttributeNamesEnum;
import com.zenvenia.om.common.enums.CallAPIEnum;
import com.zenvenia.om.common.enums.CallServiceEnum;
import com.zenvenia.om.common.enums.LiteralValuesEnum;
import com.zenvenia.om.protectionrestriction.impl.StockProtectionFactory;
import com.yantra.yfc.dom.YFCDocument;
import com.yantra.yfc.log.YFCLogCategory;
import com.yantra.yfs.japi.YFSEnvironment;

import java.io.File;

import org.apache.commons.lang3.StringEscapeUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Custom APIs to handle Master Data Feed/Uploads.
 */
public class MasterDataFeedUtils extends AbstractCustomAPI {

    private static final YFCLogCategory LOGGER = YFCLogCategory.instance(MasterDataFeedUtils.class);

    /**
     * Fixed effective window given to carrier pickup schedules that have no stored match. The end
     * value also picks which stored schedule counts as the current one whose key is reused.
     */
    private static final String CARRIER_SCHEDULE_EFF_START_DATE = "2017-01-01";
    private static final String CARRIER_SCHEDULE_EFF_END_DATE = "2099-12-31";
    /**
     * Fixed effective window written onto every EffectivePeriod of a calendar feed, whether the
     * calendar is created or changed.
     */
    private static final String CALENDAR_EFF_START_DATE = "2017-01-01";
    private static final String CALENDAR_EFF_END_DATE = "2099-12-31";

    /**
     * Together these make each shift cover the whole day, for normal shifts and for exception
     * shifts alike.
     */
    private static final String CALENDAR_SHIFT_START_TIME = "00:00:00";
    private static final String CALENDAR_SHIFT_END_TIME = "23:59:59";
    /**
     * Appended to the organization code to form both the calendar ID and its description, so each
     * organization maps to exactly one calendar.
     */
    private static final String CALENDAR_ID_SUFFIX = "_CALENDAR";

    /**
     * Property key whose value is the category domain under which item-feed categories are looked
     * up and created.
     */
    private static final String LEVEL4_HIERARCHY_CATEGORY_DOMAIN_KEY = "LEVEL4_HIERARCHY_CATEGORY_DOMAIN_KEY";

    /**
     * Inventory activity for updated items runs only when this property resolves to the name of
     * the CURRENT stock protection mode; the default makes that the behaviour when the property is
     * absent.
     */
    private static final String STOCK_PROTECTION_MODE_KEY = "STOCK_PROTECTION_MODE";
    private static final String STOCK_PROTECTION_MODE_DEFAULT = "CURRENT";

    /**
     * Looks a category up by domain and ShortDescription. Callers pass both values already
     * XML-escaped, because they are substituted straight into an attribute.
     */
    private static final String GET_CATEGORY_LIST_INPUT =
            "<Category CategoryDomainKey='%s' ShortDescription='%s' GetUnpublishedCategories='Y' IgnoreOrdering='Y' IsClassification='Y' />";

    /**
     * The first placeholder is the organization code and the next two are domain and ID. The same
     * escaped description fills both Description and ShortDescription, which is what the lookup
     * template later matches on.
     */
    private static final String MANAGE_CATEGORY_INPUT =
            "<CategoryList><Category Action='Create' OrganizationCode='%s' CategoryDomainKey='%s' CategoryID='%s' CategoryPath='' "
                    + "IsClassification='Y' Description='%s'  ShortDescription='%s' Status='3000' /></CategoryList>";

    /**
     * Sets the node's ShippingCalendarKey to the calendar ID built in processStoreCalendarFeed.
     */
    private static final String MANAGE_ORG_HIEARACHY_INPUT =
            "<Organization OrganizationCode='%s'><Node ShippingCalendarKey='%s' /></Organization>";

    private static final String GET_ORG_HIEARACHY_INPUT = "<Organization OrganizationCode='%s' />";

    /**
     * Output template for getOrganizationList that asks only for the organization code and the
     * keys, dates and service codes of existing pickup schedules and overrides, which is all
     * processCarrierScheduleFeed matches on.
     */
    private static final String GET_ORG_HIEARACHY_OUTPUT_TEMPLATE_XML =
            "<Organization OrganizationCode=''><Node><NodeCarrierServicePickupScheduleList><NodeCarrierServicePickupSchedule CarrierServiceCode='' EffectiveFromDate='' EffectiveToDate=''  "
                    + "NodeServicePickupDowKey='' /></NodeCarrierServicePickupScheduleList><NodeCarrierServicePickupOverrideList><NodeCarrierServicePickupOverride CarrierServiceCode='' "
                    + "NodeServicePickupOverrideKey='' OverrideDate='' /></NodeCarrierServicePickupOverrideList></Node></Organization>";

    /**
     * Parsed once when the class loads and passed to every getOrganizationList call as the output
     * template.
     */
    private static final Document GET_ORG_HIEARACHY_OUTPUT_TEMPLATE =
            YFCDocument.getDocumentFor(GET_ORG_HIEARACHY_OUTPUT_TEMPLATE_XML).getDocument();

    private static final String GET_USER_INPUT = "<User Loginid='%s' />";

    private static final String GET_RESOURCE_POOL_INPUT =
            "<ResourcePool ResourcePoolId='%s' CapacityOrganizationCode='%s' Node='%s'  />";

    private static final String GET_NODE_TRANSFER_SCHEDULE_INPUT =
            "<NodeTransferSchedule FromNode='%s' ToNode='%s' />";

    private static final String DELETE_NODE_TRANSFER_SCHEDULE_INPUT =
            "<NodeTransferSchedule NodeTransferScheduleKey='%s' />";

    /**
     * Looks a calendar up by organization and the derived calendar ID.
     */
    private static final String GET_CALENDAR_DETAILS_INPUT =
            "<Calendar OrganizationCode='%s'  CalendarId='%s' />";

    private static final String GET_CALENDAR_DETAILS_OUTPUT_TEMPLATE_XML =
            "<Calendar CalendarDescription='' CalendarId='' CalendarKey='' OrganizationCode='' ><EffectivePeriods><EffectivePeriod>"
                    + "<Shifts><Shift ShiftName='' ShiftKey='' ShiftStartTime='' ShiftEndTime='' /></Shifts></EffectivePeriod></EffectivePeriods></Calendar>";

    /**
     * Parsed once when the class loads; only CalendarKey from the result is read here.
     */
    private static final Document GET_CALENDAR_DETAILS_OUTPUT_TEMPLATE = YFCDocument
            .getDocumentFor(GET_CALENDAR_DETAILS_OUTPUT_TEMPLATE_XML).getDocument();

    /**
     * API Entry point to handle Item feed.
     * 
     * @Flow: BRB_MASTER_DATA->ProcessItemFeed
     * 
     * @param env
     * @param manageItemInput
     * @return output of the manageItem API
     */
    @SDFComponent(flows = "BRB_MASTER_DATA->ProcessItemFeed")
    public Document processItemFeed(final YFSEnvironment env, final Document manageItemInput) {
        // Stays null only if manageItem itself yields null; otherwise it carries the manageItem
        // output, not the association results.
        Document response = null;

        if (LOGGER.isVerboseEnabled()) {
            LOGGER.verbose(
                    "Input to processItemFeed is" + GeneralUtils.convertDocToString(manageItemInput));
        }

        // Read once before the loop, so every item in the feed is handled under the same mode.
        String stockProtectionMode =
                getProperty(STOCK_PROTECTION_MODE_KEY, STOCK_PROTECTION_MODE_DEFAULT);

        NodeList items = GeneralUtils.extractNodes(manageItemInput, "/ItemList/Item");
        for (int i = 0; i < items.getLength(); i++) {
            // Items are changed in place in manageItemInput, so the category code set below
            // travels into the single manageItem call after the loop.
            Element item = (Element) items.item(i);

            // Trigger item inventory activity only for items that are
            // neither deleted nor created
            if (StockProtectionFactory.StockProtectionMode.CURRENT.name().equals(stockProtectionMode)) {
                String itemAction = item.getAttribute(AttributeNamesEnum.Action.name());
                if (!ApiAction.Delete.name().equals(itemAction)
                        && !ApiAction.Create.name().equals(itemAction)) {
                    // A deep copy of the item becomes the root of its own document, so the
                    // protection API sees a one-item input and the original item stays in the
                    // feed.
                    Document itemInput = GeneralUtils.createDocument();
                    itemInput.appendChild(itemInput.importNode(item, true));
                    // A fresh instance per item gets this API's properties, so it reads the same
                    // configuration as the feed.
                    ProtectionRestrictionAPI api = new ProtectionRestrictionAPI();
                    api.setProperties(this.getProperties());
                    api.triggerItemInventoryActivity(env, itemInput);
                }
            }

            // Only items whose Extn carries a level-4 hierarchy description get a category; all
            // others keep whatever ClassificationCodes they already have.
            String categoryDescription =
                    GeneralUtils.extractAttribute(item, "./Extn/@Level4HierarchyDescription");

            if (GeneralUtils.isValidString(categoryDescription)) {
                // Escaped once here because the value is substituted into both the lookup and the
                // create templates. For example "Tops & Tees" becomes "Tops &amp; Tees" in the XML
                // text and parses back to "Tops & Tees".
                categoryDescription = StringEscapeUtils.escapeXml(categoryDescription);
                String categoryDomain = getProperty(LEVEL4_HIERARCHY_CATEGORY_DOMAIN_KEY);
                String getCategoryListInputXML = String.format(GET_CATEGORY_LIST_INPUT,
                        StringEscapeUtils.escapeXml(categoryDomain), categoryDescription);

                Document getCategoryListInput =
                        YFCDocument.getDocumentFor(getCategoryListInputXML).getDocument();

                // The lookup matches on ShortDescription within the configured domain; the first
                // CategoryID returned is reused for the item.
                Document categoryListOutput =
                        invokeAPI(env, CallAPIEnum.getCategoryList.name(), getCategoryListInput);

                String categoryID = GeneralUtils.extractAttribute(categoryListOutput,
                        "/CategoryList/Category/@CategoryID");
                boolean categoryExists = GeneralUtils.isValidString(categoryID);

                if (categoryExists) {
                    LOGGER.info("Category (" + categoryDescription
                            + ") already exits. So will skip adding the same category again.");
                } else {
                    // New categories take their ID from the next value of the category sequence,
                    // and that ID is then written onto the item below.
                    CoreAPIUtils coreAPIUtils = new CoreAPIUtils();
                    categoryID = coreAPIUtils.getNextCategorySequence(env);
                    LOGGER.info("Category (" + categoryDescription
                            + ") does not exit. will add the category under the following Category Domain:"
                            + categoryDomain + ".");

                    // Creates the category under the fixed organization from LiteralValuesEnum, in
                    // the configured domain, with the escaped description as both Description and
                    // ShortDescription.
                    String manageCategoryInputXML = String.format(MANAGE_CATEGORY_INPUT,
                            LiteralValuesEnum.Zenvenia.name(), StringEscapeUtils.escapeXml(categoryDomain),
                            StringEscapeUtils.escapeXml(categoryID), categoryDescription,
                            categoryDescription);
                    Document manageCategoryInput =
                            YFCDocument.getDocumentFor(manageCategoryInputXML).getDocument();
                    invokeAPI(env, CallAPIEnum.manageCategory.name(), manageCategoryInput);
                }

                // A missing ClassificationCodes element is created and appended, so the
                // CommodityCode below always has an element to land on.
                Element classificationCode =
                        (Element) GeneralUtils.extractNode(item, "./ClassificationCodes");
                if (classificationCode == null) {
                    classificationCode = manageItemInput.createElement("ClassificationCodes");
                    item.appendChild(classificationCode);
                }
                // Either the ID of the found category or the newly sequenced one becomes the
                // item's CommodityCode.
                classificationCode.setAttribute(AttributeNamesEnum.CommodityCode.name(), categoryID);
            }
        }

        // One manageItem call covers the whole feed after all items have been enriched.
        response = invokeAPI(env, CallAPIEnum.manageItem.name(), manageItemInput);

        // Associations are sent only after manageItem, so items created by this feed exist before
        // associations refer to them.
        NodeList itemAssociations =
                GeneralUtils.extractNodes(manageItemInput, "/ItemList/Item/AssociationList");
        if (itemAssociations != null && itemAssociations.getLength() > 0) {
            for (int i = 0; i < itemAssociations.getLength(); i++) {
                Element itemAssociation = (Element) itemAssociations.item(i);

                // The association's own Item's UnitOfMeasure. The value is set on the association
                // in manageItemInput before the copy below, so the order of these two steps matters.
                String unitOfMeasure =
                        GeneralUtils.extractAttribute(itemAssociation, "./../@UnitOfMeasure");
                // Writing the UnitOfMeasure into manageItemInput means the feed document returned
                // to callers carries it too.
                itemAssociation.setAttribute(AttributeNamesEnum.UnitOfMeasure.name(), unitOfMeasure);
                // Each AssociationList is deep-copied into its own document, giving one
                // modifyItemAssociations call per item.
                Document manageItemAssociationInput = GeneralUtils.createDocument();
                manageItemAssociationInput
                        .appendChild(manageItemAssociationInput.importNode(itemAssociation, true));

                if (LOGGER.isVerboseEnabled()) {
                    String itemID = itemAssociation.getAttribute(AttributeNamesEnum.ItemID.name());
                    LOGGER.verbose("calling item association for " + itemID + " with the input:"
                            + GeneralUtils.convertDocToString(manageItemAssociationInput));
                }

                invokeAPI(env, CallAPIEnum.modifyItemAssociations.name(),
                        manageItemAssociationInput);
            }
        }

        // Only the manageItem output is returned; association call results are discarded.
        return response;
    }

    /**
     * Store feed: fills missing address first names, then runs the full carrier-schedule flow on
     * the same document, whose output is returned.
     */
    @SDFComponent(flows = "BRB_MASTER_DATA->ProcessStoreFeed")
    public Document processStoreFeed(final YFSEnvironment env, final Document manageStoreInput) {
        Document response = null;

        if (LOGGER.isVerboseEnabled()) {
            LOGGER.verbose(
                    "Input to processStoreFeed is" + GeneralUtils.convertDocToString(manageStoreInput));
        }

        // Used only to build the default name; for example organization code "1204" gives the
        // first name "Site No 1204".
        String organizationCode =
                GeneralUtils.extractAttribute(manageStoreInput, "/Organization/@OrganizationCode");
        populateNameInAddress(manageStoreInput, "/Organization/BillingPersonInfo",
                organizationCode);
        populateNameInAddress(manageStoreInput, "/Organization/CorporatePersonInfo",
                organizationCode);

        // Process the carrier schedule of the store along with the store feed
        response = processCarrierScheduleFeed(env, manageStoreInput);

        return response;
    }

    /**
     * Leaves the address untouched when it is absent or already has a first name, so a name sent
     * in the feed is never overwritten.
     */
    private void populateNameInAddress(final Document manageStoreInput, final String addressXPath,
            final String organizationCode) {
        Element addressElement = (Element) GeneralUtils.extractNode(manageStoreInput, addressXPath);
        if (addressElement != null) {
            String firstName = addressElement.getAttribute(AttributeNamesEnum.FirstName.name());
            if (!GeneralUtils.isValidString(firstName)) {
                firstName = "Site No " + organizationCode;
                addressElement.setAttribute(AttributeNamesEnum.FirstName.name(), firstName);
            }
        }
    }

    /**
     * Matches the feed's pickup schedules and overrides against those already stored for the
     * organization, copying stored keys so manageOrganizationHierarchy updates them instead of
     * adding duplicates, then registers the billing zip code.
     */
    public Document processCarrierScheduleFeed(final YFSEnvironment env,
            final Document carrierScheduleInput) {
        Document response = null;

        if (LOGGER.isVerboseEnabled()) {
            LOGGER.verbose("Input to processCarrierScheduleFeed is"
                    + GeneralUtils.convertDocToString(carrierScheduleInput));
        }

        // Also serves as the lookup key for getOrganizationList; it is escaped before substitution
        // into the template.
        String organizationCode = GeneralUtils.extractAttribute(carrierScheduleInput,
                "/Organization/@OrganizationCode");

        String getOrgHierarchyInputXml = String.format(GET_ORG_HIEARACHY_INPUT,
                StringEscapeUtils.escapeXml(organizationCode));

        Document getOrgHierarchyInput =
                YFCDocument.getDocumentFor(getOrgHierarchyInputXml).getDocument();

        // The output template limits the response to pickup schedule and override details, which
        // the loops below search.
        Document getOrgListOutput = invokeAPI(env, CallAPIEnum.getOrganizationList.name(),
                getOrgHierarchyInput, GET_ORG_HIEARACHY_OUTPUT_TEMPLATE);


        // An empty organization code in the lookup result means the organization is not yet
        // stored.
        String orgCode =
                GeneralUtils.extractAttribute(getOrgListOutput, "/OrganizationList/Organization/@OrganizationCode");
        
        // Organizations not yet known are created as legacy nodes
        if(!GeneralUtils.isValidString(orgCode)){
        	// Only the first Node under the Organization is marked; with no Node element nothing
        	// changes.
        	Element node = (Element) GeneralUtils.extractNode(carrierScheduleInput, "/Organization/Node");
        	if (node != null) {
        		node.setAttribute(AttributeNamesEnum.NodeType.name(), "LEGACY");
        	}
        }        		

        NodeList carrierServicePickupSchedules = GeneralUtils.extractNodes(carrierScheduleInput,
                "/Organization/Node/NodeCarrierServicePickupScheduleList/NodeCarrierServicePickupSchedule");
        if (carrierServicePickupSchedules != null && carrierServicePickupSchedules.getLength() > 0) {
            for (int i = 0; i < carrierServicePickupSchedules.getLength(); i++) {
                Element carrierServicePickupSchedule =
                        (Element) carrierServicePickupSchedules.item(i);
                String carrierServiceCode = carrierServicePickupSchedule
                        .getAttribute(AttributeNamesEnum.CarrierServiceCode.name());

                // Only a stored schedule with the same service code whose end date equals the
                // fixed end date counts as a match. A stored schedule ending on any other date is
                // ignored, and the feed schedule is treated as new.
                String nodeCSPickupKey = GeneralUtils.extractAttribute(getOrgListOutput,
                        "/OrganizationList/Organization/Node/NodeCarrierServicePickupScheduleList/"
                                + "NodeCarrierServicePickupSchedule[@CarrierServiceCode="
                                + toXPathLiteral(carrierServiceCode) + " and @EffectiveToDate='"
                                + CARRIER_SCHEDULE_EFF_END_DATE + "']/@NodeServicePickupDowKey");
                // Copying the stored key makes the hierarchy call update that schedule instead of
                // adding a second one.
                if (GeneralUtils.isValidString(nodeCSPickupKey)) {
                    carrierServicePickupSchedule.setAttribute("NodeServicePickupDowKey",
                            nodeCSPickupKey);
                } else {
                    // A new schedule gets the fixed effective window; dates sent in the feed for
                    // it are overwritten.
                    carrierServicePickupSchedule.setAttribute("EffectiveFromDate",
                            CARRIER_SCHEDULE_EFF_START_DATE);
                    carrierServicePickupSchedule.setAttribute("EffectiveToDate",
                            CARRIER_SCHEDULE_EFF_END_DATE);
                }
            }
        }

        // Overrides are matched on service code and override date together, so one service can
        // have several overrides on different dates.
        NodeList carrierServicePickupOverrides = GeneralUtils.extractNodes(carrierScheduleInput,
                "/Organization/Node/NodeCarrierServicePickupOverrideList/NodeCarrierServicePickupOverride");
        if (carrierServicePickupOverrides != null && carrierServicePickupOverrides.getLength() > 0) {
            for (int i = 0; i < carrierServicePickupOverrides.getLength(); i++) {
                Element carrierServicePickupOverride =
                        (Element) carrierServicePickupOverrides.item(i);
                String carrierServiceCode = carrierServicePickupOverride
                        .getAttribute(AttributeNamesEnum.CarrierServiceCode.name());

                String overrideDate = carrierServicePickupOverride.getAttribute("OverrideDate");

                String nodeCSPickupOverrideKey = GeneralUtils.extractAttribute(getOrgListOutput,
                        "/OrganizationList/Organization/Node/NodeCarrierServicePickupOverrideList/NodeCarrierServicePickupOverride[@CarrierServiceCode="
                                + toXPathLiteral(carrierServiceCode) + " and @OverrideDate="
                                + toXPathLiteral(overrideDate)
                                + "]/@NodeServicePickupOverrideKey");
                // Without a stored match the override is passed on unchanged and is left to the
                // hierarchy call as a new entry.
                if (GeneralUtils.isValidString(nodeCSPickupOverrideKey)) {
                    carrierServicePickupOverride.setAttribute("NodeServicePickupOverrideKey",
                            nodeCSPickupOverrideKey);
                }
            }
        }

        // call the manageOrganizationHierarchy API to create carrier
        // schedule for the store
        response = invokeAPI(env, CallAPIEnum.manageOrganizationHierarchy.name(),
                carrierScheduleInput);

        // Read after the hierarchy call, so zip-code handling only runs once the organization has
        // been saved.
        Element addressElement = (Element) GeneralUtils.extractNode(carrierScheduleInput,
                "/Organization/BillingPersonInfo");

        if (addressElement != null) {
            NonStandardDataUtils dataUtils = new NonStandardDataUtils();
            dataUtils.manageZipCodeLocation(env, addressElement);
        }
        // Returns the manageOrganizationHierarchy output; the zip-code step produces no output
        // here.
        return response;
    }

    /**
     * API Entry point to handle store calendar/opening hours feed.
     * 
     * @Flow: BRB_MASTER_DATA->ProcessStoreCalendarFeed
     * 
     * @param env
     * @param storeCalendarInput
     * @return output of the changeCalendar or createCalendar API
     */
    @SDFComponent(flows = "BRB_MASTER_DATA->ProcessStoreCalendarFeed")
    public Document processStoreCalendarFeed(final YFSEnvironment env,
            final Document storeCalendarInput) {
        Document response = null;

        if (LOGGER.isVerboseEnabled()) {
            LOGGER.verbose("Input to processStoreCalendarFeed is"
                    + GeneralUtils.convertDocToString(storeCalendarInput));
        }

        // The feed's root Calendar element is edited directly and then sent as the change or
        // create input.
        Element calendarElement = storeCalendarInput.getDocumentElement();

        String organizationCode =
                calendarElement.getAttribute(AttributeNamesEnum.OrganizationCode.name());

        // For example organization "1204" gives calendar ID and description "1204_CALENDAR", which
        // are written over whatever the feed sent.
        String calendarID = organizationCode + CALENDAR_ID_SUFFIX;
        calendarElement.setAttribute("CalendarId", calendarID);
        calendarElement.setAttribute("CalendarDescription", calendarID);

        String getCalendarDetailsInputXml =
                String.format(GET_CALENDAR_DETAILS_INPUT, StringEscapeUtils.escapeXml(organizationCode),
                        StringEscapeUtils.escapeXml(calendarID));
        Document getCalendarDetailsInput =
                YFCDocument.getDocumentFor(getCalendarDetailsInputXml).getDocument();

        // The lookup uses the derived ID, so only a calendar that follows the naming rule is
        // found.
        Document existingCalendarDetails = invokeAPI(env, CallAPIEnum.getCalendarList.name(),
                getCalendarDetailsInput, GET_CALENDAR_DETAILS_OUTPUT_TEMPLATE);

        String calendarkey = GeneralUtils.extractAttribute(existingCalendarDetails,
                "/Calendars/Calendar/@CalendarKey");

        // Chosen before enrichment because enrichShiftInfo names the shift only for a new
        // calendar.
        boolean calendarAlreadyExists = GeneralUtils.isValidString(calendarkey);

        // populate the effective dates and shift start time and end times
        // appropriately
        enrichShiftInfo(storeCalendarInput, existingCalendarDetails, calendarAlreadyExists);

        // If calendar ID already exists, then update/change the calendar,
        // else create a new calendar with passed in calendar ID.
        if (calendarAlreadyExists) {
            LOGGER.info("calendar already exists so  the calendar for (" + organizationCode
                    + ") with calendar id :" + calendarID);
            // The existing-calendar path sends no CalendarKey from this method; the calendar is
            // identified by organization and calendar ID.
            response = invokeAPI(env, CallAPIEnum.changeCalendar.name(), storeCalendarInput);
        } else {
            // re-use the calendar ID as Calendar Key
            calendarElement.setAttribute("CalendarKey", calendarID);

            LOGGER.info("Calendar does not exist. So creating the calendar for (" + organizationCode
                    + ") with calendar id :" + calendarID);
            // The new calendar's key equals its ID, for example "1204_CALENDAR".
            response = invokeAPI(env, CallAPIEnum.createCalendar.name(), storeCalendarInput);
        }

        // Runs on both paths, so the node's shipping calendar is set to this calendar ID after
        // every calendar feed.
        String manageOrgHierarchyInputXML =
                String.format(MANAGE_ORG_HIEARACHY_INPUT, StringEscapeUtils.escapeXml(organizationCode),
                        StringEscapeUtils.escapeXml(calendarID));
        Document manageOrgHierarchyInput =
                YFCDocument.getDocumentFor(manageOrgHierarchyInputXML).getDocument();

        // Associate the calendar with node as the ShippingCalendar
        LOGGER.info("associating the calendar (" + calendarID + ") with the node :"
                + organizationCode + " as shipping calendar");
        invokeAPI(env, CallAPIEnum.manageOrganizationHierarchy.name(), manageOrgHierarchyInput);

        // Returns the change or create output, not the hierarchy call output.
        return response;
    }

    /**
     * Rewrites the calendar feed in place: fixed effective dates on every period, full-day times
     * on one shift, and full-day exception shifts on day exceptions of type 1. The existing
     * calendar details are passed in but not read.
     */
    private void enrichShiftInfo(final Document storeCalendarInput,
            final Document existingCalendarDetails, final boolean calendarAlreadyExists) {
        // Every effective period gets the same fixed window regardless of the dates the feed
        // supplied.
        NodeList effectivePeriods = GeneralUtils.extractNodes(storeCalendarInput,
                "/Calendar/EffectivePeriods/EffectivePeriod");
        if (effectivePeriods != null && effectivePeriods.getLength() > 0) {
            for (int i = 0; i < effectivePeriods.getLength(); i++) {
                Element effectivePeriod = (Element) effectivePeriods.item(i);
                effectivePeriod.setAttribute("EffectiveFromDate", CALENDAR_EFF_START_DATE);
                effectivePeriod.setAttribute("EffectiveToDate", CALENDAR_EFF_END_DATE);
            }
        }

        // extractNode yields a single Shift, so in a feed with several periods or shifts only that
        // one gets full-day times.
        Element shift =
                (Element) GeneralUtils.extractNode(storeCalendarInput, "/Calendar/EffectivePeriods/EffectivePeriod/Shifts/Shift");
        if (shift != null) {
            shift.setAttribute(AttributeNamesEnum.ShiftStartTime.name(), CALENDAR_SHIFT_START_TIME);
            shift.setAttribute(AttributeNamesEnum.ShiftEndTime.name(), CALENDAR_SHIFT_END_TIME);

            // The GENERAL name is set only when creating, so a changed calendar keeps its stored
            // shift name.
            if (!calendarAlreadyExists) {
                shift.setAttribute("ShiftName", "GENERAL");
            }
        }

        // Only exceptions with ExceptionType 1 are enriched; other exception types are left as
        // sent.
        String nonWorkingXPath = "/Calendar/CalendarDayExceptions/CalendarDayException"
                + "[@ExceptionType='1']";
        NodeList calendarExceptions = GeneralUtils.extractNodes(storeCalendarInput, nonWorkingXPath);
        boolean hasCalendarExceptions = calendarExceptions != null
                && calendarExceptions.getLength() > 0;
        // Returning early skips the exception loop when no matching exceptions are present.
        if (!hasCalendarExceptions) {
            return;
        }

        for (int i = 0; i < calendarExceptions.getLength(); i++) {
            Element calendarException = (Element) calendarExceptions.item(i);

            // Each missing level of ExceptionShifts, ExceptionShift and Shift is created in turn,
            // so even a bare exception element ends up with a complete chain.
            Element exceptionShifts =
                    (Element) GeneralUtils.extractNode(calendarException, "./ExceptionShifts");

            if (exceptionShifts == null) {
                exceptionShifts = storeCalendarInput.createElement("ExceptionShifts");
                calendarException.appendChild(exceptionShifts);
            }

            Element exceptionShift =
                    (Element) GeneralUtils.extractNode(exceptionShifts, "./ExceptionShift");

            if (exceptionShift == null) {
                exceptionShift = storeCalendarInput.createElement("ExceptionShift");
                exceptionShifts.appendChild(exceptionShift);
            }

            Element exceptionShiftDetails =
                    (Element) GeneralUtils.extractNode(exceptionShift, "./Shift");

            if (exceptionShiftDetails == null) {
                exceptionShiftDetails = storeCalendarInput.createElement("Shift");
                exceptionShift.appendChild(exceptionShiftDetails);
            }

            // Existing exception shift times are overwritten, so every matched exception shift
            // covers the whole day.
            exceptionShiftDetails.setAttribute(AttributeNamesEnum.ShiftStartTime.name(),
                    CALENDAR_SHIFT_START_TIME);
            exceptionShiftDetails.setAttribute(AttributeNamesEnum.ShiftEndTime.name(),
                    CALENDAR_SHIFT_END_TIME);
        }
    }

    /**
     * Splits a MultiApi message so that each API element goes to the utility service on its own;
     * the input is returned unchanged.
     */
    @SDFComponent(flows = "BRB_COMMON->MultiAPIMessageSplitter")
    public Document splitMultiAPIMessageForAsyncProcessing(final YFSEnvironment env,
            final Document multiAPIInput) {
        // Each API element is handled alone; for example three API elements produce three service
        // calls.
        NodeList apiInputs = GeneralUtils.extractNodes(multiAPIInput, "/MultiApi/API");
        for (int i = 0; i < apiInputs.getLength(); i++) {
            Element apiInput = (Element) apiInputs.item(i);
            // A fresh MultiApi root per API keeps each message in the same shape as the input,
            // holding just one API.
            Document individualMultiAPI = GeneralUtils.createDocument("MultiApi");
            Element individualMultiAPIElement = individualMultiAPI.getDocumentElement();
            // importNode with deep copy brings the whole API subtree into the new document and
            // leaves the original message intact.
            Node importedApiInput = individualMultiAPI.importNode(apiInput, true);
            individualMultiAPIElement.appendChild(importedApiInput);

            if (LOGGER.isVerboseEnabled()) {
                LOGGER.verbose("splitted message:" + GeneralUtils.convertDocToString(individualMultiAPI));
            }

            // Each split message is sent as soon as it is built, so a failure partway leaves
            // earlier messages already sent.
            invokeService(env, CallServiceEnum.SendToUtilityQ.name(), individualMultiAPI);
        }

        return multiAPIInput;
    }

    /**
     * API Entry point to handle user feed.
     * 
     * @Flow: BRB_MASTER_DATA->ProcessUserFeed
     * 
     * @param env
     * @param manageUserInput
     * @return the passed in user input
     */
    @SDFComponent(flows = "BRB_MASTER_DATA->ProcessUserFeed")
    public Document manageUser(final YFSEnvironment env, final Document manageUserInput) {
        // The login ID is the only key used to decide between create and modify.
        String loginId =
                manageUserInput.getDocumentElement().getAttribute(AttributeNamesEnum.Loginid.name());

        String getUserInputXml = String.format(GET_USER_INPUT, StringEscapeUtils.escapeXml(loginId));
        Document getUserInput = YFCDocument.getDocumentFor(getUserInputXml).getDocument();

        Document getUserListOutput =
                invokeAPI(env, CallAPIEnum.getUserList.name(), getUserInput);

        String existingUserId =
                GeneralUtils.extractAttribute(getUserListOutput, "/UserList/User/@Loginid");

        // Any returned Loginid means the user exists, so the whole feed document goes to modify;
        // otherwise it goes to create.
        if (GeneralUtils.isValidString(existingUserId)) {
            invokeAPI(env, CallAPIEnum.modifyUserHierarchy.name(), manageUserInput);
        } else {
            invokeAPI(env, CallAPIEnum.createUserHierarchy.name(), manageUserInput);
        }

        // Returns the input rather than the API output, so callers see the feed as sent.
        return manageUserInput;
    }

    /**
     * Creates a resource pool only when none matches its ID, capacity organization and node; an
     * existing pool is left unchanged.
     */
    @SDFComponent(flows = "BRB_MASTER_DATA->ProcessResourcePoolCreationFeed")
    public Document manageResourcePoolCreation(final YFSEnvironment env,
            final Document resourcePoolCreationInput) {
        Element inputElement = resourcePoolCreationInput.getDocumentElement();

        String resourcePoolId =
                inputElement.getAttribute(AttributeNamesEnum.ResourcePoolId.name());
        String capacityOrganizationCode = inputElement
                .getAttribute(AttributeNamesEnum.CapacityOrganizationCode.name());
        String nodeId = inputElement.getAttribute(AttributeNamesEnum.Node.name());

        // All three keys are escaped before substitution, since they come straight from feed
        // attributes.
        String getResourcePoolInputXml =
                String.format(GET_RESOURCE_POOL_INPUT, StringEscapeUtils.escapeXml(resourcePoolId),
                        StringEscapeUtils.escapeXml(capacityOrganizationCode),
                        StringEscapeUtils.escapeXml(nodeId));

        Document getResourcePoolInput =
                YFCDocument.getDocumentFor(getResourcePoolInputXml).getDocument();

        Document getResourcePoolListOutput = invokeAPI(env,
                CallAPIEnum.getResourcePoolList.name(), getResourcePoolInput);

        String existingResourcePoolId = GeneralUtils.extractAttribute(getResourcePoolListOutput,
                "/ResourcePools/ResourcePool/@ResourcePoolId");

        // Any returned pool ID counts as a match; no update is made to it.
        if (GeneralUtils.isValidString(existingResourcePoolId)) {
            LOGGER.info("Resource pool " + resourcePoolId + " for " + nodeId + " already exists for "
                    + capacityOrganizationCode + ". Will skip creating the resource pool.");
        } else {
            invokeAPI(env, CallAPIEnum.createResourcePool.name(), resourcePoolCreationInput);
        }

        return resourcePoolCreationInput;
    }

    /**
     * Upserts the transfer schedule between two nodes: a stored schedule for the same pair has its
     * key copied onto the input so the manage call updates it.
     */
    @SDFComponent(flows = "BRB_MASTER_DATA->ProcessNodeTransferScheduleFeed")
    public Document manageNodeTransferSchedule(final YFSEnvironment env,
            final Document nodeTransferScheduleInput) {
        Element inputElement = nodeTransferScheduleInput.getDocumentElement();

        String fromNode = inputElement.getAttribute(AttributeNamesEnum.FromNode.name());
        String toNode = inputElement.getAttribute(AttributeNamesEnum.ToNode.name());

        MasterDataAPIUtils masterDataAPIUtils = new MasterDataAPIUtils();
        // The receiving node's type is looked up only to decide on the LEGACY log messages below.
        String nodeType = masterDataAPIUtils.getShipNodeType(env, toNode);

        String getNodeTransferScheduleInputXml =
                String.format(GET_NODE_TRANSFER_SCHEDULE_INPUT, StringEscapeUtils.escapeXml(fromNode),
                        StringEscapeUtils.escapeXml(toNode));

        Document getNodeTransferScheduleInput =
                YFCDocument.getDocumentFor(getNodeTransferScheduleInputXml).getDocument();

        Document getNodeTransferScheduleListOutput = invokeAPI(env,
                CallAPIEnum.getNodeTransferScheduleList.name(), getNodeTransferScheduleInput);

        // Only the first stored schedule's key is used when the list returns more than one.
        String existingTransferScheduleKey = GeneralUtils.extractAttribute(
                getNodeTransferScheduleListOutput,
                "/NodeTransferSchedules/NodeTransferSchedule/@NodeTransferScheduleKey");

        // Setting the key on the feed's root element is what turns the later manage call into an
        // update.
        if (GeneralUtils.isValidString(existingTransferScheduleKey)) {
            inputElement.setAttribute(AttributeNamesEnum.NodeTransferScheduleKey.name(),
                    existingTransferScheduleKey);

            LOGGER.info("Transfer Schedule already exists for the combination - FromNode:" + fromNode
                    + ", ToNode:" + toNode
                    + ". Will update the exitsing schedule with the key:" 
                    + existingTransferScheduleKey + ".");
        }

        // The comparison ignores case; a LEGACY receiving node only produces log messages and the
        // schedule is still sent.
        if ("LEGACY".equalsIgnoreCase(nodeType)) {
            LOGGER.info(
                    "ToNode:" + toNode + " configured for Transfer Schedule is a LEGACY Store. Such "
                            + "stores will never be receiving node from OMS modelling. Keep an eye. Ideally "
                            + "we should be ignoring the transfer schedule creation for transfer "
                            + "schedule: " + fromNode + "-" + toNode);

            if (GeneralUtils.isValidString(existingTransferScheduleKey)) {
                LOGGER.info("Transfer Schedule already exists for the combination - FromNode:"
                                + fromNode + ", ToNode:" + toNode
                                + ". Keep an eye. Ideally we should delete the exitsing schedule with the key:"
                                + existingTransferScheduleKey + ".");
            }
        }

        // Runs for every feed, creating the schedule when no key was found and updating it
        // otherwise.
        invokeAPI(env, CallAPIEnum.manageNodeTransferSchedule.name(), nodeTransferScheduleInput);

        // Returns the input, which now carries the stored key when one was found.
        return nodeTransferScheduleInput;
    }

    /**
     * Drops categories that already exist in their domain from the feed, gives the rest a new
     * sequenced CategoryID, and sends what remains to manageCategory in one call.
     */
    @SDFComponent(flows = "BRB_MASTER_DATA->ProcessCategoryFeed")
    public Document invokeManageCategory(final YFSEnvironment env,
            final Document manageCategoryInput) {
        Document response = null;

        if (LOGGER.isVerboseEnabled()) {
            LOGGER.verbose("Input to processCategoryFeed is"
                    + GeneralUtils.convertDocToString(manageCategoryInput));
        }

        // When no category list can be extracted, no API is called and null is returned.
        NodeList categoryList = GeneralUtils.extractNodes(manageCategoryInput, "/CategoryList/Category");
        if (categoryList != null){
	        for (int i = 0; i < categoryList.getLength(); i++) {
	            Element categoryEle = (Element) categoryList.item(i);
	            // Categories without a Description are neither looked up nor given an ID and are
	            // sent to manageCategory unchanged.
	            String categoryDescription = categoryEle.getAttribute("Description");
	
	            if (GeneralUtils.isValidString(categoryDescription)) {
	                // The escaped form is only for the lookup template; the XPath below uses the
	                // raw attribute, because the DOM holds parsed values.
	                categoryDescription = StringEscapeUtils.escapeXml(categoryDescription);
	                // Each category is looked up in its own domain, unlike the item feed, which
	                // uses one configured domain.
	                String categoryDomain = categoryEle.getAttribute("CategoryDomainKey");
	                String getCategoryListInputXML = String.format(GET_CATEGORY_LIST_INPUT,
	                        StringEscapeUtils.escapeXml(categoryDomain), categoryDescription);

	                Document getCategoryListInput = YFCDocument.getDocumentFor(getCategoryListInputXML)
	                        .getDocument();

	                Document categoryListOutput =
	                        invokeAPI(env, CallAPIEnum.getCategoryList.name(), getCategoryListInput);

	                String categoryID = GeneralUtils.extractAttribute(categoryListOutput,
	                        "/CategoryList/Category/@CategoryID");
	                // A match is any category in the same domain whose ShortDescription equals
	                // this Description.
	                boolean categoryExists = GeneralUtils.isValidString(categoryID);

	                // Existing categories are dropped from the input; new ones get the next category ID
	                if (categoryExists) {
	                	// The XPath uses the description as parsed, so it matches the stored
	                	// Description values. Existing categories
	                	// are dropped rather than sent again to manageCategory.
	                	GeneralUtils.removeMatchingLines(manageCategoryInput, "/CategoryList/Category[@Description="
	                	        + toXPathLiteral(categoryEle.getAttribute("Description")) + "]");
	                } else {
	                    CoreAPIUtils coreAPIUtils = new CoreAPIUtils();
	                    categoryID = coreAPIUtils.getNextCategorySequence(env);
	                    LOGGER.info("Category (" + categoryDescription
	                            + ") does not exit. will add the category under the following Category Domain:"
	                            + categoryDomain + ".");

	                    // The new ID is written onto the feed element, so manageCategory creates
	                    // the category with that ID.
	                    categoryEle.setAttribute("CategoryID", categoryID);
	                }
	            }
	        }
	
	        // One manageCategory call covers every category that was not removed, including those
	        // without a description.
	        response = invokeAPI(env, CallAPIEnum.manageCategory.name(), manageCategoryInput);
	    }

        return response;
    }

    /**
     * Builds an XPath 1.0 string literal, which cannot escape quotes. Single quotes are used
     * unless the value has an apostrophe, then double quotes, and concat when both kinds are
     * present. For example O'Neil "x" becomes concat('O', "'", 'Neil "x"'). The value must not be
     * null.
     */
    private static String toXPathLiteral(final String value) {
        if (value.indexOf('\'') < 0) {
            return "'" + value + "'";
        }
        if (value.indexOf('"') < 0) {
            return "\"" + value + "\"";
        }
        // Each apostrophe closes the current single-quoted piece, adds a double-quoted apostrophe
        // and opens a new piece, so the concat joins back to the exact value.
        return "concat('" + value.replace("'", "', \"'\", '") + "')";
    }

    /**
     * Local entry point that runs only the category removal check against a file.
     */
    public static void main(final String[] args) {
        testManageCategory();
    }

    /**
     * Reads a MultiApi message from a file and runs the splitter with a null environment.
     */
    private static void testMessageSplitter() {
        File file = new File("C:\\GSOT\\retailco\\implementation\\masterdata\\temp\\user_feed.txt");
        Document createUsersInput = YFCDocument.getDocumentFor(file).getDocument();

        System.out.println("Input:" + GeneralUtils.convertDocToString(createUsersInput));

        MasterDataFeedUtils masterDataAPI = new MasterDataFeedUtils();
        masterDataAPI.splitMultiAPIMessageForAsyncProcessing(null, createUsersInput);
    }
	 
    /**
     * Reads an item feed from a file and runs the item feed with a null environment.
     */
    private static void testManageItem() {
        File file = new File("C:\\GSOT\\retailco\\implementation\\mapping\\catalogue_feed.txt");
        Document manageItemInput = YFCDocument.getDocumentFor(file).getDocument();

        System.out.println("Input:" + GeneralUtils.convertDocToString(manageItemInput));

        MasterDataFeedUtils shipmentAPI = new MasterDataFeedUtils();
        shipmentAPI.processItemFeed(null, manageItemInput);
        
    }
    
    /**
     * Checks removeMatchingLines by deleting Category elements with a fixed description and
     * printing the document before and after.
     */
    private static void testManageCategory() {
        File file = new File("D:\\Projects\\RetailCo\\MasterDataSetup\\CategoryUpload\\temp\\category_feed.txt");
        Document manageCategoryInput = YFCDocument.getDocumentFor(file).getDocument();
        System.out.println("Input:" + GeneralUtils.convertDocToString(manageCategoryInput));
        String categoryDescription = "Scarfs";
        
        // The description is quoted directly here rather than through toXPathLiteral, so it holds
        // only for values without an apostrophe.
        GeneralUtils.removeMatchingLines(manageCategoryInput, "/CategoryList/Category[@Description='" + categoryDescription + "']");
        System.out.println("manageCategory input:" + GeneralUtils.convertDocToString(manageCategoryInput));
    }
}
