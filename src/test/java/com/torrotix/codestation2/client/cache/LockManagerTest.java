package com.torrotix.codestation2.client.cache;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The path locks under the cache's read and write actions: whatever a thread takes, or fails to
 * take, leaves nothing held once it is given back.
 */
public class LockManagerTest {

    private LockManager locks;
    private final ExecutorService other = Executors.newSingleThreadExecutor();

    @Before
    public void newLockManager() throws Exception {
        locks = new LockManager(null);
    }

    @After
    public void stopOther() {
        other.shutdownNow();
    }

    /** True when the other thread can take path exclusively at once. */
    private boolean freeForOthers(String path) throws Exception {
        return other.submit(() -> {
            boolean locked = locks.lockExclusive(path, 0);
            if (locked) {
                locks.unlock(path);
            }
            return locked;
        }).get();
    }

    @Test
    public void aKeyHeldExclusivelyAndSharedThroughANestedPathIsReleased() throws Exception {
        assertTrue(locks.lockExclusive("/a", 0));
        assertTrue(locks.lockShared("/a/b", 0));
        locks.unlock("/a/b");
        locks.unlock("/a");
        assertTrue(freeForOthers("/a"));
        assertTrue(locks.locks.isEmpty());
    }

    @Test
    public void aDeeperLevelThatCannotBeHadGivesBackTheOuterLevels() throws Exception {
        assertTrue(other.submit(() -> locks.lockExclusive("/a/b", 0)).get());
        assertFalse(locks.lockShared("/a/b/c", 0));
        other.submit(() -> {
            locks.unlock("/a/b");
            return null;
        }).get();
        assertTrue(freeForOthers("/a"));
        assertTrue(locks.locks.isEmpty());
    }
}
