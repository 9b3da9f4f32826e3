package com.torrotix.codestation2.common;

import java.io.Serializable;
import java.util.Map;

public abstract class Originator implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Implementations add their own entries to the caller's map.
     */
    public abstract void addRequestParameters(Map<String, String> requestParameters);
}
