/*
 * Acts as the supply correction user exit for the promising flow. It logs the input and normalizes
 * the multi-part properties. It then saves the supply input into the environment context through
 * DataTransferUtils and reads the stock protection mode from the STOCK_PROTECTION_MODE property.
 * The mode, the input, the store-stock-lookup flag, all properties and the environment go to
 * StockProtectionFactory, and the SupplyCorrection it builds produces the returned document.
 */
package com.zenvenia.om.ue;

import com.zenvenia.om.annotation.SDFComponent;
import com.zenvenia.om.api.AbstractCustomAPI;
import com.zenvenia.om.api.DataTransferUtils;
import com.zenvenia.om.protectionrestriction.SupplyCorrection;
import com.zenvenia.om.protectionrestriction.impl.StockProtectionFactory;
import com.yantra.yfc.dom.YFCDocument;
import com.yantra.yfc.log.YFCLogCategory;
import com.yantra.yfs.japi.YFSEnvironment;
import com.yantra.yfs.japi.YFSUserExitException;
import com.yantra.yfs.japi.ue.INVGetSupplyCorrectionsUE;

import org.w3c.dom.Document;

/**
 * Returns supply data corrected by the configured stock protection mode.
 *
 */
public class SupplyCorrectionUEImpl extends AbstractCustomAPI implements INVGetSupplyCorrectionsUE {

    /** Logger */
    private static YFCLogCategory LOGGER = YFCLogCategory.instance(SupplyCorrectionUEImpl.class);

    /**
     * Property key whose value must exactly match a StockProtectionMode constant name.
     */
    private static final String STOCK_PROTECTION_MODE = "STOCK_PROTECTION_MODE";

    /**
     * Returns supply data corrected by the configured stock protection mode.
     * 
     * @param env
     * @param supplyCorrectionInput
     * @return Document
     * @throws YFSUserExitException
     */
    @SDFComponent(flows = "BRB_PROMISING->SupplyCorrectionUserExit")
    public Document getSupplyCorrections(YFSEnvironment env, Document supplyCorrectionInput)
            throws YFSUserExitException {
        if (LOGGER.isVerboseEnabled()) {
            LOGGER.verbose("Input to getSupplyCorrections:"
                    + YFCDocument.getDocumentFor(supplyCorrectionInput));
        }
        // Runs before any property is read, so both the mode lookup and getProperties() below see
        // the normalized properties.
        normalizeMultiPartProperties();

        DataTransferUtils.saveSupplyDataInContext(env, supplyCorrectionInput);

        // CURRENT is passed as the fallback when the property is absent. valueOf is
        // case-sensitive, so a value such as current throws IllegalArgumentException here instead
        // of selecting a mode.
        StockProtectionFactory.StockProtectionMode mode =
                StockProtectionFactory.StockProtectionMode.valueOf(getProperty(
                        STOCK_PROTECTION_MODE,
                        StockProtectionFactory.StockProtectionMode.CURRENT.toString()));

        boolean storeStockLookup = DataTransferUtils.isStoreStockLookup(env);
        // The chosen mode decides which SupplyCorrection the factory builds; this method relies
        // only on its processSupplyCorrections contract.
        SupplyCorrection supplyCorrection =
                StockProtectionFactory.createInstance(mode, supplyCorrectionInput,
                        storeStockLookup, getProperties(), env);
        Document supplyCorrectionOutput = supplyCorrection.processSupplyCorrections(env);

        if (LOGGER.isVerboseEnabled()) {
            LOGGER.verbose("Output of getSupplyCorrections:"
                    + YFCDocument.getDocumentFor(supplyCorrectionOutput));
        }

        // The processor's document is returned unchanged, so any correction is entirely the
        // factory product's work.
        return supplyCorrectionOutput;

    }

}
