/*
 * Base for filters that decide whether an artifact set name is selected, with a factory that picks
 * the filter class from include and exclude glob lists.
 */
package com.torrotix.codestation2.common.artifactsetfilter;

import java.util.Collections;
import java.util.List;

public abstract class ArtifactSetFilter {
    //**************************************************************************
    // Constants
    //**************************************************************************

    public static ArtifactSetFilter getGlobFilter(List<String> include, List<String> exclude) {
        // Null lists are treated as empty, so each subclass get method below receives only
        // non-null, non-empty lists.
        if (include == null) {
            include = Collections.emptyList();
        }
        if (exclude == null) {
            exclude = Collections.emptyList();
        }
        // With both lists empty, every name is accepted. With only includes, a name must match
        // some include; with only excludes, it must match no exclude.
        if (include.isEmpty() && exclude.isEmpty()) {
            return AllArtifactSetFilter.get();
        }
        else if (exclude.isEmpty()) {
            return IncludingGlobArtifactSetFilter.get(include);
        }
        else if (include.isEmpty()) {
            return ExcludingGlobArtifactSetFilter.get(exclude);
        }
        else {
            // With both lists, a name must match an include and no exclude. For include ["lib*"]
            // and exclude ["*test*"], lib-core passes and lib-test does not.
            return FullGlobArtifactSetFilter.get(include, exclude);
        }
    }


    //**************************************************************************
    // Instance
    //**************************************************************************

    /**
     * Does not affect any state of this object.
     */
    public abstract boolean matches(String artifactSetName);
}
