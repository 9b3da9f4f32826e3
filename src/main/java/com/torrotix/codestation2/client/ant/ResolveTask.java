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
import com.torrotix.commons.fileutils.FileUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;

import org.apache.tools.ant.BuildException;

/**
 * Ant task to resolve artifacts from Codestation for a given build life id. 
 */
public class ResolveTask extends CodestationTask {
    //************************************************************
    // Member Variables
    //************************************************************
    /**
     * input paramater: Localconfig Xml
     */
    private File xmlConfigFile;
    
    /**
     * Text of xmlConfigFile, decoded as UTF-8. When it is non-null it selects the local-config
     * path in execute, and project, workflow and stamp are not used.
     */
    private String xmlConfigContent;
    
    /**
     * input paramater: write project dependencies in XML format
     */
    private File xmlOutputFile;
    
    /**
     * input paramater: name of the project containing artifacts
     */
    private String anthillProject;
    
    /**
     * input paramater: name of the workflow containing artifacts
     */
    private String anthillWorkflow;

    /**
     * input paramater: build life id to use
     */
    private Long buildLife;
    
    /**
     * input paramater: stamp to use
     */
    private String stamp;
    
    /**
     * input paramater: whether the cache should be disabled
     */
    private Boolean noCache;
    
    /**
     * input paramater: whether verification should be disabled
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
        // Start time for the duration that is logged on success. Failures throw before that log
        // line is reached.
        long start = System.currentTimeMillis();
        
        printVersionInfo();
        
        // An explicit buildLife attribute wins, and the environment variable is read only when
        // none was set. A non-numeric value there is ignored, so buildLife stays null.
        if (buildLife == null) {
            String buildId = System.getenv("AH_BUILD_LIFE_ID");
            if (buildId != null && buildId.length() > 0) {
                try {
                    buildLife = Long.valueOf(buildId);
                }
                catch (NumberFormatException ne) {
                    // do nothing
                }
            }
        }

        // With an xml file the project and workflow checks are skipped. A read failure stops the
        // task before any client is built.
        if (xmlConfigFile != null) {
            // read in the xmlConfigFile
        
            ByteArrayOutputStream outs = new ByteArrayOutputStream();
            try {
                FileUtils.writeFileToOutput(xmlConfigFile, outs);
                xmlConfigContent = outs.toString("UTF-8");
            }
            catch (IOException ex) {
                throw new BuildException("Unable to read xmlFile '"
                                            + xmlConfigFile + "': " + ex.getMessage(), ex);
            }
        }
        else {
            // verify the anthill params
            if (anthillProject == null) {
                throw new BuildException("Project is required");
            }
            if (anthillWorkflow == null) {
                throw new BuildException("Workflow is required");
            }
            // buildLife may have come from AH_BUILD_LIFE_ID, so a stamp given while that variable
            // holds a number is also rejected here.
            if ((buildLife != null) && (stamp != null)) {
                throw new BuildException("BuildLife and stamp are mutually exclusive");
            }
        }
        
        try {
            CodestationFacadeBuilder builder = configureBaseClient();

            // Null means the attribute was never given, so the builder keeps its own default
            // instead of being forced to false.
            if (this.noCache != null) {
                builder.setNoCache(this.noCache);
            }

            if (this.noVerify != null) {
                builder.setNoVerify(this.noVerify);
            }

            CodestationFacade facade = builder.build();
            
            // Selection order is local config, then build life id, then stamp, then project and
            // workflow alone. A known buildLife is also passed along with the local config.
            if (xmlConfigContent != null) {
                if (buildLife != null) {
                    facade.retrieveDependenciesFromLocalConfig(
                            xmlConfigContent, xmlOutputFile, buildLife);
                }
                else {
                    facade.retrieveDependenciesFromLocalConfig(
                            xmlConfigContent, xmlOutputFile);
                }
            }
            else if (buildLife != null) {
                facade.retrieveAllDependencies(
                        anthillProject,
                        anthillWorkflow,
                        buildLife,
                        xmlOutputFile);
            }
            else if (stamp != null) {
                facade.retrieveAllDependencies(
                        anthillProject,
                        anthillWorkflow,
                        stamp,
                        xmlOutputFile);
            }
            else {
                facade.retrieveAllDependencies(
                        anthillProject,
                        anthillWorkflow,
                        xmlOutputFile);
            }
        }
        catch (NoCredentialsException ex) {
            throw new BuildException("No Codestation credentials have been supplied", ex);
        }
        catch (ArtifactsNotFoundException e) {
            throw new BuildException("Artifacts not found: " + e.getMessage(), e);
        }
        catch (ProjectInfoNotCachedException e) {
            throw new BuildException("Project info for " + e.getMessage()
                                  + " is not available.", e);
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
            // Rethrown as is, so the generic handler below does not wrap it a second time.
            throw e;
        }
        catch (Exception e) {
            // Any other failure is wrapped so Ant reports it as a build failure. The stack is
            // printed only in verbose mode.
            printIfVerbose(e);
            throw new BuildException("An unexpected Error Occurred: "
                                     + e.getMessage(), e);
        }
        
        
        long duration = System.currentTimeMillis() - start;
        this.log("Task finished in "
                + CodestationFacade.formatDuration(duration));
    }
    
    /**
     * Input parameter: xml file
     * @param xmlConfigFile the xmlFile parameter
     */
    public void setXmlFile(File xmlConfigFile) {
        this.xmlConfigFile = xmlConfigFile;
    }
    
    /**
     * Input parameter: xml output file
     * @param xmlOutputFile the xmlOutputFile parameter
     */
    public void setXmlOutputFile(File xmlOutputFile) {
        this.xmlOutputFile = xmlOutputFile;
    }

    /**
     * Input parameter: anthill project
     * @param anthillProject the anthillProject parameter
     */
    public void setProject(String anthillProject) {
        this.anthillProject = anthillProject;
    }

    /**
     * Input parameter: anthill workflow
     * @param anthillWorkflow the anthillWorkflow parameter
     */
    public void setWorkflow(String anthillWorkflow) {
        this.anthillWorkflow = anthillWorkflow;
    }

    /**
     * Input parameter: build life
     * @param buildLife the buildLife parameter
     */
    public void setBuildLife(String buildLife) {
        // Empty values and unexpanded Ant property references such as "${build.life}" are ignored,
        // which keeps any earlier value or lets the environment fallback apply. Other non-numeric
        // text throws NumberFormatException.
        if (buildLife != null) {
            if ((buildLife.length() > 0) && (!buildLife.startsWith("${"))) {
                this.buildLife = new Long(buildLife);
            }
        }
    }

    /**
     * Input parameter: stamp
     * @param stamp the stamp parameter
     */
    public void setStamp(String stamp) {
        this.stamp = stamp;
    }

    /**
     * Input parameter: no-cache
     * @param disabled whether the cache should be disabled
     */
    public void setNoCache(boolean disabled) {
        noCache = disabled;
    }

    /**
     * Input parameter: no-verify
     * @param disabled whether verification should be disabled
     */
    public void setNoVerify(boolean disabled) {
        noVerify = disabled;
    }
}
