/*
 * Base class for custom APIs. It wraps the platform's local API client so subclasses can call APIs
 * and services with debug logging of input and output and uniform exception wrapping. The client
 * is obtained once per instance in the constructor and is shared by every invoke helper. The class
 * also holds the Properties that the platform passes through setProperties. It offers readers for
 * plain keys and for numbered multipart keys, and normalizeMultiPartProperties can fold those
 * numbered keys back into single comma-joined entries. createEnvironment builds a fresh
 * environment for callers that have none.
 */
package com.zenvenia.om.api;

import com.zenvenia.om.common.GeneralUtils;
import com.yantra.interop.japi.YIFApi;
import com.yantra.interop.japi.YIFClientCreationException;
import com.yantra.interop.japi.YIFClientFactory;
import com.yantra.interop.japi.YIFCustomApi;
import com.yantra.yfc.dom.YFCDocument;
import com.yantra.yfc.log.YFCLogCategory;
import com.yantra.yfs.japi.YFSEnvironment;
import com.yantra.yfs.japi.YFSException;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.stream.Collectors;

import org.w3c.dom.Document;

public abstract class AbstractCustomAPI implements YIFCustomApi{

    private static final YFCLogCategory LOG = YFCLogCategory.instance(AbstractCustomAPI.class);
    /**
     * Multipart reading stops before this index, so at most parts _1 through _19 are read.
     */
    private static final int MAX_MULTIPART_PROPERTY_KEYS = 20; 
    /**
     * Local API client obtained in the constructor; every invokeApi call goes through it.
     */
    private YIFApi api;
    /**
     * Stays null until setProperties receives a non-null value; the getProperty readers guard
     * against that.
     */
    private Properties properties = null;

    /**
     * Failure to obtain the local client is rethrown as a YFSException carrying only the cause's
     * message, so construction fails rather than leaving api null.
     */
    public AbstractCustomAPI() {
        try {
            this.api = YIFClientFactory.getInstance().getLocalApi();
        } catch (YIFClientCreationException e) {
            throw new YFSException("Exception while creating an instance of YIFApi:" + e.getLocalizedMessage());
        }
    }

    /**
     * Services run through executeFlow and ignore templateDoc. APIs run through invoke, with the
     * output template, if any, set on the environment for that API name only for the duration of
     * the call.
     */
    private Document invokeApi(YFSEnvironment env, String apiName, boolean isService, Document inputDoc,
            Document templateDoc) throws YFSException {
        LOG.beginTimer("invokeApi");
        Document outputDoc = null;
        try {
            if (LOG.isDebugEnabled()) {
                LOG.debug("Input to API/Service " + apiName + ": " + GeneralUtils.convertDocToString(inputDoc));
            }
            if (isService) {
                outputDoc = api.executeFlow(env, apiName, inputDoc);
            }
            else {
                if (templateDoc != null) {
                    env.setApiTemplate(apiName, templateDoc);
                }
                try {
                    outputDoc = api.invoke(env, apiName, inputDoc);
                } finally {
                    // Clearing in finally removes the template even when invoke throws, so later
                    // calls to the same API on this environment are not shaped by it.
                    if (templateDoc != null) {
                        env.clearApiTemplate(apiName);
                    }
                }
            }
            if (LOG.isDebugEnabled()) {
                LOG.debug("Output from API/Service " + apiName + ": " + GeneralUtils.convertDocToString(outputDoc));
            }
        }
        catch (YFSException yfse) {
            // A YFSException passes through unchanged, while any other exception is printed and
            // rewrapped with just its message, so callers only ever see YFSException.
            throw yfse;
        }
        catch (Exception e) {
            e.printStackTrace();
            throw new YFSException(e.getMessage());
        }
        finally {
            LOG.endTimer("invokeApi");
        }
        return outputDoc;
    }

    /**
     * Same flow as the Document-template overload, but it always calls an API, never a service,
     * and it names the output template by file name instead of passing a document.
     */
    private Document invokeApi(YFSEnvironment env, String apiName, Document inputDoc, String outputTemplateFileName)
            throws YFSException {
        LOG.beginTimer("invokeApi");
        Document outputDoc = null;
        try {
            if (LOG.isDebugEnabled()) {
                LOG.debug("Input to API/Service " + apiName + ": " + GeneralUtils.convertDocToString(inputDoc));
            }
            if (outputTemplateFileName != null) {
                env.setApiTemplate(apiName, outputTemplateFileName);
            }
            try {
                outputDoc = api.invoke(env, apiName, inputDoc);
            } finally {
                if (outputTemplateFileName != null) {
                    env.clearApiTemplate(apiName);
                }
            }
            if (LOG.isDebugEnabled()) {
                LOG.debug("Output from API/Service " + apiName + ": " + GeneralUtils.convertDocToString(outputDoc));
            }
        }
        catch (YFSException yfse) {
            throw yfse;
        }
        catch (Exception e) {
            e.printStackTrace();
            throw new YFSException(e.getMessage());
        }
        finally {
            LOG.endTimer("invokeApi");
        }
        return outputDoc;
    }

