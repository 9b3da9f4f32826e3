package com.torrotix.codestation2.common;

import java.util.Map;

/**
 * Specifies a project by name as it exists in Codestation.  Instances of this class are immutable
 * and thus threadsafe.
 * 
 * @see BuildIdentifier
 * 
 */
public class CodestationProject extends Originator {
    
    private static final long serialVersionUID = 1L;
    
    private final String project;
    
    public CodestationProject(String project) {
        // A null project is rejected here, so toString and addRequestParameters never see one.
        if (project == null) {
            throw new NullPointerException("project is required");
        }
        
        this.project = project;
    }
    
    public String toString() {
        return project;
    }
    
    public void addRequestParameters(Map<String, String> params) {
        // The project is sent by name, not under the project ID key.
        params.put(CodestationConstants.CODESTATION_PROJECT_NAME_PARAMETER, project);
    }
    
}
