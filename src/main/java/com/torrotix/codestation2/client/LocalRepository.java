package com.torrotix.codestation2.client;

import com.torrotix.codestation2.client.transfer.DirectoryFileTransfer;
import com.torrotix.codestation2.client.transfer.FileTransfer;
import com.torrotix.codestation2.client.util.Logger;
import com.torrotix.codestation2.common.ArtifactFilterSpecifier;
import com.torrotix.codestation2.common.ArtifactSetConfig;
import com.torrotix.codestation2.common.BuildSetSpecifier;
import com.torrotix.commons.fileutils.DirectoryFileFilter;
import com.torrotix.commons.fileutils.FileUtils;
import com.torrotix.commons.fileutils.digest.DigestUtil;
import com.torrotix.commons.util.IO;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * Keeps one directory per artifact set under repoDir, laid out as <originatorId>/<setName>.
 */
public class LocalRepository {
    private final File repoDir;

    private final Logger log;

    /**
     * Returns the matched paths relative to baseDir with the leading separator kept. For example,
     * base /work/out and file /work/out/lib/a.jar give "/lib/a.jar". new File(parent,
     * "/lib/a.jar") still resolves under parent. includes and excludes must not be null, because a
     * for-each over a null array throws NullPointerException.
     */
    private static String[] getFileArray(File baseDir, String[] includes, String[] excludes) {
        // Made absolute so that the prefix cut below has the same length as the base part of each
        // file's absolute path.
        baseDir = baseDir.getAbsoluteFile();
        DirectoryFileFilter fileFilter = DirectoryFileFilter.getFilter(baseDir);
        for (String include : includes) {
            fileFilter.addInclude(include);
        }

        for (String exclude : excludes) {
            fileFilter.addExclude(exclude);
        }

        // exclude digest files from copy
        fileFilter.addExclude(DigestUtil.getDigestFileName());

        List<String> fileNameList = new ArrayList<>();
        for (File file : getDirectoryFiles(baseDir, fileFilter)) {
            String path = file.getAbsolutePath();
            path = path.substring(baseDir.getAbsolutePath().length());
            fileNameList.add(path);
        }

        String[] fileArray = new String[fileNameList.size()];
        fileNameList.toArray(fileArray);
        return fileArray;
    }

    /**
     * Wraps the walk so it can be used in a for-each. Each call to iterator() starts a new walk of
     * the directory.
     */
    private static Iterable<File> getDirectoryFiles(final File baseDir, final DirectoryFileFilter fileFilter) {
        return new Iterable<File>() {
            @Override
            public Iterator<File> iterator() {
                return FileUtils.getDirectoryFiles(baseDir, fileFilter);
            }
        };
    }

