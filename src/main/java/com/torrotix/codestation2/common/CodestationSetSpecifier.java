/*
 * Names an artifact set in a Codestation project by the project's numeric ID and the set's name,
 * and writes both into a request's string parameter map.
 */
package com.torrotix.codestation2.common;

import java.util.Map;

/**
 * Specifies a set from a Codestation project.
 * 
 */
public class CodestationSetSpecifier extends ArtifactSetSpecifier {

    private static final long serialVersionUID = 1L;
    
    public CodestationSetSpecifier(Long projectId, String setName) {
        super(projectId, setName);
    }
    
    /**
     * The project ID is the originator ID stored by the superclass.
     */
    public Long getProjectId() {
        return getOriginatorId();
    }
    
    @Override
    public void addRequestParameters(Map<String, String> params) {
        Long projectId = getProjectId();
        String name = getName();
        // String.valueOf turns a null ID into the text "null".
        params.put(CodestationConstants.CODESTATION_PROJECT_ID_PARAMETER, String.valueOf(projectId));
        params.put(CodestationConstants.ARTIFACT_SET_PARAMETER, name);
    }
    
}
