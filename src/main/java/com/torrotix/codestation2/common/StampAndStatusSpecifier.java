/*
 * Build specifier that identifies a build by a stamp, a status, or both, and adds them as request
 * parameters.
 */
package com.torrotix.codestation2.common;

import java.util.Map;

public final class StampAndStatusSpecifier
    extends BuildSpecifier {
    //**************************************************************************
    // Instance
    //**************************************************************************

    private final String stamp;
    private final String status;

    public StampAndStatusSpecifier(String stamp, String status) {
        // At least one of the two values must be given. Passing neither fails here rather than
        // later, when the parameters are built.
        if (stamp == null && status == null) {
            throw new NullPointerException("stamp or status is required");
        }

        this.stamp = stamp;
        this.status = status;
    }


    //**************************************************************************
    // BuildSpecifier Implementation
    //**************************************************************************

    @Override
    public void addRequestParameters(Map<String, String> parameters) {
        // Only non-null values are added. A specifier with stamp "1.2" and no status puts just
        // stamp=1.2, and Map.put replaces any existing entry under that key.
        if (stamp != null) {
            parameters.put("stamp", stamp);
        }
        if (status != null) {
            parameters.put("status", status);
        }
    }
}
