package com.torrotix.codestation2.common.xml;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Describes a list of projects.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "project"
})
@XmlRootElement(name = "projects", namespace = "http://www.torrotix.com/schema/cs/projects/1.0")
public class Projects implements Serializable {
    // Keep this fixed while the fields stay compatible, so that serialized instances still
    // deserialize.
    private static final long serialVersionUID = 1L;
    // Entries use the root's namespace. Without this they would fall back to the package default.
    // The element is optional, so an empty list writes no entries.
    @XmlElement(namespace = "http://www.torrotix.com/schema/cs/projects/1.0")
    protected List<ProjectListEntry> project;

    /**
     * Gets the value of the project property.
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the project property.
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getProject().add(newItem);
     * </pre>
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link ProjectListEntry }
     */
    public List<ProjectListEntry> getProject() {
        // The list is created on first access, so getProject never returns null.
        if (project == null) {
            project = new ArrayList<ProjectListEntry>();
        }
        return this.project;
    }

}
