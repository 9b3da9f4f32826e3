package com.torrotix.codestation2.client.transfer;

import com.torrotix.codestation2.client.http.HttpResponse;
import com.torrotix.codestation2.common.ArtifactFilterSpecifier;

import java.io.IOException;

/**
 * Transfers files from an HTTP response.
 */
public class HttpResponseFileTransfer
extends StreamFileTransfer {
    private final HttpResponse response;

    /**
     * Create an instance.
     * @param response The response whose content is transferred.
     * @param filter Filter spec to describe which files to include.
     * @throws IOException If the content stream cannot be obtained.
     */
    public HttpResponseFileTransfer(HttpResponse response, ArtifactFilterSpecifier filter)
    throws IOException {
        // The content stream is requested before the field is set, so if this throws there is no
        // response held to close.
        super(response.getContentStream(), filter);
        this.response = response;
    }

    @Override
    protected void close() {
        // The response is closed even if closing the stream throws.
        try {
            super.close();
        }
        finally {
            response.close();
        }
    }
}
