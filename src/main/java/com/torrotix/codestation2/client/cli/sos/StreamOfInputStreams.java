/*
 * Splits one input stream into parts separated by boundary lines and exposes each part's body as
 * an InputSubStream. The constructor reads the opening '--' boundary CR LF line, sizes a
 * read-ahead buffer from it and opens the first substream. Every later byte a substream reads
 * passes through readForSubStream and a state machine. Bytes that could start a delimiter are held
 * back until they either complete one and are dropped, or fail to match and are returned as data.
 * A CR LF after a boundary starts the next substream, while '--' ends all parts and closes the
 * source.
 */
package com.torrotix.codestation2.client.cli.sos;

import java.io.IOException;
import java.io.InputStream;

import org.apache.log4j.Logger;

/**
 * Reads MIME microformat where the bodies from the mixed parts are
 * interpreted as substreams.
 */
public class StreamOfInputStreams {

    private static final Logger log = Logger.getLogger(StreamOfInputStreams.class);
    private static final int CR = 0x0d;
    private static final int LF = 0x0a;
    private static final int DASH = 0x2d;
    private static final int EOF = -1;
    /**
     * Length of the CR LF '-' '-' run that comes before the boundary bytes in every delimiter
     * after the first.
     */
    private static final int DELIMITER_PREFIX_LENGTH = 4;

    /**
     * Each DATA_* state names how much of CR LF '-' '-' boundary has matched so far, and the
     * BOUNDARY states follow a full match; transition refuses to leave END or ERROR.
     */
    private static enum State {
        START, DATA, DATA_CR, DATA_CRLF, DATA_CRLF_DASH, DATA_CRLF_DASH_DASH, BOUNDARY, BOUNDARY_CR,
        BOUNDARY_DASH, END, ERROR
    }

    private final ByteStream source;
    private final ByteString boundary;
    private final ReadAheadBuffer buffer;

    private State state = State.START;
    /**
     * Count of boundary bytes matched while in DATA_CRLF_DASH_DASH; it is reset to 0 on a full
     * match or a mismatch.
     */
    private int boundaryIndex;
    /**
     * Replaced at each part delimiter and set to null once all parts end, so current can return
     * null.
     */
    private InputSubStream currentStream;

    /**
     * Create a new stream of streams from the given input stream.
     */
    public StreamOfInputStreams(InputStream source) throws IOException {

        this.source = new ByteStream(source);
        this.boundary = readOpenBoundary();
        // At most the buffer holds CR, LF, two dashes and all but the last boundary byte, because
        // the last byte discards the buffer instead of being held; for a 3-byte boundary that is 4
        // + 3 - 1 = 6.
        this.buffer = new ReadAheadBuffer(boundary.length() + DELIMITER_PREFIX_LENGTH - 1);

        startFirstStream();
    }

    /**
     * Provides a reference to the current available input substream.
     * This stream is only valid for the current delimited section of
     * the multipart stream. Once the current substream returns a
     * value of end of file (EOF: -1), no more bytes will be available
     * from the stream for that substream.
     */
    public InputStream current() {

        return currentStream;
    }

    /**
     * Close the underlying stream.
     */
    public void close() throws IOException {

        try {

            // ERROR cannot be left, so only a stream that is not broken moves to END; END to END
            // is a no-op, which lets close run again after the closing delimiter.
            if (state() != State.ERROR) {
                transition(State.END);
            }

            closeCurrentStream();
            endAllStreams();
        }
        finally {
            source.close();
        }
    }

    // must only be called by the InputSubStream (to have the correct
    // link between the sub-stream and the parent to know which part
    // we're working with)
    int readForSubStream() throws IOException {

        boolean successful = false;
        try {
            int b = readViaStateMachine();
            successful = true;
            return b;
        }
        finally {
            // Any exception from the state machine, including stream corruption, puts the stream
            // in ERROR and closes the source before the exception propagates.
            if (!successful) {
                sourceBroken();
            }
            // else: returned normally: nothing really to do here 
        }
    }

