/*
 * Build specifier that identifies a build by stamp alone and adds it to the request parameters.
 */
package com.torrotix.codestation2.common;

import java.util.Map;

public final class StampSpecifier
    extends BuildSpecifier {
    //**************************************************************************
    // Instance
    //**************************************************************************

    private final String stamp;

    public StampSpecifier(String stamp) {
        // The stamp is required, so addRequestParameters can put it without a null check.
        if (stamp == null) {
            throw new NullPointerException("stamp is required");
        }

        this.stamp = stamp;
    }


    //**************************************************************************
    // BuildSpecifier Implementation
    //**************************************************************************

    @Override
    public void addRequestParameters(Map<String, String> parameters) {
        // Replaces any stamp entry already in the map.
        parameters.put("stamp", stamp);
    }
}
