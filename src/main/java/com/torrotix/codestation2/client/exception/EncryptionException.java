/*
 * Unchecked wrapper for a credential crypto failure that carries only a cause, and getErrorCode
 * always returns BAD_CREDENTIAL_CRYPTO.
 */
package com.torrotix.codestation2.client.exception;

import com.torrotix.codestation2.common.error.ErrorCode;
import com.torrotix.codestation2.common.error.WithErrorCode;

/**
 * EncryptionException signals a failure to encrypt or decrypt a credential.
 */
public class EncryptionException
extends RuntimeException
implements WithErrorCode {

    private static final long serialVersionUID = 1L;

    /**
     * The message is taken from the cause, so the original failure stays visible.
     */
    public EncryptionException(Throwable cause) {
        super(cause);
    }

    public String getErrorCode() {
        return ErrorCode.BAD_CREDENTIAL_CRYPTO;
    }
}
