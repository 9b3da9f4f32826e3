/*
 * Exposes an item's data through a SectionInputStream, passing reads straight to it after checking
 * the stream is still open; close releases the section once and leaves later reads failing as
 * closed.
 */
package com.torrotix.codestation2.common.aggregate;

import java.io.IOException;

class AggregateInputStreamSec
extends AggregateInputStream
{
    AggregateItem item;
    SectionInputStream in;
    
    public AggregateInputStreamSec(AggregateItem item, SectionInputStream in) {
        this.item = item;
        this.in = in;
    }
    
    @Override
    public AggregateItem getItem() {
        return item;
    }
    
    public boolean isOpen() {
        return in != null;
    }
    
    /**
     * Always the item's full length, however much has been read; getRemaining gives what is left,
     * or 0 once closed.
     */
    public long getLength() {
        return item.getLength();
    }
    
    public long getRemaining() {
        if (in == null) {
            return 0;
        }
        
        return in.getRemaining();
    }
    
    @Override
    public int read()
    throws IOException {
        if (in == null) {
            throw new IOException("stream closed");
        }
        
        return in.read();
    }

    @Override
    public int read(byte[] b, int off, int len)
    throws IOException {
        if (in == null) {
            throw new IOException("stream closed");
        }
        
        return in.read(b, off, len);
    }

    @Override
    public void close()
    throws IOException {
        if (in == null) {
            return;
        }
        
        SectionInputStream i = in;
        in = null;
        if (i != null) {
            i.close();
        }
    }
}
