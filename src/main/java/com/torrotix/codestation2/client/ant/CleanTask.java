/*
 * Ant task that deletes locally cached artifact sets, either everything in the local repository or
 * only the sets of one project and workflow pair. It builds a client through the inherited
 * configureBaseClient and picks the clean call based on which attributes were set. It turns the
 * client's failures into BuildExceptions with readable messages and logs the elapsed time on
 * success.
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
 * An Ant task for deleting local artifact sets.
 */
public class CleanTask extends CodestationTask {
    private String projectName;
    private String workflowName;

    /**
     * Deletes an artifact set from the local repository, or
     * the entire local repository.
     */
    public void execute() throws BuildException {
        long start = System.currentTimeMillis();

        // The XOR is true when exactly one name is given, so a project without a workflow, or the
        // reverse, is rejected before any client is built; this throws IllegalArgumentException
        // rather than BuildException.
        if (projectName == null ^ workflowName == null) {
            throw new IllegalArgumentException("Either both a project "
                + "and workflow must be specified or neither");
        }
        try {
            CodestationFacade client = configureBaseClient().build();
            if (projectName == null) {
                client.cleanLocalRepo();
            }
            else {
                // If the project info is not cached or not found, the exceptions are swallowed
                // below, so cleaning a set that cannot be resolved still ends as a successful task
                // with the timing message.
                client.cleanLocalRepo(projectName, workflowName);
            }
        }
        catch (NoCredentialsException e) {
            throw new BuildException("No Codestation credentials have been supplied", e);
        }
        catch (ProjectInfoNotCachedException swallow) {
            //ignore
        }
        catch (ProjectInfoNotFoundException swallow) {
            //ignore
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
        catch (Exception e) {
            // Any other failure, including one from building the client, has its stack trace
            // logged before being wrapped; the trace shows at info level when verbose is set.
            printIfVerbose(e);
            throw new BuildException("An unexpected Error Occurred: " + e.getMessage(), e);
        }

        long duration = System.currentTimeMillis() - start;
        this.log("Task finished in " + CodestationFacade.formatDuration(duration));
    }

    public void setProject(String projectName) {
        this.projectName = projectName;
    }

    public void setWorkflow(String workflowName) {
        this.workflowName = workflowName;
    }
}
