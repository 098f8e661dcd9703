package com.zenvenia.om.common;

import com.zenvenia.om.common.enums.LiteralValuesEnum;
import com.google.common.base.Joiner;
import com.yantra.yfc.dom.YFCDocument;
import com.yantra.yfc.dom.YFCNode;
import com.yantra.yfc.log.YFCLogCategory;
import com.yantra.yfs.japi.YFSException;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Generic Utility that can be used across the project.
 *
 * Following Utility will work for internal YFS XML as well external XML.
 */
public class GeneralUtils {

	private static YFCLogCategory LOGGER = YFCLogCategory.instance(GeneralUtils.class);

	public static final String YES_INDICATOR = "Y";

	public static final String NO_INDICATOR = "N";

	public static final String YYYY_MM_DD_DATE_FORMAT = "yyyy-MM-dd";

	public static final String HH_MM_SS_TIME_FORMAT = "HH:mm:ss";

	/**
	 * The time part is literal text, so formatting always prints midnight whatever the date's
	 * actual time.
	 */
	public static final String YYYY_MM_DD_00_00_00_DATE_FORMAT = "yyyy-MM-dd'T'00:00:00";

	public static final String YYYY_MM_DD_HH_MM_SS_SSS_NO_SPACE_DATE_FORMAT = "yyyyMMddHHmmssSSS";

	public static final String YYYY_MM_DD_HH_MM_SS_DEFAULT_DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss";

	public static final String YYYY_MM_DD_HH_MM_SS_X_DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ssX";

	/**
	 * The "+00:00" here is literal text, not an offset field, so this pattern only describes times
	 * formatted in UTC.
	 */
	public static final String YYYY_MM_DD_HH_MM_SS_XX_XX_DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss+00:00";

	public static final String YYYY_MM_DD_HH_MM_SS_SSS_X_DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSSX";

	/**
	 * SimpleDateFormat keeps mutable state and is not thread-safe, so each thread gets its own
	 * instance. Every method that changes this instance's pattern or time zone restores
	 * yyyy-MM-dd'T'HH:mm:ss and the previous zone, because later callers on the same thread format
	 * with it as is.
	 */
	private static final ThreadLocal<SimpleDateFormat> DATE_FORMATTER = ThreadLocal
			.withInitial(() -> new SimpleDateFormat(GeneralUtils.YYYY_MM_DD_HH_MM_SS_DEFAULT_DATE_FORMAT));

	/**
	 * Returns the thread-local date formatter, using the default format
	 * yyyy-MM-dd'T'HH:mm:ss
	 *
	 * @return
	 */
	private static SimpleDateFormat getDateFormatter() {
		return DATE_FORMATTER.get();
	}

	private static final ThreadLocal<XPathFactory> XPATH_FACTORY = ThreadLocal
			.withInitial(XPathFactory::newInstance);

	/**
	 * XPath evaluators are not thread-safe either, so each thread builds its own from its own
	 * factory.
	 */
	private static final ThreadLocal<XPath> XPATH = ThreadLocal
			.withInitial(() -> XPATH_FACTORY.get().newXPath());

	/**
	 * Returns the thread-local XPath evaluator
	 *
	 * @return
	 */
	private static XPath getXPathEvaluator() {
		return XPATH.get();
	}

	/**
	 * method to extract attribute values from the elements matched by the xpath
	 *
	 * @param document
	 *            - the document that should be parsed
	 * @param xPath
	 *            - the xpath that identifies the element
	 * @param attributeName
	 *            - the attribute that should be returned
	 * @return list with all non-empty attribute values
	 */
	public static List<String> extractAttributeValues(Document document, String xPath, String attributeName) {
		List<String> results = new ArrayList<String>();
		NodeList nodeList = extractNodes(document, xPath);
		if (isValidNodeList(nodeList)) {
			for (int i = 0; i < nodeList.getLength(); i++) {
				// Every matched node must be an Element, or the cast throws. getAttribute returns
				// "" for a missing attribute, so missing and empty values are both skipped.
				Element node = (Element) nodeList.item(i);
				String attributeValue = node.getAttribute(attributeName);
				if (isValidString(attributeValue)) {
					results.add(attributeValue);
				}
			}
		}
		return results;
	}

	public static String extractAttribute(Document document, String xPath) {
		String attributeValue = null;
		try {
			// A null document returns null. An invalid xpath is logged and also returns null, so
			// callers cannot tell the two cases from a missing value.
			if (document != null && getXPathEvaluator() != null) {
				attributeValue = getXPathEvaluator().evaluate(xPath, document);
			}
		} catch (XPathExpressionException e) {
			LOGGER.warn("extractAttribute - invalid xpath or xml: " + xPath + " :  document: " + document);
		}
		return attributeValue;
	}

	public static String extractAttribute(Node node, String xPath) {
		String attributeValue = null;
		try {
			if (node != null && getXPathEvaluator() != null) {
				attributeValue = getXPathEvaluator().evaluate(xPath, node);
			}
		} catch (XPathExpressionException e) {
			LOGGER.warn("extractAttribute - invalid xpath or xml: " + xPath + " :  node: " + node);
		}
		return attributeValue;
	}

	public static NodeList extractNodes(Document document, String xPath) {
		NodeList nodes = null;
		try {
			if (document != null && getXPathEvaluator() != null) {
				nodes = (NodeList) getXPathEvaluator().evaluate(xPath, document, XPathConstants.NODESET);
			}
		} catch (XPathExpressionException e) {
			LOGGER.warn("extractNodes - invalid xpath or xml: " + xPath + " :  document: " + document);
		}
		return nodes;
	}

