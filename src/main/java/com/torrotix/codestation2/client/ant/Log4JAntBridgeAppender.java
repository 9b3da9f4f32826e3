/*
 * Log4j appender that passes each event's raw message, with no layout, to an Ant task's log at its
 * default info level; after close, events are dropped.
 */
package com.torrotix.codestation2.client.ant;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.spi.LoggingEvent;
import org.apache.tools.ant.Task;

public class Log4JAntBridgeAppender extends AppenderSkeleton {
    private Task task;
    private boolean closed = false;

    public Log4JAntBridgeAppender(Task task) {
        this.task = task;
    }

    @Override
    protected void append(LoggingEvent event) {
        if (!isClosed()) {
            task.log(String.valueOf(event.getMessage()));
        }
    }

    public boolean isClosed() {
        return closed;
    }

    @Override
    public void close() {
        this.closed = true;
    }

    @Override
    public boolean requiresLayout() {
        return false;
    }
}
