/*
 * Holds a proxy's host, port, credentials and host exception patterns. The setters are protected,
 * so outside the package and subclasses the values are set only through the constructor.
 * isExcepted reports whether a URI's host matches any of the exception patterns.
 */
package com.torrotix.codestation2.client.http;

import com.torrotix.codestation2.client.base.Credentials;

import java.net.URI;
import java.util.Collection;
import java.util.Collections;

public class ProxySetup {
    
    private String host;
    private int port;
    private Collection<ProxyExceptionPattern> exceptions;
    private Credentials credentials;
    
    protected ProxySetup(String host, int port, Collection<ProxyExceptionPattern> exceptions, Credentials credentials) {
        setHost(host);
        setPort(port);
        setExceptions(exceptions);
        setCredentials(credentials);
    }
    
    public String getHost() {
        return host;
    }
    
    protected void setHost(String host) {
        this.host = host;
    }
    
    public int getPort() {
        return port;
    }
    
    protected void setPort(int port) {
        this.port = port;
    }
    
    public Credentials getCredentials() {
        return credentials;
    }
    
    protected void setCredentials(Credentials credentials) {
        this.credentials = credentials;
    }
    
    public Collection<ProxyExceptionPattern> getExceptions() {
        return exceptions;
    }
    
    protected void setExceptions(Collection<ProxyExceptionPattern> exceptions) {
        // A null argument keeps the previous value; a non-null one is kept only behind a read-only
        // view, so callers of getExceptions cannot add to it.
        if (exceptions != null) {
            this.exceptions = Collections.unmodifiableCollection(exceptions);
        }
    }
    
    public boolean isExcepted(URI uri) {
        // Stops at the first matching pattern; with an empty collection the result is false.
        for (ProxyExceptionPattern exceptionPattern : getExceptions()) {
            if (exceptionPattern.isExcepted(uri)) {
                return true;
            }
        }
        
        return false;
    }
}
