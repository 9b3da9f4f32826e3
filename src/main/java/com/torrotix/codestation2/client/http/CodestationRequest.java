/*
 * Adds to HttpRequest the Codestation-specific setters for If-Modified-Since, the authorization
 * token and the client id.
 */
package com.torrotix.codestation2.client.http;

import java.util.Date;
import java.util.UUID;

public interface CodestationRequest extends HttpRequest {
    void addIfModifiedSinceHeader(Date date);
    void addCodestationAuthorizationHeader(String authToken);
    void addClientId(UUID id);
}
