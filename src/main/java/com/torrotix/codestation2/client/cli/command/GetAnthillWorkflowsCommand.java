/*
 * Lists the workflows of one Anthill project, chosen by the project ID option, and returns the
 * facade's string for XmlCommand to wrap.
 */
package com.torrotix.codestation2.client.cli.command;

import com.torrotix.codestation2.client.cli.XmlCommand;
import com.torrotix.codestation2.client.cli.exception.InvalidOptionsException;

public class GetAnthillWorkflowsCommand extends XmlCommand {

    public GetAnthillWorkflowsCommand() {
    }

    @Override
    protected String doExecute() throws Exception {
        Long projectId = getOptions().getProjectId();
        
        // A missing ID fails here, before getCodestation builds the facade.
        if (projectId == null) {
            throw new InvalidOptionsException("Must specify a project ID");
        }
        
        // Get the workflow as a string.
        String result = getCodestation().getAnthillProjectWorkflows(projectId);
        
        return result;
    }
}
