/*
 * Holds what a transfer produced (each target with the files copied there, the total duration and
 * a logger) and can check those files against the digest file in each target. verify uses a
 * target's digest file only if that file was itself among the transferred files; it reads the
 * recorded digests, narrows the listed files by an optional filter, and checks each listed file
 * that was transferred. Every file lands in one of four lists: verified, failed on a digest
 * mismatch or I/O error, skipped for an unsupported hash algorithm or because no digest file
 * listed it, and missing when it is listed but was not transferred. Paths are compared in
 * canonical form.
 */
package com.torrotix.codestation2.client.transfer;

import com.torrotix.codestation2.client.base.VerificationResult;
import com.torrotix.codestation2.client.util.Digest;
import com.torrotix.codestation2.client.util.DigestedFile;
import com.torrotix.codestation2.client.util.Logger;
import com.torrotix.codestation2.client.util.Util;
import com.torrotix.codestation2.client.util.WrappingLogger;
import com.torrotix.codestation2.common.ArtifactFilterSpecifier;
import com.torrotix.commons.fileutils.DirectoryFileFilter;
import com.torrotix.commons.fileutils.digest.DigestProperties;
import com.torrotix.commons.fileutils.digest.DigestUtil;

import java.io.File;
import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class FileTransferResult {
    private final Map<File, List<File>> target2files;
    private final long duration;
    private final Logger log;
    
    /**
     * getCanonicalFile resolves "." and ".." segments and symbolic links, so the same file reached
     * by different paths compares equal; it can throw IOException.
     */
    private static List<File> canonicalize(List<File> files) throws IOException {
        List<File> result = new ArrayList<File>();
        for (File file : files) {
            file = file.getCanonicalFile();
            result.add(file);
        }
        return Collections.unmodifiableList(result);
    }
    
    public FileTransferResult(Map<File, List<File>> targets2files, long duration, Logger log) {
        this.duration = duration;
        this.target2files = Util.immutableMap(targets2files);
        this.log = new WrappingLogger(log);
    }
    
    public VerificationResult verify(boolean verbose) throws IOException {
        // A null filter means every file listed in a digest file is checked.
        return verify(null, verbose);
    }
    
    public VerificationResult verify(ArtifactFilterSpecifier filter, boolean verbose) throws IOException {
        long start = System.currentTimeMillis();
        
        // A working set that shrinks as files are checked. If a target received a.jar, b.txt and
        // the digest file, and the digest file lists only a.jar, then a.jar is checked, while
        // b.txt and the digest file itself remain and end up skipped.
        Set<File> files = new HashSet<File>(canonicalize(getFiles()));
        List<File> verifiedFiles = new ArrayList<File>();
        List<File> failedFiles = new ArrayList<File>();
        List<File> skippedFiles = new ArrayList<File>();
        List<File> missingFiles = new ArrayList<File>();
        for (File target : target2files.keySet()) {
            File digestFile = new File(target, DigestUtil.getDigestFileName());
            // A digest file that was already in the target but not written by this transfer is
            // ignored.
            if (digestFile.isFile() && files.contains(digestFile.getCanonicalFile())) {
                log.info("Digest file " + digestFile.getCanonicalPath() + " found, verify files...");
    
                DigestProperties props = new DigestProperties(digestFile, target);
                File[] fileArray = props.getFileArray();
                // Filtering applies only when at least one pattern list is present.
                if (filter != null && (filter.getIncludes() != null || filter.getExcludes() != null)) {
                	DirectoryFileFilter fileFilter = DirectoryFileFilter.getFilter(target);
                	if (filter.getIncludes() != null) {
                    	for (String pattern : filter.getIncludes()) {
                    		fileFilter.addInclude(pattern);
                    	}
                	}
                	if (filter.getExcludes() != null) {
                    	for (String pattern : filter.getExcludes()) {
                    		fileFilter.addExclude(pattern);
                    	}
                	}
                	List<File> filteredList = new ArrayList<File>();
                	for (File file : fileArray) {
                		// Files rejected here are neither checked nor reported missing; if they
                		// were transferred they stay in the working set and count as skipped.
                		if (fileFilter.accept(file)) {
                			filteredList.add(file);
                		}
                	}
                	fileArray = filteredList.toArray(new File[filteredList.size()]);
                }
                for (int j = 0; j < fileArray.length; j++) {
                    File file = fileArray[j];
                    String digestStr = props.getDigestInfo(file);
                    Digest digest = new Digest(digestStr);
                    DigestedFile digestedFile = new DigestedFile(file, digest);
                    
                    // The lookup key is the file as DigestedFile reports it, and it must equal the
                    // canonical form stored in files for the removal below to match.
                    file = digestedFile.getFile();
                    
                    // Removal both tests membership and consumes the entry, so a file listed twice
                    // is verified once and then reported missing.
                    if (files.remove(file)) {
                        try {
                            if (log != null) {
                                log.trace("Verifying " + file);
                            }
                            
                            if (digestedFile.verify()) {
                                verifiedFiles.add(file);
                                if (verbose && log != null) {
                                    log.info("Verification succeeded for " + file + " (Was " + digestedFile.getActualDigest() + ")");
                                }
                                else if (log != null) {
                                    log.debug("Verification succeeded for " + file);
                                }
                            }
                            else {
                                failedFiles.add(file);
                                if (verbose && log != null) {
                                    log.info("Verification failed for " + file + " (Was " + digestedFile.getActualDigest() + ", expected " + digest + ")");
                                }
                                else if (log != null) {
                                    log.warn("Verification failed for " + file);
                                }
                            }
                        }
                        catch (IOException e) {
                            // An I/O error while hashing counts as a failure, not as a skip.
                            failedFiles.add(file);
                            if (log != null) {
                                log.error("Unable to verify " + file + ": " + e.getMessage());
                            }
                        }
                        catch (NoSuchAlgorithmException e) {
                            // An unknown hash algorithm leaves the file unverified rather than
                            // failed.
                            skippedFiles.add(file);
                            if (log != null) {
                                log.warn("Unable to verify " + file + " with given hash algorithm: " + e.getMessage());
                            }
                        }
                    }
                    else {
                        // The file is listed in the digest file but was not transferred (or was
                        // already checked).
                        missingFiles.add(file);
                        if (log != null) {
                            log.warn("Unable to verify " + file + ": file does not exist");
                        }
                    }
                }
            }
            else {
                log.info("Digest file " + digestFile.getCanonicalPath() + " not found, skipping verify");
            }
        }
        
        // Whatever is still in the working set was transferred but never checked.
        skippedFiles.addAll(files);

        long duration = System.currentTimeMillis() - start;
        if (log != null) {
            log.info("Verification completed in " + duration + " ms.");
            log.debug("Verification succeeded for " + verifiedFiles.size() + " files");
            log.debug("Verification failed for " + failedFiles.size() + " files");
            log.debug("Verification skipped for " + skippedFiles.size() + " files");
            log.debug("Verification skipped for " + missingFiles.size() + " missing files");
        }
        
        return new VerificationResult(verifiedFiles, failedFiles, skippedFiles, missingFiles, duration);
    }
    
    /**
     * Builds a new unmodifiable list on each call by concatenating every target's list in the
     * map's iteration order.
     */
    public List<File> getFiles() {
        List<File> result = new ArrayList<File>();
        for (List<File> list : target2files.values()) {
            result.addAll(list);
        }
        return Collections.unmodifiableList(result);
    }
    
    public List<File> getTargets() {
        return Util.immutableList(target2files.keySet());
    }
    
    public Map<File, List<File>> getTarget2files() {
        // Returns the stored map as built by Util.immutableMap in the constructor.
        return target2files;
    }
    
    public long getDuration() {
        return duration;
    }
}
