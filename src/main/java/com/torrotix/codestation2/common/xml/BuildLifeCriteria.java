/*
 * Binds the four optional build-life selection values to XML attributes through JAXB, with field
 * access so the field annotations control the mapping. Only build-life-id is renamed; the label,
 * stamp and status attributes take their field names.
 */
package com.torrotix.codestation2.common.xml;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "BuildLifeCriteria")
public class BuildLifeCriteria implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * The boxed Long leaves null when the attribute is absent, instead of 0.
     */
    @XmlAttribute(name = "build-life-id")
    protected Long buildLifeId;

    @XmlAttribute
    protected String label;

    @XmlAttribute
    protected String stamp;

    @XmlAttribute
    protected String status;


    public Long getBuildLifeId() {
        return buildLifeId;
    }

    public void setBuildLifeId(Long value) {
        this.buildLifeId = value;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String value) {
        this.label = value;
    }

    public String getStamp() {
        return stamp;
    }

    public void setStamp(String value) {
        this.stamp = value;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String value) {
        this.status = value;
    }

}
