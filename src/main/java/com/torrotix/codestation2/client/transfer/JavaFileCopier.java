/*
 * Copies a file or a directory tree, appending every newly created directory and file to newFiles
 * for the caller's rollback and every written file to transferredFiles. Inside a directory,
 * entries are selected by the filter's include patterns (all files when there are none) minus its
 * excludes, and each one is copied to the same relative path under dst by recursion. Both lists
 * belong to the caller and are appended in place.
 */
package com.torrotix.codestation2.client.transfer;

import com.torrotix.codestation2.client.util.Logger;
import com.torrotix.codestation2.common.ArtifactFilterSpecifier;
import com.torrotix.commons.fileutils.DirectoryFileFilter;
import com.torrotix.commons.fileutils.FileUtils;
import com.torrotix.commons.util.IO;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;

class JavaFileCopier implements FileCopier {
    private final List<File> newFiles;
    private final List<File> transferredFiles;
    private final ArtifactFilterSpecifier filter;

    JavaFileCopier(List<File> newFiles, List<File> transferredFiles,
                   ArtifactFilterSpecifier filter) {
        this.newFiles = newFiles;
        this.transferredFiles = transferredFiles;
        this.filter = filter;
    }

    public void copy(File src, File dst, Logger log, boolean verbose, boolean preserveTimestamps) throws IOException {
        if (src.isDirectory()) {
            // An absolute root keeps the relative names computed below consistent.
            src = src.getAbsoluteFile();

            IO.mkdirs(dst, newFiles);
            
            DirectoryFileFilter fileFilter = DirectoryFileFilter.getFilter(src);
            if (this.filter != null && this.filter.getIncludes() != null) {
                for (String pattern : this.filter.getIncludes()) {
                    fileFilter.addInclude(pattern);
                }
            }
            else {
                fileFilter.addInclude("**" + File.separator + "*");
            }
            if (this.filter != null && this.filter.getExcludes() != null) {
                for (String pattern : this.filter.getExcludes()) {
                    fileFilter.addExclude(pattern);
                }
            }
            Iterator<File> fileIterator = FileUtils.getDirectoryFiles(src, fileFilter);
            while (fileIterator.hasNext()) {
                File src2 = fileIterator.next();
                // dst2 sits at the same position under dst that src2 has under src.
                String path = FileUtils.getRelativeFileName(src, src2);
                File dst2 = new File(dst, path);
                copy(src2, dst2, log, verbose, preserveTimestamps);
            }
        }
        else {
            IO.mkdirs(dst.getParentFile(), newFiles);
            // createNewFile returns true only when dst did not already exist, so overwritten files
            // are never recorded for rollback.
            if (dst.createNewFile()) { // mark as new in case of rollback
                newFiles.add(dst);
            }
            if (log != null) {
                log.debug("Copying file from " + src + " to " + dst + " (" + src.length() + " bytes)");
            }
            IO.copy(src, dst);
            // Recorded whether the file was new or overwritten; this list is what verification
            // later works from.
            transferredFiles.add(dst);
            if (log != null && verbose) {
                log.info("Copied file to " + dst + " (" + dst.length() + " bytes)");
            }
        }
        
        // For a directory this runs after its children are copied, so writing them does not change
        // the timestamp afterwards; the return value of setLastModified is ignored.
        if (preserveTimestamps) {
            dst.setLastModified(src.lastModified());
        }
    }
}
