package com.torrotix.codestation2.client.cli.exception;

import com.torrotix.codestation2.common.error.ErrorCode;

/**
 * Indicates that the command named on the command line is not known.<br>
 * <br>
 * <b>Error Code:</b> NO_SUCH_COMMAND
 */
public class NoSuchCommandException extends InvalidCommandLineException {

    private static final long serialVersionUID = 1L;

    public NoSuchCommandException(String commandName) {
        super("No such command: " + commandName);
    }

    @Override
    public String getErrorCode() {
        return ErrorCode.NO_SUCH_COMMAND;
    }
}
