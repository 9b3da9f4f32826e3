/*
 * Output stream for one part of a StreamOfOutputStreams: each write first checks that the part is
 * open, marks it dirty, then forwards the bytes to the parent. Package code can read the two flags
 * through isDirty and isClosed.
 */
package com.torrotix.codestation2.client.cli.sos;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Handles writing a substream for a stream of output streams created
 * by StreamOfOutputStreams.
 */
class OutputSubStream extends OutputStream {

    private final StreamOfOutputStreams stream;

    /**
     * Set by close or by package code through setClosed; once it is set, every write throws
     * IOException.
     */
    private boolean closed;
    private boolean dirty;

    /**
     * Create a new output substream.
     */
    OutputSubStream(StreamOfOutputStreams stream) {

        this.stream = stream;
    }

    @Override
    public void write(int b) throws IOException {

        checkOpen();
        setDirty();
        stream.writeForSubStream(b);
    }

    @Override
    public void write(byte[] array) throws IOException {

        checkOpen();
        setDirty();
        stream.writeForSubStream(array);
    }

    @Override
    public void write(byte[] array, int offset, int length) throws IOException {

        checkOpen();
        setDirty();
        stream.writeSubStream(array, offset, length);
    }

    @Override
    public void close() throws IOException {

        setClosed();
    }

    boolean isDirty() {

        return dirty;
    }

    void setDirty() {

        dirty = true;
    }

    /**
     * Closing also marks the part dirty, so a closed part reports dirty even if nothing was
     * written to it.
     */
    void setClosed() {

        setDirty();
        closed = true;
    }

    boolean isClosed() {

        return closed;
    }

    private void checkOpen() throws IOException {

        if (closed) {
            throw new IOException("Stream closed");
        }
    }
}
