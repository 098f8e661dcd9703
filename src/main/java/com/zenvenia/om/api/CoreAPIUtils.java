/*
 * Builds task-queue requests and sends them through invokeAPI, and hands out category IDs.
 * createTaskQEntry reads its settings through getProperty and getConfig, lets
 * createManageTaskQInput work out an AvailableDate and fill TASK_Q_TEMPLATE, and passes the parsed
 * result to the manageTaskQueue API. registerProcessCompletion fills PROCESS_COMPLETION_TEMPLATE
 * with a new task date taken from the current time and sends it to the registerProcessCompletion
 * API. The task-queue settings are read through getProperty each time a request is built. main and
 * the private static helpers only print sample requests and dates.
 */
package com.zenvenia.om.api;

import com.zenvenia.om.common.GeneralUtils;
import com.zenvenia.om.common.enums.CallAPIEnum;
import com.zenvenia.om.condition.OMSStoreFulfilmentConditionImpl;
import com.yantra.ycp.core.YCPContext;
import com.yantra.yfc.dom.YFCDocument;
import com.yantra.yfc.log.YFCLogCategory;
import com.yantra.yfs.japi.YFSEnvironment;
import com.yantra.yfs.japi.YFSException;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Properties;
import java.util.TimeZone;

import org.w3c.dom.Document;

/**
 * This is the custom API to provide specific functionality such as
 * 1. Generating next category ID
 * 2. Creating task Q entires
 * 3. Task Q processing
 *
 */
public class CoreAPIUtils extends AbstractCustomAPI {

    private static final YFCLogCategory LOGGER = YFCLogCategory.instance(
            OMSStoreFulfilmentConditionImpl.class);

    /**
     * XML for manageTaskQueue. The four %s slots take AvailableDate, DataKey, DataType and
     * TransactionId, in that order, and HoldFlag and Operation are fixed at N and Manage. Values
     * go into the attributes as they are, so each must be text that can sit inside single quotes
     * or the document will not parse.
     */
    private static final String TASK_Q_TEMPLATE = "<TaskQueue AvailableDate='%s' " +
            "DataKey='%s' " +
            "DataType='%s' " +
            "HoldFlag='N' " +
            "Operation='Manage' " +
            "TransactionId='%s'  " +
            "/>";

    /**
     * The slots take KeepTaskOpen, NewTaskDate and the TaskQKey of the task being completed, in
     * that order.
     */
    private static final String PROCESS_COMPLETION_TEMPLATE =
            "<RegisterProcessCompletionInput " +
                    "KeepTaskOpen='%s' " +
                    "NewTaskDate='%s' " +
                    "> " +
                    "<CurrentTask TaskQKey='%s' /></RegisterProcessCompletionInput>";

    /**
     * Property names read through getProperty. ABSOLUTE_HRS_PATH, ABSOLUTE_MINS_PATH and
     * TIMEZONE_PATH hold XPaths into the input, and their values win over ABSOLUTE_HOURS,
     * ABSOLUTE_MINUTES and TIMEZONE. DATA_KEY_PATH is always an XPath, and the rest are plain
     * values.
     */
    public static final String TRANSACTION_ID_PARAMETER = "TRANSACTION_ID";
    public static final String TASKQ_DATA_TYPE_PARAMETER = "DATA_TYPE";
    public static final String TASKQ_DATA_KEY_PATH_PARAMETER = "DATA_KEY_PATH";
    public static final String TASKQ_ABSOLUTE_HOURS_PATH_PARAMETER = "ABSOLUTE_HRS_PATH";
    public static final String TASKQ_ABSOLUTE_MINS_PATH_PARAMETER = "ABSOLUTE_MINS_PATH";
    public static final String TASKQ_TIMEZONE_PATH_PARAMETER = "TIMEZONE_PATH";
    public static final String TASKQ_ELAPSED_MINUTES_PARAMETER = "ELAPSED_MINUTES";
    public static final String TASKQ_ELAPSED_HOURS_PARAMETER = "ELAPSED_HOURS";
    public static final String TASKQ_ABSOLUTE_MINUTES_PARAMETER = "ABSOLUTE_MINUTES";
    public static final String TASKQ_ABSOLUTE_HOURS_PARAMETER = "ABSOLUTE_HOURS";
    public static final String TASKQ_TIMEZONE_PARAMETER = "TIMEZONE";
    /**
     * Attributes of the criteria document that registerProcessCompletion reads for the reschedule
     * offset, but only when the task is kept open.
     */
    private static final String ELAPSED_HOURS_XPATH = "/TaskQueue/TransactionFilters/@ELAPSED_HOURS";
    private static final String ELAPSED_MINUTES_XPATH = "/TaskQueue/TransactionFilters/@ELAPSED_MINUTES";

