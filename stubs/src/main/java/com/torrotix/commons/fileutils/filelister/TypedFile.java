/*
 * Stand-in replacement for the maker's library class
 * com.torrotix.commons.fileutils.filelister.TypedFile, which cannot be had. One entry of a file
 * listing: its '/'-separated path relative to the listed base, its type, the target of a symlink
 * as read, and optional Unix permission data.
 */
package com.torrotix.commons.fileutils.filelister;

import java.io.File;

import com.torrotix.commons.util.unix.UnixPermissions;

public class TypedFile {

    private final String path;
    private final FileType type;
    private final String linkPath;
    private final UnixPermissions permissions;

    public TypedFile(String path, FileType type, String linkPath, UnixPermissions permissions) {
        this.path = path;
        this.type = type;
        this.linkPath = linkPath;
        this.permissions = permissions;
    }

    public String path() {
        return path;
    }

    public FileType type() {
        return type;
    }

    public String linkPath() {
        return linkPath;
    }

    public File translate(File base) {
        return new File(base, path.replace('/', File.separatorChar));
    }

    /** The permission data as the given view, or null when the entry carries none. */
    public <T> T permissionView(Class<T> view) {
        return view.isInstance(permissions) ? view.cast(permissions) : null;
    }
}