    /**
     * Creates any missing parent directories. A directory source yields only an empty directory,
     * not its contents. An existing file at dest is overwritten.
     */
    private static void copySingleFile(File src, File dest) throws IOException {
        // The canonical form is absolute, so getParentFile() is not null even when dest is a bare
        // relative name.
        File parentDir = dest.getCanonicalFile().getParentFile();
        parentDir.mkdirs();

        if (src.isDirectory()) {
            dest.mkdir();
        }
        else {
            InputStream in = new FileInputStream(src);
            OutputStream out = null;
            try {
                out = new FileOutputStream(dest);

                byte[] buf = new byte[1024];
                int len;
                while ( (len = in.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }

                out.close();
            }
            finally {
                // Both streams are closed even when opening dest or copying fails.
                IO.close(in);
                IO.close(out);
            }
        }
    }

    public LocalRepository(File repoDir, Logger log) {
        this.repoDir = repoDir;
        this.log = log;
    }

    /**
     * Deletes all files in the local repository.
     */
    public void clear() throws IOException {
        // Removes only the entries inside repoDir and keeps repoDir itself. Does nothing if
        // repoDir is missing or is a plain file.
        if (repoDir.isDirectory()) {
            File[] ls = repoDir.listFiles();
            for (int i = 0; i < ls.length; i++) {
                IO.delete(ls[i]);
            }
        }
    }

    /**
     * Deletes all artifact sets of an originator in the local repository.
     * @param originatorId not null
     */
    public void remove(Long originatorId) throws IOException {
        // A null originatorId throws NullPointerException when the path is built.
        File originatorDir = newOriginatorDir(originatorId);
        if (originatorDir.isDirectory()) {
            IO.delete(originatorDir);
        }
    }

    /**
     * Remove the artifact set if it exists in the local repository.
     * 
     * @param config not null
     * @throws IOException if an I/O error occurs
     */
    public void cleanArtifactSet(ArtifactSetConfig config) throws IOException {
        // The set is found by the config's build profile id, which serves as the originator id.
        File setDir = getArtifactSetDir(config);
        FileUtils.deleteFile(setDir);
    }

    /**
     * Returns the last-modified time of the local copy of the artifact set.
     *
     * @param setSpec Specifies which artifact set (not null)
     *
     * @return last-modified time of the local copy
     *
     * @throws IOException - If the set doesn't exist locally
     */
    public Date lastModified(BuildSetSpecifier setSpec) throws IOException {
        File setDir = newSetDir(setSpec);
        if (!setDir.exists()) {
            throw new IOException("Artifact set does not exist: " + setDir);
        }
        // File.lastModified() returns 0 when the time cannot be read, so 0 is treated as a
        // failure.
        long lastModified = setDir.lastModified();
        if (lastModified == 0) {
            throw new IOException("Error reading last-modified time for " + setDir);
        }
        return new Date(lastModified);
    }

    /**
     * Check to see if the local repository contains the artifact set.
     * 
     * @param setSpec not null
     * @return true if the set is contained locally
     */
    public boolean contains(BuildSetSpecifier setSpec) {
        // A plain file at the set's path does not count as a contained set.
        File setDir = newSetDir(setSpec);
        return setDir.isDirectory();
    }

    /**
     * Creates a transfer of the specified local artifact set, applying the given filter.
     * @param setSpec Specifies which artifact set to transfer.
     * @param fileFilter Filter applied to the set's files
     *
     * @return a transfer of the set's directory
     */
    public FileTransfer transferArtifactSet(BuildSetSpecifier setSpec,
            ArtifactFilterSpecifier fileFilter) {
        File setDir = newSetDir(setSpec);
        return new DirectoryFileTransfer(setDir, fileFilter);
    }

    /**
     * Adds the artifact set to the repository
     * @param base Directory the set's base directory is resolved against
     * @param config Configuration of the artifact set
     *
     * @throws IOException If a problem occurs adding the set
     */
    public void addArtifactSet(File base, ArtifactSetConfig config) throws IOException {
        File scanBaseFile = new File(base, config.getBaseDirectory());
        File setDir = getArtifactSetDir(config);

        // Created before scanning, so a set with no matching files still exists and contains()
        // returns true.
        setDir.mkdirs();

        String[] includes = config.getIncludes();
        String[] excludes = config.getExcludes();

        // Log base dir, includes and excludes

        if (this.log != null) {
            StringBuilder includeMsg = new StringBuilder("Including [\n");
            if (includes != null && includes.length > 0) {
                for (String include : includes) {
                    includeMsg.append("\t");
                    includeMsg.append(include);
                    includeMsg.append("\n");
                }
            }
            includeMsg.append("];");
            StringBuilder excludeMsg = new StringBuilder("Excluding [\n");
            if (excludes != null && excludes.length > 0) {
                for (String exclude : excludes) {
                    excludeMsg.append("\t");
                    excludeMsg.append(exclude);
                    excludeMsg.append("\n");
                }
            }
            excludeMsg.append("];");
            this.log.debug("Base Dir " + scanBaseFile);
            this.log.debug(includeMsg.toString());
            this.log.debug(excludeMsg.toString());
        }

        String[] fileArray = getFileArray(scanBaseFile, includes, excludes);

        if (this.log != null) {
            this.log.debug(fileArray.length + " files to copy");
        }

        // Files already in the set directory are overwritten when copied again but are not
        // otherwise removed.
        for (String path : fileArray) {
            File file = new File(scanBaseFile, path);
            File dest = new File(setDir, path);
            copySingleFile(file, dest);
            if (this.log != null) {
                this.log.debug("Copied " + file + " to " + dest);
            }
        }
        // Stamped after all copies are done, so lastModified() reports when the add finished.
        // Copying into subdirectories would not update this directory's own time.
        setDir.setLastModified(System.currentTimeMillis());
    }

    /**
     * Resolves to the same path newSetDir gives for a specifier built from the build profile id
     * and set name.
     */
    protected File getArtifactSetDir(ArtifactSetConfig config) {
        Long id = config.getBuildProfileId();
        String setName = config.getSetName();
        BuildSetSpecifier setSpec = new BuildSetSpecifier(id, setName);
        File setDir = newSetDir(setSpec);
        return setDir;
    }

    private File newOriginatorDir(Long originatorId) {
        return new File(repoDir, originatorId.toString());
    }

    /**
     * setName is used as a path component, so a name containing a separator nests further
     * directories.
     */
    private File newSetDir(BuildSetSpecifier setSpec) {
        Long id = setSpec.getOriginatorId();
        String setName = setSpec.getName();
        File dir = newOriginatorDir(id);
        return new File(dir, setName);
    }
}
