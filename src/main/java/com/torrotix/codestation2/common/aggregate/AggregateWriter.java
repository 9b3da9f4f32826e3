package com.torrotix.codestation2.common.aggregate;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.UUID;

import org.apache.commons.codec.binary.Hex;

/**
 * Writes data to an aggregate.
 * <p>
 * Use {@link #write(AggregateItemMeta, InputStream, MessageDigest)} or
 * {@link #delete(String)} together with {@link #close()} to modify the entries in this aggregate.
 * The item table is not committed until the writer is closed.
 * <p>
 * {@link #delete(String)} removes an item from the table but does not remove its data
 * from the data file.
 * <p>
 * {@link #abort()} can be used to discard operations performed on this writer.
 * <p>
 * <a name='transaction'></a>
 * On {@link #close()} the temp data file is moved into the aggregate, then the table file is
 * committed by replacing the old table file with a new version containing the changes, using
 * the following strategies in order:
 * <ol>
 *      <li>
 *      The new table file is renamed over the current table file.
 *      </li>
 *      <li>
 *      If renaming fails, the new table file is copied to a temp file next to the table file,
 *      which is then renamed over the table file.
 *      </li>
 *      <li>
 *      On Windows only, the current table file is renamed to a backup file and steps 1 and 2
 *      are retried, up to 8 times with growing delays. If all attempts fail, the backup file is
 *      renamed back to the table file; if that fails too and the table file does not exist, an
 *      {@link IOException} is thrown.
 *      </li>
 * </ol>
 * If the commit fails, the data file moved into the aggregate is deleted again.
 *
 * @see     AggregateItemMeta
 * @see     AggregateReader
 *
 */
