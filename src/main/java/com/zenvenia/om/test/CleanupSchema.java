/*
 * Command-line utility that removes every annotation element and the root targetNamespace
 * attribute from one order-create schema. It then strips two namespace prefixes from the
 * serialized text and writes the result as schemaConverted.xsd in the same folder. The folder
 * comes from the first argument, with a separator appended, or else from a built-in default.
 */
package com.zenvenia.om.test;

import com.zenvenia.om.common.GeneralUtils;
import com.yantra.yfc.dom.YFCDocument;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

public class CleanupSchema {
	
	public static void main(String[] args) {
		cleanupSchema(args.length > 0 ? args[0] + File.separator : "C:\\GSOT\\Northwind\\implementation\\reporting\\schema\\");
	}

	private static void cleanupSchema(String schemaFolder) {

		File file = new File(schemaFolder+"YFS_ORDER_CREATE.ON_SUCCESS.xsd");
		Document schema = YFCDocument.getDocumentFor(file).getDocument();

		// Matching by local-name() finds annotation elements whatever prefix or namespace they
		// carry.
		String annotationPath = "//*[local-name()='annotation']";
		NodeList elementsToRemove = GeneralUtils.extractNodes(schema,	annotationPath);
		
		if (elementsToRemove != null) {
			System.out.println("elementsToRemove:" + elementsToRemove.getLength());
		} else {
			System.out.println("No elementsToRemove:" + elementsToRemove);
		}
		
		GeneralUtils.removeMatchingLines(schema, annotationPath);
		schema.getDocumentElement().removeAttribute("targetNamespace");
	
		String convertedSchema = GeneralUtils.convertDocToString(schema);
		// replaceAll takes a regex, but these prefixes have no special characters, so they are
		// removed wherever the text contains them, not only in tag names.
		convertedSchema=convertedSchema.replaceAll("yfc:", "");
		convertedSchema=convertedSchema.replaceAll("yfctype:", "");
		File messagesFile = new File(
				schemaFolder+"schemaConverted.xsd");
		try {
			// A write failure is only printed, so the method still returns normally.
			FileUtils.writeStringToFile(messagesFile, convertedSchema);
		} catch (IOException e) {
			e.printStackTrace();
		}

	}
}
