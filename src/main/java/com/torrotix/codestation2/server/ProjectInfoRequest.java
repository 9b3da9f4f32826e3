/*
 * Serializable bean that names a project, and optionally a workflow, build life and stamp pattern,
 * either by name or by id. Each field is optional and starts as null. The fields are
 * package-private, so other classes in this package can read them directly. There is no emptiness
 * check, so a request with nothing set is still a valid object.
 */
package com.torrotix.codestation2.server;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class ProjectInfoRequest implements Serializable {

    private static final long serialVersionUID = 1L;
    
    String projectName;
    
    String workflowName;
    
    Long projectId;
    
    Long workflowId;
    
    Long lifeId;
    
    String stampPattern;
    
    public void setProjectName(String projectName) {
        this.projectName = projectName;
    }
    
    public String getProjectName() {
        return projectName;
    }
    
    public void setWorkflowName(String workflowName) {
        this.workflowName = workflowName;
    }
    
    public String getWorkflowName() {
        return workflowName;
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
    
    public Long getLifeId() {
        return lifeId;
    }
    
    public void setLifeId(Long lifeId) {
        this.lifeId = lifeId;
    }
    
    public void setStampPattern(String stampPattern) {
        this.stampPattern = stampPattern;
    }
    
    public String getStampPattern() {
        return stampPattern;
    }
    
    /**
     * Ids come before names, in the order projectId, projectName, workflowId, workflowName,
     * lifeId, stampPattern. Nulls and empty strings are skipped and the rest are joined with ", ".
     * For example, projectId=7 with workflowName="main" gives "projectId=7, workflowName=main",
     * and an unset request gives "".
     */
    public String toDebugString() {
        List<String> parts = new ArrayList<String>();
        
        if (projectId != null) {
            parts.add("projectId=" + projectId);
        }
        
        if (StringUtils.isNotEmpty(projectName)) {
            parts.add("projectName=" + projectName);
        }
        
        if (workflowId != null) {
            parts.add("workflowId=" + workflowId);
        }
        
        if (StringUtils.isNotEmpty(workflowName)) {
            parts.add("workflowName=" + workflowName);
        }
        
        if (lifeId != null) {
            parts.add("lifeId=" + lifeId);
        }
        
        if (StringUtils.isNotEmpty(stampPattern)) {
            parts.add("stampPattern=" + stampPattern);
        }
        
        return StringUtils.join(parts, ", ");
    }
    
    
}