    private int readViaStateMachine() throws IOException {

        // Bytes held from a failed delimiter match are returned first, one per call, before any
        // new byte is read from the source.
        if (flushingBuffer()) {
            return unbuffer();
        }

        for (;;) {

            int b = read();

            switch (state()) {

            case DATA:

                switch (b) {
                // streamCorrupted always throws, so control never falls into the CR case; an EOF
                // inside a part means the input ends without a closing delimiter.
                case EOF: streamCorrupted(EOF, CR, StreamCorruptedException.ANY_BYTE);

                case CR:

                    buffer(b);
                    transition(State.DATA_CR);

                    continue;

                default:

                    transition(State.DATA);
                    return b;
                }

            case DATA_CR:

                switch (b) {

                case LF:

                    buffer(b);
                    transition(State.DATA_CRLF);

                    continue;

                default:

                    // The mismatching byte is pushed back so DATA examines it again, where a CR
                    // can start a fresh match. For input CR 'x', this call returns the held CR and
                    // a later call returns 'x'.
                    unread(b);
                    transition(State.DATA);

                    return flushBuffer();
                }

            case DATA_CRLF:

                switch (b) {

                case DASH:

                    buffer(b);
                    transition(State.DATA_CRLF_DASH);

                    continue;

                default:

                    unread(b);
                    transition(State.DATA);

                    return flushBuffer();
                }

            case DATA_CRLF_DASH:

                switch (b) {

                case DASH:

                    buffer(b);
                    transition(State.DATA_CRLF_DASH_DASH);

                    continue;

                default:

                    unread(b);
                    transition(State.DATA);

                    return flushBuffer();
                }

            case DATA_CRLF_DASH_DASH:

                if (b == boundary.byteAt(boundaryIndex)) {

                    ++boundaryIndex;

                    if (boundaryIndex == boundary.length()) {

                        boundaryIndex = 0;
                        // The whole delimiter matched, so the held CR LF, dashes and boundary
                        // prefix are dropped instead of being returned as data.
                        discardBuffer();

                        transition(State.BOUNDARY);
                    }
                    else {

                        // The last boundary byte is never buffered, which keeps the held bytes
                        // within the capacity set in the constructor.
                        buffer(b);
                        transition(State.DATA_CRLF_DASH_DASH);
                    }
                }
                else {

                    boundaryIndex = 0;

                    unread(b);
                    transition(State.DATA);

                    return flushBuffer();
                }

                break;

            case BOUNDARY:

                switch (b) {

                // Only CR LF (next part) or '--' (end of all parts) may follow a boundary; any
                // other byte is reported as corruption.
                case CR:

                    transition(State.BOUNDARY_CR);
                    break;

                case DASH:

                    transition(State.BOUNDARY_DASH);
                    break;

                default:

                    streamCorrupted(b, CR, DASH);
                }

                break;

            case BOUNDARY_CR:

                switch (b) {

                case LF:

                    // The new substream exists before EOF is returned, so the old substream that
                    // made this call sees its end while current already gives the next part.
                    startNextStream();
                    transition(State.DATA);

                    if (log.isDebugEnabled()) {
                        log.debug("End of stream, starting new stream");
                    }

                    return EOF;

                default:

                    streamCorrupted(b, LF);
                    break;
                }

                break;

            case BOUNDARY_DASH:

                switch (b) {

                case DASH:

                    endAllStreams();

                    // After the closing '--' the input must end at once; any further byte is
                    // reported as corruption.
                    readEof();

                    transition(State.END);

                    // The state is already END, so the transition inside close is a no-op; with
                    // currentStream cleared, close only closes the source.
                    close();

                    if (log.isDebugEnabled()) {
                        log.debug("End of stream, end of stream of streams");
                    }

                    return EOF;

                default:

                    streamCorrupted(b, DASH);
                }

                break;

            default:

                throw new IllegalStateException("Invalid stream state: " + state());
            }
        }
    }

    private void endAllStreams() {

        currentStream = null;
    }

    private void closeCurrentStream() {

        InputSubStream stream = currentStream;

        if (stream != null) {
            stream.setClosed();
        }
    }

