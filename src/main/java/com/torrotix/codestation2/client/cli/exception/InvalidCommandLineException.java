package com.torrotix.codestation2.client.cli.exception;

import com.torrotix.codestation2.common.error.ErrorCode;

/**
 * Indicates that the command line could not be parsed or used.<br>
 * <br>
 * <b>Error Code:</b> INVALID_COMMAND_LINE
 */
public class InvalidCommandLineException extends CliException {

    private static final long serialVersionUID = 1L;

    public InvalidCommandLineException() {
        super();
    }

    public InvalidCommandLineException(String message) {
        super(message);
    }

    public InvalidCommandLineException(Throwable cause) {
        super(cause);
    }

    public InvalidCommandLineException(String message, Throwable cause) {
        super(message, cause);
    }

    @Override
    public String getErrorCode() {
        return ErrorCode.INVALID_COMMAND_LINE;
    }
}
