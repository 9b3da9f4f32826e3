/*
 * Publishes artifacts for a named project, either for all configurations or for one named set,
 * after checking that the project name is present.
 */
package com.torrotix.codestation2.client.cli.command;

import com.torrotix.codestation2.client.CodestationFacade;
import com.torrotix.codestation2.client.cli.ConsoleCommand;
import com.torrotix.codestation2.client.cli.exception.InvalidOptionsException;

import java.io.InputStream;
import java.io.PrintStream;

public class PublishCommand extends ConsoleCommand {

    public PublishCommand() {
    }

    @Override
    public void execute(InputStream in, PrintStream out) throws Exception {
        String projectName = getOptions().getProjectName();
        String setName = getOptions().getSetName();
        String workflowName = getOptions().getWorkflowName();
        
        if (projectName == null) {
            throw new InvalidOptionsException("Project name is required");
        }
        
        CodestationFacade codestation = getCodestation();
        
        // Without a set name this does the same as PublishAllCommand. With one, only that set's
        // artifacts are published. The workflow name may be null on both paths.
        if (setName == null) {
            codestation.publishAllConfigsArtifacts(projectName, workflowName);
        }
        else {
            codestation.publishSingleConfigArtifacts(projectName, workflowName, setName);
        }
    }
}
