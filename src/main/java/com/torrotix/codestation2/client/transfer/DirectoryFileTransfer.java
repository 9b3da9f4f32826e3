/*
 * Copies the contents of one source directory into each of several target directories, then
 * applies the special-file and permission metadata found in each target, and returns a
 * FileTransferResult mapping each target to the files copied there. Each target gets its own
 * JavaFileCopier and its own transferred-files list, but all copiers share one newFiles list of
 * created entries, so a failure anywhere deletes what earlier targets received too. An instance
 * serves a single transfer: the list overload marks it completed on success or failure, and any
 * later call throws IllegalStateException. The single-target overload delegates to the list
 * overload.
 */
package com.torrotix.codestation2.client.transfer;

import com.torrotix.codestation2.client.util.Logger;
import com.torrotix.codestation2.client.util.WrappingLogger;
import com.torrotix.codestation2.common.ArtifactFilterSpecifier;
import com.torrotix.commons.util.IO;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Transfers files from an internal directory.
 */
public class DirectoryFileTransfer
implements FileTransfer {
    /**
     * Source directory whose contents are copied into every target.
     */
    private File setDir;
    /**
     * Include/exclude patterns handed to both the copier and the metadata handler; may be null, in
     * which case JavaFileCopier includes every file.
     */
    private ArtifactFilterSpecifier filter;
    /**
     * Set at the end of the list overload whether it succeeds or throws, so the instance cannot be
     * reused.
     */
    private boolean completed;

    /**
     * Create an instance.
     * @param setDir The directory to transfer.
     * @param filter Filter spec to describe which files to include.
     */
    public DirectoryFileTransfer(File setDir, ArtifactFilterSpecifier filter) {
        this.setDir = setDir;
        this.filter = filter;
    }

    @Override
    public FileTransferResult transferTo(File target, Logger logger, boolean verbose, boolean preserveTimestamps,   boolean includeDirsAndSymlinks, boolean includePermissions, boolean includeOwner, boolean includeGroup)
    throws IOException {
        // Wrapping the target in a singleton list keeps one code path for both overloads.
        return transferTo(Collections.singletonList(target), logger, verbose, preserveTimestamps, includeDirsAndSymlinks, includePermissions, includeOwner, includeGroup);
    }

    @Override
    public FileTransferResult transferTo(List<File> targets, Logger logger, boolean verbose, boolean preserveTimestamps,  boolean includeDirsAndSymlinks, boolean includePermissions, boolean includeOwner, boolean includeGroup)
    throws IOException {
        assertNotCompleted();

        logger = new WrappingLogger(logger);

        long start = System.currentTimeMillis();
        boolean successful = false;
        // Becomes the content of the returned result: target to the files written there, in copy
        // order.
        Map<File, List<File>> target2files = new HashMap<File, List<File>>();
        // Shared by every target's copier and by expandMetadata; it collects directories and files
        // that did not exist before, which is what IO.cleanup removes on failure.
        List<File> newFiles = new ArrayList<File>();
        
        try {
            for (File target : targets) {
                List<File> transferredFiles = new ArrayList<File>();
                // A fresh copier per target keeps transferredFiles per target while newFiles keeps
                // accumulating across targets.
                FileCopier fileCopier = new JavaFileCopier(newFiles, transferredFiles, filter);
                
                long targetStart = System.currentTimeMillis();
                logger.info("Transferring files from " + setDir + " to " + target);
                fileCopier.copy(setDir, target, logger, verbose, preserveTimestamps);
                long duration = System.currentTimeMillis() - targetStart;
                logger.info("Transferred files from " + setDir + " to " + target + " in " + duration + " ms.");
                
                // Runs after the copy because it reads the metadata file from the target itself;
                // newFiles is passed on as the handler's createdFiles list.
                expandMetadata(target, newFiles, filter, logger,  includeDirsAndSymlinks, includePermissions, includeOwner, includeGroup);

                target2files.put(target, transferredFiles);
            }
        }
        catch (Throwable e) {
            // Marked completed before rethrowing, so a failed instance also rejects a second call.
            setCompleted(true);

            if (!successful) {
                // Removes only entries recorded as newly created; files that already existed and
                // were overwritten are left with their new content.
                IO.cleanup(newFiles);
            }
            // The original Throwable is rethrown unchanged; this compiles against the declared
            // IOException because the try body throws only IOException and unchecked exceptions.
            throw e;
        }

        successful = true;
        setCompleted(true);

        if (!successful) {
            IO.cleanup(newFiles);
        }

        long duration = System.currentTimeMillis() - start;
        if (logger != null) {
            logger.info("Transferred files to all targets in " + duration + " ms.");
        }
        // The duration spans all targets, including metadata handling.
        return new FileTransferResult(target2files, duration, logger);
    }

    @Override
    public void abort() {
    }

    private void assertNotCompleted() {
        if (completed) {
            throw new IllegalStateException("transfer already completed");
        }
    }

    public boolean isCompleted() {
        return completed;
    }

    private void setCompleted(boolean completed) {
        this.completed = completed;
    }

    /**
     * Looks for the metadata file directly inside target and applies it only when at least one
     * metadata flag is set.
     */
    private void expandMetadata(File target, List<File> createdFiles, ArtifactFilterSpecifier filter, Logger logger, boolean includeDirsAndSymlinks,   boolean includePermissions, boolean includeOwner, boolean includeGroup)
    throws IOException {
        // Fixed name relative to the target root, not to the source directory.
        File metadataFile = new File(target, "...torrotix-special-file-info");
        // The finally block deletes the metadata file whether it was applied, skipped because no
        // flag was set, or the handler threw; the result of delete is ignored.
        try {
            if (metadataFile.isFile()) {
                // Metadata is only handled when at least one of the flags is set
                if ((includeDirsAndSymlinks || includePermissions || includeOwner || includeGroup)) {
                    FileMetaDataHandler metadataHandler = new FileMetaDataHandler(metadataFile, target, createdFiles, filter, logger,  includeDirsAndSymlinks, includePermissions, includeOwner, includeGroup);
                    metadataHandler.handleMetaData();
                }

            }
        }
        finally {
            // this should always get deleted. The Metadata file should be hidden from the user. 
            metadataFile.delete();
        }
    }
}
