/*
 * Applies one target's metadata file to that target in two steps: special-file creation through
 * SpecialFileCreator, then, if any of the permission, owner or group flags is set, attribute
 * changes through FilePermissionSetter. Every pass opens the metadata file again and reads it from
 * the start with a new FileMetadataReader, because a reader is consumed by one pass. A metadata
 * file that cannot be opened makes that pass log and return without error. The caller's
 * createdFiles list is passed to SpecialFileCreator.createFiles, together with the
 * includeDirsAndSymlinks flag.
 */
package com.torrotix.codestation2.client.transfer;

import com.torrotix.codestation2.client.filemetadata.FileMetadataReader;
import com.torrotix.codestation2.client.util.Logger;
import com.torrotix.codestation2.client.util.WrappingLogger;
import com.torrotix.codestation2.common.ArtifactFilterSpecifier;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.concurrent.ExecutionException;

class FileMetaDataHandler {
    private final File metadataFile;
    private final File target;
    private final List<File> createdFiles;
    private final ArtifactFilterSpecifier filter;
    private final Logger log;
    private final boolean includeDirsAndSymlinks;
    private final boolean includePermissions;
    private final boolean includeOwner;
    private final boolean includeGroup;

    FileMetaDataHandler(File metadataFile, File target, List<File> createdFiles,
                        ArtifactFilterSpecifier filter, Logger log, boolean includeDirsAndSymlinks,
                        boolean includePermissions, boolean includeOwner, boolean includeGroup) {
        this.metadataFile = metadataFile;
        this.target = target;
        this.createdFiles = createdFiles;
        this.filter = filter;
        // The logger is wrapped again here, so the handler works the same whether or not the
        // caller already wrapped it.
        this.log = new WrappingLogger(log);
        this.includeDirsAndSymlinks = includeDirsAndSymlinks;
        this.includePermissions = includePermissions;
        this.includeOwner = includeOwner;
        this.includeGroup = includeGroup;
    }

    void handleMetaData() throws IOException {
        // Special-file creation runs first and unconditionally, so the permission passes see
        // whatever it created; includeDirsAndSymlinks is passed down rather than checked here.
        createSpecialFiles(true);

        if (includePermissions || includeOwner || includeGroup) {
            setPermissions();
        }
    }

    private void createSpecialFiles(boolean createDirectories) throws IOException {
        InputStream in;
        try {
            in = new BufferedInputStream(new FileInputStream(this.metadataFile));
        }
        catch (FileNotFoundException e) {
            String message = "No metadata for special files found, skipping operation";
            if (this.log != null) {
                this.log.info(message);
                this.log.debug(message, e);
            }

            // A missing metadata file is not an error; the transfer continues without special
            // files.
            return;
        }

        this.log.info("Creating special files on artifact transfer...");
        long start = System.currentTimeMillis();

        FileMetadataReader reader = new FileMetadataReader(in);
        try {
            SpecialFileCreator creator = new SpecialFileCreator(this.log, this.target, reader, this.filter);
            creator.createFiles(createdFiles, createDirectories, includeDirsAndSymlinks);
        }
        catch (IOException e) {
            throw e;
        }
        catch (ExecutionException e) {
            // ExecutionException is wrapped with its cause so the method can keep declaring only
            // IOException.
            throw (IOException) new IOException("Failed to create special files").initCause(e);
        }
        catch (InterruptedException e) {
            // On interruption the interrupt flag is restored and the method returns normally,
            // ending this pass early without an error.
            Thread.currentThread().interrupt();
        }
        finally {
            // The reader is closed and the duration logged even when creation fails.
            reader.close();
            long duration = System.currentTimeMillis() - start;
            this.log.info("Creating special files on artifact transfer completed in " + duration + " ms.");
        }
    }

    private void setPermissions() throws IOException {
        // setPermissions tests for specific flags internally
        InputStream in;
        try {
            in = new BufferedInputStream(new FileInputStream(this.metadataFile));
        }
        catch (FileNotFoundException e) {
            String message = "No metadata for permissions found, skipping operation";
            if (this.log != null) {
                this.log.info(message);
                this.log.debug(message, e);
            }

            return;
        }

        this.log.info("Setting permissions on artifact transfer...");
        long start = System.currentTimeMillis();

        // This first reader serves the mode pass; the owner and group passes each replace it.
        FileMetadataReader reader = new FileMetadataReader(in);
        try {
            FilePermissionSetter setter = new FilePermissionSetter(this.log, this.target, reader, this.filter);
            if (includePermissions) {
                setter.setPermissions();
            }
            // Each pass reads the whole metadata file, so owner and group get a fresh reader.
            if (includeOwner) {
                // The previous reader is closed before being replaced, and the finally block
                // closes whichever reader is current at that point.
                reader.close();
                reader = new FileMetadataReader(new BufferedInputStream(new FileInputStream(this.metadataFile)));
                new FilePermissionSetter(this.log, this.target, reader, this.filter).setOwner();
            }
            if (includeGroup) {
                reader.close();
                reader = new FileMetadataReader(new BufferedInputStream(new FileInputStream(this.metadataFile)));
                new FilePermissionSetter(this.log, this.target, reader, this.filter).setGroup();
            }
        }
        finally {
            reader.close();
            long duration = System.currentTimeMillis() - start;
            this.log.info("Setting permissions on artifact transfer completed in " + duration + " ms.");
        }
    }
}
