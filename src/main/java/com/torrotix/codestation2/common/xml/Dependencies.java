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
 * JAXB reads and writes the fields directly because of field access. The lazy list creation in the
 * getters therefore does not run during unmarshalling.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Dependencies", propOrder = {
    "dependency"
})
public class Dependencies implements Serializable {
    // Keep this fixed while the field layout stays compatible. Changing it makes previously
    // serialized instances unreadable.
    private static final long serialVersionUID = 1L;
    // The schema marks this element required. An empty or null list still marshals, with no
    // dependency elements at all.
    @XmlElement(required = true)
    protected List<Dependency> dependency;
    // All attributes use reference types, so null means the attribute is left out of the XML. A
    // missing attribute in input unmarshals as null.
    @XmlAttribute
    protected DependencyConflictStrategy conflictStrategy;
    @XmlAttribute
    protected String conflictMessage;
    // This class links fail and warn neither to each other nor to conflictStrategy. Any two or all
    // three may be set together.
    @XmlAttribute
    protected Boolean fail;
    @XmlAttribute
    protected Boolean warn;

    /**
     * Gets the value of the dependency property.
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the dependency property.
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getDependency().add(newItem);
     * </pre>
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link Dependency }
     */
    public List<Dependency> getDependency() {
        // The list is created on first access, so callers can add without a null check. The field
        // itself may still be null until this runs.
        if (dependency == null) {
            dependency = new ArrayList<Dependency>();
        }
        return this.dependency;
    }

    /**
     * Gets the value of the conflictStrategy property.
     *
     * @return
     *     possible object is
     *     {@link DependencyConflictStrategy }
     */
    public DependencyConflictStrategy getConflictStrategy() {
        return conflictStrategy;
    }

    /**
     * Sets the value of the conflictStrategy property.
     *
     * @param value
     *     allowed object is
     *     {@link DependencyConflictStrategy }
     */
    public void setConflictStrategy(DependencyConflictStrategy value) {
        this.conflictStrategy = value;
    }

    /**
     * Gets the value of the conflictMessage property.
     *
     * @return
     *     possible object is
     *     {@link String }
     */
    public String getConflictMessage() {
        return conflictMessage;
    }

    /**
     * Sets the value of the conflictMessage property.
     *
     * @param value
     *     allowed object is
     *     {@link String }
     */
    public void setConflictMessage(String value) {
        this.conflictMessage = value;
    }

    /**
     * Gets the value of the fail property.
     *
     * @return
     *     possible object is
     *     {@link Boolean }
     */
    public Boolean getFail() {
        return fail;
    }

    /**
     * Sets the value of the fail property.
     *
     * @param value
     *     allowed object is
     *     {@link Boolean }
     */
    public void setFail(Boolean value) {
        this.fail = value;
    }

    /**
     * Gets the value of the warn property.
     *
     * @return
     *     possible object is
     *     {@link Boolean }
     */
    public Boolean getWarn() {
        return warn;
    }

    /**
     * Sets the value of the warn property.
     *
     * @param value
     *     allowed object is
     *     {@link Boolean }
     */
    public void setWarn(Boolean value) {
        this.warn = value;
    }

}
