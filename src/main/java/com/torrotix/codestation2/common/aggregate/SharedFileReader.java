/*
 * Shares one read-only RandomAccessFile among several users through a reference count: the first
 * incref opens the file and the decref that brings the count to zero closes it. The pread methods
 * read at an absolute offset and seek only when that offset differs from the cached file position,
 * so back-to-back sequential reads avoid a seek. Each caller must track its own offset and pass it
 * on every call, because position is shared.
 */
package com.torrotix.codestation2.common.aggregate;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

class SharedFileReader {
    File file;
    RandomAccessFile in;
    long position;
    int refcnt;

    SharedFileReader(File file) {
        this.file = file;
        // -1 marks the file as not open; incref sets it to 0 and decref sets it back to -1.
        this.position = -1;
    }

    int pread(long pos)
    throws IOException {
        if (in == null) {
            throw new IOException("stream closed");
        }
        if (position == -1) {
            return -1;
        }
        // The cached position follows the file pointer, so a read that continues where the last
        // one stopped skips the seek.
        if (pos != position) {
            in.seek(pos);
            position = pos;
        }
        int b = in.read();
        if (b != -1) {
            position += 1;
        }
        return b;
    }
    int pread(byte[] b, long pos)
    throws IOException {
        return pread(b, 0, b.length, pos);
    }
    int pread(byte[] b, int off, int len, long pos)
    throws IOException {
        if (in == null) {
            throw new IOException("stream closed");
        }
        if (position == -1) {
            return -1;
        }
        if (pos != position) {
            in.seek(pos);
            position = pos;
        }
        int count = in.read(b, off, len);
        if (count != -1) {
            position += count;
        }
        return count;
    }

    void incref()
    throws IOException {
        // If opening the file throws, refcnt stays unchanged and the next incref tries again.
        if (refcnt == 0) {
            in = new RandomAccessFile(file, "r");
            position = 0;
        }
        ++ refcnt;
    }
    void decref()
    throws IOException {
        // A decref without a matching incref is refused instead of letting the count go negative.
        if (refcnt == 0) {
            throw new IllegalStateException();
        }
        -- refcnt;
        if (refcnt <= 0) {
            // in is cleared before close is called, so the reader counts as closed even if close
            // throws.
            RandomAccessFile i = in;
            in = null;
            position = -1;
            if (i != null) {
                i.close();
            }
        }
    }
}
