/*
 * Reads files from an HTTP response body through the stream transfer and ties the response's
 * lifetime to the transfer, so closing the transfer also closes the response.
 */
package com.torrotix.codestation2.client.v1protocol;

import com.torrotix.codestation2.client.http.HttpResponse;
import com.torrotix.codestation2.client.util.Logger;

import java.io.IOException;

public class HttpResponseFileTransfer extends StreamFileTransfer {
    private final HttpResponse response;

    /**
     * If the constructor throws, the response is closed and any error from that is ignored, so a
     * failed setup does not leave it open.
     */
    public static HttpResponseFileTransfer newInstance(HttpResponse response, Logger log) throws IOException {
        boolean successful = false;
        HttpResponseFileTransfer result;
        try {
            result = new HttpResponseFileTransfer(response, log);
            successful = true;
        }
        finally {
            if (!successful) {
                try {
                    response.close();
                }
                catch (Throwable swallow) {
                }
            }
        }

        return result;
    }

    public HttpResponseFileTransfer(HttpResponse response, Logger log) throws IOException {
        super(response.getContentStream(), log);
        this.response = response;
    }

    @Override
    protected void close() {
        try {
            super.close();
        }
        finally {
            // Runs in finally, so the response is closed even when closing the content stream
            // throws.
            response.close();
        }
    }
}
