/*
 * Command-line exception for an invalid XML command; the constructors only forward the message and
 * cause to the parent.
 */
package com.torrotix.codestation2.client.cli.exception;

import com.torrotix.codestation2.common.error.ErrorCode;

/**
 * Exception thrown for an invalid XML command.
 */
public class InvalidXmlCommand extends InvalidCommandLineException {

    private static final long serialVersionUID = 1L;

    public InvalidXmlCommand() {
        super();
    }

    public InvalidXmlCommand(String message, Throwable cause) {
        super(message, cause);
    }

    public InvalidXmlCommand(String message) {
        super(message);
    }

    public InvalidXmlCommand(Throwable cause) {
        super(cause);
    }
    
    /**
     * The code is fixed per class, whatever message or cause the instance carries.
     */
    @Override
    public String getErrorCode() {
        return ErrorCode.INVALID_XML_COMMAND;
    }
}
