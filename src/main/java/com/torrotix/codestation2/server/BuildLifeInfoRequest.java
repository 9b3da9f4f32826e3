/*
 * Serializable bean that names a build life by any mix of project, workflow, profile, codestation
 * name, codestation project id, life id, stamp pattern and status. Each field is optional and
 * starts as null. The fields are package-private, so subclasses and other classes in this package
 * can read them directly. isEmpty checks only some of the fields, and toDebugString gives a
 * one-line summary for logs.
 */
package com.torrotix.codestation2.server;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class BuildLifeInfoRequest implements Serializable {

    private static final long serialVersionUID = 1L;
    
    /**
     * Left out of isEmpty, so a request that holds only a project name still counts as empty.
     */
    String projectName;
    String workflowName;
    Long profileId;
    String codestationName;
    Long codestationProjectId;
    Long lifeId;
    /**
     * Like projectName and statusName, this is ignored by isEmpty.
     */
    String stampPattern;
    String statusName;
    
    public String getProjectName() {
        return projectName;
    }
    
    public void setProjectName(String projectName) {
        this.projectName = projectName;
    }
    
    public String getWorkflowName() {
        return workflowName;
    }
    
    public void setWorkflowName(String workflowName) {
        this.workflowName = workflowName;
    }

    public Long getProfileId() {
        return profileId;
    }

    public void setProfileId(Long profileId) {
        this.profileId = profileId;
    }
    
    public Long getCodestationProjectId() {
        return codestationProjectId;
    }
    
    public void setCodestationProjectId(Long codestationProjectId) {
        this.codestationProjectId = codestationProjectId;
    }

    public String getCodestationName() {
        return codestationName;
    }

    public void setCodestationName(String codestationName) {
        this.codestationName = codestationName;
    }
    
    public Long getLifeId() {
        return lifeId;
    }
    
    public void setLifeId(Long lifeId) {
        this.lifeId = lifeId;
    }
    
    public String getStampPattern() {
        return stampPattern;
    }
    
    public void setStampPattern(String stampPattern) {
        this.stampPattern = stampPattern;
    }
    
    public String getStatusName() {
        return statusName;
    }
    
    public void setStatusName(String statusName) {
        this.statusName = statusName;
    }
    
    /**
     * True only when workflowName and codestationName are null or "" and profileId,
     * codestationProjectId and lifeId are all null; for example, projectName="core" with
     * statusName="ok" still returns true.
     */
    public boolean isEmpty() {
        return isEmpty(workflowName)
            && isEmpty(codestationName)
            && profileId == null
            && codestationProjectId == null
            && lifeId == null;
    }
    
    /**
     * Builds "key=value" pairs in a fixed field order and skips null or empty values, then joins
     * them with ", ". For example, projectName="core" with lifeId=42 gives "projectName=core,
     * lifeId=42", and a request with nothing set gives "".
     */
    public String toDebugString() {
        List<String> parts = new ArrayList<String>();
        
        if (StringUtils.isNotEmpty(projectName)) {
            parts.add("projectName=" + projectName);
        }
        
        if (StringUtils.isNotEmpty(workflowName)) {
            parts.add("workflowName=" + workflowName);
        }

        if (profileId != null) {
            parts.add("profileId=" + profileId);
        }

        if (StringUtils.isNotEmpty(codestationName)) {
            parts.add("codestationName=" + codestationName);
        }

        if (codestationProjectId != null) {
            parts.add("codestationProjectId=" + codestationProjectId);
        }

        if (lifeId != null) {
            parts.add("lifeId=" + lifeId);
        }
        
        if (StringUtils.isNotEmpty(stampPattern)) {
            parts.add("stampPattern=" + stampPattern);
        }
        
        if (StringUtils.isNotEmpty(statusName)) {
            parts.add("statusName=" + statusName);
        }
        
        return StringUtils.join(parts, ", ");
    }
    
    
    
    /**
     * Same test as StringUtils.isEmpty, and used only by the public isEmpty.
     */
    private boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }
}
