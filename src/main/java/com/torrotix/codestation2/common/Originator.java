package com.torrotix.codestation2.common;

import java.io.Serializable;
import java.util.Map;

public abstract class Originator implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * The project name as the server reported it in a lookup reply.
     */
    private String projectName;

    public void setProjectName(String projectName) {
        this.projectName = projectName;
    }

    /**
     * Implementations add their own entries to the caller's map.
     */
    public abstract void addRequestParameters(Map<String, String> requestParameters);
}
