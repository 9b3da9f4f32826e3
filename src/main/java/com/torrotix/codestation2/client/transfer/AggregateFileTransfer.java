/*
 * Wraps an aggregate stream reader from the server so its contents can be written to one or more
 * target directories. Instances come only from wrap. Both transferTo overloads end in the list
 * form. That form fills a WriteContext from the caller's flags, hands the reader and a new
 * temporary directory to AggregateStreamDiskWriter, and builds the result from the output paths
 * the writer recorded. The reader is closed in a finally block, so it is closed whether the write
 * succeeds or throws.
 */
package com.torrotix.codestation2.client.transfer;

import com.torrotix.codestation2.client.cache.AggregateStreamDiskWriter;
import com.torrotix.codestation2.client.cache.WriteContext;
import com.torrotix.codestation2.client.util.Logger;
import com.torrotix.codestation2.common.aggregate.AggregateStreamReader;
import com.torrotix.commons.util.IO;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * Writes an aggregate stream from the server to the target directories, through
 * AggregateStreamDiskWriter.
 */
public class AggregateFileTransfer implements FileTransfer {

    private final AggregateStreamReader reader;

    private AggregateFileTransfer(AggregateStreamReader reader) {
        this.reader = reader;
    }

    /**
     * Null, as the client returns for a set that is unchanged or empty, stays null.
     */
    public static FileTransfer wrap(AggregateStreamReader reader) {
        return reader == null ? null : new AggregateFileTransfer(reader);
    }

    public FileTransferResult transferTo(File target, Logger logger, boolean verbose, boolean preserveTimestamps,  boolean includeDirsAndSymlinks, boolean includePermissions, boolean includeOwner, boolean includeGroup) throws IOException {
        // A single target becomes a one-element list, so both overloads follow the same path.
        return transferTo(Collections.singletonList(target), logger, verbose, preserveTimestamps,
                includeDirsAndSymlinks, includePermissions, includeOwner, includeGroup);
    }

    public FileTransferResult transferTo(List<File> targets, Logger logger, boolean verbose, boolean preserveTimestamps,  boolean includeDirsAndSymlinks, boolean includePermissions, boolean includeOwner, boolean includeGroup) throws IOException {
        long start = System.currentTimeMillis();
        WriteContext ctx = new WriteContext(targets);
        ctx.setLogger(logger);
        ctx.setVerbose(verbose);
        // Verification is switched on for every transfer, whatever the caller's flags.
        ctx.setVerify(true);
        ctx.setPreserveTimeStamps(preserveTimestamps);
        ctx.setIncludeDirsAndSymlinks(includeDirsAndSymlinks);
        ctx.setIncludePermissions(includePermissions);
        ctx.setIncludeOwner(includeOwner);
        ctx.setIncludeGroup(includeGroup);
        // The writer fills this empty map, and the result is built from it.
        ctx.setOutputPaths(new HashMap<File, List<File>>());
        // Holds the whole stream while it is written to more than one target.
        File tempDir = Files.createTempDirectory("codestation").toFile();
        try {
            new AggregateStreamDiskWriter(reader, tempDir, ctx).write();
        }
        finally {
            // On failure this cleanup still runs and the exception propagates, so the result is
            // built only after a successful write.
            abort();
            IO.delete(tempDir);
        }
        // The duration covers temp directory creation and cleanup as well as the write.
        return new FileTransferResult(ctx.getOutputPaths(), System.currentTimeMillis() - start, logger);
    }

    public void abort() {
        IO.close(reader);
    }
}
