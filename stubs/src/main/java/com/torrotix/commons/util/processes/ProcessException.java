/*
 * Stand-in replacement for the maker's library class
 * com.torrotix.commons.util.processes.ProcessException, which cannot be had: a failed external
 * process, with its exit code.
 */
package com.torrotix.commons.util.processes;

import java.io.IOException;

public class ProcessException extends IOException {

    private static final long serialVersionUID = 1L;

    public ProcessException(int exitCode, Throwable cause) {
        super("Process exited with code " + exitCode, cause);
    }
}
