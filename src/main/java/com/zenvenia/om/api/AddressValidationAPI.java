/*
 * Checks address elements against rules read from properties, choosing a rule set by sourcing
 * classification. The constructor fixes a strategy key, falling back to
 * ADDRESS_VALIDATION_DEFAULT. validateAddress reads multipart entries of the form
 * Suffix:attr1,attr2, first under a key for the address type and otherwise under the strategy key
 * itself. Each suffix is resolved by reflection to a one-String boolean method validateSuffix on
 * AddressValidationUtils and applied to each listed attribute; the names of failing attributes are
 * collected. validateOrderAddresses applies this to an order's ship-to and bill-to addresses,
 * preferring translated additional addresses when present.
 */
package com.zenvenia.om.api;

import com.zenvenia.om.api.address.AddressValidationConfig;
import com.zenvenia.om.api.address.AddressValidationUtils;
import com.zenvenia.om.api.address.OrderAddressesValidationResult;
import com.zenvenia.om.common.GeneralUtils;
import com.zenvenia.om.common.enums.AddressType;
import com.yantra.yfc.log.YFCLogCategory;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.w3c.dom.Element;

public class AddressValidationAPI extends AbstractCustomAPI {

    private static final YFCLogCategory LOGGER = YFCLogCategory.instance(AddressValidationAPI.class);
    private static final String VALIDATE_METHOD_PREFIX = "validate";
    /**
     * Boolean XPath that tests whether an AdditionalAddress of the given type exists; %s is filled
     * with an AddressType.
     */
    private static final String ADDITIONAL_ADDRESS_TYPE_XPATH   ="./AdditionalAddresses/AdditionalAddress/@AddressType=\'%s\'";
    /**
     * Selects the PersonInfo of the AdditionalAddress with the given type.
     */
    private static final String ADDITIONAL_ADDRESS_DETAILS_XPATH   ="./AdditionalAddresses/AdditionalAddress[@AddressType=\'%s\']/PersonInfo";
    
    private AddressValidationUtils validationUtils;
    private String validationStrategyPropertyKey;
    /**
     * Kept private so instances come only from the public constructor, which always sets the
     * properties, the strategy key and the utils.
     */
    private AddressValidationAPI() {
    }

    public AddressValidationAPI(Properties properties, String sourcingClassification) {
        setProperties( properties);
        setValidationStrategyPropertyKey (sourcingClassification);
        // The utils are built from the same properties, after setProperties has stored them.
        validationUtils = new AddressValidationUtils (getProperties());
    }

    /**
     * The strategy key is itself looked up in properties under a key built from the sourcing
     * classification. A missing or invalid value selects ADDRESS_VALIDATION_DEFAULT.
     */
    private void setValidationStrategyPropertyKey(String sourcingClassification) {
        String key = AddressValidationConfig.buildConfigKeyForStrategyLookup( sourcingClassification);
        String propertyKeyForSourcingClassification = getProperty (key);
        if ( GeneralUtils.isValidString (propertyKeyForSourcingClassification)) {
            this.validationStrategyPropertyKey = propertyKeyForSourcingClassification;
        } else {
            this.validationStrategyPropertyKey = "ADDRESS_VALIDATION_DEFAULT";
        }
        LOGGER.verbose(String.format("validationStrategyPropertyKey set to [%s] for sourcingClassification [%s] ",validationStrategyPropertyKey, sourcingClassification ));
    }

    /**
     * True when validateAddress reports no failing fields.
     */
    public boolean isValidAddress(Element personInfoAddress, AddressType addressType ) {
        List<String> invalidAddressFields = validateAddress(personInfoAddress, addressType );
        return !GeneralUtils.isValidList(invalidAddressFields );
    }

