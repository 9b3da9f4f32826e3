/*
 * Guards one artifact set's directory in the on-disk cache with a read or write action on its
 * build life directory, and reports whether the set is present and how old it is. A caller
 * constructs it, normally through CodestationCache, then opens it for read or write. Opening
 * resolves both directories and begins the action. The caller then uses the set and closes it to
 * end that action. Writers can replace the contents from a FileTransfer or delete them, and
 * readers get transfers rooted at the directory. The closed and writeable flags decide which end
 * call close makes and which operations are allowed.
 */
package com.torrotix.codestation2.client.cache;

import com.torrotix.codestation2.client.transfer.DirectoryFileTransfer;
import com.torrotix.codestation2.client.transfer.FileTransfer;
import com.torrotix.codestation2.client.transfer.FileTransferResult;
import com.torrotix.codestation2.client.transfer.NativeFileTransfer;
import com.torrotix.codestation2.client.util.Logger;
import com.torrotix.codestation2.common.ArtifactFilterSpecifier;
import com.torrotix.codestation2.common.ArtifactSetDescriptor;
import com.torrotix.commons.fileutils.FileUtils;
import com.torrotix.commons.util.IO;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

/**
 * This represents a cached artifact set.
 * <br><br>
 * This should be thread safe.
 */
public class CachedArtifactSet {
    
//**********************************************************************************************
// INSTANCE
//**********************************************************************************************
    private CodestationCache cache;
    /**
     * Supplies the project, build life id and set name that init turns into the two directories
     * below.
     */
    private ArtifactSetDescriptor descriptor;
    /**
     * The build life directory, cacheDir/project/buildLifeId. Every set of one build life takes
     * its action on this same directory.
     */
    private File lockDirectory;
    /**
     * Where the set's files live: a subdirectory of the lock directory named after the set, with
     * characters outside letters, digits and '-' replaced by '_'.
     */
    private File artifactSetDirectory;
    /**
     * True when the current action is a write action. It picks endWriteAction over endReadAction
     * in close and gates update and delete.
     */
    private boolean writeable;
    /**
     * Set once the action has been ended; from then on most operations throw
     * IllegalStateException.
     */
    private boolean closed;
    
    //----------------------------------------------------------------------------------------------
    protected CachedArtifactSet(CodestationCache aCache, ArtifactSetDescriptor aDescriptor)
            throws InterruptedException, IOException {
        // Only stores its arguments. No directory is resolved and no action begins until
        // openForRead or openForWrite is called.
        setCache(aCache);
        setDescriptor(aDescriptor);
    }
    
    //----------------------------------------------------------------------------------------------
    protected void init() {
        // Must run before any action begins, because the lock directory is null until here. A
        // descriptor with a null build life id fails with NullPointerException inside
        // newBuildLifeDir. Example: project 'Web App', id 42 and set 'Build Output' give lock
        // directory cacheDir/Web_App/42 and set directory cacheDir/Web_App/42/Build_Output.
        String projectName = getDescriptor().getProject();
        Long buildLifeId = getDescriptor().getBuildLifeId();
        String setName = getDescriptor().getSpecifier().getName();
        setLockDirectory(getCache().newBuildLifeDir(projectName, buildLifeId));
        setArtifactSetDirectory(getCache().newArtifactSetDir(projectName, buildLifeId, setName));
        // Only the lock directory is created, since the synchronizer acts on it. The set directory
        // appears only when update fills it, and that is what isCached tests.
        createDirectory(getLockDirectory());
    }
    
    //----------------------------------------------------------------------------------------------
    public void openForWrite() throws InterruptedException, IOException {
        // Resolves the directories, then begins the write action. beginWriteAction may throw
        // InterruptedException, which this method passes on.
        init();
        setWriteable(true);
        CodestationCache.sync.beginWriteAction(getLockDirectory());
    }
    
    //----------------------------------------------------------------------------------------------
    public void openForRead() throws InterruptedException, IOException {
        init();
        setWriteable(false);
        CodestationCache.sync.beginReadAction(getLockDirectory());
    }
    
    //----------------------------------------------------------------------------------------------
    protected void createDirectory(File directory) {
        FileUtils.assertDirectory(directory);
    }
    
    //----------------------------------------------------------------------------------------------
    public synchronized void close() {
        // Closing twice is harmless because the second call finds closed set and ends nothing. The
        // finally marks the set closed even when the end call throws, so a retried close never
        // ends the action a second time.
        if (!isClosed()) {
            try {
                if (isWriteable()) {
                    CodestationCache.sync.endWriteAction(getLockDirectory());
                }
                else {
                    CodestationCache.sync.endReadAction(getLockDirectory());
                }
            }
            finally {
                setClosed(true);
            }
        }
    }

