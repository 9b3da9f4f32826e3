package com.torrotix.codestation2.client.cli.sos;

import java.nio.ByteBuffer;

import org.apache.log4j.Logger;

/**
 * Provides a small read-ahead buffer in a stream of input bytes. The
 * buffer cannot itself contain any EOF markers (such as integer bytes
 * less than zero or greater than 255).
 */
class ReadAheadBuffer {

    private static final Logger log = Logger.getLogger(ReadAheadBuffer.class);

    /**
     * The buffer fills fully, then drains fully. Once reading back starts, no byte can be added or
     * discarded until it is empty again.
     */
    private static enum State {
        BUFFERING, UNBUFFERING
    }

    private final ByteBuffer buffer;
    private State state = State.BUFFERING;

    /**
     * Create a new buffer with room for capacity bytes.
     */
    public ReadAheadBuffer(int capacity) {

        buffer = ByteBuffer.allocate(capacity);
    }

    /**
     * Buffer the given byte.
     */
    public void buffer(int b) {

        // EOF and other out-of-range values are refused, so every stored byte reads back as 0 to
        // 255.
        if (b < 0 || b > 255) {
            throw new IllegalArgumentException("Invalid byte: " + b);
        }

        if (state == State.UNBUFFERING) {
            throw new IllegalStateException("Can't buffer while unbuffering");
        }

        // Throws BufferOverflowException once capacity is reached. The caller sizes capacity to
        // its longest held-back sequence.
        buffer.put((byte) b);

        if (log.isTraceEnabled()) {
            log.trace("Buffered " + b + ", position " + position() + ", remaining " + remaining());
        }
    }

    /**
     * Test if there are any more unbuffered bytes to read.
     */
    public boolean isEmpty() {

        if (state == State.BUFFERING) {
            return position() == 0;
        }

        return !buffer.hasRemaining();
    }

    /**
     * Unbuffer the next byte.
     */
    public int unbuffer() {

        if (state == State.BUFFERING) {
            buffer.flip();
            state = State.UNBUFFERING;

            if (log.isTraceEnabled()) {
                log.trace("Switched to unbuffer mode, position " + position() + ", remaining "
                        + remaining());
            }
        }

        // Masked so negative Java bytes come back as 128 to 255.
        int b = buffer.get() & 0xff;

        if (log.isTraceEnabled()) {
            log.trace("Unbuffered " + b + ", position " + position() + ", remaining "
                    + remaining());
        }

        // Returning to buffering after the last byte lets the next partial delimiter be held back.
        if (isEmpty()) {

            buffer.clear();
            state = State.BUFFERING;

            if (log.isTraceEnabled()) {
                log.trace("Buffer emptied, reset to buffer mode");
            }
        }

        return b;
    }

    /**
     * Discard the current buffer and return to buffering mode.
     */
    public void discard() {

        if (state == State.UNBUFFERING) {
            throw new IllegalStateException("Can't discard while unbuffering");
        }

        buffer.clear();
        state = State.BUFFERING;

        if (log.isTraceEnabled()) {
            log.trace("Discarded buffer");
        }
    }

    private int remaining() {

        return buffer.remaining();
    }

    private int position() {

        return buffer.position();
    }

}
