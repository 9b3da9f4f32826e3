/*
 * Copies one set directory into each of a list of targets, in list order, by running a
 * NativeFileCopier per target with the two command templates given at construction. The
 * single-target transferTo wraps its target in a one-element list and delegates, so both forms
 * share one code path. An instance serves a single transfer: the completed flag is set in a
 * finally block after success or failure, and any later transferTo throws IllegalStateException.
 * The result carries the target map, the total elapsed time and the wrapped logger.
 */
package com.torrotix.codestation2.client.transfer;

import com.torrotix.codestation2.client.util.Logger;
import com.torrotix.codestation2.client.util.WrappingLogger;
import com.torrotix.commons.util.IO;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NativeFileTransfer
    implements FileTransfer
{
    /**
     * Source directory; the same tree is copied to every target.
     */
    private File setDir;
    private boolean completed;
    /**
     * Passed unchanged to each NativeFileCopier; used when timestamps are not preserved.
     */
    private String nativeCopyCommandTemplate;
    /**
     * Passed unchanged to each NativeFileCopier; used when timestamps are preserved.
     */
    private String nativeCopyCommandPreserveTimestampsTemplate;

    public NativeFileTransfer(File setDir, String nativeCopyCommandTemplate,
            String nativeCopyCommandPreserveTimestampsTemplate)
    {
        this.setDir = setDir;
        this.nativeCopyCommandTemplate = nativeCopyCommandTemplate;
        this.nativeCopyCommandPreserveTimestampsTemplate = nativeCopyCommandPreserveTimestampsTemplate;
    }

    /**
     * @see FileTransfer#transferTo(File, Logger, boolean, boolean, boolean, boolean, boolean, boolean)
     */
    public FileTransferResult transferTo(final File target, Logger logger, 
                                         final boolean verbose,
                                         final boolean preserveTimeStamps,
                                         final boolean includeDirsAndSymlinks,
                                         final boolean includePermissions,
                                         final boolean includeOwner,
                                         final boolean includeGroup)
        throws IOException
    {
        // Delegating keeps the completed check and the logging in one place.
        return transferTo(Collections.singletonList(target), logger, 
                          verbose, preserveTimeStamps, includeDirsAndSymlinks,
                          includePermissions, includeOwner, includeGroup);
    }
    
    /**
     * @see FileTransfer#transferTo(List, Logger, boolean, boolean,boolean, boolean, boolean, boolean)
     */
    public FileTransferResult transferTo(final List<File> targets, Logger logger, 
                                         final boolean verbose,
                                         final boolean preserveTimeStamps,
                                         final boolean includeDirsAndSymlinks,
                                         final boolean includePermissions,
                                         final boolean includeOwner,
                                         final boolean includeGroup)
        throws IOException
    {
        // Fails fast on a second use; completed is never reset once set.
        assertNotCompleted();

        // The wrapped logger is used for all messages below and is the one handed back in the
        // result.
        logger = new WrappingLogger(logger);
        
        long start = System.currentTimeMillis();
        
        boolean successful = false;

        Map<File, List<File>> target2files = new HashMap<File, List<File>>();

        List<File> newFiles = new ArrayList<File>();
        try {
            for (File target : targets) {
                // Each target gets a fresh copier built from the same templates, so no copier
                // state carries over between targets.
                FileCopier fileCopier = new NativeFileCopier(nativeCopyCommandTemplate, nativeCopyCommandPreserveTimestampsTemplate);

                long targetStart = System.currentTimeMillis();
                logger.info("Transferring files from " + setDir + " to " + target);
                // An IOException from any target ends the loop: earlier targets keep their copies
                // and later targets are never attempted.
                fileCopier.copy(setDir, target, logger, verbose, preserveTimeStamps); 
                long duration = System.currentTimeMillis() - targetStart;
                logger.info("Transferred files from " + setDir + " to " + target + " in " + duration + " ms.");
            }
            // Reached only after every target has been copied without an exception.
            successful = true;
        }
        finally {
            // Runs on failure too, so a failed transfer cannot be retried on the same instance.
            setCompleted(true);

            if (!successful) {
                IO.cleanup(newFiles);
            }
        }

        // Measured from before the first target, so it covers every copy plus the per-target
        // logging.
        long duration = System.currentTimeMillis() - start;
        if (logger != null) {
            logger.info("Transferred files to all targets in " + duration + " ms.");
        }
        
        return new FileTransferResult(target2files, duration, logger);
    }
    
    /**
     * @see FileTransfer#abort()
     */
    public void abort() {
    }
    
    private void assertNotCompleted() {
        // Guards both transferTo forms; the single-target form reaches it through delegation.
        if (completed) {
            throw new IllegalStateException("transfer already completed");
        }
    }
    
    /**
     * @see FileTransfer#isCompleted()
     */
    public boolean isCompleted() {
        // True after any transferTo has returned or thrown.
        return completed;
    }

    private void setCompleted(final boolean completed) {
        this.completed = completed;
    }
}
