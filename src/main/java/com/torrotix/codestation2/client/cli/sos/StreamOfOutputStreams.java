package com.torrotix.codestation2.client.cli.sos;

import java.io.IOException;
import java.io.OutputStream;
import java.security.SecureRandom;

/**
 * Writes MIME microformat where each substream becomes the body of one
 * part; StreamOfInputStreams reads it back.
 */
public class StreamOfOutputStreams {

    private static final byte[] CRLF = { 0x0d, 0x0a };
    private static final byte[] DASH_DASH = { 0x2d, 0x2d };

    private final OutputStream out;
    private final Boundary boundary;
    private OutputSubStream current;

    /**
     * Create a new stream of streams on the given output stream and
     * write the opening boundary.
     */
    public StreamOfOutputStreams(OutputStream out) throws IOException {

        this.out = out;
        this.boundary = new BoundaryBuilder(new SecureRandom()).newBoundary();
        out.write(DASH_DASH);
        boundary.write(out);
        out.write(CRLF);
        current = new OutputSubStream(this);
    }

    /**
     * Provides the current substream, or, once that was written to or
     * closed, ends it with a delimiter and provides a new one.
     */
    public OutputStream newStreamIfDirty() throws IOException {

        if (current.isDirty()) {
            current.setClosed();
            writeDelimiter();
            out.write(CRLF);
            current = new OutputSubStream(this);
        }
        return current;
    }

    /**
     * End the last substream with the closing delimiter; nothing may
     * follow it.
     */
    public void close() throws IOException {

        current.setClosed();
        writeDelimiter();
        out.write(DASH_DASH);
        out.flush();
    }

    void writeForSubStream(int b) throws IOException {

        out.write(b);
    }

    void writeForSubStream(byte[] array) throws IOException {

        out.write(array);
    }

    void writeSubStream(byte[] array, int offset, int length) throws IOException {

        out.write(array, offset, length);
    }

    private void writeDelimiter() throws IOException {

        out.write(CRLF);
        out.write(DASH_DASH);
        boundary.write(out);
    }
}
