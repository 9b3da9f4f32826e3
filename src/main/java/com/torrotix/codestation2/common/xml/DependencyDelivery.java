package com.torrotix.codestation2.common.xml;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * JAXB binds the fields directly. Elements are written in the propOrder sequence: directory, then
 * include, then exclude.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "DependencyDelivery", propOrder = {
    "directory",
    "include",
    "exclude"
})
public class DependencyDelivery implements Serializable {
    private static final long serialVersionUID = 1L;
    // Required in the schema. Each string is written as one directory element, keeping list order.
    @XmlElement(required = true)
    protected List<String> directory;
    // include and exclude are optional. An empty list writes no elements.
    protected List<String> include;
    protected List<String> exclude;
    // Serialized under the name artifact-set. Renaming the field leaves the XML name unchanged,
    // but propOrder is not involved because this is an attribute.
    @XmlAttribute(name = "artifact-set", required = true)
    protected String artifactSet;
    // Null leaves the attribute out, so readers must treat null apart from false. The converter in
    // this package never sets this field, so its output never carries the attribute.
    @XmlAttribute
    protected Boolean transitive;

    /**
     * Gets the value of the directory property.
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the directory property.
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getDirectory().add(newItem);
     * </pre>
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link String }
     */
    public List<String> getDirectory() {
        // The list is created on first access, so getDirectory, getInclude and getExclude never
        // return null. The fields may still be null before then.
        if (directory == null) {
            directory = new ArrayList<String>();
        }
        return this.directory;
    }

    /**
     * Gets the value of the include property.
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the include property.
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getInclude().add(newItem);
     * </pre>
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link String }
     */
    public List<String> getInclude() {
        if (include == null) {
            include = new ArrayList<String>();
        }
        return this.include;
    }

    /**
     * Gets the value of the exclude property.
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the exclude property.
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getExclude().add(newItem);
     * </pre>
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link String }
     */
    public List<String> getExclude() {
        if (exclude == null) {
            exclude = new ArrayList<String>();
        }
        return this.exclude;
    }

    /**
     * Gets the value of the artifactSet property.
     *
     * @return
     *     possible object is
     *     {@link String }
     */
    public String getArtifactSet() {
        return artifactSet;
    }

    /**
     * Sets the value of the artifactSet property.
     *
     * @param value
     *     allowed object is
     *     {@link String }
     */
    public void setArtifactSet(String value) {
        this.artifactSet = value;
    }

    /**
     * Gets the value of the transitive property.
     *
     * @return
     *     possible object is
     *     {@link Boolean }
     */
    public Boolean getTransitive() {
        return transitive;
    }

    /**
     * Sets the value of the transitive property.
     *
     * @param value
     *     allowed object is
     *     {@link Boolean }
     */
    public void setTransitive(Boolean value) {
        this.transitive = value;
    }

}
