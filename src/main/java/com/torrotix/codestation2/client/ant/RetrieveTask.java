package com.torrotix.codestation2.client.ant;

import com.torrotix.codestation2.client.CodestationFacade;
import com.torrotix.codestation2.client.CodestationFacadeBuilder;
import com.torrotix.codestation2.client.cache.ProjectInfoNotCachedException;
import com.torrotix.codestation2.client.exception.ArtifactsNotFoundException;
import com.torrotix.codestation2.client.exception.CodestationVersionException;
import com.torrotix.codestation2.client.exception.ForbiddenByProxyException;
import com.torrotix.codestation2.client.exception.InternalServerErrorException;
import com.torrotix.codestation2.client.exception.InvalidCredentialsException;
import com.torrotix.codestation2.client.exception.NoCredentialsException;
import com.torrotix.codestation2.client.exception.ProjectInfoNotFoundException;

import java.util.ArrayList;
import java.util.List;

import org.apache.tools.ant.BuildException;

/**
 * Ant task to resolve artifacts of a set for a given build life id,
 * or for a given stamp and status.
 */
public class RetrieveTask extends CodestationTask {
    //************************************************************
    // Member Variables
    //************************************************************

    /**
     * input parameter: name of the project containing artifacts
     */
    private String projectName;

    /**
     * input parameter: name of the workflow containing artifacts
     */
    private String workflowName;

    /**
     * input parameter: build life id to use
     */
    private Long buildLifeId;
    
    /**
     * input parameter: build stamp to use
     */
    private String stamp;
    
    /**
     * input parameter: build status to use
     */
    private String status;

    /**
     * input parameter: name of the set to resolve
     */
    private String setName;

    /**
     * input parameter: if cache should be disabled
     */
    private Boolean noCache;

    /**
     * input parameter: if verification should be disabled
     */
    private Boolean noVerify;

    //************************************************************
    // Task functions
    //************************************************************

    /**
     * Runs the Ant task.
     * @throws BuildException
     */
    public void execute() throws BuildException {
        long start = System.currentTimeMillis();

        // Fails before any client is built. Project, workflow and setName must be set, while
        // buildLife, stamp and status are all optional.
        validateConfiguration();

        try {
            CodestationFacadeBuilder builder = configureBaseClient();
            // Null means the attribute was never given, so the builder default is kept.
            if (this.noCache != null) {
                builder.setNoCache(this.noCache);
            }

            if (this.noVerify != null) {
                builder.setNoVerify(this.noVerify);
            }

            CodestationFacade client = builder.build();

            // A build life id takes precedence. Otherwise stamp and status are passed as given,
            // and either may be null.
            if (buildLifeId != null) {
                client.resolveArtifacts(this.projectName, this.workflowName, 
                                         this.buildLifeId, this.setName);
            }
            else {
                client.resolveArtifacts(this.projectName, this.workflowName, 
                        this.stamp, this.status, this.setName);
            }
        }
        catch (NoCredentialsException ex) {
            throw new BuildException("No Codestation credentials have been supplied", ex);
        }
        catch (ArtifactsNotFoundException e) {
            throw new BuildException("Artifacts not found: " + e.getMessage(), e);
        }
        catch (ProjectInfoNotCachedException e) {
            throw new BuildException("Project info for " + e.getMessage() + " is not available; unable to retrieve.", e);
        }
        catch (ProjectInfoNotFoundException e) {
            throw new BuildException(e.getMessage(), e);
        }
        catch (InvalidCredentialsException e) {
            throw new BuildException("Invalid Codestation credentials: " + e.getMessage(), e);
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
        catch (BuildException e) {
            // Rethrown as is, so the generic handler below does not wrap it again.
            throw e;
        }
        catch (Exception e) {
            // Any other failure becomes a BuildException. The stack is printed only in verbose
            // mode.
            printIfVerbose(e);
            throw new BuildException("An unexpected Error Occurred: " + e.getMessage(), e);
        }

        long duration = System.currentTimeMillis() - start;
        this.log("Task finished in " + CodestationFacade.formatDuration(duration));
    }

    /**
     * Validate the configuration and throw a meaningful exception in the
     * event of an error.
     */
    private void validateConfiguration() {
        // All missing attributes are collected so one error names them all, e.g. "Required
        // field(s) left blank: project, setName ...".
        List<String> missingAttributes = new ArrayList<String>();
        if (this.projectName == null) {
            missingAttributes.add("project");
        }
        if (this.workflowName == null) {
            missingAttributes.add("workflow");
        }
        if (this.setName == null) {
            missingAttributes.add("setName");
        }

        if (!missingAttributes.isEmpty()) {
            throw new BuildException("Required field(s) left blank: "
                    + generateMissingAttributesString(missingAttributes)
                    + " or you may provide a localConfig to use instead.");
        }
    }

    /**
     * Input parameter: anthill project
     * @param projectName the project parameter
     */
    public void setProject(String projectName) {
        this.projectName = projectName;
    }

    /**
     * Input parameter: anthill workflow
     * @param workflowName the workflow parameter
     */
    public void setWorkflow(String workflowName) {
        this.workflowName = workflowName;
    }

    /**
     * Input parameter: build life id
     * @param buildLifeId the build life id parameter
     */
    public void setBuildLife(Long buildLifeId) {
        this.buildLifeId = buildLifeId;
    }
    
    /**
     * Input parameter: stamp
     * @param stamp the build stamp parameter
     */
    public void setStamp(String stamp) {
        this.stamp = stamp;
    }
    
    /**
     * Input parameter: status
     * @param status the build status parameter
     */
    public void setStatus(String status) {
        this.status = status;
    }

    /**
     * Input parameter: set name
     * @param setName the set name parameter
     */
    public void setSetName(String setName) {
        this.setName = setName;
    }

    /**
     * Input parameter: no cache
     * @param noCache the no cache parameter (true == no)
     */
    public void setNoCache(boolean noCache) {
        // Boxed into a Boolean field so execute can tell an explicit false from an attribute never
        // given.
        this.noCache = noCache;
    }

    /**
     * Input parameter: no verify
     * @param noVerify the no verify parameter (true == no)
     */
    public void setNoVerify(boolean noVerify) {
        this.noVerify = noVerify;
    }

    //************************************************************
    // Utility functions
    //************************************************************

    /**
     * Generates a string representation of the missing attributes.
     * @param missingAttributes the missing attribute parameter
     * @return the missing attribute string representation
     */
    private String generateMissingAttributesString(List<String> missingAttributes) {
        // Joins the names with ", ". ["project", "workflow"] gives "project, workflow", and a null
        // or empty list gives "".
        StringBuilder result = new StringBuilder();
        if (missingAttributes != null) {
            for (String missingAttribute : missingAttributes) {
                if (result.length() > 0) {
                    result.append(", ");
                }
                result.append(missingAttribute);
            }
        }
        return result.toString();
    }
}
