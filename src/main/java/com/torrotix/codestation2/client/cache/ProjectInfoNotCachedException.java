/*
 * Signals that cached project information could not be read. It is an IOException that also
 * carries a fixed error code through WithErrorCode.
 */
package com.torrotix.codestation2.client.cache;

import com.torrotix.codestation2.common.error.ErrorCode;
import com.torrotix.codestation2.common.error.WithErrorCode;

import java.io.IOException;

public class ProjectInfoNotCachedException
    extends IOException
    implements WithErrorCode {
    
    private static final long serialVersionUID = 4548708213157808986L;
    
    public ProjectInfoNotCachedException() {
    }
    
    public ProjectInfoNotCachedException(String message) {
        super(message);
    }
    
    public ProjectInfoNotCachedException(Throwable cause) {
        // initCause is used instead of a super constructor, so the message stays null rather than
        // being taken from the cause.
        initCause(cause);
    }
    
    public ProjectInfoNotCachedException(String message, Throwable cause) {
        super(message);
        initCause(cause);
    }
    
    public String getErrorCode() {
        return ErrorCode.PROJECT_INFO_NOT_CACHED;
    }
}
