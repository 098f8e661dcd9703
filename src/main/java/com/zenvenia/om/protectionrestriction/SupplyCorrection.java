/*
 * Contract for running supply corrections in an environment and returning the resulting document.
 */
package com.zenvenia.om.protectionrestriction;

import com.yantra.yfs.japi.YFSEnvironment;

import org.w3c.dom.Document;

public interface SupplyCorrection {

	Document processSupplyCorrections(YFSEnvironment env);
}
