/*
 * Downloads dependencies either from a local dependency config or from a named project and
 * workflow, passing depConfigOut to every facade call. Options are checked first, then exactly one
 * facade call is chosen. A local config wins, then stamp or status, then build life, then the call
 * with no build selector.
 */
package com.torrotix.codestation2.client.cli.command;

import com.torrotix.codestation2.client.CodestationFacade;
import com.torrotix.codestation2.client.cli.ConsoleCommand;
import com.torrotix.codestation2.client.cli.OptionValues;
import com.torrotix.codestation2.client.cli.exception.InvalidOptionsException;

import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;

public class ResolveDependenciesCommand extends ConsoleCommand {

    @Override
    public void execute(InputStream in, PrintStream out) throws Exception {
        OptionValues options = getOptions();
        
        String depConfig = options.getDepConfig();
        String stamp = options.getStamp();
        String status = options.getStatus();
        Long buildLife = options.getBuildLife();
        String projectName = options.getProjectName();
        File depConfigOut = options.getDepConfigOut();
        String workflowName = options.getWorkflowName();
        
        // These checks apply only when no local config is given. With depConfig set, project name,
        // stamp and status are not checked, and stamp and status are not used.
        if (depConfig == null) {
            if (stamp != null || status != null) {
                if (buildLife != null) {
                    // Stamp or status together with a build life is rejected; for example, a
                    // status plus build life 12 fails here.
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
            // Stamp and status select the build here; the check above guarantees no build life is
            // set on this path.
            codestation.retrieveAllDependencies(projectName, workflowName, stamp, status, depConfigOut);
        }
        else {
            // With no stamp, status or build life, the overload that takes no build selector is
            // used.
            if (buildLife != null) {
                codestation.retrieveAllDependencies(projectName, workflowName, buildLife, depConfigOut);
            }
            else {
                codestation.retrieveAllDependencies(projectName, workflowName, depConfigOut);
            }
        }
    }
}
