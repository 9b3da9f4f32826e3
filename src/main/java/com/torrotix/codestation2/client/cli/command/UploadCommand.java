/*
 * Uploads an artifact set for a given build life, either into a CodeStation project (project name
 * plus CodeStation ID, from the current directory) or through an Anthill project and workflow.
 * Both paths require a set name and a build life.
 */
package com.torrotix.codestation2.client.cli.command;

import com.torrotix.codestation2.client.cli.ConsoleCommand;
import com.torrotix.codestation2.client.cli.exception.InvalidOptionsException;

import java.io.InputStream;
import java.io.PrintStream;

public class UploadCommand extends ConsoleCommand {

    public UploadCommand() {
    }

    @Override
    public void execute(InputStream in, PrintStream out) throws Exception {
        String projectName = getOptions().getProjectName();
        Long csProjectId = getOptions().getCodestationProjectId();

        // A CodeStation project ID is only used together with a project name; an ID without a name
        // falls through to the error at the end.
        if (projectName != null && csProjectId != null ) {
                String setName = getOptions().getSetName();
                Long buildLifeId = getOptions().getBuildLife();
                if (setName == null) {
                    throw new InvalidOptionsException("Artifact set name is required");
                }
                if (buildLifeId == null) {
                    throw new InvalidOptionsException("Build life is required");
                }
                // The Ant-style pattern matches every file under the base directory "."; the final
                // argument is passed as null.
                String[] includeEverything = { "**/*" };
                getCodestation().uploadArtifacts(projectName, null, csProjectId,
                        buildLifeId, setName, ".", includeEverything, null);

        }
        else if (projectName != null) {
            // Anthill path: the workflow name may be null, but the set name and build life are
            // still required.
            String workflowName = getOptions().getWorkflowName();
            String setName = getOptions().getSetName();
            Long buildLife = getOptions().getBuildLife();

            if (setName == null) {
                throw new InvalidOptionsException("Artifact set name is required");
            }
            
            if (buildLife == null) {
                throw new InvalidOptionsException("Build life is required");
            }
            
            getCodestation().uploadArtifacts(projectName, workflowName, buildLife, setName);
        }
        else {
            // Reached whenever no project name is set, whatever the CodeStation ID.
            throw new InvalidOptionsException("Project Name or CodeStation Project Id is required");
        }
    }
}