	public static NodeList extractNodes(Node node, String xPath) {
		NodeList nodes = null;
		try {
			if (node != null && getXPathEvaluator() != null) {
				nodes = (NodeList) getXPathEvaluator().evaluate(xPath, node, XPathConstants.NODESET);
			}
		} catch (XPathExpressionException e) {
			LOGGER.warn("extractNodes - invalid xpath or xml: " + xPath + " :  node: " + node);
		}
		return nodes;
	}

	public static Node extractNode(Document document, String xPath) {
		Node node = null;
		try {
			if (document != null && getXPathEvaluator() != null) {
				node = (Node) getXPathEvaluator().evaluate(xPath, document, XPathConstants.NODE);
			}
		} catch (XPathExpressionException e) {
			LOGGER.warn("extractNode - invalid xpath or xml: " + xPath + " :  document: " + document);
		}
		return node;
	}

	public static Node extractNode(Node sourceNode, String xPath) {
		Node node = null;
		try {
			if (sourceNode != null && getXPathEvaluator() != null) {
				node = (Node) getXPathEvaluator().evaluate(xPath, sourceNode, XPathConstants.NODE);
			}
		} catch (XPathExpressionException e) {
			LOGGER.warn("extractNode - invalid xpath or xml: " + xPath + " :  sourceNode: " + sourceNode);
		}
		return node;
	}

	/**
	 * method to evaluate an xpath as a boolean against a Document
	 * 
	 * @param document
	 *            - the document that should be evaluated
	 * @param xPath
	 *            - the xpath expression to evaluate
	 * @return result of the evaluation, false if it cannot be evaluated
	 */
	public static boolean evaluateBoolean(Document document, String xPath) {
		boolean evaluationResult = false;
		try {
			if (document != null && isValidString(xPath)) {
				// A blank xpath returns false without evaluating. XPath boolean conversion makes a
				// non-empty node-set true, so an attribute path is true whenever the attribute
				// exists.
				evaluationResult = (boolean) getXPathEvaluator().evaluate(xPath, document, XPathConstants.BOOLEAN);
			}
		} catch (XPathExpressionException e) {
			LOGGER.warn("evaluateBoolean - invalid xpath or xml: " + xPath + " :  document: " + document);
		}
		return evaluationResult;
	}

	/**
	 * method to evaluate an xpath as a boolean against a Node
	 * 
	 * @param sourceNode
	 *            - the node that should be evaluated
	 * @param xPath
	 *            - the xpath expression to evaluate
	 * @return result of the evaluation, false if it cannot be evaluated
	 */
	public static boolean evaluateBoolean(Node sourceNode, String xPath) {
		boolean evaluationResult = false;
		try {
			if (sourceNode != null && isValidString(xPath)) {
				evaluationResult = (boolean) getXPathEvaluator().evaluate(xPath, sourceNode,
						XPathConstants.BOOLEAN);
			}
		} catch (XPathExpressionException e) {
			LOGGER.warn("evaluateBoolean - invalid xpath or xml: " + xPath + " :  sourceNode: " + sourceNode);
		}
		return evaluationResult;
	}

	/**
	 * method to modify the value of a certain attribute
	 *
	 * @param document
	 *            - document containing the attribute to be modified
	 * @param xPath
	 *            - the xpath that identifies the element holding the attribute
	 * @param attributeName
	 *            - the name of the attribute to be modified
	 * @param value
	 *            - the new value to be set
	 */
	public static void modifyAttribute(Document document, String xPath, String attributeName, String value) {
		// The xpath must select an element, or the cast throws. setAttribute overwrites an
		// existing value.
		Element element = (Element) extractNode(document, xPath);
		if (element != null) {
			element.setAttribute(attributeName, value);
		} else {
			LOGGER.warn(String.format("modifyAttribute - attribute [%s] not found on path [%s]", attributeName, xPath));
		}
	}

	/**
	 * Creates a new Document with the root element element represented by the
	 * passed String.
	 *
	 * @param rootElementTag
	 *            - the tag with which to name the root element
	 * @return the Document Object
	 */
	public static Document createDocument(String rootElementTag) {
		Document document;
		try {

			document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		} catch (ParserConfigurationException e) {
			// The checked parser exception is rethrown as the platform's YFSException with a fixed
			// code.
			throw new YFSException("Unable to operate with Document", "ERR0001", "Document creation error");
		}
		Element rootElement = document.createElement(rootElementTag);
		document.appendChild(rootElement);
		return document;
	}

	/**
	 * Copy all attribute values from one element to the other
	 * 
	 * @param from
	 *            - Element holding the attribute values
	 * @param to
	 *            - Element receiving the values
	 */
	public static void copyAttributeValuesToElement(Element from, Element to) {
		if (from != null && to != null) {
			// Same-named attributes on the target are overwritten. Its other attributes are kept.
			NamedNodeMap attributesMap = from.getAttributes();
			for (int i = 0; i < attributesMap.getLength(); i++) {
				Attr attribute = (Attr) attributesMap.item(i);
				to.setAttribute(attribute.getName(), attribute.getValue());
			}
		}
	}

	/**
	 * Adds the given hours and minutes to the base date and returns it in the
	 * default format
	 * 
	 * @param baseDate
	 *            - actual date
	 * @param hoursToAdd
	 * @param minutesToAdd
	 * @return
	 */
	public static String getNextAvailableDate(Date baseDate, int hoursToAdd, int minutesToAdd) {
		Calendar calendar = new GregorianCalendar();
		calendar.setTime(baseDate);
		// Calendar.add carries into larger fields. For example, 10:30 plus 2 hours and 90 minutes
		// gives 14:00, and passing midnight moves the date forward.
		calendar.add(Calendar.HOUR_OF_DAY, hoursToAdd);
		calendar.add(Calendar.MINUTE, minutesToAdd);
		Date necessaryDate = calendar.getTime();

		String formattedDate = getDateFormatter().format(necessaryDate);
		return formattedDate;
	}

