/*
 * Extends the build-life lookup request with an artifact set name, and adds that name to the
 * parent's debug text.
 */
package com.torrotix.codestation2.server;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class BuildLifeArtifactSetInfoRequest extends BuildLifeInfoRequest implements Serializable {

    private static final long serialVersionUID = 1L;
    
    String setName;
    
    public String getSetName() {
        return setName;
    }
    
    public void setSetName(String setName) {
        this.setName = setName;
    }
    
    /**
     * Unlike the parent, this always adds setName, even when it is null, so an unset name prints
     * "setName=null"; if the parent returns an empty string, the result starts with ", ", as in ",
     * setName=libs".
     */
    @Override
    public String toDebugString() {
        List<String> parts = new ArrayList<String>();
        
        parts.add(super.toDebugString());
        parts.add("setName=" + setName);
        
        return StringUtils.join(parts, ", ");
    }
}
