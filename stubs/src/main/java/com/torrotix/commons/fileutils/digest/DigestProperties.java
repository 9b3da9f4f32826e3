/*
 * Stand-in replacement for the maker's library class
 * com.torrotix.commons.fileutils.digest.DigestProperties, which cannot be had. Reads a digest file
 * in java.util.Properties form: each key is a '/'-separated path relative to the base directory,
 * each value the file's digest as ALG{hex}.
 */
package com.torrotix.commons.fileutils.digest;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class DigestProperties {

    private final File baseDir;
    private final Properties digests = new Properties();

    public DigestProperties(File digestFile, File baseDir) throws IOException {
        this.baseDir = baseDir.getCanonicalFile();
        try (InputStream in = new FileInputStream(digestFile)) {
            digests.load(in);
        }
    }

    public File[] getFileArray() throws IOException {
        File[] files = new File[digests.size()];
        int i = 0;
        for (String path : digests.stringPropertyNames()) {
            files[i++] = new File(baseDir, path.replace('/', File.separatorChar)).getCanonicalFile();
        }
        return files;
    }

    public String getDigestInfo(File file) throws IOException {
        String path = baseDir.toPath().relativize(file.getCanonicalFile().toPath()).toString();
        return digests.getProperty(path.replace(File.separatorChar, '/'));
    }
}
