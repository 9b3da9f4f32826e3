/*
 * Filter that accepts an artifact set name only when it matches at least one include glob and none
 * of the exclude globs. get checks both pattern lists and compiles each pattern into a
 * GlobMatcher. The private constructor checks the two matcher lists and stores them, and matches
 * applies the include matchers before the exclude matchers. Exclusion wins, so a name matched by
 * both lists is rejected.
 */
package com.torrotix.codestation2.common.artifactsetfilter;

import com.torrotix.codestation2.client.util.Util;

import java.util.ArrayList;
import java.util.List;

class FullGlobArtifactSetFilter
    extends ArtifactSetFilter {
    //**************************************************************************
    // Constants
    //**************************************************************************

    public static FullGlobArtifactSetFilter get(List<String> include, List<String> exclude) {
        // Both lists must be non-null, non-empty and without null entries. When either list is
        // empty, getGlobFilter picks the including-only or excluding-only filter instead.
        if (include == null) {
            throw new NullPointerException();
        }
        if (include.contains(null)) {
            throw new IllegalArgumentException("include contains null");
        }
        if (include.isEmpty()) {
            throw new IllegalArgumentException("include is empty");
        }
        if (exclude == null) {
            throw new NullPointerException();
        }
        if (exclude.contains(null)) {
            throw new IllegalArgumentException("exclude contains null");
        }
        if (exclude.isEmpty()) {
            throw new IllegalArgumentException("exclude is empty");
        }

        // Includes and excludes are compiled in list order into separate lists, so the two stages
        // of matches stay apart.
        List<GlobMatcher> includeMatchers = new ArrayList<GlobMatcher>();

        for (String pattern : include) {
            includeMatchers.add(GlobMatcher.create(pattern));
        }

        List<GlobMatcher> excludeMatchers = new ArrayList<GlobMatcher>();

        for (String pattern : exclude) {
            excludeMatchers.add(GlobMatcher.create(pattern));
        }

        return new FullGlobArtifactSetFilter(includeMatchers, excludeMatchers);
    }


    //**************************************************************************
    // Instance
    //**************************************************************************

    private final List<GlobMatcher> includeMatchers;
    private final List<GlobMatcher> excludeMatchers;

    /**
     * Repeats the argument rules on the compiled lists, checking the exclude matchers first. Every
     * instance therefore holds two non-empty lists with no null entries.
     */
    private FullGlobArtifactSetFilter(List<GlobMatcher> includeMatchers, List<GlobMatcher> excludeMatchers) {
        if (excludeMatchers == null) {
            throw new NullPointerException();
        }
        if (excludeMatchers.contains(null)) {
            throw new IllegalArgumentException("excludeMatchers contains null");
        }
        if (excludeMatchers.isEmpty()) {
            throw new IllegalArgumentException("excludeMatchers is empty");
        }
        if (includeMatchers == null) {
            throw new NullPointerException();
        }
        if (includeMatchers.contains(null)) {
            throw new IllegalArgumentException("includeMatchers contains null");
        }
        if (includeMatchers.isEmpty()) {
            throw new IllegalArgumentException("includeMatchers is empty");
        }

        this.includeMatchers = Util.immutableList(includeMatchers);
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

        // Scanning stops at the first include match. If no include matches, the name is rejected
        // without looking at the excludes.
        boolean include = false;
        for (GlobMatcher matcher : includeMatchers) {
            if (matcher.matches(artifactSetName)) {
                include = true;
                break;
            }
        }
        // A name that passed the include stage is dropped by the first exclude match. With include
        // ["app*"] and exclude ["*-debug"], app-main gives true, app-debug gives false, and
        // lib-main gives false because no include matched.
        if (include) {
            for (GlobMatcher matcher : excludeMatchers) {
                if (matcher.matches(artifactSetName)) {
                    include = false;
                    break;
                }
            }
        }

        return include;
    }
}
