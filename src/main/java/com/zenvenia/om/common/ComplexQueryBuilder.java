package com.zenvenia.om.common;

import com.yantra.yfc.dom.YFCDocument;

import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;

/**
 * Complex query builder to construction of  ComplexQuery expressions.
 */
public class ComplexQueryBuilder {
  
  
  private static final String COMPLEX_QUERY_TEMPLATE = "<ComplexQuery>%s</ComplexQuery>";
  
  private static final String COMPLEX_QUERY_OR_TEMPLATE = "<Or>%s</Or>";
  
  private static final String COMPLEX_QUERY_AND_TEMPLATE = "<And>%s</And>";
  
  /**
   * Names and values sit inside single quotes, so both go through escapeXmlAttribute first.
   * QryType is an enum name and is written unescaped.
   */
  private static final String COMPLEX_QUERY_EXPRESSION_TEMPLATE = "<Exp Name='%s' QryType='%s' Value='%s' />";
  
  /**
   * Query type enumeration.
   */
  public enum QueryType {
    /**
     * Each constant's name is written verbatim as QryType, so renaming a constant changes the
     * generated XML.
     */
    EQ, FLIKE, LIKE, GT, LT, NE, BETWEEN, GE, LE, DATERANGE, ISNULL, NOTNULL
  }
  
  /**
   * Complex query type.
   */
  public enum ComplexQueryType {
    AND, OR
  }
  
  /**
   * Compose mixed complex query document.
   *
   * @param inputTemplate    the input template
   * @param complexQueryType the complex query type
   * @param queriesMap       the queries map
   *
   * @return the document
   */
  public static Document composeMixedComplexQuery(final String inputTemplate,
      final ComplexQueryType complexQueryType,
      final Map<String, ComplexQuery> queriesMap) {
    final StringBuilder expressions = new StringBuilder();
    // Expressions follow the map's iteration order. The key is used only for lookup; the Exp Name
    // comes from the query's own attribute name.
    queriesMap.keySet().forEach(attributeName -> {
      final ComplexQuery query = queriesMap.get(attributeName);
      expressions.append(composeExpressions(query));
    });
    
    String complexQuery = expressions.toString();
    // Any other type, including null, produces an Or group.
    if (ComplexQueryType.AND.equals(complexQueryType)) {
      complexQuery = String.format(COMPLEX_QUERY_AND_TEMPLATE, complexQuery);
    } else {
      complexQuery = String.format(COMPLEX_QUERY_OR_TEMPLATE, complexQuery);
    }
    complexQuery = String.format(COMPLEX_QUERY_TEMPLATE, complexQuery);
    // inputTemplate needs one %s to receive the ComplexQuery element; any other literal % in it
    // must be written as %%.
    complexQuery = String.format(inputTemplate, complexQuery);
    return YFCDocument.getDocumentFor(complexQuery).getDocument();
  }
  
  /**
   * A usable list takes precedence over the single value. A query with neither adds no Exp
   * element.
   */
  private static String composeExpressions(final ComplexQuery query) {
    if (GeneralUtils.isValidList(query.getAttributeValues())) {
      return composeExpressions(query.getAttributeName(), query.getQueryType(),
          query.getAttributeValues());
    } else if (GeneralUtils.isValidString(query.getAttributeValue())) {
      return composeSingleExpression(query.getAttributeName(), query.getQueryType(),
          query.getAttributeValue());
    }
    return "";
  }
  
  /**
   * Compose or complex QUERY input document.
   *
   * @param inputTemplate   the input template
   * @param name            the name
   * @param queryType       the query type
   * @param attributeValues the list of values
   *
   * @return the document
   */
  public static Document composeOrComplexQueryInput(final String inputTemplate, final String name,
      final QueryType queryType, final List<String> attributeValues) {
    // inputTemplate needs one %s for the ComplexQuery element.
    return YFCDocument.getDocumentFor(
        String.format(inputTemplate, composeOrComplexQuery(name, queryType, attributeValues)))
        .getDocument();
  }
  
