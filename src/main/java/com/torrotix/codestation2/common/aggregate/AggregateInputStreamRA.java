/*
 * Streams exactly one item's byte range out of a RandomAccessFile that it owns: the constructor
 * seeks to the item's offset, length counts the bytes still due, and close closes the file. Reads
 * end with -1 once the range is used up, even if the file goes on, and throw "stream truncated" if
 * the file ends first.
 */
package com.torrotix.codestation2.common.aggregate;

import java.io.IOException;
import java.io.RandomAccessFile;

class AggregateInputStreamRA
extends AggregateInputStream
{
    AggregateItem item;
    RandomAccessFile in;
    long length;
    
    AggregateInputStreamRA(AggregateItem item, RandomAccessFile in)
    throws IOException
    {
        this.item = item;
        this.in = in;
        this.length = item.length;
        
        in.seek(item.offset);
    }
    
    @Override
    public AggregateItem getItem() {
        return item;
    }
    
    @Override
    public int read() throws IOException {
        if (in == null) {
            throw new IOException("stream closed");
        }
        
        if (length <= 0) {
            return -1;
        }
        
        int b = in.read();
        
        if (b != -1) {
            length -= 1;
        }
        
        if (b == -1 && length > 0) {
            throw new IOException("stream truncated");
        }
        
        return b;
    }

    @Override
    public int read(byte[] b) throws IOException {
        return read(b, 0, b.length);
    }
    
    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        if (in == null) {
            throw new IOException("stream closed");
        }
        
        if (length <= 0) {
            return -1;
        }
        
        // Caps the request at the bytes left, so a 4096-byte read with 10 left reads at most 10.
        len = (int) Math.min(length, len);
        int r = in.read(b, off, len);
        
        if (r != -1) {
            length -= r;
        }
        
        if (r == -1 && length > 0) {
            throw new IOException("stream truncated");
        }
        
        return r;
    }
    
    @Override
    public void close() throws IOException {
        // Clearing in first makes a second close a no-op and later reads fail as closed.
        RandomAccessFile i = in;
        in = null;
        if (i != null) {
            i.close();
        }
    }
}
