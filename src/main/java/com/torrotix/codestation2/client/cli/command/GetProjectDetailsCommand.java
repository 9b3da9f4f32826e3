/*
 * Returns the details of one project as a string, looked up either as an Anthill project or as a
 * CodeStation project, depending on which ID option is given.
 */
package com.torrotix.codestation2.client.cli.command;

import com.torrotix.codestation2.client.CodestationFacade;
import com.torrotix.codestation2.client.cli.XmlCommand;
import com.torrotix.codestation2.client.cli.exception.InvalidOptionsException;

public class GetProjectDetailsCommand extends XmlCommand {

    public GetProjectDetailsCommand() {
    }

    @Override
    protected String doExecute() throws Exception {
        Long projectId = getOptions().getProjectId();
        Long codestationProjectId = getOptions().getCodestationProjectId();
        
        // Fails before the facade is built when neither ID is set.
        if (projectId == null && codestationProjectId == null) {
            throw new InvalidOptionsException("Must specify a project ID or a codestation ID");
        }
        
        CodestationFacade codestation = getCodestation();
        
        String result;
        // When both IDs are given, the Anthill project ID is used and the CodeStation ID is
        // ignored.
        if (projectId != null) {
            // Get the project as a string.
            result = codestation.getAnthillProjectDetails(projectId);
        }
        else {
            // Get the project as a string.
            result = codestation.getCodestationProjectDetails(codestationProjectId);
        }
        
        return result;
    }
}
