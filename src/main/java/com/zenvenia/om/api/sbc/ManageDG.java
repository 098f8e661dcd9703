/*
 * Gathers the data a store search screen needs for one distribution group. getStoresInDG runs
 * three lookups: organizations that are nodes, the item ship nodes of the requested
 * DistributionRuleID, and the supported country common codes. It merges them into one Output
 * document. That document has a section for each lookup. The distribution rows are joined to
 * organizations by ship node key and enriched with the organization's name, code and country.
 */
package com.zenvenia.om.api.sbc;

import com.zenvenia.om.annotation.SDFComponent;
import com.zenvenia.om.api.AbstractCustomAPI;
import com.zenvenia.om.api.CommonCodeAPIUtils;
import com.zenvenia.om.common.enums.CallAPIEnum;
import com.zenvenia.om.common.enums.LiteralValuesEnum;
import com.yantra.yfc.dom.YFCDocument;
import com.yantra.yfc.dom.YFCElement;
import com.yantra.yfc.dom.YFCNode;
import com.yantra.yfc.dom.YFCNodeList;
import com.yantra.yfc.log.YFCLogCategory;
import com.yantra.yfs.japi.YFSEnvironment;

import org.w3c.dom.Document;

public class ManageDG extends AbstractCustomAPI {

	private static final YFCLogCategory LOGGER = YFCLogCategory.instance(ManageDG.class);
	/**
	 * Filled with the DistributionRuleID attribute of the request root.
	 */
	private static final String GET_DISTRIBUTION_lIST_INPUT = "<ItemShipNode DistributionRuleId='%s' />";	
	
	@SDFComponent(flows = { "BRB_PROMISING_SBC->SearchStoresInDG" })
	public Document getStoresInDG(YFSEnvironment env, Document inDoc) {
		
		LOGGER.beginTimer("ManageDGSBC: execute");
		
		Document getOrganizationListDoc = getOrganizationList(env, inDoc);
		Document getDistributionListOutDoc = getDistributionList(env, inDoc);
		Document getCommonCodeListOutputDoc = getCommonCodeListOutput(env);
		
		if(LOGGER.isVerboseEnabled()) {
			LOGGER.verbose("Input Doc from SBC to ManageDGSBC Class is "+ YFCDocument.getDocumentFor(inDoc));
			LOGGER.verbose("getOrganizationList Output for ManageDGSBC Class" + YFCDocument.getDocumentFor(getOrganizationListDoc));
			LOGGER.verbose("getDistributionList Output for ManageDGSBC Class" + YFCDocument.getDocumentFor(getDistributionListOutDoc));
			LOGGER.verbose("getCommonCodeList Output for ManageDGSBC Class" + YFCDocument.getDocumentFor(getCommonCodeListOutputDoc));
		}
		
		// Each output document is rewrapped in the YFC API so its elements can be iterated and
		// copied into the new document.
		YFCElement yfcgetOrgListElem = YFCDocument.getDocumentFor(getOrganizationListDoc).getDocumentElement();
		YFCNodeList<YFCElement> yfcorgNodeList = yfcgetOrgListElem.getElementsByTagName("Organization");
		
		YFCElement yfcgetDistListElem = YFCDocument.getDocumentFor(getDistributionListOutDoc).getDocumentElement();
		YFCNodeList<YFCElement> yfcgetDistListNodeList = yfcgetDistListElem.getElementsByTagName("ItemShipNode");
		
		YFCElement yfcgetCommonCodeListEl = YFCDocument.getDocumentFor(getCommonCodeListOutputDoc).getDocumentElement();
		YFCNodeList<YFCElement> yfcgetCommonCodeListNodeList = yfcgetCommonCodeListEl.getElementsByTagName("CommonCode");
		
		YFCDocument yfcOutputDoc = YFCDocument.createDocument("Output");
		YFCElement yfcOutputDocEl = yfcOutputDoc.getDocumentElement();
		
		YFCElement yfcOutputOrgEl = yfcOutputDocEl.createChild("getOrganizationListOutput");
		YFCElement yfcOutputDistributionEl = yfcOutputDocEl.createChild("getDistributionListOutput");
		YFCElement yfcOutputCommonCodeEl = yfcOutputDocEl.createChild("getCommonCodeListOutput");
		
		// Each common code is imported without its children (deep flag false), so only its
		// attributes are copied.
		for(YFCElement yfcEachCommonCodeEl:yfcgetCommonCodeListNodeList) {
			YFCNode yfcCommonCodeNode = yfcOutputDoc.importNode(yfcEachCommonCodeEl, false);
			yfcOutputCommonCodeEl.appendChild(yfcCommonCodeNode);
		}

		for(YFCElement yfceachOrgElem:yfcorgNodeList) {
			String orgName = yfceachOrgElem.getAttribute("OrganizationName");
			String orgCode = yfceachOrgElem.getAttribute("OrganizationCode");
			// Builds the display name, for example "London Store" with code S100 becomes "London
			// Store (S100)". The source element is changed before the import, so the copy carries
			// the combined name.
			String orgNameAndCode = orgName + " (" +orgCode +")";
			yfceachOrgElem.setAttribute("OrganizationName", orgNameAndCode);
			
			YFCNode yfcorgNode = yfcOutputDoc.importNode(yfceachOrgElem, false);
			
			// This is the only child copied under the imported organization, because its import is
			// also shallow. Its Country value is passed to the matching distribution rows.
			YFCElement yfcCorporatePersonInfoEl = yfceachOrgElem.getChildElement("CorporatePersonInfo");
			YFCNode yfccorpratePersonNode = yfcOutputDoc.importNode(yfcCorporatePersonInfoEl, false);
			yfcorgNode.appendChild(yfccorpratePersonNode);
			
			String country = yfcCorporatePersonInfoEl.getAttribute("Country");
			
			// The whole distribution list is scanned once per organization. Rows whose ShipnodeKey
			// matches no organization, ignoring case, never reach the output.
			for(YFCElement yfceachDistElem:yfcgetDistListNodeList) {
				String shipNodeKey = yfceachDistElem.getAttribute("ShipnodeKey");
				
				if(orgCode.equalsIgnoreCase(shipNodeKey)) {
					
					// The attributes are set on the source row before the shallow import so the
					// copy carries them.
					yfceachDistElem.setAttribute("OrganizationName", orgNameAndCode);
					yfceachDistElem.setAttribute("OrganizationCode", orgCode);
					yfceachDistElem.setAttribute("Country", country);
					
					YFCNode yfcDistListNode = yfcOutputDoc.importNode(yfceachDistElem, false);
					yfcOutputDistributionEl.appendChild(yfcDistListNode);
				}	
			}
			// Appended after the loop, so each organization appears in the output even when no
			// distribution row matched it.
			yfcOutputOrgEl.appendChild(yfcorgNode);
		}
		
		if(LOGGER.isVerboseEnabled()) {
			LOGGER.verbose("Output Document for ManageDGSBC Class "+ yfcOutputDoc );
		}
		
		LOGGER.endTimer("ManageDGSBC: execute");
		return yfcOutputDoc.getDocument();
	}


