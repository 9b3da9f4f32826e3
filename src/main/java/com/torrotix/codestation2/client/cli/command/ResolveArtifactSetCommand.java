/*
 * Fetches an artifact set either from a CodeStation project, keyed by its ID, or from an Anthill
 * project and workflow, keyed by names. On each path a build life option picks an exact build;
 * otherwise the stamp and status options are passed to select one. Options go to the facade
 * without checks here.
 */
package com.torrotix.codestation2.client.cli.command;

import com.torrotix.codestation2.client.CodestationFacade;
import com.torrotix.codestation2.client.cli.ConsoleCommand;
import com.torrotix.codestation2.client.cli.OptionValues;

import java.io.InputStream;
import java.io.PrintStream;

public class ResolveArtifactSetCommand extends ConsoleCommand {

    @Override
    public void execute(InputStream in, PrintStream out) throws Exception {
        OptionValues options = getOptions();
        
        Long codestationProjectId = options.getCodestationProjectId();
        Long buildLife = options.getBuildLife();
        String setName = options.getSetName();
        String stamp = options.getStamp();
        String status = options.getStatus();
        
        // The presence of a CodeStation project ID alone decides the path, even if project and
        // workflow names are also set.
        boolean isCodestationProject = codestationProjectId != null;
        
        CodestationFacade codestation = getCodestation();
        
        if (isCodestationProject) {
            String codestationProjectName = options.getCodestationProjectName();

            if (buildLife != null) {
                // Files go into the current directory, given as the single target path "."; the
                // workflow argument is null for CodeStation projects.
                codestation.retrieveArtifacts(
                        codestationProjectName, null,
                        codestationProjectId, buildLife,
                        setName, new String[]{"."});
            }
            else {
                // With no build life, stamp and status are passed to pick the build, and either
                // may be null.
                codestation.retrieveArtifacts(
                        codestationProjectName, null,
                        null, codestationProjectId,
                        stamp, status,
                        setName, new String[]{"."});
            }
        }
        else {
            // Anthill path: artifacts are resolved by project and workflow name instead of by
            // CodeStation ID.
            String projectName = options.getProjectName();
            String workflowName = options.getWorkflowName();

            if (buildLife != null) {
                codestation.resolveArtifacts(projectName, workflowName, buildLife, setName);
            }
            else {
                codestation.resolveArtifacts(projectName, workflowName, stamp, status, setName);
            }
        }
    }
}
