/*
 * Collects settings one setter at a time and passes them all to a new BasicRequestFactory on each
 * build call, so each build creates its own HTTP client.
 */
package com.torrotix.codestation2.client.http;

import com.torrotix.codestation2.client.base.Credentials;
import com.torrotix.codestation2.client.util.Logger;

public final class BasicRequestFactoryBuilder
    implements RequestFactoryBuilder {

    private boolean noCheckCertificate;
    private Credentials credentials;
    private ProxySetup proxySetup;
    /**
     * Stays 0 unless set; unset credentials, proxy and log stay null and the certificate flag
     * stays false, and build passes them on as they are.
     */
    private int timeout;
    private Logger log;


    public void setNoCheckCertificate(boolean noCheckCertificate) {
        this.noCheckCertificate = noCheckCertificate;
    }


    public void setCredentials(Credentials credentials) {
        this.credentials = credentials;
    }


    public void setProxySetup(ProxySetup proxySetup) {
        this.proxySetup = proxySetup;
    }


    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }


    public void setLog(Logger log) {
        this.log = log;
    }


    public RequestFactory build() {
        return new BasicRequestFactory(credentials, proxySetup, log, timeout, noCheckCertificate);
    }
}
