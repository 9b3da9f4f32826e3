/*
 * Unpacks a stream of files into one or more directories. The single-target transferTo reads a
 * file count, then a name, a size and that many bytes for each file, and writes them under the
 * canonical target while rejecting names that resolve outside it. The multi-target form first
 * unpacks into a randomly named directory under java.io.tmpdir, then uses copy to replicate that
 * tree into each target. Created directories and files are collected so a failed transfer can
 * remove them. Every transfer closes the stream and sets completed, so an instance serves one
 * transfer.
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
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class StreamFileTransfer implements FileTransfer {
    /**
     * Same as the full copy with a null filter, so a directory source takes all the files that the
     * default include pattern selects.
     */
    static void copy(
            File src,
            File dst,
            List<File> newFiles,
            List<File> transferredFiles,
            Logger log,
            boolean verbose) throws IOException {

        copy(src, dst, newFiles, transferredFiles, log, verbose, null);
    }

    /**
     * Copies a file, or a filtered directory tree, from src to dst; new directories and files go
     * into newFiles for cleanup, and each destination file written goes into transferredFiles.
     */
    static void copy(
            File src,
            File dst,
            List<File> newFiles,
            List<File> transferredFiles,
            Logger log,
            boolean verbose,
            ArtifactFilterSpecifier filter) throws IOException {
        if (src.isDirectory()) {
            src = src.getAbsoluteFile();
            IO.mkdirs(dst, newFiles);

            DirectoryFileFilter fileFilter = DirectoryFileFilter.getFilter(src);
            if (filter != null && filter.getIncludes() != null) {

                for (String pattern : filter.getIncludes()) {
                    fileFilter.addInclude(pattern);
                }
            }
            else {
                // Excludes below still apply when a filter has excludes but no include list.
                fileFilter.addInclude("**" + File.separator + "*");
            }

            if (filter != null && filter.getExcludes() != null) {
                for (String pattern : filter.getExcludes()) {
                    fileFilter.addExclude(pattern);
                }
            }


            Iterator<File> fileIterator = getDirectoryFiles(src, fileFilter);
            while (fileIterator.hasNext()) {
                File src2 = fileIterator.next();
                // Each file keeps its path relative to src, so for src /a and file /a/b/c.txt the
                // destination is dst/b/c.txt.
                String path = FileUtils.getRelativeFileName(src, src2);
                File dst2 = new File(dst, path);
                copy(src2, dst2, newFiles, transferredFiles, log, verbose);
            }
        }
        else {
            IO.mkdirs(dst.getParentFile(), newFiles);
            // Only files this call creates are recorded, so cleanup after a failure leaves
            // pre-existing files in place even though FileOutputStream truncates and overwrites
            // them.
            if (dst.createNewFile()) {
                newFiles.add(dst);
            }

            if (log != null) {
                log.debug("Copying file from " + src + " to " + dst + " (" + src.length() + " bytes)");
            }
            InputStream in = IO.buffer(new FileInputStream(src));
            try {
                OutputStream out = IO.buffer(new FileOutputStream(dst));
                try {
                    // The output is closed in its own finally before the input, and dst is
                    // recorded only after both the copy and that close succeed.
                    IO.copy(in, out);
                }
                finally {
                    IO.close(out);
                }
                transferredFiles.add(dst);
                if (log != null && verbose) {
                    log.info("Copied file to " + dst + " (" + dst.length() + " bytes)");
                }
            }
            finally {
                IO.close(in);
            }
        }
    }

    /**
     * Supplies the files that copy walks for a directory source, as selected by the filter.
     */
    protected static Iterator<File> getDirectoryFiles(File src, DirectoryFileFilter fileFilter) {
        return FileUtils.getDirectoryFiles(src, fileFilter);
    }

    /**
     * Closes the caller's stream if construction throws, so it is not left open.
     */
    public static StreamFileTransfer newInstance(InputStream in, Logger log) {
        boolean successful = false;
        StreamFileTransfer result;
        try {
            result = new StreamFileTransfer(in, log);
            successful = true;
        }
        finally {
            if (!successful) {
                IO.close(in);
            }
        }

        return result;
    }

    /**
     * Hex-encodes bytes high nibble first with lowercase digits from Character.forDigit; for
     * example {0x0A, 0xF3} gives "0af3", and null gives the string "null".
     */
    private static String toHex(byte[] data) {
        String result = "null";
        if (data != null) {
            char[] buffer = new char[data.length * 2];

            for (int i = 0; i < data.length; i++) {
                byte b = data[i];
                // The shift promotes the byte to int with sign extension, so the mask keeps only
                // the high nibble: 0xF3 becomes 0xFFFFFFF3, shifts to 0x0FFFFFFF and masks to 15,
                // giving 'f'.
                buffer[2 * i] = Character.forDigit((b >>> 4) & 0x0F, 16);
                buffer[2 * i + 1] = Character.forDigit((b & 0x0F), 16);
            }

            result = new String(buffer);
        }

        return result;
    }

    private final InputStream in;

    private final Logger log;

    /**
     * Set by close and checked by assertNotCompleted; once it is true, any transferTo call that
     * reaches that check throws IllegalStateException.
     */
    boolean completed;

    public StreamFileTransfer(InputStream stream, Logger logger) {
        this.in = stream;
        this.log = logger;
    }

    public FileTransferResult transferTo(File target) throws IOException {
        return transferTo(target, false);
    }

    public FileTransferResult transferTo(File[] targets) throws IOException {
        return transferTo(targets, false);
    }

    public FileTransferResult transferTo(List<File> targets) throws IOException {
        return transferTo(targets, false);
    }

    public FileTransferResult transferTo(File[] targets, boolean verbose) throws IOException {
        return transferTo(Arrays.asList(targets), verbose);
    }

    /**
     * A one-element list goes straight to the single-target form; any other size, including empty,
     * unpacks once into a temp directory and copies it to each target, and an empty list still
     * consumes the stream and yields a result with no targets.
     */
    public FileTransferResult transferTo(List<File> targets, boolean verbose) throws IOException {
        FileTransferResult result;
        if (targets.size() == 1) {
            File target = targets.get(0);
            result = transferTo(target, verbose);
        }
        else {
            assertNotCompleted();

            List<File> newFiles = new ArrayList<File>();
            Map<File, List<File>> target2files = new HashMap<File, List<File>>();

            long start = System.currentTimeMillis();
            boolean successful = false;
            try {
                try {
                    // put all files in a temporary directory and copy them to each target

                    String tempDirPath = System.getProperty("java.io.tmpdir");
                    File tempDir = new File(tempDirPath);
                    IO.mkdirs(tempDir);
                    // Sixteen random bytes give a 32-character upper-case hex directory name.
                    SecureRandom random = new SecureRandom();
                    byte[] bytes = new byte[16];
                    int tries = 0;
                    while (true) {
                        random.nextBytes(bytes);
                        String name = toHex(bytes).toUpperCase();
                        File transferTempDir = new File(tempDir, name);
                        tries++;
                        // Retries with new names until mkdir succeeds; on the tenth try a failed
                        // mkdir ends the loop, either by using that path if it is already a
                        // directory or by throwing the IOException below.
                        if (transferTempDir.mkdir() || tries >= 10) {
                            if (transferTempDir.isDirectory()) {
                                try {
                                    if (log != null) {
                                        log.debug("Beginning transfer to temp directory " + transferTempDir);
                                    }
                                    // This call reads the whole stream and closes it, so every
                                    // target is filled from the temp copy rather than the stream.
                                    transferTo(transferTempDir, verbose);
                                    if (log != null) {
                                        log.debug("Transfer to temp directory complete");
                                    }
                                    for (File target : targets) {
                                        List<File> transferredFiles = new ArrayList<File>();

                                        //Sanitize the target directory.
                                        target = target.getCanonicalFile();
                                        if (log != null) {
                                            log.debug("Beginning copy to target " + target);
                                        }
                                        // Copies without a filter, so the whole temp tree goes to
                                        // each target.
                                        copy(transferTempDir, target, newFiles, transferredFiles, log, verbose);
                                        if (log != null) {
                                            log.debug("Copy complete");
                                        }
                                        target2files.put(target, transferredFiles);
                                    }
                                    // Leaves the retry loop once all targets are filled; the
                                    // finally below still deletes the temp directory.
                                    break;
                                }
                                finally {
                                    try {
                                        // Errors while deleting the temp directory are ignored, so
                                        // they do not replace the outcome of the transfer.
                                        IO.delete(transferTempDir);
                                    }
                                    catch (Exception swallow) {
                                    }
                                }
                            }
                            else {
                                throw new IOException("Unable to create temporary directory");
                            }
                        }
                    }
                }
                finally {
                    // Closes the stream even when the temp unpack or a copy fails; close has also
                    // already run inside the single-target call.
                    close();
                }
                successful = true;
            }
            finally {
                if (!successful) {
                    // On failure, removes what was created in the targets; the temp directory's
                    // contents were tracked by the inner call and are removed by the delete above.
                    IO.cleanup(newFiles);
                }
            }

            long duration = System.currentTimeMillis() - start;

            // Maps each canonical target to the files copied into it, together with the elapsed
            // milliseconds.
            result = new FileTransferResult(target2files, duration, log);
        }

        return result;
    }

    /**
     * Stream layout is a long file count, then for each file a readUTF name, a long size and that
     * many content bytes.
     */
    public FileTransferResult transferTo(File target, boolean verbose) throws IOException {

        assertNotCompleted();

        List<File> newFiles = new ArrayList<File>();
        List<File> transferredFiles = new ArrayList<File>();

        long start = System.currentTimeMillis();
        boolean successful = false;

        if (log != null) {
            log.debug("Transfering to " + target);
        }
        try {
            try {
                DataInputStream din = IO.data(in);
                //Sanitize the target directory.
                target = target.getCanonicalFile();
                IO.mkdirs(target, newFiles);

                long numFiles = din.readLong();
                if (log != null) {
                    log.debug("" + numFiles + " files to transfer");
                }

                for (long i = 0; i < numFiles; i++) {
                    //Fix the file separator just in case.
                    String filename = FileUtils.fixFileSeparator(din.readUTF());
                    long fileSize = din.readLong();

                    File file = new File(target, filename);

                    // names from the stream must not lead outside the target directory
                    if (!file.getCanonicalFile().toPath().startsWith(target.toPath())) {
                        throw new IOException("Invalid file name: " + filename);
                    }

                    IO.mkdirs(file.getParentFile().getCanonicalFile(), newFiles);

                    if (file.createNewFile()) {
                        newFiles.add(file);
                    }

                    if (log != null) {
                        log.debug("Copying file from anthill to " + file + " (" + fileSize + " bytes)");
                    }
                    // The copy returns how many of fileSize bytes it did not get; any nonzero
                    // count fails the transfer and leads to cleanup of the files created so far.
                    long missingBytes = IO.copy(din, file, fileSize);
                    if (missingBytes != 0) {
                        throw new IOException("File truncated (missing " + missingBytes + " bytes)");
                    }
                    if (log != null && verbose) {
                        log.info("Copied file to " + file + " (" + file.length() + " bytes)");
                    }

                    transferredFiles.add(file);
                }
            }
            finally {
                // Closing before successful is set means the stream is closed and completed is set
                // whether or not reading succeeded.
                close();
            }

            successful = true;
        }
        finally {
            if (!successful) {
                // Deletes only what this call created: directories made by mkdirs and files that
                // did not exist before.
                IO.cleanup(newFiles);
            }
        }

        long duration = System.currentTimeMillis() - start;

        return new FileTransferResult(Collections.singletonMap(target, transferredFiles), duration, log);
    }

    /**
     * Closes the stream and marks the transfer completed, so later transferTo calls throw
     * IllegalStateException.
     */
    public void abort() {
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

    /**
     * The logger and the option flags other than verbose are ignored; the transfer uses the
     * constructor's logger.
     */
    public FileTransferResult transferTo(
            File target,
            Logger logger,
            boolean verbose,
            boolean preserveTimeStamps,
            boolean includeDirsAndSymlinks,
            boolean includePermissions,
            boolean includeOwner,
            boolean includeGroup) throws IOException {
        return transferTo(target, verbose);
    }

    /**
     * As above, only the targets and verbose are used.
     */
    public FileTransferResult transferTo(
            List<File> targets,
            Logger logger,
            boolean verbose,
            boolean preserveTimeStamps,
            boolean includeDirsAndSymlinks,
            boolean includePermissions,
            boolean includeOwner,
            boolean includeGroup) throws IOException {
        return transferTo(targets, verbose);
    }
}
