// Stand-in for the host's store helpers: barcode translation goes through the host API
// translateBarcode (answered by stubs.StubApi); an answer with no Translation is refused.
package com.yantra.pca.ycd.utils;

import com.yantra.interop.japi.YIFClientFactory;
import com.yantra.shared.ycp.YFSContext;
import com.yantra.yfc.dom.YFCDocument;
import com.yantra.yfc.dom.YFCElement;
import com.yantra.yfs.japi.YFSEnvironment;
import com.yantra.yfs.japi.YFSException;

public class YCDUtils {

	public static YFCDocument callTranslateBarcode(YFSContext ctx, YFCElement input) {
		YFCDocument inputDoc = YFCDocument.getDocumentFor(input.toString());
		try {
			return YFCDocument.getDocumentFor(YIFClientFactory.getInstance().getLocalApi()
					.invoke((YFSEnvironment) ctx, "translateBarCode", inputDoc.getDocument()));
		} catch (Exception e) {
			throw new YFSException(e.getMessage());
		}
	}

	public static void validateTranslateBarcodeOutput(YFSContext ctx, YFCElement output, YFCElement input) {
		if (output.getElementsByTagName("Translation").getLength() == 0) {
			throw new YFSException("Barcode could not be translated", "YCD00001",
					"No translation for BarCodeData " + input.getAttribute("BarCodeData"));
		}
	}
}
