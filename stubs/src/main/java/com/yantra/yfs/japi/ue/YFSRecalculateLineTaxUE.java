// Stand-in for the host platform's user-exit interface YFSRecalculateLineTaxUE.
package com.yantra.yfs.japi.ue;

import com.yantra.yfs.japi.YFSEnvironment;
import com.yantra.yfs.japi.YFSExtnLineTaxCalculationInputStruct;
import com.yantra.yfs.japi.YFSExtnTaxCalculationOutStruct;
import com.yantra.yfs.japi.YFSUserExitException;

public interface YFSRecalculateLineTaxUE {
	YFSExtnTaxCalculationOutStruct recalculateLineTax(YFSEnvironment env, YFSExtnLineTaxCalculationInputStruct input)
			throws YFSUserExitException;
}
