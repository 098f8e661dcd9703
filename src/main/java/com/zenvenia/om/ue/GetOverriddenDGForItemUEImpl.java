/*
 * Adjusts the distribution groups that the platform passes for an item before availability is
 * monitored, editing the input document in place and returning that same document. The item's
 * ProductClass attribute picks one of three paths. GLOBAL replaces both monitoring lists with the
 * groups named in a comma-separated property, and any other valid class empties both lists. An
 * empty class appends a hub group beside each configured total group the item already carries,
 * with the hub name taken from hubDGForRegionAvailability. Configured values come from
 * getProperty, inherited from the base class.
 */
package com.zenvenia.om.ue;

import com.zenvenia.om.annotation.SDFComponent;
import com.zenvenia.om.api.AbstractCustomAPI;
import com.zenvenia.om.common.GeneralUtils;
import com.zenvenia.om.common.enums.AttributeNamesEnum;
import com.zenvenia.om.common.enums.LiteralValuesEnum;
import com.yantra.yfc.dom.YFCDocument;
import com.yantra.yfc.log.YFCLogCategory;
import com.yantra.yfs.japi.YFSEnvironment;
import com.yantra.yfs.japi.YFSUserExitException;
import com.yantra.yfs.japi.ue.YFSGetOverriddenDGForItemUE;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/*
 * Description - Overrides the monitored distribution groups of an item:
 * 
 * GLOBAL product class - only the configured global DGs are monitored
 * other product classes - existing DGs are removed
 * no product class - a hub DG is added for each configured total DG present
 * 
 */

public class GetOverriddenDGForItemUEImpl extends AbstractCustomAPI implements YFSGetOverriddenDGForItemUE {

	private static YFCLogCategory LOGGER = YFCLogCategory
			.instance(GetOverriddenDGForItemUEImpl.class);

	/**
	 * Property key whose value is a comma-separated list of groups; for example "A,B" becomes two
	 * EnterpriseLevelMonitoringDG entries for a GLOBAL item.
	 */
	private static final String DG_TO_ADD_FOR_GLOBAL_PRODUCT_CLASS = "DG_TO_ADD_FOR_GLOBAL_PRODUCT_CLASS";

	/**
	 * Property key listing the total groups to look for when the item has no product class; each
	 * one found on the item gets a matching hub entry.
	 */
	private static final String DG_TO_ADD_FOR_TOTAL_AVAILABILITY = "DG_TO_ADD_FOR_TOTAL_AVAILABILITY";

