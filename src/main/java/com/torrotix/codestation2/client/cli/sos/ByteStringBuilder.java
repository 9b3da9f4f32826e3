package com.torrotix.codestation2.client.cli.sos;

/**
 * Provides a way to append bytes and convert the bytes into a byte
 * string.
 */
final class ByteStringBuilder {

    private byte[] bytes;
    private int length = 0;

    /**
     * Create a new empty byte string builder.
     */
    public ByteStringBuilder() {

        // Grows by doubling: a 70-byte boundary takes capacity from 16 to 32, 64 and then 128.
        bytes = new byte[16];
    }

    /**
     * Append a byte to the current state of this byte string builder.
     */
    public void append(byte b) {

        if (length >= bytes.length) {
            resize();
        }

        bytes[length++] = b;
    }

    /**
     * Return a byte string wrapping a copy of the appended bytes.
     */
    public ByteString toByteString() {

        return new ByteString(toArray());
    }

    /**
     * Return a copy of the appended bytes as an array.
     */
    public byte[] toArray() {

        // Trimmed to the appended length. The builder keeps its own array, so later appends do not
        // affect the result.
        byte[] newBytes = new byte[length];
        System.arraycopy(bytes, 0, newBytes, 0, length);
        return newBytes;
    }

    private void resize() {

        int newLength = bytes.length * 2;
        byte[] newBytes = new byte[newLength];
        System.arraycopy(bytes, 0, newBytes, 0, length);
        bytes = newBytes;
    }
}
