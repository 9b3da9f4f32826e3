/*
 * Stand-in replacement for the maker's library class
 * com.torrotix.commons.fileutils.sync.DirectoryAccessSynchronizer, which cannot be had. Read and
 * write actions on a directory are shared and exclusive locks of the project's own LockManager,
 * keyed by the directory's canonical path. The end of a write action stamps the directory, and that
 * stamp is its last access time.
 */
package com.torrotix.commons.fileutils.sync;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;

import com.torrotix.codestation2.client.cache.LockManager;

public class DirectoryAccessSynchronizer {

    private final LockManager locks;

    public DirectoryAccessSynchronizer() {
        try {
            locks = new LockManager(null);
        }
        catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public void beginReadAction(File dir) throws IOException, InterruptedException {
        locks.lockShared(key(dir), Long.MAX_VALUE);
    }

    public void beginWriteAction(File dir) throws IOException, InterruptedException {
        locks.lockExclusive(key(dir), Long.MAX_VALUE);
    }

    public void endReadAction(File dir) {
        unlock(dir);
    }

    public void endWriteAction(File dir) {
        dir.setLastModified(System.currentTimeMillis());
        unlock(dir);
    }

    /** The time the last write action on dir ended, or 0 when unknown. */
    public long getLastAccessTime(File dir) {
        return dir.lastModified();
    }

    private void unlock(File dir) {
        try {
            locks.unlock(key(dir));
        }
        catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static String key(File dir) throws IOException {
        String path = dir.getCanonicalPath().replace(File.separatorChar, '/');
        return path.startsWith("/") ? path : "/" + path;
    }
}
