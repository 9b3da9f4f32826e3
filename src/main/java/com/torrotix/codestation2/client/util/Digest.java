/*
 * Holds a hash algorithm name with the digest bytes it produced, and converts the pair to and from
 * the text form algorithm{hex}. Static factories build instances from a MessageDigest that has
 * already been fed, from a stream or file digested through IO helpers, or from raw bytes read off
 * a stream. They pass their fresh arrays to a private constructor that keeps them uncopied, while
 * the public constructors copy. Accessors return copies, read-only buffers or streams. Equality
 * compares algorithm and bytes, and the hash code is cached on first use.
 */
package com.torrotix.codestation2.client.util;

import com.torrotix.commons.util.IO;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.util.Arrays;

public final class Digest implements Serializable {
    private static final long serialVersionUID = 1L;

    
    /**
     * Each byte becomes two lowercase hex characters, high nibble first; byte 0xA5 (-91) gives
     * "a5", because >>> acts on the sign-extended int and the result is masked with 0xf. A null
     * array yields the text "null".
     */
    private static String toHex(byte[] data) {
        String result = "null";
        
        if (data != null) {
            char[] buffer = new char[data.length * 2];
            
            for (int i = 0; i < data.length; i++) {
                byte b = data[i];
                
                buffer[2 * i] = Character.forDigit(( b >>> 4 ) & 0xf, 16);
                buffer[2 * i + 1] = Character.forDigit(( b ) & 0xf, 16);
            }
            
            result = new String(buffer);
        }
        
        return result;
    }

    /**
     * Fills each byte high nibble first, with shift toggling 4, 0, 4 through XOR. An odd length
     * leaves only the high nibble of the last byte set, so "abc" gives {0xab, 0xc0}. Upper and
     * lower case are both accepted, a non-hex character throws IllegalArgumentException, and null
     * returns null.
     */
    private static byte[] toBytes(String hex) {
        byte[] result = null;
        
        if (hex != null) {
            int len = hex.length();
            result = new byte[(len + 1) / 2];
            
            int shift = 4;
            
            for (int i = 0; i < len; i++) {
                char c = hex.charAt(i);
                int digit = Character.digit(c, 16);
                
                if (digit < 0) {
                    throw new IllegalArgumentException("Invalid hex digit: " + c);
                }
                
                result[i / 2] |= digit << shift;
                
                shift ^= 4;
            }
        }
        
        return result;
    }

    /**
     * Starts at 1 and folds in each signed byte with multiplier 31, as Arrays.hashCode(byte[])
     * does; a null array gives 0.
     */
    private static int hashCode(byte[] data) {
        int hashCode = 0;
        
        if (data != null) {
            hashCode = 1;
            
            for (int i = 0; i < data.length; i++) {
                hashCode = 31 * hashCode + data[i];
            }
        }
        
        return hashCode;
    }

    /**
     * digest() finishes and resets the digester, so it must already hold the input; the returned
     * array is kept without a copy.
     */
    public static Digest newInstance(MessageDigest digester) {
        if (digester == null) {
            throw new NullPointerException("digester");
        }
        String algorithm = digester.getAlgorithm();
        byte[] data = digester.digest();
        
        return new Digest(algorithm, data, 0);
    }

    /**
     * The reset drops any earlier input, and the finally block closes the stream whether digesting
     * succeeds or throws.
     */
    public static Digest digest(InputStream in, MessageDigest digester) throws IOException {
        try {
            if (in == null) {
                throw new NullPointerException("in");
            }
            if (digester == null) {
                throw new NullPointerException("digester");
            }
            // Reset comes before feeding so leftover state in a reused digester cannot mix into
            // this result.
            digester.reset();
            IO.digestNow(in, digester);
            String algorithm = digester.getAlgorithm();
            byte[] data = digester.digest();
            
            return new Digest(algorithm, data, 0);
        }
        finally {
            IO.close(in);
        }
    }

    public static Digest digest(File src, MessageDigest digester)
    throws IOException {
        if (src == null) {
            throw new NullPointerException("src");
        }
        if (digester == null) {
            throw new NullPointerException("digester");
        }
        digester.reset();
        IO.digest(src, digester);
        String algorithm = digester.getAlgorithm();
        byte[] data = digester.digest();
        
        return new Digest(algorithm, data, 0);
    }

