/*
 * Checked IOException that carries the raw response body, which addItems passes to the error item
 * context under SERVER_EXCEPTION, next to the fixed SERVER_FAILED code.
 */
package com.torrotix.codestation2.client.exception;

import com.torrotix.codestation2.common.error.ErrorCode;
import com.torrotix.codestation2.common.error.WithErrorCode;
import com.torrotix.codestation2.common.error.ErrorKey;
import com.torrotix.codestation2.common.xml.ErrorItemContext;
import com.torrotix.codestation2.common.xml.WithErrorItems;

import java.io.IOException;

/**
 * InternalServerErrorException signals a failure inside the server; the response body is kept.
 */
public class InternalServerErrorException
extends IOException
implements WithErrorCode, WithErrorItems {

    private static final long serialVersionUID = 1L;

    /**
     * May be null, and then addItems adds nothing, so the report carries only the message.
     */
    private final String responseBody;

    /**
     * The body is stored as given, with no trimming or length limit.
     */
    public InternalServerErrorException(String message, String responseBody) {
        super(message);
        this.responseBody = responseBody;
    }

    public String getErrorCode() {
        return ErrorCode.SERVER_FAILED;
    }

    public void addItems(ErrorItemContext context) {
        if (responseBody != null) {
            context.addItem(ErrorKey.SERVER_EXCEPTION, responseBody);
        }
    }
}
