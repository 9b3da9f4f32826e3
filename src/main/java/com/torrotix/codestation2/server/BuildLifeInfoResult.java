/*
 * Serializable result of a build-life lookup. It holds the build life's id, which is null until
 * set, and a codestation-build flag that defaults to false.
 */
package com.torrotix.codestation2.server;

import java.io.Serializable;

public class BuildLifeInfoResult implements Serializable {

    private static final long serialVersionUID = 1L;
    
    Long buildLifeId;
    
    boolean codestationBuild;
    
    public Long getBuildLifeId() {
        return buildLifeId;
    }
    
    public void setBuildLifeId(Long buildLifeId) {
        this.buildLifeId = buildLifeId;
    }
    
    public void setCodestationBuild(boolean codestationBuild) {
        this.codestationBuild = codestationBuild;
    }
    
    public boolean isCodestationBuild() {
        return codestationBuild;
    }
}
