package com.torrotix.codestation2.common.error;

/**
 * Error elements that communicate with the Server/CodeStation back-end
 */
public final class ErrorKey {
    // Generic Error Keys
    public static final String ERROR_CODE = "ErrorCode";
    /**
     * Keys for the exception that caused the error and its trace.
     */
    public static final String EXCEPTION_NAME = "ExceptionName";
    public static final String STACK_TRACE = "StackTrace";

    // Client-side Error Keys
    public static final String URL = "Url";
    public static final String PATH = "Path";

    // Server-side Error Keys
    public static final String SERVER_EXCEPTION = "ServerException";
    /**
     * Server-side keys carry the remote exception and the host that reported it.
     */
    public static final String SERVER_HOST = "ServerHost";


    /**
     * Default Constructor.
     */
    private ErrorKey() {}
}
