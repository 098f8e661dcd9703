// Stand-in for the host platform's line-tax user-exit input struct (public fields, as the host's).
package com.yantra.yfs.japi;

import java.util.List;

public class YFSExtnLineTaxCalculationInputStruct {
	public double tax;
	public List<YFSExtnTaxBreakup> colTax;
	public double orderedQty;
}
