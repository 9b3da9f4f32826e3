/*
 * Read-only, sortable view of a project that gives its id, name and description, lists its
 * artifact sets, and looks up a single set either by name or by id.
 */
package com.torrotix.codestation2.domain.project;

import com.torrotix.codestation2.domain.artifacts.CodestationCompatableArtifactSet;

public interface CodestationCompatableProject extends Comparable<CodestationCompatableProject> {
    
    public Long getId();
    
    public String getName();
    
    public String getDescription();

    public CodestationCompatableArtifactSet[] getArtifactSetArray();
    
    public CodestationCompatableArtifactSet getArtifactSet(String artifactSetName);
    
    public CodestationCompatableArtifactSet getArtifactSet(Long artifactSetId);

}
