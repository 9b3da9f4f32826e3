package com.torrotix.codestation2.client.base;

/**
 * Various sources discovered during resolution of a cached artifact.
 */
public final class ArtifactSource {
    //*****************************************************************************
    // Constants
    //*****************************************************************************

    /**
     * Primary cache.
     */
    public static final ArtifactSource L1_CACHE =
            new ArtifactSource("primary cache");

    /**
     * Secondary cache.
     */
    public static final ArtifactSource L2_CACHE =
            new ArtifactSource("secondary cache");

    /**
     * Codestation server at the end of the chain
     */
    public static final ArtifactSource SERVER =
            new ArtifactSource("server");

    //*****************************************************************************
    // Instance
    //*****************************************************************************

    /**
     * Constructor.
     * @param name the display name
     */
    private ArtifactSource(String name) {
        // The constructor is private, so the three constants are the only instances and ==
        // comparison is enough.
        this.name = name;
    }

    /**
     * @return this type's name, for display purposes
     */
    @Override
    public String toString() {
        return getName();
    }

    /**
     * @return this type's name, for display purposes
     */
    public String getName() {
        return name;
    }

    /**
     * @return the most distant of the two sources, where distance is the number
     *         of links traveled from the L1 cache
     */
    public ArtifactSource mostDistant(ArtifactSource rhs) {
        // Distance order is L1_CACHE < L2_CACHE < SERVER. L1 yields rhs unchanged, even null.
        // SERVER on either side yields SERVER. L2 combined with L1 or L2 stays L2.
        ArtifactSource result = this;
        if (this == L1_CACHE) {
            result = rhs;
        }
        else if (rhs == SERVER) {
            result = SERVER;
        }
        return result;
    }

    /**
     * The source's name, for display purposes
     */
    private final String name;
}
