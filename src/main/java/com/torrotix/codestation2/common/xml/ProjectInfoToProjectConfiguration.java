/*
 * Builds a Project binding from a ProjectInfo. It copies the identifiers, turns each artifact set
 * config into an ArtifactDelivery under Deliverables, and turns each dependency config marked for
 * resolution into a Dependency. Each such Dependency carries a project reference, build-life
 * criteria and one DependencyDelivery per map entry.
 */
package com.torrotix.codestation2.common.xml;

import com.torrotix.codestation2.common.ArtifactSetConfig;
import com.torrotix.codestation2.common.DependencyConfig;
import com.torrotix.codestation2.common.ProjectInfo;

import java.util.Collections;

public class ProjectInfoToProjectConfiguration {

   public Project convert(ProjectInfo info) {
      Project config = new Project();
      
      // A null info throws NullPointerException here, before any output is built.
      config.setName(info.getProjectName());
      config.setProfileId(info.getProfileId());
      config.setProjectId(info.getProjectId());
      config.setWorkflowId(info.getWorkflowId());
      
      // Deliverables and Dependencies are always attached, even when no configs are present.
      Deliverables deliverables = new Deliverables();
      for (ArtifactSetConfig setConfig : info.getArtifactSetConfigs()) {
         ArtifactDelivery delivery = new ArtifactDelivery();
         delivery.setArtifactSet(setConfig.getSetName());
         delivery.setDirectory(setConfig.getBaseDirectory());
         delivery.setOffset(setConfig.getTargetDirectory());
         // getIncludes and getExcludes must return non-null arrays here; Collections.addAll throws
         // NullPointerException on a null array.
         Collections.addAll(delivery.getInclude(), setConfig.getIncludes());
         Collections.addAll(delivery.getExclude(), setConfig.getExcludes());
         
         deliverables.getDelivery().add(delivery);
      }
      config.setDeliverables(deliverables);
      
      Dependencies deps = new Dependencies();
      for (DependencyConfig depConfig : info.getDependencyConfigs()) {
         // Configs not marked for resolution are left out entirely and leave no trace in the
         // output.
         if (depConfig.isShouldResolve()) {
            Dependency dep = new Dependency();
            
            // Exactly one project reference is set, which keeps ah-project and cs-project mutually
            // exclusive. For example, a profile id of 5 gives an ah-project with profile id 5 and
            // the name, while a null profile id gives a cs-project carrying the Codestation
            // project id.
            if (depConfig.getProfileId() != null) {
               AnthillProjectInfo projectInfo = new AnthillProjectInfo();
               projectInfo.setProfileId(depConfig.getProfileId());
               projectInfo.setName(depConfig.getProjectName());
               dep.setAhProject(projectInfo);
            }
            else {
               CodestationProjectInfo projectInfo = new CodestationProjectInfo();
               projectInfo.setProjectId(depConfig.getCodestationProjectId());
               projectInfo.setName(depConfig.getProjectName());
               dep.setCsProject(projectInfo);
            }
            
            // Criteria are always created and carry only the build life id.
            BuildLifeCriteria criteria = new BuildLifeCriteria();
            criteria.setBuildLifeId(depConfig.getLifeId());
            dep.setCriteria(criteria);
      
            
            for (DependencyConfig.DependencyMapEntry depEntry : depConfig.getEntries()) {
               DependencyDelivery delivery = new DependencyDelivery();
               delivery.setArtifactSet(depEntry.getArtifactSetName());
               // getDirs must be non-null; the include and exclude arrays may be null and are then
               // skipped, leaving those lists empty.
               Collections.addAll(delivery.getDirectory(), depEntry.getDirs());

               String[] includes = depEntry.getIncludes();
               if (includes != null) {
                  Collections.addAll(delivery.getInclude(), includes);
               }
               String[] excludes = depEntry.getExcludes();
               if (excludes != null) {
                  Collections.addAll(delivery.getExclude(), excludes);
               }
               
               dep.getDelivery().add(delivery);
            }
   
            deps.getDependency().add(dep);
         }
      }
      
      config.setDependencies(deps);
      return config;
   }
}
