package com.zenvenia.om.common;

import com.yantra.yfc.log.YFCLogCategory;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Util class to check for and remove languages.
 */
public class LanguageUtil {
  
  private static final YFCLogCategory LOG = YFCLogCategory.instance(LanguageUtil.class);
  
  
  /**
   * matches() requires every character to be in this set. An empty string matches because of the
   * trailing *.
   */
  private static Pattern ENGLISH_WORD_PATTERN =
      Pattern
          .compile(
              "[ A-Za-z0-9-,.\\[\\]\\\\!$%&'-\\()*/:;?@^_{|}~+<=>#\u00aa\u00ba\u00a1\u00bf\u00a3\u00c5\u00c4\u00e4\u00c0\u00e0\u00c2\u00e2\u00cb\u00eb\u00c8\u00e8\u00ca\u00ea\u00cf\u00ef\u00cc\u00ec\u00ce\u00ee\u00d6\u00f6\u00d2\u00f2\u00d4\u00f4\u00d5\u00f5\u00f3\u00d3\u00d1\u00f1\u00c1\u00c9\u00cd\u00d9\u00da\u00db\u00dc\u00df\u00e1\u00e9\u00ed\u00f9\u00fa\u00fb\u00fc]*");
  
  //regex pattern to match Latin or Latin accented characters
  private static Pattern LATIN_SINGLE_CHAR_PATTERN = Pattern
      .compile("[A-Za-z\u00aa\u00ba\u00a1\u00bf\u00a3\u00c5\u00c4\u00e4\u00c0\u00e0\u00c2\u00e2\u00cb\u00eb\u00c8\u00e8\u00ca\u00ea\u00cf\u00ef\u00cc\u00ec\u00ce\u00ee\u00d6\u00f6\u00d2\u00f2\u00d4\u00f4\u00d5\u00f5\u00f3\u00d3\u00d1\u00f1\u00c1\u00c9\u00cd\u00d9\u00da\u00db\u00dc\u00df\u00e1\u00e9\u00ed\u00f9\u00fa\u00fb\u00fc]");
  
  //regex pattern of common address characters like spaces, numbers, hyphens, commas and dots
  private static Pattern COMMON_ADDRESS_CHARACTERS_PATTERN = Pattern.compile("[ 0-9-,.]*");
  
  
  /**
   * Is valid english language string.
   *
   * @param value the value check
   *
   * @return the boolean
   */
  public static boolean isEnglishLanguage(final String value) {
    // value must be non-null, since Pattern.matcher throws on null.
    final boolean isEnglish = ENGLISH_WORD_PATTERN.matcher(value).matches();
    LOG.verbose(String.format("isEnglishLanguage input [%s] , result, [%s]", value, isEnglish));
    return isEnglish;
  }
  
  /**
   * Is chinese language boolean.
   *
   * @param value the value
   *
   * @return the boolean
   */
  public static boolean isChineseLanguage(String value) {
    boolean isChinese = true;
    //remove spaces, numbers, hyphens, commas and dots
    value = COMMON_ADDRESS_CHARACTERS_PATTERN.matcher(value).replaceAll(OMSConstants.EMPTY_STRING);
    
    // Walks code points rather than chars, so a two-char supplementary Han character is checked as
    // one unit. An input that is empty after stripping counts as Chinese.
    for (int i = 0; i < value.length(); ) {
      final int codepoint = value.codePointAt(i);
      i += Character.charCount(codepoint);
      final Character.UnicodeScript sc = Character.UnicodeScript.of(codepoint);
      if (sc != Character.UnicodeScript.HAN) {
        isChinese = false;
        // Returns at the first non-Han code point without reaching the log line.
        return isChinese;
      }
      
    }
    LOG.verbose(String.format("isChineseLanguage input [%s] , result, [%s]", value, isChinese));
    return isChinese;
  }
  
  /**
   * Remove all Latin or Latin accented chars from input string value using the
   * supplied java  regex pattern Matcher and replaceAll method.
   *
   * @param value  the string value
   *
   * @return the string
   */
  public static String removeAllLatinChars(String value) {
    value = removeLatinChars(value, -1);
    return value;
  }
  
  /**
   * Remove max number of  Latin or Latin accented chars from input string value using the
   * supplied java  regex pattern Matcher and  replaceFirst method.
   * A negative maximum removes all of them.
   *
   * @param value           the string value
   * @param maxCharsToRemove the maximum characters to remove.
   *
   * @return the string
   */
  public static String removeLatinChars(String value, int maxCharsToRemove) {
    // Zero removes nothing, and any negative value removes every match.
    final boolean removeAll = maxCharsToRemove < 0;
    if (removeAll) {
      //remove all Latin chars in the string
      value = LATIN_SINGLE_CHAR_PATTERN.matcher(value).replaceAll(OMSConstants.EMPTY_STRING);
    } else {
      //remove number of Latin chars specified by maxCharsToRemove using replaceFirst
      for (int i = 0; i < maxCharsToRemove; i++) {
        // Each pass rescans from the start, so the leftmost Latin characters go first. Example:
        // abc1 with a maximum of 2 becomes c1.
        value = LATIN_SINGLE_CHAR_PATTERN.matcher(value).replaceFirst(OMSConstants.EMPTY_STRING);
      }
    }
    return value;
  }
  
  /**
   * Remove every case insensitive occurrence of the words in the input list from the string value.
   *
   * @param value         the input string value
   * @param wordsToRemove the words to remove
   *
   * @return the string
   */
  public static String removeWords(String value, List<String> wordsToRemove) {
    
    if (GeneralUtils.isValidString(value) && GeneralUtils.isValidList(wordsToRemove)) {
      for (String wordToRemove : wordsToRemove) {
        // The word is quoted so that regex metacharacters in it match literally.
        final Matcher valueMatcher = Pattern.compile(Pattern.quote(wordToRemove),
            Pattern.CASE_INSENSITIVE)
            .matcher(value);
        if (GeneralUtils.isValidString(wordToRemove) &&
            valueMatcher.find()) {
          // Removes every case-insensitive occurrence, including inside longer words. Example:
          // removing st from Stone Street gives one reet.
          value = valueMatcher.replaceAll(OMSConstants.EMPTY_STRING);
        }
      }
    }
    return value;
  }
}
