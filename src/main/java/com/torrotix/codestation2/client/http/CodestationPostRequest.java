/*
 * Wraps a PostRequest delegate and forwards every HttpRequest and PostRequest call to it
 * unchanged, adding Codestation-specific helpers for the authorization header, client id and
 * If-Modified-Since. The protocol version given at construction is sent as a header only when
 * execute runs. The delegate's HttpResponse is then wrapped in a CodestationResponse so callers
 * can read the server's protocol version.
 */
package com.torrotix.codestation2.client.http;

import com.torrotix.codestation2.common.CodestationConstants;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URI;
import java.text.DateFormat;
import java.util.Date;
import java.util.Map;
import java.util.UUID;

public class CodestationPostRequest implements PostRequest, CodestationRequest {
    /*
     * Fields
     */
    private final PostRequest delegate;
    private final int protocolVersion;

    public CodestationPostRequest(PostRequest delegate, int protocolVersion) {
        this.delegate = delegate;
        this.protocolVersion = protocolVersion;
    }

    public void addParameters(Map<String, String> parameters) {
        delegate.addParameters(parameters);
    }
    
    public void addHeader(String name, double value) {
        delegate.addHeader(name, value);
    }

    public void addStringMultiPart(String name, String content) {
        delegate.addStringMultiPart(name, content);
    }

    public void addFileMultiPart(String name, File file) throws FileNotFoundException {
        delegate.addFileMultiPart(name, file);
    }
    
    public void addHeader(String name, long value) {
        delegate.addHeader(name, value);
    }

    public void addHeader(String name, Object value) {
        delegate.addHeader(name, value);
    }
    
    public void addParameter(String name, double value) {
        delegate.addParameter(name, value);
    }
    
    public void addParameter(String name, long value) {
        delegate.addParameter(name, value);
    }
    
    public void addParameter(String name, Object value) {
        delegate.addParameter(name, value);
    }

    /**
     * A null token, or one that is empty after trimming, adds no header; otherwise the trimmed
     * token (e.g. "abc" from " abc ") is sent as Codestation-Authorization.
     */
    public void addCodestationAuthorizationHeader(String authToken) {
        // trim leading and trailing whitespace
        if (authToken != null) {
            authToken = authToken.trim();
            if (authToken.length() > 0) {
                addHeader("Codestation-Authorization", authToken);
            }
        }
    }

    public void addClientId(UUID id) {
        if (id != null) {
            // The client id is sent as a request parameter named clientId, not as a header, using
            // the UUID's standard string form; a null id is skipped.
            delegate.addParameter("clientId", id.toString());
        }
    }

    public void addIfModifiedSinceHeader(Date date) {
        if (date != null) {
            // A new formatter is obtained from CodestationConstants on each call, and the date is
            // sent as formatted text; a null date sends nothing.
            DateFormat formatter = CodestationConstants.newIfModifiedSinceFormatter();
            String dateStr = formatter.format(date);
            addHeader("If-Modified-Since", dateStr);
        }
    }

    /**
     * The version header is added here, just before sending, so it goes out with every executed
     * request.
     */
    public CodestationResponse execute() throws IOException {
        // add the protocol version header
        addHeader("Codestation-Protocol-Version", protocolVersion);

        HttpResponse response = delegate.execute();
        return new CodestationResponse(response);
    }

    public URI getUri() {
        return delegate.getUri();
    }
}
