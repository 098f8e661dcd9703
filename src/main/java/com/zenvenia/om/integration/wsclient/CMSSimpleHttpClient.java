/*
 * Collects every attribute of the input's Parameters element into a name-to-value map and passes
 * it to the inherited JSON web-service call. The input document and an empty request body go with
 * it, and the response document comes back unchanged. The endpoint URL and HTTP method are read
 * from Properties given to the client through setProperties, so a client must be configured before
 * getDeliveryOptions is called. The static helpers build sample inputs, configure a client the
 * same way and print responses or date conversions to standard output. main runs only the
 * date-formatting helper.
 */
package com.zenvenia.om.integration.wsclient;

import com.zenvenia.om.annotation.SDFComponent;
import com.zenvenia.om.common.GeneralUtils;
import com.zenvenia.om.integration.wsclient.core.HttpPropertiesData;
import com.zenvenia.om.integration.wsclient.core.JsonHttpWSClient;
import com.yantra.yfc.dom.YFCDocument;
import com.yantra.yfs.japi.YFSEnvironment;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Integration client for CMS delivery options.
 */
public class CMSSimpleHttpClient extends JsonHttpWSClient {

    /**
     * Example: for an input whose Parameters element is c_cc='GB' skus='item11', the map becomes
     * {c_cc=GB, skus=item11}. Attributes on the root element, such as key on
     * GetDeliveryOptionInput, are not copied because only the Parameters element is read.
     */
    @SDFComponent(flows = {"BRB_FULFILMENT_PRINT->CMSOptionsTest", "BRB_PROMISING->GetDeliveryOptions"})
    public Document getDeliveryOptions(YFSEnvironment env, Document inputXML)  {
        // No body is built, so all input data reaches the call through the parameters map alone.
        String requestData = "";
        // XML attribute names are unique within an element, so no entry is overwritten. A HashMap
        // does not keep the attributes' document order.
        Map<String, String> parameters = new HashMap<String, String>();

        // Every attribute of the Parameters element is passed on as a request parameter.
        Element parametersElement = (Element) GeneralUtils.extractNode(inputXML, "//Parameters");
        NamedNodeMap attributes = parametersElement.getAttributes();

        // An element with no attributes still leads to the call below, made with an empty map.
        if (attributes != null && attributes.getLength() > 0) {
            for (int i = 0; i < attributes.getLength(); i++) {

                Node attribute = attributes.item(i);
                parameters.put(attribute.getNodeName(), attribute.getNodeValue());
            }
        }

        // The environment is passed straight through and may be null, as the static helpers pass
        // it.
        return callWebService(env, inputXML, parameters, requestData);
    }

    /**
     * Only the date helper runs. The other two helpers are reached only if they are called here.
     */
    public static void main(String[] args) {
        testDateFormatting();

    }

    /**
     * The first string assigned here is replaced straight away, so only the GetDeliveryOptionInput
     * document is sent. Its key attribute sits on the root and is therefore not forwarded as a
     * parameter.
     */
    private static void testLocalGetDeliveryOptions() {
        String inputParameters = "<input file='y' key='STUB_KEY_PLACEHOLDER' fromdate='2016-12-15T12:40:02+00:00'  c_name='somebody'  wh_code='GB20'/>";
        inputParameters = "<GetDeliveryOptionInput key='CMS_API_KEY_PLACEHOLDER'>" +
                "<Parameters acceptableCollectionSlots='2017-03-05T14:32:00+00:00,2017-03-05T14:32:00+00:00'" + " c_cc='GB' c_city='' c_district_code=''" + " c_email=''" + " c_mobile=''" + " c_name=''" + " c_pc='AB1 2CD'" + " c_province=''" + " c_street='10 Sample Lane' excgrp='TRANSFER'" + " r_t='lgg'" + " skus='item11'" + " wh_cc='GB'" + " wh_city='London'" + " wh_code='1214'" + " wh_pc='MN7 8OP'" + " wh_street='1 Shop Road'/>" + "</GetDeliveryOptionInput>";

        YFCDocument yfcDocument = YFCDocument.getDocumentFor(inputParameters);
        String url = "http://localhost:7011/ZenveniaSAPStub/GetDeliveryOption?file=y";

        // Prints whether the URL already carries a query string. The local url variable is used
        // only for this print.
        System.out.println("conains?:" + url.contains("?"));
        Properties properties = new Properties();
        properties.setProperty("URL", "http://localhost:7011/ZenveniaSAPStub/GetDeliveryOption?file=y");
        properties.setProperty("METHOD_TYPE", "GET");
        CMSSimpleHttpClient client = new CMSSimpleHttpClient();
        // The client needs both URL and METHOD_TYPE set before getDeliveryOptions runs.
        client.setProperties(properties);
        Document response = client.getDeliveryOptions(null, yfcDocument.getDocument());

        System.out.println("response:" + GeneralUtils.convertDocToString(response));

    }