    /**
     * Casts env to YCPContext, so any other environment type fails with a ClassCastException. It
     * returns the next number of the SEQ_CATEGORY_ID database sequence as a decimal string.
     */
    public String getNextCategorySequence(YFSEnvironment env) {
        LOGGER.beginTimer("getNextCategorySequence");
        long longCategoryID = ((YCPContext)env).getNextDBSeqNo("SEQ_CATEGORY_ID");
        String categoryID = Long.toString(longCategoryID);
        LOGGER.verbose("CategoryID generated : "+ categoryID);
        LOGGER.endTimer("getNextCategorySequence");
        return categoryID;
    }

    /**
     * Schedules the task relative to the current time and returns the caller's input document, not
     * the API output.
     */
    public Document createTaskQEntry(YFSEnvironment env, Document docInXML) {
        LOGGER.verbose("Inside createTaskQEntries method of CoreAPIUtils");
        LOGGER.beginTimer("createTaskQEntry : Begin Execute");

        Document response = createTaskQEntry(env, docInXML, new Date());

        LOGGER.endTimer("createTaskQEntry End :");
        return response;
    }

    /**
     * Any failure while building or sending the request is logged and rethrown as a YFSException
     * carrying the cause's message, so callers see one exception type. On success the same
     * inputXML reference is returned.
     */
    private Document createTaskQEntry(YFSEnvironment env, Document inputXML, Date baseDate) {
        try {
            Document taskQInput = createManageTaskQInput(inputXML, baseDate);
            invokeAPI(env, CallAPIEnum.manageTaskQueue.name(), taskQInput);
        }
        catch (Exception e) {
            LOGGER.error("Error while creating the task q entry:" + e.getMessage(), e);

            YFSException yfs = new YFSException("Task Q entry creation failed. ", null, e.getMessage());
            throw yfs;
        }
        return inputXML;
    }

    /**
     * Collects the settings, chooses between an elapsed and an absolute start time, and parses the
     * filled template into a new Document.
     */
    private Document createManageTaskQInput(Document inputXML, Date baseDate) {
        String transactionId = getProperty(TRANSACTION_ID_PARAMETER);
        String dataType = getProperty(TASKQ_DATA_TYPE_PARAMETER);
        String dataKeyPath = getProperty(TASKQ_DATA_KEY_PATH_PARAMETER);

        String elapsedMinutes = getProperty(TASKQ_ELAPSED_MINUTES_PARAMETER);
        String elapsedHours = getProperty(TASKQ_ELAPSED_HOURS_PARAMETER);

        // 15 minutes and 0 hours are the fallbacks passed to convertToInt for the elapsed offset.
        int elapsedMinutesInt = GeneralUtils.convertToInt(elapsedMinutes, 15);
        int elapsedHoursInt = GeneralUtils.convertToInt(elapsedHours, 0);

        // Each value comes first from the input at the configured XPath and second from the plain
        // property, so any of them may be null when neither source gives one.
        String absoluteHours = getConfig(inputXML, TASKQ_ABSOLUTE_HOURS_PATH_PARAMETER, TASKQ_ABSOLUTE_HOURS_PARAMETER);
        String absoluteMinutes = getConfig(inputXML, TASKQ_ABSOLUTE_MINS_PATH_PARAMETER, TASKQ_ABSOLUTE_MINUTES_PARAMETER);
        String timeZoneId = getConfig(inputXML, TASKQ_TIMEZONE_PATH_PARAMETER, TASKQ_TIMEZONE_PARAMETER);

        // 20 and 0 are the fallbacks for the absolute time; they only matter in the absolute
        // branch below.
        int absoluteHoursInt = GeneralUtils.convertToInt(absoluteHours, 20);
        int absoluteMinutesInt = GeneralUtils.convertToInt(absoluteMinutes, 0);
        TimeZone timeZone = GeneralUtils.getTimeZone(timeZoneId);

        String availableDate = null;
        // The elapsed offset is used only when both absolute values are null. If just one is
        // given, the absolute branch runs with the fallback for the other: for example,
        // ABSOLUTE_MINUTES of 30 with no hours asks for 20:30 in the resolved time zone.
        if (absoluteHours == null && absoluteMinutes == null) {
            availableDate = GeneralUtils.getNextAvailableDate(baseDate, elapsedHoursInt, elapsedMinutesInt);
        } else {
            availableDate = GeneralUtils.getAbsoluteNextAvailableDate(baseDate, timeZone, absoluteHoursInt, absoluteMinutesInt);
        }

        // Whatever the DATA_KEY_PATH XPath selects becomes the DataKey attribute.
        String orderHeaderKey = "";
        orderHeaderKey = GeneralUtils.extractAttribute(inputXML, dataKeyPath);

        String taskQInputXML = String.format(TASK_Q_TEMPLATE,
                availableDate,
                orderHeaderKey,
                dataType,
                transactionId);
        Document taskQInput = YFCDocument.getDocumentFor(taskQInputXML).getDocument();

        // The debug check avoids turning the document into a string when debug logging is off.
        if(LOGGER.isDebugEnabled()) {
            LOGGER.debug("TaskQ Input:" + YFCDocument.getDocumentFor(taskQInput).toString());
        }
        return taskQInput;
    }

