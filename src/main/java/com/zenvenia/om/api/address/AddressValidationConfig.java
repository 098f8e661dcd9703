package com.zenvenia.om.api.address;

import com.zenvenia.om.common.enums.AddressType;

/**
 * This class provides utility methods to support validation tools
 *
 */
public class AddressValidationConfig {

    //Constants
    /**
     * Address Validation Default Configuration key
     */
    public static final String ADDRESS_VALIDATION_DEFAULT_CONFIG_KEY = "ADDRESS_VALIDATION_DEFAULT";

    /**
     * Address Validation China Configuration key
     */
    public static final String ADDRESS_VALIDATION_CHINA_CONFIG_KEY = "ADDRESS_VALIDATION_CHINA";

    /**
     * Template for buildConfigKeyForStrategyLookup. The %s is filled with the upper-cased suffix,
     * so "china" gives "ADDRESS_VALIDATION_CONFIG_CHINA".
     */
    private static final String ADDRESS_VALIDATION_CONFIG_KEY = "ADDRESS_VALIDATION_CONFIG_%s";
    public static final String ALLOWED_LATIN_COUNT_KEY = "ADDRESS_VALIDATION_PARAM_ALLOWED_LATIN_COUNT"; 

    // Address Validation Parameter Keys
    public static final String ALLOWED_WORDS_KEY = "ADDRESS_VALIDATION_PARAM_ALLOWED_WORDS";

    private AddressValidationConfig() {
        //needed to prevent any accidental usage
    }

    /**
     * Builds the configuration key used to look up the validation strategy.
     * @param suffix strategy suffix, upper-cased into the key
     * @return the configuration key
     */
    public static String buildConfigKeyForStrategyLookup(String suffix) {
        // A null suffix throws NullPointerException. toUpperCase uses the default locale, so the
        // key can vary with the JVM locale.
        return String.format(ADDRESS_VALIDATION_CONFIG_KEY, suffix.toUpperCase());
    }

    /**
     * Builds the configuration key of a strategy for the given address type.
     * @param strategyKey strategy configuration key
     * @param addressType address type appended to the key
     * @return the configuration key for the address type
     */
    public static String buildConfigKeyForAddressType(String strategyKey, AddressType addressType) {
        // The key is strategyKey, then "_", then addressType.toString(). A null strategyKey throws
        // here. A null addressType appends the text "null".
        StringBuilder keyForAddressType = new StringBuilder(strategyKey);
        keyForAddressType.append("_");
        keyForAddressType.append(addressType);
        return keyForAddressType.toString();
    }
}
