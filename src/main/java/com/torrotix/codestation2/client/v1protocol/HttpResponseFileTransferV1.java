/*
 * Reads a V1 file transfer from an HTTP response body and closes the whole response when the
 * transfer closes.
 */
package com.torrotix.codestation2.client.v1protocol;

import com.torrotix.codestation2.client.http.HttpResponse;

import java.io.IOException;

public class HttpResponseFileTransferV1 extends StreamFileTransferV1 {
    private final HttpResponse response;

    public HttpResponseFileTransferV1(HttpResponse response) throws IOException {
        super(response.getContentStream());

        this.response = response;
    }

    @Override
    protected void close() {
        // The finally releases the response even if closing the stream throws.
        try {
            super.close();
        }
        finally {
            this.response.close();
        }
    }
}
