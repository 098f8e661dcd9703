// Stand-in for the host platform's tax user-exit output struct (public fields, as the host's).
package com.yantra.yfs.japi;

import java.util.List;

public class YFSExtnTaxCalculationOutStruct {
	public double tax;
	public List<YFSExtnTaxBreakup> colTax;
}
