/*
 * Resolves dependencies with the same option rules and facade calls as ResolveDependenciesCommand,
 * but in XML mode. It overrides XmlCommand's execute so that progress goes through an XmlLogger
 * into the stream of output streams, rather than being returned as one string. doExecute is
 * therefore not used and throws if called.
 */
package com.torrotix.codestation2.client.cli.command;

import com.torrotix.codestation2.client.CodestationFacade;
import com.torrotix.codestation2.client.CodestationFacadeBuilder;
import com.torrotix.codestation2.client.cli.OptionValues;
import com.torrotix.codestation2.client.cli.XmlCommand;
import com.torrotix.codestation2.client.cli.exception.InvalidOptionsException;
import com.torrotix.codestation2.client.cli.sos.StreamOfOutputStreams;

import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;

public class XmlResolveDependenciesCommand extends XmlCommand {

    /**
     * Plain-stream variant that does the actual work; the XML execute below calls it after
     * installing the logger. depConfig takes priority, then stamp or status, then build life.
     */
    public void execute(InputStream in, PrintStream out) throws Exception {
        OptionValues options = getOptions();
        
        String depConfig = options.getDepConfig();
        String stamp = options.getStamp();
        String status = options.getStatus();
        Long buildLife = options.getBuildLife();
        String projectName = options.getProjectName();
        File depConfigOut = options.getDepConfigOut();
        String workflowName = options.getWorkflowName();
        
        // Validation applies only without a local config: stamp or status together with a build
        // life, or a missing project name, is rejected.
        if (depConfig == null) {
            if (stamp != null || status != null) {
                if (buildLife != null) {
                    throw new InvalidOptionsException("Can not specify both stamp/status and build life");
                }
            }
            if (projectName == null) {
                throw new InvalidOptionsException("Project name is required");
            }
        }
        
        CodestationFacade codestation = getCodestation();
        
        if (depConfig != null) {
            if (buildLife != null) {
                codestation.retrieveDependenciesFromLocalConfig(depConfig, depConfigOut, buildLife);
            }
            else {
                codestation.retrieveDependenciesFromLocalConfig(depConfig, depConfigOut);
            }
        }
        else if (stamp != null || status != null) {
            codestation.retrieveAllDependencies(projectName, workflowName, stamp, status, depConfigOut);
        }
        else {
            if (buildLife != null) {
                codestation.retrieveAllDependencies(projectName, workflowName, buildLife, depConfigOut);
            }
            else {
                codestation.retrieveAllDependencies(projectName, workflowName, depConfigOut);
            }
        }
    }

    /**
     * @see com.torrotix.codestation2.client.cli.XmlCommand#execute(java.io.InputStream, com.torrotix.codestation2.client.cli.sos.StreamOfOutputStreams)
     */
    @Override
    public void execute(InputStream in, StreamOfOutputStreams out) throws Exception {
        // The logger is set on the builder before execute(in, ps) calls getCodestation, which
        // builds the facade from this same builder.
        CodestationFacadeBuilder builder = getBuilder();
        // Level 2 keeps info, warn, error and fatal messages and drops trace and debug.
        builder.setLog(new XmlLogger(out, 2));
      
        // Anything printed directly to ps goes into this one piece, separate from the pieces the
        // logger opens for each message.
        PrintStream ps = new PrintStream(out.newStreamIfDirty());
        try {
            execute(in, ps);
        }
        finally {
            // Closed even if resolution throws; the exception still propagates to the caller.
            ps.close();
        }
    }

    /**
     * @see com.torrotix.codestation2.client.cli.XmlCommand#doExecute()
     */
    @Override
    protected String doExecute() {
        // should never get here
        throw new UnsupportedOperationException();
    }
}
