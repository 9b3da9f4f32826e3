/*
 * Runs a subclass's query through doExecute, then writes the returned string, wrapped by an
 * OutputXmlFilter, as a single line to a new stream taken from the stream of output streams.
 * Subclasses only supply doExecute. initialize must have run first, since getCodestation builds
 * the facade from the stored builder.
 */
package com.torrotix.codestation2.client.cli;

import com.torrotix.codestation2.client.cli.sos.StreamOfOutputStreams;
import com.torrotix.codestation2.common.xml.OutputXmlFilter;

import java.io.InputStream;
import java.io.PrintStream;

public abstract class XmlCommand extends Command {

    public XmlCommand() {
    }
    
    public void execute(InputStream in, StreamOfOutputStreams out) throws Exception {
        String commandOutput = doExecute();
       
        OutputXmlFilter filter = new OutputXmlFilter();
        PrintStream ps = new PrintStream(out.newStreamIfDirty());
        try {
            ps.println(filter.wrap(commandOutput));
        }
        finally {
            ps.close();
        }
    }


    protected abstract String doExecute() throws Exception;
}
