package com.torrotix.codestation2.common.aggregate;

import com.torrotix.commons.util.IO;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Formatter;

/**
 * Reads an aggregate stream.
 * <p>
 * The caller must be careful to call {@link #close()} on this instance when done; any streams
 * opened on this reader must be closed before the next one is read.
 * <p>
 * Use {@link #writeStreamTo(File)} to copy the whole stream into a file, or {@link #read()}
 * to read the items of the stream one by one.
 *
 * @see     AggregateStreamWriter
 *
 */
@SuppressWarnings("resource")
public class
AggregateStreamReader
implements Closeable {
//##################################################################################################
// INSTANCE
//##################################################################################################

// Data ===========================================================================================
String hashAlg;
DataInputStream dataIn;
DigestInputStream digIn;
boolean atBeginning;
boolean atEnd;
byte[] expectedHash;
SectionInputStream previous;
PathFilter filter;

// Constructors ===================================================================================
public
AggregateStreamReader(InputStream in, PathFilter filter)
throws IOException {
    this.filter = filter;

    // Digest input stream
    this.digIn = new DigestInputStream(in, null);
    this.digIn.on(false);

    // Data input stream
    this.dataIn = new DataInputStream(this.digIn);

    // Get hash algorithm
    this.hashAlg = this.dataIn.readUTF();

    if (this.hashAlg.length() > 0) {
        MessageDigest dig;

        try {
            dig = MessageDigest.getInstance(this.hashAlg);
        }
        catch (NoSuchAlgorithmException alg) {
            throw new IOException("unknown hash algorithm: " + this.hashAlg);
        }

        this.digIn.setMessageDigest(dig);
        this.digIn.on(true);
    }

    this.atBeginning = true;
}   // AggregateStreamReader()

// Methods ========================================================================================
/**
 * Writes the whole stream to {@code file}.
 * <p>
 * Only valid on a fresh reader.
 *
 * @throws  IOException     If this reader is closed or not at the beginning of the stream
 *
 */
public void
writeStreamTo(File file)
throws IOException {
    if (this.dataIn == null) throw new IOException("reader closed");
    if (!this.atBeginning) throw new IOException("not at beginning of stream");

    this.atBeginning = false;

    // Create parent directory
    File parent = file.getParentFile();
    if (parent != null) {
        IO.mkdirs(parent);
    }

    // Open
    DataOutputStream dataOut = IO.data(IO.openOutput(file));

    try {
        dataOut.writeUTF(this.hashAlg);

        // Write sections; type 1 is the end marker
        int type = 0;

        while (type != 1) {
            type = readType();
            long length = readLength();

            if ((type == 1) && (length != 0)) {
                throw new IOException("corrupt stream: end marker len != 0");
            }

            dataOut.writeInt(type);
            dataOut.writeLong(length);

            if (IO.copy(this.dataIn, dataOut, length) != 0) {
                throw new IOException("incomplete write");
            }
        }

        // End marker
        endStream();
        if (this.expectedHash != null) {
            dataOut.writeShort(this.expectedHash.length);
            dataOut.write(this.expectedHash);
        }
    }
    finally {
        dataOut.close();
    }
}   // writeStreamTo()


/**
 * Reads the next stream in this reader.
 *
 * @return  The next item accepted by the filter or {@code null} at the end of the aggregate
 *
 * @throws  IOException
 * @throws  IllegalStateException   If the previous stream is still open
 *
 */
public AggregateInputStream
read()
throws IOException {
    AggregateInputStreamSec result = null;

    while (result == null) {
        // Get meta
        AggregateItemMeta meta;
        SectionInputStream sec = readSection();
        if (sec == null) return null;

        try {
            if (sec.getType() != 2) {   // meta section
                throw new IOException("stream corrupt: expected meta section");
            }

            meta = readMeta(sec);
        }
        finally {
            sec.close();
        }

        // Get data
        SectionInputStream data = readSection();
        if (data == null) throw new IOException("stream corrupt: expected data section");

        try {
            AggregateItem item = new AggregateItem(meta, null, 0, data.getLength());

            result = new AggregateInputStreamSec(item, data);
            if (data.getType() != 3) {   // data section
                throw new IOException("stream corrupt: expected data section");
            }

            if (this.filter != null && !this.filter.isAcceptAll()) {
                String path = result.getItem().getPath();

                if (!this.filter.accept(path)) {
                    result.close();
                    result = null;
                }
            }
        }
        finally {
            if (result == null) data.close();
        }
    }

    return result;
}   // read()


/**
 * @throws  IOException         If the reader is closed or the hash cannot be validated
 *                              (integrity error)
 * @throws  IllegalStateException   If this reader is not at the end of the aggregate
 *
 */
public void
verify()
throws IOException {
// Exceptions ================================================
    if (this.dataIn == null) throw new IOException("reader closed");
    if (!this.atEnd) throw new IllegalStateException("not at end of stream");

    // Verify hash

    MessageDigest dig = this.digIn.getMessageDigest();

    if (dig != null) {
        byte[] actualHash = dig.digest();

        if (!Arrays.equals(this.expectedHash, actualHash)) {
            Formatter fmt = new Formatter();

            fmt.format("corrupt stream: failed hash verification: alg=%s", dig.getAlgorithm());

            fmt.format(" expected=");
            for (byte b : this.expectedHash) fmt.format("%02x", b);
            fmt.format(", actual=");
            for (byte b : actualHash) fmt.format("%02x", b);

            String msg = fmt.toString();

            fmt.close();

            throw new IOException(msg);
        }
    }
}   // verify()


/**
 * @see     java.io.InputStream#close()
 *
 */
@Override
public void
close()
throws IOException {
    InputStream dataIn = this.dataIn;

    this.dataIn = null;
    this.digIn = null;
    this.expectedHash = null;
    this.previous = null;

    if (dataIn != null) dataIn.close();
}   // close()


SectionInputStream
readSection()
throws IOException {
// Exceptions ========================================
    if (this.dataIn == null) throw new IOException("reader closed");

    // At end?
    if (this.atEnd) return null;

    // Previous stream?
    if ((this.previous != null) && this.previous.isOpen()) {
        throw new IllegalStateException("previous stream is open");
    }

    // Read section
    this.atBeginning = false;

    int type = readType();
    long length = readLength();

    if (type == 1) {   // end marker
        if (length != 0) {
            throw new IOException("corrupt stream: end marker len != 0");
        }

        // End marker
        endStream();
        return null;
    }

    this.previous = new SectionInputStream(type, this.dataIn, length);

    return this.previous;
}   // readSection()


int
readType()
throws IOException {
    try {
        return this.dataIn.readInt();
    }
    catch (EOFException eof) {
        throw (IOException)new IOException("corrupt stream: section type truncated").initCause(eof);
    }
}   // readType()


long
readLength()
throws IOException {
// Local ==================================
    long result;
// Exceptions =============================================
    try {
        result = this.dataIn.readLong();
    }
    catch (EOFException eof) {
        throw (IOException)new IOException("corrupt stream: section length truncated").initCause(eof);
    }

    if (result < 0) throw new IOException("corrupt stream: invalid section length");

    return result;
}   // readLength()


void
endStream()
throws IOException {
// Local ==========================================================
    int len;
    byte[] hash;
// Body ===========================================================
    this.atEnd = true;

    // Disable digest stream
    this.digIn.on(false);

    MessageDigest dig = this.digIn.getMessageDigest();

    // Hash
    if (dig != null) {
        try {
            len = this.dataIn.readUnsignedShort();
            hash = new byte[len];
            this.dataIn.readFully(hash);
            this.expectedHash = hash;
        }
        catch (EOFException eof) {
            throw (IOException)new IOException("corrupt stream: hash truncated").initCause(eof);
        }
    }

    // Done
    if (this.dataIn.read() != -1) {
        throw new IOException("corrupt stream: data after stream end");
    }
}   // endStream()


AggregateItemMeta
readMeta(InputStream in)
throws IOException {
    try {
        ObjectInputStream oin = new ObjectInputStream(in);
        oin.setObjectInputFilter(AggregateItemMeta.STREAM_FILTER);

        return (AggregateItemMeta)oin.readObject();
    }
    catch (ClassNotFoundException cnf) {
        throw (IOException)new IOException("invalid meta class").initCause(cnf);
    }
}   // readMeta()

}   // AggregateStreamReader