    //----------------------------------------------------------------------------------------------
    public synchronized void reopenForWrite() throws InterruptedException, IOException {
        // Works only on an open set. If the set already holds a write action, nothing changes.
        assertNotClosed();
        
        if (!isWriteable()) {
            CodestationCache.sync.endReadAction(getLockDirectory());
            // No lock is held until the write begins, so a failed begin leaves the set closed and
            // a later close ends nothing.
            setClosed(true);
            CodestationCache.sync.beginWriteAction(getLockDirectory());
            // Only after the write action is granted does the set count as open and writeable
            // again.
            setWriteable(true);
            setClosed(false);
        }
    }
    
    //----------------------------------------------------------------------------------------------
    public synchronized boolean isCached() {
        // Present means the directory exists and holds at least one artifact file at any depth. An
        // empty tree, or one holding only .ahs.dig files, counts as not cached.
        assertNotClosed();
        return getArtifactSetDirectory().isDirectory() && containsArtifactFiles(getArtifactSetDirectory());
    }
    
    //----------------------------------------------------------------------------------------------
    public synchronized boolean isOutOfDate(Date date) throws IOException {
        assertNotClosed();
        
        // isCached runs first, so getLastModified, which throws when the directory is missing, is
        // reached only for a present set.
        boolean cached = isCached();
        boolean cacheStale = true;
        Date cacheLastModified = null;
        
        if (cached) {
            cacheLastModified = getLastModified();
            // Example: a set last modified at 10:00 checked against 11:00 gives before() true, so
            // it is out of date; checked against 09:00 it is current. A null date, or a set that
            // is not cached, always reports out of date.
            cacheStale = (date == null) || cacheLastModified.before(date);
        }
        
        return !cached || cacheStale;
    }
    
    //----------------------------------------------------------------------------------------------
    public synchronized Date getLastModified() throws IOException {
        assertNotClosed();
        
        // The existence check is on the set directory, but the time itself comes from the
        // synchronizer's record for the shared build life directory, not from the set directory's
        // own timestamp.
        if (!getArtifactSetDirectory().exists()) {
            throw new IOException("Cached object does not exist: " + getArtifactSetDirectory());
        }
        
        long lastModified = CodestationCache.sync.getLastAccessTime(getLockDirectory());
        
        // A zero from getLastAccessTime is treated as a failed read rather than as the epoch.
        if (lastModified == 0L) {
            throw new IOException("Error reading last-modified time for " + getArtifactSetDirectory());
        }
        
        return new Date(lastModified);
    }
    
    //----------------------------------------------------------------------------------------------
    public synchronized FileTransfer newNativeTransfer(String nativeCopyCommandTemplate,
            String nativeCopyCommandPreserveTimestampsTemplate) {
        // Needs an open set but not a write action. The transfer is rooted at the set directory,
        // and the two command templates are passed on unchanged.
        assertNotClosed();
        return new NativeFileTransfer(getArtifactSetDirectory(), nativeCopyCommandTemplate,
                nativeCopyCommandPreserveTimestampsTemplate);
    }
    
    //----------------------------------------------------------------------------------------------
    public synchronized FileTransfer newTransfer(ArtifactFilterSpecifier filter) {
        assertNotClosed();
        // As above, with the filter handed to DirectoryFileTransfer along with the set directory.
        return new DirectoryFileTransfer(getArtifactSetDirectory(), filter);
    }

    //----------------------------------------------------------------------------------------------
    public synchronized FileTransferResult update(FileTransfer transfer, Logger logger,
            boolean verbose, boolean preserveTimeStamps) throws IOException {
        // Needs an open set that holds a write action. A null transfer is rejected before anything
        // on disk changes.
        assertNotClosed();
        assertWritable();
        
        if (transfer == null) {
            throw new NullPointerException("transfer");
        }
        
        boolean successful = false;
        FileTransferResult result;
        try {
            File artifactSetDir = getArtifactSetDirectory();
            // The old contents are removed first, so the directory holds only what this transfer
            // writes and no leftovers from an earlier version.
            IO.delete(artifactSetDir);
            
            result = transfer.transferTo(artifactSetDir, logger, verbose, preserveTimeStamps,
                    false, false, false, false);
            // Set only after transferTo returns, so any exception or error leaves it false.
            successful = true;
        }
        finally {
            // On failure the partial directory is deleted, so isCached cannot report a half-filled
            // set. Errors from that cleanup are swallowed so the original exception propagates.
            if (!successful) {
                try {
                    FileUtils.deleteFile(getArtifactSetDirectory());
                }
                catch (Throwable swallow) {
                }
            }
        }
        
        return result;
    }
    
