/*
 * Stand-in replacement for the maker's library class com.torrotix.commons.util.logging.PerfLogger,
 * which cannot be had: a timer started by PerfLoggerFactory.
 */
package com.torrotix.commons.util.logging;

public class PerfLogger {

    private final String name;
    private final long start = System.currentTimeMillis();

    PerfLogger(String name) {
        this.name = name;
    }

    /** The message with the time elapsed since the start. */
    public String format(String msg) {
        return "[" + name + " " + (System.currentTimeMillis() - start) + " ms] " + msg;
    }
}
