/*
 * Gives one process exclusive use of a file against other processes by locking the whole file,
 * with a count so that nested calls in this process share one underlying lock. lock, tryLock and
 * unlock change lockCount under the object's monitor. The first successful acquire takes the real
 * FileLock, and the unlock that brings the count back to zero releases it. With
 * ignoreLockFailures, an IOException from platform locking switches the instance for good to
 * FakeFileLock objects: the counting still works, but other processes are not excluded. After
 * close, every lock call fails.
 */
package com.torrotix.codestation2.client.cache;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;

public class LockFile
        implements Closeable {

    /*==========================================
     * Properties
     *========================================*/

    RandomAccessFile raFile;
    FileChannel channel;
    FileLock lock;
    /**
     * Count of lock and successful tryLock calls not yet matched by unlock, across all threads of
     * this process.
     */
    int lockCount;
    boolean ignoreLockFailures;
    /**
     * Set by the first swallowed locking IOException and never cleared, so later acquisitions skip
     * the real lock entirely.
     */
    boolean locksBroken;

    /*==========================================
     * Constructors
     *========================================*/

    public LockFile(File file, boolean ignoreLockFailures)
            throws IOException {
        File parent = file.getParentFile();
        // mkdirs returns false both when it fails and when the directory already exists, so
        // isDirectory tells the two cases apart.
        if (parent != null && !parent.mkdirs() && !parent.isDirectory()) {
            throw new IOException(
                    "cannot create directory: " + parent.getAbsolutePath());
        }
        // Mode "rw" creates the file if it is absent, and a writable channel is needed for an
        // exclusive FileChannel lock.
        raFile = new RandomAccessFile(file, "rw");
        channel = raFile.getChannel();
        this.ignoreLockFailures = ignoreLockFailures;
    }

    /*==========================================
     * Public Methods
     *========================================*/

    public synchronized void lock()
            throws IOException {
        if (channel == null) {
            throw new IOException("lock file closed");
        }
        checkInvariant();
        if (lock == null) {
            // Only the first acquire touches the file, so this channel never asks for a second
            // overlapping lock; nested calls just raise the count. This call blocks while another
            // process holds the file.
            lock = lock(0, Long.MAX_VALUE, false);
        }
        lockCount++;
        checkInvariant();
    }

    public synchronized void unlock()
            throws IOException {
        if (channel == null) {
            throw new IOException("lock file closed");
        }
        checkInvariant();
        if (lock == null) {
            throw new IllegalMonitorStateException("not locked");
        }
        lockCount--;
        // Example: lock, lock, unlock leaves the count at 1 with the file still locked; the next
        // unlock takes it to 0 and releases the real lock.
        if (lockCount == 0) {
            lock.release();
            lock = null;
        }
        checkInvariant();
    }

    public synchronized boolean tryLock()
            throws IOException {
        if (channel == null) {
            throw new IOException("lock file closed");
        }
        checkInvariant();
        if (lock == null) {
            // channel.tryLock returns null instead of waiting when another process holds an
            // overlapping lock; lock then stays null and the count is unchanged.
            lock = tryLock(0, Long.MAX_VALUE, false);
        }
        boolean locked = lock != null;
        if (locked) {
            lockCount++;
        }
        checkInvariant();
        return locked;
    }

    public synchronized void close()
            throws IOException {
        // The fields are cleared before the channel is closed, and closing a FileChannel releases
        // any lock taken through it, so the held lock needs no separate release.
        FileChannel ch = channel;
        raFile = null;
        channel = null;
        lock = null;
        lockCount = 0;
        if (ch != null) {
            ch.close();
        }
    }

    /*==========================================
     * Private Methods
     *========================================*/

    void checkInvariant() {
        // Together the two checks require lock to be null exactly when lockCount is zero; each
        // public method checks this before and after its change.
        assert Thread.holdsLock(this);
        if ((lock == null) && (lockCount != 0)) {
            throw new AssertionError("invalid lock state");
        }
        if ((lock != null) && (lockCount <= 0)) {
            throw new AssertionError("invalid lock state");
        }
    }

    FileLock tryLock(long position, long size, boolean shared)
            throws IOException {
        assert Thread.holdsLock(this);
        FileLock result;
        if (!locksBroken) {
            try {
                result = channel.tryLock(position, size, shared);
            }
            catch (IOException e) {
                // The failure marks locks as broken, and the recursive call then takes the else
                // branch and returns a FakeFileLock; without ignoreLockFailures the exception
                // reaches the caller.
                if (ignoreLockFailures) {
                    locksBroken = true;
                    result = tryLock(position, size, shared);
                }
                else {
                    throw e;
                }
            }
        }
        else {
            result = new FakeFileLock(
                    channel, position, size, shared);
        }
        return result;
    }

    /**
     * Same fallback as tryLock, except that channel.lock waits for the lock instead of returning
     * null.
     */
    FileLock lock(long position, long size, boolean shared)
            throws IOException {
        assert Thread.holdsLock(this);
        FileLock result;
        if (!locksBroken) {
            try {
                result = channel.lock(position, size, shared);
            }
            catch (IOException e) {
                if (ignoreLockFailures) {
                    locksBroken = true;
                    result = lock(position, size, shared);
                }
                else {
                    throw e;
                }
            }
        }
        else {
            result = new FakeFileLock(
                    channel, position, size, shared);
        }
        return result;
    }

    /*==========================================
     * Inner Classes
     *========================================*/

    class FakeFileLock
            extends FileLock {

        boolean locked;

        protected FakeFileLock(
                FileChannel channel, long position, long size, boolean shared) {
            super(channel, position, size, shared);
            locked = true;
        }

        @Override
        public synchronized boolean isValid() {
            return locked && LockFile.this.channel.isOpen();
        }

        @Override
        public synchronized void release()
                throws IOException {
            // A second release does nothing; releasing a still-held fake lock after the channel
            // closed throws ClosedChannelException.
            if (locked) {
                if (!LockFile.this.channel.isOpen()) {
                    throw new ClosedChannelException();
                }
                locked = false;
            }
        }
    }
}