	/**
	 * Adds the given days, hours and minutes to the base date and returns it in
	 * the default format
	 * 
	 * @param baseDate
	 *            - actual date
	 * @param daysToAdd
	 * @param hoursToAdd
	 * @param minutesToAdd
	 * @return
	 */
	public static String getNextAvailableDate(Date baseDate, int daysToAdd, int hoursToAdd, int minutesToAdd) {
		Calendar calendar = new GregorianCalendar();
		calendar.setTime(baseDate);
		// Adding to DAY_OF_YEAR rolls into the next month or year when needed. Days are applied
		// before hours and minutes.
		calendar.add(Calendar.DAY_OF_YEAR, daysToAdd);
		calendar.add(Calendar.HOUR_OF_DAY, hoursToAdd);
		calendar.add(Calendar.MINUTE, minutesToAdd);
		Date necessaryDate = calendar.getTime();

		String formattedDate = getDateFormatter().format(necessaryDate);
		return formattedDate;
	}

	/**
	 * Adds the given days, hours and minutes to the base date and returns it in
	 * the requested format
	 * 
	 * @param baseDate
	 *            - actual date
	 * @param daysToAdd
	 * @param hoursToAdd
	 * @param minutesToAdd
	 * @param format
	 *            - desired format of the date
	 * @return
	 */
	public static String getNextAvailableDate(Date baseDate, int daysToAdd, int hoursToAdd, int minutesToAdd,
			String format) {
		Calendar calendar = new GregorianCalendar();
		calendar.setTime(baseDate);
		calendar.add(Calendar.DAY_OF_YEAR, daysToAdd);
		calendar.add(Calendar.HOUR_OF_DAY, hoursToAdd);
		calendar.add(Calendar.MINUTE, minutesToAdd);
		Date necessaryDate = calendar.getTime();

		String formattedDate = getFormattedDate(necessaryDate, format);
		return formattedDate;
	}

	/**
	 * Returns the date formatted in the default format yyyy-MM-dd'T'HH:mm:ss
	 *
	 * @param necessaryDate
	 * @return
	 */
	public static String getFormattedDate(Date necessaryDate) {
		return getDateFormatter().format(necessaryDate);
	}

	/**
	 * Returns the formatted date according to the required format, specified as a
	 * parameter
	 * 
	 * @param necessaryDate
	 * @param format
	 * @return
	 */
	public static String getFormattedDate(Date necessaryDate, String format) {
		String formattedDate = null;
		if (necessaryDate != null) {
			SimpleDateFormat sdf = getDateFormatter();
			// The pattern is reset straight after formatting, so the shared formatter is back on
			// the default pattern for the next caller.
			sdf.applyPattern(format);
			formattedDate = sdf.format(necessaryDate);
			sdf.applyPattern(YYYY_MM_DD_HH_MM_SS_DEFAULT_DATE_FORMAT);
		}
		return formattedDate;
	}

	/**
	 * Returns the formatted date according to the required format, specified as a
	 * parameter and the specified Time Zone
	 * 
	 * @param necessaryDate
	 * @param timeZone
	 * @param format
	 * @return
	 */
	public static String getFormattedDate(Date necessaryDate, TimeZone timeZone, String format) {
		String formattedDate = null;
		if (necessaryDate != null) {
			SimpleDateFormat sdf = getDateFormatter();

			// Saving existing time zone for restoring after the related calls
			TimeZone localTimeZone = sdf.getTimeZone();

			sdf.setTimeZone(timeZone);
			sdf.applyPattern(format);
			formattedDate = sdf.format(necessaryDate);
			// The zone and pattern are restored in this order, leaving the formatter as the other
			// methods expect it.
			sdf.setTimeZone(localTimeZone);
			sdf.applyPattern(YYYY_MM_DD_HH_MM_SS_DEFAULT_DATE_FORMAT);
		}
		return formattedDate;
	}

	/**
	 * Returns the current date at the specified zone id, or at the system default
	 * zone if no id is given
	 * 
	 * @param timeZoneId
	 * @return
	 */
	public static Date getCurrentDateAtZone(String timeZoneId) {
		ZoneId zoneId = isValidString(timeZoneId) ? ZoneId.of(timeZoneId) : ZoneId.systemDefault();
		LocalDateTime now = LocalDateTime.now(zoneId);
		return Date.from(now.toInstant(OffsetDateTime.now().getOffset()));
	}

	/**
	 * Returns time zone object for the timezone specified by the id passed
	 * 
	 * @param timeZoneId
	 * @return
	 */
	public static TimeZone getTimeZone(String timeZoneId) {
		if (isValidString(timeZoneId)) {
			// TimeZone.getTimeZone returns GMT for an unrecognised id rather than failing. A null
			// or blank id gives the JVM default zone.
			return TimeZone.getTimeZone(timeZoneId);
		}
		return TimeZone.getDefault();
	}

	/**
	 * Returns the formatted date in UTC time zone, according to the required
	 * format, specified as a parameter
	 * 
	 * @param necessaryDate
	 * @param format
	 * @return
	 */
	public static String getFormattedUTCDate(Date necessaryDate, String format) {
		// This delegates to the zone-restoring overload, so the shared formatter keeps its zone
		// afterwards.
		return getFormattedDate(necessaryDate, TimeZone.getTimeZone("UTC"), format);
	}