    private void startFirstStream() {

        startNextStream();
    }

    private void startNextStream() {

        currentStream = new InputSubStream(this);
    }

    private int flushBuffer() {

        if (log.isTraceEnabled()) {
            log.trace("Flushing read ahead buffer");
        }

        return unbuffer();
    }

    private boolean flushingBuffer() {

        return !buffer.isEmpty();
    }

    private void discardBuffer() {

        buffer.discard();
    }

    private void buffer(int b) {

        buffer.buffer(b);
    }

    private int unbuffer() {

        return buffer.unbuffer();
    }

    /**
     * Best-effort shutdown after a failed read; the close error is dropped so the caller sees the
     * original exception.
     */
    private void sourceBroken() {
        transition(State.ERROR);
        if (log.isDebugEnabled()) {
            log.debug("Stream is broken");
        }
        try {
            close();
        }
        catch (IOException swallow) {
            // don't care: already in error trying best-effort close
        }
    }

    private void streamCorrupted(String message) throws StreamCorruptedException {

        if (log.isDebugEnabled()) {
            log.debug("Stream corruption detected");
        }

        throw new StreamCorruptedException(message);
    }

    private void streamCorrupted(int actual, int... expected) throws StreamCorruptedException {

        if (log.isDebugEnabled()) {
            log.debug("Stream corruption detected");
        }

        // The offset includes the offending byte, because ByteStream.read has already counted it.
        throw new StreamCorruptedException(source.offset(), actual, expected);
    }

    private int read() throws IOException {

        return source.read();
    }

    private void unread(int b) {

        source.unread(b);
    }

    /**
     * Consumes '--', the boundary and CR LF, then moves to DATA; it runs before the buffer is
     * created because the buffer size depends on the boundary length.
     */
    private ByteString readOpenBoundary() throws IOException {

        if (state() != State.START) {
            throw new IllegalStateException("Can't read initial boundary outside START state");
        }

        readByte('-');
        readByte('-');

        ByteString boundary = readBoundary();

        readByte(CR);
        readByte(LF);

        if (log.isDebugEnabled()) {
            log.debug("Read initial boundary");
        }

        if (log.isTraceEnabled()) {
            log.trace("Boundary: " + boundary);
        }

        transition(State.DATA);

        if (log.isDebugEnabled()) {
            log.debug("Started first stream");
        }

        return boundary;
    }

    private ByteString readBoundary() throws IOException {

        ByteStringBuilder builder = new ByteStringBuilder();

        int b, count = 0;

        while ((b = read()) != CR) {

            // A boundary may hold 1 to Boundary.MAX_LENGTH bytes, so a 71st byte before the CR
            // fails.
            if (++count > Boundary.MAX_LENGTH) {
                streamCorrupted("Boundary too long");
            }

            builder.append((byte) b);
        }

        // The terminating CR is pushed back so readOpenBoundary can check it together with the LF.
        unread(b);

        if (count < 1) {
            streamCorrupted("Boundary too short");
        }

        return builder.toByteString();
    }

    private void readEof() throws IOException {

        int actual = read();

        if (actual != EOF) {
            streamCorrupted(actual, EOF);
        }
    }

    private void readByte(int expected) throws IOException {

        if ((expected < 0) || (expected > 0xff)) {
            throw new IllegalArgumentException("Invalid byte: " + expected);
        }

        int actual = read();

        if (actual != expected) {
            streamCorrupted(actual, expected);
        }
    }

    private void transition(State newState) {

        // Moving to the current state is always allowed, even from END or ERROR; only real changes
        // are checked.
        if (newState != state()) {

            if (state() == State.ERROR) {
                throw new IllegalStateException("Can't transition out of ERROR state");
            }

            if (state() == State.END) {
                throw new IllegalStateException("Can't transition out of END state");
            }

            if (newState == State.START) {
                throw new IllegalStateException("Can't transition to START state");
            }

            if (log.isTraceEnabled()) {
                log.trace("Transition " + state() + " -> " + newState);
            }

            state = newState;
        }
    }

    private State state() {

        return state;
    }

}
