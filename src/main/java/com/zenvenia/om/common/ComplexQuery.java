package com.zenvenia.om.common;

import java.util.List;

/**
 * Complex query bean for various types of complex QUERY expressions
 */
public class ComplexQuery {
  
  /**
   * Each instance holds one of attributeValue or attributeValues; the constructor used sets the
   * other to null.
   */
  private final String attributeName;
  
  private final ComplexQueryBuilder.QueryType queryType;
  
  private final String attributeValue;
  
  private final List<String> attributeValues;
  
  /**
   * Instantiates a new Complex query.
   *
   * @param attributeName  the attribute name
   * @param queryType      the query type
   * @param attributeValue the attribute value
   */
  public ComplexQuery(String attributeName,
      ComplexQueryBuilder.QueryType queryType,
      String attributeValue) {
    this.attributeName = attributeName;
    this.queryType = queryType;
    this.attributeValue = attributeValue;
    // With the list null, the builder uses attributeValue.
    this.attributeValues = null;
  }
  
  /**
   * Instantiates a new Complex query.
   *
   * @param attributeName   the attribute name
   * @param queryType       the query type
   * @param attributeValues the attribute values
   */
  public ComplexQuery(String attributeName,
      ComplexQueryBuilder.QueryType queryType,
      List<String> attributeValues) {
    this.attributeName = attributeName;
    this.queryType = queryType;
    this.attributeValue = null;
    // The list reference is kept as passed, so later changes by the caller show through here.
    this.attributeValues = attributeValues;
  }
  
  /**
   * Gets attribute name.
   *
   * @return the attribute name
   */
  public String getAttributeName() {
    return attributeName;
  }
  
  /**
   * Gets query type.
   *
   * @return the query type
   */
  public ComplexQueryBuilder.QueryType getQueryType() {
    return queryType;
  }
  
  /**
   * Gets attribute value.
   *
   * @return the attribute value
   */
  public String getAttributeValue() {
    return attributeValue;
  }
  
  /**
   * Gets attribute values.
   *
   * @return the attribute values
   */
  public List<String> getAttributeValues() {
    return attributeValues;
  }
  
}
