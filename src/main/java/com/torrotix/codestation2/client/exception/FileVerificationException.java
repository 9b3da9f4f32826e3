package com.torrotix.codestation2.client.exception;

import com.torrotix.codestation2.client.util.Util;
import com.torrotix.codestation2.common.error.ErrorCode;
import com.torrotix.codestation2.common.error.WithErrorCode;
import com.torrotix.codestation2.common.xml.ErrorItemContext;
import com.torrotix.codestation2.common.xml.WithErrorItems;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * FileVerificationException signals that one or more files could not be verified.
 *
 */
public class FileVerificationException
extends IOException
implements WithErrorCode, WithErrorItems {

    /**
     * Constructor.
     */
    public FileVerificationException() {
    	// Never null, so getFailedFiles and addItems also work for instances built without files.
    	failedFiles = Collections.emptyList();
    }

    /**
     * Constructor.
     * @param s String
     */
    public FileVerificationException(String s) {
        super(s);
    	failedFiles = Collections.emptyList();
    }
    
    /**
     * Constructor.
     * @param failedFiles the files that failed verification
     */
    public FileVerificationException(List<File> failedFiles) {
    	// Passed through Util.immutableList. How null input is handled is decided by that helper.
    	this.failedFiles = Util.immutableList(failedFiles);
    }    
    
    /**
     * Constructor.
     * @param s String
     * @param failedFiles the files that failed verification
     */
    public FileVerificationException(String s, List<File> failedFiles) {
        super(s);
    	this.failedFiles = Util.immutableList(failedFiles);
    }
    
    /**
     * Returns an empty list when the exception was built without a file list.
     */
    public List<File> getFailedFiles() {
        return failedFiles;
    }
    
    /**
     * @see com.torrotix.codestation2.common.error.WithErrorCode#getErrorCode()
     */
    public String getErrorCode() {
        // The same code is returned for every instance, whichever files failed.
        return ErrorCode.FILE_VERIFY_FAILED;
    }
    
    /**
     * @see com.torrotix.codestation2.common.xml.WithErrorItems
     * @param context
     */
    public void addItems(ErrorItemContext context) {
        // Adds one "Path" item per failed file, in list order. Null entries are skipped rather
        // than reported.
        Iterator it = failedFiles.iterator();
        while (it.hasNext()) {
            Object obj = it.next();
            if (obj != null) {
            	context.addItem("Path", obj.toString());
            }
        }
    }
    
    private final List<File> failedFiles;
    
    /**
     * Serial version
     */
    private static final long serialVersionUID = 1L;
}
