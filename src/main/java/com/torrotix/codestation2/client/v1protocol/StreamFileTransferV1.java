/*
 * Receives files from a stream in a length-prefixed format and writes them under one target
 * directory, or under several by unpacking once into a random temporary directory and copying that
 * tree to each target. The stream can be read only once: every transfer closes it in a finally
 * block, which marks the object completed, and any later transferTo throws IllegalStateException.
 * Files and directories created on the way are listed and handed to IO.cleanup if the transfer
 * fails.
 */
package com.torrotix.codestation2.client.v1protocol;

import com.torrotix.codestation2.client.transfer.FileTransfer;
import com.torrotix.codestation2.client.transfer.FileTransferResult;
import com.torrotix.codestation2.client.util.Logger;
import com.torrotix.codestation2.common.ArtifactFilterSpecifier;
import com.torrotix.commons.fileutils.DirectoryFileFilter;
import com.torrotix.commons.fileutils.FileUtils;
import com.torrotix.commons.util.IO;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class StreamFileTransferV1 implements FileTransfer {

    static void copy(File src, File dst, List<File> newFiles,
            List<File> transferredFiles, Logger logger, boolean verbose) throws IOException {
        copy(src, dst, newFiles, transferredFiles, logger, verbose, null);
    }

    /**
     * Copies a single file, or a directory tree entry by entry, from src to dst, appending every
     * file or directory it creates to newFiles and every destination file it writes to
     * transferredFiles.
     */
    static void copy(File src, File dst, List<File> newFiles,
            List<File> transferredFiles, Logger logger, boolean verbose, ArtifactFilterSpecifier filter) throws IOException {

        if (src.isDirectory()) {

            src = src.getAbsoluteFile();
            IO.mkdirs(dst, newFiles);

            DirectoryFileFilter fileFilter = DirectoryFileFilter.getFilter(src);

            // A filter's includes replace the default; getIncludes on ArtifactFilterSpecifier
            // never returns null, so a non-null filter takes this branch even with no includes.
            if ((filter != null) && (filter.getIncludes() != null)) {
                for (String pattern : filter.getIncludes()) {
                    fileFilter.addInclude(pattern);
                }
            }
            else {
                fileFilter.addInclude("**" + File.separator + "*");
            }

            if ((filter != null) && (filter.getExcludes() != null)) {
                for (String pattern : filter.getExcludes()) {
                    fileFilter.addExclude(pattern);
                }
            }

            // Each entry is copied to the same path under dst that it has under src; the recursive
            // call passes no filter.
            Iterator<File> fileIterator = getDirectoryFiles(src, fileFilter);

            while(fileIterator.hasNext()) {
                File src2 = fileIterator.next();
                String path = FileUtils.getRelativeFileName(src, src2);
                File dst2 = new File(dst, path);
                copy(src2, dst2, newFiles, transferredFiles, logger, verbose);
            }
        }
        else {

            // createNewFile returns true only if dst did not exist, so only files made here go
            // into newFiles; an existing dst is overwritten but not listed for cleanup.
            IO.mkdirs(dst.getParentFile(), newFiles);
            if (dst.createNewFile()) {
                newFiles.add(dst);
            }

            if (logger != null) {
                logger.debug("Copying file from " + src + " to " + dst
                    + " (" + src.length() + " bytes)");
            }

            InputStream in = IO.buffer(new FileInputStream(src));
            try {
                OutputStream out = IO.buffer(new FileOutputStream(dst));
                try {
                    IO.copy(in, out);
                }
                finally {
                    IO.close(out);
                }

                transferredFiles.add(dst);

                if (logger != null && verbose) {
                    logger.info("Copied file to " + dst + " (" + dst.length() + " bytes)");
                }
            }
            finally {
                IO.close(in);
            }
        }
    }

    protected static Iterator<File> getDirectoryFiles(File src, DirectoryFileFilter fileFilter) {
        return FileUtils.getDirectoryFiles(src, fileFilter);
    }
    
    /**
     * Writes each byte as two lower-case hex digits, high nibble first, so 16 bytes give 32
     * characters; e.g. (byte)0xAF yields 'a' then 'f'. A null array gives the text null.
     */
    private static String toHex(byte[] data) {
        String result = "null";
        if (data != null) {
            char[] buffer = new char[data.length * 2];
            for (int i = 0; i < data.length; i++) {
                byte b = data[i];
                buffer[2 * i] = Character.forDigit((b >>> 4) & 0x0F, 16);
                buffer[2 * i + 1] = Character.forDigit(b & 0x0F, 16);
            }
            result = new String(buffer);
        }

        return result;
    }

    private final InputStream in;
    /**
     * Set by close() and checked by assertNotCompleted, so the stream is read at most once.
     */
    boolean completed;

    public StreamFileTransferV1(InputStream in) {
        this.in = in;
    }

    /**
     * With exactly one target the stream goes straight into it. Any other size, zero included,
     * unpacks the stream into a temporary directory and copies it to each target; an empty list
     * reads and drops the data.
     */
    public FileTransferResult transferTo(List<File> targets, Logger logger, boolean verbose) throws IOException {

        FileTransferResult result;
        if (targets.size() == 1) {

            File target = targets.get(0);
            result = transferTo(target, logger, verbose);
        }
        else {

            assertNotCompleted();

            List<File> newFiles = new ArrayList<File>();
            Map<File,List<File>> target2files = new HashMap<File, List<File>>();
            long start = System.currentTimeMillis();
            boolean successful = false;

            try {
                try {

                    String tempDirPath = System.getProperty("java.io.tmpdir");
                    File tempDir = new File(tempDirPath);
                    IO.mkdirs(tempDir);
        
                    // Each attempt draws 16 random bytes for a 32-hex-digit name under
                    // java.io.tmpdir; mkdir fails if the name exists, so the loop draws again, up
                    // to 10 attempts.
                    SecureRandom random = new SecureRandom();
                    byte[] bytes = new byte[16];
        
                    int tries = 0;
                    for (;;) {
                        random.nextBytes(bytes);
                        String name = toHex(bytes).toUpperCase();
        
                        File transferTempDir = new File(tempDir, name);
                        tries++;
        
                        // It goes on after a successful mkdir or at the tenth attempt, and in
                        // either case only if the path is then a directory.
                        if (transferTempDir.mkdir() || tries >= 10) {
                            if (!transferTempDir.isDirectory()) {
                                throw new IOException("Unable to create temporary directory");
                            }
        
                            try {
        
                                if (logger != null) {
                                    logger.debug("Beginning transfer to temp directory " + transferTempDir);
                                }
        
                                // This nested call reads the whole stream into the temp directory
                                // and closes it, setting completed.
                                transferTo(transferTempDir, logger, verbose);
        
                                if (logger != null) {
                                    logger.debug("Transfer to temp directory complete");
                                }
        
                                for (File target : targets) {
        
                                    List<File> transferredFiles = new ArrayList<File>();
                                    target = target.getCanonicalFile();
        
                                    if (logger != null) {
                                        logger.debug("Beginning copy to target " + target);
                                    }
        
                                    copy(transferTempDir, target, newFiles, transferredFiles, logger, verbose);
        
                                    if (logger != null) {
                                        logger.debug("Copy complete");
                                    }
                                    
                                    // Targets that resolve to the same canonical file share one
                                    // map entry, the last copy's list replacing the earlier one.
                                    target2files.put(target, transferredFiles);
                                }
                            }
                            finally {
                                // The temp directory is deleted whether or not copying succeeded;
                                // a delete error is swallowed so it cannot replace the exception
                                // in flight.
                                try {
                                    IO.delete(transferTempDir);
                                }
                                catch (Exception e) {}
                            }
        
                            break;
                        }
                    }
                }
                finally {
                    this.close();
                }
    
                successful = true;
            }
            finally {
                // On any exception, files and directories created in the targets go to IO.cleanup
                // before the exception propagates; files that already existed are not listed,
                // though their contents may be overwritten.
                if (!successful) {
                    IO.cleanup(newFiles);
                }
            }

            long duration = System.currentTimeMillis() - start;

            result = new FileTransferResult(target2files, duration, logger);           
        }

        return result;
    }

    /**
     * Reads the stream format: a long file count, then for each file a readUTF path, a long byte
     * size and that many bytes of content, each written under target.
     */
    public FileTransferResult transferTo(File target, Logger logger, boolean verbose) throws IOException {

        assertNotCompleted();

        List<File> newFiles = new ArrayList<File>();
        List<File> transferredFiles = new ArrayList<File>();
        long start = System.currentTimeMillis();
        boolean successful = false;

        if (logger != null) {
            logger.debug("Transfering to " + target);
        }

        try {
            try {

                DataInputStream din = IO.data(this.in);

                // Made canonical so isWithinDirectory compares two canonical paths.
                target = target.getCanonicalFile();
                IO.mkdirs(target, newFiles);

                long numFiles = din.readLong();
                if (logger != null) {
                    logger.debug(numFiles + " files to transfer");
                }
                for (long i = 0; i < numFiles; ++i) {
                    String filename = din.readUTF();
                    filename = FileUtils.fixFileSeparator(filename);

                    long fileSize = din.readLong();

                    File file = new File(target, filename);
                    // Rejects names that resolve outside target, such as one starting with ../;
                    // the transfer then fails and its created files are cleaned up.
                    if (!isWithinDirectory(target, file)) {
                        throw new IOException("File " + filename + " is outside of target directory " + target);
                    }

                    IO.mkdirs(file.getParentFile().getCanonicalFile(), newFiles);
                    if (file.createNewFile()) {
                        newFiles.add(file);
                    }

                    if (logger != null) {
                        logger.debug("Copying file from anthill to " + file + " (" + fileSize + " bytes)");
                    }
                    // IO.copy returns the count of bytes still missing; anything but zero means
                    // the stream ended inside this file, which fails the whole transfer.
                    long missingBytes = IO.copy(din, file, fileSize);

                    if (missingBytes != 0) {
                        throw new IOException("File truncated (missing " + missingBytes + " bytes)");
                    }

                    if (logger != null && verbose) {
                        logger.info("Copied file to " + file + " (" + file.length() + " bytes)");
                    }

                    transferredFiles.add(file);
                }
            }
            finally {
                // Closed in a finally, so even a failed read marks the object completed and it
                // cannot be retried.
                this.close();
            }

            successful = true;
        }
        finally {
            if (!successful) {
                IO.cleanup(newFiles);
            }
        }

        long duration = System.currentTimeMillis() - start;

        return new FileTransferResult(Collections.singletonMap(target, transferredFiles), duration, logger);
    }

    /**
     * Closing marks the transfer completed, so any later transferTo throws IllegalStateException.
     */
    public void abort() {
        this.close();
    }

    protected void close() {
        this.completed = true;
        IO.close(this.in);
    }

    /**
     * canonicalDir must already be canonical; only file is resolved here. The trailing separator
     * stops a sibling with a longer name from matching: with dir /data/out, /data/outside/f is
     * outside, and ../x resolves to /data/x, also outside.
     */
    private static boolean isWithinDirectory(File canonicalDir, File file) throws IOException {
        String dirPath = canonicalDir.getPath();
        if (!dirPath.endsWith(File.separator)) {
            dirPath += File.separator;
        }
        return file.getCanonicalPath().startsWith(dirPath);
    }

    private void assertNotCompleted() {
        if (this.completed) {
            throw new IllegalStateException("transfer already completed");
        }
    }

    /**
     * The extra options are accepted but not used; the stream format read here carries only names,
     * sizes and contents.
     */
    public FileTransferResult transferTo(File target, Logger logger, boolean verbose,
            boolean preserveTimeStamps, boolean includeDirsAndSymlinks, boolean includePermissions,
            boolean includeOwner, boolean includeGroup) throws IOException {
        
        return transferTo(target, logger, verbose);
    }

    public FileTransferResult transferTo(List<File> targets, Logger logger, boolean verbose,
            boolean preserveTimeStamps, boolean includeDirsAndSymlinks, boolean includePermissions,
            boolean includeOwner, boolean includeGroup) throws IOException {
        
        return transferTo(targets, logger, verbose);
    }
}
