/*
 * Auto-resolves open exceptions raised against an order. resolveAlertsForOrder reads the order key
 * from the input at an XPath given in properties and fetches the order's active exceptions. It
 * then filters them with shouldResolveAlert against the configured exception type and queue ids.
 * For each match it queues a resolveException call, plus an assignException call when the input
 * names a resolver user, and sends all queued calls in one multiApi invocation. Values are
 * XML-escaped before being formatted into the single-quoted template attributes.
 */
package com.zenvenia.om.api;

import com.zenvenia.om.annotation.SDFComponent;
import com.zenvenia.om.common.GeneralUtils;
import com.zenvenia.om.common.MultiAPIBuilder;
import com.zenvenia.om.common.enums.AttributeNamesEnum;
import com.zenvenia.om.common.enums.CallAPIEnum;
import com.yantra.yfc.log.YFCLogCategory;
import com.yantra.yfs.japi.YFSEnvironment;

import java.util.Arrays;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * AlertUtils cutom java API class 
 */
public class AlertUtils  extends AbstractCustomAPI{
    private static final YFCLogCategory LOGGER = YFCLogCategory.instance(AlertUtils.class);
    /**
     * Requests only active exceptions for one order key.
     */
    private static final String GET_EXCEPTION_LIST_FOR_ORDER_INPUT = "<Inbox><Order ActiveFlag='Y' OrderHeaderKey='%s'/></Inbox>";
    private static final String RESOLVE_EXCEPTION_INPUT_TEMPLATE = "<ResolutionDetails AutoResolvedFlag='Y' ResolvedBy='%s'><Inbox InboxKey='%s' OrderHeaderKey='%s'/></ResolutionDetails>";
    private static final String ASSIGN_EXCEPTION_INPUT_TEMPLATE = "<AssignmentDetails AssignToUserId='%s'><Inbox InboxKey='%s' OrderHeaderKey='%s'/></AssignmentDetails>"; 
    /**
     * Names the property that holds the XPath used to find the order key in the input.
     */
    private static final String ORDER_HEADER_KEY_XPATH_PARAMETER = "OrderHeaderKeyXPath";
    private static final String EXCEPTION_TYPE_PARAMETER = "ExceptionType";
    private static final String QUEUE_IDS_PARAMETER = "QueueIDs";

    
    
    /**
     * Resolve alerts for the requested order
     * @param env - YFS environment
     * @param orderHoldType - document representing OrderHoldType
     * @return returns original orderHoldType document
     */
    @SDFComponent(flows= "BRB_ORDER_TAKING->ResolveForeignAddressAlertsForOrder")
    public Document resolveAlertsForOrder( YFSEnvironment env, Document orderHoldType) {
        String orderHeaderKey = GeneralUtils.extractAttribute(orderHoldType, getProperty (ORDER_HEADER_KEY_XPATH_PARAMETER));
        if ( LOGGER.isVerboseEnabled()) {
            LOGGER.verbose("Input to resolveAlertsForOrder is" + GeneralUtils.convertDocToString(orderHoldType));
        }
        // With no order key nothing is fetched and the input is returned unchanged.
        if (GeneralUtils.isValidString (orderHeaderKey)) {
            Document getExceptionListFOrOrderInput = GeneralUtils.convertToDocument (String.format (GET_EXCEPTION_LIST_FOR_ORDER_INPUT, escapeAttribute(orderHeaderKey)));
            Document exceptionList = invokeAPI(env, CallAPIEnum.getExceptionListForOrder.name(),getExceptionListFOrOrderInput);
            NodeList exceptions = GeneralUtils.extractNodes(exceptionList, "/InboxList/Inbox");
            if (GeneralUtils.isValidNodeList(exceptions)) {
                MultiAPIBuilder builder = new MultiAPIBuilder();
                for (int i = 0; i < exceptions.getLength(); i++) {
                    Element exception = (Element) exceptions.item(i);
                    if ( shouldResolveAlert (exception ) )  {
                        String  inboxKey = exception.getAttribute (AttributeNamesEnum.InboxKey.name ());
                        // The resolver is read from a fixed path on OrderHoldType, not from the
                        // configurable XPath.
                        String userId =  GeneralUtils.extractAttribute(orderHoldType, "/OrderHoldType/@ResolverUserId");
                        // A resolve call is queued for every match. An assignment is added only
                        // when a resolver user is present, and both calls target the same inbox
                        // entry.
                        builder.appendAPICall(CallAPIEnum.resolveException.name(),String.format( RESOLVE_EXCEPTION_INPUT_TEMPLATE, escapeAttribute(userId), escapeAttribute(inboxKey), escapeAttribute(orderHeaderKey)));
                        if ( GeneralUtils.isValidString (userId)) {
                            builder.appendAPICall(CallAPIEnum.assignException.name(),String.format( ASSIGN_EXCEPTION_INPUT_TEMPLATE,escapeAttribute(userId), escapeAttribute(inboxKey), escapeAttribute(orderHeaderKey) ));
                        }
                    }
                }
                
                // Skips the multiApi call when no exception matched, so an empty batch is never
                // sent.
                if ( builder.hasAPICalls()) {
                    invokeAPI(env, CallAPIEnum.multiApi.name(),builder.getInputDocument());
                }
            }
        }
        return orderHoldType;
    }

    /**
     * The values go into single-quoted attributes of the templates. Escaping keeps quotes and
     * ampersands from breaking the XML, so "A&B" becomes "A&amp;B". Null passes through, and
     * String.format then writes "null".
     */
    private static String escapeAttribute(String value) {
        if (value == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(value.length());
        for (char c : value.toCharArray()) {
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '\'': sb.append("&apos;"); break;
                case '"': sb.append("&quot;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Example: with ExceptionType set to T and QueueIDs set to Q1,Q2, an exception of type X in
     * queue Q2 matches through the queue list. An exception with neither attribute matches by the
     * last rule.
     */
    private boolean shouldResolveAlert(Element exception) {
        String exceptionTypeFromConfig = getProperty(EXCEPTION_TYPE_PARAMETER);
        String queueIdsFromConfig = getProperty(QUEUE_IDS_PARAMETER,"");
        String exceptionType = exception.getAttribute(AttributeNamesEnum.ExceptionType.name ());
        String queueId = exception.getAttribute(AttributeNamesEnum.QueueId.name ());
        // When QueueIDs is unset, the empty default splits into a single empty entry, so any
        // exception without a QueueId matches through the list.
        List<String> allowedQueueIDsList = Arrays.asList(queueIdsFromConfig.split (","));
        return ( exceptionTypeFromConfig.equals (exceptionType) || 
                 allowedQueueIDsList.contains (queueId) ||
                 (!GeneralUtils.isValidString (exceptionType) && !GeneralUtils.isValidString (queueId))
               );
    }
    
    
    

}
