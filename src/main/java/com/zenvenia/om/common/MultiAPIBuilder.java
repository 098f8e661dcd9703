package com.zenvenia.om.common;

import org.w3c.dom.Document;

/**
 * The type MultiAPI builder to construct multiAPI input document.
 */
public class MultiAPIBuilder {
  
  private static final String MULTI_API_INPUT_TEMPLATE = "<MultiApi>%s</MultiApi>"; //MultiApi tag
  
  private static final String API_CALL_TEMPLATE =
      "<API Name='%s'><Input>%s</Input></API>";  //template for each API tag
  
  /**
   * Calls accumulate in append order and are never cleared, so each getInputDocument call includes
   * every call appended so far.
   */
  private StringBuilder apiInputBuilder = new StringBuilder();
  
  private int apiCallCount = 0;
  
  /**
   * Appends single API call to string builder.
   *
   * @param apiName  the API name
   * @param apiInput the API input
   */
  public void appendAPICall(final String apiName, final String apiInput) {
    // Only the name is escaped. apiInput is inserted as raw markup and must be a well-formed
    // fragment.
    apiInputBuilder.append(String.format(API_CALL_TEMPLATE, escapeXmlAttribute(apiName), apiInput));
    apiCallCount += 1;
  }
  
  private static String escapeXmlAttribute(final String value) {
    if (value == null) {
      return null;
    }
    return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
        .replace("'", "&apos;").replace("\"", "&quot;");
  }
  
  /**
   * Appended api calls exists indicator
   *
   * @return the boolean
   */
  public boolean hasAPICalls() {
    // Counts appendAPICall invocations, so it is true even when every input was empty.
    return apiCallCount > 0;
  }
  
  
  /**
   * Gets input document for multi-API composed string.
   *
   * @return the input document
   */
  public Document getInputDocument() {
    return GeneralUtils
        .convertToDocument(String.format(MULTI_API_INPUT_TEMPLATE, apiInputBuilder.toString()));
  }
  
}