    /**
     * This method invokes the Task queue API registerProcessCompletion
     *
     * @param env - YFSEnvironment
     * @param criteria - Document : Look-up criteria
     * @param keepTaskOpenFlag - String : Flag to decide if the current task has to be closed or not.
     * @param taskQKey - Value of the task q key
     */
    public void registerProcessCompletion(YFSEnvironment env, Document criteria, String keepTaskOpenFlag, String taskQKey) {

        // NewTaskDate always starts from the current time: when the task is kept open it is moved
        // out by the offset below, otherwise no offset is added.
        String availableDate = null;
        boolean keepTaskQOpen = GeneralUtils.getBooleanValue(keepTaskOpenFlag);
        // The offset starts at 2 hours and 0 minutes, and these held values are passed to
        // convertToInt as fallbacks for the TransactionFilters attributes read from the criteria.
        int elapsedHourSetting = 2;
        int elapsedMinutesSetting = 0;
        if (keepTaskQOpen) {
            String elapsedHoursConfig = GeneralUtils.extractAttribute(criteria, ELAPSED_HOURS_XPATH);
            String elapsedMinutesConfig = GeneralUtils.extractAttribute(criteria, ELAPSED_MINUTES_XPATH);

            elapsedHourSetting = GeneralUtils.convertToInt(elapsedHoursConfig, elapsedHourSetting);
            elapsedMinutesSetting = GeneralUtils.convertToInt(elapsedMinutesConfig, elapsedMinutesSetting);

            availableDate = GeneralUtils.getNextAvailableDate(new Date(), elapsedHourSetting, elapsedMinutesSetting);
        } else {
            availableDate = GeneralUtils.getNextAvailableDate(new Date(), 0, 0);
        }

        // The caller's flag text, not the parsed boolean, goes into KeepTaskOpen, so the API sees
        // exactly what was passed in.
        String processCompletionInputXML = String.format(PROCESS_COMPLETION_TEMPLATE,
                keepTaskOpenFlag,
                availableDate,
                taskQKey);

        Document processCompletionInput = YFCDocument.getDocumentFor(processCompletionInputXML).getDocument();
        if (LOGGER.isVerboseEnabled()) {
            LOGGER.verbose("Invoking registerProcessCompletion API..." + GeneralUtils.convertDocToString(processCompletionInput));
        }
        invokeAPI(env, CallAPIEnum.registerProcessCompletion.name(), processCompletionInput);
    }

    /**
     * Runs the sample task-queue build and prints the resulting request.
     */
    public static void main(String[] args) {

        testTaskQRequestCreation();

    }

    /**
     * Builds a sample request from a hand-made input document and properties without calling any
     * API.
     */
    private static void testTaskQRequestCreation()  {
        String taskQInputContent =
                "<TaskQEntry AbsoluteHours='20' AbsoluteMins='00' OrderHeaderKey='20170410025347104628' TimeZone='America/New_York'/>";
        // The second assignment replaces the first, so only this input is parsed.
        taskQInputContent =
                "<TaskQEntry AbsoluteHours='20' AbsoluteMins='00' OrderHeaderKey='20170410025347104628' TimeZone='Asia/Chongqing'/>";

        Document inputXML = YFCDocument.getDocumentFor(taskQInputContent).getDocument();
        CoreAPIUtils coreAPIUtils = new CoreAPIUtils();
        java.util.Properties properties = new Properties();
        coreAPIUtils.setProperties(properties);
        properties.setProperty(TASKQ_DATA_TYPE_PARAMETER, "OrderHeaderKey");
        properties.setProperty(TASKQ_DATA_KEY_PATH_PARAMETER, "/TaskQEntry/@OrderHeaderKey");
        properties.setProperty(TASKQ_ABSOLUTE_HOURS_PATH_PARAMETER, "/TaskQEntry/@AbsoluteHours");
        properties.setProperty(TASKQ_ABSOLUTE_MINS_PATH_PARAMETER, "/TaskQEntry/@AbsoluteMins");
        properties.setProperty(TASKQ_TIMEZONE_PATH_PARAMETER, "/TaskQEntry/@TimeZone");

        // Because getConfig prefers the input, the document's AbsoluteHours='20' and
        // AbsoluteMins='00' are used over these 18 and 00. These values would apply only if those
        // XPaths found nothing.
        properties.setProperty(TASKQ_ABSOLUTE_HOURS_PARAMETER, "18");
        properties.setProperty(TASKQ_ABSOLUTE_MINUTES_PARAMETER, "00");

        properties.setProperty("TRANSACTION_ID", "PUBLISH_ORDER_SHIP_AGT.0001.ex");
        properties.setProperty("", "");
        // Calls the builder directly, so nothing is sent and no environment is needed.
        Document request = coreAPIUtils.createManageTaskQInput(inputXML, new Date());
        System.out.println("Request: " + GeneralUtils.convertDocToString(request));
    }