	private Document getCommonCodeListOutput(YFSEnvironment env) {
		LOGGER.beginTimer("ManageDGSBC:getCommonCodeListOutput");
		
		CommonCodeAPIUtils commonCodeUtils = new CommonCodeAPIUtils();
		// Called with the LiteralValuesEnum constant as organization code. The result is copied
		// into the getCommonCodeListOutput section.
		Document getCommonCodeListOutputDoc = commonCodeUtils.getSupportedCountries(env, LiteralValuesEnum.Zenvenia.name());
		
		LOGGER.endTimer("ManageDGSBC:getCommonCodeListOutput");
		return getCommonCodeListOutputDoc;
	}


	private Document getDistributionList(YFSEnvironment env, Document inDoc) {
		LOGGER.beginTimer("ManageDGSBC: getDistributionList");
		
		YFCDocument yfcindoc = YFCDocument.getDocumentFor(inDoc);
		
		String getDistributionListInputXML = String.format(GET_DISTRIBUTION_lIST_INPUT, yfcindoc.getDocumentElement().getAttribute("DistributionRuleID"));
		Document getDistributionListInput = YFCDocument.getDocumentFor(getDistributionListInputXML).getDocument();
		
		if(LOGGER.isVerboseEnabled()) {
			LOGGER.verbose("getDistributionListInput for ManageDGSBC Class" + YFCDocument.getDocumentFor(getDistributionListInput));
		}
		
		// Called without an output template, so the full API output is returned. getStoresInDG
		// reads only the ItemShipNode elements from it.
		Document getDistributionListOutputDoc = invokeAPI(env,CallAPIEnum.getDistributionList.name(),getDistributionListInput);
		LOGGER.endTimer("ManageDGSBC: getDistributionList");
		return getDistributionListOutputDoc;
	}


	private Document getOrganizationList(YFSEnvironment env, Document inDoc) {
		LOGGER.beginTimer("ManageDGSBC: getOrganizationList");
		YFCDocument yfcindoc = YFCDocument.getDocumentFor(inDoc);
		//getOrganizationList Input
		YFCDocument yfcGetOrgInputDoc = YFCDocument.createDocument("Organization");
		YFCElement yfcGetOrgInputEl = yfcGetOrgInputDoc.getDocumentElement();
		// IsNode='Y' limits the list to organizations that act as ship nodes, the only ones a
		// distribution row can match.
		yfcGetOrgInputEl.setAttribute("IsNode", "Y");
		
		if(LOGGER.isVerboseEnabled()) {
			LOGGER.verbose("Input Document from SBC to getOrganizationList Method in ManageDGSBC Class " + yfcindoc);
			LOGGER.verbose("getOrganizationListInput  " + yfcGetOrgInputDoc);
		}
		
		//getOrganizationList TempalteDoc
		YFCDocument yfcGetOrgListOutTemplDoc = YFCDocument.createDocument("OrganizationList");
		YFCElement yfcGetOrgListOutTemplEl = yfcGetOrgListOutTemplDoc.getDocumentElement();
		YFCElement yfcChildOrgEl = yfcGetOrgListOutTemplEl.createChild("Organization");
		yfcChildOrgEl.setAttribute("OrganizationName", "");
		yfcChildOrgEl.setAttribute("OrganizationCode", "");
		YFCElement yfcCorporatePersonInfoEl = yfcChildOrgEl.createChild("CorporatePersonInfo");
		yfcCorporatePersonInfoEl.setAttribute("Country", "");
		
		Document getOrganizationListOutputDoc = invokeAPI(env, CallAPIEnum.getOrganizationList.name(),yfcGetOrgInputDoc.getDocument(), yfcGetOrgListOutTemplDoc.getDocument());
		LOGGER.endTimer("ManageDGSBC: getOrganizationList");
		return getOrganizationListOutputDoc;
	}
}
