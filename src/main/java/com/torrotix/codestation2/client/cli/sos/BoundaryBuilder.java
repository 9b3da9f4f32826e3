package com.torrotix.codestation2.client.cli.sos;

import java.util.Random;

/**
 * Generates new boundaries for a microformat, based on the range of
 * characters that may appear between the 'delimiter end-lines'.
 */
class BoundaryBuilder {

    private static final byte[] boundaryBytes;

    static {

        try {

            // Letters and digits only. The reader ends a boundary at the first CR, and none of
            // these bytes is CR, LF or a dash.
            boundaryBytes =
                // Include more or less characters at your own risk!
                "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz"
                        .getBytes("US-ASCII");
        }
        catch (Exception e) {

            // US-ASCII is always available, but getBytes(String) declares a checked exception that
            // a static initializer has to wrap.
            throw new ExceptionInInitializerError(e);
        }
    }

    private final Random random;

    /**
     * Create a boundary builder that uses the supplied randomness generator.
     */
    public BoundaryBuilder(Random random) {

        if (random == null) {
            throw new NullPointerException();
        }

        this.random = random;
    }

    /**
     * Generate a new boundary using the current state of the
     * underlying randomness generator and a set of characters designed
     * to reduce the likelihood of a boundary string from actually
     * appearing within a data part.
     */
    public Boundary newBoundary() {

        ByteStringBuilder builder = new ByteStringBuilder();

        // Always the full MAX_LENGTH of 70 bytes, the longest boundary the reader accepts, each
        // drawn from 62 symbols.
        for (int i = 0; i < Boundary.MAX_LENGTH; ++i) {
            builder.append(randomByte());
        }

        return new Boundary(builder.toByteString());
    }

    private byte randomByte() {

        return boundaryBytes[random.nextInt(boundaryBytes.length)];
    }
}
