/*
 * Defines six logging levels, trace through fatal, each with a plain message form and a form that
 * also takes a Throwable.
 */
package com.torrotix.codestation2.client.util;

public interface Logger {

    void trace(String message);
    void trace(String message, Throwable t);

    void debug(String message);
    void debug(String message, Throwable t);

    void info(String message);
    void info(String message, Throwable t);

    void warn(String message);
    void warn(String message, Throwable t);

    void error(String message);
    void error(String message, Throwable t);

    void fatal(String message);
    void fatal(String message, Throwable t);
}
