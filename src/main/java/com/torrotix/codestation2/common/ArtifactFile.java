/*
 * Ties a file to the artifact-set directory it belongs to and to its path relative to that
 * directory, deriving whichever of the two the caller does not supply.
 */
package com.torrotix.codestation2.common;

import com.torrotix.commons.fileutils.FileUtils;

import java.io.File;

public class ArtifactFile {
    private File setDir;
    private File file;
    private String relativePath;
    
    
    public ArtifactFile(File setDir, File file) {
        if (setDir == null || file == null) {
            throw new NullPointerException(
                    "Neither Artifact Set Directory nor Artifact File can be null");
        }
        this.setDir = setDir;
        this.file = file;
        // Derived once here; later changes on disk do not update it.
        relativePath = FileUtils.getRelativeFileName(setDir, file);
    }
    
    
    /**
     * The relative path is kept exactly as given rather than recomputed from the joined file.
     */
    public ArtifactFile(File setDir, String relativePath) {
        if (setDir == null || relativePath == null) {
            throw new NullPointerException(
                    "Neither Artifact Set Directory nor Relative Path can be null");
        }
        this.setDir = setDir;
        file = new File(setDir, relativePath);
        this.relativePath = relativePath;
    }
    
    
    public File getSetDir() {
        return setDir;
    }

    
    public File getFile() {
        return file;
    }

    
    public String getRelativePath() {
        return relativePath;
    }
}
