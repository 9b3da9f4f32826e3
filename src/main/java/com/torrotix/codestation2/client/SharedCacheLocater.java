/*
 * Keeps one process-wide L1 and one L2 CodestationCache so that clients share them, guarding both
 * with the class lock. Each init method creates its cache only on the first call. The getters
 * throw until the matching init has run, so callers must initialize before fetching.
 */
package com.torrotix.codestation2.client;

import com.torrotix.codestation2.client.base.ArtifactSource;
import com.torrotix.codestation2.client.cache.CodestationCache;
import com.torrotix.codestation2.client.util.Logger;

import java.io.File;
import java.io.IOException;

/**
 * Stores static references to instances of CodestationCache to simplify sharing these objects among Codestation
 * clients within the same process/virtual machine.
 */
class SharedCacheLocater {
    private static CodestationCache sharedL1Cache;
    private static CodestationCache sharedL2Cache;

    static synchronized void initL1Cache(File cacheDir, long ttl, boolean enablePruning, Logger log)
            throws IOException {
        // First call wins: a later call with a different cacheDir or ttl returns without effect
        // and keeps the existing cache.
        if (sharedL1Cache == null) {
            sharedL1Cache = new CodestationCache(
                    ArtifactSource.L1_CACHE, cacheDir, ttl, log);
        }
    }

    static synchronized void initL2Cache(
            File cacheDir, long ttl, boolean enablePruning, Logger log)
            throws IOException {
        if (sharedL2Cache == null) {
            sharedL2Cache = new CodestationCache(
                    ArtifactSource.L2_CACHE, cacheDir, ttl, log);
        }
    }

    static synchronized CodestationCache getL1Cache() {
        CodestationCache cache = sharedL1Cache;
        // Because this shares the class lock with init, a cache stored on another thread is seen
        // fully built.
        if (cache == null) {
            throw new IllegalStateException("cache not initialized");
        }
        return cache;
    }

    static synchronized CodestationCache getL2Cache() {
        CodestationCache cache = sharedL2Cache;
        if (cache == null) {
            throw new IllegalStateException("L2 cache not initialized");
        }
        return cache;
    }
}
