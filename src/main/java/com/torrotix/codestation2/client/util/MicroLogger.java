/*
 * Prints each message whose level number is at least minLevel to the given stream, one println per
 * message. Every public level method passes a fixed number from 0 to 5 to log, which does the
 * filtering and formatting. The level name is added as a prefix only after
 * setLogLevelPrinted(true). For a throwable, only its message is appended, not its stack trace.
 */
package com.torrotix.codestation2.client.util;

import java.io.PrintStream;

/**
 * Writes messages at or above a minimum level to a PrintStream, optionally labelled with their
 * level. Levels run 0 trace, 1 debug, 2 info, 3 warn, 4 error, 5 fatal.
 */
public class MicroLogger implements Logger {

    private static final String[] LEVELS = { "TRACE", "DEBUG", "INFO", "WARN", "ERROR", "FATAL" };

    private final PrintStream out;
    /**
     * For example, 3 shows warn, error and fatal, 0 shows everything, and any value above 5 shows
     * nothing.
     */
    private final int minLevel;
    private boolean logLevelPrinted;

    public MicroLogger(PrintStream out, int minLevel) {
        this.out = out;
        this.minLevel = minLevel;
    }

    public void setLogLevelPrinted(boolean logLevelPrinted) {
        this.logLevelPrinted = logLevelPrinted;
    }

    /** The name of a level, e.g. "INFO" for 2. */
    public static String level(int level) {
        // A level outside 0 to 5 throws ArrayIndexOutOfBoundsException.
        return LEVELS[level];
    }

    public void trace(String message) { log(0, message, null); }
    public void trace(String message, Throwable t) { log(0, message, t); }
    public void debug(String message) { log(1, message, null); }
    public void debug(String message, Throwable t) { log(1, message, t); }
    public void info(String message) { log(2, message, null); }
    public void info(String message, Throwable t) { log(2, message, t); }
    public void warn(String message) { log(3, message, null); }
    public void warn(String message, Throwable t) { log(3, message, t); }
    public void error(String message) { log(4, message, null); }
    public void error(String message, Throwable t) { log(4, message, t); }
    public void fatal(String message) { log(5, message, null); }
    public void fatal(String message, Throwable t) { log(5, message, t); }

    private void log(int level, String message, Throwable t) {
        if (level >= minLevel) {
            // With the prefix on, warn("disk full") prints "WARN: disk full".
            String text = logLevelPrinted ? level(level) + ": " + message : message;
            out.println(t == null ? text : text + ", Caused By: " + t.getMessage());
        }
    }
}
