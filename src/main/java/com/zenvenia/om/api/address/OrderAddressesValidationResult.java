package com.zenvenia.om.api.address;

import com.zenvenia.om.common.GeneralUtils;

import java.util.List;

/**
 * Encapsulates address validation result information
 *
 */
public class OrderAddressesValidationResult {

    /**
     * Both lists are held exactly as passed in, so later changes by the caller show up here.
     */
    private List<String> invalidBillingAddressFields;

    private List<String> invalidShippingAddressFields;

    /**
     * Returns new instance of OrderAddressesValidationResult
     * @param invalidBillingAddressFields
     * @param invalidShippingAddressFields
     */
    public OrderAddressesValidationResult(List<String> invalidBillingAddressFields, List<String> invalidShippingAddressFields) {
        this.invalidBillingAddressFields = invalidBillingAddressFields;
        this.invalidShippingAddressFields = invalidShippingAddressFields;
    }

    /**
     * @return the invalidBillingAddressFields
     */
    public List<String> getInvalidBillingAddressFields() {
        return invalidBillingAddressFields;
    }

    /**
     * Checks if billing address is valid.
     * @return true if valid else false
     */
    public boolean isBillingAddressValid() {
        // Valid exactly when GeneralUtils.isValidList rejects the list of invalid fields. The same
        // rule applies to shipping.
        return !GeneralUtils.isValidList(invalidBillingAddressFields);
    }

    /**
     * @return the invalidShippingAddressFields
     */
    public List<String> getInvalidShippingAddressFields() {
        return invalidShippingAddressFields;
    }

    /**
     * Checks if shipping address is valid.
     * @return true if valid else false
     */
    public boolean isShippingAddressValid() {
        return !GeneralUtils.isValidList(invalidShippingAddressFields);
    }
}
