package com.torrotix.codestation2.client.cli.exception;

import com.torrotix.codestation2.common.error.ErrorCode;

/**
 * This exception is thrown when the dependency config file for an item version is needed, but cannot be found
 */
public class DependencyConfigNotFoundException extends CliException {

    private static final long serialVersionUID = 1L;

    public DependencyConfigNotFoundException() {
        super();
    }

    public DependencyConfigNotFoundException(String message) {
        super(message);
    }

    public DependencyConfigNotFoundException(Throwable cause) {
        super(cause);
    }

    public DependencyConfigNotFoundException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * Fixed per class: every constructor reports DEPENDENCY_CONFIG_NOT_FOUND, so neither the
     * message nor the cause changes the code a caller sees.
     */
    @Override
    public String getErrorCode() {
        return ErrorCode.DEPENDENCY_CONFIG_NOT_FOUND;
    }
}