    /**
     * Reads exactly dataLength bytes; a non-zero result from IO.readFully is raised as
     * EOFException. A dataLength of 0 gives an empty digest.
     */
    public static Digest read(InputStream in, String algorithm, int dataLength)
    throws IOException {
        if (in == null) {
            throw new NullPointerException("in");
        }
        if (algorithm == null) {
            throw new NullPointerException("algorithm");
        }
        if (dataLength < 0) {
            throw new IllegalArgumentException("dataLength < 0");
        }
        byte[] data = new byte[dataLength];
        
        if (IO.readFully(in, data) != 0) {
            throw new EOFException();
        }
        
        return new Digest(algorithm, data, 0);
    }

    /**
     * Returns the text before the first '{', so "MD5{9e10}" gives "MD5"; with no '{' at all,
     * substring(0, -1) throws StringIndexOutOfBoundsException.
     */
    private static String parseAlgorithm(String digestString) {
        int i = digestString.indexOf('{');
        
        return digestString.substring(0, i);
    }

    private static byte[] parseDigest(String digestString) {
        int i = digestString.indexOf('{');
        // Takes everything between the first '{' and the final character, which is dropped
        // unchecked; "MD5{9e10}" decodes to {0x9e, 0x10}.
        String digest = digestString.substring(i+1, digestString.length() - 1);
        
        return Digest.toBytes(digest);
    }

    private final String algorithm;
    private final byte[] data;
    /**
     * 0 marks "not computed yet"; being transient, it comes back as 0 after deserialization and is
     * recomputed.
     */
    private transient int hashCode = 0;

    /**
     * Accepts the form that toString() produces, so new Digest(d.toString()) equals d whenever the
     * algorithm name contains no '{'.
     */
    public Digest(String digestString) {
        this(Digest.parseAlgorithm(digestString), 
        Digest.parseDigest(digestString));
    }

    public Digest(String algorithm, String
    hex) {
        this(algorithm, Digest.toBytes(hex));
    }

    public Digest(String algorithm, byte[] data) {
        if (algorithm == null) {
            throw new NullPointerException("algorithm");
        }
        if (data == null) {
            throw new NullPointerException("data");
        }
        this.algorithm = algorithm;
        // Copying keeps later changes to the caller's array out of this digest.
        this.data = (byte[])data.clone();
    }

    // Keeps the given array without copying it
    private Digest(String algorithm, byte[] data, int dummy) {
        this.algorithm = algorithm;
        this.data = data;
    }

    @Override
    public boolean equals(Object obj) {
        boolean result = false;
        
        if (obj instanceof Digest) {
            Digest that = (Digest)obj;
            result = algorithm.equals(that.algorithm) && Arrays.equals(data, that.data);
        }
        
        return result;
    }

    @Override
    public int hashCode() {
        int hashCode = this.hashCode;
        
        // A hash that really works out to 0 is recomputed on every call, always to the same value.
        if (hashCode == 0) {
            hashCode = -3929889;
            hashCode = 37781 * hashCode + algorithm.hashCode();
            hashCode = 37781 * hashCode + Digest.hashCode(data);
            this.hashCode = hashCode;
        }
        
        return hashCode;
    }

    @Override
    public String toString() {
        String result = algorithm;
        result += "{";
        result += getDataHex();
        result += "}";
        
        return result;
    }

    public String getAlgorithm() {
        return algorithm;
    }

    public byte[] getData() {
        // Returns a copy so callers cannot alter the bytes used by equals and hashCode.
        return (byte[])data.clone();
    }
    
    public int getDataLength() {
        return data.length;
    }

    public String getDataHex() {
        return Digest.toHex(data);
    }

    public void copyData(byte[] buffer) {
        // Copies buffer.length bytes, so a buffer longer than the digest makes arraycopy throw
        // IndexOutOfBoundsException.
        copyData(buffer, 0, buffer.length);
    }

    public void copyData(byte[] buffer, int offset, int length) {
        System.arraycopy(data, 0, buffer, offset, length);
    }

    public InputStream dataStream() {
        int dataLength = getDataLength();
        
        // Each call returns a new stream over the internal array; reading it leaves the digest
        // unchanged.
        return new ByteArrayInputStream(data, 0, dataLength);
    }

    public InputStream dataStream(int offset, int length){
        // ByteArrayInputStream cuts a length that runs past the end of the data short instead of
        // rejecting it.
        return new ByteArrayInputStream(data, offset, length);
    }

    public ByteBuffer dataBuffer(int offset, int length) {
        // The view shares the internal array without copying it, and being read-only it cannot
        // write into it; wrap throws IndexOutOfBoundsException if offset and length do not fit.
        return ByteBuffer.wrap(data, offset, length).asReadOnlyBuffer();
    }

    public ByteBuffer dataBuffer() {
        int dataLength = getDataLength();
        
        return ByteBuffer.wrap(data, 0, dataLength).asReadOnlyBuffer();
    }
}