	/**
	 * Converts YFS standard dates (Inbound) to UTC dates (Outbound)
	 *
	 * @param omsDate
	 *            Expecting in the format yyyy-MM-dd'T'HH:mm:ssX
	 * @return
	 */
	public static String convertOMSDateToUTCDate(String omsDate) {
		return convertOMSDateToUTCDate(omsDate, YYYY_MM_DD_HH_MM_SS_DEFAULT_DATE_FORMAT);
	}

	/**
	 * Converts YFS standard dates (Inbound) to UTC dates (Outbound)
	 *
	 * @param omsDate
	 *            Expecting in the format yyyy-MM-dd'T'HH:mm:ssX
	 * @param outputFormat
	 * @return
	 */
	public static String convertOMSDateToUTCDate(String omsDate, String outputFormat) {
		String convertedUTCDate = omsDate;
		try {
			// The X pattern accepts offsets such as Z, +01, +0100 or +01:00. If parsing fails, the
			// input text is returned unchanged. Null or blank input yields null, because no date
			// is produced.
			Date necessaryDate = convertToDate(omsDate, "yyyy-MM-dd'T'HH:mm:ssX");
			convertedUTCDate = getFormattedUTCDate(necessaryDate, outputFormat);
		} catch (ParseException e) {
			LOGGER.error("Unable to convert OMS Date to UTC Date due to :" + e.getMessage(), e);
		}
		return convertedUTCDate;
	}

	/**
	 * Converts UTC dates to YFS standard dates
	 *
	 * @param utcDate
	 *            Expecting in the format yyyy-MM-dd'T'HH:mm:ss.SSSX
	 * @return
	 */
	public static String convertUTCDateToOMSDate(String utcDate) {
		String convertedOMSDate = utcDate;
		try {
			Date necessaryDate = convertToDate(utcDate, YYYY_MM_DD_HH_MM_SS_SSS_X_DATE_FORMAT);
			// The output pattern writes "+00:00" as literal text. That is only correct because
			// convertDateToText formats in UTC. For example, "...T10:30:00.000+02:00" becomes
			// "...T08:30:00+00:00".
			convertedOMSDate = convertDateToText(necessaryDate, YYYY_MM_DD_HH_MM_SS_XX_XX_DATE_FORMAT);
		} catch (ParseException e) {
			LOGGER.error("Unable to convert UTC Date to OMS Date due to :" + e.getMessage(), e);
		}
		return convertedOMSDate;
	}

	/**
	 * Obtain the next available calendar date for the specified time. An absolute
	 * time is set and the calendar will pick the next available day after checking
	 * whether the time has passed.
	 *
	 * @param baseDate
	 * @param timeZone
	 * @param hours
	 * @param minutes
	 * @return
	 */
	public static String getAbsoluteNextAvailableDate(Date baseDate, TimeZone timeZone, int hours, int minutes) {
		// The zone is set before setTime, so the hour and minute below are applied as wall-clock
		// time in that zone. A null zone keeps the JVM default.
		Calendar calendar = new GregorianCalendar();
		if (timeZone != null) {
			calendar.setTimeZone(timeZone);
		}
		calendar.setTime(baseDate);
		calendar.set(Calendar.HOUR_OF_DAY, hours);
		calendar.set(Calendar.MINUTE, minutes);
		Date necessaryDate = calendar.getTime();
		Date currentDate = new Date();
		// The time is compared against now, not against baseDate. For example, if it is 14:00 in
		// the zone and the target is 09:00, the result is 09:00 on the next day. Seconds and
		// milliseconds carry over from baseDate.
		if (necessaryDate.before(currentDate)) {
			calendar.add(Calendar.DAY_OF_YEAR, 1);
			necessaryDate = calendar.getTime();
		}
		// The output is formatted in the thread formatter's zone, not in the zone passed in.
		String formattedDate = getDateFormatter().format(necessaryDate);
		return formattedDate;
	}

	/**
	 * It will return the date related to the unit passed and the absolute number
	 * provided (40 hours after something)
	 *
	 * @param baseDate
	 * @param daysToAdd
	 * @param hoursToAdd
	 * @param minutestoAdd
	 * @return
	 */
	public static Date getAdjustedDate(Date baseDate, int daysToAdd, int hoursToAdd, int minutestoAdd) {
		Calendar calendar = new GregorianCalendar();
		calendar.setTime(baseDate);
		calendar.add(Calendar.DAY_OF_YEAR, daysToAdd);
		calendar.add(Calendar.HOUR_OF_DAY, hoursToAdd);
		calendar.add(Calendar.MINUTE, minutestoAdd);
		return calendar.getTime();
	}

	/**
	 * It will return the date related to the unit passed and the absolute number
	 * provided (40 hours after something)
	 *
	 * @param baseDate
	 * @param hoursToAdd
	 * @param minutestoAdd
	 * @return
	 */
	public static Date getAdjustedDate(Date baseDate, int hoursToAdd, int minutestoAdd) {
		Calendar calendar = new GregorianCalendar();
		calendar.setTime(baseDate);
		calendar.add(Calendar.HOUR_OF_DAY, hoursToAdd);
		calendar.add(Calendar.MINUTE, minutestoAdd);
		return calendar.getTime();
	}

