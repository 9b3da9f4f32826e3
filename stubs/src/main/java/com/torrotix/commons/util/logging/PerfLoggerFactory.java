/*
 * Stand-in replacement for the maker's library class
 * com.torrotix.commons.util.logging.PerfLoggerFactory, which cannot be had. Starts timers whose
 * PerfLogger adds the elapsed time to a message.
 */
package com.torrotix.commons.util.logging;

public class PerfLoggerFactory {

    private final Class<?> owner;

    private PerfLoggerFactory(Class<?> owner) {
        this.owner = owner;
    }

    public static PerfLoggerFactory getLoggerFactory(Class<?> owner) {
        return new PerfLoggerFactory(owner);
    }

    public PerfLogger start(String name) {
        return new PerfLogger(owner.getSimpleName() + " " + name);
    }
}
