/*
 * Decides whether an address value reads as English or as Chinese by delegating to LanguageUtil,
 * in some variants after stripping Latin characters first. The restricted variant reads two
 * settings, an allowed-word list and a Latin character count, from the injected Properties, and
 * falls back to built-in defaults when the properties object is null or a key is absent.
 */
package com.zenvenia.om.api.address;

import com.zenvenia.om.common.GeneralUtils;
import com.zenvenia.om.common.LanguageUtil;

import java.util.Arrays;
import java.util.List;
import java.util.Properties;

/**
 *
 * Utility class for address validation
 *
 */
public class AddressValidationUtils {

    // Constants
    private static final String DEFAULT_ALLOWED_WORDS = "Acmewear";
    private static final String DEFAULT_ALLOWED_LATIN_CHAR_COUNT = "1";

    private Properties properties;

    public AddressValidationUtils(Properties properties) {
        this.properties = properties;
    }

    public boolean validateEnglish(String value) {
        return LanguageUtil.isEnglishLanguage(value);
    }

    public boolean validateChinese(String value) {
        return LanguageUtil.isChineseLanguage(value);
    }

    public boolean validateChineseOrLatin(String value) {
        value = LanguageUtil.removeAllLatinChars(value);
        return LanguageUtil.isChineseLanguage(value);
    }

    public boolean validateChineseRestrictedLatin(String value) {
        String latinCharsProperty =
                getProperty(AddressValidationConfig.ALLOWED_LATIN_COUNT_KEY, DEFAULT_ALLOWED_LATIN_CHAR_COUNT);
        // A value that convertToInt cannot use falls back to 1, the same as the default string, so
        // a missing and an unreadable setting behave alike.
        int allowedLatinCharCount = GeneralUtils.convertToInt(latinCharsProperty, 1);

        String allowedWords = getProperty(AddressValidationConfig.ALLOWED_WORDS_KEY, DEFAULT_ALLOWED_WORDS);

        // The list is split on commas with no trimming, so "A, B" yields "A" and " B" with a
        // leading space. The words are removed before the Latin-character step, so they do not
        // count toward the allowance.
        List<String> allowedWordsList = Arrays.asList(allowedWords.split(","));
        value = LanguageUtil.removeWords(value, allowedWordsList);

        value = LanguageUtil.removeLatinChars(value, allowedLatinCharCount);

        return LanguageUtil.isChineseLanguage(value);
    }

    // Private
    private String getProperty(String propertyKey, String defaultValue) {
        if (properties == null) {
            return defaultValue;
        }
        return properties.getProperty(propertyKey, defaultValue);
    }
}
