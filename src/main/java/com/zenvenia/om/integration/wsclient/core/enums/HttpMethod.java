/*
 * Fixed set of HTTP verbs a web-service client request can use.
 */
package com.zenvenia.om.integration.wsclient.core.enums;

public enum HttpMethod {
	GET,
	POST,
	DELETE
}
