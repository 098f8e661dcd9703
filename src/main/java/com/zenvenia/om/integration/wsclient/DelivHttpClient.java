/*
 * Calls the Deliv HTTP service through the inherited callWebService, keyed by a tracking code,
 * either to fetch a despatch label or to cancel a delivery window. fetchDespatchLabel reads the
 * tracking code, enterprise code and promised delivery date from a Containers document. It then
 * wraps the returned label in a ParcelData document whose carrier name comes from a common-code
 * lookup. cancelDelivery reads the tracking code from an Order document and treats HTTP 204 as
 * success. Both methods set the shared responseAttributeName field before calling the service. The
 * overridden convertResponseText uses that field to name the attribute holding the response text,
 * optionally rendered to PNG and Base64-encoded.
 */
package com.zenvenia.om.integration.wsclient;

import com.zenvenia.om.annotation.SDFComponent;
import com.zenvenia.om.api.CommonCodeAPIUtils;
import com.zenvenia.om.common.GeneralUtils;
import com.zenvenia.om.common.enums.AttributeNamesEnum;
import com.zenvenia.om.common.enums.LiteralValuesEnum;
import com.zenvenia.om.integration.wsclient.core.AbstractHttpWSClient;
import com.yantra.yfc.dom.YFCDocument;
import com.yantra.yfc.log.YFCLogCategory;
import com.yantra.yfs.japi.YFSEnvironment;
import com.yantra.yfs.japi.YFSException;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.imageio.ImageIO;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.apache.pdfbox.util.filetypedetector.FileType;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Text;

/**
 * Handles fetching despatch labels and cancelling Deliv delivery windows.
 */
public class DelivHttpClient extends AbstractHttpWSClient {

    private static YFCLogCategory LOGGER = YFCLogCategory.instance(DelivHttpClient.class);

    /**
     * Matched against CodeShortDescription in the supported-carrier list to find the carrier code
     * written as CarrierName.
     */
    private static final String DELIV_COMMON_CODE_DESCRIPTION = "Deliv";
    /**
     * Both conversions stay off unless the matching property is set to true.
     */
    private static final String CONVERT_RESPONSE_TO_IMAGE = "ConvertResponseToImage";
    private static final String CONVERT_RESPONSE_TO_IMAGE_DEFAULT = "false";
    private static final String ENCODE_RESPONSE_TEXT = "EncodeResponseText";
    private static final String ENCODE_RESPONSE_TEXT_DEFAULT = "false";

    /**
     * Instance state written by each public method just before its web-service call and read back
     * in convertResponseText. It must be set before the call that produces the response.
     */
    private String responseAttributeName;

    /**
     * Only the tracking code is required; an invalid one stops processing with YFSException
     * EXTERR100. Empty enterprise code or delivery date values are passed on as they are.
     */
    @SDFComponent(flows = "BRB_DELIV_INTEGRATION->DelivFetchDespatchLabel")
    public Document fetchDespatchLabel(YFSEnvironment env, Document inputXML) {
        String trackingCode = GeneralUtils.extractAttribute(inputXML, "/Containers/Container/Order/OrderLines/OrderLine/Extn/@ExtnDelivTrackingCode");
        String enterpriseCode = GeneralUtils.extractAttribute(inputXML, "/Containers/Container/ContainerDetails/ContainerDetail/ShipmentLine/Order/@EnterpriseCode");
        String deliveryDate = GeneralUtils.extractAttribute(inputXML, String.format("/Containers/Container/ContainerDetails/ContainerDetail/ShipmentLine/OrderLine/OrderDates/OrderDate[@DateTypeId='%s']/@ExpectedDate", LiteralValuesEnum.CustomerPromisedDate.name()));

        if (!GeneralUtils.isValidString(trackingCode)) {
            String errorMessage = "Cannot proceed with fetching the label pdf from the Deliv system. The tracking code is empty.";
            throw new YFSException(errorMessage, "EXTERR100", errorMessage);
        }

        // Setting this before the call makes convertResponseText use ISO-8859-1, so the label's
        // bytes are rebuilt exactly.
        setProperty("PRESERVE_RESPONSE_TEXT_LINE_BREAKS", "Y");
        // Must stay "Label", because buildParcelDataResponse reads /DelivResponse/@Label.
        responseAttributeName = "Label";

        // No parameters and an empty body are sent. The tracking code is the extra argument that
        // identifies the label.
        Document delivResponse = callWebService(env, inputXML, null, "", trackingCode);

        Document parcelDataResponse = buildParcelDataResponse(env, delivResponse, trackingCode, deliveryDate, enterpriseCode);

        if (LOGGER.isVerboseEnabled()) {
            LOGGER.verbose(String.format("fetchDespatchLabel output is: %s", GeneralUtils.convertDocToString(parcelDataResponse)));
        }

        return parcelDataResponse;
    }

