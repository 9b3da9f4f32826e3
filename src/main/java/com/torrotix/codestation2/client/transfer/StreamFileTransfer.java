/*
 * Reads a file set from an input stream in a length-prefixed binary format and writes it into one
 * or more target directories. The single-target transferTo reads a count, then for each entry a
 * UTF name, a size, a timestamp and that many content bytes; one reserved entry name carries
 * directory timestamps, which are applied after all files are written. It then hands the
 * special-file metadata file to FileMetaDataHandler to recreate directories, symlinks, permissions
 * and ownership. For several targets the stream is first written into a randomly named temporary
 * directory, which JavaFileCopier copies into each target before expansion there. The stream is
 * read once: every path closes it and sets completed, and files created by a failed run are
 * cleaned up.
 */
package com.torrotix.codestation2.client.transfer;

import com.torrotix.codestation2.client.util.Logger;
import com.torrotix.codestation2.client.util.WrappingLogger;
import com.torrotix.codestation2.common.ArtifactFilterSpecifier;
import com.torrotix.commons.fileutils.FileUtils;
import com.torrotix.commons.util.IO;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.codec.binary.Hex;

public class StreamFileTransfer
    implements FileTransfer
{
    /**
     * Consumed by a single transferTo and closed by close.
     */
    private final InputStream in;
    /**
     * Passed to FileMetaDataHandler during metadata expansion.
     */
    private final ArtifactFilterSpecifier filter;
    
    /**
     * Set only by close; once true, both transferTo forms throw IllegalStateException.
     */
    boolean completed;

    public StreamFileTransfer(InputStream in, ArtifactFilterSpecifier filter) {
        this.in = in;
        this.filter = filter;
    }

    /**
     * @see FileTransfer#transferTo(List, Logger, boolean, boolean, boolean, boolean, boolean, boolean)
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
        logger = new WrappingLogger(logger);
        FileTransferResult result;

        // A single target is written directly, with no temporary directory.
        if (targets.size() == 1) {
            final File target = targets.get(0);

            result = transferTo(target, logger, verbose, preserveTimeStamps, 
                                includeDirsAndSymlinks, includePermissions,
                                includeOwner, includeGroup);
        }
        else {
            assertNotCompleted();
            
            List<File> newFiles = new ArrayList<File>();
            Map<File, List<File>> target2files = new HashMap<File, List<File>>();

            long start = System.currentTimeMillis();
            
            boolean successful = false;
            try {
                try {
                    // Created fresh for this transfer and deleted in the finally below.
                    File transferTempDir = getTempDirectory();

                    try {
                        
                        logger.debug("Beginning transfer to temp directory " + transferTempDir);
                        // With every include flag false, expandMetadata does nothing here, so the
                        // metadata file stays in the temporary directory as an ordinary file and
                        // is copied to each target, where it is expanded. This call also closes
                        // the stream and sets completed.
                        transferTo(transferTempDir, logger, 
                                   verbose, preserveTimeStamps, 
                                   false, false, false, false);    // do the filtering during the 2nd pass
                        logger.debug("Transfer to temp directory complete");
                        
                        for (File target : targets) {
                            // Canonical form makes the map key match the path the copier and
                            // expansion see.
                            target = target.getCanonicalFile();
        
                            List<File> transferredFiles = new ArrayList<File>();
                            
                            // Receives the newFiles list shared across all targets and a
                            // transferredFiles list for this target only.
                            FileCopier fileCopier = new JavaFileCopier(newFiles, transferredFiles, null);
    
                            logger.debug("Beginning copy to target " + target);
                            fileCopier.copy(transferTempDir, target, logger, verbose, preserveTimeStamps);
                            // Expansion uses this target's transferred list, so each target is
                            // processed on its own.
                            expandMetadata(target, transferredFiles, filter, logger, includeDirsAndSymlinks,
                                           includePermissions, includeOwner, includeGroup);
                            logger.debug("Copy complete");
                            
                            target2files.put(target, transferredFiles);
                        }
                    }
                    finally {
                        try {
                            // Cleanup errors are swallowed so they neither mask an exception from
                            // the copy nor fail a finished transfer.
                            IO.delete(transferTempDir);
                        }
                        catch (Exception swallow) {}
                    }
                }
                finally {
                    // Closes the stream even when creating the temporary directory or the first
                    // pass threw before its own close.
                    close();
                }
                successful = true;
            }
            finally {
                if (!successful) {
                    // Removes what newFiles records across all targets when any step failed.
                    IO.cleanup(newFiles);
                }
            }

            long duration = System.currentTimeMillis() - start;
            result = new FileTransferResult(target2files, duration, logger);
        }
        
        return result;
    }

    /**
     * @see FileTransfer#transferTo(File, Logger, boolean, boolean, boolean, boolean, boolean, boolean)
     */
    public FileTransferResult transferTo(File target, Logger logger, 
                                         final boolean verbose,
                                         final boolean preserveTimeStamps,
                                         final boolean includeDirsAndSymlinks,
                                         final boolean includePermissions,
                                         final boolean includeOwner,
                                         final boolean includeGroup)
        throws IOException
    {
        assertNotCompleted();

        logger = new WrappingLogger(logger);

        if (!preserveTimeStamps) {
            logger.debug("Timestamp preservation disabled");
        }
        
        List<File> newFiles = new ArrayList<File>();
        List<File> transferredFiles = new ArrayList<File>();
        long start = System.currentTimeMillis();
        long fileTime = 0;
        boolean successful = false;
        logger.debug("Transfering to " +target);
        try {
            try {
                // Every field below is read from this one wrapper in the order the format defines.
                DataInputStream din = IO.data(in);

                // Made canonical before any isWithin check; the reassigned value is also the key
                // of the result map.
                target = target.getCanonicalFile();

                // Directories created here are recorded so a failed run removes them.
                IO.mkdirs(target, newFiles);

                // The logged count subtracts one when timestamps are preserved, treating one entry
                // as the timestamp-info record.
                long numFiles = din.readLong();
                ByteArrayOutputStream dirTimestampInfoStream = new ByteArrayOutputStream();

                logger.debug((numFiles-(preserveTimeStamps?1:0)) + " files to transfer");
                
                for (long i = 0; i < numFiles; i++) {
                    String filename = FileUtils.fixFileSeparator(din.readUTF());
                    long fileSize = din.readLong();
                    
                    // The timestamp is read for every entry, even when unused, so the stream stays
                    // aligned on the next entry.
                    long timeStamp = din.readLong();

                    if (filename.equals("..file-timestamp-info..")) {
                        // directory timestamp info entry, applied after all files are written
                        long missingBytes = IO.copy(din, dirTimestampInfoStream, fileSize);
                        
                        // A nonzero result means the stream ended early: a declared size of 100
                        // with only 60 bytes left reports 40 missing.
                        if (missingBytes != 0) {
                            throw new IOException("File truncated (missing " + missingBytes + " bytes)");
                        }
                    }
                    else {
                        File file = new File(target, filename);

                        // A name such as ../x canonicalizes outside target and aborts the whole
                        // transfer, which then cleans up newFiles.
                        if (!isWithin(target, file)) {
                            throw new IOException("File " + filename + " is outside of " + target);
                        }
        
                        // Missing parent directories are created and recorded for cleanup.
                        IO.mkdirs(file.getParentFile().getCanonicalFile(), newFiles);

                        // Only files that did not exist are recorded as new; existing files are
                        // overwritten but never deleted on failure.
                        if (file.createNewFile()) {
                            newFiles.add(file);
                        }

                        logger.debug("Copying file from anthill to " + file + " (" + fileSize
                                         + " bytes)");
                        long fStart = System.currentTimeMillis();
                        // Writes the declared number of content bytes into the file.
                        long missingBytes = IO.copy(din, file, fileSize);
                        
                        if (missingBytes != 0) {
                            throw new IOException("File truncated (missing " + missingBytes + " bytes)");
                        }
                        
                        long fTime = System.currentTimeMillis()-fStart;
                        fileTime += fTime;
                        if (verbose) {
                            logger.info("Copied file to " + file + " (" + file.length()
                                                + " bytes) in " + fTime + " ms.");
                        }
        
                        // The setLastModified result is ignored, so a timestamp that cannot be set
                        // does not fail the transfer.
                        if (preserveTimeStamps) {
                            file.setLastModified(timeStamp);
                        }
        
                        // Every regular file written counts as transferred, whether it was new or
                        // overwritten.
                        transferredFiles.add(file);
                    }
                }
    
                if (dirTimestampInfoStream.size()==0) {
                    logger.debug("No directory timestamp info transferred");
                }
                
                // Each line holds a directory path and a millisecond value; splitting at the last
                // space keeps names with spaces whole, so "a b/c 12345" gives directory "a b/c"
                // and value 12345.
                if ((dirTimestampInfoStream.size()>0) && preserveTimeStamps) {
                    // apply timestamp info to directories
                    String[] lineArray = dirTimestampInfoStream.toString().split("\n");
                    
                    for (String line : lineArray) {
                        String dirName = line.substring(0, line.lastIndexOf(' '));
                        String timeStampString = line.substring(line.lastIndexOf(' ') + 1);
                        
                        File dir = new File(target, dirName);
                        
                        // Unlike a file outside target, a directory outside target is only logged
                        // and skipped.
                        if (!isWithin(target, dir)) {
                            logger.error("Directory " + dirName + " is outside of " + target);
                        }
                        else if (dir.exists()) {
                            try {
                                dir.setLastModified(Long.parseLong(timeStampString));
                                logger.debug("Updated directory " + dir.getAbsolutePath() + " timestamp to " 
                                                 + new Date(dir.lastModified()));
                            }
                            catch (NumberFormatException nfe) {
                                logger.error("Invalid timestamp info (" + timeStampString 
                                           + ") for directory " + dirName);
                            }
                        }
                    }
                }
                
                // Single-target expansion receives newFiles, the files and directories this run
                // created.
                expandMetadata(target, newFiles, filter, logger, includeDirsAndSymlinks,
                               includePermissions, includeOwner, includeGroup);
            }
            finally {
                // Runs after success or failure, so the stream is always closed and the instance
                // marked completed.
                close();
            }
            
            successful = true;
        }
        finally {
            if (!successful) {
                IO.cleanup(newFiles);
            }
        }
        
        long duration = System.currentTimeMillis() - start;
        logger.debug("Total files: " + transferredFiles.size() + ", time: " + fileTime + " ms.");
        
        // The result maps the canonical target to every file written there.
        return new FileTransferResult(Collections.singletonMap(target, transferredFiles), duration, logger);

    }
    
    /**
     * @see FileTransfer#abort()
     */
    public void abort() {
        // Closing also sets completed, so any later transferTo throws.
        close();
    }
    
    protected void close() {
        completed = true;
        IO.close(in);
    }
    
    private void assertNotCompleted() {
        if (completed) {
            throw new IllegalStateException("transfer already completed");
        }
    }
    
    private String toHex(byte[] data) {
        return new String(Hex.encodeHex(data));
    }

    private boolean isWithin(File base, File file)
        throws IOException
    {
        // Both paths are canonical, so ".." segments and links are resolved before comparing.
        String basePath = base.getCanonicalPath();
        String filePath = file.getCanonicalPath();
        if (filePath.equals(basePath)) {
            return true;
        }
        // The separator suffix prevents partial-name matches: /tmp/ab is not within /tmp/a, but
        // /tmp/a/b is.
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        return filePath.startsWith(prefix);
    }
    
    private File getTempDirectory()
        throws IOException
    {
        String tempDirPath = System.getProperty("java.io.tmpdir");

        File tempDir = new File(tempDirPath);
        IO.mkdirs(tempDir);
        
        // 16 random bytes give a 32-character uppercase hex name.
        SecureRandom random = new SecureRandom();
        byte[] bytes = new byte[16];
        
        File transferTempDir;

        int tries = 0;
        do {
            random.nextBytes(bytes);
            
            String name = toHex(bytes).toUpperCase();
            
            transferTempDir = new File(tempDir, name);
            tries++;
        }
        while (!transferTempDir.mkdir() && (tries < 10));
        
        // After ten failed attempts, the last candidate decides whether an exception is thrown.
        if (!transferTempDir.isDirectory()) {
            throw new IOException("Unable to create temporary directory");
        }
        
        return transferTempDir;
    }

    private void expandMetadata(File target, List<File> createdFiles, ArtifactFilterSpecifier filter, Logger logger,
                                final boolean includeDirsAndSymlinks, final boolean includePermissions,
                                final boolean includeOwner, final boolean includeGroup)
            throws IOException {
        // The metadata file has a fixed name at the root of the target.
        File metadataFile = new File(target, "...torrotix-special-file-info");

        // apply the special file metadata (directories, symlinks, permissions, ownership)
        if (metadataFile.isFile() && (includeDirsAndSymlinks || includePermissions || includeOwner || includeGroup)) {
            FileMetaDataHandler metadataHandler = new FileMetaDataHandler(metadataFile, target, createdFiles, filter, logger,
                                              includeDirsAndSymlinks, includePermissions, includeOwner, includeGroup);

            metadataHandler.handleMetaData();
        }
    }
}
