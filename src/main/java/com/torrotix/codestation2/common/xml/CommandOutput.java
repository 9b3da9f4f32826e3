package com.torrotix.codestation2.common.xml;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Every child is optional and stays null when absent, and nothing here requires exactly one to be
 * set. propOrder writes command-error first.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "commandError",
    "projects",
    "projectDetails",
    "project",
    "workflows",
    "buildLives",
    "commandMessage"
})
@XmlRootElement(name = "command-output", namespace = "http://www.torrotix.com/schema/cs/command-output/1.0")
public class CommandOutput implements Serializable {
    private static final long serialVersionUID = 1L;

    // Each child keeps the name and namespace of its own schema, so a nested document matches its
    // standalone root form.
    @XmlElement(name = "command-error", namespace = "http://www.torrotix.com/schema/cs/command-error/1.0")
    protected CommandError commandError;

    // The element name defaults to the field name, projects.
    @XmlElement(namespace = "http://www.torrotix.com/schema/cs/projects/1.0")
    protected Projects projects;

    @XmlElement(name = "project-details", namespace = "http://www.torrotix.com/schema/cs/project-details/1.0")
    protected ProjectDetails projectDetails;

    // Unannotated: field access binds it to an element named project in the package's default
    // namespace, unlike its siblings.
    protected Project project;

    @XmlElement(namespace = "http://www.torrotix.com/schema/cs/workflows/1.0")
    protected Workflows workflows;

    @XmlElement(name = "build-lives", namespace = "http://www.torrotix.com/schema/cs/project-build-lives/1.0")
    protected BuildLives buildLives;

    @XmlElement(name = "command-message", namespace = "http://www.torrotix.com/schema/cs/command-message/1.0")
    protected CommandMessage commandMessage;

    /**
     * Gets the value of the commandError property.
     * 
     * @return
     *     possible object is
     *     {@link CommandError }
     *     
     */
    public CommandError getCommandError() {
        return commandError;
    }

    /**
     * Sets the value of the commandError property.
     * 
     * @param value
     *     allowed object is
     *     {@link CommandError }
     *     
     */
    public void setCommandError(CommandError value) {
        this.commandError = value;
    }

    /**
     * Gets the value of the projects property.
     * 
     * @return
     *     possible object is
     *     {@link Projects }
     *     
     */
    public Projects getProjects() {
        return projects;
    }

    /**
     * Sets the value of the projects property.
     * 
     * @param value
     *     allowed object is
     *     {@link Projects }
     *     
     */
    public void setProjects(Projects value) {
        this.projects = value;
    }

    /**
     * Gets the value of the projectDetails property.
     * 
     * @return
     *     possible object is
     *     {@link ProjectDetails }
     *     
     */
    public ProjectDetails getProjectDetails() {
        return projectDetails;
    }

    /**
     * Sets the value of the projectDetails property.
     * 
     * @param value
     *     allowed object is
     *     {@link ProjectDetails }
     *     
     */
    public void setProjectDetails(ProjectDetails value) {
        this.projectDetails = value;
    }

    /**
     * Gets the value of the project property.
     * 
     * @return
     *     possible object is
     *     {@link Project }
     *     
     */
    public Project getProject() {
        return project;
    }

    /**
     * Sets the value of the project property.
     * 
     * @param value
     *     allowed object is
     *     {@link Project }
     *     
     */
    public void setProject(Project value) {
        this.project = value;
    }

    /**
     * Gets the value of the workflows property.
     * 
     * @return
     *     possible object is
     *     {@link Workflows }
     *     
     */
    public Workflows getWorkflows() {
        return workflows;
    }

    /**
     * Sets the value of the workflows property.
     * 
     * @param value
     *     allowed object is
     *     {@link Workflows }
     *     
     */
    public void setWorkflows(Workflows value) {
        this.workflows = value;
    }

    /**
     * Gets the value of the buildLives property.
     * 
     * @return
     *     possible object is
     *     {@link BuildLives }
     *     
     */
    public BuildLives getBuildLives() {
        return buildLives;
    }

    /**
     * Sets the value of the buildLives property.
     * 
     * @param value
     *     allowed object is
     *     {@link BuildLives }
     *     
     */
    public void setBuildLives(BuildLives value) {
        this.buildLives = value;
    }

    /**
     * Gets the value of the commandMessage property.
     * 
     * @return
     *     possible object is
     *     {@link CommandMessage }
     *     
     */
    public CommandMessage getCommandMessage() {
        return commandMessage;
    }

    /**
     * Sets the value of the commandMessage property.
     * 
     * @param value
     *     allowed object is
     *     {@link CommandMessage }
     *     
     */
    public void setCommandMessage(CommandMessage value) {
        this.commandMessage = value;
    }

}
