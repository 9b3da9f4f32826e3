/*
 * Writes log messages as lines to a PrintStream and drops any below the threshold level set at
 * construction. Each method asks log4j's Level.isGreaterOrEqual whether its own level reaches that
 * threshold. The Throwable forms append only the throwable's message, not its stack trace.
 */
package com.torrotix.codestation2.client.util;

import java.io.PrintStream;

import org.apache.log4j.Level;

public class PrintStreamLogger implements Logger {

    private final PrintStream log;
    private final Level level;

    /**
     * Neither argument is checked for null; both are used as given on every logging call.
     */
    public PrintStreamLogger(PrintStream log, Level level) {
        this.log = log;
        this.level = level;
    }
    
    public void debug(String message) {
        // A message prints when its level is at or above the threshold: with INFO as the
        // threshold, trace and debug are dropped, while info, warn, error and fatal print.
        if (Level.DEBUG.isGreaterOrEqual(this.level)) {
            log.println(message);
        }
    }

    public void debug(String message, Throwable t) {
        if (Level.DEBUG.isGreaterOrEqual(this.level)) {
            // t must be non-null or getMessage throws NullPointerException; a throwable with no
            // message prints as ", Caused By: null".
            log.println(message + ", Caused By: " + t.getMessage());
        }
    }

    public void error(String message) {
        if (Level.ERROR.isGreaterOrEqual(this.level)) {
            log.println(message);
        }
    }

    public void error(String message, Throwable t) {
        if (Level.ERROR.isGreaterOrEqual(this.level)) {
            log.println(message + ", Caused By: " + t.getMessage());
        }
    }

    public void fatal(String message) {
        if (Level.FATAL.isGreaterOrEqual(this.level)) {
            log.println(message);
        }
    }

    public void fatal(String message, Throwable t) {
        if (Level.FATAL.isGreaterOrEqual(this.level)) {
            log.println(message + ", Caused By: " + t.getMessage());
        }
    }

    public void info(String message) {
        if (Level.INFO.isGreaterOrEqual(this.level)) {
            log.println(message);
        }
    }

    public void info(String message, Throwable t) {
        if (Level.INFO.isGreaterOrEqual(this.level)) {
            log.println(message + ", Caused By: " + t.getMessage());
        }
    }

    public void trace(String message) {
        if (Level.TRACE.isGreaterOrEqual(this.level)) {
            log.println(message);
        }
    }

    public void trace(String message, Throwable t) {
        if (Level.TRACE.isGreaterOrEqual(this.level)) {
            log.println(message + ", Caused By: " + t.getMessage());
        }
    }

    public void warn(String message) {
        if (Level.WARN.isGreaterOrEqual(this.level)) {
            log.println(message);
        }
    }

    public void warn(String message, Throwable t) {
        if (Level.WARN.isGreaterOrEqual(this.level)) {
            log.println(message + ", Caused By: " + t.getMessage());
        }
    }

}
