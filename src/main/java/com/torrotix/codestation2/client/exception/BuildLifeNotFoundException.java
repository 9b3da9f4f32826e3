/*
 * Checked IOException that reports a missing build life and tags it with a fixed error code, so
 * handlers can classify it through WithErrorCode without reading the message.
 */
package com.torrotix.codestation2.client.exception;

import com.torrotix.codestation2.common.error.ErrorCode;
import com.torrotix.codestation2.common.error.WithErrorCode;

import java.io.IOException;

/**
 * BuildLifeNotFoundException signals that no build life matches the request.
 */
public class BuildLifeNotFoundException
extends IOException
implements WithErrorCode {

    private static final long serialVersionUID = 1L;

    public BuildLifeNotFoundException(String message) {
        super(message);
    }

    public String getErrorCode() {
        return ErrorCode.BUILD_LIFE_NOT_FOUND;
    }
}
