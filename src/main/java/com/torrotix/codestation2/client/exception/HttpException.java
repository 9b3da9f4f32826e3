package com.torrotix.codestation2.client.exception;

import com.torrotix.codestation2.common.error.ErrorCode;
import com.torrotix.codestation2.common.error.WithErrorCode;

import java.io.IOException;

/**
 * HttpException signals an HTTP status from the server that has no more specific meaning.
 */
public class HttpException
extends IOException
implements WithErrorCode {

    private static final long serialVersionUID = 1L;

    public HttpException(int code, String reason) {
        super(code + " " + reason);
    }

    public String getErrorCode() {
        return ErrorCode.SERVER_ERROR;
    }
}
