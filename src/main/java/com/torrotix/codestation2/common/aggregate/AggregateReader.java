package com.torrotix.codestation2.common.aggregate;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Iterator;

/**
 * Class for reading aggregate data.
 * <p>
 * Use {@link #read()} to read each aggregate item sequentially. Use {@link #read(String)}
 * for random access.
 *
 * @see     AggregateInputStream
 * @see     ItemTable
 *
 */
public class
AggregateReader
implements Closeable {
//##################################################################################################
// INSTANCE
//##################################################################################################

// Data ===========================================================================================
static final Object NONE = new Object();
static final Object END = new Object();

File dir;
ItemTable table;
String fileName;
SharedFileReader in;
Iterator<AggregateItem> iterator;

// Constructors ===================================================================================
AggregateReader(File dir, ItemTable table) {
    this.dir = dir;
    this.table = table;
    this.iterator = table.iterator();
}   // AggregateReader()


// Methods ========================================================================================
/**
 * Returns the item table. Clients can use the item table to determine the contents of the
 * aggregate; it maps each path to its {@link AggregateItem}.
 *
 * @see #read(String)
 *
 */
public ItemTable
getTable() {
    if (this.table == null) throw new IllegalStateException("reader closed");
    return this.table;
}   // getTable()


/**
 * Returns the specified item.
 * <p>
 * The caller should ensure that the stream is closed when no longer needed.
 *
 * @param   path            Item path
 *
 * @return  Input stream for the specified path or {@code null} if no item matching
 *          {@code path} exists in this aggregate
 *
 * @throws  IllegalArgumentException    If {@code path} is invalid
 * @throws  IOException
 *
 */
public AggregateInputStream
read(String path)
throws IOException {
    if (this.table == null) throw new IOException("reader closed");

    // Get item
    path = Aggregate.sanitizePath(path);
    if (!Aggregate.isPathValid(path)) {
        throw new IllegalArgumentException("invalid path: " + path);
    }

    AggregateItem item = this.table.get(path);
    if (item == null) return null;

    // Open stream for item
    File file = new File(this.dir, item.dataFileName);
    RandomAccessFile in = new RandomAccessFile(file, "r");

    return new AggregateInputStreamRA(item, in);
}   // read()


/**
 * Returns the next item in this aggregate.
 * <p>
 * The caller should ensure that the stream is closed when no longer needed.
 *
 * @return  An input stream for the next item in this aggregate or {@code null} if there are
 *          no more items
 *
 * @throws  IOException
 *
 */
public AggregateInputStream
read()
throws IOException {
    if (this.table == null) throw new IOException("reader closed");

    if (this.iterator.hasNext()) {
        AggregateItem item = this.iterator.next();
        return open(item);
    }

    return null;
}   // read()


/**
 * Closes this reader.
 * <p>
 * This releases the shared backing file reader of this reader. It is safe to call this
 * method multiple times.
 *
 * @throws  IOException
 *
 */
@Override
public void
close()
throws IOException {
    SharedFileReader in = this.in;

    this.in = null;
    this.fileName = null;
    this.table = null;
    this.iterator = null;

    if (in != null) in.decref();
}   // close()


/**
 * Returns this reader to the first item in the aggregate.
 *
 */
public void
rewind()
throws IOException {
    if (this.table == null) throw new IOException("reader closed");

    this.iterator = this.table.iterator();
}   // rewind()


AggregateInputStream
open(AggregateItem item)
throws IOException {
    // Switch the shared reader when the item lives in a different data file
    if ((this.fileName == null) || !this.fileName.equals(item.dataFileName)) {
        SharedFileReader in = this.in;

        this.fileName = null;
        this.in = null;

        if (in != null) in.decref();

        in = new SharedFileReader(new File(this.dir, item.dataFileName));

        in.incref();

        this.in = in;
        this.fileName = item.dataFileName;
    }

    return new AggregateInputStreamSH(item, this.in);
}   // open()


}   // AggregateReader
