package com.torrotix.codestation2.common.xml;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * Not a root element. It appears as a workflow entry inside Workflows, in the workflows namespace.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "WorkflowListEntry", namespace = "http://www.torrotix.com/schema/cs/workflows/1.0")
public class WorkflowListEntry implements Serializable {
    private static final long serialVersionUID = 1L;
    @XmlAttribute(required = true)
    protected String name;
    @XmlAttribute(required = true)
    protected long id;
    /**
     * id and profileId are primitive: missing attributes unmarshal as 0. Both are always written,
     * even when they are 0.
     */
    @XmlAttribute(required = true)
    protected long profileId;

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
     * Gets the value of the id property.
     *
     */
    public long getId() {
        return id;
    }

    /**
     * Sets the value of the id property.
     *
     */
    public void setId(long value) {
        this.id = value;
    }

    /**
     * Gets the value of the profileId property.
     *
     */
    public long getProfileId() {
        return profileId;
    }

    /**
     * Sets the value of the profileId property.
     *
     */
    public void setProfileId(long value) {
        this.profileId = value;
    }

}