    @SDFComponent(flows = "BRB_DELIV_INTEGRATION->DelivCancelDelivery")
    public Document cancelDelivery(YFSEnvironment env, Document inputXML) {
        // OrderNo is used only in log messages.
        String orderNo = inputXML.getDocumentElement().getAttribute(AttributeNamesEnum.OrderNo.name());
        String trackingCode = GeneralUtils.extractAttribute(inputXML, "/Order/OrderLines/OrderLine/Extn/@ExtnDelivTrackingCode");

        // Default result, returned as is when the tracking code is missing or when callWebService
        // throws. In the throwing case the assignment below never happens.
        Document cancelDeliveryResponse = YFCDocument.getDocumentFor("<ApiSuccess/>").getDocument();

        if (!GeneralUtils.isValidString(trackingCode)) {
            LOGGER.warn(String.format("Tracking code not found for order number [%s]. Skipping Deliv cancellation.", orderNo));
            return cancelDeliveryResponse;
        }

        try {
            responseAttributeName = "CancelDelivery";
            cancelDeliveryResponse = callWebService(env, inputXML, null, "", trackingCode);

            // httpStatusCode is the inherited field describing the last call. For a 204 the root
            // gets CancelDelivery="Success" and HttpStatusCode="204"; any other status only logs a
            // warning and returns the response unchanged.
            if (httpStatusCode == 204) {
                cancelDeliveryResponse.getDocumentElement().setAttribute(responseAttributeName, "Success");
                cancelDeliveryResponse.getDocumentElement().setAttribute("HttpStatusCode", String.valueOf(httpStatusCode));
            } else {
                LOGGER.warn(String.format("Deliv returned [%d] status code when trying to cancel delivery window for OrderNo [%s] with tracking code [%s].", httpStatusCode, orderNo, trackingCode));
            }
        } catch (YFSException ex) {
            // The exception is logged, not rethrown, so the caller receives the default ApiSuccess
            // document without a Success attribute.
            LOGGER.warn(String.format("Failed to cancel delivery for OrderNo [%s] with tracking code [%s]. Response returned code [%d]", orderNo, trackingCode, httpStatusCode));
            if (LOGGER.isVerboseEnabled()) {
                LOGGER.verbose(String.format("cancelDelivery output is: %s", GeneralUtils.convertDocToString(cancelDeliveryResponse)));
            }
        }

        return cancelDeliveryResponse;
    }

