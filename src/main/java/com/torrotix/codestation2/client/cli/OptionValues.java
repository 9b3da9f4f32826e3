/*
 * Holds a set of option values as a mutable bean, with each value in its own private field written
 * through a setter. No method checks or converts its argument, so whatever a caller stores is
 * returned unchanged, and nothing ties one field to another. Calls may come in any order, and
 * unset values keep their Java defaults.
 */
package com.torrotix.codestation2.client.cli;

import java.io.File;

public class OptionValues {
    /**
     * This is a primitive, so it starts false and cannot mark an unset state, unlike the boxed
     * fields below.
     */
    private boolean xmlMode;
    private String depConfig;
    private File depConfigOut;
    private String projectName;
    /**
     * This is a boxed Long, so null can stand for a value that was never set. Callers that unbox
     * it must check for null first.
     */
    private Long projectId;
    private String workflowName;
    private Long workflowId;
    private Long profileId;
    private String codestationProjectName;
    private Long codestationProjectId;
    private String setName;
    /**
     * This is an Integer rather than an int, so an absent value stays null instead of reading as
     * 0.
     */
    private Integer maxCount;
    private Long buildLife;
    private String stamp;
    private String status;
    /**
     * This is a plain int, so it stays 0 until setProtocolVersion runs. A caller reading 0 cannot
     * tell whether it was set.
     */
    private int protocolVersion;
    private Integer timeout;
    private Integer timeoutRetryCount;

    public String getDepConfig() {
        return depConfig;
    }

    public void setDepConfig(String depConfig) {
        this.depConfig = depConfig;
    }

    public File getDepConfigOut() {
        return depConfigOut;
    }

    public void setDepConfigOut(File depConfigOut) {
        this.depConfigOut = depConfigOut;
    }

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

    public String getWorkflowName() {
        return workflowName;
    }

    public void setWorkflowName(String workflowName) {
        this.workflowName = workflowName;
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

    public String getCodestationProjectName() {
        return codestationProjectName;
    }

    public void setCodestationProjectName(String codestationProjectName) {
        this.codestationProjectName = codestationProjectName;
    }

    public Long getCodestationProjectId() {
        return codestationProjectId;
    }

    public void setCodestationProjectId(Long codestationProjectId) {
        this.codestationProjectId = codestationProjectId;
    }

    public String getSetName() {
        return setName;
    }

    public void setSetName(String setName) {
        this.setName = setName;
    }

    public Integer getMaxCount() {
        return maxCount;
    }

    public void setMaxCount(Integer maxCount) {
        this.maxCount = maxCount;
    }

    public Long getBuildLife() {
        return buildLife;
    }

    public void setBuildLife(Long buildLife) {
        this.buildLife = buildLife;
    }

    public String getStamp() {
        return stamp;
    }

    public void setStamp(String stamp) {
        this.stamp = stamp;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    /**
     * The setXmlMode and isXmlMode pair follows the JavaBeans boolean naming, so property-based
     * tools see a single property named xmlMode.
     */
    public void setXmlMode(boolean xmlMode) {
        this.xmlMode = xmlMode;
    }
    
    public boolean isXmlMode() {
        return xmlMode;
    }

    public int getProtocolVersion() {
        return protocolVersion;
    }

    public void setProtocolVersion(int protocolVersion) {
        this.protocolVersion = protocolVersion;
    }

    /**
     * Stores the reference as given. Null is accepted and kept.
     */
    public void setTimeout(Integer timeout) {
        this.timeout = timeout;
    }

    public void setTimeoutRetryCount(Integer timeoutRetryCount) {
        this.timeoutRetryCount = timeoutRetryCount;
    }
}
