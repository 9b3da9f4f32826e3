package com.torrotix.codestation2.client.cli.sos;

import java.io.IOException;

/**
 * Signals that the stream has become corrupted.<br>
 * <br>
 * This might be due to mishandling of a substream reference,
 * resulting from using a stale reference from a previous substream
 * that is beyond the current substream, or a tampered stream.
 */
public class StreamCorruptedException extends IOException {

    private static final long serialVersionUID = 1;

    /**
     * -1 cannot be a real offset, because the detailed constructor rejects negative offsets.
     */
    private static final long OFFSET_UNDEFINED = -1;

    /**
     * Lies outside 0 to 255, so it marks "any byte" in an expected list without clashing with a
     * real byte.
     */
    public static final int ANY_BYTE = Integer.MAX_VALUE;
    public static final int EOF = -1;

    private final long offset;
    private final int actual;
    private final int[] expected;

    /**
     * Create an exception with the default message and undefined
     * stream offset information.
     */
    public StreamCorruptedException() {

        // Without an offset, offset(), actual() and expected() all throw, so check
        // isOffsetDefined() first.
        this.offset = OFFSET_UNDEFINED;
        this.actual = 0x00;
        this.expected = null;
    }

    /**
     * Create an exception and provide a level of detail for the
     * default message and provide undefined stream offset
     * information.
     */
    public StreamCorruptedException(String message) {

        super(message);

        this.offset = OFFSET_UNDEFINED;
        this.actual = 0x00;
        this.expected = null;
    }

    /**
     * Create an exception using the default message and providing
     * details about the stream offset where the fault occurred, the
     * byte that was the cause of the fault and the byte or bytes
     * expected in place of the actual byte.
     * @param offset the offset in the stream where the fault occurred
     * @param actual the actual byte encountered as the fault
     * @param expected the byte or set of bytes expected in place of
     * the actual byte
     */
    public StreamCorruptedException(long offset, int actual, int... expected) {

        this("Stream corrupted", offset, actual, expected);
    }

    /**
     * Create an exception from the given byte value and descriptive
     * message, and using the given stream offset, and the expected
     * byte value(s).<br>
     * <br>
     * The expected byte value(s) array may include the {@link
     * #ANY_BYTE}, {@link #EOF} values.<br>
     * <br>
     * The actual byte value may be {@link #EOF}.
     */
    public StreamCorruptedException(
            String message, long offset, int actual, int... expected) {

        super(message);

        if (offset < 0) {
            throw new IllegalArgumentException("Stream offset " + offset + " was less than 0");
        }

        if ((actual < EOF) || (actual > 0xff)) {

            throw new IllegalArgumentException(
                           "Stream actual byte " + actual + " was < " + EOF + " or > 255");
        }

        // At least one expected value is required, because getMessage reads the first one
        // unconditionally.
        if (expected.length == 0) {
            throw new IllegalArgumentException("Expected byte array was empty");
        }

        for (int b : expected) {

            // Each expected value must be -1 (EOF), 0 to 255, or ANY_BYTE.
            if ((b < EOF) || ((b != ANY_BYTE) && (b > 0xff))) {
                throw new IllegalArgumentException("Expected byte " + b + " was not a valid range");
            }
        }

        this.offset = offset;
        this.actual = actual;
        // The varargs array is stored as given, while expected() returns a copy.
        this.expected = expected;
    }

    /**
     * Test if this exception indicates the stream offset where the
     * stream corruption took place.
     */
    public boolean isOffsetDefined() {

        return offset != OFFSET_UNDEFINED;
    }

    /**
     * Return the stream offset where the stream corruption was
     * detected.
     */
    public long offset() {

        if (!isOffsetDefined()) {
            throw new IllegalStateException("Stream offset is not defined");
        }

        return offset;
    }

    /**
     * Return the unexpected (actual) byte in the stream.
     */
    public int actual() {

        if (!isOffsetDefined()) {
            throw new IllegalStateException("Stream offset is not defined");
        }

        return actual;
    }

    /**
     * Return the byte or bytes that were expected.
     */
    public int[] expected() {

        if (!isOffsetDefined()) {
            throw new IllegalStateException("Stream offset is not defined");
        }

        return expected.clone();
    }

    @Override
    public String getMessage() {

        String message = super.getMessage();

        if (isOffsetDefined()) {

            String expectedMessage = newExpectedMessage();

            if (message == null) {
                message = "Stream corrupted";
            }

            // With expected (13, ANY_BYTE), actual -1 and offset 42, this gives "Stream corrupted:
            // expected 13 or *, actual -1, at offset 42".
            message +=
                ": expected " + expectedMessage +
                ", actual " + actual + ", at offset " + offset;
        }

        return message;
    }

    private String newExpectedMessage() {

        StringBuilder builder = new StringBuilder();

        builder.append(expected[0]);

        for (int i = 1; i < expected.length; ++i) {

            builder.append(" or ");

            if (expected[i] == ANY_BYTE) {
                builder.append('*');
            }
            else {
                builder.append(expected[i]);
            }
        }

        return builder.toString();
    }
}
