package com.torrotix.codestation2.client.exception;

import com.torrotix.codestation2.common.error.ErrorCode;
import com.torrotix.codestation2.common.error.WithErrorCode;

import java.io.IOException;

/**
 * CodestationVersionException signals that client and server do not speak the same protocol version.
 */
public class CodestationVersionException
extends IOException
implements WithErrorCode {

    private static final long serialVersionUID = 1L;

    public CodestationVersionException(String message) {
        super(message);
    }

    public String getErrorCode() {
        return ErrorCode.REJECTED_PROTOCOL;
    }
}
