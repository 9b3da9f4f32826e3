/*
 * Base checked exception for command line client errors: each constructor passes its arguments
 * straight to Exception, and getErrorCode reports CLIENT_ERROR unless a subclass overrides it.
 */
package com.torrotix.codestation2.client.cli.exception;

import com.torrotix.codestation2.common.error.ErrorCode;
import com.torrotix.codestation2.common.error.WithErrorCode;

/**
 * Base of the errors that the command line client reports.<br>
 * <br>
 * <b>Error Code:</b> CLIENT_ERROR
 */
public class CliException extends Exception implements WithErrorCode {

    private static final long serialVersionUID = 1L;

    public CliException() {
        super();
    }

    public CliException(String message) {
        super(message);
    }

    public CliException(Throwable cause) {
        super(cause);
    }

    public CliException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * Subclasses override this to report a narrower code, such as INVALID_OPTIONS or
     * NO_SUCH_COMMAND.
     */
    @Override
    public String getErrorCode() {
        return ErrorCode.CLIENT_ERROR;
    }
}
