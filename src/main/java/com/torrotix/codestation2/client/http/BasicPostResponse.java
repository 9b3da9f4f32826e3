/*
 * Wraps one Apache HttpClient reply to a POST, exposing its status, headers and body, and holds
 * the connection until close releases it. getContentStream wraps the entity stream in a
 * ResponseStream tied back to this response, and close shuts that stream if it is still open
 * before releasing the connection. A closed flag under synchronized methods makes close run once
 * and makes later body reads throw IllegalStateException.
 */
package com.torrotix.codestation2.client.http;

import com.torrotix.commons.util.IO;

import java.io.IOException;
import java.io.InputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.client.methods.HttpPost;

public class BasicPostResponse implements HttpResponse {

    private final HttpPost method;
    private final org.apache.http.HttpResponse response;

    private boolean closed;
    private ResponseStream bodyStream;

    protected BasicPostResponse(HttpPost method, org.apache.http.HttpResponse response) {
        this.method = method;
        this.response = response;
    }


    public String getHeader(String name) {
        String value = null;
        // Only the first header with this name is read; null when none is present.
        Header header = response.getFirstHeader(name);
        if(header != null) {
            value = header.getValue();
        }
        return value;
    }


    public String getContentType() {
        return getHeader("Content-Type");
    }


    /**
     * Not synchronized itself; the closed check and locking happen in getContentStream, whose
     * stream IO.readText then reads.
     */
    public String getContent()
        throws IOException {
        // TODO: should we assume charset is utf-8

        return IO.readText(getContentStream());
    }


    public int getCode() {
        return response.getStatusLine().getStatusCode();
    }


    public String getStatusLine() {
        return response.getStatusLine().toString();
    }


    public String getReason() {
        return response.getStatusLine().getReasonPhrase();
    }


    public synchronized InputStream getContentStream()
        throws IOException {
        if(closed) {
            throw new IllegalStateException("closed");
        }

        InputStream stream = null;

        try {
            HttpEntity entity = response.getEntity();
            if(entity != null) {
                stream = entity.getContent();
                // Each call opens the entity content again and replaces the stored wrapper.
                bodyStream = new ResponseStream(this, stream);
            }
        }
        finally {
            // True only when wrapping failed after the raw stream opened and no earlier wrapper
            // exists; then the raw stream and the response are closed.
            if((bodyStream == null) &&
               (stream != null)) {
                try {
                    IO.close(stream);
                }
                finally {
                    close();
                }
            }
        }

        return bodyStream;
    }


    public synchronized void close() {
        if(!closed) {
            closed = true;

            try {
                if((bodyStream != null) && !bodyStream.isClosed()) {
                    bodyStream.closeInternal();
                }
            }
            catch(IOException swallow) {
            }
            finally {
                // In finally, so the connection is freed even when closing the body stream throws;
                // that error is dropped.
                method.releaseConnection();
            }
        }
    }
}
