/*
 * Filter that accepts an artifact set name only when it matches at least one of a list of glob
 * patterns. get checks the patterns and compiles each into a GlobMatcher. The private constructor
 * checks and stores the matcher list, and matches tests a name against the matchers in order.
 */
package com.torrotix.codestation2.common.artifactsetfilter;

import com.torrotix.codestation2.client.util.Util;

import java.util.ArrayList;
import java.util.List;

class IncludingGlobArtifactSetFilter
    extends ArtifactSetFilter {
    //**************************************************************************
    // Constants
    //**************************************************************************

    public static IncludingGlobArtifactSetFilter get(List<String> include) {
        // The list must be non-null, non-empty and free of null entries. getGlobFilter calls this
        // only with a non-empty include list and an empty exclude list.
        if (include == null) {
            throw new NullPointerException();
        }
        if (include.contains(null)) {
            throw new IllegalArgumentException("include contains null");
        }
        if (include.isEmpty()) {
            throw new IllegalArgumentException("include is empty");
        }

        // One matcher is made per pattern, in the given order; '*' and '?' are wildcards and all
        // other characters match literally.
        List<GlobMatcher> includeMatchers = new ArrayList<GlobMatcher>();

        for (String pattern : include) {
            includeMatchers.add(GlobMatcher.create(pattern));
        }

        return new IncludingGlobArtifactSetFilter(includeMatchers);
    }


    //**************************************************************************
    // Instance
    //**************************************************************************

    private final List<GlobMatcher> includeMatchers;

    /**
     * Repeats the checks on the compiled list, so every instance holds at least one matcher and no
     * nulls.
     */
    private IncludingGlobArtifactSetFilter(List<GlobMatcher> includeMatchers) {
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
    }


    //**************************************************************************
    // ArtifactSetFilter Implementation
    //**************************************************************************

    @Override
    public boolean matches(String artifactSetName) {
        if (artifactSetName == null) {
            throw new NullPointerException();
        }

        // Returns true at the first matching pattern, so order only affects how soon the loop
        // ends. For include ["*.jar", "*.war"], app.war is accepted after both are tried and
        // app.zip is rejected.
        for (GlobMatcher matcher : includeMatchers) {
            if (matcher.matches(artifactSetName)) {
                return true;
            }
        }

        return false;
    }
}
