package com.torrotix.codestation2.common.xml;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * Not a root element. It appears as a project entry inside Projects, in the projects namespace.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ProjectListEntry", namespace = "http://www.torrotix.com/schema/cs/projects/1.0")
public class ProjectListEntry implements Serializable {
    private static final long serialVersionUID = 1L;
    @XmlAttribute(required = true)
    protected String name;
    /**
     * Primitive field: a missing attribute unmarshals as 0. The attribute is always written, even
     * when it is 0.
     */
    @XmlAttribute(required = true)
    protected long id;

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

}
