package com.zenvenia.om.common;

import com.yantra.yfc.log.YFCLogCategory;
import com.yantra.yfc.util.YFCLocale;

import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Date;
import java.util.TimeZone;

import org.apache.commons.lang3.StringUtils;

/**
 * Util class to deal with date related string conversions to various formats.
 */
public class DateUtils {
  
  private static YFCLogCategory LOGGER = YFCLogCategory.instance(DateUtils.class);
  
  private static final String HOUR_MINUTE_TIME_FORMAT = "HH:mm";
  
  private DateUtils() {  }
  
  /**
   * Gets user formatted date range.
   *
   * @param locale    the locale
   * @param startDate the start date
   * @param endDate   the end date
   * @param zoneId    the time zone id, the locale's time zone is used when not valid
   *
   * @return the user formatted date range
   */
  public static String getUserFormattedDateRange(String locale, String startDate, String endDate,
      String zoneId) {
    LOGGER.debug(String.format(
        "Input to getUserFormattedDateRange locale: [%s],startDate: [%s], endDate: [%s], timezone: [%s]",
        locale, startDate, endDate, zoneId));
    // A missing start or end gives an empty string rather than an exception.
    if (!GeneralUtils.isValidString(startDate) || !GeneralUtils.isValidString(endDate)) {
      LOGGER.warn(
          String.format("Date range cannot be formatted due to invalid startDate [%s] and/or "
                  + "endDate: [%s]",
              startDate, endDate));
      return OMSConstants.EMPTY_STRING;
    }
    final YFCLocale yfcLocale = YFCLocale.getYFCLocale(locale);
    // An explicit zoneId overrides the locale's time zone.
    final String timeZoneId =
        GeneralUtils.isValidString(zoneId) ? zoneId : yfcLocale.getTimezone();
    // Only startDate supplies the date part and endDate supplies only its time. A range that
    // crosses midnight therefore shows only the start day, e.g. "<date> 22:00 - 01:00".
    final String date = getUserFormattedDate(startDate, timeZoneId, yfcLocale.getDateFormat());
    final String startTime = getUserFormattedDate(startDate, timeZoneId, HOUR_MINUTE_TIME_FORMAT);
    final String endTime = getUserFormattedDate(endDate, timeZoneId, HOUR_MINUTE_TIME_FORMAT);
    final String dateRange = String.format("%s %s - %s", date, startTime, endTime);
    LOGGER.debug(String.format("Formatted date range in user locale: [%s]", dateRange));
    return dateRange;
  }
  
  /**
   * Gets user formatted date range.
   *
   * @param locale    the locale
   * @param startDate the start date
   * @param endDate   the end date
   *
   * @return the user formatted date range
   */
  public static String getUserFormattedDateRange(String locale, String startDate, String endDate) {
    return getUserFormattedDateRange(locale, startDate, endDate, null);
  }
  
  /**
   * Gets user formatted date with supplied date-time zone and format pattern.
   * If no zone id is passed the date is parsed as an ISO date-time without zone conversion.
   *
   * @param dateValue     {@link java.lang.String} date in string format.
   * @param dateZoneId    {@link java.lang.String} date-time zone id (GMT, UTC, EST)
   * @param dateOutFormat {@link java.lang.String} date-time format pattern
   *
   * @return date string formated in specified date pattern.
   */
  public static String getUserFormattedDate(String dateValue, String dateZoneId,
      String dateOutFormat) {
    
    ZonedDateTime userZoneDate = null;
    LocalDateTime localDate = null;
    // With a zone, the text is taken as local time in the system default zone and converted.
    // Without one, it is formatted exactly as parsed.
    if (GeneralUtils.isValidString(dateZoneId)) {
      userZoneDate = getUserDateAtZone(dateValue, dateZoneId);
    } else {
      // Unlike the zoned branch, a null or unparseable value throws here instead of producing an
      // empty string.
      localDate = LocalDateTime.parse(dateValue, DateTimeFormatter.ISO_DATE_TIME);
    }
    // The empty result occurs only when the zoned branch received no usable date.
    return null != userZoneDate ? userZoneDate
        .format(DateTimeFormatter.ofPattern(dateOutFormat))
        : null != localDate ? localDate
            .format(DateTimeFormatter.ofPattern(dateOutFormat)) : OMSConstants.EMPTY_STRING;
  }
  
  /**
   * Format date in user locale.
   *
   * @param dateValue     the date value
   * @param dateZoneId    the date zone id
   * @param locale        the locale
   *
   * @return the string
   */
  public static String formatDateInUserLocale(String dateValue, String dateZoneId, String locale) {
    final String dateFormat = getUserDateFormat(locale);
    return getUserFormattedDate(dateValue, dateZoneId, dateFormat);
  }
  
  /**
   * Format date in user locale string.
   *
   * @param dateValue the date value
   * @param locale    the locale
   *
   * @return the string
   */
  public static String formatDateInUserLocale(String dateValue, String locale) {
    return formatDateInUserLocale(dateValue, null, locale);
  }
  
  /**
   * Format date time in user locale.
   *
   * @param dateValue  the date value
   * @param dateZoneId the date zone id
   * @param locale     the locale
   *
   * @return the string
   */
  public static String formatDateTimeInUserLocale(String dateValue, String dateZoneId,
      String locale) {
    // Only the locale's date pattern is passed; formatUserDateTime appends the HH:mm time itself.
    final String dateTimeFormat = getUserDateFormat(locale);
    return formatUserDateTime(dateValue, dateZoneId, dateTimeFormat);
  }
  
