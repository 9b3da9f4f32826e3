/*
 * Transfers files into one or more target directories, with flags for verbose logging, timestamps,
 * special files, permissions, owner and group, and reports the result as a FileTransferResult.
 */
package com.torrotix.codestation2.client.transfer;

import com.torrotix.codestation2.client.util.Logger;

import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * Transfers files.
 */
public interface FileTransfer {
    FileTransferResult transferTo(File target, Logger logger, boolean verbose, boolean preserveTimestamps,  boolean includeDirsAndSymlinks, boolean includePermissions, boolean includeOwner, boolean includeGroup) throws IOException;
    /**
     * Targets are handled in list order.
     */
    FileTransferResult transferTo(List<File> targets, Logger logger, boolean verbose, boolean preserveTimestamps,  boolean includeDirsAndSymlinks, boolean includePermissions, boolean includeOwner, boolean includeGroup) throws IOException;

    void abort();
}
