/*
 * Read-only view of a received response: status code, status line, reason, headers and a body read
 * as a string or a stream, with close for when the caller is done.
 */
package com.torrotix.codestation2.client.http;

import java.io.IOException;
import java.io.InputStream;

public interface HttpResponse {
    
    String getHeader(String headerName);

    int getCode();

    String getContentType();

    String getStatusLine();

    String getReason();

    String getContent() throws IOException;

    InputStream getContentStream() throws IOException;

    void close();

}
