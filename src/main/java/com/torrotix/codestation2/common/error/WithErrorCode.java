package com.torrotix.codestation2.common.error;

/**
 * Interface for objects that may hold an error code.
 */
public interface WithErrorCode {
    /**
     * Codes from ErrorCode list the name first, then each ancestor after a colon.
     */
    public String getErrorCode();
}
