/*
 * Walks the entries of a FileMetadataReader, maps each one onto a file under base, tests it
 * against an include/exclude filter, and applies one attribute from its UnixPermissions view: mode
 * via chmod, group via chgrp, or owner via chown. Each public pass reads the reader to its end, so
 * one instance is good for a single pass. When Unix.isUnix() is false, a pass logs a message and
 * returns without reading anything. A null permission view is skipped, and the first failing
 * command ends the pass with an IOException naming the file.
 */
package com.torrotix.codestation2.client.transfer;

import com.torrotix.codestation2.client.filemetadata.FileMetadataReader;
import com.torrotix.codestation2.client.util.Logger;
import com.torrotix.codestation2.common.ArtifactFilterSpecifier;
import com.torrotix.commons.fileutils.DirectoryFileFilter;
import com.torrotix.commons.fileutils.filelister.TypedFile;
import com.torrotix.commons.util.unix.Unix;
import com.torrotix.commons.util.unix.UnixPermissions;

import java.io.File;
import java.io.IOException;

class FilePermissionSetter {
    private final Unix unix;
    private final Logger log;
    private final File base;
    private final FileMetadataReader reader;
    private final DirectoryFileFilter fileFilter;

    FilePermissionSetter(Logger log, File base, FileMetadataReader reader, ArtifactFilterSpecifier filter) {
        // Uses a default Unix instance; the other constructor accepts one from the caller.
        this(new Unix(), log, base, reader, filter);
    }

    FilePermissionSetter(Unix unix, Logger log, File base, FileMetadataReader reader, ArtifactFilterSpecifier filter) {
        // unix, log, base and reader are required; filter alone may be null.
        if (unix == null) {
            throw new NullPointerException("unix");
        }

        if (log == null) {
            throw new NullPointerException("log");
        }

        if (base == null) {
            throw new NullPointerException("base");
        }

        if (reader == null) {
            throw new NullPointerException("reader");
        }

        this.unix = unix;
        this.log = log;
        this.base = base;
        this.reader = reader;

        // The filter is rooted at base, and the ArtifactFilterSpecifier's patterns are added only
        // when one is given.
        this.fileFilter = DirectoryFileFilter.getFilter(base);
        if (filter != null) {
            fileFilter.addIncludes(filter.getIncludes());
            fileFilter.addExcludes(filter.getExcludes());
        }
    }

    void setPermissions() throws IOException {
        if (this.unix.isUnix()) {
            while (this.reader.moveNext()) {
                TypedFile file = this.reader.current();
                // The translated file, not the metadata entry, is what the filter tests and what
                // gets changed.
                File translatedFile = file.translate(this.base);

                if (this.fileFilter.accept(translatedFile)) {
                    // The view may be null; the private setters then do nothing for this entry.
                    UnixPermissions permissions = (UnixPermissions) file.permissionView(UnixPermissions.class);
                    setPermissions(translatedFile, permissions);
                }
                else {
                    this.log.debug("File " + translatedFile + " filtered out");
                }
            }
        }
        else {
            this.log.info("File permissions will not be set: not supported on this platform");
        }
    }

    private void setPermissions(File file, UnixPermissions permissions) throws IOException {
        if (permissions != null) {
            this.log.debug("Setting permissions on " + file.getAbsolutePath() + " to " + permissions);

            try {
                // Applies only the mode bits; owner and group are handled by their own passes.
                this.unix.chmod(file, permissions.getMode());
            }
            catch (IOException e) {
                String message = "Unable to set mode of " + file + ": " + e.getMessage();
                // Adds the file name to the message and keeps the cause; entries after this one
                // are not processed.
                throw (IOException) new IOException(message).initCause(e);
            }
        }
    }

    void setGroup() throws IOException {
        if (this.unix.isUnix()) {
            while (this.reader.moveNext()) {
                TypedFile file = this.reader.current();
                File translatedFile = file.translate(this.base);

                if (this.fileFilter.accept(translatedFile)) {
                    UnixPermissions permissions = (UnixPermissions) file.permissionView(UnixPermissions.class);
                    setGroup(translatedFile, permissions);
                }
                else {
                    this.log.debug("File " + translatedFile + " filtered out");
                }
            }
        }
        else {
            this.log.info("File group will not be set: not supported on this platform");
        }
    }

    private void setGroup(File file, UnixPermissions permissions) throws IOException {
        if (permissions != null) {
            this.log.debug("Setting permissions on " + file.getAbsolutePath() + " to " + permissions);

            try {
                // Group and owner below follow the same loop as the mode pass, differing only in
                // which attribute they apply.
                this.unix.chgrp(file, permissions.getGroup());
            }
            catch (IOException e) {
                String message = "Unable to set group of " + file + ": " + e.getMessage();
                throw (IOException) new IOException(message).initCause(e);
            }
        }
    }

    void setOwner() throws IOException {
        if (this.unix.isUnix()) {
            while (this.reader.moveNext()) {
                TypedFile file = this.reader.current();
                File translatedFile = file.translate(this.base);

                if (this.fileFilter.accept(translatedFile)) {
                    UnixPermissions permissions = (UnixPermissions) file.permissionView(UnixPermissions.class);
                    setOwner(translatedFile, permissions);
                }
                else {
                    this.log.debug("File " + translatedFile + " filtered out");
                }
            }
        }
        else {
            this.log.info("File owner will not be set: not supported on this platform");
        }
    }

    private void setOwner(File file, UnixPermissions permissions) throws IOException {
        if (permissions != null) {
            this.log.debug("Setting permissions on " + file.getAbsolutePath() + " to " + permissions);

            try {
                // A chown failure stops the pass the same way a chmod failure does.
                this.unix.chown(file, permissions.getUser());
            }
            catch (IOException e) {
                String message = "Unable to set owner of " + file + ": " + e.getMessage();
                throw (IOException) new IOException(message).initCause(e);
            }
        }
    }
}
