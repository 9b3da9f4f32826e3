/*
 * Returns the facade's CodeStation project listing as a string, which XmlCommand wraps in XML and
 * writes out.
 */
package com.torrotix.codestation2.client.cli.command;

import com.torrotix.codestation2.client.cli.XmlCommand;

public class GetCodestationProjectsCommand extends XmlCommand {

    public GetCodestationProjectsCommand() {
    }

    @Override
    protected String doExecute() throws Exception {
        String result = getCodestation().getCodestationProjects();
        return result;
    }
}