	@Override
	@SDFComponent(flows = {"BRB_PUBLISH_AVAILABILITY->GetOverriddenDGForItemUserExit"})
	public Document getOverriddenDGForItem(YFSEnvironment env,
			Document getOverriddenDGxml) throws YFSUserExitException {

		String productClass = getOverriddenDGxml.getDocumentElement()
				.getAttribute(AttributeNamesEnum.ProductClass.name());
		String itemID = getOverriddenDGxml.getDocumentElement().getAttribute(
				AttributeNamesEnum.ItemID.name());
		LOGGER.verbose("Item (" + itemID + ") Product Class - :"
				+ productClass);
		if (GeneralUtils.isValidString(productClass)) {
			// The comparison ignores case, so "global" and "Global" also take this path.
			if ("GLOBAL".equalsIgnoreCase(productClass)) {
				String distributionGroupsToAdd = getProperty(DG_TO_ADD_FOR_GLOBAL_PRODUCT_CLASS);
				// split keeps the tokens exactly as written, so spaces around the commas end up
				// inside the DistributionRuleId values.
				List<String> distributionGroupsForGlobalPC = Arrays
						.asList(distributionGroupsToAdd.split(","));
				LOGGER.verbose("Distribution Groups for Global Product Class:"
						+ distributionGroupsForGlobalPC);

				if (GeneralUtils.isValidList(distributionGroupsForGlobalPC)) {

					// keep the existing Organization Code, default to Zenvenia
					Element enterpriseLevelDGList = (Element) GeneralUtils
							.extractNode(
									getOverriddenDGxml,
									"/InventoryItem/EnterpriseLevelMonitoringDGList");
					// The organization code is read from the first existing enterprise entry
					// before the removal below; reading it afterwards would always fall back to
					// the default literal.
					String organizationCode = GeneralUtils
							.extractAttribute(
									getOverriddenDGxml,
									"/InventoryItem/EnterpriseLevelMonitoringDGList/EnterpriseLevelMonitoringDG/@OrganizationCode");
					organizationCode = GeneralUtils
							.isValidString(organizationCode) ? organizationCode
							: LiteralValuesEnum.Zenvenia.name();

					// remove whatever is existing
					GeneralUtils
							.removeMatchingLines(getOverriddenDGxml,
									"/InventoryItem/EnterpriseLevelMonitoringDGList/EnterpriseLevelMonitoringDG");
					// Node-level entries are removed too, so after this branch the item is
					// monitored only at enterprise level on the configured groups.
					GeneralUtils
							.removeMatchingLines(getOverriddenDGxml,
									"/InventoryItem/NodeLevelMonitoringDGList/NodeLevelMonitoringDG");

					// add the global ones
					for (String distributionGroupForGlobalPC : distributionGroupsForGlobalPC) {
						// Each new entry goes into the list element captured before the removal;
						// the removal targeted only the child entries, so that element is still in
						// the document.
						Element enterpriseLevelDG = getOverriddenDGxml
								.createElement("EnterpriseLevelMonitoringDG");
						enterpriseLevelDGList.appendChild(enterpriseLevelDG);
						enterpriseLevelDG.setAttribute(
								AttributeNamesEnum.DistributionRuleId.name(),
								distributionGroupForGlobalPC);
						enterpriseLevelDG.setAttribute(
								AttributeNamesEnum.OrganizationCode.name(),
								organizationCode);
					}

				}
			} else {
				// other product classes
				// Remove whatever may existing
				GeneralUtils
						.removeMatchingLines(getOverriddenDGxml,
								"/InventoryItem/EnterpriseLevelMonitoringDGList/EnterpriseLevelMonitoringDG");
				// Both lists are emptied and nothing is added, so items of these classes end up
				// with no monitored groups.
				GeneralUtils
						.removeMatchingLines(getOverriddenDGxml,
								"/InventoryItem/NodeLevelMonitoringDGList/NodeLevelMonitoringDG");
			}
		} else {
			// no product class
			String distributionGroupsToMassage = getProperty(DG_TO_ADD_FOR_TOTAL_AVAILABILITY);
			// Unlike the GLOBAL path, this path keeps the existing entries and only adds to them.
			List<String> distributionGroupsForTotalAvailability = Arrays
					.asList(distributionGroupsToMassage.split(","));
			LOGGER.verbose("Distribution Groups for Total Availability :"
					+ distributionGroupsForTotalAvailability);

			LOGGER.verbose("Massage HUB Stock onto each region stock based on DistributionRuleId in EnterpriseLevelMonitoringDG Element");
			
			Element enterpriseLevelDGList = (Element) GeneralUtils.extractNode(
					getOverriddenDGxml,
					"/InventoryItem/EnterpriseLevelMonitoringDGList");
			for (String distributionGroupForTotalAvailability : distributionGroupsForTotalAvailability) {
				Element enterpriseLevelMonitoringDGEle = null;
				// The XPath matches DistributionRuleId exactly as configured, so a total group
				// counts only if the item already has an entry with that id.
				enterpriseLevelMonitoringDGEle = (Element)GeneralUtils.extractNode(getOverriddenDGxml, 
						"/InventoryItem/EnterpriseLevelMonitoringDGList/EnterpriseLevelMonitoringDG[@DistributionRuleId='"
								+ distributionGroupForTotalAvailability + "']");
				if(enterpriseLevelMonitoringDGEle!=null){
					// Example: with WEB_US_TOTAL configured and present, a WEB_US_HUB entry is
					// appended under the default organization, and a configured group the item
					// lacks adds nothing. New entries land in the same list, but their hub ids
					// differ from the total names searched in later iterations.
					Element enterpriseLevelDG = getOverriddenDGxml.createElement("EnterpriseLevelMonitoringDG");
					enterpriseLevelDGList.appendChild(enterpriseLevelDG);
					enterpriseLevelDG.setAttribute(AttributeNamesEnum.OrganizationCode.name(),LiteralValuesEnum.Zenvenia.name());
					enterpriseLevelDG.setAttribute(AttributeNamesEnum.DistributionRuleId.name(),hubDGForRegionAvailability(distributionGroupForTotalAvailability));
				}
					
			}
		}
		return getOverriddenDGxml;
	}

