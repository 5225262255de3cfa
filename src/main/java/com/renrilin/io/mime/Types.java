/*
 * Shared MIME type strings; MimeType implements this interface to use them unqualified. TEXT,
 * IMAGE and APPLICATION are bare major types without a subtype.
 */
package com.renrilin.io.mime;

public interface Types {
    String UNKNOWN_CONTENT = "content/unknown";
    String TEXT = "text";
    String TEXT_PLAIN = "text/plain";
    String TEXT_HTML = "text/html";
    String TEXT_HTML_UTF8 = "text/html;charset=UTF-8";
    String IMAGE = "image";
    String IMAGE_JPEG = "image/jpeg";
    String IMAGE_GIF = "image/gif";
    String IMAGE_PNG = "image/png";
    String APPLICATION = "application";
    String APPLICATION_ZIP = "application/zip";
}
