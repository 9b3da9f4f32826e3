/*
 * Filter that accepts an artifact set name unless it matches one of a list of glob patterns. get
 * checks the patterns and compiles each into a GlobMatcher. The private constructor checks the
 * matcher list again and stores it, and matches tests a name against every matcher in order.
 */
package com.torrotix.codestation2.common.artifactsetfilter;

import com.torrotix.codestation2.client.util.Util;

import java.util.ArrayList;
import java.util.List;

class ExcludingGlobArtifactSetFilter
    extends ArtifactSetFilter {
    //**************************************************************************
    // Constants
    //**************************************************************************

    public static ExcludingGlobArtifactSetFilter get(List<String> exclude) {
        // The list must be non-null, non-empty and free of nulls. getGlobFilter sends the case of
        // both lists empty to AllArtifactSetFilter instead.
        if (exclude == null) {
            throw new NullPointerException();
        }
        if (exclude.contains(null)) {
            throw new IllegalArgumentException("exclude contains null");
        }
        if (exclude.isEmpty()) {
            throw new IllegalArgumentException("exclude is empty");
        }

        // Each pattern becomes one matcher, in the same order. GlobMatcher.create treats '*' and
        // '?' as wildcards and every other character literally.
        List<GlobMatcher> excludeMatchers = new ArrayList<GlobMatcher>();

        for (String pattern : exclude) {
            excludeMatchers.add(GlobMatcher.create(pattern));
        }

        return new ExcludingGlobArtifactSetFilter(excludeMatchers);
    }


    //**************************************************************************
    // Instance
    //**************************************************************************

    private final List<GlobMatcher> excludeMatchers;

    /**
     * The same checks are repeated here, so no instance can hold an empty matcher list or one that
     * contains null.
     */
    private ExcludingGlobArtifactSetFilter(List<GlobMatcher> excludeMatchers) {
        if (excludeMatchers == null) {
            throw new NullPointerException();
        }
        if (excludeMatchers.contains(null)) {
            throw new IllegalArgumentException("excludeMatchers contains null");
        }
        if (excludeMatchers.isEmpty()) {
            throw new IllegalArgumentException("excludeMatchers is empty");
        }

        this.excludeMatchers = Util.immutableList(excludeMatchers);
    }


    //**************************************************************************
    // ArtifactSetFilter Implementation
    //**************************************************************************

    @Override
    public boolean matches(String artifactSetName) {
        if (artifactSetName == null) {
            throw new NullPointerException();
        }

        // Returns false at the first matching pattern. For exclude ["*.tmp"], the name cache.tmp
        // is rejected and cache.jar is accepted.
        for (GlobMatcher matcher : excludeMatchers) {
            if (matcher.matches(artifactSetName)) {
                return false;
            }
        }

        return true;
    }
}
