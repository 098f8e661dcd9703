/*
 * Recomputes each tax breakup of an order line as a unit tax times the line's ordered quantity.
 * The unit tax is read from each breakup's reference3 field. Breakups with a positive unit tax get
 * their tax replaced, and the others keep the amount they came with. When verbose logging is on,
 * printInputData first dumps every declared field of the input struct by reflection.
 */
package com.zenvenia.om.ue;

import com.zenvenia.om.common.GeneralUtils;
import com.yantra.yfc.log.YFCLogCategory;
import com.yantra.yfs.japi.YFSEnvironment;
import com.yantra.yfs.japi.YFSExtnLineTaxCalculationInputStruct;
import com.yantra.yfs.japi.YFSExtnTaxBreakup;
import com.yantra.yfs.japi.YFSExtnTaxCalculationOutStruct;
import com.yantra.yfs.japi.YFSUserExitException;
import com.yantra.yfs.japi.ue.YFSRecalculateLineTaxUE;

import java.lang.reflect.Field;
import java.util.List;

/*
 * Description - 
 * Recalculates each line tax from the unit tax held in reference3
 * 
 * Now what is the partial qty basis - use input order qty orderedQty
 * 
 */
public class LineTaxRecalculationUEImpl implements YFSRecalculateLineTaxUE {

	private static YFCLogCategory LOGGER = YFCLogCategory
			.instance(LineTaxRecalculationUEImpl.class);

	@Override
	public YFSExtnTaxCalculationOutStruct recalculateLineTax(YFSEnvironment env,
			YFSExtnLineTaxCalculationInputStruct input)
			throws YFSUserExitException {
		LOGGER.beginTimer("recalculateLineTax");
		if (LOGGER.isVerboseEnabled()) {
			printInputData(input);
		}

		YFSExtnTaxCalculationOutStruct output = new YFSExtnTaxCalculationOutStruct();

		// copy the tax values from input structure
		output.tax = input.tax;
		// This copies the list reference, not the list, so the breakups changed below are the same
		// objects held by input.colTax.
		output.colTax = input.colTax;

		// Every breakup is scaled by this same quantity, whether or not it is a partial quantity.
		double orderedQuantity = input.orderedQty;

		List<YFSExtnTaxBreakup> recalculatedTax = output.colTax;
		for (YFSExtnTaxBreakup taxBreakup : recalculatedTax) {

			// Use the unit tax specified and then find out the total
			// line amount
			double unitTax = GeneralUtils.convertToDouble(
					taxBreakup.reference3, 0.0);
			double originalLineTaxAmount = taxBreakup.tax;

			if (unitTax > 0) {
				double recalculatedLineTaxAmount = unitTax * orderedQuantity;
				// The original tax is overwritten rather than added to; the old value survives
				// only in the log message below.
				taxBreakup.tax = recalculatedLineTaxAmount;

				LOGGER.verbose("Recalculated tax for " + taxBreakup.taxName
						+ "Changed from " + originalLineTaxAmount + " to "
						+ recalculatedLineTaxAmount
						+ " for revised quantity of " + orderedQuantity
						+ " with unit price:" + unitTax);
			} else {
				// LEAVE AS IS
				LOGGER.verbose("Leaving original tax for " + taxBreakup.taxName
						+ " as is :" + originalLineTaxAmount
						+ " for revised quantity of "
						+ orderedQuantity
						+ " with unit price:" + unitTax);
			}
		}

		LOGGER.endTimer("recalculateLineTax");
		return output;
	}

	/**
	 * Logs the input for diagnosis only. It never changes the struct and catches its own
	 * exceptions, so the tax calculation still runs.
	 */
	private void printInputData(YFSExtnLineTaxCalculationInputStruct inStruct) {
		LOGGER.verbose("LineTaxRecalculationUEImpl Print Input Data:"
				+ inStruct);
		try {
			Field[] fields = inStruct.getClass().getDeclaredFields();
			String fieldName = null;
			String fieldValue = null;
			// getDeclaredFields lists only the fields of the struct's own class, not inherited
			// ones. A field that cannot be read logs a warning, and the verbose line below is
			// still written.
			for (Field f : fields) {
				fieldName = f.getName();
				try {
					if (f.get(inStruct) != null) {
						fieldValue = f.get(inStruct).toString();
					} else {
						fieldValue = "";
					}
				} catch (IllegalArgumentException e) {
					LOGGER.warn("Unable to read field " + fieldName
							+ " due to " + e.getMessage());
				} catch (IllegalAccessException e) {
					LOGGER.warn("Unable to read field " + fieldName
							+ " due to " + e.getMessage());
				}
				LOGGER.verbose("LineTaxRecalculationUEImpl " + fieldName + ":"
						+ fieldValue);
			}
			// The null check lets a struct without a breakup list skip this part; each breakup is
			// printed as taxName:reference1:reference3:tax.
			if (inStruct.colTax != null) {
				List<YFSExtnTaxBreakup> taxes = inStruct.colTax;
				for (YFSExtnTaxBreakup taxBreakup : taxes) {
					LOGGER.verbose(taxBreakup.taxName + ":"
							+ taxBreakup.reference1 + ":"
							+ taxBreakup.reference3 + ":" + taxBreakup.tax);
				}
			}
		} catch (Exception e) {
			LOGGER.error("LineTaxRecalculationUEImpl Unable to read the input:"
					+ inStruct + " due to " + e.getMessage());
		}
	}
}
