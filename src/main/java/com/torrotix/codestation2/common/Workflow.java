/*
 * Originator that names a workflow within a project. It sends both names as request parameters and
 * carries a profile id that can be set after construction.
 */
package com.torrotix.codestation2.common;

import java.util.Map;

public class Workflow
    extends Originator {
    //**************************************************************************
    // Constants
    //**************************************************************************

    /** serialVersionUID */
    private static final long serialVersionUID = 1L;


    //**************************************************************************
    // Instance
    //**************************************************************************

    private final String project;
    private final String workflow;
    // The build profile id, as the server reported it in a lookup reply.
    private Long profileId;


    public Workflow(String project, String workflow) {
        // Both names are required because addRequestParameters and toString use them without null
        // checks; the profile id is optional and starts null.
        if (project == null) {
            throw new NullPointerException("project");
        }
        if (workflow == null) {
            throw new NullPointerException("workflow");
        }

        this.project = project;
        this.workflow = workflow;
    }

    public void setProfileId(Long profileId) {
        this.profileId = profileId;
    }


    //**************************************************************************
    // Overrides.
    //**************************************************************************

    @Override
    public String toString() {
        // Joins the two names with a hyphen, so project "web" and workflow "build" give
        // "web-build"; the profile id is not included.
        return project + "-" + workflow;
    }

    //**************************************************************************
    // Originator Implementation
    //**************************************************************************

    @Override
    public void addRequestParameters(Map<String, String> parameters) {
        // Only the project and workflow names are sent; the profile id is not added to the
        // parameters.
        parameters.put("project", project);
        parameters.put("workflow", workflow);
    }
}
