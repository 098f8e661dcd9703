/*
 * Flow components for an address translation service that enrich the incoming document in place
 * and return it. appendData looks up users through getUserList twice. The Modifyuserid on the root
 * becomes a ModifyByUsername attribute on the root. The ResolvedByUserId on the root drives a
 * DataSecurityGroupId attribute written on the first User element. updateInboxStatus hands the
 * document to InboxNonStandardDataUtils and returns its result.
 */
package com.zenvenia.om.api;

import com.zenvenia.om.annotation.SDFComponent;
import com.zenvenia.om.common.GeneralUtils;
import com.zenvenia.om.common.util.xml.XMLUtil;
import com.yantra.yfc.dom.YFCDocument;
import com.yantra.yfc.log.YFCLogCategory;
import com.yantra.yfs.japi.YFSEnvironment;
import com.yantra.yfs.japi.YFSException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class AddressTranslationReportAPI extends AbstractCustomAPI{


	private static final YFCLogCategory LOGGER = YFCLogCategory.instance(AddressTranslationReportAPI.class);

	/*Input and Output XML structure from getUserList API*/
	private static final String GET_USER_LIST = "getUserList";
	private static final String GET_USER_LIST_INPUT = "<User/>";
	private static final String LOGIN_ID = "Loginid";
	/**
	 * Output template that limits getUserList results to the two attributes read here.
	 */
	private static final String GET_USER_LIST_OUTPUT = "<User Username='' DataSecurityGroupId= ''/>";

	private static final String MODIFY_USER_ID = "Modifyuserid";
	private static final String RESOLVEBY_USER_ID = "ResolvedByUserId";
	private static final String USERNAME = "Username";
	private static final String TEAM_ID = "DataSecurityGroupId";
	private static final String MODIFY_BY_USERNAME = "ModifyByUsername";

	@SDFComponent(flows= "BRB_ADDRESS_TRANSLATION->AddressTranslation")
	public Document appendData(YFSEnvironment env,Document inputDoc ) {
		// Both helpers modify inputDoc itself, so returning inputDoc carries both added
		// attributes.
		Document outDoc = appendModifyByUsername( env, inputDoc);
		outDoc = appendTeamName( env, outDoc);
		return inputDoc;
	}

	/**
	 * Below method is used to extract modifyUserID from input document and then use userName from the fetched modify userID.
	 * @param env 
	 * @param Document inputDoc
	 * @return Document inputDoc
	 */

	private Document appendModifyByUsername ( YFSEnvironment env,Document inputDoc ) {
		LOGGER.beginTimer("InboxNonStandardDataUtils: begin appendModifyByUsername");
		if ( LOGGER.isDebugEnabled() ){
			LOGGER.debug("Input to getModifyUser: " + GeneralUtils.convertDocToString(inputDoc));
		}
		String userName="";
		Document outDoc = null;
		Element eleRoot = inputDoc.getDocumentElement();
		String modifyUserID = eleRoot.getAttribute(MODIFY_USER_ID);
		// getAttribute yields an empty string for a missing attribute. So an absent Modifyuserid
		// skips the lookup, and ModifyByUsername is written as an empty string.
		if(modifyUserID != null && !modifyUserID.isEmpty()) {
			outDoc = getUserList(env, modifyUserID);
			// Only the first User returned is used.
			Element eElementOut = (Element) outDoc.getElementsByTagName("User").item(0);
			if(eElementOut != null) {
				userName = eElementOut.getAttribute(USERNAME);
				LOGGER.verbose("ResolveByUserName : "+userName+"");
			}
		}
		XMLUtil.setAttribute(eleRoot,MODIFY_BY_USERNAME, userName);
		return inputDoc;
	}

	/**
	 * Below method is used to extract ResolveUserId from input documnet and then fetch the TeamId asscoiated with userId.
	 * @param env 
	 * @param Document inputDoc
	 * @return Document inputDoc
	 */
	private Document appendTeamName ( YFSEnvironment env,Document inputDoc ) {
		LOGGER.beginTimer("InboxNonStandardDataUtils: begin appendTeamName");
		if ( LOGGER.isDebugEnabled() ){
			LOGGER.debug("Input to appendTeamName: " + GeneralUtils.convertDocToString(inputDoc));
		}
		String teamId="";
		Document outDoc = null;
		Element eleRoot = inputDoc.getDocumentElement();

		// Unlike in appendModifyByUsername, the result goes on the first User element of the
		// input, not on the root.
		final Element eElement = (Element) inputDoc.getElementsByTagName("User").item(0);
		String resolveByUserID = eleRoot.getAttribute(RESOLVEBY_USER_ID);
		if(resolveByUserID != null && !resolveByUserID.isEmpty()) {
			outDoc = getUserList(env, resolveByUserID);
			Element eElementOut = (Element) outDoc.getElementsByTagName("User").item(0);
			if(eElementOut != null) {
				teamId = eElementOut.getAttribute(TEAM_ID);
				LOGGER.verbose("ResolveByUserName : "+teamId+"");
			}
		}
		// teamId stays empty when ResolvedByUserId is absent or no user is found.
		XMLUtil.setAttribute(eElement,TEAM_ID, teamId);
		return inputDoc;
	}

	@SDFComponent(flows= "BRB_ADDRESS_TRANSLATION->AddressTranslation")
	public Document updateInboxStatus(YFSEnvironment env,Document inputDoc ) {
		InboxNonStandardDataUtils util = new InboxNonStandardDataUtils();
		inputDoc = util.updateInboxStatus(env, inputDoc);
		return inputDoc;
	}

	/**
	 * Queries by Loginid. Returns null for a null or empty id, though both callers check that
	 * first.
	 */
	private Document getUserList( YFSEnvironment env,String userId ) throws YFSException {

		if ( userId == null || userId.isEmpty() ) {
			return null;
		}
		// creating document from the template and return the same.
		Document inputDoc = YFCDocument.getDocumentFor(GET_USER_LIST_INPUT).getDocument();
		inputDoc.getDocumentElement().setAttribute(LOGIN_ID, userId);
		Document outputDoc = YFCDocument.getDocumentFor(GET_USER_LIST_OUTPUT).getDocument();
		outputDoc = invokeAPI(env, GET_USER_LIST, inputDoc , outputDoc );
		return outputDoc;
	}
}
