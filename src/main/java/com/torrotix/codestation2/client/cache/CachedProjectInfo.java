/*
 * Holds a read or write action on a project directory for as long as one cached
 * project-information XML file is in use, and reads or writes that file. The constructor begins
 * the action at once, so each instance must be ended with release, which ends the same kind of
 * action. get parses the file into a ProjectInfo and refreshes its timestamp. update rewrites the
 * file and requires a write action.
 */
package com.torrotix.codestation2.client.cache;

import com.torrotix.codestation2.common.ProjectInfo;
import com.torrotix.commons.fileutils.FileUtils;
import com.torrotix.commons.util.IO;
import com.torrotix.commons.xml.DOMUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * This represents cached project information
 * for a particular artifact set or set of artifact sets. <br>
 *
 * This should be thread safe.
 */
public class CachedProjectInfo {

    private final CodestationCache codestationCache;
    /**
     * Label used in error messages: the project name, followed by ':' and the build life id when
     * there is one.
     */
    private final String target;
    private final File file;
    /**
     * The project directory, which every build life of the project shares. It is not the build
     * life directory that artifact sets lock.
     */
    private final File lockDir;
    private final boolean isWrite;


    protected CachedProjectInfo(CodestationCache codestationCache, String target, File lockDir,
            String pathname, boolean isWrite) throws InterruptedException, IOException {

        this.codestationCache = codestationCache;
        this.target = target;
        this.file = new File(pathname);
        this.lockDir = lockDir;
        this.isWrite = isWrite;

        // The lock directory must exist before the synchronizer acts on it. The file itself need
        // not exist yet.
        FileUtils.assertDirectory(lockDir);
        if (isWrite) {
            CodestationCache.sync.beginWriteAction(lockDir);
        }
        else {
            CodestationCache.sync.beginReadAction(lockDir);
        }
    }

    public CodestationCache getOwner() {
        return codestationCache;
    }

    public String getTarget() {
        return target;
    }

    public boolean isWrite() {
        return isWrite;
    }

    public File getFile() {
        return file;
    }

    public File getLockDir() {
        return lockDir;
    }

    public void release() {
        if (isWrite) {
            CodestationCache.sync.endWriteAction(lockDir);
        }
        else {
            CodestationCache.sync.endReadAction(lockDir);
        }
    }

    public ProjectInfo get() throws IOException {
        File projectInfo = getFile();
        InputStream in;
        try {
            in = new FileInputStream(projectInfo);
        }
        catch (IOException e) {
            // Any failure to open the file is reported as ProjectInfoNotCachedException, carrying
            // the target.
            throw new ProjectInfoNotCachedException(getTarget(), e);
        }

        // Reading sets the file's timestamp to now. CodestationCache.prune deletes build-life
        // cs.xml files older than the time to live, so their age counts from the last read.
        projectInfo.setLastModified(System.currentTimeMillis());

        try {
            Document doc = DOMUtils.loadDocument(in);
            return ProjectInfo.unmarshal(doc.getDocumentElement());
        }
        catch (ParserConfigurationException e) {
            throw new RuntimeException(e); // FIXME add specific errorcode
        }
        catch (SAXException e) {
            throw new RuntimeException(e); // FIXME add specific errorcode
        }
        finally {
            IO.close(in);
        }
    }

    public void update(ProjectInfo info) throws IOException {

        if (!isWrite()) {
            throw new IllegalArgumentException("not a write lock");
        }

        if (info == null) {
            throw new NullPointerException("info");
        }

        File projectInfoFile = getFile();
        // The build life directory may not exist yet, so parent directories are created first.
        IO.mkdirs(projectInfoFile.getParentFile());

        projectInfoFile.createNewFile();
        FileOutputStream os = new FileOutputStream(projectInfoFile);
        try {
            Document doc = CodestationCache.newDocument();
            Element root = ProjectInfo.marshal(info, doc);
            doc.appendChild(root);

            String docStr = DOMUtils.documentToString(doc);
            // Encoded with CodestationCache.ENCODING, which is UTF-8.
            os.write(docStr.getBytes(CodestationCache.ENCODING));
            os.flush();
        }
        finally {
            os.close();
        }
    }

    public Date getLastModified() throws IOException {
        File file = getFile();

        if (!file.exists()) {
            throw new IOException("Cached object does not exist: " + file);
        }

        long lastModified = file.lastModified();

        // A zero timestamp is taken as a failed read of the file's time.
        if (lastModified == 0L) {
            throw new IOException("Error reading last-modified time for " + file);
        }

        return new Date(lastModified);
    }

    public boolean isCached() {
        // Checks existence only; the content is not parsed, so an unreadable file still counts as
        // cached.
        return getFile().exists();
    }

}
