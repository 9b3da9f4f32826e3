/*
 * Common contract for building and sending a request. Parameters and headers are collected through
 * overloads for objects, longs and doubles, then execute sends the request and returns its
 * response, and getUri gives the target address.
 */
package com.torrotix.codestation2.client.http;

import java.io.IOException;
import java.net.URI;
import java.util.Map;

public interface HttpRequest {

    void addParameters(Map<String, String> parameters);

    void addParameter(String key, Object value);
    
    void addParameter(String key, long value);
    
    void addParameter(String key, double value);

    void addHeader(String name, Object value);
    
    void addHeader(String name, long value);
    
    void addHeader(String name, double value);
    
    HttpResponse execute() throws IOException;
    
    URI getUri();

}
