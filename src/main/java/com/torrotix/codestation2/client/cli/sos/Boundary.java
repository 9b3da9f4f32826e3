package com.torrotix.codestation2.client.cli.sos;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Holds a part boundary for a micro format.
 */
final class Boundary {

    /**
     * Maximum length a boundary may be.
     */
    public static final int MAX_LENGTH = 70;

    /**
     * Compared by content, so two boundaries with the same bytes are equal and hash alike.
     */
    private final ByteString boundary;

    /**
     * Create a new boundary using the given string of bytes.
     */
    Boundary(ByteString boundary) {

        this.boundary = boundary;
    }

    /**
     * Write this boundary to the given output stream.
     */
    public void write(OutputStream out) throws IOException {

        out.write(boundary.toByteArray());
    }

    @Override
    public boolean equals(Object obj) {

        if (obj instanceof Boundary) {
            return equals((Boundary) obj);
        }

        return false;
    }

    public boolean equals(Boundary rhs) {

        if (rhs == null) {
            return false;
        }

        return boundary.equals(rhs.boundary);
    }

    @Override
    public int hashCode() {

        return boundary.hashCode();
    }

    /**
     * Gives decimal byte values in array form, such as [65, 66], not the boundary as text.
     */
    @Override
    public String toString() {

        return boundary.toString();
    }
}
