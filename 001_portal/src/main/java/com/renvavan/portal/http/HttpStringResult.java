/*
 * Response whose content is the body read as a string.
 */
package com.renvavan.portal.http;

public class HttpStringResult extends HttpResult<String> {
}
