/*
 * Parses the stream FileMetadataWriter produces, where each entry starts with a true flag, then
 * path, type name, link path and a flag for mode, user and group, and a false flag ends the list.
 * Callers loop on moveNext and read current after each true result.
 */
package com.torrotix.codestation2.client.filemetadata;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import com.torrotix.commons.fileutils.filelister.FileType;
import com.torrotix.commons.fileutils.filelister.TypedFile;
import com.torrotix.commons.util.unix.UnixPermissions;

/**
 * Reads the entries that FileMetadataWriter wrote, one at a time.
 */
public class FileMetadataReader {

    private final DataInputStream in;
    private TypedFile current;

    public FileMetadataReader(InputStream in) {
        this.in = new DataInputStream(in);
    }

    /** Moves to the next entry; false at the end of the entries. */
    public boolean moveNext() throws IOException {
        // Cleared first, so after the end or a read failure current returns null rather than the
        // previous entry.
        current = null;
        if (!in.readBoolean()) {
            return false;
        }
        String path = in.readUTF();
        // An unknown type name makes valueOf throw IllegalArgumentException.
        FileType type = FileType.valueOf(in.readUTF());
        String linkPath = in.readUTF();
        UnixPermissions permissions = null;
        if (in.readBoolean()) {
            int mode = in.readInt();
            String user = in.readUTF();
            String group = in.readUTF();
            permissions = new UnixPermissions(mode, user.isEmpty() ? null : user, group.isEmpty() ? null : group);
        }
        current = new TypedFile(path, type, linkPath.isEmpty() ? null : linkPath, permissions);
        return true;
    }

    public TypedFile current() {
        return current;
    }

    public void close() throws IOException {
        in.close();
    }
}
