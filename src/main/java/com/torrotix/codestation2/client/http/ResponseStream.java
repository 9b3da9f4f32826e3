/*
 * Input stream over a response body that also closes the owning HttpResponse when the stream is
 * closed.
 */
package com.torrotix.codestation2.client.http;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

class ResponseStream extends FilterInputStream {
    /*
     * Fields
     */
    private final HttpResponse response;
    private boolean closed;

    ResponseStream(HttpResponse response, InputStream stream) {
        super(stream);

        this.response = response;
    }

    @Override
    public synchronized void close() throws IOException {
        // The closed flag makes repeat closes do nothing. The finally still closes the underlying
        // stream and sets the flag even when closing the response throws.
        if (!closed) {
            try {
                response.close();
            }
            finally {
                closeInternal();
            }
        }
    }

    synchronized void closeInternal() throws IOException {
        closed = true;
        super.close();
    }

    synchronized boolean isClosed() {
        return closed;
    }
}
