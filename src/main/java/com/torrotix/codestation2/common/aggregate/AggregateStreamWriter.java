package com.torrotix.codestation2.common.aggregate;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.security.DigestOutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Writes an aggregate stream.
 * <p>
 * The caller must call {@link #close()} when done with this stream; the end marker and the
 * hash are only written on close.
 *
 * @see     AggregateStreamReader
 *
 */
public class
AggregateStreamWriter
implements Closeable {
//##################################################################################################
// INSTANCE
//##################################################################################################

// Data ===========================================================================================
DataOutputStream dataOut;
DigestOutputStream digOut;
byte[] buffer;

// Constructors ===================================================================================
public
AggregateStreamWriter(OutputStream out, String hashAlgorithm)
throws IOException {
    MessageDigest dig = null;

    if (hashAlgorithm == null) hashAlgorithm = "";
    if (hashAlgorithm.length() > 0) {
        try {
            dig = MessageDigest.getInstance(hashAlgorithm);
        }
        catch (NoSuchAlgorithmException alg) {
            throw new IOException("unknown hash algorithm: " + hashAlgorithm);
        }
    }

    // Digest output stream
    this.digOut = new DigestOutputStream(out, dig);
    this.digOut.on(false);

    // Data output stream
    this.dataOut = new DataOutputStream(this.digOut);
    this.dataOut.writeUTF(hashAlgorithm);     // hash alg

    if (dig != null) this.digOut.on(true);
}   // AggregateStreamWriter()

// Methods ========================================================================================
/**
 * Writes an aggregate item as a meta section followed by a data section.
 *
 * @param   in              Input for this item
 *
 * @throws  IOException     If this writer is closed
 *
 */
public void
write(AggregateInputStream in)
throws IOException {
    writeObjectSection(2, in.getItem().getMeta());   // meta section
    writeSection(3, in.getItem().getLength(), in);   // data section
}   // write()


/**
 * @see     java.io.OutputStream#close()
 *
 */
@Override
public void
close()
throws IOException {
    DataOutputStream out = this.dataOut;
    DigestOutputStream digestOut = this.digOut;

    this.dataOut = null;
    this.digOut = null;
    this.buffer = null;

    if (out != null) {
        try {
            out.writeInt(1);   // end marker
            out.writeLong(0);

            digestOut.on(false); // no hash for end

            MessageDigest dig = digestOut.getMessageDigest();
            byte[] hash;

            if (dig != null) {
                hash = dig.digest();
                if (hash.length > 65536) throw new IOException("hash too long");
                out.writeShort(hash.length);
                out.write(hash);
            }
        }
        finally {
            out.close();
        }
    }
}   // close()


/**
 * Writes a section to this stream.
 *
 * @param   type                Section type; must be greater than zero and not equal to
 *                              the end marker type (1)
 * @param   length              Length of section
 * @param   in                  Input
 *
 * @throws  IllegalArgumentException    If {@code type} is invalid or {@code length} is negative
 * @throws  IOException         If this writer is closed or {@code in} is truncated
 *
 */
public void
writeSection(int type, long length, InputStream in)
throws IOException {
// Exceptions ==================================================
    if (this.dataOut == null) throw new IOException("writer closed");
    if (type <= 0 || type == 1) {
        throw new IllegalArgumentException("invalid type");
    }
    if (length < 0) throw new IllegalArgumentException("invalid length");

    this.dataOut.writeInt(type);      // type
    this.dataOut.writeLong(length);   // length

    // Write
    if (length > 0) {
        if (this.buffer == null) buffer = new byte[65536];

        while (length > 0) {
            int len = (int)Math.min(length, this.buffer.length);
            int n = in.read(this.buffer, 0, len);

            if (n == -1) throw new IOException("stream truncated");

            this.dataOut.write(this.buffer, 0, n);
            length -= n;
        }
    }
}   // writeSection()


/**
 * Writes a section containing a serialized object to this stream.
 *
 * @param   type                Section type; must be greater than zero and not equal to
 *                              the end marker type (1)
 * @param   obj                 Object to serialize
 *
 * @throws  IllegalArgumentException    If {@code type} is invalid
 *
 */
@SuppressWarnings("resource")
public void
writeObjectSection(int type, Object obj)
throws IOException {
// Exceptions ==================================================
    if (type <= 0 || type == 1) {
        throw new IllegalArgumentException("invalid type");
    }

    // Output object
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    ObjectOutputStream oos = new ObjectOutputStream(bytes);

    oos.writeObject(obj);
    oos.close();

    // Write stream
    this.dataOut.writeInt(type);   // type
    this.dataOut.writeLong(bytes.size()); // length

    bytes.writeTo(this.dataOut);
}   // writeObjectSection()

}   // AggregateStreamWriter