    /**
     * No template is applied; the flow itself decides the output.
     */
    protected Document invokeService(YFSEnvironment env, String serviceName, Document inputDocument) {
        return invokeApi(env, serviceName, true, inputDocument, (Document) null);
    }

    protected Document invokeAPI(YFSEnvironment env, String apiName, Document inputDocument) {
        return invokeApi(env, apiName, false, inputDocument, (Document) null);
    }

    protected Document invokeAPI(YFSEnvironment env, String apiName, Document inputDocument, Document outputTemplate) {
        return invokeApi(env, apiName, false, inputDocument, outputTemplate);
    }

    protected Document invokeAPI(YFSEnvironment env, String apiName, Document inputDocument,
            String outputTemplateFileName) {
        return invokeApi(env, apiName, inputDocument, outputTemplateFileName);
    }

    /**
     * A null argument is ignored and any earlier properties are kept.
     */
    public void setProperties(Properties properties) {
        if (properties != null) {
            this.properties = properties;
        }
    }

    protected Properties getProperties() {
        return properties;
    }

    public String getProperty(String propertyName) {
        String propertyValue = null;
        if (properties != null) {
            propertyValue = properties.getProperty(propertyName);
        }
        return propertyValue;
    }

    /**
     * The default is returned both when no properties were set and when the key is absent.
     */
    public String getProperty(String propertyName, String defaultValue) {
        if (properties != null) {
            String propertyValue = properties.getProperty(propertyName,defaultValue);
            return propertyValue;
        }
        return defaultValue;
    }

    // Reads propertyName_1, propertyName_2, ... until the first missing or empty value.
    public List<String> getMultipartProperty(String propertyName) {
        List<String> propertyValues = new ArrayList<String>();    
        // Example: for propertyName Email with Email_1=a, Email_2=b and no Email_3, the loop reads
        // indexes 1, 2 and 3 and returns [a, b]. A gap at _2 would hide _3 and everything after
        // it.
        for ( int index=1; index < MAX_MULTIPART_PROPERTY_KEYS; index++ ) {
            StringBuilder multipartPropertyKey = new StringBuilder (propertyName);
            multipartPropertyKey.append ("_");
            multipartPropertyKey.append (index);
            String propertyValue = properties.getProperty(multipartPropertyKey.toString());
            if ( GeneralUtils.isValidString(propertyValue)) {
                propertyValues.add(propertyValue);
            } else {
                break;
            }
        }
        return propertyValues;
    }
    
    /**
     * Returns null rather than an empty string when no part is found; parts [a, b] yield a,b.
     */
    public String getMultipartPropertyValue(String propertyName) {
        List<String> propertyValues = getMultipartProperty(propertyName);
        if ( GeneralUtils.isValidList(propertyValues) ) {
            return propertyValues.stream().map(Object::toString ).collect(Collectors.joining(","));
        }
        return null;
    }
    
    // Adds each multipart property under its prefix as a single comma-joined value.
    public void normalizeMultiPartProperties () {
        List<String> multipartPropertyKeys = new ArrayList<String> ();
        Properties props = new Properties();
        properties.keySet().forEach( propertyName -> {
            // The prefix is the text before the first underscore, so Email_1 gives Email, and a
            // key with no underscore is its own prefix.
            String propertyNamePrefix = ( (String) propertyName).split ("_")[0];
            // Prefixes already handled are skipped so each group is joined once. Prefixes with no
            // parts are not recorded and may be looked up again for later keys.
            if ( !multipartPropertyKeys.contains(propertyNamePrefix)) {
                String propertyValue = getMultipartPropertyValue(propertyNamePrefix);
                if (GeneralUtils.isValidString(propertyValue)) {
                    multipartPropertyKeys.add(propertyNamePrefix);
                    props.setProperty( propertyNamePrefix, propertyValue);
                }
            }  
        });
        // Writes happen only after the key set has been fully walked, so the Properties being
        // iterated is not changed mid-iteration. Any existing value under the prefix key is
        // overwritten.
        props.keySet().forEach(propertyKey -> {
            getProperties().setProperty((String) propertyKey, props.getProperty((String) propertyKey));
        });
    }

    
    public YFSEnvironment createEnvironment() {
        YFSEnvironment env = null;
        try {
            // The environment is built for a fixed userId and progId; any failure is logged and
            // rethrown as a YFSException.
            env = api.createEnvironment(YFCDocument.getDocumentFor("<YFSEnvironment userId='admin' progId='omsapp' />").getDocument());
        } catch (Exception e) {
                LOG.error("Create Environment failed due to "+e.getMessage(),e);
                throw new YFSException(e.getMessage());
        }
        return env;
    }
}