	/**
	 * It will return the base date with the time set to the values provided
	 * (23:59:00 for example)
	 *
	 * @param baseDate
	 * @param hourToSet
	 * @param minutesToSet
	 * @param secondsToSet
	 * @return
	 */
	public static Date getDateWithSpecificTime(Date baseDate, int hourToSet, int minutesToSet, int secondsToSet) {
		Calendar calendar = new GregorianCalendar();
		calendar.setTime(baseDate);
		// Milliseconds are kept from baseDate. The Calendar is lenient, so an hour of 24 rolls
		// over to 00 on the following day.
		calendar.set(Calendar.HOUR_OF_DAY, hourToSet);
		calendar.set(Calendar.MINUTE, minutesToSet);
		calendar.set(Calendar.SECOND, secondsToSet);
		return calendar.getTime();
	}

	/**
	 * It will return the date provided set with the time provided by another
	 * Calendar
	 * 
	 * @param baseDate
	 * @param calendar
	 * @return
	 */
	public static Date getDateWithCalendarTime(Date baseDate, Calendar calendar) {
		// The fields are read in the given calendar's own zone and then applied in the JVM default
		// zone.
		int hour = calendar.get(Calendar.HOUR_OF_DAY);
		int minutes = calendar.get(Calendar.MINUTE);
		int seconds = calendar.get(Calendar.SECOND);
		return getDateWithSpecificTime(baseDate, hour, minutes, seconds);
	}

	/**
	 * It will update the date provided with the time values from other date
	 * specified
	 *
	 * @param dateToUpdate
	 * @param dateToCopyTime
	 * @return
	 */
	public static Date copyTimeValuesToDate(Date dateToUpdate, Date dateToCopyTime) {
		Calendar calendar = new GregorianCalendar();
		// Only hour, minute and second are copied. The date and milliseconds of dateToUpdate are
		// kept.
		calendar.setTime(dateToCopyTime);
		return getDateWithSpecificTime(dateToUpdate, calendar.get(Calendar.HOUR_OF_DAY),
				calendar.get(Calendar.MINUTE), calendar.get(Calendar.SECOND));
	}

	/**
	 * Converts a date to text in UTC time zone
	 *
	 * @param date
	 *            - the date to convert
	 * @param format
	 *            - the format of the resulting text
	 * @return
	 */
	public static String convertDateToText(Date date, String format) {
		String formattedDate = null;
		if (date != null) {
			SimpleDateFormat sdf = getDateFormatter();

			// Saving existing time zone for restoring after the related calls
			TimeZone localTimeZone = sdf.getTimeZone();

			// Setting time zone as UTC
			sdf.setTimeZone(TimeZone.getTimeZone("UTC"));

			sdf.applyPattern(format);
			formattedDate = sdf.format(date);
			// The previous zone is restored. Without this, every later default-format call on this
			// thread would print UTC.
			sdf.setTimeZone(localTimeZone);
			sdf.applyPattern(YYYY_MM_DD_HH_MM_SS_DEFAULT_DATE_FORMAT);
		}
		return formattedDate;
	}

	/**
	 * Converts a date to text in UTC time zone, using the default format
	 * yyyy-MM-dd'T'HH:mm:ss
	 *
	 * @param date
	 *            - the date to convert
	 * @return
	 */
	public static String convertDateToText(Date date) {
		// Unlike getFormattedDate(Date), this prints UTC rather than the formatter's zone, so the
		// two can differ for the same Date.
		return convertDateToText(date, YYYY_MM_DD_HH_MM_SS_DEFAULT_DATE_FORMAT);
	}

	/**
	 * Converts a String to date according to the default format
	 * yyyy-MM-dd'T'HH:mm:ss
	 * 
	 * @param dateAsText
	 * @return
	 * @throws ParseException
	 */
	public static Date convertToDate(String dateAsText) throws ParseException {
		return convertToDate(dateAsText, YYYY_MM_DD_HH_MM_SS_DEFAULT_DATE_FORMAT);
	}

	/**
	 * Utility method to rely on fallback method if date conversion fails. Can
	 * return default date if conversion fails.
	 * 
	 * @param dateAsText
	 * @param fallbackDate
	 * @return
	 */
	public static Date convertToDate(String dateAsText, Date fallbackDate) {
		try {
			// Blank and unparsable text both fall back.
			if (isValidString(dateAsText)) {
				return convertToDate(dateAsText, YYYY_MM_DD_HH_MM_SS_DEFAULT_DATE_FORMAT);
			}
		} catch (ParseException e) {
			LOGGER.error(
					String.format("Value [%s] cannot be converted to date. Fallback value [%s] will be returned instead.",
							dateAsText, convertDateToText(fallbackDate)));
		}
		return fallbackDate;
	}

	/**
	 * Converts a String to date according the format sent
	 * 
	 * @param dateAsText
	 *            - text
	 * @param format
	 *            - format
	 * @return
	 * @throws ParseException
	 */
	public static Date convertToDate(String dateAsText, String format) throws ParseException {
		Date parsedDate = null;
		if (isValidString(dateAsText)) {
			SimpleDateFormat sdf = getDateFormatter();
			// The finally block restores the default pattern even when parse throws. Blank text
			// returns null without attempting a parse. parse(String) may stop before the end of
			// the text, so trailing characters after a match are ignored.
			sdf.applyPattern(format);
			try {
				parsedDate = sdf.parse(dateAsText);
			} finally {
				sdf.applyPattern(YYYY_MM_DD_HH_MM_SS_DEFAULT_DATE_FORMAT);
			}
		}
		return parsedDate;
	}

