package com.zenvenia.om.protectionrestriction.impl;

import com.zenvenia.om.protectionrestriction.SupplyCorrection;
import com.yantra.yfs.japi.YFSEnvironment;

import java.util.Properties;

import org.w3c.dom.Document;

/**
 * Factory class to create instance of the interface that can be added to protect or restrict stock
 */
public class StockProtectionFactory {

	public static enum StockProtectionMode {
		LEGACY,
		CURRENT
	}

	/**
	 * Method to create instance of the interface. This should be created based on the type of implementation class required
	 *
	 * @param type
	 * @param supplyCorrectionInput
	 * @param storeStockLookup
	 * @param properties
	 * @param env
	 * @return
	 */
	public static SupplyCorrection createInstance(StockProtectionMode type, Document supplyCorrectionInput, boolean storeStockLookup, Properties properties,
			YFSEnvironment env) {
		// Any mode other than LEGACY, including null, builds ProtectionRestriction. Construction
		// already performs the item lookup and, in rule mode, the rule fetch.
		if (StockProtectionMode.LEGACY.equals(type)) {
			return new LegacyStockProtection(supplyCorrectionInput, storeStockLookup, properties, env);
		} else {
			return new ProtectionRestriction(supplyCorrectionInput, storeStockLookup, properties, env);
		}
	}
}
