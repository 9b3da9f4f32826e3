/*
 * Artifact set filter that accepts every set name, shared as one instance returned by get.
 */
package com.torrotix.codestation2.common.artifactsetfilter;

class AllArtifactSetFilter
    extends ArtifactSetFilter {
    //**************************************************************************
    // Constants
    //**************************************************************************

    private static final AllArtifactSetFilter instance = new AllArtifactSetFilter();

    /**
     * Returns the single shared instance; the filter holds no state, so one object serves all
     * callers.
     */
    public static AllArtifactSetFilter get() {
        return instance;
    }


    //**************************************************************************
    // Instance
    //**************************************************************************

    private AllArtifactSetFilter() {
    }


    //**************************************************************************
    // ArtifactSetFilter Implementation
    //**************************************************************************

    @Override
    public boolean matches(String artifactSetName) {
        // Null is rejected here as well, the same as in the glob filters.
        if (artifactSetName == null) {
            throw new NullPointerException();
        }

        return true;
    }
}