	/**
	 * Converts text in a given format to Calendar object
	 * 
	 * @param dateAsText
	 * @param format
	 * @return
	 * @throws ParseException
	 */
	public static Calendar convertToCalendar(String dateAsText, String format) throws ParseException {
		Calendar parsedDate = null;
		if (isValidString(dateAsText)) {
			SimpleDateFormat formatter = getDateFormatter();
			formatter.applyPattern(format);
			try {
				// The Calendar uses the JVM default zone and locale, while the parsed instant
				// comes from the formatter's zone.
				parsedDate = Calendar.getInstance();
				parsedDate.setTime(formatter.parse(dateAsText));
			} finally {
				formatter.applyPattern(YYYY_MM_DD_HH_MM_SS_DEFAULT_DATE_FORMAT);
			}
		}
		return parsedDate;
	}

	/**
	 * Converts a String to double, if can not use default value
	 * 
	 * @param number
	 * @param defaultValue
	 * @return
	 */
	public static double convertToDouble(String number, double defaultValue) {
		double convertedValue = defaultValue;
		if (number != null) {
			try {
				convertedValue = Double.parseDouble(number);
			} catch (NumberFormatException e) {
				convertedValue = defaultValue;
			}
		}
		return convertedValue;
	}

	// Conversions to Numeric Values

	/**
	 * Converts a String to int, if can not use default value
	 * 
	 * @param number
	 * @param defaultValue
	 * @return
	 */
	public static int convertToInt(String number, int defaultValue) {
		int convertedValue = defaultValue;
		if (number != null) {
			try {
				convertedValue = Integer.parseInt(number);
			} catch (NumberFormatException e) {
				convertedValue = defaultValue;
			}
		}
		return convertedValue;
	}

	/**
	 * Converts a String to int. If can not transform, it will throw YFSException
	 * 
	 * @param number
	 * @return
	 */
	public static int convertToInt(String number) {
		int convertedValue = 0;
		if (number != null) {
			try {
				// Integer.parseInt does not trim, so " 5" throws and is rethrown as YFSException.
				// A null input returns 0.
				convertedValue = Integer.parseInt(number);
			} catch (NumberFormatException e) {
				LOGGER.error("Unable to convert the given text to integer due to " + e.getMessage(), e);
				throw new YFSException("Unable to convert the given text to integer due to " + e.getMessage());
			}
		}
		return convertedValue;
	}

	/**
	 * Converts a String to float, if can not use default value
	 * 
	 * @param number
	 *            - text
	 * @param defaultValue
	 * @return
	 */
	public static float convertToFloat(String number, int defaultValue) {
		float convertedValue = defaultValue;
		if (number != null) {
			try {
				convertedValue = Float.parseFloat(number);
			} catch (NumberFormatException e) {
				convertedValue = defaultValue;
			}
		}
		return convertedValue;
	}

	/**
	 * Converts a String to float. If can not transform, it will throw YFSException
	 * 
	 * @param number
	 *            - text
	 * @return
	 */
	public static float convertToFloat(String number) {
		float convertedValue = 0;
		if (number != null) {
			try {
				convertedValue = Float.parseFloat(number);
			} catch (NumberFormatException e) {
				LOGGER.error("Unable to convert the given text to float due to " + e.getMessage(), e);
				throw new YFSException("Unable to convert the given text to float due to " + e.getMessage());
			}
		}
		return convertedValue;
	}

	/**
	 * Parses a String as float and truncates it to int. If can not transform, it
	 * will throw YFSException
	 *
	 * @param number
	 *            - text
	 * @return
	 */
	public static int convertFloatToInt(String number) {
		int convertedValue = 0;
		if (number != null) {
			try {
				// The cast truncates toward zero, so "3.99" gives 3 and "-2.9" gives -2. Values
				// beyond the int range clamp to Integer.MAX_VALUE or MIN_VALUE. A null input gives
				// 0 without throwing.
				convertedValue = (int) Float.parseFloat(number);
			} catch (NumberFormatException e) {
				LOGGER.error("Unable to convert the given text to Int due to " + e.getMessage(), e);
				throw new YFSException("Unable to convert the given text to int due to " + e.getMessage());
			}
		}
		return convertedValue;
	}

	/**
	 * Converts a String representation of XML into an XML Document
	 * 
	 * @param xmlString
	 * @return
	 */
	public static Document convertToDocument(String xmlString) {
		Document document = null;
		if (isValidString(xmlString)) {
			// Null or blank text yields null instead of a parse attempt.
			document = YFCDocument.getDocumentFor(xmlString).getDocument();
		}
		return document;
	}

	/**
	 * Converts a Document to String
	 * 
	 * @param inDoc
	 *            - Doc to convert
	 * @return String representation of the XML
	 */
	public static String convertDocToString(YFCDocument inDoc) {
		if (inDoc != null) {
			return inDoc.toString();
		}
		return null;
	}

	/**
	 * Converts a Document to String. It returns null if the document is null
	 * 
	 * @param inDoc
	 *            - Doc to convert
	 * @return String representation of the XML
	 */
	public static String convertDocToString(Document inDoc) {

		String xmlInString = null;

		try {

			if (inDoc != null) {
				YFCDocument yfcDoc = YFCDocument.getDocumentFor(inDoc);
				xmlInString = yfcDoc.getString();

			}
		} catch (Exception e) {

			throw handleException(e, null);
		}

		return xmlInString;
	}

	public Document convertStringToDoc(String str)
			throws TransformerException, ParserConfigurationException, SAXException, IOException {

		DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
		// Do not resolve external entities
		docFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		docFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		// Entity references stay as reference nodes instead of being replaced by their text.
		docFactory.setExpandEntityReferences(false);
		DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
		InputSource source = new InputSource(new StringReader(str));
		Document inDoc = docBuilder.parse(source);

		return inDoc;
	}

