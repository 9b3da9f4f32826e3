package com.torrotix.codestation2.client.filemetadata;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import com.torrotix.commons.fileutils.filelister.TypedFile;
import com.torrotix.commons.util.unix.UnixPermissions;

/**
 * Writes the special file info sent with an upload: for each entry its relative path, type, link
 * target and optional mode, owner and group. FileMetadataReader reads it back.
 */
public class FileMetadataWriter {

    private final DataOutputStream out;

    public FileMetadataWriter(OutputStream out) {
        this.out = new DataOutputStream(out);
    }

    public void addEntry(TypedFile file) throws IOException {
        out.writeBoolean(true);
        out.writeUTF(file.path());
        out.writeUTF(file.type().name());
        out.writeUTF(file.linkPath() == null ? "" : file.linkPath());
        UnixPermissions permissions = file.permissionView(UnixPermissions.class);
        out.writeBoolean(permissions != null);
        if (permissions != null) {
            out.writeInt(permissions.getMode());
            out.writeUTF(permissions.getUser() == null ? "" : permissions.getUser());
            out.writeUTF(permissions.getGroup() == null ? "" : permissions.getGroup());
        }
    }

    /** Ends the entries and closes the stream. */
    public void close() throws IOException {
        try {
            out.writeBoolean(false);
        }
        finally {
            out.close();
        }
    }
}
