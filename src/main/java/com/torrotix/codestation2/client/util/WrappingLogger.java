/*
 * Forwards every logging call to a delegate Logger. When the delegate is null, each call does
 * nothing, so callers can log without checking whether a logger was supplied. The delegate is
 * fixed at construction.
 */
package com.torrotix.codestation2.client.util;

public class WrappingLogger implements Logger {

    private final Logger logger;

    /**
     * Null is accepted here; each method checks the delegate itself instead.
     */
    public WrappingLogger(Logger logger) {
        this.logger = logger;
    }

    public void trace(String message) {
        // This null check is repeated in all twelve methods, and any method added to Logger needs
        // the same guard to avoid a NullPointerException.
        if (this.logger != null) {
            this.logger.trace(message);
        }
    }

    public void trace(String message, Throwable t) {
        if (this.logger != null) {
            this.logger.trace(message, t);
        }
    }

    public void debug(String message) {
        if (this.logger != null) {
            this.logger.debug(message);
        }
    }

    public void debug(String message, Throwable t) {
        if (this.logger != null) {
            this.logger.debug(message, t);
        }
    }

    public void info(String message) {
        if (this.logger != null) {
            this.logger.info(message);
        }
    }

    public void info(String message, Throwable t) {
        if (this.logger != null) {
            this.logger.info(message, t);
        }
    }

    public void warn(String message) {
        if (this.logger != null) {
            this.logger.warn(message);
        }
    }

    public void warn(String message, Throwable t) {
        if (this.logger != null) {
            this.logger.warn(message, t);
        }
    }

    public void error(String message) {
        if (this.logger != null) {
            this.logger.error(message);
        }
    }

    public void error(String message, Throwable t) {
        if (this.logger != null) {
            this.logger.error(message, t);
        }
    }

    public void fatal(String message) {
        if (this.logger != null) {
            this.logger.fatal(message);
        }
    }

    public void fatal(String message, Throwable t) {
        if (this.logger != null) {
            this.logger.fatal(message, t);
        }
    }
}