    public List<String> validateAddress(Element personInfoAddress, AddressType addressType ) {
        List < String >  validationResults = new ArrayList <String>();
        List<String> validationConfig = getValidationConfig(addressType);
        for ( String validationMethodConfig: validationConfig) {
            LOGGER.verbose(String.format("validateAddress using config [%s]",validationMethodConfig )); 
            // Example: an entry Length:ZipCode,City resolves validateLength and checks ZipCode and
            // City. If only City fails, the list gains City.
            String[] attributeConfig = validationMethodConfig.split(":");
            String methodName = attributeConfig[0];
            String attributeNames = attributeConfig[1]; 
            String[] attributeNamesList = attributeNames.split (",");
            Method validateMethod = getValidateMethod(methodName );
            // Entries whose method cannot be resolved are skipped, so they add no errors.
            if ( validateMethod != null ) {
                for (String attributeName: attributeNamesList) {
                    String attributeValue = personInfoAddress.getAttribute (attributeName);
                    LOGGER.verbose(String.format("validating attribute [%s] with value [%s] using method [%s]...", attributeName, attributeValue,validateMethod.getName() ));
                    boolean isValid = invokeValidateMethod(validateMethod, attributeValue);
                    LOGGER.verbose(String.format("result [%s]", isValid));
                    // A field listed under several entries can appear more than once if it fails
                    // each of them.
                    if (!isValid ) {
                        validationResults.add(attributeName);
                    }
                }
            }
        }
        if ( LOGGER.isVerboseEnabled()) {
            LOGGER.verbose(String.format("Overall validation result for address %s, addressType [%s]:", GeneralUtils.convertNodeToString(personInfoAddress), addressType ));
            LOGGER.verbose(String.format("Address is valid: [%s]", !GeneralUtils.isValidList (validationResults)));
            if ( GeneralUtils.isValidList(validationResults)) {
                LOGGER.verbose(String.format("Validation errors: %s", validationResults));
            }
        }
        return validationResults;
    }

    /**
     * Rules specific to the address type replace the strategy's general rules entirely rather than
     * adding to them.
     */
    private List<String> getValidationConfig(AddressType addressType) {
        String propertyKeyForAddressType = AddressValidationConfig.buildConfigKeyForAddressType(validationStrategyPropertyKey, addressType);
        List<String> configForAddressType = getMultipartProperty(propertyKeyForAddressType);
        if ( GeneralUtils.isValidList (configForAddressType)) {
            return configForAddressType;
        } else {
            return getMultipartProperty(validationStrategyPropertyKey);
        }
    }

    /**
     * A reflective failure is logged and the attribute counts as valid, because isValid starts
     * true.
     */
    private boolean invokeValidateMethod( Method method, String attributeValue ) {
        boolean isValid = true;
        try {
            isValid = (boolean) method.invoke (validationUtils, attributeValue);
        } catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
            LOGGER.error (String.format ("Failed to invoke method [%s]: ", method.getName()), e);
        }
        return isValid;
    }

    /**
     * The lookup needs a public method taking one String, since getMethod only finds public
     * members.
     */
    private Method getValidateMethod(String methodSuffix) {
        String methodName = VALIDATE_METHOD_PREFIX + methodSuffix;
        try {
            return validationUtils.getClass().getMethod( methodName, String.class);
        } catch (NoSuchMethodException | SecurityException e) {
            LOGGER.error(String.format("Unable to resolve method [%s]: ", methodName ),e);
        }
        return null;
    
    }

    /**
     * True only when the strategy chosen in the constructor is ADDRESS_VALIDATION_CHINA.
     */
    public boolean isChineseWebsite () {
        return "ADDRESS_VALIDATION_CHINA".equals (this.validationStrategyPropertyKey);
    }
    
    public OrderAddressesValidationResult validateOrderAddresses(Element order) {
        // use the translated addresses if they exist
        boolean hasTranslatedShipToAddress=GeneralUtils.evaluateBoolean(order, String.format(ADDITIONAL_ADDRESS_TYPE_XPATH, AddressType.TRANSLATED_SHIP_TO));
        boolean hasTranslatedBillToAddress=GeneralUtils.evaluateBoolean(order, String.format(ADDITIONAL_ADDRESS_TYPE_XPATH, AddressType.TRANSLATED_BILL_TO));
        
        Element shippingAddress;
        // Each address is chosen independently, so a translated ship-to can be paired with the
        // original bill-to.
        if (hasTranslatedShipToAddress) {
            String addressXPath= String.format(ADDITIONAL_ADDRESS_DETAILS_XPATH,AddressType.TRANSLATED_SHIP_TO);
            shippingAddress = (Element) GeneralUtils.extractNode(order, addressXPath);
        } else {
            shippingAddress = (Element) GeneralUtils.extractNode(order, "./PersonInfoShipTo");
        }
        
        Element billingAddress;
        if (hasTranslatedBillToAddress) {  
            String addressXPath= String.format(ADDITIONAL_ADDRESS_DETAILS_XPATH,AddressType.TRANSLATED_BILL_TO);
            billingAddress = (Element) GeneralUtils.extractNode(order, addressXPath);
        } else {
            billingAddress = (Element) GeneralUtils.extractNode(order, "./PersonInfoBillTo");
        }
        
        List <String> invalidShippingAddressFields = validateAddress (shippingAddress, AddressType.SHIP_TO);
        List <String> invalidBillingAddressFields = validateAddress (billingAddress, AddressType.BILL_TO);
        return new OrderAddressesValidationResult(invalidBillingAddressFields, invalidShippingAddressFields );
        
    }
    


}
