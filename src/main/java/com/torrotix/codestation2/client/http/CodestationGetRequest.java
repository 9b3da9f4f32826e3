/*
 * Forwards every parameter and header call to another GetRequest and adds Codestation-specific
 * headers and the client id on top. execute sets the protocol version header just before
 * delegating and wraps the delegate's HttpResponse in a CodestationResponse.
 */
package com.torrotix.codestation2.client.http;

import com.torrotix.codestation2.common.CodestationConstants;

import java.io.IOException;
import java.net.URI;
import java.text.DateFormat;
import java.util.Date;
import java.util.Map;
import java.util.UUID;

/**
 * A wrapper that allows us to add codestation specific headers.
 */
public class CodestationGetRequest 
    implements GetRequest, CodestationRequest {

    private final GetRequest delegate;
    /**
     * Sent as the Codestation-Protocol-Version header on each execute call.
     */
    private final int protocolVersion;
    
    public CodestationGetRequest(GetRequest delegate, int protocolVersion) {
        this.delegate = delegate;
        this.protocolVersion = protocolVersion;
    }
    
    @Override
    public void addParameters(Map<String,String> parameters) {
        delegate.addParameters(parameters);
    }

    @Override
    public void addHeader(String name, double value) {
        delegate.addHeader(name, value);
    }

    @Override
    public void addHeader(String name, long value) {
        delegate.addHeader(name, value);
    }

    @Override
    public void addHeader(String name, Object value) {
        delegate.addHeader(name, value);
    }

    @Override
    public void addParameter(String name, double value) {
        delegate.addParameter(name, value);
    }

    @Override
    public void addParameter(String name, long value) {
        delegate.addParameter(name, value);
    }

    @Override
    public void addParameter(String name, Object value) {
        delegate.addParameter(name, value);
    }

    @Override
    public void addIfModifiedSinceHeader(Date date) {
        if(date != null) {
            // A new formatter is created per call, so no DateFormat instance is shared between
            // calls; a null date adds nothing.
            DateFormat formatter = CodestationConstants.newIfModifiedSinceFormatter();
            String dateStr = formatter.format(date);
            addHeader("If-Modified-Since", dateStr);
        }
    }

    @Override
    public void addCodestationAuthorizationHeader(String authToken) {
        if (authToken != null) {
            // Surrounding whitespace is trimmed and a null or blank token adds no header, e.g. "
            // abc " is sent as "abc".
            authToken = authToken.trim();
            if (authToken.length() > 0) {
                addHeader("Codestation-Authorization", authToken);
            }
        }
    }

    @Override
    public void addClientId(UUID id) {
        if (id != null) {
            // Sent as the clientId query parameter, not as a header; a null id is skipped.
            delegate.addParameter("clientId", id.toString());
        }
    }
    
    @Override
    public CodestationResponse execute() 
        throws IOException {
        // Added at send time through the delegate's addHeader, after any headers the caller set.
        addHeader("Codestation-Protocol-Version", protocolVersion);

        HttpResponse response = delegate.execute();
        return new CodestationResponse(response);
    }

    @Override
    public URI getUri() {
        return delegate.getUri();
    }


}