    /**
     * Prints the current instant through several GeneralUtils formatters so their output can be
     * compared by eye.
     */
    private static void testDateFormatting() {
        Date date = new Date();
        System.out.println("Date:" + date);
        String dateAsText = GeneralUtils.convertDateToText(date,"yyyy-MM-dd'T'HH:mm:ss");
        System.out.println("Date as text:" + dateAsText);
        System.out.println("dhs:"+ GeneralUtils.getFormattedDate(date));
        TimeZone.getAvailableIDs();

        // The same instant is formatted in the UTC zone with the same pattern, so any difference
        // from the line above comes from the zone alone.
        System.out.println("date UTC::"+ GeneralUtils.getFormattedDate(date, TimeZone.getTimeZone("UTC"),"yyyy-MM-dd'T'HH:mm:ss"));
        dateAsText = GeneralUtils.convertDateToText(date,"yyyy-MM-dd'T'HH:mm:ss");
        System.out.println("Date as forma text:" + dateAsText);

        // The two conversions go in opposite directions: an offset timestamp to UTC, then a UTC
        // timestamp with a trailing Z back to the OMS form.
        System.out.println("date:  " + GeneralUtils.convertOMSDateToUTCDate ("2017-03-05T14:32:00+05:00"));

        System.out.println("date:  " + GeneralUtils.convertUTCDateToOMSDate ("2017-03-26T00:00:00.000Z"));

    }

    /**
     * Each assignment to inputParameters replaces the previous one, so only the last document is
     * sent.
     */
    private static void testGetDeliveryOptions() {
        String inputParameters = "<GetDeliveryOptionInput key='CMS_API_KEY_PLACEHOLDER'>" +
                "<Parameters key='CMS_API_KEY_PLACEHOLDER' acceptableCollectionSlots='2017-03-05,2017-03-05'" + " c_cc='GB' c_city='' c_district_code=''" + " c_email=''" + " c_mobile=''" + " c_name=''" + " c_pc='AB1 2CD'" + " c_province=''" + " c_street='10 Sample Lane' excgrp='TRANSFER'" + " r_t='lgg'" + " skus='item11'" + " wh_cc='GB'" + " wh_city='London'" + " wh_code='1214'" + " wh_pc='MN7 8OP'" + " " +
                "wh_street='1 Shop Road'/></GetDeliveryOptionInput>";

         inputParameters = "<GetDeliveryOptionInput >" +
                 "<Parameters key='CMS_API_KEY_PLACEHOLDER' acceptableCollectionSlots=" +
                 "'2017-03-05T14:32:00+00:00,2017-03-05T14:32:00+00:00'" + " c_cc='GB' c_city='' c_district_code=''" + " c_email=''"
                 + " c_mobile=''" + " c_name=''" + " c_pc='AB1 2CD'" + " c_province=''" + " c_street='10 Sample Lane' excgrp='TRANSFER'" + " r_t='lgg'" + " skus='item11'" + " wh_cc='GBR'" + " wh_city='Blyth'" + " wh_code='BU BLYTH'" + " wh_pc='QR9 0ST'" + " " +
                 "wh_street='1 Main Street'/></GetDeliveryOptionInput>";

        inputParameters = "<GetDeliveryOptionInput >" +
                "<Parameters key='CMS_API_KEY_PLACEHOLDER' acceptableCollectionSlots=" +
                "'2017-03-24T13:50:00Z,2017-03-27T13:50:00Z'" + " c_cc='GB' c_city='London' c_district_code=''" + " c_email=''"
                + " c_mobile=''" + " c_name=''" + " c_pc='EF3 4GH'" + " c_province='London'" + " c_street='20 Example Street' excgrp='TRANSFER'" + " r_t='lgg'" + " skus='item11'" + " wh_cc='GB'" + " wh_city='Blyth'" + " wh_code='BU BLYTH'" + " wh_pc='QR9 0ST'" + " " +
                "wh_street='1 Main Street'/></GetDeliveryOptionInput>";

        inputParameters = "<GetDeliveryOptionInput> <Parameters key='CMS_API_KEY_PLACEHOLDER' " +
                "acceptableCollectionSlots='2017-03-27T16:00:00,2017-03-28T16:00:00' c_cc='GB' c_city='Sampletown' c_district_code='' c_email='jane.doe@example.com' c_mobile='' c_name='Jane Doe' c_pc='IJ5 6KL' c_province='Surrey' c_street='30 Test Road' excgrp='' hazmat_codes='Y' r_t='lgg' skus='40107191048' wh_cc='GB' wh_city='' wh_code='BU BLYTH' wh_pc='' wh_street='Corporate Person'/> </GetDeliveryOptionInput>";

        YFCDocument yfcDocument = YFCDocument.getDocumentFor(inputParameters);
        String url = "https://dmo.metapack.com/find";

        // The CMS_PASSWORD value is handed to HttpPropertiesData through a static call, not to the
        // client instance.
        Properties prop = new Properties();
        prop.setProperty("CMS_PASSWORD" ,"CMS_API_KEY_PLACEHOLDER");
        HttpPropertiesData.setProperties(prop);
        System.out.println("conains?:" + url.contains("?"));
        Properties properties = new Properties();
        properties.setProperty("URL", url);
        properties.setProperty("METHOD_TYPE", "GET");
        // Besides URL and METHOD_TYPE, a Content-Type property is supplied for this call.
        properties.setProperty("Content-Type", "application/json");

        CMSSimpleHttpClient client = new CMSSimpleHttpClient();
        client.setProperties(properties);
        Document response = client.getDeliveryOptions(null,yfcDocument.getDocument());

        System.out.println("response:" + GeneralUtils.convertDocToString(response));

    }
}
