/*
 * Adapts the client's own Logger interface to an Ant task's log method, so library messages appear
 * in the build output. Each level maps to one Ant priority: trace to MSG_DEBUG, debug to
 * MSG_VERBOSE, info and warn to their namesakes, and both error and fatal to MSG_ERR. The variants
 * that take a Throwable turn its full stack trace into text and pass it on through the matching
 * single-argument method.
 */
package com.torrotix.codestation2.client.ant;

import com.torrotix.codestation2.client.util.Logger;
import com.torrotix.commons.util.IO;

import java.io.PrintWriter;
import java.io.StringWriter;

import org.apache.tools.ant.Task;

public class AntLoggerBridge implements Logger {
    
    private final Task task;

    /**
     * Captures printStackTrace output in memory; the flush is needed so buffered writer text
     * reaches the StringWriter before it is read.
     */
    private static String toString(Throwable t) {
        StringWriter sw = new StringWriter();
        PrintWriter out = IO.printer(sw);
        t.printStackTrace(out);
        out.flush();
        return sw.toString();
    }

    
    
    public AntLoggerBridge(Task task) {
        this.task = task;
    }
    
    @Override
    public void debug(String message) {
        task.log(message, org.apache.tools.ant.Project.MSG_VERBOSE);
    }

    @Override
    public void debug(String message, Throwable cause) {
        // The message is joined to the trace with a colon, e.g. "Fetch failed:
        // java.io.IOException: ..." followed by the stack frames.
        String trace = toString(cause);
        debug(message + ": " + trace);
    }

    @Override
    public void error(String message) {
        task.log(message, org.apache.tools.ant.Project.MSG_ERR);
    }

    @Override
    public void error(String message, Throwable cause) {
        String trace = toString(cause);
        error(message + ": " + trace);
    }

    @Override
    public void fatal(String message) {
        task.log(message, org.apache.tools.ant.Project.MSG_ERR);
    }

    @Override
    public void fatal(String message, Throwable cause) {
        String trace = toString(cause);
        fatal(message + ": " + trace);
    }

    @Override
    public void info(String message) {
        task.log(message, org.apache.tools.ant.Project.MSG_INFO);
    }

    @Override
    public void info(String message, Throwable cause) {
        String trace = toString(cause);
        info(message + ": " + trace);
    }

    @Override
    public void trace(String message) {
        task.log(message, org.apache.tools.ant.Project.MSG_DEBUG);
    }

    @Override
    public void trace(String message, Throwable cause) {
        String trace = toString(cause);
        trace(message + ": " + trace);
    }

    @Override
    public void warn(String message) {
        task.log(message, org.apache.tools.ant.Project.MSG_WARN);
    }

    @Override
    public void warn(String message, Throwable cause) {
        String trace = toString(cause);
        warn(message + ": " + trace);
    }
}
