package com.zenvenia.om.protectionrestriction.impl;

import com.zenvenia.om.api.MasterDataAPIUtils;
import com.zenvenia.om.common.GeneralUtils;
import com.zenvenia.om.protectionrestriction.SupplyCorrection;
import com.zenvenia.om.protectionrestriction.utils.ProtectionRestrictionHelper;
import com.yantra.yfc.log.YFCLogCategory;
import com.yantra.yfs.japi.YFSEnvironment;

import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.w3c.dom.Document;

/**
 * Base for supply corrections. The constructor reads the input and runs the subclass hooks.
 * processSupplyCorrections later edits the supply document in place.
 */
public abstract class AbstractStockProtection implements SupplyCorrection {

	private static YFCLogCategory LOGGER = YFCLogCategory.instance(AbstractStockProtection.class);

	/** Name of the property having the node types separated by a comma for which correction has to be applied */
	private static final String NODE_TYPES_TO_CORRECT = "NODE_TYPES_TO_CORRECT";

	protected Document supplyCorrectionInput;
	protected boolean orderFulfilment;
	protected boolean storeStockLookup;
	protected boolean needRestriction;
	protected boolean needProtection;
	protected boolean hasOnhandSupplies;
	protected String itemID;
	protected String unitOfMeasure;
	protected String organizationCode;
	protected Properties properties;

	private List<String> nodeTypesToCorrect;

	/**
	 * Constructor
	 *
	 * @param supplyCorrectionInput
	 *            {@link Document}
	 * @param storeStockLookup
	 *            Flag indicating if the inventory lookup is done from store
	 * @param properties
	 *            {@link Properties}
	 * @param env
	 *            {@link YFSEnvironment}
	 */
	public AbstractStockProtection(Document supplyCorrectionInput, boolean storeStockLookup, Properties properties, YFSEnvironment env) {
		this.supplyCorrectionInput = supplyCorrectionInput;
		this.storeStockLookup = storeStockLookup;
		// initialize calls overridable hooks before any subclass field initializer or constructor
		// body runs. A subclass field set in those hooks must not have an initializer, or it is
		// reset after super returns.
		initialize(properties, env);
	}

	/**
	 * This method calls the abstract methods to apply the supply corrections
	 *
	 * @see com.zenvenia.om.protectionrestriction.SupplyCorrection#processSupplyCorrections(com.yantra.yfs.japi.YFSEnvironment)
	 */
	@Override
	public Document processSupplyCorrections(YFSEnvironment env) {
		LOGGER.verbose("storeStockLookup:" + this.storeStockLookup + " - orderFulfilment: " + this.orderFulfilment);
		// Corrections run only when on-hand supplies exist and protection or restriction applies;
		// otherwise the input goes back unchanged.
		if (this.hasOnhandSupplies && (this.needProtection || this.needRestriction)) {
			applySupplyCorrections(env);
		} else {
			LOGGER.verbose("Neither protection nor restriction required. No supply correction required. Returning supply as is");
		}
		// The constructor's document is returned, with any changes made directly on its supply
		// elements.
		return this.supplyCorrectionInput;
	}

	/**
	 * This method is used to fetch a property from the properties object
	 *
	 * @param propertyName
	 * @return
	 */
	protected String getProperty(String propertyName) {

		String propertyValue = null;
		// Returns null when no properties were given or the name is absent.
		if (this.properties != null) {
			propertyValue = this.properties.getProperty(propertyName);
		}

		return propertyValue;
	}

	/**
	 * This method calls the initValues method to assign values and then calls the processItem method to process the item data
	 */
	private void initialize(Properties properties, YFSEnvironment env) {
		this.properties = properties;
		initValues();
		// Item lookup and rule fetch run when any flag is true, so they are done whenever
		// processSupplyCorrections reaches applySupplyCorrections.
		if (this.hasOnhandSupplies || this.needProtection || this.needRestriction) {
			handleProperties(env);
			Document item = new MasterDataAPIUtils().getItemListByItemID(env, this.itemID, this.unitOfMeasure, this.organizationCode);
			processItem(item);
			fetchRules(env);
		}
	}

	/**
	 * This method is used to set the initial values that are used in processing
	 *
	 */
	private void initValues() {
		this.itemID = ProtectionRestrictionHelper.getItemID(this.supplyCorrectionInput);
		this.unitOfMeasure = ProtectionRestrictionHelper.getUnitOfMeasure(this.supplyCorrectionInput);
		this.organizationCode = ProtectionRestrictionHelper.getOrganizationCode(this.supplyCorrectionInput);
		this.orderFulfilment = ProtectionRestrictionHelper.isOrderFulfilment(this.supplyCorrectionInput);
		// A store stock lookup needs neither correction; order fulfilment keeps restriction but
		// drops protection.
		this.needRestriction = !this.storeStockLookup;
		this.needProtection = !this.storeStockLookup && !this.orderFulfilment;
		this.hasOnhandSupplies = ProtectionRestrictionHelper.hasOnHandSupplies(this.supplyCorrectionInput);
	}

	/**
	 * Method to initialize all the properties used by the service. Subclasses can override to add their own properties
	 *
	 * @param env
	 */
	protected void handleProperties(YFSEnvironment env) {

		String nodeTypesForCorrection = getProperty(NODE_TYPES_TO_CORRECT);
		if (GeneralUtils.isValidString(nodeTypesForCorrection)) {
			// Entries are not trimmed: "STORE, DC" yields " DC", which matches no node type. The
			// list stays null when the property is missing or empty, and then no supply is
			// corrected.
			this.nodeTypesToCorrect = Arrays.asList(nodeTypesForCorrection.split(","));
			LOGGER.verbose("Node Types need to get supply corrected:" + this.nodeTypesToCorrect);
		}
	}

	/**
	 * @return the nodeTypesToCorrect
	 */
	public List<String> getNodeTypesToCorrect() {
		return this.nodeTypesToCorrect;
	}

	/**
	 * Subclasses to override this to perform item level operations
	 *
	 * @param item
	 */
	protected abstract void processItem(Document item);

	/**
	 * Subclasses to override this to fetch the rules used to correct the supply
	 */
	protected abstract void fetchRules(YFSEnvironment env);

	/**
	 * Corrects the supply by reducing the supply quantity based on the protection and restriction rules
	 *
	 * @param env
	 */
	protected abstract void applySupplyCorrections(YFSEnvironment env);

}
