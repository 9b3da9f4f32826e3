/*
 * Server-side operations that answer build-life and project queries. The two build-life lookups
 * take request beans and report failure only through CodestationServerException, which carries an
 * integer code. The project-info and dependency-plan methods declare plain Exception instead.
 * ProjectInfo comes from a request bean, a project, a build life, an XML Project, or an XML
 * Project paired with a build life, and DependencyPlan comes from the last three kinds of input.
 */
package com.torrotix.codestation2.server;

import com.torrotix.codestation2.common.DependencyPlan;
import com.torrotix.codestation2.common.ProjectInfo;
import com.torrotix.codestation2.common.xml.Project;
import com.torrotix.codestation2.domain.buildlife.CodestationCompatableBuildLife;
import com.torrotix.codestation2.domain.project.CodestationCompatableProject;

public interface CodestationServerInterface {
    
    public BuildLifeInfoResult getBuildLifeInfo(BuildLifeInfoRequest buildLifeInfoRequest) 
    throws CodestationServerException;
    
    public BuildLifeArtifactSetInfoResult getBuildLifeArtifactSetInfo(BuildLifeArtifactSetInfoRequest request)
    throws CodestationServerException;
    
    /**
     * From here on, callers must handle any Exception, not only CodestationServerException.
     */
    public ProjectInfo getProjectInfo(ProjectInfoRequest projectInfoRequest) 
    throws Exception;

    public ProjectInfo getProjectInfo(CodestationCompatableProject codestationProject) 
    throws Exception;

    public ProjectInfo getProjectInfo(CodestationCompatableBuildLife codestationBuild) 
    throws Exception;

    public ProjectInfo getProjectInfo(Project xmlProject) 
    throws Exception;

    public ProjectInfo getProjectInfo(Project xmlProject, CodestationCompatableBuildLife buildLife) 
    throws Exception;

    public DependencyPlan getDependencyPlan(CodestationCompatableBuildLife codestationBuild) 
    throws Exception;

    public DependencyPlan getDependencyPlan(Project xmlProject)
    throws Exception;

    public DependencyPlan getDependencyPlan(Project xmlProject, CodestationCompatableBuildLife buildLife)
    throws Exception;
}
