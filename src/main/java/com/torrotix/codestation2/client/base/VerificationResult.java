/*
 * Holds the outcome of checking a set of files: four lists of files sorted by result, plus how
 * long the check took; success is judged only by the failed list.
 */
package com.torrotix.codestation2.client.base;

import com.torrotix.codestation2.client.util.Util;

import java.io.File;
import java.util.List;

public class VerificationResult {
    private final List<File> verifiedFiles;
    private final List<File> failedFiles;
    private final List<File> skippedFiles;
    private final List<File> missingFiles;
    private final long duration;

    public VerificationResult(
            List<File> verifiedFiles, List<File> failedFiles,
            List<File> skippedFiles, List<File> missingFiles, long duration) {
        // Each list is stored as returned by Util.immutableList, and the getters hand back those
        // stored lists.
        this.verifiedFiles = Util.immutableList(verifiedFiles);
        this.failedFiles = Util.immutableList(failedFiles);
        this.skippedFiles = Util.immutableList(skippedFiles);
        this.missingFiles = Util.immutableList(missingFiles);
        this.duration = duration;
    }

    /**
     * Skipped or missing files do not count against success: with 0 failed, 2 skipped and 3
     * missing files, this returns true.
     */
    public boolean isSuccessful() {
        return failedFiles.isEmpty();
    }

    public List<File> getVerifiedFiles() {
        return verifiedFiles;
    }

    public List<File> getFailedFiles() {
        return failedFiles;
    }

    public List<File> getSkippedFiles() {
        return skippedFiles;
    }

    public List<File> getMissingFiles() {
        return missingFiles;
    }

    public long getDuration() {
        return duration;
    }
}
