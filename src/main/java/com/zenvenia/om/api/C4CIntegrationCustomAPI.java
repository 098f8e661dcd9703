/*
 * Handles node master-data imports for two service flows. processNodePickupSchedule passes its
 * input to the carrier schedule feed and returns an Organization document built only from the
 * input's organization code. massageNodeData and manageNodeData both take a Store document.
 * massageNodeData rewrites FirstName on the organization's person-info elements. manageNodeData
 * applies the organization, replaces its notification periods, creates or updates its calendar,
 * and sets that calendar as the organization's shipping calendar. Order matters there: the
 * organization code from the first step feeds the notification and assignment steps, and the
 * calendar key feeds the assignment.
 */
package com.zenvenia.om.api;

import com.zenvenia.om.annotation.SDFComponent;
import com.zenvenia.om.common.GeneralUtils;
import com.zenvenia.om.common.MultiAPIBuilder;
import com.zenvenia.om.common.enums.AttributeNamesEnum;
import com.zenvenia.om.common.enums.CallAPIEnum;
import com.yantra.yfc.dom.YFCDocument;
import com.yantra.yfc.log.YFCLogCategory;
import com.yantra.yfs.japi.YFSEnvironment;
import com.yantra.yfs.japi.YFSException;

import java.util.Arrays;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class C4CIntegrationCustomAPI extends AbstractCustomAPI {

	private static final YFCLogCategory LOGGER = YFCLogCategory.instance(C4CIntegrationCustomAPI.class);

	private static final String GET_CALENDAR_DETAILS_CALENDAR_INPUT_TEMPLATE = "<Calendar CalendarKey='%s'/>";
	private static final String GET_CALENDAR_DETAILS_OUTPUT_TEMPLATE_XML = "<Calendar CalendarDescription='' CalendarId=''"
			+ " CalendarKey='' OrganizationCode='' ><EffectivePeriods><EffectivePeriod>"
			+ "<Shifts><Shift ShiftName='' ShiftKey='' ShiftStartTime='' ShiftEndTime='' /></Shifts></EffectivePeriod></EffectivePeriods></Calendar>";
	/**
	 * Parsed once when the class loads and shared by every call, this template limits
	 * getCalendarDetails output to calendar identity and shift fields, the only parts
	 * manageCalendar copies.
	 */
	private static final Document GET_CALENDAR_DETAILS_OUTPUT_TEMPLATE = YFCDocument
			.getDocumentFor(GET_CALENDAR_DETAILS_OUTPUT_TEMPLATE_XML).getDocument();
	private static final String GET_ORG_HIERARCHY_INPUT = "<Organization OrganizationCode='%s' />";
	private static final String MANAGE_ORG_HIERARCHY_INPUT = "<Organization OrganizationCode='%s'><Node ShippingCalendarKey='%s' /></Organization>";
	/**
	 * Evaluated against the incoming NodeNotificationPeriods element, this is true when an
	 * incoming period has the same organization code and the same from and to dates. The values
	 * are compared as text, so the same date written in another format counts as different.
	 */
	private static final String NODE_NOTIFICATION_MATCH_XPATH = "count (NodeNotificationPeriod[@OrganizationCode='%s'  "
			+ "and @EffectiveFromDate='%s' and @EffectiveToDate='%s'] ) >  0";
	private static final String DELETE_NODE_NOTIFICATION_INPUT = "<NodeNotificationPeriod NodeNotificationPeriodKey='%s' Operation='Delete' />";

	/**
	 * Person-info children of /Store/Organization whose FirstName massageNodeData overwrites; any
	 * that are absent are skipped.
	 */
	private static final List<String> ORGANIZATION_PERSON_INFO_NODES = Arrays.asList(
			"CorporatePersonInfo", "ContactPersonInfo",
			"BillingPersonInfo");
	/**
	 * Property name looked up by massageNodeData, with the next constant passed as the fallback
	 * value; with that fallback and code 1234, FirstName becomes "Site No. 1234".
	 */
	private static final String ORGANIZATION_FIRST_NAME_PREFIX_PARAM = "OrganizationFirstNamePrefix";
	private static final String ORGANIZATION_FIRST_NAME_PREFIX = "Site No.";

	@SDFComponent(flows = { "BRB_MASTER_DATA->NodeDeltaPickupSchedule" })
	public Document processNodePickupSchedule(YFSEnvironment env, Document input) {
		if (LOGGER.isVerboseEnabled()) {
			LOGGER.verbose("Input to processNodePickupSchedule is" + GeneralUtils.convertDocToString(input));
		}
		String organizationCode = GeneralUtils.extractAttribute(input, "/Organization/@OrganizationCode");
		// A missing or invalid code throws before the carrier schedule feed is touched.
		if (!GeneralUtils.isValidString(organizationCode)) {
			throw new YFSException(
					"Unable to fetch organizationCode for input: " + GeneralUtils.convertDocToString(input));
		}
		MasterDataFeedUtils dataFeedUtils = new MasterDataFeedUtils();
		dataFeedUtils.processCarrierScheduleFeed(env, input);
		// The response is built from the template, not from the feed's result, so it carries only
		// the organization code.
		String responseXml = String.format(GET_ORG_HIERARCHY_INPUT, organizationCode);
		Document response = YFCDocument.getDocumentFor(responseXml).getDocument();
		return response;

	}

	@SDFComponent(flows = { "BRB_MASTER_DATA->ImportNodeDataC4C" })
	public Document massageNodeData(YFSEnvironment env, Document storeInput) {
		if (LOGGER.isVerboseEnabled()) {
			LOGGER.verbose("Input to massageNodeData:" + YFCDocument.getDocumentFor(storeInput));
		}
		String organizationFirstNamePrefix = getProperty(ORGANIZATION_FIRST_NAME_PREFIX_PARAM,
				ORGANIZATION_FIRST_NAME_PREFIX);
		String organizationCode = GeneralUtils.extractAttribute(storeInput, "/Store/Organization/@OrganizationCode");

		ORGANIZATION_PERSON_INFO_NODES.forEach(personInfoNode -> {
			String personInfoNodeXPath = String.format("/Store/Organization/%s", personInfoNode);
			// Existence is tested first so the cast and setAttribute only run on an element that
			// is present.
			boolean nodeExists = GeneralUtils.evaluateBoolean(storeInput, personInfoNodeXPath);
			if (nodeExists) {
				Element personInfo = (Element) GeneralUtils.extractNode(storeInput, personInfoNodeXPath);
				personInfo.setAttribute(AttributeNamesEnum.FirstName.name(),
						String.format("%s %s", organizationFirstNamePrefix, organizationCode));
			}
		});

		if (LOGGER.isVerboseEnabled()) {
			LOGGER.verbose("Output from massageNodeData:" + YFCDocument.getDocumentFor(storeInput));
		}
		// The input document is changed in place and returned.
		return storeInput;
	}

	@SDFComponent(flows = { "BRB_MASTER_DATA->ImportNodeDataC4C" })
	public Document manageNodeData(YFSEnvironment env, Document storeInput) {
		LOGGER.beginTimer("ImportNodeDataC4C: manageNodeData");
		// manageOrganization returns null when the Store has no Organization element, and that
		// null is what the notification and assignment steps then receive.
		String organizationCode = manageOrganization(env, (Element) GeneralUtils.extractNode(storeInput, "/Store/Organization"));
		manageNotificationPeriods(env, organizationCode, GeneralUtils.extractNode(storeInput, "/Store/NodeNotificationPeriods"));
		String calendarKey = manageCalendar(env, (Element) GeneralUtils.extractNode(storeInput, "/Store/Calendar"));
		assignCalendarToOrganization(env, organizationCode, calendarKey);
		LOGGER.endTimer("ImportNodeDataC4C: manageNodeData");
		// A fixed ApiSuccess document is returned whatever each step did or skipped.
		return GeneralUtils.createDocument("ApiSuccess");
	}

	/**
	 * Sends the whole Organization element to manageOrganizationHierarchy and returns its
	 * OrganizationCode attribute, or null when the element is absent.
	 */
	private String manageOrganization(YFSEnvironment env, Element organizationInput) {
		String organizationCode = null;
		if (organizationInput != null) {
			invokeAPI(env, CallAPIEnum.manageOrganizationHierarchy.name(),
					GeneralUtils.convertToDocument(GeneralUtils.convertNodeToString(organizationInput)));
			organizationCode = organizationInput.getAttribute(AttributeNamesEnum.OrganizationCode.name());
			LOGGER.info(String.format("Manage operation for organization with code [%s] executed successfully.",
					organizationCode));
		}
		return organizationCode;
	}

	private void manageNotificationPeriods(YFSEnvironment env, String organizationCode, Node nodeNotificationPeriods) {
		if (nodeNotificationPeriods != null) {
			// Stored periods absent from the input are removed before the incoming ones are sent.
			deleteExistingNodeNotificationPeriods(env, organizationCode, nodeNotificationPeriods);
			NodeList notificationPeriods = GeneralUtils.extractNodes(nodeNotificationPeriods,
					"NodeNotificationPeriod");
			if (GeneralUtils.isValidNodeList(notificationPeriods)) {
				// Two or more periods are batched into a single multiApi call; exactly one is sent
				// directly.
				if (notificationPeriods.getLength() > 1) {
					MultiAPIBuilder multiAPIInputBuilder = new MultiAPIBuilder();
					for (int i = 0; i < notificationPeriods.getLength(); i++) {
						Element nodeNotificationPeriod = (Element) notificationPeriods.item(i);
						multiAPIInputBuilder.appendAPICall(CallAPIEnum.manageNodeNotificationPeriod.name(),
								GeneralUtils.convertNodeToStringWithoutNamespace(nodeNotificationPeriod));
					}
					invokeAPI(env, CallAPIEnum.multiApi.name(), multiAPIInputBuilder.getInputDocument());
				} else {
					invokeAPI(env, CallAPIEnum.manageNodeNotificationPeriod.name(), GeneralUtils
							.convertToDocument(GeneralUtils.convertNodeToStringWithoutNamespace(notificationPeriods.item(0))));
				}
			}
		}
	}

	/**
	 * Fetches the organization's stored periods and queues a delete, by NodeNotificationPeriodKey,
	 * for each one whose code and date pair is not found among the incoming periods. For example,
	 * with stored periods A and B and only A's dates incoming, only B's key is deleted.
	 */
	private void deleteExistingNodeNotificationPeriods(YFSEnvironment env, String organizationCode,
			Node notificationPeriodsToKeep) {
		MasterDataAPIUtils masterDataAPIUtils = new MasterDataAPIUtils();
		Document notificationPeriodList = masterDataAPIUtils.getNodeNotificationPeriodList(env, organizationCode);
		NodeList notificationPeriods = GeneralUtils.extractNodes(notificationPeriodList,
				"/NodeNotificationPeriodList/NodeNotificationPeriod");
		if (GeneralUtils.isValidNodeList(notificationPeriods)) {
			MultiAPIBuilder apiBuilder = new MultiAPIBuilder();
			for (int i = 0; i < notificationPeriods.getLength(); i++) {
				Element notificationPeriod = (Element) notificationPeriods.item(i);
				String effectiveFrom = notificationPeriod.getAttribute(AttributeNamesEnum.EffectiveFromDate.name());
				String effectiveTo = notificationPeriod.getAttribute(AttributeNamesEnum.EffectiveToDate.name());
				String nodeNotificationPeriodKey = notificationPeriod
						.getAttribute(AttributeNamesEnum.NodeNotificationPeriodKey.name());
				boolean isInNotificationPeriodsToKeep = GeneralUtils.evaluateBoolean(notificationPeriodsToKeep,
						String.format(NODE_NOTIFICATION_MATCH_XPATH, organizationCode, effectiveFrom, effectiveTo));
				if (!isInNotificationPeriodsToKeep) {
					apiBuilder.appendAPICall(CallAPIEnum.manageNodeNotificationPeriod.name(),
							String.format(DELETE_NODE_NOTIFICATION_INPUT, nodeNotificationPeriodKey));
				}

			}
			// No multiApi call is made when every stored period matches an incoming one.
			if (apiBuilder.hasAPICalls()) {
				invokeAPI(env, CallAPIEnum.multiApi.name(), apiBuilder.getInputDocument());
			}
		}
	}

	/**
	 * A calendar that getCalendarDetails finds is merged and sent to changeCalendar; one it cannot
	 * find is sent to createCalendar as given.
	 */
	private String manageCalendar(YFSEnvironment env, Element calendar) {
		String calendarKey = null;
		if (calendar != null) {
			Document calendarDetailsOutput = getCalendarDetails(env, calendar);
			if (calendarDetailsOutput != null) {
				// Every stored shift not named GENERAL is deep-copied into the incoming Shifts
				// element. For example, stored GENERAL and NIGHT with incoming GENERAL sends
				// GENERAL plus NIGHT. importNode is needed because the stored shifts belong to
				// another document.
				Node shiftsNode = GeneralUtils.extractNode(calendar, "./EffectivePeriods/EffectivePeriod/Shifts");
				NodeList nonGeneralShifts = GeneralUtils.extractNodes(calendarDetailsOutput,
						"/Calendar/EffectivePeriods/EffectivePeriod/Shifts/Shift[@ShiftName!='GENERAL']");
				if (nonGeneralShifts != null && shiftsNode != null) {
					for (int i = 0; i < nonGeneralShifts.getLength(); i++) {
						Element nonGeneralShift = (Element) nonGeneralShifts.item(i);
						shiftsNode.appendChild(shiftsNode.getOwnerDocument().importNode(nonGeneralShift, true));
					}
				}
				calendarKey = manageCalendar(env, calendar, CallAPIEnum.changeCalendar.name(), "Updated calendar [%s]");
			} else {
				calendarKey = manageCalendar(env, calendar, CallAPIEnum.createCalendar.name(), "Created calendar [%s]");
			}
		}
		return calendarKey;
	}

	/**
	 * The key returned comes from the API output's root CalendarKey, not from the input element.
	 */
	private String manageCalendar(YFSEnvironment env, Element calendar, String calendarApiName, String logMessage) {
		Document calendarOutput = invokeAPI(env, calendarApiName,
				GeneralUtils.convertToDocument(GeneralUtils.convertNodeToStringWithoutNamespace(calendar)));
		String calendarKey = calendarOutput.getDocumentElement().getAttribute(AttributeNamesEnum.CalendarKey.name());
		LOGGER.info(String.format(logMessage, calendarKey));
		return calendarKey;
	}

	/**
	 * Any YFSException from getCalendarDetails is read as the calendar not existing and returns
	 * null, which makes manageCalendar choose createCalendar.
	 */
	private Document getCalendarDetails(YFSEnvironment env, Element calendar) {
		String calendarKey = calendar.getAttribute(AttributeNamesEnum.CalendarKey.name());
		try {
			Document getCalendarDetailsOutput = invokeAPI(env, CallAPIEnum.getCalendarDetails.name(),
					GeneralUtils.convertToDocument(String.format(GET_CALENDAR_DETAILS_CALENDAR_INPUT_TEMPLATE, calendarKey)),
					GET_CALENDAR_DETAILS_OUTPUT_TEMPLATE);
			return getCalendarDetailsOutput;
		} catch (YFSException e) {
			LOGGER.info(String.format("Calendar [%s] does not exist. It will be created.", calendarKey));
			return null;
		}
	}

	private void assignCalendarToOrganization(YFSEnvironment env, String organizationCode, String calendarKey) {
		// Runs only when both the organization code and the calendar key are valid strings. It
		// then sets ShippingCalendarKey on the organization's Node.
		if (GeneralUtils.isValidString(organizationCode) && GeneralUtils.isValidString(calendarKey)) {
			Document input = GeneralUtils
					.convertToDocument(String.format(MANAGE_ORG_HIERARCHY_INPUT, organizationCode, calendarKey));
			invokeAPI(env, CallAPIEnum.manageOrganizationHierarchy.name(), input);
		}
	}

}