  /**
   * Compose and complex QUERY input document.
   *
   * @param inputTemplate   the input template
   * @param name            the name
   * @param queryType       the query type
   * @param attributeValues the list of values
   *
   * @return the document
   */
  public static Document composeAndComplexQueryInput(final String inputTemplate, final String name,
      final QueryType queryType, final List<String> attributeValues) {
    return YFCDocument.getDocumentFor(
        String.format(inputTemplate, composeAndComplexQuery(name, queryType, attributeValues)))
        .getDocument();
  }
  
  /**
   * Compose or complex QUERY document.
   *
   * @param name            the name
   * @param queryType       the query type
   * @param attributeValues the attribute values
   *
   * @return the document
   */
  public static Document composeOrComplexQueryDocument(final String name,
      final QueryType queryType,
      final List<String> attributeValues) {
    return YFCDocument.getDocumentFor(composeOrComplexQuery(name, queryType, attributeValues))
        .getDocument();
  }
  
  /**
   * Compose and complex QUERY document.
   *
   * @param name            the name
   * @param queryType       the query type
   * @param attributeValues the attribute values
   *
   * @return the document
   */
  public static Document composeAndComplexQueryDocument(final String name,
      final QueryType queryType,
      final List<String> attributeValues) {
    return YFCDocument.getDocumentFor(composeAndComplexQuery(name, queryType, attributeValues))
        .getDocument();
  }
  
  /**
   * Compose or complex QUERY string.
   *
   * @param name            the name
   * @param queryType       the query type
   * @param attributeValues the attribute values
   *
   * @return the string
   */
  public static String composeOrComplexQuery(final String name, final QueryType queryType,
      final List<String> attributeValues) {
    // Example: name Status, EQ, values A and B give <ComplexQuery><Or><Exp Name='Status'
    // QryType='EQ' Value='A' /><Exp Name='Status' QryType='EQ' Value='B' /></Or></ComplexQuery>.
    return String.format(COMPLEX_QUERY_TEMPLATE, composeOrQuery(name, queryType, attributeValues));
  }
  
  /**
   * Compose and complex QUERY string.
   *
   * @param name            the name
   * @param queryType       the query type
   * @param attributeValues the attribute values
   *
   * @return the string
   */
  private static String composeAndComplexQuery(final String name, final QueryType queryType,
      final List<String> attributeValues) {
    return String.format(COMPLEX_QUERY_TEMPLATE, composeAndQuery(name, queryType, attributeValues));
  }
  
  private static String composeOrQuery(final String name, final QueryType queryType,
      final List<String> attributeValues) {
    return String.format(COMPLEX_QUERY_OR_TEMPLATE,
        composeExpressions(name, queryType, attributeValues));
  }
  
  private static String composeAndQuery(final String name, final QueryType queryType,
      final List<String> attributeValues) {
    return String.format(COMPLEX_QUERY_AND_TEMPLATE,
        composeExpressions(name, queryType, attributeValues));
  }
  
  private static String composeExpressions(final String name, final QueryType queryType,
      final List<String> attributeValues) {
    final StringBuilder expressions = new StringBuilder();
    // A rejected list yields an empty string, so the caller gets an empty Or or And group rather
    // than an error.
    if (GeneralUtils.isValidList(attributeValues)) {
      attributeValues.forEach(
          attributeValue -> expressions.append(composeSingleExpression(name, queryType,
              attributeValue)));
    }
    return expressions.toString();
  }
  
  private static String composeSingleExpression(final String name, final QueryType queryType,
      final String attributeValue) {
    // A null name or value is written as the text null.
    return String.format(COMPLEX_QUERY_EXPRESSION_TEMPLATE, escapeXmlAttribute(name),
        queryType.toString(), escapeXmlAttribute(attributeValue));
  }
  
  private static String escapeXmlAttribute(final String value) {
    if (value == null) {
      return null;
    }
    // The & must be replaced first, or the & of each entity inserted later would be escaped again.
    // Example: a'b becomes a&apos;b.
    return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
        .replace("'", "&apos;").replace("\"", "&quot;");
  }
  
}
