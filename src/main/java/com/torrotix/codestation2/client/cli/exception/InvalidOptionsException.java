package com.torrotix.codestation2.client.cli.exception;

import com.torrotix.codestation2.common.error.ErrorCode;

/**
 * Indicates that the options given do not fit the command.<br>
 * <br>
 * <b>Error Code:</b> INVALID_OPTIONS
 */
public class InvalidOptionsException extends InvalidCommandLineException {

    private static final long serialVersionUID = 1L;

    public InvalidOptionsException(String message) {
        super(message);
    }

    @Override
    public String getErrorCode() {
        return ErrorCode.INVALID_OPTIONS;
    }
}
