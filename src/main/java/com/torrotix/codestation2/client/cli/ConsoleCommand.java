/*
 * Base for commands that get raw input and output streams, after initialize has supplied the
 * options and the facade builder.
 */
package com.torrotix.codestation2.client.cli;

import java.io.InputStream;
import java.io.PrintStream;

/**
 * Base class for console commands.
 */
public abstract class ConsoleCommand extends Command {
    
    public ConsoleCommand() {
    }
    
    public abstract void execute(InputStream in, PrintStream out) throws Exception;
}
