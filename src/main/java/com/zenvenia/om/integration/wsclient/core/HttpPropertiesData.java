/*
 * Holds one Properties object per thread through a ThreadLocal and reads the CMS user name,
 * password and key from it. A caller stores the properties with setProperties, and later code on
 * the same thread reads them through the static getters. Each getter returns null if nothing was
 * set for the thread.
 */
package com.zenvenia.om.integration.wsclient.core;

import java.util.Properties;

/**
 * Represents the class that would hold custom properties for a particular thread.
 */
public class HttpPropertiesData {
    private static ThreadLocal<Properties> PROPERTIES = new ThreadLocal<>();
    public static final String CMS_USER_NAME = "CMS_USER_NAME";
    public static final String CMS_PASSWORD = "CMS_PASSWORD";
    public static final String CMS_KEY = "CMS_KEY";

    public static void setProperties(Properties properties) {
        // The value stays with the thread until reset, so pooled threads keep it for later work
        // unless reset is called.
        PROPERTIES.set(properties);
    }

    public static void reset() {
        // Should follow each setProperties on a pooled thread so later work on it sees nothing.
        PROPERTIES.remove();
    }

    public static String getCMSUserName() {
        return getProperty(CMS_USER_NAME);
    }

    public static String getCMSPassword() {
        return getProperty(CMS_PASSWORD);
    }

    public static String getCMSKey() {
        return getProperty(CMS_KEY);
    }

    private static String getProperty(String propertyName) {
        String propertyValue = null;
        if (PROPERTIES.get() != null) {
            propertyValue = PROPERTIES.get().getProperty(propertyName);
        }
        return propertyValue;
    }

    /**
     * Unlike the Properties default lookup, this returns null rather than defaultValue when no
     * Properties object is set for the thread.
     */
    private static String getProperty(String propertyName, String defaultValue) {
        String propertyValue = null;
        if (PROPERTIES.get() != null) {
            propertyValue = PROPERTIES.get().getProperty(propertyName, defaultValue);
        }
        return propertyValue;
    }

}
