package com.torrotix.codestation2.client.http;

/**
 * Marker type for requests that carry the Codestation protocol headers.
 */
public interface CodestationRequest extends HttpRequest {
}
