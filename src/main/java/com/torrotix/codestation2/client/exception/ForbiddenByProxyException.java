/*
 * Checked IOException for a proxy refusal, reported under the fixed FORBIDDEN_BY_PROXY code
 * through WithErrorCode.
 */
package com.torrotix.codestation2.client.exception;

import com.torrotix.codestation2.common.error.ErrorCode;
import com.torrotix.codestation2.common.error.WithErrorCode;

import java.io.IOException;

/**
 * ForbiddenByProxyException signals a request that a proxy refused.
 */
public class ForbiddenByProxyException
extends IOException
implements WithErrorCode {

    private static final long serialVersionUID = 1L;

    public ForbiddenByProxyException(String message) {
        super(message);
    }

    /**
     * Keeps the lower-level failure as the cause, so it stays in the stack trace.
     */
    public ForbiddenByProxyException(String message, Throwable cause) {
        super(message, cause);
    }

    public String getErrorCode() {
        return ErrorCode.FORBIDDEN_BY_PROXY;
    }
}
