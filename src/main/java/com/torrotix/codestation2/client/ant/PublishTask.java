/*
 * Ant task that uploads locally stored artifact sets for a project and workflow to the Codestation
 * server, either every set or one named set. It checks the required attributes, prints the client
 * version and builds a client through the inherited configureBaseClient. It maps each client
 * failure to a BuildException with a message suited to it, then logs the elapsed time.
 */
package com.torrotix.codestation2.client.ant;

import com.torrotix.codestation2.client.CodestationFacade;
import com.torrotix.codestation2.client.cache.ProjectInfoNotCachedException;
import com.torrotix.codestation2.client.exception.CodestationVersionException;
import com.torrotix.codestation2.client.exception.ForbiddenByProxyException;
import com.torrotix.codestation2.client.exception.InternalServerErrorException;
import com.torrotix.codestation2.client.exception.InvalidCredentialsException;
import com.torrotix.codestation2.client.exception.NoCredentialsException;
import com.torrotix.codestation2.client.exception.ProjectInfoNotFoundException;

import org.apache.tools.ant.BuildException;

/**
 * Publishes artifact sets to the Codestation server.
 */
public class PublishTask extends CodestationTask {
    private String project;
    private String workflow;
    private String artifactSet;
    private boolean publishAll;

    /**
     * Publishes an artifact set.
     */
    public void execute() throws BuildException {
        long start = System.currentTimeMillis();

        // Both names are checked before anything is built, so a missing attribute fails fast
        // without contacting the server.
        if (project == null || workflow == null) {
            throw new BuildException("Required field left blank: Reqiered attributes are project and workflow");
        }

        printVersionInfo();

        // Called outside the try, so any exception from configuring or building the client escapes
        // without the translations below.
        CodestationFacade client = configureBaseClient().build();

        try {
            // publishAll wins when both it and artifactSet are set; with neither, the task fails
            // with the BuildException thrown here.
            if (this.publishAll == true) {
                client.publishAllConfigsArtifacts(project, workflow);
            }
            else if (this.artifactSet != null) {
                client.publishSingleConfigArtifacts(project, workflow, artifactSet);
            }
            else {
                throw new BuildException("You must specify either publishAll or a config");
            }
        }
        catch (NoCredentialsException e) {
            throw new BuildException("No Codestation credentials have been supplied", e);
        }
        catch (ProjectInfoNotCachedException e) {
            // Without cached project info the publish cannot go ahead, so this case fails the
            // build, with the exception's message placed inside the text.
            throw new BuildException("Project info for " + e.getMessage() + " is not available; unable to publish.", e);
        }
        catch (ProjectInfoNotFoundException e) {
            throw new BuildException(e.getMessage(), e);
        }
        catch (InvalidCredentialsException e) {
            throw new BuildException("Invalid Codestation credentials", e);
        }
        catch (ForbiddenByProxyException e) {
            throw new BuildException("Forbidden by proxy", e);
        }
        catch (CodestationVersionException e) {
            throw new BuildException(e.getMessage(), e);
        }
        catch (InternalServerErrorException e) {
            printIfVerbose(e);
            throw new BuildException(e.getMessage(), e);
        }
        catch (BuildException be) {
            // Rethrown unchanged so the BuildException from the branch above is not caught by the
            // general handler and reworded as unexpected.
            throw be;
        }
        catch (Exception e) {
            printIfVerbose(e);
            throw new BuildException("An unexpected Error Occurred: " + e.getMessage(), e);
        }

        long duration = System.currentTimeMillis() - start;
        this.log("Task finished in " + CodestationFacade.formatDuration(duration));
    }

    public void setProject(String projectName) {
        this.project = projectName;
    }

    public void setWorkflow(String workflowName) {
        this.workflow = workflowName;
    }

    @Deprecated
    public void setConfig(String configName) {
        this.setArtifactSet(configName);
    }

    public void setArtifactSet(String configName) {
        this.artifactSet = configName;
    }

    public void setPublishAll(boolean publishall) {
        this.publishAll = publishall;
    }
}
