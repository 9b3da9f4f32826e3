/*
 * Read-only, serializable view of an artifact set that exposes only its id and name.
 */
package com.torrotix.codestation2.domain.artifacts;

import java.io.Serializable;

public interface CodestationCompatableArtifactSet extends Serializable {
    
    public Long getId();
    
    public String getName();

}