    @Override
    protected Document convertResponseText(String responseText) throws IOException {
        // Boolean.valueOf yields true only for "true" in any letter case; every other value,
        // including the defaults, gives false.
        boolean convertResponseToImage = Boolean.valueOf(getProperty(CONVERT_RESPONSE_TO_IMAGE, CONVERT_RESPONSE_TO_IMAGE_DEFAULT));
        boolean encodeResponseText = Boolean.valueOf(getProperty(ENCODE_RESPONSE_TEXT, ENCODE_RESPONSE_TEXT_DEFAULT));
        // A body kept byte for byte (PRESERVE_RESPONSE_TEXT_LINE_BREAKS) is turned back into the
        // same bytes with ISO-8859-1; other text uses the platform default charset.
        Charset charset = GeneralUtils.getBooleanValue(getProperty(PRESERVE_RESPONSE_TEXT_LINE_BREAKS)) ? StandardCharsets.ISO_8859_1 : Charset.defaultCharset();
        // A null response text becomes an empty byte array, so the steps below always work on
        // bytes.
        byte[] responseBytes = (responseText != null) ? responseText.getBytes(charset) : new byte[]{};

        // Renders the first page of the PDF label as a PNG image.
        if (convertResponseToImage) {
            // try-with-resources closes the loaded PDF even if rendering or writing fails. An
            // IOException propagates out of this method.
            try (PDDocument document = PDDocument.load(responseBytes)) {
                PDFRenderer renderer = new PDFRenderer(document);
                // Page index 0 is the first page, rendered at PDFBox's default scale of 72 dpi.
                BufferedImage delivLabelImage = renderer.renderImage(0);
                ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                // FileType.PNG.name() gives "PNG", which ImageIO accepts as a format name.
                ImageIO.write(delivLabelImage, FileType.PNG.name(), outputStream);
                outputStream.flush();
                responseBytes = outputStream.toByteArray();
            }
        }

        // Without encoding, the bytes are turned back into text with the same charset.
        responseText = encodeResponseText ? Base64.getEncoder().encodeToString(responseBytes) : new String(responseBytes, charset);

        // The root element name DelivResponse must match the XPath used in
        // buildParcelDataResponse.
        Document responseDocument = YFCDocument.createDocument("DelivResponse").getDocument();
        responseDocument.getDocumentElement().setAttribute(responseAttributeName, responseText);
        return responseDocument;
    }

    /**
     * Kept as a separate protected method so a subclass can supply the carrier list without the
     * common-code API call.
     */
    protected Document getSupportedCarriers(YFSEnvironment env, String enterpriseCode) {
        return new CommonCodeAPIUtils().getSupportedCarriers(env, enterpriseCode);
    }

    /**
     * Builds a success result with fixed values: Message, Success Y and StatusCode 0. For tracking
     * code ABC123, DespatchLabelKey becomes "LABEL.ABC123.Label".
     */
    private Document buildParcelDataResponse(YFSEnvironment env, Document delivResponse, String trackingCode, String deliveryDate, String enterpriseCode) {
        Document parcelData = YFCDocument.createDocument("ParcelData").getDocument();
        Element parcelDataElement = parcelData.getDocumentElement();

        Document carriers = getSupportedCarriers(env, enterpriseCode);
        String delivCommonCode = GeneralUtils.extractAttribute(carriers, String.format("/CommonCodeList/CommonCode[@CodeShortDescription='%s']/@CodeValue", DELIV_COMMON_CODE_DESCRIPTION));

        parcelDataElement.setAttribute(AttributeNamesEnum.CarrierName.name(), delivCommonCode);
        parcelDataElement.setAttribute(AttributeNamesEnum.TrackingNo.name(), trackingCode);
        parcelDataElement.setAttribute(AttributeNamesEnum.Message.name(), "Print issued Successfully");
        parcelDataElement.setAttribute(AttributeNamesEnum.Success.name(), "Y");
        parcelDataElement.setAttribute(AttributeNamesEnum.StatusCode.name(), "0");

        parcelDataElement.setAttribute(AttributeNamesEnum.DeliveryDate.name(), deliveryDate);
        parcelDataElement.setAttribute(AttributeNamesEnum.DespatchLabelKey.name(), String.format("LABEL.%s.Label", trackingCode));
        Element despatchLabel = parcelData.createElement("DespatchLabel");
        parcelDataElement.appendChild(despatchLabel);

        // The text is whatever convertResponseText stored under Label. It is Base64 only when
        // EncodeResponseText is true, and otherwise holds the decoded bytes as text.
        String delivPdfBase64 = GeneralUtils.extractAttribute(delivResponse, "/DelivResponse/@Label");
        Text despatchLabelValue = parcelData.createTextNode(delivPdfBase64);
        despatchLabel.appendChild(despatchLabelValue);

        return parcelData;
    }
}
