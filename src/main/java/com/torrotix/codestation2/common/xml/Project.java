package com.torrotix.codestation2.common.xml;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Root element project with no explicit namespace, unlike the projects, workflows and
 * project-details roots. name = "" makes it an anonymous type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "deliverables",
    "dependencies"
})
@XmlRootElement(name = "project")
public class Project implements Serializable {
    // Keep this fixed while the fields stay compatible, or previously serialized instances cannot
    // be read.
    private static final long serialVersionUID = 1L;
    // These fields have no annotation but become optional child elements, written in propOrder
    // order: deliverables, then dependencies.
    protected Deliverables deliverables;
    protected Dependencies dependencies;
    // Every attribute uses a reference type. Null leaves the attribute out, and a missing
    // attribute in input unmarshals as null.
    @XmlAttribute
    protected String name;
    @XmlAttribute
    protected Long projectId;
    // workflow and workflowId are independent fields with no check between them. The converter in
    // this package sets only workflowId.
    @XmlAttribute
    protected String workflow;
    @XmlAttribute
    protected Long workflowId;
    // profileId, projectId and workflowId are copied unchanged from ProjectInfo by the converter.
    @XmlAttribute
    protected Long profileId;

    /**
     * Gets the value of the deliverables property.
     *
     * @return
     *     possible object is
     *     {@link Deliverables }
     */
    public Deliverables getDeliverables() {
        return deliverables;
    }

    /**
     * Sets the value of the deliverables property.
     *
     * @param value
     *     allowed object is
     *     {@link Deliverables }
     */
    public void setDeliverables(Deliverables value) {
        this.deliverables = value;
    }

    /**
     * Gets the value of the dependencies property.
     *
     * @return
     *     possible object is
     *     {@link Dependencies }
     */
    public Dependencies getDependencies() {
        return dependencies;
    }

    /**
     * Sets the value of the dependencies property.
     *
     * @param value
     *     allowed object is
     *     {@link Dependencies }
     */
    public void setDependencies(Dependencies value) {
        this.dependencies = value;
    }

    /**
     * Gets the value of the name property.
     *
     * @return
     *     possible object is
     *     {@link String }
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
     */
    public void setName(String value) {
        this.name = value;
    }

    /**
     * Gets the value of the projectId property.
     *
     * @return
     *     possible object is
     *     {@link Long }
     */
    public Long getProjectId() {
        return projectId;
    }

    /**
     * Sets the value of the projectId property.
     *
     * @param value
     *     allowed object is
     *     {@link Long }
     */
    public void setProjectId(Long value) {
        this.projectId = value;
    }

    /**
     * Gets the value of the workflow property.
     *
     * @return
     *     possible object is
     *     {@link String }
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
     */
    public void setWorkflow(String value) {
        this.workflow = value;
    }

    /**
     * Gets the value of the workflowId property.
     *
     * @return
     *     possible object is
     *     {@link Long }
     */
    public Long getWorkflowId() {
        return workflowId;
    }

    /**
     * Sets the value of the workflowId property.
     *
     * @param value
     *     allowed object is
     *     {@link Long }
     */
    public void setWorkflowId(Long value) {
        this.workflowId = value;
    }

    /**
     * Gets the value of the profileId property.
     *
     * @return
     *     possible object is
     *     {@link Long }
     */
    public Long getProfileId() {
        return profileId;
    }

    /**
     * Sets the value of the profileId property.
     *
     * @param value
     *     allowed object is
     *     {@link Long }
     */
    public void setProfileId(Long value) {
        this.profileId = value;
    }

}
