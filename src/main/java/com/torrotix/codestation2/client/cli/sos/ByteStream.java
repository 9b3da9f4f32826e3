package com.torrotix.codestation2.client.cli.sos;

import java.io.IOException;
import java.io.InputStream;

import org.apache.log4j.Logger;

/**
 * Provides a stream of bytes that supports a push-back of at most one
 * byte, and tracks the byte offset in the stream.
 */
class ByteStream {

    private static final Logger log = Logger.getLogger(ByteStream.class);

    /**
     * Marks an empty push-back slot. unread only accepts -1 to 255, so this value never collides
     * with a stored byte.
     */
    private static final int NO_BYTE = Integer.MAX_VALUE;

    private final InputStream source;
    private long offset;
    private int previous = NO_BYTE;

    /**
     * Wrap an input stream with a byte stream.
     */
    public ByteStream(InputStream source) {

        if (source == null) {
            throw new NullPointerException();
        }

        this.source = source;
    }

    /**
     * Close the underlying stream.
     */
    public void close() throws IOException {

        source.close();
    }

    /**
     * Read the next byte from the stream. If this method returns a
     * value less than <code>0</code> or greater than <code>255</code>,
     * this will be taken as indicating an end of the input stream
     * (<code>-1</code> is recommended to limit surprise).
     */
    public int read() throws IOException {

        final int b;

        if (previous != NO_BYTE) {
            b = previous;
            previous = NO_BYTE;
        }
        else {

            b = source.read();
        }

        // EOF reads are counted too, so the offset keeps rising while the source stays at end of
        // input.
        ++offset;

        if (log.isTraceEnabled()) {
            log.trace("Read <" + b + ", " + offset + ">");
        }

        return b;
    }

    /**
     * Unread the given byte.
     */
    public void unread(int b) {

        // There is only one slot. A second unread before the next read would lose a byte, so it is
        // refused.
        if (previous != NO_BYTE) {
            throw new IllegalStateException("Already have unread byte: " + previous);
        }

        // -1 is accepted so that an EOF can be pushed back and seen again.
        if (b < -1 || b > 255) {
            throw new IllegalArgumentException("Invalid byte: " + b);
        }

        previous = b;
        // The offset moves back so that re-reading the byte counts it only once.
        --offset;

        if (log.isTraceEnabled()) {
            log.trace("Unread <" + b + ", " + (offset + 1) + ">");
        }
    }

    /**
     * Provides how many bytes have been read so far.
     */
    public long offset() {

        return offset;
    }
}
