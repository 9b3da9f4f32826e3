/*
 * Checked IOException tagged with the fixed INVALID_PARAMETERS code; it travels through the same
 * throws clauses as transport failures and is told apart only by that code or its type.
 */
package com.torrotix.codestation2.client.exception;

import com.torrotix.codestation2.common.error.ErrorCode;
import com.torrotix.codestation2.common.error.WithErrorCode;

import java.io.IOException;

/**
 * InvalidParametersException signals a request whose parameters the server refused.
 */
public class InvalidParametersException
extends IOException
implements WithErrorCode {

    private static final long serialVersionUID = 1L;

    public InvalidParametersException(String message) {
        super(message);
    }

    public String getErrorCode() {
        return ErrorCode.INVALID_PARAMETERS;
    }
}
