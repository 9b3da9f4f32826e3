/*
 * Checked IOException for an unreachable host, tagged SERVER_NOT_FOUND; it uses the same URL item
 * key as InvalidUrlException, so handlers tell the two apart only by code or type.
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
 * ServerNotFoundException signals a server host that cannot be reached.
 */
public class ServerNotFoundException
extends IOException
implements WithErrorCode, WithErrorItems {

    private static final long serialVersionUID = 1L;

    /**
     * Optional: a null URL leaves the error item context untouched in addItems.
     */
    private final URI url;

    public ServerNotFoundException(String message, URI url) {
        super(message);
        this.url = url;
    }

    public String getErrorCode() {
        return ErrorCode.SERVER_NOT_FOUND;
    }

    public void addItems(ErrorItemContext context) {
        if (url != null) {
            context.addItem(ErrorKey.URL, url.toString());
        }
    }
}
