/*
 * Takes settings for certificate checking, server credentials and proxy setup, then produces a
 * RequestFactory through build.
 */
package com.torrotix.codestation2.client.http;

import com.torrotix.codestation2.client.base.Credentials;

public interface RequestFactoryBuilder {
    void setNoCheckCertificate(boolean noCheckCertificate);
    
    void setCredentials(Credentials credentials);

    void setProxySetup(ProxySetup proxySetup);
    
    RequestFactory build();
}