	public static String convertNodeToString(Node inputNode) {

		String xmlInString = null;

		try {

			if (inputNode != null) {
				YFCNode yfcDoc = YFCDocument.getNodeFor(inputNode);
				xmlInString = yfcDoc.toString();

			}
		} catch (Exception e) {

			throw handleException(e, null);
		}

		return xmlInString;
	}

	/**
	 * Returns the equivalent XML string of a given Node with the XML declaration
	 * stripped
	 */
	public static String convertNodeToStringWithoutNamespace(Node inputNode) {
		// The regex strips every <?...?> processing instruction, including the XML declaration.
		// For example, "<?xml version=\"1.0\"?><A/>" becomes "<A/>". Because the group is optional
		// it also matches empty strings, which removes nothing.
		return convertNodeToString(inputNode).replaceAll("(<\\?[^<]*\\?>)?", "");
	}

	/**
	 * Returns the equivalent XML string of a given Document with the XML
	 * declaration stripped
	 */
	public static String convertDocToStringWithoutNamespace(Document inputDocument) {
		return convertDocToString(inputDocument).replaceAll("(<\\?[^<]*\\?>)?", "");
	}

	/**
	 * Method to create a new empty document
	 * 
	 * @return
	 */
	public static Document createDocument() {

		Document document = null;
		try {
			document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();

		} catch (ParserConfigurationException e) {
			throw new YFSException("Unable to operate with Document", "ERR0001", "Document creation error");
		}

		return document;
	}

	/**
	 * Checks if the string received is null or empty
	 * 
	 * @param value
	 *            - the string to be checked
	 * @return boolean with the result of the evaluation
	 */
	public static boolean isValidString(String value) {
		// Whitespace-only text counts as invalid, the same as null or empty.
		return value != null && value.trim().length() > 0;
	}

	/**
	 * Checks if the list received is null or has no values
	 * 
	 * @param values
	 *            - the list to be checked
	 * @return boolean with the result of the evaluation
	 */
	public static boolean isValidList(List values) {
		return values != null && values.size() > 0;
	}

	/**
	 * Checks if the nodeList received is null or has no values
	 * 
	 * @param values
	 *            - the node list to be checked
	 * @return boolean with the result of the evaluation
	 */
	public static boolean isValidNodeList(NodeList values) {
		return values != null && values.getLength() > 0;
	}

	/**
	 * Method to asses whether the source value received is considered affirmative
	 * 
	 * @param value
	 *            - value received containing the affirmative
	 * @return boolean with the result of the evaluation
	 */
	public static boolean getBooleanValue(String value) {
		boolean indicator = false;
		if (value != null) {
			// "Y" in any case and "true" in any case count as true. Null and every other value
			// give false.
			indicator = YES_INDICATOR.equalsIgnoreCase(value) || Boolean.parseBoolean(value)
					|| LiteralValuesEnum.Y.name().equalsIgnoreCase(value);
		}
		return indicator;
	}

	/**
	 * Returns the text indicator for boolean values
	 * 
	 * @param indicator
	 * @return
	 */
	public static String getBooleanText(boolean indicator) {
		if (indicator) {
			return YES_INDICATOR;
		}
		return NO_INDICATOR;
	}

	/**
	 * This would get a Throwable (the exception object) and will try to convert it
	 * into a YFSException. A YFSException is returned as is; anything else is
	 * wrapped with its stack trace.
	 * 
	 * @param throwable
	 * @param locale
	 * @return
	 */
	public static YFSException handleException(Throwable throwable, Locale locale) {
		YFSException yfsException = null;
		// instanceof is false for null, so a null throwable is wrapped with a null message and the
		// text "Null Exception Stack".
		if (throwable instanceof YFSException) {
			yfsException = (YFSException) throwable;
		} else {

			String stackTrace = getStackTrace(throwable);
			yfsException = new YFSException(throwable != null ? throwable.getMessage() : null, "", stackTrace);
		}
		return yfsException;
	}

	/**
	 * This method's intention is to return a stack trace, for logging or for
	 * exception handling.
	 *
	 * @param throwable
	 * @return
	 */
	private static String getStackTrace(Throwable throwable) {
		if (throwable == null) {
			return "Null Exception Stack";
		}

		StringWriter sWriter = new StringWriter();
		// printStackTrace includes the chained causes.
		throwable.printStackTrace(new PrintWriter(sWriter));
		return sWriter.toString();
	}

	/**
	 * Method to check map in build before it is being used
	 * 
	 * @param mapEntity
	 *            Map<String,String>
	 * @return boolean
	 */
	public static boolean isValidMap(Map mapEntity) {
		boolean valid = mapEntity != null && !mapEntity.isEmpty();
		return valid;
	}

	@Deprecated
	public static String convertDateFormatObsolete(String omsDate) {
		StringBuilder rmsDateFormat = new StringBuilder();
		// The input must contain 'T', and its offset must begin with '-'. For example,
		// "...T10:30:00-05:00" becomes "... 10:30:00:000". Input without a 'T' throws
		// ArrayIndexOutOfBoundsException.
		String[] inDatearr = omsDate.split("T");
		String[] timeArr = inDatearr[1].split("-");
		rmsDateFormat.append(inDatearr[0]).append(" ").append(timeArr[0]).append(":000");
		return rmsDateFormat.toString();
	}

