package com.torrotix.codestation2.client.cli.sos;

import java.util.Arrays;

/**
 * A simple wrapper for a byte array that provides the
 * <code>equals</code> and <code>hashCode</code> methods for the
 * underlying array.
 */
final class ByteString {

    private final byte[] bytes;

    /**
     * Create a new byte string wrapping the supplied byte array.
     */
    ByteString(byte[] bytes) {

        // The array is held as given, not copied. Callers must not change it afterwards, or
        // equality and the hash code shift.
        this.bytes = bytes;
    }

    /**
     * Returns the bytes of this string as a new byte array.
     */
    public byte[] toByteArray() {

        // Cloned so callers cannot alter the content this object compares on.
        return bytes.clone();
    }

    /**
     * Returns the length of this string.
     */
    public int length() {

        return bytes.length;
    }

    /**
     * Returns the byte in this string at the specified location.
     */
    public byte byteAt(int index) {

        if ((index < 0) || (index >= bytes.length)) {
            // Uses the same exception as String, so an out-of-range index is reported as it would
            // be for text.
            throw new StringIndexOutOfBoundsException(index);
        }

        return bytes[index];
    }

    @Override
    public int hashCode() {

        return Arrays.hashCode(bytes);
    }

    @Override
    public boolean equals(Object obj) {

        if (obj == this) {
            return true;
        }

        if (obj instanceof ByteString) {
            return equals((ByteString) obj);
        }

        return false;
    }

    public boolean equals(ByteString rhs) {

        if (rhs == null) {
            return false;
        }

        return Arrays.equals(bytes, rhs.bytes);
    }

    @Override
    public String toString() {

        // Decimal byte values, e.g. bytes 'A','B' give "[65, 66]".
        return Arrays.toString(bytes);
    }
}
