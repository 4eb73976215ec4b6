/*
 * Response whose content is the body saved as a local file.
 */
package com.renvavan.portal.http;

import java.io.File;

public class HttpFileResult extends HttpResult<File> {
}
