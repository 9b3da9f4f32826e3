/*
 * Unchecked and tagged with the fixed NO_CREDENTIALS code; as a RuntimeException it escapes
 * methods that declare only IOException, unlike most exceptions beside it.
 */
package com.torrotix.codestation2.client.exception;

import com.torrotix.codestation2.common.error.ErrorCode;
import com.torrotix.codestation2.common.error.WithErrorCode;

/**
 * NoCredentialsException signals that neither credentials nor a token were supplied.
 */
public class NoCredentialsException
extends RuntimeException
implements WithErrorCode {

    private static final long serialVersionUID = 1L;

    public NoCredentialsException(String message) {
        super(message);
    }

    public String getErrorCode() {
        return ErrorCode.NO_CREDENTIALS;
    }
}
