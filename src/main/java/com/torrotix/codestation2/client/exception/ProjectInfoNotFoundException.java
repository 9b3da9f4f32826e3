package com.torrotix.codestation2.client.exception;

import com.torrotix.codestation2.common.error.ErrorCode;
import com.torrotix.codestation2.common.error.WithErrorCode;

import java.io.IOException;

/**
 * ProjectInfoNotFoundException signals a project, workflow or profile that the server does not know.
 */
public class ProjectInfoNotFoundException
extends IOException
implements WithErrorCode {

    private static final long serialVersionUID = 1L;

    public ProjectInfoNotFoundException(String message) {
        super(message);
    }

    public String getErrorCode() {
        return ErrorCode.PROJECT_INFO_NOT_FOUND;
    }
}