	/**
	 * Maps a total group name to its hub group, ignoring case. WEB_US_TOTAL gives WEB_US_HUB and
	 * WEB_CN_TOTAL gives WEB_CN_HUB. Any other name, such as WEB_ROW_TOTAL, falls through to
	 * WEB_ROW_HUB. The argument must be non-null because equalsIgnoreCase is called on it.
	 */
	public static String hubDGForRegionAvailability(String distributionGroupForTotalAvailability) {
		String hubDGForRegionAvailability = null;
		if(distributionGroupForTotalAvailability.equalsIgnoreCase(LiteralValuesEnum.WEB_US_TOTAL.name())){
			hubDGForRegionAvailability = LiteralValuesEnum.WEB_US_HUB.name();
		}
		else if(distributionGroupForTotalAvailability.equalsIgnoreCase(LiteralValuesEnum.WEB_CN_TOTAL.name())){
			hubDGForRegionAvailability = LiteralValuesEnum.WEB_CN_HUB.name();
		}
		else{
			hubDGForRegionAvailability = LiteralValuesEnum.WEB_ROW_HUB.name();
		}
		return hubDGForRegionAvailability;
	}
	
	/**
	 * Entry point that runs the no-product-class logic outside the platform, without any property
	 * lookup.
	 */
	public static void main(String[] args) {
		testDataTrimming();
	}

	private static void testDataTrimming() {
		String filePath = "D:\\Projects\\Acme\\poc\\RTAMDGInput.txt";
		File file = new File(filePath);
		Document getOverriddenDGxml = YFCDocument
				.getDocumentFor(file).getDocument();
		// A fixed list takes the place of the DG_TO_ADD_FOR_TOTAL_AVAILABILITY property, so this
		// run needs no configuration.
		String distributionGroupsToMassage = "WEB_ROW_TOTAL,WEB_CN_TOTAL,WEB_US_TOTAL";
		List<String> distributionGroupsForTotalAvailability = Arrays
				.asList(distributionGroupsToMassage.split(","));
		Element enterpriseLevelDGList = (Element) GeneralUtils.extractNode(
				getOverriddenDGxml,
				"/InventoryItem/EnterpriseLevelMonitoringDGList");
		for (String distributionGroupForTotalAvailability : distributionGroupsForTotalAvailability) {
			Element enterpriseLevelMonitoringDGEle = null;
			enterpriseLevelMonitoringDGEle = (Element)GeneralUtils.extractNode(getOverriddenDGxml, 
					"/InventoryItem/EnterpriseLevelMonitoringDGList/EnterpriseLevelMonitoringDG[@DistributionRuleId='"
							+ distributionGroupForTotalAvailability + "']");
			if(enterpriseLevelMonitoringDGEle!=null){
				Element enterpriseLevelDG = getOverriddenDGxml.createElement("EnterpriseLevelMonitoringDG");
				enterpriseLevelDGList.appendChild(enterpriseLevelDG);
				enterpriseLevelDG.setAttribute(AttributeNamesEnum.OrganizationCode.name(),LiteralValuesEnum.Zenvenia.name());
				enterpriseLevelDG.setAttribute(AttributeNamesEnum.DistributionRuleId.name(),hubDGForRegionAvailability(distributionGroupForTotalAvailability));
			}
				
		}
		// Prints the edited document, which now holds any hub entries appended by the loop.
		System.out.println("Input:"
				+ GeneralUtils.convertDocToString(getOverriddenDGxml));
	}

}