	@Deprecated
	public static String convertReportHeaderDateFormatObsolete(String reportDate) {
		// New formatters are created per call, so this does not touch the shared thread formatter.
		// MMM uses the default locale's month names. On a parse failure this returns an empty
		// string.
		DateFormat rdf = new SimpleDateFormat("MM/dd/yyyy");
		SimpleDateFormat rformat2 = new SimpleDateFormat("dd-MMM-yy");
		String covertedFormat = "";
		try {
			Date rconvertedformatDate = rdf.parse(reportDate);
			covertedFormat = rformat2.format(rconvertedformatDate);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return covertedFormat;
	}

	/**
	 *
	 * This method will check for Domain info. from the argument passed and
	 * establish if it is a sales order
	 *
	 * @param documentType
	 * @return
	 */
	public static boolean isSalesOrder(String documentType) {
		// equalsIgnoreCase is false for null, so a null document type is never a sales order.
		if ("0001".equalsIgnoreCase(documentType)) {
			return true;
		}
		return false;
	}

	/**
	 * 
	 * This method will check for Domain info. from the argument passed and
	 * establish if it is a transfer order
	 * 
	 * @param documentType
	 * @return
	 */
	public static boolean isTransferOrder(String documentType) {
		if ("0006".equalsIgnoreCase(documentType)) {
			return true;
		}
		return false;
	}

	/**
	 *
	 * This method will check for Domain info. from the argument passed and
	 * establish if it is a Pickup order
	 *
	 * @param deliveryMethod
	 * @return
	 */
	public static boolean isPickupOrder( String deliveryMethod) {
		if ("PICK".equalsIgnoreCase(deliveryMethod)) {
			return true;
		}
		return false;
	}

	/**
	 * This method would merge a series of strings and return the result trimming to
	 * a specific length.
	 *
	 * @param maxLength
	 * @param args
	 * @return
	 */
	public static String mergeContent(int maxLength, String... args) {
		StringBuilder mergedContent = new StringBuilder();
		for (int i = 0; i < args.length; i++) {
			if (isValidString(args[i])) {
				// A separator goes only between kept values, and null or blank arguments are
				// skipped. For example, maxLength 8 with "ab", "", "cdef", "gh" joins to "ab,
				// cdef, gh" and is cut to "ab, cdef".
				if (mergedContent.length() > 0) {
					mergedContent.append(", ");
				}
				mergedContent.append(args[i]);
			}
		}
		String finalContent = mergedContent.length() > maxLength ? mergedContent.toString().substring(0, maxLength)
				: mergedContent.toString();
		return finalContent;
	}

	/**
	 * This method would receive a string value and a given length and it would
	 * check if it has to be trimmed
	 * 
	 * @param stringContent
	 * @param requiredLength
	 * @return
	 */
	public static String extractContentByLength(String stringContent, int requiredLength) {
		String finalContent = stringContent;
		// Null or blank content is returned unchanged. Only longer text is cut to requiredLength
		// characters.
		if (isValidString(stringContent)) {
			finalContent = stringContent.length() > requiredLength ? stringContent.substring(0, requiredLength)
					: stringContent;
		}
		return finalContent;
	}

	/**
	 * Removes all matching lines in the order basing on the xPath condition related
	 * to it
	 * 
	 * @param sourceDocument
	 * @param removalConditionXpath
	 * @return number of removed lines
	 */
	public static int removeMatchingLines(Document sourceDocument, String removalConditionXpath) {
		// The returned count is the number of matched nodes, including any nested inside another
		// matched node.
		NodeList linesToRemove = extractNodes(sourceDocument, removalConditionXpath);
		int elementsCountTobeRemoved = 0;
		if (linesToRemove != null) {
			elementsCountTobeRemoved = linesToRemove.getLength();
			// XPath node-set results are a snapshot rather than a live list, so removing a node
			// does not shift the indexes of the nodes still to visit. Removing a node also drops
			// its whole subtree.
			for (int i = 0; i < linesToRemove.getLength(); i++) {
				Element lineToRemove = (Element) linesToRemove.item(i);
				Node parentNode = lineToRemove.getParentNode();
				parentNode.removeChild(lineToRemove);
			}
		}
		return elementsCountTobeRemoved;
	}

	/**
	 * Removes all matching lines in the order basing on the xPath condition related
	 * to it
	 *
	 * @param sourceDocument
	 * @param removalConditionXpath
	 */
	public static void removeMatchingLines(Element sourceDocument, String removalConditionXpath) {
		NodeList linesToRemove = extractNodes(sourceDocument, removalConditionXpath);
		if (linesToRemove != null) {
			for (int i = 0; i < linesToRemove.getLength(); i++) {
				Element lineToRemove = (Element) linesToRemove.item(i);
				Node parentNode = lineToRemove.getParentNode();
				parentNode.removeChild(lineToRemove);
			}
		}
	}

	/**
	 * removes a specific attribute from the matched node
	 *
	 * @param sourceDocument
	 * @param removalConditionXpath
	 * @param attributeName
	 */
	public static void removeAttribute(Document sourceDocument, String removalConditionXpath, String attributeName) {
		Element matchingLine = (Element) extractNode(sourceDocument, removalConditionXpath);
		if (matchingLine != null) {
			matchingLine.removeAttribute(attributeName);
		}
	}

	/**
	 * Parses the order Status value into standard format
	 *
	 * @param orderStatus
	 * @return
	 */
	public static String parseStatusValue(String orderStatus) {
		if (!isValidString(orderStatus)) {
			// Null or whitespace-only input gives an empty string, not null.
			return "";
		}
		// Dots are removed and a single dot is placed after the fourth character. For example
		// "1.100.01" becomes "110001" and then "1100.01", and "1100" becomes "1100.". The trimmed
		// text must keep at least four characters once its dots are removed, or substring throws.
		String orderStatusJoined = Joiner.on("").join(orderStatus.trim().split("\\."));
		String parsedOrderStatus = orderStatusJoined.substring(0, 4) + "." + orderStatusJoined.substring(4);
		return parsedOrderStatus;
	}
}
