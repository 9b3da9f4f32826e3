/*
 * Streams one item's byte range through a SharedFileReader using positional reads, so several
 * streams can read the same file without sharing a file pointer; each keeps its own position and
 * remaining length. The constructor takes a reference with incref and close releases it with
 * decref, once.
 */
package com.torrotix.codestation2.common.aggregate;

import java.io.IOException;

class AggregateInputStreamSH
extends AggregateInputStream
{
    AggregateItem item;
    SharedFileReader in;
    long position;
    long length;
    
    AggregateInputStreamSH(AggregateItem item, SharedFileReader in)
    throws IOException
    {
        this.item = item;
        this.in = in;
        this.position = item.offset;
        this.length = item.length;
        
        in.incref();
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
        
        // A stream that has delivered its full length returns -1 here but keeps its reference
        // until closed.
        if (length == 0) {
            return -1;
        }
        
        int b = in.pread(position);
        
        if (b != -1) {
            length -= 1;
            position += 1;
        }
        
        // At end of file the stream closes itself, releasing its reference, then throws if bytes
        // of the item were still due; any later read fails as closed.
        if (b == -1) {
            close();
            
            if (length > 0) {
                throw new IOException("stream truncated");
            }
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
        
        if (length == 0) {
            return -1;
        }
        
        // Caps the request at the bytes left in the item.
        len = (int) Math.min(length, len);
        
        int count = in.pread(b, off, len, position);
        
        if (count != -1) {
            length -= count;
            position += count;
        }
        
        if (count == -1) {
            close();
            
            if (length > 0) {
                throw new IOException("stream truncated");
            }
        }
        
        return count;
    }
    
    @Override
    public void close() throws IOException {
        SharedFileReader i = in;
        in = null;
        if (i != null) {
            i.decref();
        }
    }
}
