package com.torrotix.codestation2.common;

import java.util.Map;

/**
 * Refers to a unique CodeStation Build Life by its id.
 */
public class BuildLifeIdSpecifier extends BuildSpecifier {

    private final Originator originator;
    /**
     * buildLifeId is never null. originator is null only when built with the single-argument
     * constructor.
     */
    private final Long buildLifeId;

    /**
     * Constructor.
     * @param originator The originator whose parameters are added to requests.
     * @param buildLifeId The CodeStation ID of the Life to search for.
     */
    public BuildLifeIdSpecifier(Originator originator, Long buildLifeId) {
        super();
        if (originator == null) {
            throw new NullPointerException("Originator must not be null.");
        }
        if (buildLifeId == null) {
            throw new NullPointerException("Build life id must not be null.");
        }
        this.originator = originator;
        this.buildLifeId = buildLifeId;
    }

    /**
     * Constructor.
     * @param buildLifeId The CodeStation ID of the Build Life to search for.
     */
    public BuildLifeIdSpecifier(Long buildLifeId) {
        super();
        if (buildLifeId == null) {
            throw new NullPointerException("Build life id must not be null.");
        }
        this.buildLifeId = buildLifeId;
        this.originator = null;
    }

    /**
     * @return The CodeStation ID of the build life.
     */
    public Long getBuildLifeId() {
        return buildLifeId;
    }

    public String getDisplayName() {
        // For example, id 42 gives "Build Life ID: 42".
        return "Build Life ID: " + String.valueOf(buildLifeId);
    }

    public boolean needsResolution() {
        // An explicit id already names one build life, so it needs no resolution and is always
        // cacheable.
        return false;
    }

    public boolean isCacheable() {
        return true;
    }

    @Override
    public void addRequestParameters(Map<String, String> parameters) {
        // Without an originator, only the life id is sent. For example, id 42 puts "life" = "42".
        if (originator != null) {
            originator.addRequestParameters(parameters);
        }
        parameters.put(CodestationConstants.LIFE_ID_PARAMETER,
                String.valueOf(buildLifeId));
    }
}
