package com.torrotix.codestation2.client.cli.sos;

import java.io.IOException;
import java.io.InputStream;

/**
 * Handles reading from a substream of the delimited input stream
 * managed by StreamOfInputStreams.
 */
class InputSubStream extends InputStream {

    private static final int EOF = -1;

    private final StreamOfInputStreams stream;

    private boolean closed;
    private boolean atEof;

    /**
     * Create a new input substream.
     */
    InputSubStream(StreamOfInputStreams stream) {

        this.stream = stream;
    }

    @Override
    public void close() throws IOException {

        // Drains the rest of this part so the parent is positioned at the next part once this one
        // is closed. A part the parent already closed has nothing left to drain.
        if (!atEof && !closed) {
            consumeRemainder();
        }

        setClosed();
    }

    @Override
    public int read() throws IOException {

        if (closed) {
            throw new IOException("Stream closed");
        }

        // EOF is sticky. After this part's delimiter the parent already serves the next part, so
        // further reads must not reach it.
        if (atEof) {
            return EOF;
        }

        int b = stream.readForSubStream();

        if (b == EOF) {
            setAtEof();
        }

        return b;
    }

    void setClosed() {

        closed = true;
    }

    void setAtEof() {

        atEof = true;
    }

    void consumeRemainder() throws IOException {

        if (!atEof) {

            while (stream.readForSubStream() != EOF) {
                // discard
            }

            setAtEof();
        }
    }
}
