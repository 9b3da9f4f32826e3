/*
 * Wraps an Apache HttpEntity so that its body is written through a 64 KB buffer.
 */
package com.torrotix.codestation2.client.http;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.http.HttpEntity;
import org.apache.http.entity.HttpEntityWrapper;

class FastMultipartRequestEntity extends HttpEntityWrapper {
    public FastMultipartRequestEntity(HttpEntity wrapped) {
        super(wrapped);
    }

    @Override
    public void writeTo(OutputStream out) throws IOException {
        out = new BufferedOutputStream(out, 1024 * 64);
        super.writeTo(out);
        // The flush pushes the last partly filled buffer to the real stream, because the buffered
        // stream is never closed here.
        out.flush();
    }
}
