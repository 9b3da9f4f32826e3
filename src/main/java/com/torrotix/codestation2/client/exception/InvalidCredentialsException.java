/*
 * Checked IOException tagged with the fixed INVALID_CREDENTIALS code, so handlers can tell a
 * rejected login from other I/O failures through WithErrorCode rather than the message text.
 */
package com.torrotix.codestation2.client.exception;

import com.torrotix.codestation2.common.error.ErrorCode;
import com.torrotix.codestation2.common.error.WithErrorCode;

import java.io.IOException;

/**
 * InvalidCredentialsException signals credentials or a token that the server refused.
 */
public class InvalidCredentialsException
extends IOException
implements WithErrorCode {

    private static final long serialVersionUID = 1L;

    public InvalidCredentialsException(String message) {
        super(message);
    }

    public String getErrorCode() {
        return ErrorCode.INVALID_CREDENTIALS;
    }
}
