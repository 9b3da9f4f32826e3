/*
 * Converts a project's settings to and from a DOM element named project-info, and holds them as a
 * Serializable bean. marshal writes the version and project name as attributes and adds each
 * numeric id only when it is set. It then appends one child per artifact set config and per
 * dependency config, using those classes' own marshal methods. unmarshal reads the same attribute
 * names and collects the matching child elements back into arrays.
 */
package com.torrotix.codestation2.common;

import com.torrotix.commons.xml.DOMUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.FactoryConfigurationError;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ProjectInfo
    implements Serializable {

    public static final String ME = "project-info";


    //*************************************************************************
    // Marshalling
    //*************************************************************************

    public static Element marshal(ProjectInfo projectInfo, Document doc) throws FactoryConfigurationError {
        Element result = doc.createElement(ME);
        result.setAttribute("version", projectInfo.version);

        result.setAttribute("project_name", projectInfo.projectName);
        // A null id is left out rather than written as an empty attribute. unmarshal skips an id
        // whose attribute is null or empty, so a null id comes back as null after a round trip.
        if (projectInfo.projectId != null) {
            result.setAttribute("project_id", projectInfo.projectId.toString());
        }
        if (projectInfo.workflowId != null) {
            result.setAttribute("workflow_id", projectInfo.workflowId.toString());
        }
        if (projectInfo.profileId != null) {
            result.setAttribute("profile_id", projectInfo.profileId.toString());
        }
        if (projectInfo.lifeId != null) {
            result.setAttribute("life_id", projectInfo.lifeId.toString());
        }
        // All artifact set configs are appended first, then all dependency configs, each in array
        // order. unmarshal finds them again by the names artifact-deliver and dependencyConfig, so
        // the child marshal methods must produce those element names for the configs to be read
        // back.
        if (projectInfo.artifactConfigs != null) {
            for (ArtifactSetConfig artifactConfig : projectInfo.artifactConfigs) {
                result.appendChild(ArtifactSetConfig.marshal(artifactConfig, doc));
            }
        }
        if (projectInfo.dependencies != null) {
            for (DependencyConfig dependency : projectInfo.dependencies) {
                result.appendChild(DependencyConfig.marshal(dependency, doc));
            }
        }
        return result;
    }

    //*************************************************************************
    // Unmarshalling
    //*************************************************************************

    public static ProjectInfo unmarshal(Element element) {
        ProjectInfo projectInfo = new ProjectInfo();
        projectInfo.version = DOMUtils.getAttribute(element, "version");

        projectInfo.projectName = DOMUtils.getAttribute(element, "project_name");
        String projectIdString = DOMUtils.getAttribute(element, "project_id");
        // An id is parsed only when its text is non-null and non-empty. For example,
        // project_id="42" sets projectId to 42, while project_id="" leaves it null. Text that is
        // not a decimal long makes the Long constructor throw NumberFormatException, which ends
        // the whole unmarshal.
        if (projectIdString != null
                && projectIdString.length() > 0) {
            projectInfo.projectId = new Long(projectIdString);
        }
        String workflowIdString = DOMUtils.getAttribute(element, "workflow_id");
        if (workflowIdString != null
                && workflowIdString.length() > 0) {
            projectInfo.workflowId = new Long(workflowIdString);
        }
        String profileIdString = DOMUtils.getAttribute(element, "profile_id");
        if (profileIdString != null
                && profileIdString.length() > 0) {
            projectInfo.profileId = new Long(profileIdString);
        }
        String lifeIdString = DOMUtils.getAttribute(element, "life_id");
        if (lifeIdString != null
                && lifeIdString.length() > 0) {
            projectInfo.lifeId = new Long(lifeIdString);
        }

        // Each child element named artifact-deliver becomes one ArtifactSetConfig, kept in
        // document order; other child names are ignored by this loop.
        List<ArtifactSetConfig> artifactConfigList = new ArrayList<ArtifactSetConfig>();
        Element[] configXMLElementarray = DOMUtils.getChildElementArray(element, "artifact-deliver");
        for (Element childElement : configXMLElementarray) {
            ArtifactSetConfig config = ArtifactSetConfig.unmarshal(childElement);
            artifactConfigList.add(config);
        }
        // The array is sized to the list, so it has exactly one entry per child found and is empty
        // when there are none. An object built by the constructor instead starts with null arrays.
        ArtifactSetConfig[] artifactConfigArray = new ArtifactSetConfig[artifactConfigList.size()];
        artifactConfigList.toArray(artifactConfigArray);
        projectInfo.artifactConfigs = artifactConfigArray;

        // Dependency configs follow the same pattern, read from children named dependencyConfig.
        List<DependencyConfig> dependencyConfigList = new ArrayList<DependencyConfig>();
        Element[] depconfigXMLElementarray = DOMUtils.getChildElementArray(element, "dependencyConfig");
        for (Element childElement : depconfigXMLElementarray) {
            DependencyConfig config = DependencyConfig.unmarshal(childElement);
            dependencyConfigList.add(config);
        }
        DependencyConfig[] depConfigArray = new DependencyConfig[dependencyConfigList.size()];
        dependencyConfigList.toArray(depConfigArray);
        projectInfo.dependencies = depConfigArray;

        return projectInfo;
    }


    //*************************************************************************
    // Instance
    //*************************************************************************

    /** serialVersionUID */
    private static final long serialVersionUID = 2048956979817518320L;

    protected String version = null;
    protected String projectName = null;
    protected Long projectId = null;
    protected Long workflowId = null;
    protected Long profileId = null;
    protected Long lifeId = null;

    protected ArtifactSetConfig[] artifactConfigs = null;
    protected DependencyConfig[] dependencies = null;

    public String getProjectName() {
        return projectName;
    }

    public void setProjectName(String projectName) {
        this.projectName = projectName;
    }

    public Long getProjectId() {
        return projectId;
    }

    public void setProjectId(Long projectId) {
        this.projectId = projectId;
    }

    public Long getWorkflowId() {
        return workflowId;
    }

    public void setWorkflowId(Long workflowId) {
        this.workflowId = workflowId;
    }

    public Long getProfileId() {
        return profileId;
    }

    public void setProfileId(Long profileId) {
        this.profileId = profileId;
    }

    /**
     * Returns the id stored by setLifeId and by unmarshal from the life_id attribute.
     */
    public Long getBuildLifeId() {
        return lifeId;
    }

    public void setLifeId(Long lifeId) {
        this.lifeId = lifeId;
    }

    public ArtifactSetConfig[] getArtifactSetConfigs() {
        return artifactConfigs;
    }

    /**
     * Returns the first config whose getSetName equals setName, or null when none does; for
     * configs named a, b, a, the first a is returned. artifactConfigs must be non-null before this
     * call, and setName must be non-null whenever the array has entries.
     */
    public ArtifactSetConfig getArtifactSetConfig(String setName) {
        ArtifactSetConfig config = null;
        for (ArtifactSetConfig artifactConfig : artifactConfigs) {
            if (setName.equals(artifactConfig.getSetName())) {
                config = artifactConfig;
                break;
            }
        }
        return config;
    }

    public void setArtifactSetConfigs(ArtifactSetConfig[] artifactConfigs) {
        this.artifactConfigs = artifactConfigs;
    }

    public DependencyConfig[] getDependencyConfigs() {
        return dependencies;
    }

    public void setDependencyConfigs(DependencyConfig[] dependencies) {
        this.dependencies = dependencies;
    }

    public void setVersion(String version) {
        this.version = version;
    }
}