    //----------------------------------------------------------------------------------------------
    public synchronized void delete() throws IOException {
        assertNotClosed();
        assertWritable();
        
        // deleteFile reports failure by returning false, which is turned into an IOException here.
        if (!FileUtils.deleteFile(getArtifactSetDirectory())) {
            throw new IOException("Could not delete directory " + getArtifactSetDirectory());
        }
    }
    
    //----------------------------------------------------------------------------------------------
    
    protected void assertWritable() {
        if (!isWriteable()) {
            throw new IllegalStateException("not a write lock");
        }
    }
    
    protected void assertNotClosed() {
        if (isClosed()) {
            throw new IllegalStateException("not locked");
        }
    }
    
    //----------------------------------------------------------------------------------------------
    
    protected boolean containsArtifactFiles(File directory) {
        // Breadth-first walk: the queue starts with the root and collects subdirectories as each
        // directory is scanned.
        Queue<File> queue = new LinkedList<File>();
        queue.add(directory);
        return containsArtifactFiles(queue);
    }
    
    protected boolean containsArtifactFiles(Queue<File> queue) {
        boolean found = false;
        File directory = queue.poll();
        // Stops at the first directory that yields an artifact file, or returns false once the
        // queue runs dry.
        while (!found && directory != null) {
            found = scanForFilesAndQueueSubDirectories(directory, queue);
            directory = queue.poll();
        }
        
        return found;
    }
    
    protected boolean scanForFilesAndQueueSubDirectories(File directory, Queue<File> queue) {
        boolean found = false;
        // Returns at the first artifact file. Subdirectories seen before it have been queued, but
        // they are never visited because the caller stops.
        for (File f : listFiles(directory)) {
            if (isArtifactFile(f)) {
                found = true;
                break;
            }
            else if (f.isDirectory()) {
                queue.add(f);
            }
        }
        
        return found;
    }
    
    protected boolean isArtifactFile(File file) {
        // Only regular files count, and a file named .ahs.dig in any letter case is ignored. So a
        // tree holding just such files is not cached.
        return file.isFile() && !file.getName().equalsIgnoreCase(".ahs.dig");
    }
    
    protected List<File> listFiles(File directory) {
        // listFiles yields null when the path is not a directory or cannot be read. That becomes
        // an empty list, so callers iterate without a null check.
        File[] files = directory.listFiles();
        List<File> list;
        if (files != null) {
            list = Arrays.asList(files);
        }
        else {
            list = Collections.emptyList();
        }
        
        return list;
    }
    
    //----------------------------------------------------------------------------------------------
    protected void setArtifactSetDirectory(File aDirectory) {
        artifactSetDirectory = aDirectory;
    }

    //----------------------------------------------------------------------------------------------
    protected void setLockDirectory(File aDirectory) {
        lockDirectory = aDirectory;
    }

    //----------------------------------------------------------------------------------------------
    protected File getLockDirectory() {
        return lockDirectory;
    }
    
    //----------------------------------------------------------------------------------------------
    public void setDescriptor(ArtifactSetDescriptor aDescriptor) {
        descriptor = aDescriptor;
    }

    //----------------------------------------------------------------------------------------------
    protected void setCache(CodestationCache aCache) {
        cache = aCache;
    }
    
    //----------------------------------------------------------------------------------------------
    public CodestationCache getCache() {
        return cache;
    }
    
    //----------------------------------------------------------------------------------------------
    public synchronized boolean isWriteable() {
        // Synchronized like the other flag accessors, so callers see flag changes made under the
        // object's lock.
        return writeable;
    }

    //----------------------------------------------------------------------------------------------
    protected synchronized void setWriteable(boolean aBoolean) {
        writeable = aBoolean;
    }
    
    //----------------------------------------------------------------------------------------------
    public synchronized boolean isClosed() {
        return closed;
    }

    //----------------------------------------------------------------------------------------------
    protected synchronized void setClosed(boolean aBoolean) {
        closed = aBoolean;
    }

    //----------------------------------------------------------------------------------------------
    public ArtifactSetDescriptor getDescriptor() {
        return descriptor;
    }

    //----------------------------------------------------------------------------------------------
    public File getArtifactSetDirectory() {
        return artifactSetDirectory;
    }
}
