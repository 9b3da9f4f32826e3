package com.torrotix.codestation2.client.cli.exception;

import com.torrotix.codestation2.common.error.ErrorCode;

/**
 * Indicates that more than one command was found on the command line.<br>
 * <br>
 * <b>Error Code:</b> TOO_MANY_COMMANDS
 */
public class TooManyCommandsException extends InvalidCommandLineException {

    private static final long serialVersionUID = 1L;

    public TooManyCommandsException() {
        super();
    }

    public TooManyCommandsException(String message, Throwable cause) {
        super(message, cause);
    }

    public TooManyCommandsException(String message) {
        super(message);
    }

    public TooManyCommandsException(Throwable cause) {
        super(cause);
    }

    /**
     * This is still caught as an InvalidCommandLineException, but it reports TOO_MANY_COMMANDS as
     * its own code for every constructor.
     */
    @Override
    public String getErrorCode() {
        return ErrorCode.TOO_MANY_COMMANDS;
    }
}
