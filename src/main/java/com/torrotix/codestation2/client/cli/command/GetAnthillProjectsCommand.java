/*
 * Fetches the Anthill project list as a string from the facade, which XmlCommand then wraps in XML
 * and prints.
 */
package com.torrotix.codestation2.client.cli.command;

import com.torrotix.codestation2.client.cli.XmlCommand;

public class GetAnthillProjectsCommand extends XmlCommand {

    public GetAnthillProjectsCommand() {
    }

    @Override
    protected String doExecute() throws Exception {
        return getCodestation().getAnthillProjects();
    }
}
