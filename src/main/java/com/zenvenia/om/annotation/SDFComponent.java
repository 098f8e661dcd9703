package com.zenvenia.om.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Class used to tie Java Method to Service Definitions according to Yantra's Extensibility Model
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface SDFComponent {
    /**
     * The array of Flow Names the JavaAPI will be applied to in the format: "ServiceName->FlowName"
     */
    String[] flows() default {""};
}
