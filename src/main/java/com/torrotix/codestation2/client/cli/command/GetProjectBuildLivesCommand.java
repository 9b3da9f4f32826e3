/*
 * Returns build lives as a string, either for an Anthill profile or for a CodeStation project,
 * chosen by which ID option is set.
 */
package com.torrotix.codestation2.client.cli.command;

import com.torrotix.codestation2.client.CodestationFacade;
import com.torrotix.codestation2.client.cli.XmlCommand;
import com.torrotix.codestation2.client.cli.exception.InvalidOptionsException;

public class GetProjectBuildLivesCommand extends XmlCommand {

    public GetProjectBuildLivesCommand() {
    }

    @Override
    protected String doExecute() throws Exception {
        Long profileId = getOptions().getProfileId();
        Long codestationProjectId = getOptions().getCodestationProjectId();
        Integer maxCount = getOptions().getMaxCount();

        // At least one ID is needed. With neither set, the command fails before the facade is
        // built.
        if (profileId == null && codestationProjectId == null) {
            throw new InvalidOptionsException("Must specify a profile ID or a codestation ID");
        }

        CodestationFacade codestation = getCodestation();

        String result;
        // The profile ID wins when both IDs are set. maxCount, which may be null, is passed only
        // on the profile path and is not used for CodeStation projects.
        if (profileId != null) {
            // Get the profile's build lives as a string.
            result = codestation.getAnthillProfileBuildLives(profileId, maxCount);
        }
        else {
            // Get the codestation project's build lives as a string.
            result = codestation.getCodestationProjectBuildLives(codestationProjectId);
        }

        return result;
    }
}
