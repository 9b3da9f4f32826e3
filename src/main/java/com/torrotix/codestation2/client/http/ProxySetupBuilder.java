/*
 * Collects proxy settings, either through setters or from the http.proxy* properties, and turns
 * them into a ProxySetup once a host and a valid port are known. Exceptions pile up in a set
 * across calls instead of being replaced. build passes that same set on to ProxySetup.
 */
package com.torrotix.codestation2.client.http;

import com.torrotix.codestation2.client.base.Credentials;

import java.util.Collection;
import java.util.HashSet;
import java.util.Properties;

public class ProxySetupBuilder {
    private String host;
    private int port;
    private Collection<ProxyExceptionPattern> exceptions;
    private Credentials credentials;
    
    public ProxySetupBuilder() {
        // -1 marks the port as unset, so isBuildable stays false until a port in 0..65535 is
        // given.
        port = -1;
        exceptions = new HashSet<ProxyExceptionPattern>();
    }
    
    public void setCredentials(Credentials credentials) {
        this.credentials = credentials;
    }
    
    public Credentials getCredentials() {
        return credentials;
    }
    
    public void addExceptions(Collection<ProxyExceptionPattern> exceptions) {
        if (exceptions != null) {
            for (ProxyExceptionPattern proxyExceptionPattern : exceptions) {
                addException(proxyExceptionPattern);
            }
        }
    }
    
    public void addException(ProxyExceptionPattern exception) {
        if (exception != null) {
            exceptions.add(exception);
        }
    }
    
    public Collection<ProxyExceptionPattern> getExceptions() {
        return exceptions;
    }
    
    public void setHost(String host) {
        this.host = host;
    }
    
    public String getHost() {
        return host;
    }
    
    public void setPort(int port) {
        this.port = port;
    }
    
    public int getPort() {
        return port;
    }
    
    public boolean isBuildable() {
        // Example: host "proxy" with port 8080 is buildable, but with port -1 or 70000 it is not,
        // and build then throws.
        return (getHost() != null)
                && (getPort() >= 0)
                && (getPort() <= 65535);
    }
    
    public ProxySetup build() {
        if (!isBuildable()) {
            throw new IllegalStateException(
                    "ProxySetupBuilder is not configured, host and port must be valid.");
        }
        
        return new ProxySetup(getHost(), getPort(), getExceptions(), getCredentials());
    }
    
    public void setFromProperties(Properties properties) {
        // read properties
        String hostStr = properties.getProperty("http.proxyHost");
        String portStr = properties.getProperty("http.proxyPort");
        String nonProxyHostsProperty = properties.getProperty("http.nonProxyHosts");
        String username = properties.getProperty("http.proxyUserName");
        // http.proxyUser takes precedence; http.proxyUserName is used only when http.proxyUser is
        // absent.
        username = properties.getProperty("http.proxyUser", username);
        String password = properties.getProperty("http.proxyPassword");
        
        // host
        if (hostStr != null && hostStr.length() > 0) {
            setHost(hostStr);
        }
        
        // port
        if (portStr != null && portStr.length() > 0) {
            // A non-numeric port throws NumberFormatException here, after the host may already
            // have been set. An out-of-range number is stored and is rejected only by isBuildable.
            int portInt = Integer.parseInt(portStr);
            setPort(portInt);
        }
        
        // auth
        if (username != null && username.length() > 0) {
            // Credentials are set only when a username is present; the password may be null.
            setCredentials(new Credentials(username, password));
        }
        
        // exceptions
        if (nonProxyHostsProperty != null && nonProxyHostsProperty.length() > 0) {
            addExceptions(ProxyExceptionPattern.newExceptionList(nonProxyHostsProperty));
        }
    }
}
