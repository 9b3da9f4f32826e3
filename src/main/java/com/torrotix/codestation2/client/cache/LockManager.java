/*
 * Locks slash-separated paths hierarchically within this process and can also hold a shared
 * LockFile for as long as any path is locked. A path such as /a/b/c becomes the keys /a, /a/b and
 * /a/b/c. lockPath takes each outer key shared and the last key shared or exclusive, all within
 * one overall time budget, and unlock releases the keys innermost first. Each key maps to a fair
 * RWLock with a user count. The map and the counts change only under the manager's monitor, while
 * all waiting on and releasing of RWLocks happens outside it.
 */
package com.torrotix.codestation2.client.cache;

import java.io.IOException;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class LockManager {

    /*==========================================
     * Constants
     *========================================*/

    final static long TIME_ZERO = System.nanoTime();

    /*==========================================
     * Properties
     *========================================*/

    LockFile lockFile;
    /**
     * One entry per key that is held or being waited for; an entry is removed once its user count
     * returns to zero, so the map does not keep every path ever used.
     */
    HashMap<String,RWLock> locks;

    /*==========================================
     * Constructors
     *========================================*/

    public LockManager(LockFile lockFile)
            throws IOException {
        // A null lockFile is allowed; lockKey and unlockKey then skip the file lock.
        this.lockFile = lockFile;
        locks = new HashMap<String,RWLock>();
    }

    /*==========================================
     * Public Methods
     *========================================*/

    public boolean lockExclusive(String path, long timeout)
            throws IOException, InterruptedException {
        return lockPath(path, timeout, true);
    }

    public boolean lockShared(String path, long timeout)
            throws IOException, InterruptedException {
        return lockPath(path, timeout, false);
    }

    public void unlock(String path)
            throws IOException {
        String[] keys = makeKeys(path);
        // Inner levels are released before outer ones, the reverse of the order in which lockPath
        // took them.
        for (int i = keys.length - 1; i >= 0; i--) {
            unlockKey(keys[i]);
        }
    }

    /*==========================================
     * Private Methods
     *========================================*/

    boolean lockKey(String key, long timeout, boolean exclusive)
            throws IOException, InterruptedException {
        RWLock lock;
        LockFile lockFile;
        // Only the lookup and the user count are done under the monitor; the possibly long wait
        // below runs outside it, so a blocked thread does not stop others from locking or
        // unlocking other keys.
        synchronized (this) {
            lock = locks.get(key);
            if (lock == null) {
                lock = new RWLock();
                locks.put(key, lock);
            }
            // Counting this thread before it waits keeps another holder's unlockKey from removing
            // the entry this thread is about to wait on.
            lock.incUsers();
            lockFile = this.lockFile;
        }
        boolean locked = false;
        try {
            if (exclusive) {
                locked = lock.lockExclusive(timeout);
            }
            else {
                locked = lock.lockShared(timeout);
            }
        }
        finally {
            // A failed or interrupted attempt gives its use back, so the entry can leave the map.
            if (!locked) {
                synchronized (this) {
                    if (lock.decUsers()) {
                        locks.remove(key);
                    }
                }
            }
        }
        // Each acquired key adds one hold to the lock file, so the file stays locked while any key
        // is held here, and unlockKey removes exactly one hold.
        if (locked && lockFile != null) {
            lockFile.lock();
        }
        return locked;
    }

    /**
     * timeout is a total budget in ms across all levels; Long.MAX_VALUE waits forever. Returns
     * false as soon as one level cannot be had in time, after releasing the outer levels taken.
     */
    boolean lockPath(
            String path, long timeout, boolean lastIsExclusive)
                throws IOException, InterruptedException {
        long start = getTime();
        String[] keys = makeKeys(path);
        int last = keys.length - 1;
        // Every level but the last is taken shared, so sibling paths can be locked at once while
        // an exclusive hold on /a blocks any lock under /a. Each level gets what remains of the
        // budget: with timeout 500 and 120 ms spent, the next level gets 380.
        for (int i = 0; i < last; i++) {
            if (!lockKey(keys[i], updateTimeout(timeout, start), false)) {
                // keys[i - 1] is the path of the outer levels already held.
                if (i > 0) {
                    unlock(keys[i - 1]);
                }
                return false;
            }
        }
        boolean locked = lockKey(keys[last],
                updateTimeout(timeout, start), lastIsExclusive);
        // keys[last - 1] is the path of all outer levels, so one unlock call releases them
        // innermost first.
        if (!locked && last > 0) {
            unlock(keys[last - 1]);
        }
        return locked;
    }

    String[] makeKeys(String path) {
        if (!path.startsWith("/")) {
            throw new IllegalArgumentException("invalid path: no leading slash");
        }
        path = path.substring(1);
        if (path.endsWith("/")) {
            throw new IllegalArgumentException("invalid path: trailing slash");
        }

        // For "/a/b/c" the parts are a, b and c, and the keys become /a, /a/b and /a/b/c. "/"
        // splits into one empty part and "/a//b" has an empty middle part; the loop below rejects
        // both. A trailing slash is tested above because split drops trailing empty strings.
        String[] parts = path.split("/");

        if (parts.length == 0) {
            throw new IllegalArgumentException("invalid path: no parts");
        }
        for (String s: parts) {
            if (s.length() == 0) {
                throw new IllegalArgumentException("invalid path: empty parts");
            }
        }
        StringBuilder sb = new StringBuilder();
        String[] keys = new String[parts.length];
        for (int i = 0; i < parts.length; i++) {
            sb.append("/");
            sb.append(parts[i]);
            keys[i] = sb.toString();
        }
        return keys;
    }

    void unlockKey(String key)
            throws IOException {
        RWLock lock;
        LockFile lockFile;
        synchronized (this) {
            lock = locks.get(key);
            if (lock == null) {
                throw new IllegalMonitorStateException(
                        "not locked: " + key);
            }
            // The entry leaves the map under the monitor, and the RWLock is released after the
            // monitor is left, as RWLock.unlock asserts.
            if (lock.decUsers()) {
                locks.remove(key);
            }
            lockFile = this.lockFile;
        }
        lock.unlock();
        if (lockFile != null) {
            lockFile.unlock();
        }
    }

    long updateTimeout(long timeout, long timeoutStart) {
        long result = Long.MAX_VALUE;
        // Long.MAX_VALUE passes through unchanged and means wait forever. A finite budget that is
        // already used up is clamped to 0, which doLock turns into a single attempt without
        // waiting.
        if (timeout < Long.MAX_VALUE) {
            result = timeout - (getTime() - timeoutStart);
            if (result < 0) {
                result = 0l;
            }
        }
        return result;
    }

    long getTime() {
        // Milliseconds since this class was loaded, taken from the monotonic nano clock, so
        // elapsed times are unaffected by changes to the wall clock.
        return (System.nanoTime() - TIME_ZERO) / (1000 * 1000);
    }

    /*==========================================
     * Inner Classes
     *========================================*/

    class RWLock {

        final ReentrantReadWriteLock lock;

        /**
         * Threads that hold this lock or are trying to get it; guarded by the LockManager monitor.
         */
        int users;

        RWLock() {
            // Fair mode grants queued threads in arrival order, so a steady stream of shared
            // lockers cannot keep an exclusive locker waiting forever.
            lock = new ReentrantReadWriteLock(true);
        }

        void incUsers() {
            assert Thread.holdsLock(LockManager.this);
            if (users < 0) {
                throw new AssertionError("invalid lock state");
            }
            users++;
        }

        boolean decUsers() {
            assert Thread.holdsLock(LockManager.this);
            if (users <= 0) {
                throw new AssertionError("invalid lock state");
            }
            users--;
            return users == 0;
        }

        boolean lockExclusive(long timeout)
                throws InterruptedException {
            return doLock(lock.writeLock(), timeout);
        }

        boolean lockShared(long timeout)
                throws InterruptedException {
            return doLock(lock.readLock(), timeout);
        }

        /**
         * Releases a read hold of the calling thread if it has one, else its write hold. A thread
         * that holds a key exclusively and also shared through a nested path releases both.
         */
        void unlock() {
            assert !Thread.holdsLock(LockManager.this);
            if (lock.getReadHoldCount() > 0) {
                lock.readLock().unlock();
            }
            else {
                lock.writeLock().unlock();
            }
        }

        boolean doLock(Lock lk, long timeout)
                throws InterruptedException {
            assert !Thread.holdsLock(LockManager.this);
            if (timeout < 0) {
                throw new IllegalArgumentException("invalid timeout");
            }
            else if (timeout == 0) {
                // The untimed tryLock takes a free lock at once even when other threads are
                // queued, ignoring fairness, unlike the timed form below.
                if (lk.tryLock()) {
                    return true;
                }
                return false;
            }
            else if (timeout == Long.MAX_VALUE) {
                lk.lock();
                return true;
            }
            else {
                if (lk.tryLock(timeout, TimeUnit.MILLISECONDS)) {
                    return true;
                }
                return false;
            }
        }
    }
}
