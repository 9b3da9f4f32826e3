/*
 * Wraps an HttpResponse and forwards every call to it, adding only a reader for the version the
 * server reports in the Codestation-Protocol-Version header. The content type is read through
 * getHeader, not through the delegate's getContentType.
 */
package com.torrotix.codestation2.client.http;

import java.io.IOException;
import java.io.InputStream;

public class CodestationResponse implements HttpResponse {
    private final HttpResponse delegate;
    
    public CodestationResponse(HttpResponse delegate) {
        this.delegate = delegate;
    }

    public void close() {
        delegate.close();
    }

    public String getContentType() {
        return getHeader("Content-Type");
    }
    
    public String getContent() throws IOException {
        return delegate.getContent();
    }
    
    public InputStream getContentStream() throws IOException {
        return delegate.getContentStream();
    }
    
    public int getCode() {
        return delegate.getCode();
    }

    public String getHeader(String name) {
        return delegate.getHeader(name);
    }

    public String getReason() {
        return delegate.getReason();
    }

    public String getStatusLine() {
        return delegate.getStatusLine();
    }

    public int getProtocolVersion() {
        // Returns 0 when the header is absent or is not a decimal int: "2" gives 2, but "2.0" or
        // "abc" give 0, so a missing version and an unparsable one look the same.
        int version = 0;
        String versionStr = getHeader("Codestation-Protocol-Version");
        if (versionStr != null) {
            try {
                version = Integer.parseInt(versionStr);
            }
            catch (NumberFormatException swallow) {
            }
        }
        return version;
    }
}
