/*
 * Turns each message at or above the current level into a CommandOutput XML document and marshals
 * it to a new piece of the stream of output streams. The six level methods map to the numbers 0
 * (trace) through 5 (fatal), and all of them funnel into log. After the first failed write, the
 * logger stops writing for good, so a broken stream does not cause further errors.
 */
package com.torrotix.codestation2.client.cli.command;

import com.torrotix.codestation2.client.cli.sos.StreamOfOutputStreams;
import com.torrotix.codestation2.client.util.Logger;
import com.torrotix.codestation2.client.util.MicroLogger;
import com.torrotix.codestation2.common.xml.CommandMessage;
import com.torrotix.codestation2.common.xml.CommandOutput;
import com.torrotix.codestation2.common.xml.XmlObjectFactory;

import java.io.OutputStream;

/**
 * Outputs to the console using XML.
 */
public class XmlLogger implements Logger {
    
    /**
     * Shared sink. Each message gets its own stream from newStreamIfDirty, which is closed after
     * marshalling.
     */
    private final StreamOfOutputStreams stream;

    private final XmlObjectFactory factory = new XmlObjectFactory();
    
    /**
     * Set when a write throws and never cleared, so all later messages are dropped.
     */
    private boolean streamBroken;
    
    /**
     * Minimum level number that is written: 0 writes everything, 2 skips trace and debug, and any
     * value above 5 writes nothing.
     */
    private int logLevel;


    public XmlLogger(StreamOfOutputStreams stream, int logLevel) {
        this.stream = stream;
        setLogLevel(logLevel);
    }
    
    /**
     * Get the log level.
     * @return How verbose the logging should be.
     * @see #trace
     * @see #debug
     * @see #warn
     * @see #error
     * @see #fatal
     */
    public int getLogLevel() {
        return logLevel;
    }

    /**
     * Change the log level.
     * @param logLevel How verbose the logging should be.
     * @see #trace
     * @see #debug
     * @see #warn
     * @see #error
     * @see #fatal
     */
    public void setLogLevel(int logLevel) {
        this.logLevel = logLevel;
    }
    
    public void debug(String message) {
        log(1, message, null);
    }

    public void debug(String message, Throwable cause) {
        log(1, message, cause);
    }

    public void error(String message) {
        log(4, message, null);
    }

    public void error(String message, Throwable cause) {
        log(4, message, cause);
    }

    public void fatal(String message) {
        log(5, message, null);
    }

    public void fatal(String message, Throwable cause) {
        log(5, message, cause);
    }

    public void info(String message) {
        log(2, message, null);
    }

    public void info(String message, Throwable cause) {
        log(2, message, cause);
    }

    public void trace(String message) {
        log(0, message, null);
    }

    public void trace(String message, Throwable cause) {
        log(0, message, cause);
    }

    public void warn(String message) {
        log(3, message, null);
    }

    public void warn(String message, Throwable cause) {
        log(3, message, cause);
    }

    
    void log(int level, String message, Throwable cause) {
        // Example: with log level 2, info (2) and warn (3) are written and debug (1) is dropped. A
        // null message is dropped at any level.
        if (level >= getLogLevel() && message != null && !streamBroken) {
            // The level number is converted by MicroLogger.level before being placed in the
            // message along with the text and cause.
            CommandMessage commandMessage = factory.newCommandMessage(
                    MicroLogger.level(level), message, cause);
            
            CommandOutput output = factory.newCommandOutput(commandMessage);
            
            // Any exception from getting, writing or closing the stream sets streamBroken instead
            // of propagating, so logging never makes the caller fail.
            try {
                OutputStream out = stream.newStreamIfDirty();
                try {
                    factory.marshal(output, out);
                }
                finally {
                    // Closing in finally ends this piece of the stream even when marshalling
                    // throws.
                    out.close();
                }
            }
            catch (Exception e) {
                // don't spit more errors if the stream is broken.
                streamBroken = true;
            }
        }
    }
}
