/*
 * Builds one HTTP POST whose parameters go into the query string and whose body is a multipart
 * entity of string and file parts, then sends it through a shared DefaultHttpClient to a fixed
 * HttpHost. Parameters, headers and parts sit in insertion-ordered maps until execute, which
 * builds a fresh HttpPost from them via getPostMethod. A 301, 302 or 307 reply with a Location
 * header is followed once by building and sending the same request again to the new path. Each
 * send is timed and logged with the Codestation-Authorization header masked, and the returned
 * BasicPostResponse owns the connection until closed.
 */
package com.torrotix.codestation2.client.http;

import com.torrotix.codestation2.client.util.Logger;
import com.torrotix.commons.util.IO;
import com.torrotix.commons.util.logging.PerfLogger;
import com.torrotix.commons.util.logging.PerfLoggerFactory;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.codec.EncoderException;
import org.apache.commons.codec.net.QCodec;
import org.apache.commons.lang.StringUtils;
import org.apache.http.HttpHost;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ContentBody;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;

public class BasicPostRequest
    implements PostRequest {
    
    /**
     * Shared by every instance; each send starts one timer from it, labelled "BasicPostRequest".
     */
    public static final PerfLoggerFactory perfLog = PerfLoggerFactory.getLoggerFactory(BasicPostRequest.class);
    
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
     * Sent as query parameters, not as body fields; a repeated name replaces the value and keeps
     * its first position.
     */
    private final Map<String, String> parameters = new LinkedHashMap<String, String>();
    private final Map<String, String> headers = new LinkedHashMap<String, String>();
    /**
     * Keyed by part name, so adding a second part with the same name replaces the first.
     */
    private final Map<String, ContentBody> parts = new LinkedHashMap<String, ContentBody>();
    private final Logger log;


    protected BasicPostRequest(HttpHost host, URI uri, DefaultHttpClient client, Logger log) {
        this.host = host;
        this.uri = uri;
        this.client = client;
        this.log = log;
    }


    public void addParameters(Map<String, String> parameters) {
        // A null map fails at once; a null key or value inside it throws part way through, after
        // the earlier entries were stored.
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

        // Stored as toString text; the long and double overloads pass String.valueOf, so 3L
        // becomes "3".
        parameters.put(name, value.toString());
    }


    public void addParameter(String name, long value) {
        addParameter(name, String.valueOf(value));
    }


    public void addParameter(String name, double value) {
        addParameter(name, String.valueOf(value));
    }


    public void addHeader(String name, Object value) {
        // Null header values are kept, unlike parameter values.
        String valueStr = (value != null) ? value.toString() : null;
        headers.put(name, valueStr);
    }


    public void addHeader(String name, long value) {
        headers.put(name, String.valueOf(value));
    }


    public void addHeader(String name, double value) {
        headers.put(name, String.valueOf(value));
    }


    public void addStringMultiPart(String name, String content) {
        try {
            // The text is sent as UTF-8, and the part's content type says so.
            parts.put(name, new StringBody(content, StandardCharsets.UTF_8));
        }
        catch (UnsupportedEncodingException x) {
            throw new RuntimeException(x);
        }
    }


    public void addFileMultiPart(String name, File file)
        throws FileNotFoundException {

        // Fails early with FileNotFoundException, so a bad file is reported when the part is added
        // rather than when the body is sent.
        assertFile(file);

        // Q-encode the file name when it is not plain ASCII

        String asciiName = null;

        // The name argument, not the file's own name, becomes both the part name and the file name
        // inside the part.
        asciiName = IO.ascii().encode(name).toString();
        try {
            // When the result of the ASCII encoding differs from the name, the name is replaced by
            // its Q-encoded UTF-8 form.
            if(!StringUtils.equals(asciiName, name)) {
                asciiName = new QCodec().encode(name, "UTF-8");
            }
        }
        catch (EncoderException x) {
            throw new RuntimeException(x);
        }
        
        // TODO: determine content type based on filename

        FileBody part = new FileBody(file, asciiName, "application/octet-stream", null);
        // Keyed by the possibly encoded name, so two names that encode alike share one entry.
        parts.put(asciiName, part);
    }


    public BasicPostResponse execute()
        throws IOException {

        // getPostMethod is called again for a redirect, so headers, parameters and parts are sent
        // in full each time.
        URI strippedUri = stripSchemeAndAuthority(getUri());
        HttpPost method = getPostMethod(strippedUri);

        try {
            org.apache.http.HttpResponse response = executeMethod(method);

            // handle http redirects

            int statusCode = response.getStatusLine().getStatusCode();
            if(((statusCode == 301) ||   // HttpStatus.SC_MOVED_PERMANENTLY
                (statusCode == 302) ||   // HttpStatus.SC_MOVED_TEMPORARILY
                (statusCode == 307)) &&  // HttpStatus.SC_TEMPORARY_REDIRECT
               (response.getFirstHeader("Location") != null)) {

                // The first reply's connection is released before the second send, since that
                // reply is discarded.
                method.releaseConnection();

                String redirectLoc = response.getFirstHeader("Location").getValue();
                try {
                    URI redirectURI = new URI(redirectLoc);

                    // Only the Location path, query and fragment are used; the second request
                    // still goes to this request's host, with the collected parameters appended
                    // again by buildUri.
                    strippedUri = stripSchemeAndAuthority(redirectURI);
                    method = getPostMethod(strippedUri);
                    // At most one redirect is followed; a second redirect reply is returned as it
                    // is.
                    response = executeMethod(method);
                }
                catch(URISyntaxException e) {
                    // TODO: pass the statusCode to the BasicPostResponse class
                }
            }

            return new BasicPostResponse(method, response);
        }
        catch(IOException e) {
            // Frees the current method's connection on I/O failure before rethrowing, since no
            // response will own it.
            method.releaseConnection();
            throw e;
        }
    }

    /**
     * Executes the method and logs the outcome with masked authorization header.
     */
    private org.apache.http.HttpResponse executeMethod(HttpPost method) throws IOException {
        org.apache.http.HttpResponse response = null;
        PerfLogger perf = perfLog.start("BasicPostRequest");
        try {
            response = this.client.execute(this.host, method);
            return response;
        } finally {
            if (this.log != null) {
                // A copy, so masking the token affects only the log line, not the headers that are
                // sent.
                Map<String, String> logHeaders = new HashMap<String, String>(headers);
                String csAuthHeader = logHeaders.get("Codestation-Authorization");
                // Any non-empty value other than "Guest-Auth" is logged as "****"; a missing or
                // empty one is logged unchanged.
                if (StringUtils.isNotEmpty(csAuthHeader) && !StringUtils.equals(csAuthHeader, "Guest-Auth")) {
                    logHeaders.put("Codestation-Authorization", "****");
                }
                if (response != null) {
                    StatusLine statusLine = response.getStatusLine();
                    int statusCode = statusLine.getStatusCode();
                    this.log.debug(perf.format(String.format("Completed Response:%s, uri:%s, headers:%s", statusCode, method.getURI(), logHeaders)));
                } else {
                    this.log.debug(perf
                            .format(String.format("Faild To Request uri:%s, headers:%s", method.getURI(), logHeaders)));
                }
            }
        }
    }


    protected HttpPost getPostMethod(URI uri) {
        URI postURI = buildUri(uri);
        HttpPost method = new HttpPost(postURI);

        // copy headers into method
        
        for(Map.Entry<String, String> entry : headers.entrySet()) {
            String name = entry.getKey();
            String value = entry.getValue();
            method.setHeader(name, value);
        }
        
        // The body is multipart even when no parts were added, built in BROWSER_COMPATIBLE mode.
        MultipartEntity entity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
        for(Map.Entry<String, ContentBody> part : parts.entrySet()) {
            entity.addPart(part.getKey(), part.getValue());
        }
        
        // FastMultipartRequestEntity wraps the multipart entity and becomes the method's body.
        method.setEntity(new FastMultipartRequestEntity(entity));

        return method;
    }


    public URI getUri() {
        return uri;
    }


    private URI buildUri(URI uri) {

        // Any query already on the URI is kept and the parameters follow it, e.g. "/up?x=1" with
        // y=2 gives "/up?x=1&y=2".
        URIBuilder uriBuilder = new URIBuilder(uri);
        for (Map.Entry<String, String> entry : parameters.entrySet()) {
            uriBuilder.addParameter(entry.getKey(), entry.getValue());
        }
        try {
            URI finalUri = uriBuilder.build();
            return finalUri;
        }
        catch(URISyntaxException e) {
            // A build failure is rethrown unchecked, so callers of getPostMethod see no checked
            // exception.
            throw new RuntimeException(e);
        }
    }


    private void assertFile(File file)
        throws FileNotFoundException {

        String msg = null;
        // Checks run in order and only the first failure is reported, e.g. an existing directory
        // yields "File is a directory" with its absolute path.
        if (!file.exists()) {
            msg = "File does not exist: \"%s\"";
        }
        else if (file.isDirectory()) {
            msg = "File is a directory: \"%s\"";
        }
        else if (!file.isFile()) {
            // Catches paths that exist and are not directories, yet are not regular files.
            msg = "File is not a normal file: \"%s\"";
        }
        else if (!file.canRead()) {
            msg = "File is not readable: \"%s\"";
        }

        if (msg != null) {
            msg = String.format(msg, file.getAbsolutePath());
            throw new FileNotFoundException(msg);
        }
    }
}
