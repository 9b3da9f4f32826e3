/*
 * Builds one DefaultHttpClient from credentials, proxy, timeout and certificate settings and hands
 * it to every GET and POST request it creates, so all requests from one factory share the client
 * and its connections. When a proxy is set, a wrapping route planner sends hosts the proxy setup
 * excepts directly and leaves all others to the client's own planner. Request creation checks that
 * the URI names a scheme and a host and turns them into the HttpHost each request is sent to.
 */
package com.torrotix.codestation2.client.http;

import com.torrotix.codestation2.client.base.Credentials;
import com.torrotix.codestation2.client.util.Logger;
import com.torrotix.commons.httpcomponentsutil.HttpClientBuilder;

import java.net.URI;

import org.apache.http.HttpException;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.conn.routing.HttpRoute;
import org.apache.http.conn.routing.HttpRoutePlanner;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.HttpContext;

public final class BasicRequestFactory
    implements RequestFactory {
    private final ProxySetup proxySetup;
    private final Logger log;
    private final DefaultHttpClient client;

    public BasicRequestFactory(Credentials credentials,
                               ProxySetup proxySetup,
                               Logger log,
                               int timeout,
                               boolean noCheckCertificate) {
        this.proxySetup = proxySetup;

        HttpClientBuilder clientBuilder = new HttpClientBuilder();
        // Null credentials leave the client without a username and password; null proxy
        // credentials do the same for the proxy.
        if (credentials != null) {
            clientBuilder.setUsername(credentials.getUsername());
            clientBuilder.setPassword(credentials.getPassword());
        }
        if (proxySetup != null) {
            clientBuilder.setProxyHost(proxySetup.getHost());
            clientBuilder.setProxyPort(proxySetup.getPort());
            if (proxySetup.getCredentials() != null) {
                clientBuilder.setProxyUsername(proxySetup.getCredentials().getUsername());
                clientBuilder.setProxyPassword(proxySetup.getCredentials().getPassword());
            }
        }
        clientBuilder.setTimeoutMillis(timeout);
        // The noCheckCertificate flag is passed straight to setTrustAllCerts.
        clientBuilder.setTrustAllCerts(noCheckCertificate);
        this.client = clientBuilder.buildClient();
        // Hosts that match one of the proxy exceptions are reached directly.
        if (proxySetup != null) {
            // The planner installed by the builder is kept so that hosts not excepted still route
            // through it.
            final HttpRoutePlanner proxyRoutes = this.client.getRoutePlanner();
            this.client.setRoutePlanner(new HttpRoutePlanner() {
                public HttpRoute determineRoute(HttpHost target, HttpRequest request, HttpContext context)
                    throws HttpException {
                    if (proxySetup.isExcepted(URI.create(target.toURI()))) {
                        // A direct route with no proxy, marked secure only when the scheme is
                        // https, ignoring case.
                        return new HttpRoute(target, null, "https".equalsIgnoreCase(target.getSchemeName()));
                    }
                    return proxyRoutes.determineRoute(target, request, context);
                }
            });
        }
        this.log = log;
    }

    public GetRequest newGetRequest(URI uri) {
        String scheme = uri.getScheme();
        String hostname = uri.getHost();
        // -1 when the URI has no port, and passed to HttpHost as is.
        int port = uri.getPort();

        if (scheme == null) {
            throw new IllegalArgumentException("scheme is not specified: " + uri);
        }

        if (hostname == null) {
            throw new IllegalArgumentException("host is not specified: " + uri);
        }

        // Only scheme, host and port go into the HttpHost; the path and query stay in the URI
        // handed to the request.
        HttpHost host = new HttpHost(hostname, port, scheme);

        GetRequest result = new BasicGetRequest(host, uri, this.client, this.log);
        return result;
    }


    public PostRequest newPostRequest(URI uri) {
        String scheme = uri.getScheme();
        String hostname = uri.getHost();
        int port = uri.getPort();

        if (scheme == null) {
            throw new IllegalArgumentException("scheme is not specified: " + uri);
        }

        if (hostname == null) {
            throw new IllegalArgumentException("host is not specified: " + uri);
        }

        HttpHost host = new HttpHost(hostname, port, scheme);

        PostRequest result = new BasicPostRequest(host, uri, this.client, this.log);
        return result;
    }
}
