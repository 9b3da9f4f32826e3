package com.torrotix.codestation2.client.exception;

import com.torrotix.codestation2.common.error.ErrorCode;
import com.torrotix.codestation2.common.error.WithErrorCode;

import java.io.IOException;

/**
 * Exception used to indicate when a requested artifact set can not be located.
 */
public class ArtifactsNotFoundException
extends IOException
implements WithErrorCode {
    /**
     * Fixed serial version so serialized instances stay readable across builds that keep the same
     * fields.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Constructor.
     */
    public ArtifactsNotFoundException() {
        super();
    }

    /**
     * Constructor.
     * @param pMessage exception message.
     */
    public ArtifactsNotFoundException(String pMessage) {
        super(pMessage);
    }

    /**
     * Constructor.
     * @param pCause another exception.
     */
    public ArtifactsNotFoundException(Throwable pCause) {
        super(pCause);
    }

    /**
     * Constructor.
     * @param pMessage exception message.
     * @param pCause another exception.
     */
    public ArtifactsNotFoundException(String pMessage, Throwable pCause) {
        super(pMessage, pCause);
    }

    public String getErrorCode() {
        return ErrorCode.ARTIFACTS_NOT_FOUND;
    }
}
