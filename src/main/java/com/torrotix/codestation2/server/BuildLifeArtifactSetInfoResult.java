/*
 * Extends the build-life lookup result with the id of the matched artifact set, which stays null
 * until it is set.
 */
package com.torrotix.codestation2.server;

import java.io.Serializable;

public class BuildLifeArtifactSetInfoResult extends BuildLifeInfoResult implements Serializable {

    private static final long serialVersionUID = 1L;
    
    Long artifactSetId;
    
    public Long getArtifactSetId() {
        return artifactSetId;
    }
    
    public void setArtifactSetId(Long id) {
        this.artifactSetId = id;
    }
}
