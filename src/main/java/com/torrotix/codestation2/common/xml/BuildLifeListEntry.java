package com.torrotix.codestation2.common.xml;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;
import javax.xml.datatype.XMLGregorianCalendar;

/**
 * The namespace matches BuildLives, which holds these entries as build-life elements.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "BuildLifeListEntry", namespace = "http://www.torrotix.com/schema/cs/project-build-lives/1.0")
public class BuildLifeListEntry implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Primitive long, so a document without an id unmarshals to 0, not null.
     */
    @XmlAttribute(required = true)
    protected long id;

    /**
     * The hyphenated attribute names differ from the field names, so renaming a field does not
     * change the XML.
     */
    @XmlAttribute(name = "latest-stamp")
    protected String latestStamp;

    @XmlAttribute(name = "latest-status")
    protected String latestStatus;

    /**
     * Written as xs:dateTime. XMLGregorianCalendar keeps whatever time zone offset the document
     * carries.
     */
    @XmlAttribute(required = true)
    @XmlSchemaType(name = "dateTime")
    protected XMLGregorianCalendar date;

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
     * Gets the value of the latestStamp property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getLatestStamp() {
        return latestStamp;
    }

    /**
     * Sets the value of the latestStamp property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setLatestStamp(String value) {
        this.latestStamp = value;
    }

    /**
     * Gets the value of the latestStatus property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getLatestStatus() {
        return latestStatus;
    }

    /**
     * Sets the value of the latestStatus property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setLatestStatus(String value) {
        this.latestStatus = value;
    }

    /**
     * Gets the value of the date property.
     * 
     * @return
     *     possible object is
     *     {@link XMLGregorianCalendar }
     *     
     */
    public XMLGregorianCalendar getDate() {
        return date;
    }

    /**
     * Sets the value of the date property.
     * 
     * @param value
     *     allowed object is
     *     {@link XMLGregorianCalendar }
     *     
     */
    public void setDate(XMLGregorianCalendar value) {
        this.date = value;
    }

}
