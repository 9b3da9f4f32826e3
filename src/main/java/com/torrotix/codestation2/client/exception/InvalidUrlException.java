/*
 * Checked IOException that carries the URL that failed; getErrorCode gives INVALID_URL, and
 * addItems adds the URL's string form under the URL key.
 */
package com.torrotix.codestation2.client.exception;

import com.torrotix.codestation2.common.error.ErrorCode;
import com.torrotix.codestation2.common.error.WithErrorCode;
import com.torrotix.codestation2.common.error.ErrorKey;
import com.torrotix.codestation2.common.xml.ErrorItemContext;
import com.torrotix.codestation2.common.xml.WithErrorItems;

import java.io.IOException;
import java.net.URI;

/**
 * InvalidUrlException signals a server URL, or a path on it, that does not answer.
 */
public class InvalidUrlException
extends IOException
implements WithErrorCode, WithErrorItems {

    private static final long serialVersionUID = 1L;

    /**
     * Optional: when it is null, addItems adds no URL item and only the message and code remain.
     */
    private final URI url;

    public InvalidUrlException(String message, URI url) {
        super(message);
        this.url = url;
    }

    public String getErrorCode() {
        return ErrorCode.INVALID_URL;
    }

    /**
     * The URL is reported in the URI's string form.
     */
    public void addItems(ErrorItemContext context) {
        if (url != null) {
            context.addItem(ErrorKey.URL, url.toString());
        }
    }
}
