// Stand-in for the host platform's tax breakup struct (public fields, as the host's).
package com.yantra.yfs.japi;

public class YFSExtnTaxBreakup {
	public double tax;
	public String reference1;
	public String reference3;
	public String taxName;
}
