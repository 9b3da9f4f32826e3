package com.torrotix.codestation2.common.xml;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * Field access: the attributes are named after the fields, name and projectId.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CodestationProjectInfo")
public class CodestationProjectInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    @XmlAttribute
    protected String name;

    /**
     * Long stays null when the attribute is absent.
     */
    @XmlAttribute
    protected Long projectId;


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

}
