/*
 * Adds current-time attributes to the root elements of both the input and the modified documents,
 * then returns the modified one; main only prints the current date for a quick check.
 */
package com.zenvenia.om.reporting;

import com.zenvenia.om.common.GeneralUtils;
import com.yantra.interop.japi.YIFXMLAttrOverride;
import com.yantra.yfc.util.YFCDateUtils;
import com.yantra.yfs.japi.YFSEnvironment;

import java.util.Date;

import org.w3c.dom.Document;

public class DefaultAttributeOverrideImpl implements YIFXMLAttrOverride {
	
	public Document applyOverrides(YFSEnvironment env, Document inputDocument, Document modifiedDocument) {
		
		// The input document is changed in place, so any caller holding it also sees
		// InputStatusDate afterwards.
		inputDocument.getDocumentElement().setAttribute("InputStatusDate", GeneralUtils.getFormattedDate(new Date()));
		// Each attribute gets its own new Date, so the two values can differ by the time between
		// the two calls.
		modifiedDocument.getDocumentElement().setAttribute("ModifiedStatusDate", GeneralUtils.getFormattedDate(new Date()));
		
		return modifiedDocument;
	}
	
	public static void main(String args[]){
		
		System.out.println("date:"+YFCDateUtils.getCurrentDate(true));
	}
}
