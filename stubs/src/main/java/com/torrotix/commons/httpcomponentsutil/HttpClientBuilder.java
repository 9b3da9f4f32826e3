/*
 * Stand-in replacement for the maker's library class
 * com.torrotix.commons.httpcomponentsutil.HttpClientBuilder, which cannot be had. Builds an
 * httpclient 4 client with pre-emptive basic authentication, an optional proxy with credentials,
 * connect and read timeouts (a read timeout surfaces as SocketTimeoutException), and trust of every
 * certificate when asked.
 */
package com.torrotix.commons.httpcomponentsutil;

import java.security.GeneralSecurityException;

import org.apache.http.HttpHost;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.AuthenticationException;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.conn.ssl.TrustAllStrategy;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.PoolingClientConnectionManager;
import org.apache.http.params.HttpConnectionParams;

@SuppressWarnings("deprecation")
public class HttpClientBuilder {

    private String username;
    private String password;
    private String proxyHost;
    private int proxyPort;
    private String proxyUsername;
    private String proxyPassword;
    private int timeoutMillis;
    private boolean trustAllCerts;

    public void setUsername(String username) {
        this.username = username;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setProxyHost(String proxyHost) {
        this.proxyHost = proxyHost;
    }

    public void setProxyPort(int proxyPort) {
        this.proxyPort = proxyPort;
    }

    public void setProxyUsername(String proxyUsername) {
        this.proxyUsername = proxyUsername;
    }

    public void setProxyPassword(String proxyPassword) {
        this.proxyPassword = proxyPassword;
    }

    /** 0 means no timeout. */
    public void setTimeoutMillis(int timeoutMillis) {
        this.timeoutMillis = timeoutMillis;
    }

    public void setTrustAllCerts(boolean trustAllCerts) {
        this.trustAllCerts = trustAllCerts;
    }

    public DefaultHttpClient buildClient() {
        DefaultHttpClient client = new DefaultHttpClient(new PoolingClientConnectionManager());
        HttpConnectionParams.setConnectionTimeout(client.getParams(), timeoutMillis);
        HttpConnectionParams.setSoTimeout(client.getParams(), timeoutMillis);
        if (username != null) {
            final UsernamePasswordCredentials credentials = new UsernamePasswordCredentials(username, password);
            client.addRequestInterceptor((request, context) -> {
                if (!request.containsHeader("Authorization")) {
                    try {
                        request.addHeader(new BasicScheme().authenticate(credentials, request, context));
                    }
                    catch (AuthenticationException e) {
                        throw new org.apache.http.HttpException(e.getMessage(), e);
                    }
                }
            });
        }
        if (proxyHost != null) {
            client.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY, new HttpHost(proxyHost, proxyPort));
            if (proxyUsername != null) {
                client.getCredentialsProvider().setCredentials(new AuthScope(proxyHost, proxyPort),
                        new UsernamePasswordCredentials(proxyUsername, proxyPassword));
            }
        }
        if (trustAllCerts) {
            try {
                SSLSocketFactory factory = new SSLSocketFactory(TrustAllStrategy.INSTANCE,
                        SSLSocketFactory.ALLOW_ALL_HOSTNAME_VERIFIER);
                client.getConnectionManager().getSchemeRegistry().register(new Scheme("https", 443, factory));
            }
            catch (GeneralSecurityException e) {
                throw new IllegalStateException(e);
            }
        }
        return client;
    }
}
