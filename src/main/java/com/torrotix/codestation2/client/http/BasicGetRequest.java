/*
 * Collects query parameters and headers for one HTTP GET, sends it through a shared
 * DefaultHttpClient to a fixed HttpHost, and wraps the reply in a BasicGetResponse. Callers add
 * parameters and headers first and then call execute, which reads both insertion-ordered maps at
 * that moment. The request line carries only path, query and fragment, because the host is passed
 * to client.execute separately. Each attempt is timed and logged at debug level, with the
 * Codestation-Authorization header masked.
 */
package com.torrotix.codestation2.client.http;

import com.torrotix.codestation2.client.util.Logger;
import com.torrotix.commons.util.logging.PerfLogger;
import com.torrotix.commons.util.logging.PerfLoggerFactory;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.http.HttpHost;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.impl.client.DefaultHttpClient;

class BasicGetRequest
    implements GetRequest {
    
    /**
     * Shared by every instance; each executeMethod call starts one timer from it, labelled "Get
     * Request".
     */
    public static final PerfLoggerFactory perfLog = PerfLoggerFactory.getLoggerFactory(BasicGetRequest.class);
    
    // remove scheme and authority

    private static URI stripSchemeAndAuthority(URI uri) {
        try {
            String path = uri.getPath();
            String query = uri.getQuery();
            String fragment = uri.getFragment();

            URI result = new URI(null, null, path, query, fragment);
            return result;
        }

        catch (URISyntaxException impossible) {
            throw new AssertionError("stripSchemeAndAuthority " + impossible);
        }
    }


    private final HttpHost host;
    private final URI uri;
    private final DefaultHttpClient client;


    /**
     * Insertion-ordered so the query string lists parameters in the order they were added; adding
     * an existing name replaces its value but keeps its first position.
     */
    private final Map<String, String> parameters = new LinkedHashMap<String, String>();
    /**
     * Header values may be null here, unlike parameter values, and header names are not checked.
     */
    private final Map<String, String> headers = new LinkedHashMap<String, String>();
    private final Logger log;


    protected BasicGetRequest(HttpHost host, URI uri, DefaultHttpClient client, Logger log) {
        this.host = host;
        this.uri = uri;
        this.client = client;
        this.log = log;
    }


    public void addParameters(Map<String, String> parameters) {
        // A null map fails at once, but a null key or value inside it fails part way through,
        // leaving the earlier entries already stored.
        if(parameters == null) {
            throw new NullPointerException("parameters");
        }

        for(Map.Entry<String, ?> entry : parameters.entrySet()) {
            String name = entry.getKey();
            Object value = entry.getValue();

            addParameter(name, value);
        }
    }


    public void addParameter(String name, Object value) {
        if(name == null) {
            throw new NullPointerException("name");
        }

        if(value == null) {
            throw new NullPointerException("value");
        }

        // Stored as toString text; the long and double overloads pass String.valueOf, so
        // addParameter("n", 2.5) ends up as "2.5".
        parameters.put(name, value.toString());
    }


    public void addParameter(String name, long value) {
        addParameter(name, String.valueOf(value));
    }


    public void addParameter(String name, double value) {
        addParameter(name, String.valueOf(value));
    }


    public void addHeader(String name, Object value) {
        String valueStr = (value != null) ? value.toString() : null;
        headers.put(name, valueStr);
    }


    public void addHeader(String name, long value) {
        headers.put(name, String.valueOf(value));
    }


    public void addHeader(String name, double value) {
        headers.put(name, String.valueOf(value));
    }


    public HttpResponse execute()
        throws IOException {

        // URIBuilder keeps any query already on the URI and appends the collected parameters after
        // it, e.g. "/a?x=1" plus y=2 gives "/a?x=1&y=2".
        URI uri = stripSchemeAndAuthority(this.uri);
        URIBuilder uriBuilder = new URIBuilder(uri);
        for (Map.Entry<String, String> entry : this.parameters.entrySet()) {
            uriBuilder.addParameter(entry.getKey(), entry.getValue());
        }

        URI finalUri;
        try {
            finalUri = uriBuilder.build();
        }
        catch(URISyntaxException e) {
            throw new RuntimeException(e);
        }

        HttpGet get = new HttpGet(finalUri);

        try {
            for(Map.Entry<String, String> entry : headers.entrySet()) {
                String name = entry.getKey();
                String value = entry.getValue();
                // setHeader replaces any header of the same name already on the method, so each
                // map entry yields exactly one header.
                get.setHeader(name, value);
            }

            org.apache.http.HttpResponse response = executeMethod(get);
            // On success the connection stays held; the returned response owns it and releases it
            // when closed.
            return new BasicGetResponse(get, response);
        }
        catch(IOException e) {
            // Frees the connection on I/O failure before rethrowing, since no response object
            // exists to release it later.
            get.releaseConnection();
            throw e;
        }
    }

    private org.apache.http.HttpResponse executeMethod(HttpGet method) throws IOException {
        org.apache.http.HttpResponse response = null;
        PerfLogger perf = perfLog.start("Get Request");
        try {
            response = this.client.execute(this.host, method);
            return response;
        } finally {
            if (this.log != null) {
                // Copied so that masking changes only the logged map, not the headers sent on
                // later calls.
                Map<String, String> logHeaders = new HashMap<String, String>(headers);
                String csAuthHeader = logHeaders.get("Codestation-Authorization");
                // Any non-empty token other than "Guest-Auth" is logged as "****"; a missing or
                // empty header, or "Guest-Auth", is logged as is.
                if (StringUtils.isNotEmpty(csAuthHeader) && !StringUtils.equals(csAuthHeader, "Guest-Auth")) {
                    logHeaders.put("Codestation-Authorization", "****");
                }
                if (response != null) {
                    StatusLine statusLine = response.getStatusLine();
                    int statusCode = statusLine.getStatusCode();
                    this.log.debug(perf.format(String.format("Completed Response:%s, uri:%s, headers:%s", statusCode, method.getURI(), logHeaders)));
                } else {
                    this.log.debug(perf.format(String.format("Faild To Request %s, uri:%s, headers:%s", uri, method.getURI(), logHeaders)));
                }
            }
        }
    }


    public URI getUri() {
        return this.uri;
    }
}
