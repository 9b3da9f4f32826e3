/*
 * Clears locally published artifacts, either for one project and workflow or for all of them,
 * depending on which name options were given.
 */
package com.torrotix.codestation2.client.cli.command;

import com.torrotix.codestation2.client.cli.ConsoleCommand;
import com.torrotix.codestation2.client.cli.exception.InvalidOptionsException;

import java.io.InputStream;
import java.io.PrintStream;

/**
 * Command to clean out local artifacts from CodeStation.
 */
public class CleanCommand extends ConsoleCommand {


    @Override
    public void execute(InputStream in, PrintStream out) throws Exception {
       
        String projectName = getOptions().getProjectName();
        String workflowName = getOptions().getWorkflowName();
        
        // If both names are set, only that project and workflow pair is cleaned. If neither is
        // set, every locally published artifact is cleaned.
        if (projectName != null && workflowName != null) {
            getCodestation().cleanLocalRepo(projectName, workflowName);
        }
        else if (projectName == null && workflowName == null) {
            getCodestation().cleanLocalRepo();
        }
        else {
            // If exactly one name is set, for example a project with no workflow, the command
            // fails and nothing is cleaned.
            throw new InvalidOptionsException(
                    "Must specify either a specific project and workflow, " +
                    "or neither (to clean all locally published artifacts)");
        }
        
    }
}
