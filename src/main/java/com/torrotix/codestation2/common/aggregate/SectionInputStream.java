/*
 * Exposes exactly length bytes of an underlying stream as a separate stream. It reports end of
 * stream once that many bytes have been read, and throws if the underlying stream ends first.
 * close reads and discards the rest of the section, which leaves the underlying stream just past
 * it, but it never closes the underlying stream.
 */
package com.torrotix.codestation2.common.aggregate;

import java.io.IOException;
import java.io.InputStream;

class SectionInputStream
extends InputStream {
    int type;
    InputStream in;
    long length;
    long remaining;

    SectionInputStream(int type, InputStream in, long length) {
        this.type = type;
        this.in = in;
        this.length = length;
        this.remaining = length;
    }

    public int getType() {
        return type;
    }
    public long getLength() {
        return length;
    }
    public long getRemaining() {
        return remaining;
    }
    public boolean isOpen() {
        return in != null;
    }

    public int read()
    throws IOException {
        if (in == null) {
            throw new IOException("stream closed");
        }
        if (remaining <= 0) {
            return -1;
        }
        int b = in.read();
        if (b != -1) {
            -- remaining;
        }
        // Running out of data before the section length is used up means the section is cut short,
        // not at its normal end.
        if (b == -1 && remaining > 0) {
            throw new IOException("stream truncated");
        }
        return b;
    }
    public int read(byte[] b)
    throws IOException {
        return read(b, 0, b.length);
    }
    public int read(byte[] b, int off, int len)
    throws IOException {
        if (in == null) {
            throw new IOException("stream closed");
        }
        if (remaining <= 0) {
            return -1;
        }
        // Never asks for more than the section has left: with length 10 and 7 already read, a
        // 4096-byte request becomes 3. The cast cannot overflow because the result is at most len.
        len = (int)Math.min(remaining, len);
        int n = in.read(b, off, len);
        if (n != -1) {
            remaining -= n;
        }
        if (n == -1 && remaining > 0) {
            throw new IOException("stream truncated");
        }
        return n;
    }

    public void close()
    throws IOException {
        // If draining hits a truncated section, the exception propagates and in stays set, so the
        // stream still reports itself open.
        if (in != null) {
            // drain the rest of the section
            byte[] buf = new byte[4096];
            while (read(buf) != -1);
            in = null;
            remaining = 0;
        }
    }
}