    /**
     * Prints midnight today in a fixed zone and in the default zone, formatted, and moves one
     * calendar forward a day if that midnight has already passed. Only hour and minute are set, so
     * seconds and milliseconds keep their current values.
     */
    private static void test() {
        TimeZone timeZone = TimeZone.getTimeZone("Europe/London");
        Calendar calendar = new GregorianCalendar(timeZone);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        String formattedDate = GeneralUtils.getFormattedDate(calendar.getTime());

        System.out.println("calendar:"+calendar.getTime());
        System.out.println("formattedDate:"+formattedDate);

        // The zone is set before HOUR_OF_DAY and MINUTE, so those fields are still applied in
        // London time.
        Calendar anotherCalendar = new GregorianCalendar();
        anotherCalendar.setTimeZone(timeZone);
        anotherCalendar.set(Calendar.HOUR_OF_DAY, 0);
        anotherCalendar.set(Calendar.MINUTE, 0);
        String anotherFormattedDate = GeneralUtils.getFormattedDate(anotherCalendar.getTime());

        System.out.println("another Calendar:"+anotherCalendar.getTime());
        System.out.println("another formattedDate:"+anotherFormattedDate);

        Calendar oneMoreCalendar = new GregorianCalendar();
        oneMoreCalendar.setTimeZone(TimeZone.getDefault());
        oneMoreCalendar.set(Calendar.HOUR_OF_DAY, 0);
        oneMoreCalendar.set(Calendar.MINUTE, 0);

        Date currentDate = new Date();

        // If today's midnight is already before now, one day is added below to reach the next
        // midnight.
        boolean pastDate = anotherCalendar.getTime().before(currentDate);

        if(pastDate) {
            anotherCalendar.add(Calendar.DATE, 1);
            anotherFormattedDate = GeneralUtils.getFormattedDate(anotherCalendar.getTime());

            System.out.println("another Calendar modified:"+anotherCalendar.getTime());
            System.out.println("another formattedDate modified:"+anotherFormattedDate);

        }

        String oneMoreFormattedDate = GeneralUtils.getFormattedDate(oneMoreCalendar.getTime());

        System.out.println("oneMore Calendar:"+oneMoreCalendar.getTime());
        System.out.println("oneMore formattedDate:"+oneMoreFormattedDate);
        System.out.println("current Date:"+GeneralUtils.getFormattedDate(new Date()));
        System.out.println("Default timezone:" + TimeZone.getDefault());

    }

    private String getConfig(Document inputXML, String xPathParameter,
            String configParamater) {
        String xPathValue = getProperty(xPathParameter);
        String configValue = null;

        if (GeneralUtils.isValidString(xPathValue)) {
            configValue = GeneralUtils.extractAttribute(inputXML, xPathValue);
        }
        //Look for property if configuration not availble in the input
        if (!GeneralUtils.isValidString(configValue)) {
            LOGGER.verbose("Configuration value not present in the input at the path "
                    + xPathValue + " will use the default from arguments");
            configValue = getProperty(configParamater);
        }
        return configValue;
    }

    /**
     * Prints what getAbsoluteNextAvailableDate gives for 16:00 in timeZone, measured from the
     * current time.
     */
    private static void testTimeCalculation(TimeZone timeZone, int hourOfTheDay) {
        Date currentDate = new Date();
        String adjustedDate = GeneralUtils.getAbsoluteNextAvailableDate(currentDate, timeZone, 16, 0);
        System.out.println("adjusted date:"+adjustedDate);
    }
}
