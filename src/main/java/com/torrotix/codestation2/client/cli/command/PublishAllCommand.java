/*
 * Publishes the artifacts of every configuration for a named project, with an optional workflow
 * name.
 */
package com.torrotix.codestation2.client.cli.command;

import com.torrotix.codestation2.client.cli.ConsoleCommand;
import com.torrotix.codestation2.client.cli.exception.InvalidOptionsException;

import java.io.InputStream;
import java.io.PrintStream;

public class PublishAllCommand extends ConsoleCommand {

    public PublishAllCommand() {
    }

    @Override
    public void execute(InputStream in, PrintStream out) throws Exception {
        String projectName = getOptions().getProjectName();
        String workflowName = getOptions().getWorkflowName();
        
        if (projectName == null) {
            throw new InvalidOptionsException("Project name is required");
        }
        
        // workflowName may still be null here and is passed through unchecked; only the project
        // name is required.
        getCodestation().publishAllConfigsArtifacts(projectName, workflowName);
    }
}
