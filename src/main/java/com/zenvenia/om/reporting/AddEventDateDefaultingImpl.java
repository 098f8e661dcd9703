/*
 * Stamps the current date, formatted by a shared helper, as the EventDate attribute on the
 * modified document's root element and returns that same document; the input document is left as
 * it is.
 */
package com.zenvenia.om.reporting;

import com.zenvenia.om.common.GeneralUtils;
import com.zenvenia.om.common.enums.AttributeNamesEnum;
import com.yantra.interop.japi.YIFXMLAttrOverride;
import com.yantra.yfs.japi.YFSEnvironment;

import java.util.Date;

import org.w3c.dom.Document;

public class AddEventDateDefaultingImpl implements YIFXMLAttrOverride {
	
	public Document applyOverrides(YFSEnvironment env, Document inputDocument, Document modifiedDocument) {
		
		String eventDate = GeneralUtils.getFormattedDate(new Date());			
		modifiedDocument.getDocumentElement().setAttribute(AttributeNamesEnum.EventDate.name(), eventDate);		
		return modifiedDocument;
	}

}