public class
AggregateWriter
implements Closeable {
//##################################################################################################
// INSTANCE
//##################################################################################################

// Data ===========================================================================================
Aggregate aggr;
File permDir;
File tempDir;
File tableFile;
ItemTableRW table;
ItemTableRO readOnlyTable;  // read-only view of table
File outFile;               // current temp data file
OutputStream out;           // current output stream
long pos;                   // current temp data file length
boolean tableModified;

byte[] buffer;

// Constructors ===================================================================================
AggregateWriter(Aggregate aggr, ItemTableRW table, File permDir, File tempDir, File tableFile) {
    this.aggr = aggr;
    this.table = table;
    this.permDir = permDir;
    this.tempDir = tempDir;
    this.tableFile = tableFile;
}   // AggregateWriter()

// Methods ========================================================================================
/**
 * Returns a read-only view of the table for the current state of this aggregate.
 *
 */
public ItemTable
getTable() {
    if (this.table == null) throw new IllegalStateException("writer closed");
    if (this.readOnlyTable == null) {
        this.readOnlyTable = new ItemTableRO(this.table);
    }

    return this.readOnlyTable;
}   // getTable()


/**
 * Writes data to the end of the data file and adds a corresponding item to this aggregate.
 * If this aggregate already contains an item with the given path, that item is not removed
 * from the data file but is replaced with a new item for {@code path}.
 * <p>
 * {@code dig} and {@code in} may be {@code null}. If {@code dig} is not {@code null} but
 * {@code in} is, an item with the hash of empty data is created and no data is added to the
 * output. {@code dig} is reset before use.
 *
 * @param   type                User type
 * @param   path                Path to be used for this item
 * @param   in                  Data to write
 * @param   dig                 Digest or {@code null}
 *
 * @throws  IOException         If this writer is closed or {@code path} is invalid
 *
 */
public AggregateItem
write(int type, String path, InputStream in, MessageDigest dig)
throws IOException {
    // Check usage
    if (this.table == null) throw new IOException("writer closed");

    // Check arguments
    path = Aggregate.sanitizePath(path);
    if (!Aggregate.isPathValid(path)) {
        throw new IOException("invalid path: " + path);
    }

    // Open data file
    if (dig != null) dig.reset();
    openDataFile();

    long offset = this.pos;
    long length = 0;

    // Write data
    try {
        if (in != null) {
            int n;

            if (this.buffer == null) this.buffer = new byte[65536];

            while ((n = in.read(this.buffer)) != -1) {
                if (dig != null) dig.update(this.buffer, 0, n);
                this.out.write(this.buffer, 0, n);
                length += n;
            }
        }
    }
    finally {
        // Bytes already written stay in the data file, even when reading the input fails
        this.pos += length;
    }

    // Compute hash
    String hash = null;

    if (dig != null) {
        String alg = dig.getAlgorithm();
        byte[] digest = dig.digest();

        StringBuilder sb = new StringBuilder();
        sb.append(alg).append('{').append(Hex.encodeHex(digest, false));
        sb.append('}');
        hash = sb.toString();
    }

    // Update table
    AggregateItem item = new AggregateItem(type, path, this.outFile.getName(), offset, length);

    item.setHash(hash);

    this.table.add(item);
    this.tableModified = true;

    return item;
}   // write()


/**
 * @see     #write(int, String, InputStream, MessageDigest)
 *
 */
public AggregateItem
write(AggregateItemMeta meta, InputStream in, MessageDigest dig)
throws IOException {
    AggregateItem item = write(meta.type, meta.path, in, dig);
    String hash = item.getHash();

    item.updateFromMeta(meta);

    // Keep the freshly computed hash over the one from meta
    if (dig != null) item.setHash(hash);

    return item;
}   // write()


/**
 * Deletes a file from this aggregate. Removes the item from this table but does not delete
 * data from the data file.
 *
 * @param   path            Path of item to delete
 *
 * @return  The deleted item or {@code null} if no item matching {@code path} exists
 *
 * @throws  IllegalArgumentException    If {@code path} is invalid
 *
 */
public AggregateItem
delete(String path)
throws IOException {
    // Check usage
    if (this.table == null) throw new IOException("writer closed");

    // Check arguments
    path = Aggregate.sanitizePath(path);
    if (!Aggregate.isPathValid(path)) {
        throw new IllegalArgumentException("invalid path: " + path);
    }

    // Remove
    AggregateItem item = this.table.remove(path);

    if (item != null) this.tableModified = true;

    return item;
}   // delete()


/**
 * Closes this writer without committing changes to the aggregate.
 *
 * @see #close()
 *
 */
public void
abort()
throws IOException {
    if (this.table != null) {
        OutputStream o = this.out;
        File f = this.outFile;

        this.out = null;
        this.outFile = null;
        this.table = null;
        this.readOnlyTable = null;
        this.tableModified = false;

        if (o != null) o.close();
        if (f != null) f.delete();

        if (this.aggr != null) this.aggr.writerClosed();
    }
}   // abort()


/**
 * Commits changes to this aggregate.
 * <p>
 * See the
 * <a href="#transaction">class</a> documentation for details related to commitment.
 *
 * @throws  IOException         If an error occurs while writing the table file or if an
 *                              error occurs while copying the temporary data file to the
 *                              aggregate's data file
 *
 */
public void
close()
throws IOException {
    // Get and clear fields
    if (this.table != null) {
        OutputStream o = this.out;
        File f = this.outFile;
        ItemTableRW tableToWrite = this.table;
        boolean mod = this.tableModified;

        this.out = null;
        this.outFile = null;
        this.table = null;
        this.readOnlyTable = null;
        this.tableModified = false;
        this.buffer = null;

        // Close output file
        File permFile = null;
        boolean ok = false;

        try {
            if (o != null) o.close();

            if (f != null) {
                permFile = new File(this.permDir, f.getName());

                if (!rename(f, permFile)) {
                    try {
                        copy(f, permFile);
                    }
                    catch (IOException io) {
                        throw (IOException)new IOException("could not commit data file").initCause(io);
                    }
                }
            }

            if (mod) {
                commitFileTable(tableToWrite);
            }
            ok = true;
        }
        finally {
            if (!ok && permFile != null) {
                permFile.delete();
            }
            if (f != null) f.delete();

            if (this.aggr != null) this.aggr.writerClosed();
        }

    }
}   // close()


void
openDataFile()
throws IOException {
    if (this.out == null) {
        // Open file
        this.outFile = getTempFile();
        makeParentDir(this.outFile);
        this.out = new FileOutputStream(this.outFile);
        this.pos = 0;
    }
}   // openDataFile()


void
commitFileTable(ItemTableRW table)
throws IOException {
    // Write temp table
    File temp = getTempFile();

    try {
        table.write(temp);

        if (commitFileTableOnSameVolume(temp)) return;   // done
        if (commitFileTableOnDifferentVolume(temp)) return;  // done

        if (!Aggregate.isWindows() || !commitFileTableOnWindows(temp)) {
            throw new IOException("could not commit table file");
        }
    }
    finally {
        temp.delete();
    }
}   // commitFileTable()


boolean
commitFileTableOnSameVolume(File newTable)
throws IOException {
    return rename(newTable, this.tableFile);
}   // commitFileTableOnSameVolume()


boolean
commitFileTableOnDifferentVolume(File newTable)
throws IOException {
    File parent = this.tableFile.getParentFile();
    File temp = new File(parent, getTempName());

    try {
        copy(newTable, temp);

        return rename(temp, this.tableFile);
    }
    finally {
        temp.delete();
    }
}   // commitFileTableOnDifferentVolume()


boolean
commitFileTableOnWindows(File newTable)
throws IOException {
    File backup = getBackupTableFile();

    int tries = 0;
    int timeout = 25;

    while (true) {
        ++tries;

        rename(this.tableFile, backup);

        if (commitFileTableOnSameVolume(newTable)) {
            backup.delete();
            return true;
        }
        try {
            if (commitFileTableOnDifferentVolume(newTable)) {
                backup.delete();
                return true;
            }
        }
        catch (IOException e) {
            // The old table is put back before the failure is passed on
            rename(backup, this.tableFile);
            throw e;
        }

        if (tries >= 8) {
            if (!rename(backup, this.tableFile) && !this.tableFile.isFile()) {
                throw new IOException("could not commit table file or restore backup");
            }

            return false;
        }

        // Wait before the next attempt
        Aggregate.sleep(timeout);
        timeout *= 2;
    }
}   // commitFileTableOnWindows()


File
getTempFile() {
    String name = getTempName();

    return new File(this.tempDir, name);
}   // getTempFile()


File
getBackupTableFile() {
    File parent = this.tableFile.getParentFile();

    return new File(parent, this.tableFile.getName() + ".bak-" + getTempName());
}   // getBackupTableFile()


String getTempName() {
    return UUID.randomUUID().toString().toLowerCase(Locale.US);
}   // getTempName()


void
makeParentDir(File f)
throws IOException {
    File parent = f.getParentFile();

    if (parent != null) {
        parent.mkdirs();

        if (!parent.isDirectory()) {
            throw new IOException("Can't create directory " + parent.getAbsolutePath());
        }
    }
}   // makeParentDir()


void
copy(File src, File dst)
throws IOException {
    byte[] buffer = new byte[8192];

    FileInputStream in = new FileInputStream(src);

    try {
        makeParentDir(dst);

        FileOutputStream out = new FileOutputStream(dst);

        try {
            int count;

            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        }
        finally {
            out.close();
        }
    }
    finally {
        in.close();
    }
}   // copy()


boolean
rename(File src, File dst) {
    File parent = dst.getParentFile();

    if (parent != null) {
        parent.mkdirs();

        if (!parent.isDirectory()) return false;
    }

    return src.renameTo(dst);
}   // rename()


}   // AggregateWriter
