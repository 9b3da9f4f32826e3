/*
 * Build specifier that identifies a build by any combination of stamp, status and label, passing
 * each given value as a request parameter of the same name.
 */
package com.torrotix.codestation2.common;

import java.util.Map;

public final class StampStatusLabelSpecifier
    extends BuildSpecifier {
    //**************************************************************************
    // Instance
    //**************************************************************************

    private final String stamp;
    private final String status;
    private final String label;

    public StampStatusLabelSpecifier(String stamp, String status, String label) {
        // Only the case where all three are null is rejected; any single value is enough.
        if (stamp == null && status == null && label == null) {
            throw new NullPointerException("stamp or status or label is required");
        }

        this.stamp = stamp;
        this.status = status;
        this.label = label;
    }


    //**************************************************************************
    // BuildSpecifier Implementation
    //**************************************************************************

    @Override
    public void addRequestParameters(Map<String, String> parameters) {
        // Each null value is skipped. For stamp null, status "passed" and label "rc", the map
        // gains status and label entries but no stamp entry.
        if (stamp != null) {
            parameters.put("stamp", stamp);
        }
        if (status != null) {
            parameters.put("status", status);
        }
        if (label != null) {
            parameters.put("label", label);
        }
    }
}