  /**
   * Format date time in user locale.
   *
   * @param dateValue the date value
   * @param locale    the locale
   *
   * @return the string
   */
  public static String formatDateTimeInUserLocale(String dateValue, String locale) {
    return formatDateTimeInUserLocale(dateValue, null, locale);
  }
  
  /**
   * Gets user formatted date with supplied date-time format pattern.
   *
   * @param formatDate    {@link java.time.LocalDateTime} date in LocalDateTime format.
   * @param dateOutFormat {@link java.lang.String} date-time format pattern
   *
   * @return date string formated in specified date pattern.
   */
  public static String getUserFormattedDate(final LocalDateTime formatDate,
      final String dateOutFormat) {
    // A null date returns null, unlike the String overloads, which return an empty string.
    if (null != formatDate) {
      final DateTimeFormatter formatter = DateTimeFormatter.ofPattern(dateOutFormat);
      return formatter.format(formatDate);
    }
    return null;
  }
  
  /**
   * Gets user formatted date in the yyyy-MM-dd'T'HH:mm:ss pattern.
   *
   * @param formatDate {@link java.time.LocalDateTime} date in LocalDateTime format.
   *
   * @return date string formated in the default date pattern.
   */
  public static String getUserFormattedDate(final LocalDateTime formatDate) {
    return getUserFormattedDate(formatDate, "yyyy-MM-dd'T'HH:mm:ss");
  }
  
  /**
   * Get {@link ZonedDateTime} object at specific date-time zone.
   *
   * @param date         {@link java.lang.String}
   * @param dateTimeZone {@link java.lang.String}
   *
   * @return {@link java.time.ZonedDateTime}
   */
  public static ZonedDateTime getUserDateAtZone(final String date, final String dateTimeZone) {
    if (!GeneralUtils.isValidString(date)) {
      return null;
    }
    // The text is read as wall time in the JVM default zone, so results depend on the server zone.
    // Example: 10:00 on a UTC server, converted to America/New_York, gives 05:00 in winter and
    // 06:00 in summer.
    ZonedDateTime userDate = LocalDateTime
        .parse(date, DateTimeFormatter.ISO_DATE_TIME)
        .atZone(ZoneId.systemDefault());
    if (GeneralUtils.isValidString(dateTimeZone)) {
      // ZoneId.of throws for an id it does not recognise.
      userDate = userDate.withZoneSameInstant(ZoneId.of(dateTimeZone));
    }
    return userDate;
  }
  
  /**
   * Gets plus days date with specified number of days added to the given date.
   *
   * @param dateString   the date string
   * @param numberOfDays number of days to add to the given date.
   *
   * @return {@link java.lang.String} date-time string in ISO offset date-time format.
   */
  
  public static String getPlusDaysDate(final String dateString, final int numberOfDays) {
    // The text must carry an offset. plusDays keeps that offset, so no daylight-saving shift is
    // applied: +01:00 stays +01:00.
    final OffsetDateTime date = OffsetDateTime.parse(dateString);
    final OffsetDateTime futureDate = date.plusDays(numberOfDays);
    return futureDate.format(DateTimeFormatter.ISO_OFFSET_DATE_TIME);
  }
  
  /**
   * Appends the short time-zone name to the date value if requested.
   *
   * @param shipByDate  the ship by date
   * @param timeZoneId  the time zone id
   * @param addTimeZone the add time zone
   *
   * @return the date value, optionally followed by the short time-zone name
   */
  public static String formatDateAndTimeZone(final String shipByDate, final String timeZoneId,
      final boolean addTimeZone) {
    // An unrecognised id yields GMT rather than an error.
    TimeZone tz = TimeZone.getTimeZone(timeZoneId);
    // The daylight or standard name is chosen from the current moment, not from shipByDate, so a
    // date in the other season gets the current abbreviation.
    String abbrTZName =
        tz.getDisplayName(tz.inDaylightTime(new Date()), TimeZone.SHORT);
    final String dateAndTimeZone =
        addTimeZone ? String.format("%s %s", shipByDate, abbrTZName) : shipByDate;
    return dateAndTimeZone;
  }
  
  private static String formatUserDateTime(final String dateValue, final String dateZoneId,
      final String dateFormat) {
    if (!GeneralUtils.isValidString(dateValue)) {
      LOGGER.warn(String
          .format("Date cannot be formatted due to invalid date string value [%s]", dateValue));
      return OMSConstants.EMPTY_STRING;
    }
    final String date = getUserFormattedDate(dateValue, dateZoneId, dateFormat);
    // The value is parsed twice. If either half is blank, the whole result is empty.
    final String time = getUserFormattedDate(dateValue, dateZoneId, HOUR_MINUTE_TIME_FORMAT);
    return StringUtils.isNotBlank(date) && StringUtils.isNotBlank(time)
        ? String.format("%s %s", date, time) : OMSConstants.EMPTY_STRING;
  }
  
  private static String getUserDateFormat(final String locale) {
    return YFCLocale.getYFCLocale(locale).getDateFormat();
  }
  
}
