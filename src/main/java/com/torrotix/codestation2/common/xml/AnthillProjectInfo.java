package com.torrotix.codestation2.common.xml;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * FIELD access binds the fields directly. Unnamed attributes take the field names, so renaming a
 * field renames its XML attribute, e.g. projectId.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "AnthillProjectInfo")
public class AnthillProjectInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    @XmlAttribute
    protected String name;

    /**
     * Long, not long, so an absent attribute stays null instead of becoming 0.
     */
    @XmlAttribute
    protected Long projectId;

    @XmlAttribute
    protected String workflow;

    @XmlAttribute
    protected Long workflowId;

    @XmlAttribute
    protected Long profileId;


    /**
     * Gets the value of the name property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getName() {
        return name;
    }

    /**
     * Sets the value of the name property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setName(String value) {
        this.name = value;
    }

    public Long getProjectId() {
        return projectId;
    }

    public void setProjectId(Long value) {
        this.projectId = value;
    }

    /**
     * Gets the value of the workflow property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getWorkflow() {
        return workflow;
    }

    /**
     * Sets the value of the workflow property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setWorkflow(String value) {
        this.workflow = value;
    }

    public Long getWorkflowId() {
        return workflowId;
    }

    public void setWorkflowId(Long value) {
        this.workflowId = value;
    }

    public Long getProfileId() {
        return profileId;
    }

    public void setProfileId(Long value) {
        this.profileId = value;
    }

}
